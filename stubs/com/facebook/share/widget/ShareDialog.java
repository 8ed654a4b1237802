// Stand-in for the social SDK's ShareDialog (a post on the player's feed).
package com.facebook.share.widget;

import android.app.Activity;

import java.util.UUID;

/**
 * Shares content as a post; the completed share has a post id.
 */
public final class ShareDialog extends ShareDialogBase {
    public ShareDialog(Activity activity) {
        super(activity, "ShareDialog");
    }

    @Override
    String postId() {
        return UUID.randomUUID().toString();
    }
}
