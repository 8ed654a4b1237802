/*
 * Shows a popup listing coin products parsed from the config's coin store, with prices filled in
 * from the billing inventory. onCreateView wires every close action to backClose. If billing
 * reports good, it queries the inventory for all product ids. The callback either copies price
 * data or, on a null inventory, marks every product unavailable, then swaps the loading indicator
 * for the list. When billing is not good, products are marked unavailable and no query is made.
 */
package com.evledor.heightwordscross;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evledor.heightwordscross.adapter.ProductsAdapter;
import com.evledor.heightwordscross.model.Product;
import com.evledor.heightwordscross.useful.EasyAdri.JavaHelpers;
import com.evledor.heightwordscross.useful.billingHelpers.Inventory;

import java.util.ArrayList;

public class BuyCoinPopupFragment extends PopupFragment {

    /**
     * Parsed again on each onCreateView; the adapter and the inventory callback work on this same
     * list.
     */
    ArrayList<Product> products;

    public static BuyCoinPopupFragment newInstance() {
        return new BuyCoinPopupFragment();
    }

    /**
     * Set true once the billing outcome is known, in either branch.
     */
    boolean billingHasLoaded                = false;
    ProductsAdapter adapter;

    /**
     * Depends on adapter, which only the billing-good branch assigns.
     */
    private void displayProducts(ListView view, View loading) {
        loading.setVisibility(View.GONE);
        view.setAdapter(adapter);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        products = Product.parseProducts(getMainActivity().mConfig.coinStore);

        View view = inflater.inflate(R.layout.fragment_buy_coin_popup, container, false);

        final ListView listView = view.findViewById(R.id.list_view);

        // One listener serves the backdrop, setupBlurryView and the close button, so each way of
        // dismissing goes through backClose.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClose();
            }
        };

        view.findViewById(R.id.blur_layout).setOnClickListener(onClickListener);

        getMainActivity().setupBlurryView(view.findViewById(R.id.blur_layout), onClickListener);

        view.findViewById(R.id.close).setOnClickListener(onClickListener);

        final View loading = view.findViewById(R.id.loading_indicator);

        if (getMainActivity().mBilling.good) {
            adapter = new ProductsAdapter(getMainActivity(), products);

            ArrayList<String> ids = new ArrayList<>();
            for (Product product : products) {
                ids.add(product.id);
            }
            getMainActivity().mBilling.queryInventory(ids, new JavaHelpers.CallBackWithArg<Inventory>() {
                @Override
                public void call(Inventory t) {
                    // A null inventory means the query gave no result, so every product is flagged
                    // unavailable instead of priced.
                    if (t == null) {
                        for (Product product : products) {
                            product.available = false;
                        }
                    }
                    else {
                        for (Product product : products) {
                            if (product != null) {
                                // Copies the localized price string, the amount in micro-units and
                                // the currency code from the SKU details looked up by product id.
                                product.price = t.getSkuDetails(product.id).getPrice();
                                product.price_amount_micros = t.getSkuDetails(product.id).getPriceAmountMicros();
                                product.price_currency_code = t.getSkuDetails(product.id).getPriceCurrencyCode();
                            }
                        }
                    }

                    billingHasLoaded = true;
                    // The list is shown only from this callback, after the query finishes.
                    displayProducts(listView, loading);
                }
            });
        }
        else {
            // Without billing, adapter stays unset and displayProducts is not called.
            for (Product product : products) {
                product.available = false;
            }
            billingHasLoaded = true;
        }

        MainActivity.trackAdjustEvent("YOUR_ADJUST_EVENT_TOKEN");

        return view;
    }
}
