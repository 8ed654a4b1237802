package com.easy.adri;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A small promise: resolved with a value or rejected with an error, once.
 * Callbacks registered before that run when it happens, in order; later ones run at once.
 */
public class Promise<T> {
    /** Runs with the resolved value; its result resolves the next promise (a Promise is chained). */
    public interface Callback {
        Object run(Object value);
    }

    private static final String TAG = "Promise";

    private enum State { PENDING, RESOLVED, REJECTED }

    private State mState = State.PENDING;
    private Object mValue;
    private Object mError;
    private List<Runnable> mListeners = new ArrayList<>();

    /** A pending promise. */
    public Promise() {
    }

    /** A promise already resolved with value. */
    public Promise(T value) {
        mState = State.RESOLVED;
        mValue = value;
    }

    /** Resolves with value; ignored when already settled. */
    public void resolve(T value) {
        settle(State.RESOLVED, value);
    }

    /** Rejects with error; ignored when already settled. */
    public void reject(Object error) {
        settle(State.REJECTED, error);
    }

    /** Runs cb with the value once resolved; returns the promise of its result. */
    public Promise then(Callback cb) {
        return chain(null, cb, false);
    }

    /** Same as then, but cb runs on the UI thread. */
    public Promise thenOnUI(Activity activity, Callback cb) {
        return chain(activity, cb, true);
    }

    /** Runs cb with the error once rejected (at once when already rejected); returns this. */
    public Promise<T> fail(JavaHelpers.CallBackWithArg<Object> cb) {
        whenSettled(() -> {
            if (mState == State.REJECTED) cb.call(mError);
        });
        return this;
    }

    private void settle(State state, Object valueOrError) {
        List<Runnable> listeners;
        synchronized (this) {
            if (mState != State.PENDING) return;
            mState = state;
            if (state == State.RESOLVED) mValue = valueOrError;
            else mError = valueOrError;
            listeners = mListeners;
            mListeners = new ArrayList<>();
        }
        for (Runnable listener : listeners) listener.run();
    }

    /** Runs listener once settled, at once when already settled. */
    private void whenSettled(Runnable listener) {
        synchronized (this) {
            if (mState == State.PENDING) {
                mListeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    @SuppressWarnings("unchecked")
    private Promise chain(final Activity activity, final Callback cb, boolean onUI) {
        final Promise<Object> next = new Promise<>();
        whenSettled(() -> {
            if (mState == State.REJECTED) {
                next.reject(mError);
                return;
            }
            Runnable step = () -> {
                Object result;
                try {
                    result = cb.run(mValue);
                } catch (RuntimeException e) {
                    Log.e(TAG, "callback failed", e);
                    next.reject(e);
                    return;
                }
                if (result instanceof Promise) {
                    final Promise<Object> inner = (Promise<Object>) result;
                    inner.whenSettled(() -> {
                        if (inner.mState == State.REJECTED) next.reject(inner.mError);
                        else next.resolve(inner.mValue);
                    });
                } else {
                    next.resolve(result);
                }
            };
            if (!onUI) step.run();
            else if (activity != null) activity.runOnUiThread(step);
            else new Handler(Looper.getMainLooper()).post(step);
        });
        return next;
    }
}
