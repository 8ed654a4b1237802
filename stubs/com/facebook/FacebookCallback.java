// Stand-in for the social SDK's FacebookCallback.
package com.facebook;

/**
 * Told how a dialog ended: done, cancelled or failed.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
