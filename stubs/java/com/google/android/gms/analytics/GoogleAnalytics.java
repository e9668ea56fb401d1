/*
 * Stand-in for the Google Analytics class com.google.android.gms.analytics.GoogleAnalytics (part
 * of Google Play services, a host program on the phone, not served here), written from its callers
 * in this app. It sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out {@link Tracker}s. */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker for {@code trackingId}. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
