package com.easy.adri;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * View measuring and positioning helpers.
 */
public class ViewHelpers {
    /** Calls cb at once when view has been laid out or has a size, else after its next layout. */
    public static void whenViewHasLayout(final View view, final JavaHelpers.Callback cb) {
        if (hasLayout(view)) {
            cb.call();
            return;
        }
        // The global layout event comes once the whole layout pass is over, so cb may change views.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean mDone;

            @Override
            public void onGlobalLayout() {
                if (mDone || !hasLayout(view)) return;
                mDone = true;
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
                cb.call();
            }
        });
    }

    private static boolean hasLayout(View view) {
        return ViewCompat.isLaidOut(view) || (view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** A promise resolved (with the view) when whenViewHasLayout would call back. */
    public static Promise whenViewHasLayout(final View view) {
        final DeferredObject<View, Object, Object> deferred = new DeferredObject<>();
        whenViewHasLayout(view, () -> deferred.resolve(view));
        return deferred.promise();
    }

    /** The centre of view on screen, {x, y}. */
    public static int[] getLocationCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        location[0] += view.getWidth() / 2;
        location[1] += view.getHeight() / 2;
        return location;
    }

    /** The centre of view in its parent's coordinates. */
    public static Point getPosMiddle(View view) {
        return new Point((int) (view.getX() + view.getWidth() / 2f), (int) (view.getY() + view.getHeight() / 2f));
    }

    /** The top-left corner of view on screen. */
    public static Point getLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }
}
