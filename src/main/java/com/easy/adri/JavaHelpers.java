package com.easy.adri;

/**
 * Small callback types shared by the helpers and the app.
 */
public class JavaHelpers {
    /** A callback without argument. */
    public interface Callback {
        void call();
    }

    /** A callback with one argument. */
    public interface CallBackWithArg<T> {
        void call(T arg);
    }
}
