/*
 * Stand-in for the Zebra printer SDK class com.zebra.sdk.comm.BluetoothConnection (not served by
 * any registry), written from its callers in this app. It sends nothing.
 */
package com.zebra.sdk.comm;

import java.io.IOException;

/**
 * A connection to the printer with a given Bluetooth address. Without the printer SDK nothing is
 * sent: opening only marks the connection open, and every request gets an empty answer, which
 * callers see as a failed print.
 */
public class BluetoothConnection implements Connection {

    private final String mMacAddress;
    private boolean mOpen;

    public BluetoothConnection(String macAddress) {
        mMacAddress = macAddress;
    }

    @Override
    public void open() {
        mOpen = true;
    }

    @Override
    public void close() {
        mOpen = false;
    }

    /** Sends nothing and answers with no bytes. */
    @Override
    public byte[] sendAndWaitForResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, String terminator)
            throws IOException {
        if (!mOpen) {
            throw new IOException("Connection to " + mMacAddress + " is not open");
        }
        return new byte[0];
    }
}
