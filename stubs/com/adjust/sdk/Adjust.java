// Stand-in for the analytics SDK (Adjust): events are logged, nothing is sent.
package com.adjust.sdk;

import android.util.Log;

/**
 * Tracks analytics events by writing them to the log.
 */
public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        String revenue = event.getRevenue() == null ? "" : " revenue " + event.getRevenue() + " " + event.getCurrency();
        Log.d("Adjust", "Event " + event.getEventToken() + revenue);
    }
}
