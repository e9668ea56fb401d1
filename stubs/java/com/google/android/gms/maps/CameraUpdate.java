/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.CameraUpdate (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A move of the map's camera, made by {@link CameraUpdateFactory}. */
public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
