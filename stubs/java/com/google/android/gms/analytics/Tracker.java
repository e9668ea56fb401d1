/*
 * Stand-in for the Google Analytics class com.google.android.gms.analytics.Tracker (part of Google
 * Play services, a host program on the phone, not served here), written from its callers in this
 * app. It sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

/** Sends hits for one tracking id; here nothing is sent. */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** Names the screen that later hits belong to. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Would send the hit; nothing is sent here. */
    public void send(Map<String, String> hit) {
    }
}
