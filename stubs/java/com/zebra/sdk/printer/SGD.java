/*
 * Stand-in for the Zebra printer SDK class com.zebra.sdk.printer.SGD (not served by any registry),
 * written from its callers in this app.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads and changes printer settings. */
public final class SGD {

    private SGD() {}

    /** Sets printer setting {@code name} to {@code value} (the printer's setvar command). */
    public static void SET(String name, String value, Connection connection) throws IOException {
        connection.write(("! U1 setvar \"" + name + "\" \"" + value + "\"\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
