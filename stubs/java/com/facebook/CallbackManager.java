/*
 * Stand-in for the Facebook SDK interface com.facebook.CallbackManager (not served here), written
 * from its callers in this app.
 */
package com.facebook;

import android.content.Intent;

/** Passes activity results on to the Facebook login. */
public interface CallbackManager {

    /** Returns true when the result belonged to a Facebook operation; never, here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {}

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
