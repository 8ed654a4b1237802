// Stand-in for the social SDK's dialog base (shared by ShareDialog and MessageDialog).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * A share dialog that completes at once: show() reports to the registered callback, on the
 * main thread, a done share when the content has a link, else an error.
 */
abstract class ShareDialogBase {
    private final String mName;
    private FacebookCallback<Sharer.Result> mCallback;

    ShareDialogBase(Activity activity, String name) {
        mName = name;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(final ShareLinkContent content) {
        final FacebookCallback<Sharer.Result> callback = mCallback;
        Log.d(mName, "Sharing " + (content == null ? null : content.getContentUrl()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (content == null || content.getContentUrl() == null) {
                    callback.onError(new FacebookException("Nothing to share: the content has no link."));
                } else {
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}
