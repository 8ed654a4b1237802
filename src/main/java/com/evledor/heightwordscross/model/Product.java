/*
 * Parses the store catalogue JSON into Product objects, dropping inactive entries, entries with
 * min_version above 26 and malformed entries. Entries that share an id replace earlier ones. Price
 * fields are not read from this JSON and are left unset here.
 */
package com.evledor.heightwordscross.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	public boolean available;
	public String title;
	public String id;
	public String imageName;
	public int count;
	public boolean displayDetails;
	public HashMap<String, String> description;
	public String price;
	public long price_amount_micros;
	public String price_currency_code;
	public static String discountFormat;

	public Product() {
		available = true;
	}

	private static Product fromJSON(JSONObject jsonProduct) {
		// handle only the available products:
		Product product = new Product();
		try {
			if (jsonProduct.getBoolean("active")
					&& jsonProduct.getInt("min_version")<=26) {
				// Ids are lowercased with the root locale and prefixed, e.g. "Coins_100" becomes
				// "new.coins_100".
				product.id = "new." + jsonProduct.getString("product_id").toLowerCase(Locale.ROOT);
				product.displayDetails = jsonProduct.getBoolean("display_details");
				product.imageName = jsonProduct.getString("image_name");
				product.count = jsonProduct.getInt("count");
				// All eight language keys must be present in "details". A missing one throws, and
				// the whole product is dropped as null.
				if (jsonProduct.has("details")) {
					JSONObject details = jsonProduct.getJSONObject("details");
					product.description = new HashMap<>();
					product.description.put("es", details.getString("es"));
					product.description.put("de", details.getString("de"));
					product.description.put("ru", details.getString("ru"));
					product.description.put("it", details.getString("it"));
					product.description.put("default", details.getString("default"));
					product.description.put("fr", details.getString("fr"));
					product.description.put("nl", details.getString("nl"));
					product.description.put("pt", details.getString("pt"));
				}
				if (jsonProduct.has("title")) {
					product.title = jsonProduct.getJSONObject("title").getString("default");
				}
				return product;
			} else {
				return null;
			}
		} catch (JSONException e) {
			Log.e("Product", e.toString());
			return null;
		}
	}

	/**
	 * A later entry with the same id replaces an earlier one and moves to the end, e.g. ids a,b,a
	 * yield b,a. If a JSON error occurs while reading the array, the products parsed so far are
	 * returned.
	 */
	public static ArrayList<Product> parseProducts(JSONObject json) {
		ArrayList<Product> productsArray = new ArrayList<>();
		try {
			JSONArray jsonArray = json.getJSONArray("products");
			for (int j = 0; j<jsonArray.length(); j++) {
				Product product = fromJSON(jsonArray.getJSONObject(j));
				if (product != null) {
					// delete previous item with identical id, to allow overriding.
					for (Iterator<Product> it = productsArray.iterator(); it.hasNext(); ) {
						if (it.next().id.equals(product.id)) {
							it.remove();
						}
					}
					// add
					productsArray.add(product);
				}
			}
		} catch (JSONException e) {
			Log.e("Product", e.toString());
		}
		return productsArray;
	}
}
