// Stand-in for the ad network glue: no ad network is reachable here, so no ad is ever shown.
package com.evledor.heightwordscross.useful;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.easy.adri.JavaHelpers;
import com.easy.adri.Promise;
import com.evledor.heightwordscross.MainActivity;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;

/**
 * Interstitials, rewarded videos and the banner, without an ad network.
 */
public class Ad {
    public static boolean enabled = true;
    /** Run once when the next interstitial closes; cleared before it runs. */
    public static JavaHelpers.Callback onInterstitialClose;

    /**
     * Shows no ad: the interstitial "closes" at once, so onInterstitialClose runs now.
     */
    public static void showInterstitial(MainActivity activity, boolean skip, boolean levelEnd) {
        JavaHelpers.Callback callback = onInterstitialClose;
        onInterstitialClose = null;
        if (callback != null) callback.call();
    }

    /**
     * Answers a watched video at once.
     */
    public static Promise<Boolean> rewardVideo(MainActivity activity) {
        return new Promise<>(true);
    }

    /**
     * Puts a placeholder banner into the layout; the promise resolves when it is tapped.
     */
    public static org.jdeferred.Promise<Void, Void, Void> showSuppressAdBanner(FrameLayout layout, MainActivity activity) {
        final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
        TextView banner = new TextView(activity);
        banner.setText("Ad - tap to hide");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setGravity(Gravity.CENTER);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deferred.isPending()) deferred.resolve(null);
            }
        });
        layout.removeAllViews();
        layout.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return deferred.promise();
    }
}
