/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.UiSettings (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.maps;

/** The map's on-screen controls; kept only, as nothing is drawn. */
public final class UiSettings {

    private boolean mMapToolbarEnabled = true;

    UiSettings() {}

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
