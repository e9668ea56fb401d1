/*
 * Stand-in for the Zebra printer SDK class com.zebra.sdk.comm.BluetoothConnection (not served by
 * any registry), written from its callers in this app. Like the SDK's, it talks to the printer over
 * an RFCOMM socket (serial port profile) to the paired device with the given address.
 */
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A connection to the printer with a given Bluetooth address. */
public class BluetoothConnection implements Connection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String mMacAddress;
    private BluetoothSocket mSocket;

    public BluetoothConnection(String macAddress) {
        mMacAddress = macAddress;
    }

    @Override
    public void open() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("No Bluetooth");
        }
        mSocket = adapter.getRemoteDevice(mMacAddress).createRfcommSocketToServiceRecord(SPP_UUID);
        mSocket.connect();
    }

    @Override
    public void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (mSocket == null) {
            throw new IOException("Connection to " + mMacAddress + " is not open");
        }
        mSocket.getOutputStream().write(data);
        mSocket.getOutputStream().flush();
    }

    /**
     * Sends data, then collects the printer's answer: waits up to maxTimeoutForRead ms for its
     * first byte, then as long as more comes within timeToWaitForMoreData ms (or up to the
     * terminator). No answer gives no bytes.
     */
    @Override
    public byte[] sendAndWaitForResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, String terminator)
            throws IOException {
        write(data);
        InputStream in = mSocket.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + maxTimeoutForRead;
        while (System.currentTimeMillis() < deadline) {
            int n = in.available();
            if (n > 0) {
                byte[] b = new byte[n];
                answer.write(b, 0, in.read(b));
                if (terminator != null && answer.toString(StandardCharsets.ISO_8859_1).endsWith(terminator)) {
                    break;
                }
                deadline = System.currentTimeMillis() + timeToWaitForMoreData;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return answer.toByteArray();
    }
}
