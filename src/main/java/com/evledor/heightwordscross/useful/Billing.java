package com.evledor.heightwordscross.useful;

import android.util.Log;

import com.evledor.heightwordscross.MainActivity;
import com.evledor.heightwordscross.useful.EasyAdri.JavaHelpers;
import com.evledor.heightwordscross.useful.billingHelpers.IabHelper;
import com.evledor.heightwordscross.useful.billingHelpers.IabResult;
import com.evledor.heightwordscross.useful.billingHelpers.Inventory;
import com.evledor.heightwordscross.useful.billingHelpers.Purchase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's side of the store: setup, product queries and purchases. Nothing counts as bought
 * unless the store reports the purchase.
 */
public class Billing {
    private static final String TAG = "Billing";
    private static final int RC_REQUEST = 10001;
    private static final String PUBLIC_KEY = "STORE_PUBLIC_KEY";

    public IabHelper mHelper;
    /** True once the store's setup succeeded. */
    public boolean good = false;
    private final MainActivity mActivity;

    public Billing(MainActivity activity) {
        mActivity = activity;
        mHelper = new IabHelper(activity, PUBLIC_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                good = result.isSuccess();
                if (!good) Log.e(TAG, "Billing setup failed: " + result);
            }
        });
    }

    /**
     * Answers the inventory with the products' details, or null on failure.
     */
    public void queryInventory(ArrayList<String> skus, final JavaHelpers.CallBackWithArg<Inventory> cb) {
        if (!good) {
            cb.call(null);
            return;
        }
        mHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) Log.e(TAG, "Inventory query failed: " + result);
                cb.call(result.isFailure() ? null : inv);
            }
        });
    }

    /**
     * Launches the purchase; a consumable one is consumed right after, so it can be bought
     * again. Answers true only when the store reports it bought.
     */
    public void buyThing(String sku, final boolean consumable, final JavaHelpers.CallBackWithArg<Boolean> cb) {
        if (!good) {
            cb.call(false);
            return;
        }
        mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isFailure() || info == null) {
                    Log.d(TAG, "Purchase not done: " + result);
                    cb.call(false);
                } else if (!consumable) {
                    cb.call(true);
                } else {
                    consume(info, cb);
                }
            }
        }, "");
    }

    /**
     * Answers true when the item is owned, else launches its purchase and answers whether it
     * was bought.
     */
    public void queryForItem(final String sku, final JavaHelpers.CallBackWithArg<Boolean> cb) {
        queryInventory(new ArrayList<>(Collections.singletonList(sku)), new JavaHelpers.CallBackWithArg<Inventory>() {
            @Override
            public void call(Inventory inventory) {
                if (inventory != null && inventory.hasPurchase(sku)) cb.call(true);
                else buyThing(sku, false, cb);
            }
        });
    }

    /**
     * The purchase is paid either way; one left unconsumed is consumed by the next failed
     * purchase of it (ProductsAdapter's failure path).
     */
    private void consume(Purchase purchase, final JavaHelpers.CallBackWithArg<Boolean> cb) {
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isFailure()) Log.e(TAG, "Consume failed: " + result);
                    cb.call(true);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Consume not started: " + e);
            cb.call(true);
        }
    }
}
