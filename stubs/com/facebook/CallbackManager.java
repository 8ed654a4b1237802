// Stand-in for the social SDK's CallbackManager.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the SDK's dialogs. The stand-in dialogs start no activity and
 * report to their callbacks themselves, so no result is ever theirs.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
