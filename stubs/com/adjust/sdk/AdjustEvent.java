// Stand-in for the analytics SDK's event (AdjustEvent).
package com.adjust.sdk;

/**
 * An analytics event: its token and, for purchases, the revenue.
 */
public class AdjustEvent {
    private final String mEventToken;
    private Double mRevenue;
    private String mCurrency;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    public String getEventToken() {
        return mEventToken;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
