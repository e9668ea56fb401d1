/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptorFactory
 * (part of Google Play services, a host program on the phone, not served here), written from its
 * callers in this app.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker pictures. Hues are in degrees on the colour wheel. */
public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    private BitmapDescriptorFactory() {}

    /** The default pin, coloured with {@code hue} (0 to 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(HUE_RED, bitmap);
    }
}
