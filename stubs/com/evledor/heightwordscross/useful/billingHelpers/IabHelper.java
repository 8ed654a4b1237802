// Stand-in for the in-app billing helper (IabHelper) and the store behind it: no store is
// reachable here, so it answers from its own price table and owns only what a test approved.
package com.evledor.heightwordscross.useful.billingHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


/**
 * The store: setup succeeds, queries answer prices from a small table, and every purchase fails
 * (unpaid) unless a test approved purchases. Approved purchases are kept as owned in the
 * preferences until consumed. Listeners are called before each method returns.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final String CURRENCY = "EUR";
    /** Known products: sku -> price in micros of CURRENCY. */
    private static final Map<String, Long> PRICES = new HashMap<>();
    private static boolean sApprovePurchases = false;

    static {
        PRICES.put("new.coins_100", 990000L);
        PRICES.put("new.coins_500", 3990000L);
        PRICES.put("new.coins_5000", 19990000L);
        PRICES.put("new.pack_vip", 9990000L);
        PRICES.put("new.tv.evledor.crosswords.packpremium1", 4990000L);
        PRICES.put("tv.evledor.wordssearch.packpremium", 2990000L);
    }

    private final Context mContext;

    /** The key would check the store's signatures; the stand-in signs nothing. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /** Test switch: true makes later purchases succeed as if paid. */
    public static void setApprovePurchasesForTest(boolean approve) {
        sApprovePurchases = approve;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    /**
     * Answers the owned purchases and, when asked, the details of the owned and listed products
     * that the price table knows.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        Set<String> skus = new LinkedHashSet<>(owned());
        for (String sku : skus) inventory.addPurchase(new Purchase(sku));
        if (querySkuDetails) {
            if (moreItemSkus != null) skus.addAll(moreItemSkus);
            if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
            for (String sku : skus) {
                Long micros = PRICES.get(sku);
                if (micros != null) inventory.addSkuDetails(new SkuDetails(sku, formatPrice(micros), micros, CURRENCY));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Set<String> owned = owned();
        IabResult result;
        if (!PRICES.containsKey(sku)) {
            result = new IabResult(IabResult.ITEM_UNAVAILABLE, "Item unavailable: " + sku);
        } else if (owned.contains(sku)) {
            result = new IabResult(IabResult.ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        } else if (!sApprovePurchases) {
            result = new IabResult(IabResult.USER_CANCELED, "User cancelled: " + sku + " not paid.");
        } else {
            owned.add(sku);
            saveOwned(owned);
            Log.d(TAG, "Purchased " + sku);
            listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
            return;
        }
        Log.d(TAG, result.toString());
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Removes the purchase from the owned ones. Operations end before they return, so none is
     * ever in progress and IabAsyncInProgressException is never thrown here.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        Set<String> owned = owned();
        IabResult result;
        if (purchase == null) {
            result = new IabResult(IabResult.ERROR, "No purchase to consume.");
        } else if (!owned.remove(purchase.getSku())) {
            result = new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        } else {
            saveOwned(owned);
            result = new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku());
        }
        listener.onConsumeFinished(purchase, result);
    }

    private Set<String> owned() {
        return new HashSet<>(prefs().getStringSet("owned", new HashSet<String>()));
    }

    private void saveOwned(Set<String> owned) {
        prefs().edit().putStringSet("owned", owned).apply();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("store_stand_in", Context.MODE_PRIVATE);
    }

    /** The price as the player's locale writes it: "€1.99" in en_US, "1,99 €" in de_DE. */
    private static String formatPrice(long micros) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(CURRENCY));
        return format.format(micros / 1000000.0);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when another store operation is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
