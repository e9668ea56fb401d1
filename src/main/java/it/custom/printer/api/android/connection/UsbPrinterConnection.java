/*
 * Talks to a USB device of one fixed vendor ID through the Android USB host API. connect picks the
 * device interface whose class matches the caller's, opens it, and sets state to 1, which wakes
 * two background threads. The reader thread pulls IN-endpoint data into receivedBytes, and the
 * keep-alive thread sends one byte after 20 seconds with no writes. Commands go out through write
 * and writeAll in packet-sized bulk transfers, and the ID queries then read their replies with
 * readBuffer. disconnect sets state 2 to stop both threads, and the next connect starts new ones.
 */
package it.custom.printer.api.android.connection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger2;
import it.custom.printer.api.android.util.ByteUtils;

import java.util.HashMap;
import java.util.Vector;

public class UsbPrinterConnection extends PrinterConnection {
    /**
     * Class code 7 is the USB printer interface class; callers can pass it to connect as
     * interfaceClass.
     */
    public static final int USB_CLASS_PRINTER = 7;
    public static final int MAX_BYTE_VALUE = 255;
    private static final String USB_PERMISSION_ACTION = "it.custom.printer.api.android.communication.USB_PERMISSION";
    /**
     * findDevices and connect both accept only devices reporting this vendor ID.
     */
    private static final int VENDOR_ID = 3540;
    private final int retryCount = 5;
    private String lock = "lock";
    UsbManager usbManager = null;
    UsbInterface usbInterface = null;
    UsbEndpoint outEndpoint = null;
    UsbEndpoint inEndpoint = null;
    UsbDeviceConnection connection = null;
    /**
     * Passed as the force flag of claimInterface, which lets Android detach a kernel driver that
     * holds the interface.
     */
    boolean forceClaim = true;
    /**
     * Read once when the object is built; the version tests in connect and resetPrinter compare it
     * as text against "4.1".
     */
    String release = Build.VERSION.RELEASE;

    /**
     * Both worker threads start right away but stay idle until connect sets state 1 and an IN
     * endpoint exists.
     */
    public UsbPrinterConnection() {
        this.connected = Boolean.valueOf(false);
        startThreads();
    }

    private void startThreads() {
        // Continuously reads from the IN endpoint into the shared receive buffer
        this.readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each transfer reads at most 512 bytes; a longer reply arrives over several
                // passes of the loop.
                byte[] buffer = new byte[512];
                // The loop runs until disconnect sets state 2 or this thread is no longer readerThread.
                // While state is 0 or no IN endpoint is set, it only polls every 50 ms, so the
                // thread can start before connect.
                while (state != 2 && readerThread == Thread.currentThread()) {
                    if (state == 0 || inEndpoint == null) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    int received = 0;
                    try {
                        // A timeout or failed transfer gives a result of zero or less, or an
                        // exception that is swallowed, so nothing is added on that pass.
                        received = connection.bulkTransfer(inEndpoint, buffer, buffer.length, readTimeout);
                    } catch (Exception e) {
                    }
                    // Bytes are appended while holding the receivedBytes monitor, in the order the
                    // device sent them.
                    if (received > 0) {
                        synchronized (receivedBytes) {
                            for (int i = 0; i < received; i++) {
                                receivedBytes.add(Byte.valueOf(buffer[i]));
                            }
                        }
                    }
                }
            }
        });
        this.readerThread.start();
        // Sends a keep-alive byte after 20 seconds without any write activity
        this.keepAliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] keepAlive = {24};
                while (true) {
                    // The idle timer restarts on each outer pass: after a keep-alive is sent and
                    // after each wait while disconnected, so the 20 seconds count from when state
                    // becomes 1.
                    lastActivityTime = System.currentTimeMillis();
                    while (true) {
                        if (state == 2 || keepAliveThread != Thread.currentThread()) {
                            return;
                        }
                        if (state == 0 || inEndpoint == null) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                            }
                            break;
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        // Checked once a second, and writeAll refreshes lastActivityTime on every
                        // chunk, so a write at 15 s delays the keep-alive until about 35 s.
                        if (lastActivityTime + 20000L >= System.currentTimeMillis()) {
                            continue;
                        }
                        try {
                            // A failed keep-alive write is ignored; the outer loop just restarts
                            // the timer.
                            write(keepAlive);
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
            }
        });
        this.keepAliveThread.start();
    }

    /**
     * Uses two passes over the same map, one to count matches and one to fill an array of exactly
     * that size. With no matching device it returns null rather than an empty array.
     */
    public static UsbDevice[] findDevices(Context context) throws CustomException {
        HashMap<String, UsbDevice> deviceList = ((UsbManager) context.getSystemService("usb")).getDeviceList();
        int i = 0;
        for (UsbDevice usbDevice : deviceList.values()) {
            if (usbDevice.getVendorId() == VENDOR_ID) {
                i++;
            }
        }
        if (i == 0) {
            return null;
        }
        UsbDevice[] devices = new UsbDevice[i];
        i = 0;
        for (UsbDevice usbDevice : deviceList.values()) {
            if (usbDevice.getVendorId() == VENDOR_ID) {
                devices[i] = usbDevice;
                i++;
            }
        }
        return devices;
    }

    private int getPrinterIdFF() throws CustomException {
        int i = -1;
        byte[] buffer = new byte[1024];
        if (this.connection == null) {
            throw new CustomException(3L);
        }
        resetPrinter();
        synchronized (this.lock) {
            int readBuffer;
            try {
                write(ByteUtils.hexToBytes(PrinterCommands.GET_PRINTER_ID_FF));
                readBuffer = readBuffer(buffer);
            } catch (Exception e) {
                Logger2.error("getPrinterIdFF Error " + e.getMessage());
                throw new CustomException(4L);
            }
            // Only an exact two-byte reply counts, read high byte first: bytes 0x01 and 0x2C give
            // 256 + 44 = 300. Any other length leaves the result at -1.
            if (readBuffer == 2) {
                int lowByte = ByteUtils.toUnsigned(buffer[1]);
                i = ByteUtils.toUnsigned(buffer[0]) << 8;
                lowByte |= i;
                i = lowByte;
            }
        }
        return i;
    }

    /**
     * Closes the USB connection if the object is collected without an explicit disconnect.
     */
    @Override
    protected void finalize() throws Throwable {
        disconnect();
        super.finalize();
    }

    /**
     * Any failure after the argument checks, including the interface-not-found code 7, lands in
     * the catch below. It is reported as code 3 after a full disconnect. On success it returns the
     * result of getPrinterId.
     */
    @Override
    public int connect(int interfaceClass, UsbDevice usbDevice, Context context) throws CustomException {
        if (usbDevice == null) {
            throw new CustomException(6L);
        } else if (usbDevice.getVendorId() != VENDOR_ID) {
            throw new CustomException(7L);
        } else {
            try {
                boolean found;
                // After a disconnect the old threads have ended, so fresh ones are needed before
                // state can return to 1.
                if (this.state == 2) {
                    this.state = 0;
                    startThreads();
                }
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
                this.usbManager = (UsbManager) context.getSystemService("usb");
                if (usbDevice != null) {
                    found = false;
                    // Takes the first interface whose class equals interfaceClass.
                    for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                        this.usbInterface = usbDevice.getInterface(i);
                        if (this.usbInterface.getInterfaceClass() == interfaceClass) {
                            found = true;
                            break;
                        }
                    }
                    // The endpoint handling below assumes the matching interface has at least two
                    // endpoints; getDirection 0 is USB_DIR_OUT.
                    if (found) {
                        // Endpoint 0 may be either direction; swap so outEndpoint is the OUT one
                        this.outEndpoint = this.usbInterface.getEndpoint(0);
                        if (this.outEndpoint.getDirection() == 0) {
                            this.inEndpoint = this.usbInterface.getEndpoint(1);
                        } else {
                            this.inEndpoint = this.outEndpoint;
                            this.outEndpoint = this.usbInterface.getEndpoint(1);
                        }
                        // requestPermission returns without waiting for the user's answer. If
                        // permission is still missing, openDevice can return null, and the
                        // following calls then throw into the catch below.
                        if (!this.usbManager.hasPermission(usbDevice)) {
                            this.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION), 0));
                        }
                        this.connection = this.usbManager.openDevice(usbDevice);
                        this.connected = Boolean.valueOf(true);
                        try {
                            this.connection.claimInterface(this.usbInterface, this.forceClaim);
                        } catch (Exception e) {
                        }
                        // Releases after 4.1 qualify by API level, or by release text within 4.1.
                        // Release "4.1" itself is excluded.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN || this.release.compareToIgnoreCase("4.1") > 0) {
                            this.connection.controlTransfer(2, 1, 0, 129, null, 0, 0);
                        }
                        Logger2.log("Usb device SN:" + this.connection.getSerial());
                        Logger2.log("Usb device TX Packet Size:" + this.outEndpoint.getMaxPacketSize());
                        Logger2.log("Usb device RX Packet Size:" + this.inEndpoint.getMaxPacketSize());
                        this.connectionInfo = "VID:" + ByteUtils.toHex(usbDevice.getVendorId()) + " PID:" + ByteUtils.toHex(usbDevice.getProductId()) + " SN:" + this.connection.getSerial();
                        // The reset is sent before state becomes 1, so the reader thread has not
                        // started polling yet.
                        resetPrinter();
                    } else {
                        Logger2.log("Interface " + interfaceClass + " Not found");
                        throw new CustomException(7L);
                    }
                }
                // From here on the reader and keep-alive threads become active.
                this.state = 1;
                return getPrinterId();
            } catch (Exception e) {
                Logger2.error("USBConnect Error " + e.getMessage());
                disconnect();
                throw new CustomException(3L, "Connection Error");
            }
        }
    }

    @Override
    public byte[] read(byte[] data, int size) throws CustomException {
        // Sizes outside 1 to 1024 are rejected before anything is sent to the device.
        if (size < 1 || size > 1024) {
            throw new CustomException(2L, "Invalid readSize. It must be between 1-1024");
        }
        byte[] buffer = new byte[size];
        resetPrinter();
        write(data);
        // A null or empty response makes the method return null; otherwise the bytes are copied
        // into a new array of the same length.
        data = readResponse(size);
        size = data != null ? data.length : 0;
        if (size == 0) {
            return null;
        }
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = data[i];
        }
        return result;
    }

    @Override
    public synchronized void write(byte[] data) throws CustomException {
        try {
            // writeAll reports every failure as IllegalStateException, and here each one becomes
            // code 4.
            writeAll(data, data.length);
        } catch (IllegalStateException e) {
            throw new CustomException(4L);
        }
    }

    /**
     * Sends data in chunks of the OUT endpoint's max packet size. With length 150 and packets of
     * 64 the chunks are 64, 64 and 22. A length of 0 still makes one empty transfer and returns.
     */
    public synchronized void writeAll(byte[] data, int length) {
        int chunkSize;
        int maxPacketSize = this.outEndpoint.getMaxPacketSize();
        byte[] packet = new byte[maxPacketSize];
        int offset = 0;
        int retries = 0;
        try {
            do {
                this.lastActivityTime = System.currentTimeMillis();
                if (offset + maxPacketSize > length) {
                    chunkSize = length - offset;
                } else {
                    chunkSize = maxPacketSize;
                }
                for (int j = 0; j < chunkSize; j++) {
                    packet[j] = data[j + offset];
                }
                // The offset moves by the count the transfer reports, so a partial send is resumed
                // from where it stopped.
                int bulkTransfer = this.connection.bulkTransfer(this.outEndpoint, packet, chunkSize, this.writeTimeout);
                if (bulkTransfer != -1 && bulkTransfer != 0) {
                    offset = bulkTransfer + offset;
                    retries = 0;
                } else if (++retries >= 5) {
                    throw new CustomException(4L);
                }
            } while (offset < length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void resetPrinter() throws CustomException {
        // super.resetPrinter runs first. The control request below is sent only on releases
        // above 4.1.
        super.resetPrinter();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN || this.release.compareToIgnoreCase("4.1") > 0) {
            this.connection.controlTransfer(64, 0, 1, 0, null, 0, 0);
        }
    }

    @Override
    public void disconnect() throws CustomException {
        // Setting state 2 first makes both threads leave their loops. interrupt only cuts short a
        // sleep in progress. A later connect starts new threads for this instance.
        this.state = 2;
        this.connected = Boolean.valueOf(false);
        try {
            // Errors are ignored here so the rest of the teardown still runs when no interface was
            // claimed.
            this.connection.releaseInterface(this.usbInterface);
        } catch (Exception e) {
        }
        try {
            this.readerThread.interrupt();
            // Clearing these fields also breaks each thread's identity check, so a thread that is
            // not sleeping still leaves its loop.
            this.readerThread = null;
            this.keepAliveThread.interrupt();
            this.keepAliveThread = null;
        } catch (Exception e) {
        }
        this.connected = Boolean.valueOf(false);
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            Logger2.log("Connection closed");
        } catch (Exception e) {
            Logger2.log("Connection closed ERROR");
        }
    }

    @Override
    public int getConnectionType() {
        return 2;
    }

    /**
     * Sends the prefix and the ID command as two writes while holding lock, then expects a
     * one-byte reply. The value 255 triggers getPrinterIdFF for a two-byte ID. Any other reply
     * length gives -1.
     */
    @Override
    public int getPrinterId() throws CustomException {
        byte[] buffer = new byte[1024];
        if (this.connection == null) {
            throw new CustomException(3L);
        }
        int readBuffer;
        synchronized (this.lock) {
            try {
                write(ByteUtils.hexToBytes(PrinterCommands.COMMAND_PREFIX));
                write(ByteUtils.hexToBytes(PrinterCommands.GET_PRINTER_ID));
                readBuffer = readBuffer(buffer);
            } catch (Exception e) {
                Logger2.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(4L);
            }
            if (readBuffer == 1) {
                readBuffer = ByteUtils.toUnsigned(buffer[0]);
                if (readBuffer == MAX_BYTE_VALUE) {
                    readBuffer = getPrinterIdFF();
                }
            } else {
                readBuffer = -1;
            }
        }
        return readBuffer;
    }

    /**
     * Accepts a one-byte or two-byte reply, with the two-byte form read high byte first: 0x12 and
     * 0x34 give 4660. Any other length gives -1.
     */
    @Override
    public int getPrinterIdExtended() throws CustomException {
        byte[] buffer = new byte[1024];
        if (this.connection == null) {
            throw new CustomException(3L);
        }
        int readBuffer;
        synchronized (this.lock) {
            try {
                write(ByteUtils.hexToBytes(PrinterCommands.COMMAND_PREFIX));
                write(ByteUtils.hexToBytes(PrinterCommands.GET_PRINTER_ID_EXTENDED));
                readBuffer = readBuffer(buffer);
            } catch (Exception e) {
                Logger2.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(4L);
            }
            if (readBuffer == 1) {
                readBuffer = ByteUtils.toUnsigned(buffer[0]);
            } else if (readBuffer == 2) {
                readBuffer = ByteUtils.toUnsigned(buffer[1]);
                readBuffer = ByteUtils.toUnsigned(buffer[0]) << 8 | readBuffer;
            } else {
                readBuffer = -1;
            }
        }
        return readBuffer;
    }
}
