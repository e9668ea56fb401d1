/*
 * Stand-in for the Zebra printer SDK interface com.zebra.sdk.printer.ZebraPrinter (not served by
 * any registry), written from its callers in this app.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.IOException;

/** A printer reached through a connection. */
public interface ZebraPrinter {

    /**
     * Stores {@code image} on the printer under {@code deviceDriveAndFileName}, scaled to
     * {@code width} x {@code height} dots (-1 keeps the image's own size).
     */
    void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height) throws IOException;
}
