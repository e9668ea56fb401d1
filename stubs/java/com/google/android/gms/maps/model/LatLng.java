/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.model.LatLng (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.maps.model;

/** A point on the earth, in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
