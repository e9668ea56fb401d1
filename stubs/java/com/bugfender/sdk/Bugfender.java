/*
 * Stand-in for the Bugfender SDK class com.bugfender.sdk.Bugfender (not served by any registry),
 * written from its callers in this app. It sends nothing.
 */
package com.bugfender.sdk;

import android.content.Context;

/** Remote logging. Nothing is sent or kept: every call does nothing. */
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
    }

    public static void i(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }

    /** Sends the logs collected so far. */
    public static void forceSendOnce() {
    }
}
