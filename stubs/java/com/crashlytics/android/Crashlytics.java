/*
 * Stand-in for the Crashlytics SDK class com.crashlytics.android.Crashlytics (not served by any
 * registry), written from its callers in this app. It sends nothing.
 */
package com.crashlytics.android;

/** Crash reporting, a kit started with {@link io.fabric.sdk.android.Fabric#with}. Sends nothing. */
public class Crashlytics {

    /** Attaches a key/value pair to later crash reports. */
    public static void setString(String key, String value) {
    }
}
