/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.GoogleMapOptions (part of Google
 * Play services, a host program on the phone, not served here), written from its callers in this
 * app.
 */
package com.google.android.gms.maps;

/** Start options of a map; the app sets none. */
public final class GoogleMapOptions {
}
