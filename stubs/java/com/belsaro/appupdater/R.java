/*
 * Stand-in for the R class of the maker's library com.belsaro.appupdater (not served by any
 * registry), with only the members this app uses. Its ids point at existing framework resources.
 */
package com.belsaro.appupdater;

public final class R {

    private R() {}

    public static final class string {
        /** The "OK" button label; the framework's own string. */
        public static final int ok = android.R.string.ok;

        private string() {}
    }
}
