package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Shared state for USB serial drivers. readBuffer and writeBuffer may be swapped by
 * setReadBufferSize/setWriteBufferSize, so subclasses use them only while holding readBufferLock
 * or writeBufferLock.
 */
@TargetApi(12)
abstract class KDCUsbSerialDriver {

    /**
     * Flow control bit mask for {@link #setFlowControl(int)}.
     */
    protected static final int FLOWCONTROL_NONE = 0;
    protected static final int FLOWCONTROL_RTSCTS = 1;
    protected static final int FLOWCONTROL_DTRDSR = 2;
    protected static final int FLOWCONTROL_XONXOFF = 4;

    /**
     * Driver-level codes, not wire encodings; each driver maps them in setParameters. STOPBITS_2
     * is 2 and STOPBITS_1_5 is 3.
     */
    protected static final int STOPBITS_1 = 1;
    protected static final int STOPBITS_2 = 2;
    protected static final int STOPBITS_1_5 = 3;

    protected static final int PARITY_NONE = 0;
    protected static final int PARITY_ODD = 1;
    protected static final int PARITY_EVEN = 2;
    protected static final int PARITY_MARK = 3;
    protected static final int PARITY_SPACE = 4;
    protected static final int DATABITS_5 = 5;
    protected static final int DATABITS_6 = 6;
    protected static final int DATABITS_7 = 7;
    protected static final int DATABITS_8 = 8;
    protected static final int BAUDRATE_14400 = 14400;
    protected static final int BAUDRATE_19200 = 19200;
    protected static final int BAUDRATE_38400 = 38400;
    protected static final int BAUDRATE_57600 = 57600;
    protected static final int BAUDRATE_115200 = 115200;
    protected static final int BAUDRATE_9600 = 9600;
    protected static final int BAUDRATE_28800 = 28800;
    private static final int DEFAULT_READ_BUFFER_SIZE = 2048;

    private static final int DEFAULT_WRITE_BUFFER_SIZE = 2048;

    protected final Object  readBufferLock = new Object();
    protected final Object  writeBufferLock = new Object();
    protected UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;
    protected byte[] readBuffer;
    protected byte[] writeBuffer;

    public KDCUsbSerialDriver(Context context) {

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Both buffers start at 2048 bytes, which caps a single read and a single write chunk at
        // 2048 bytes.
        readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
        writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    }


    abstract boolean open(UsbDevice device) throws IOException;

    abstract void close() throws IOException;

    final UsbDevice getDevice() {
        return usbDevice;
    }

    /**
     * Reads as many bytes as possible into the destination buffer.
     *
     * @param dest    the destination byte buffer
     * @param timeout the timeout in milliseconds
     * @return the actual number of bytes read
     * @throws IOException if an error occurred during reading
     */
    abstract int read(byte[] dest, int timeout) throws IOException;
    /**
     * Writes as many bytes as possible from the source buffer.
     *
     * @param src the source byte buffer
     * @param timeout the timeout in milliseconds
     * @return the actual number of bytes written
     * @throws IOException if an error occurred during writing
     */
    abstract int write(byte[] src, int timeout) throws IOException;


    /**
     * The same size is a no-op. A new size replaces the array without keeping its contents, and a
     * negative size throws NegativeArraySizeException. Holding the lock lets an in-progress read
     * finish on the old array first.
     */
    final void setReadBufferSize(int bufferSize) {
        synchronized (readBufferLock) {
            if (bufferSize == readBuffer.length) {
                return;
            }
            readBuffer = new byte[bufferSize];
        }
    }

    /**
     * Same rules as setReadBufferSize, applied under writeBufferLock.
     */
    final void setWriteBufferSize(int bufferSize) {
        synchronized (writeBufferLock) {
            if (bufferSize == writeBuffer.length) {
                return;
            }
            writeBuffer = new byte[bufferSize];
        }
    }


    abstract void flush() throws IOException;

    /**
     * Sets various serial parameters.
     *
     * @param baudRate one of {@code BAUDRATE_*} constants
     * @param dataBits one of {@code DATABITS_*} constants
     * @param stopBits one of {@code STOPBITS_*} constants
     * @param parity one of {@code PARITY_*} constants
     * @throws IOException if setting the parameters failed
     */
    abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity)
            throws IOException;

    /**
     * Gets the state of the RS-232
     * Data Terminal Ready (DTR) control signal.
     *
     * @return the current state
     * @throws IOException if getting the state failed
     */
    abstract boolean getDTR() throws IOException;

    /**
     * Sets the state of the RS-232
     * Data Terminal Ready (DTR) control signal.
     *
     * @param value the state to be set
     * @throws IOException if setting the state failed
     * @see #getDTR
     */
    abstract void setDTR(boolean value) throws IOException;

    /**
     * Gets the state of the RS-232
     * Request To Send (RTS) control signal.
     *
     * @return the current state
     * @throws IOException if getting the state failed
     */
    abstract boolean getRTS() throws IOException;

    /**
     * Sets the state of the RS-232
     * Request To Send (RTS) control signal.
     *
     * @param value the state to be set
     * @throws IOException if setting the state failed
     * @see #getRTS
     */
    abstract void setRTS(boolean value) throws IOException;

    /**
     * Gets the state of the RS-232
     * Clear To Send (CTS) control signal.
     *
     * @return the current state
     * @throws IOException if getting the state failed
     */
    abstract boolean getCTS() throws IOException;

    /**
     * Gets the state of the RS-232
     * Data Set Ready (DSR) control signal.
     *
     * @return the current state
     * @throws IOException if getting the state failed
     */
    abstract boolean getDSR() throws IOException;

    /**
     * Gets the state of the RS-232
     * Carrier Detect (CD) control signal.
     *
     * @return the current state
     * @throws IOException if getting the state failed
     */
    abstract boolean getCD() throws IOException;

    /**
     * Gets the state of the RS-232
     * Ring Indicator (RI) control signal.
     *
     * @return the current state
     * @throws IOException if getting the state failed
     */
    abstract boolean getRI() throws IOException;

    /**
     * Sets the current USB flow control settings.
     *
     * @param flowControl either {@code FLOWCONTROL_NONE}, or a combination of the
     *   {@code FLOWCONTROL_*} constants.
     * @throws IOException if an error occurred when setting the flow control value
     */
    abstract void setFlowControl(int flowControl) throws IOException;
}
