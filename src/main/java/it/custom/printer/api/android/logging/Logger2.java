/*
 * Part of it.custom.printer.api.android.logging of the first commit, written from its callers (a
 * stand-in for the Custom printer SDK's class). The connection files come from two versions of
 * the SDK, one importing log.Logger2 and one logging.Logger2: the same logger under two names.
 * This is the full one; log.Logger2 extends it. Lines go to the Android log while
 * CustomAndroidAPI.EnableLogAPI(true) is in force.
 */
package it.custom.printer.api.android.logging;

import android.util.Log;

public class Logger2 {

    private static final String TAG = "CustomPrinterAPI";

    private static volatile boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void log(String message) {
        if (enabled)
            Log.d(TAG, message);
    }

    public static void info(String message) {
        if (enabled)
            Log.i(TAG, message);
    }

    public static void error(String message) {
        if (enabled)
            Log.e(TAG, message);
    }
}
