/*
 * Stand-in for the maker's library class com.belsaro.android.lib.GulliverLib (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.android.lib;

import android.util.Log;

/**
 * Library-wide switches. The only one is the library's own logging, which the app turns off at
 * start-up with {@code GulliverLib.enableLog(false)}. Logging is on until then.
 */
public final class GulliverLib {

    private static final String LOG_TAG = "GulliverLib";

    private static volatile boolean sLogEnabled = true;

    private GulliverLib() {
    }

    /** Turns the library's own log output on or off. */
    public static void enableLog(boolean enabled) {
        sLogEnabled = enabled;
    }

    /** Whether the library's own log output is on. */
    public static boolean isLogEnabled() {
        return sLogEnabled;
    }

    /**
     * Writes one line, with the stack trace of {@code error} when it is not null, to the Android
     * log, if logging is on. Used by the library's classes only.
     */
    public static void log(String message, Throwable error) {
        if (!sLogEnabled) {
            return;
        }
        try {
            if (error == null) {
                Log.d(LOG_TAG, String.valueOf(message));
            } else {
                Log.w(LOG_TAG, String.valueOf(message), error);
            }
        } catch (RuntimeException e) {
            // android.util.Log is not usable outside Android (plain JVM tests): drop the line.
        }
    }
}
