/*
 * Stand-in for the Zebra printer SDK interface com.zebra.sdk.comm.Connection (not served by any
 * registry), written from its callers in this app.
 */
package com.zebra.sdk.comm;

import java.io.IOException;

/** A connection to a printer. */
public interface Connection {

    void open() throws IOException;

    void close() throws IOException;

    /** Sends data to the printer. */
    void write(byte[] data) throws IOException;

    /**
     * Sends {@code data} and returns what the printer answers.
     *
     * @param maxTimeoutForRead    how long to wait for the first byte of the answer, in ms
     * @param timeToWaitForMoreData how long to wait for more bytes after the last one, in ms
     * @param terminator           text that ends the answer, or null
     */
    byte[] sendAndWaitForResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, String terminator)
            throws IOException;
}
