/*
 * Stand-in for the Google Maps interface com.google.android.gms.maps.OnMapReadyCallback (part of
 * Google Play services, a host program on the phone, not served here), written from its callers
 * in this app.
 */
package com.google.android.gms.maps;

/** Receives the map of a {@link SupportMapFragment} once it can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
