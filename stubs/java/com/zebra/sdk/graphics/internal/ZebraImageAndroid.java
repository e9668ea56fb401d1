/*
 * Stand-in for the Zebra printer SDK class com.zebra.sdk.graphics.internal.ZebraImageAndroid (not
 * served by any registry), written from its callers in this app.
 */
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

/** A picture to be stored on a printer. */
public class ZebraImageAndroid {

    private final Bitmap mBitmap;

    public ZebraImageAndroid(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
