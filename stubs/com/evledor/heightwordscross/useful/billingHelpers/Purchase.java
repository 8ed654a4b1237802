// Stand-in for the store helper's purchase record (in-app billing helper, Purchase).
package com.evledor.heightwordscross.useful.billingHelpers;

/**
 * A product the store says the player owns.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
