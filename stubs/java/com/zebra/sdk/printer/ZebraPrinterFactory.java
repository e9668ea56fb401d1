/*
 * Stand-in for the Zebra printer SDK class com.zebra.sdk.printer.ZebraPrinterFactory (not served by
 * any registry), written from its callers in this app. It sends nothing.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

/** Makes the {@link ZebraPrinter} for a connection. */
public final class ZebraPrinterFactory {

    private ZebraPrinterFactory() {}

    /** A printer on {@code connection}; storing images on it sends nothing. */
    public static ZebraPrinter getInstance(Connection connection) {
        return (name, image, width, height) -> {
            // Nothing is sent without the printer SDK.
        };
    }
}
