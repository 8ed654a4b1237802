// Stand-in for the rate-this-app library: a plain dialog asking for a store rating.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating on every SHOW_AT-th call, until the player rates or declines.
 */
public class RateThisApp {
    private static final int SHOW_AT = 5;
    private static final String KEY_COUNT = "call_count";
    private static final String KEY_DONE = "opt_out";

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) return;
        // Every call counts as one launch here and the dialog comes on each fifth call; the
        // library instead counts launches in its onStart and also waits a number of days after
        // install.
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        if (count < SHOW_AT) {
            prefs.edit().putInt(KEY_COUNT, count).apply();
            return;
        }
        // Counting starts again, so "Later" (or closing the dialog) asks again SHOW_AT calls on.
        prefs.edit().putInt(KEY_COUNT, 0).apply();
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this game, would you rate it in the store? Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                        openStore(context);
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                    }
                })
                .show();
    }

    private static void openStore(Context context) {
        String id = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
