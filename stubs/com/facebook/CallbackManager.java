// Stand-in for the social SDK's CallbackManager.
package com.facebook;

/**
 * Routes the SDK's results to the dialogs registered with it. The stand-in dialogs report to
 * their callbacks themselves, so it holds nothing.
 */
public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
