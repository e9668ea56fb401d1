/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.CameraUpdateFactory (part of
 * Google Play services, a host program on the phone, not served here), written from its callers
 * in this app.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    /** A move to {@code position}. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
