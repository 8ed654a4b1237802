// Stand-in for the social SDK's MessageDialog (a private message).
package com.facebook.share.widget;

import android.app.Activity;

/**
 * Sends content as a message.
 */
public final class MessageDialog extends ShareDialogBase {
    public MessageDialog(Activity activity) {
        super(activity, "MessageDialog");
    }
}
