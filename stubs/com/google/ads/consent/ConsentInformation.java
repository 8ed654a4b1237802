// Stand-in for the ad consent SDK's ConsentInformation: the player's location is never learned here.
package com.google.ads.consent;

import android.content.Context;

/**
 * What is known about the player's consent situation.
 */
public class ConsentInformation {
    private static ConsentInformation sInstance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) sInstance = new ConsentInformation();
        return sInstance;
    }

    /** The location is unknown here, so consent is asked as if in the EEA. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
