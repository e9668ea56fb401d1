/*
 * Stand-in for the Google Play services class com.google.android.gms.location.LocationServices (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.location;

import android.content.Context;

/** Hands out the location clients. */
public final class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
