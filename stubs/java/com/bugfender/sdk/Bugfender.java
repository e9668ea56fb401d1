/*
 * Stand-in for the Bugfender SDK class com.bugfender.sdk.Bugfender (not served by any registry),
 * written from its callers in this app. It sends nothing; log lines go to the device log (logcat).
 */
package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

/** Remote logging. Nothing is sent or kept; log lines are written to the device log only. */
public final class Bugfender {

    private Bugfender() {}

    public static void init(Context context, String appKey, boolean debug) {
    }

    public static void enableCrashReporting() {
    }

    /** Attaches a key/value pair to the device's logs. */
    public static void setDeviceString(String key, String value) {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /** Sends the logs collected so far. */
    public static void forceSendOnce() {
    }
}
