/*
 * Stand-in for the Zebra printer SDK class com.zebra.sdk.printer.SGD (not served by any registry),
 * written from its callers in this app. It sends nothing.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

/** Reads and changes printer settings. */
public final class SGD {

    private SGD() {}

    /** Would set printer setting {@code name} to {@code value}; nothing is sent here. */
    public static void SET(String name, String value, Connection connection) {
    }
}
