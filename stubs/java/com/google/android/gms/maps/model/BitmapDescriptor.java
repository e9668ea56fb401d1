/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptor (part of
 * Google Play services, a host program on the phone, not served here), written from its callers
 * in this app.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker's picture: the default pin in a hue, or a bitmap. Made by {@link BitmapDescriptorFactory}. */
public final class BitmapDescriptor {

    final float hue;
    final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }
}
