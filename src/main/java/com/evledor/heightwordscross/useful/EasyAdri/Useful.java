package com.evledor.heightwordscross.useful.EasyAdri;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.easy.adri.ViewHelpers;
import com.evledor.heightwordscross.MainActivity;
import com.evledor.heightwordscross.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The app's helpers, on top of com.easy.adri.Useful.
 */
public class Useful extends com.easy.adri.Useful {
    private static final String TAG = "Useful";
    private static final String PREFS = "unique";
    private static final int COIN_COUNT = 5;

    /** The text of the asset at path, or null when it cannot be read. */
    public static String loadJSONFromAsset(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            return readText(in);
        } catch (IOException e) {
            Log.w(TAG, "cannot read asset " + path, e);
            return null;
        }
    }

    /** Blocking GET of url parsed as a JSONObject, or null on any failure; not for the main thread. */
    public static JSONObject loadJSONFromInternet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "GET " + url + " answered " + code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(readText(in));
            }
        } catch (Exception e) {
            Log.w(TAG, "GET " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The default locale in full, e.g. "en_US", "it". */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /** Stores a boolean in the "unique" preferences. */
    public static void saveBoolPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Stores an int in the "unique" preferences. */
    public static void saveIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The centre of view on screen, {x, y}. */
    public static int[] getLocationCenter(View view) {
        return ViewHelpers.getLocationCenter(view);
    }

    /** A few coins fly over the activity from one screen point to the other, then go away. */
    public static void animateCoins(MainActivity activity, int[] from, int[] to) {
        final FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null || from == null || to == null) return;
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        int size = dpToPx(24, activity);
        float half = size / 2f;
        for (int i = 0; i < COIN_COUNT; i++) {
            final ImageView coin = new ImageView(activity);
            coin.setImageResource(R.drawable.coin);
            root.addView(coin, new FrameLayout.LayoutParams(size, size));
            coin.setX(from[0] - origin[0] - half);
            coin.setY(from[1] - origin[1] - half);
            coin.animate()
                    .x(to[0] - origin[0] - half)
                    .y(to[1] - origin[1] - half)
                    .setStartDelay(i * 80L)
                    .setDuration(600)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> root.post(() -> root.removeView(coin)));
        }
    }

    /** A slow endless sway of a few degrees around the view's centre. */
    public static void animateChillRotate(View view) {
        if (view == null) return;
        RotateAnimation rotate = new RotateAnimation(-3, 3,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2500);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(rotate);
    }

    /** The click sound. */
    public static void click(Context context) {
        playSound(context, R.raw.menu);
    }

    /** Scales view in (direction 1) or out (direction -1). */
    public static void animatePopsUp(View view, int direction) {
        animatePopsUp(view, direction, null);
    }

    /** Scales view in (direction 1) or out (direction -1), then runs end (may be null). */
    public static void animatePopsUp(View view, int direction, final Runnable end) {
        boolean in = direction > 0;
        view.setScaleX(in ? 0f : 1f);
        view.setScaleY(in ? 0f : 1f);
        view.animate()
                .scaleX(in ? 1f : 0f)
                .scaleY(in ? 1f : 0f)
                .setStartDelay(0)
                .setDuration(250)
                .setInterpolator(in ? new OvershootInterpolator() : new AccelerateInterpolator())
                .withEndAction(() -> {
                    if (end != null) end.run();
                });
    }

    /** Gives view the background colour color, and pressedColor while it is pressed. */
    public static void makeItAButton(View view, int color, int pressedColor) {
        setBackgroundColor(view, color);
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setBackgroundColor(v, pressedColor);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackgroundColor(v, color);
                    break;
                default:
                    break;
            }
            return false; // clicks still arrive
        });
    }

    /** Same as makeItAButton, with a shadow of shadowColor (none when it is transparent). */
    public static void makeItAButton(View view, int color, int pressedColor, int shadowColor) {
        makeItAButton(view, color, pressedColor);
        if (Color.alpha(shadowColor) == 0) return;
        view.setElevation(dpToPx(4, view.getContext()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineAmbientShadowColor(shadowColor);
            view.setOutlineSpotShadowColor(shadowColor);
        }
    }

    private static void setBackgroundColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background == null) {
            view.setBackgroundColor(color);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            background.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /** How many files the assets folder lists, 0 on error. */
    public static int countAsset(String folder, Context context) {
        try {
            String[] names = context.getAssets().list(folder);
            return names == null ? 0 : names.length;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Opens this app's store page: the store app, else the web page. */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(storeIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent(context, "https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static Intent storeIntent(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
