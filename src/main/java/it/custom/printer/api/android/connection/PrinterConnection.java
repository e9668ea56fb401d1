/*
 * Part of it.custom.printer.api.android.connection of the first commit, written from its callers
 * (a stand-in for the Custom printer SDK's class). The base of the printer connections: the
 * shared state, the receive buffer that the subclasses' reader threads fill and the reads from
 * it. The connection files come from two SDK versions that name some members differently
 * (receiveBuffer/receivedBytes, receive/readBuffer, readBytes/readResponse,
 * clearBuffer/resetPrinter); both names are kept and mean the same thing. The methods a
 * connection type has no use for throw CustomException(2).
 */
package it.custom.printer.api.android.connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import it.custom.printer.api.android.CustomException;

import java.util.ArrayList;
import java.util.List;

public abstract class PrinterConnection {

    /** After the first reply byte, a reply counts as complete after this long without more. */
    private static final int REPLY_GAP_MS = 100;

    protected volatile boolean connected = false;
    /** 0 = not connected yet, 1 = connected, 2 = closed (until a later connect). */
    protected volatile int state = 0;
    protected int readTimeout = 1000;
    protected int writeTimeout = 1000;
    protected volatile long lastActivityTime = System.currentTimeMillis();
    protected String connectionInfo = "";
    protected Thread readerThread;
    protected Thread keepAliveThread;

    /** Bytes received and not read yet; lock it while using it. */
    protected final List<Byte> receiveBuffer = new ArrayList<Byte>();
    /** The other SDK version's name of receiveBuffer: the same list. */
    protected final List<Byte> receivedBytes = receiveBuffer;

    public int connect(String ipAddress, int port) throws CustomException {
        throw unavailable();
    }

    public int connect(String devicePort) throws CustomException {
        throw unavailable();
    }

    public int connect(int interfaceClass, UsbDevice usbDevice, Context context) throws CustomException {
        throw unavailable();
    }

    public abstract void write(byte[] data) throws CustomException;

    public abstract void disconnect() throws CustomException;

    /** Sends cmd and returns the reply, at most readSize bytes, or null when none came. */
    public byte[] read(byte[] cmd, int readSize) throws CustomException {
        throw unavailable();
    }

    public int getPrinterId() throws CustomException {
        throw unavailable();
    }

    public int getPrinterIdShort() throws CustomException {
        throw unavailable();
    }

    public int getPrinterIdExtended() throws CustomException {
        throw unavailable();
    }

    /** 1 Ethernet, 2 USB, 3 serial; -1 when not told. */
    public int getType() {
        return -1;
    }

    public int getConnectionType() {
        return getType();
    }

    /** Drops whatever was received and not read. */
    public void clearBuffer() throws CustomException {
        synchronized (receiveBuffer) {
            receiveBuffer.clear();
        }
    }

    /** The other SDK version's name of clearBuffer. */
    public void resetPrinter() throws CustomException {
        clearBuffer();
    }

    /**
     * Waits up to readTimeout ms for a reply, then takes up to max bytes once no more have come for
     * REPLY_GAP_MS (or max are there). Returns null when nothing came.
     */
    protected byte[] readBytes(int max) {
        long start = System.currentTimeMillis();
        int seen = 0;
        long lastChange = start;
        while (true) {
            int size;
            synchronized (receiveBuffer) {
                size = receiveBuffer.size();
            }
            long now = System.currentTimeMillis();
            if (size != seen) {
                seen = size;
                lastChange = now;
            }
            if (size >= max || (size > 0 && now - lastChange >= REPLY_GAP_MS)
                    || (size == 0 && now - start >= readTimeout) || state == 2)
                break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (receiveBuffer) {
            int n = Math.min(max, receiveBuffer.size());
            if (n == 0)
                return null;
            byte[] out = new byte[n];
            for (int i = 0; i < n; i++)
                out[i] = receiveBuffer.get(i);
            receiveBuffer.subList(0, n).clear();
            return out;
        }
    }

    /** The other SDK version's name of readBytes. */
    protected byte[] readResponse(int max) {
        return readBytes(max);
    }

    /** Reads a reply into rx (see readBytes) and returns its length, 0 when none came. */
    protected int receive(byte[] rx) {
        byte[] got = readBytes(rx.length);
        if (got == null)
            return 0;
        System.arraycopy(got, 0, rx, 0, got.length);
        return got.length;
    }

    /** The other SDK version's name of receive. */
    protected int readBuffer(byte[] rx) {
        return receive(rx);
    }

    private static CustomException unavailable() {
        return new CustomException(2L, "Not available on this connection");
    }
}
