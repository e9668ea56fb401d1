/*
 * Stand-in for the Google Play services class com.google.android.gms.location.LocationCallback (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.location;

/** Receives the fixes asked for with {@link FusedLocationProviderClient#requestLocationUpdates}. */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
