// Stand-in for the social SDK's ShareDialog (a post on the player's feed).
package com.facebook.share.widget;

import android.app.Activity;

/**
 * Shares content as a post.
 */
public final class ShareDialog extends ShareDialogBase {
    public ShareDialog(Activity activity) {
        super(activity, "ShareDialog");
    }
}
