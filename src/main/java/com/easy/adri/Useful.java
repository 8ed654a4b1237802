package com.easy.adri;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers: timing, sound, assets, sizes, screenshots.
 */
public class Useful {
    private static final String TAG = "Useful";

    /** A promise resolved (with null) on the main thread after ms milliseconds. */
    public static Promise delay(long ms) {
        final DeferredObject<Object, Object, Object> deferred = new DeferredObject<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> deferred.resolve(null), ms);
        return deferred.promise();
    }

    /** Plays the raw sound rawId on the notification stream; never throws. */
    public static void playSound(Context context, int rawId) {
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawId)) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "cannot play sound " + rawId, e);
            if (player != null) player.release();
        }
    }

    /** The drawable of the asset at path, or null when it is missing. */
    public static Drawable drawableFromAsset(String path, Context context) {
        try (InputStream stream = context.getAssets().open(path)) {
            return Drawable.createFromStream(stream, null);
        } catch (IOException e) {
            return null;
        }
    }

    /** dp converted to pixels. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** The language of the default locale, e.g. "en". */
    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Writes a PNG of the activity's window into its external files folder under fileName. */
    public static void takeScreenshot(Activity activity, String fileName) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            Log.w(TAG, "screenshot skipped, the window has no size: " + fileName);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(activity.getExternalFilesDir(null), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.i(TAG, "screenshot saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "cannot save screenshot " + file.getAbsolutePath(), e);
        } finally {
            bitmap.recycle();
        }
    }

    /** The whole stream as UTF-8 text. */
    protected static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
