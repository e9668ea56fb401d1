/*
 * Drives a USB CDC ACM serial device through Android's USB host API. open claims the device's last
 * interface, takes its first endpoint for writes and its second for reads, then sends a line
 * coding of 115200 baud, 8 data bits, no parity and one stop bit. read and write move bytes with
 * bulk transfers through the base class's buffers, each under that buffer's lock. Line settings
 * and the DTR/RTS lines go out as class control requests to interface 0. close releases the
 * interface and clears the connection, so later reads return 0 and non-empty writes throw.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

@TargetApi(12)
class KDCUsbCdcSerialDriver extends KDCUsbSerialDriver {

    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Evaluates to 0x21: direction bit clear (host to device), class request type 0x20 and
     * interface recipient 0x01. Every control message sent here uses this request type.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;

    /**
     * Request codes from the CDC ACM class; the code here sends SET_LINE_CODING and
     * SET_CONTROL_LINE_STATE.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int GET_LINE_CODING = 0x21;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;

    private UsbInterface dataInterface;

    private final boolean mEnableAsyncReads;
    private final String TAG = "KDCCdcSerial";

    private static final int FLUSH_READ_WAIT_TIME = 100;
    private static final int FLUSH_WRITE_WAIT_TIME = 100;


    /**
     * Line settings applied by open. stopBits and parity hold the base class's STOPBITS_ and
     * PARITY_ codes, not the bytes sent on the wire.
     */
    private int baudRate = 115200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    /**
     * Last values passed to setRTS and setDTR. getRTS and getDTR return these rather than reading
     * the device.
     */
    private boolean rts = false;
    private boolean dtr = false;

    KDCUsbCdcSerialDriver(Context context) {
        super(context);

        mEnableAsyncReads = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    @Override
    public boolean open(UsbDevice device) throws IOException {

        boolean result = false;

        if(device != null) {
            // Only proceed if the user has already granted permission for this device.
            if (usbManager.hasPermission(device)) {

                usbDevice = device;

                // A null connection means the device could not be opened, and usbDevice is cleared
                // so getDevice does not report it.
                usbDeviceConnection = usbManager.openDevice(device);
                if (usbDeviceConnection == null) {
                    this.usbDevice = null;
                    return false;
                }

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "claiming interfaces, count=" + device.getInterfaceCount());

                // The highest-numbered interface is taken as the data interface, endpoint 0 as
                // write and endpoint 1 as read. The directions are logged, not checked.
                dataInterface = device.getInterface(device.getInterfaceCount() - 1);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Claiming data interface. " + dataInterface);

                // The claim is forced, which detaches a kernel driver bound to the interface. On
                // failure the opened connection is left for the caller to close, as
                // KDCUsbConnection does through close.
                if (!usbDeviceConnection.claimInterface(dataInterface, true)) {
                    throw new IOException("Could not claim data interface.");
                }
                writeEndpoint = dataInterface.getEndpoint(0);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Write endpoint direction: " + writeEndpoint.getDirection());
                readEndpoint = dataInterface.getEndpoint(1);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Read endpoint direction: " + readEndpoint.getDirection());

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Setting line coding to 115200/8N1");
                // A rejected line coding is only logged, so open still returns true.
                setParameters(baudRate, dataBits, stopBits, parity);

                result = true;
            } else {
                Log.e(TAG, "User has not given permission to the usb device");
            }
        }

        // Also clears any device left over from an earlier open on the no-permission and
        // null-device paths.
        if (!result) this.usbDevice = null;

        return  result;
    }

    /**
     * Sends a class request to interface 0 with a 1000 ms timeout and returns the transferred byte
     * count, or a negative value on failure. A null buf sends no data stage.
     */
    private int sendAcmControlMessage(int request, int value, byte[] buf) {
        return usbDeviceConnection.controlTransfer(
                USB_RT_ACM, request, value, 0, buf, buf != null ? buf.length : 0, 1000);
    }

    @Override
    public void close() throws IOException {
        // The claim taken in open is released before the connection closes. Because the fields are
        // cleared afterwards, a repeated close skips the USB calls.
        if (usbDeviceConnection != null) {
            if (dataInterface != null) {
                usbDeviceConnection.releaseInterface(dataInterface);
            }
            usbDeviceConnection.close();
        }

        usbDevice = null;
        usbDeviceConnection = null;
        dataInterface = null;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        synchronized (readBufferLock) {
            final int numBytesRead;
            // Each read is clamped to the smaller of dest and the internal buffer, so with a
            // 2048-byte buffer a 4096-byte dest gets at most 2048 bytes per call. Holding
            // readBufferLock keeps setReadBufferSize from swapping the buffer mid-transfer.
            int readAmt = Math.min(dest.length, readBuffer.length);
            if (usbDeviceConnection == null) return 0;
            numBytesRead = usbDeviceConnection.bulkTransfer(readEndpoint, readBuffer, readAmt, timeoutMillis);
            // A negative result, from a timeout or an error, is reported as 0 bytes, so callers
            // cannot tell a quiet line from a failed transfer.
            if (numBytesRead < 0) return 0;
            System.arraycopy(readBuffer, 0, dest, 0, numBytesRead);
            return numBytesRead;
        }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException{
        int offset = 0;
        while (offset < src.length) {
            final int writeLength;
            final int amtWritten;

            synchronized (writeBufferLock) {
                final byte[] writeBuffer_;

                // If every transfer completes, a 5000-byte src with a 2048-byte buffer goes out as
                // 2048, 2048 and 904 bytes. The first chunk is passed straight from src because
                // bulkTransfer reads from index 0. Later chunks are copied to the front of
                // writeBuffer.
                writeLength =  Math.min(src.length-offset, writeBuffer.length);
                if (offset == 0) {
                    writeBuffer_ = src;
                } else {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, writeBuffer, 0, writeLength);
                    writeBuffer_ = writeBuffer;
                }

                if (usbDeviceConnection != null)
                    amtWritten = usbDeviceConnection.bulkTransfer(writeEndpoint, writeBuffer_, writeLength, timeoutMillis);
                else
                    amtWritten = 0;
            }
            // A zero or negative count, including the closed-connection case, aborts with an
            // exception instead of looping forever. A short positive write just advances offset
            // and sends the rest.
            if (amtWritten <= 0) {
                throw new IOException("Error attempted: " + writeLength + " bytes at offset: " + offset  + " length: " + src.length + " Written: " + amtWritten);
            }
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Written: " + amtWritten + " attempted: " + writeLength);

            offset += amtWritten;
        }
        return offset;
    }

    @Override
    public boolean getCD() throws IOException {
        return false;
    }

    @Override
    public boolean getCTS() throws IOException {
        return false;
    }

    @Override
    public boolean getDSR() throws IOException {
        return false;
    }

    @Override
    public boolean getDTR() throws IOException {
        return dtr;
    }

    @Override
    public boolean getRI() throws IOException {
        return false;
    }

    @Override
    public boolean getRTS() throws IOException {
        return rts;
    }

    @Override
    void flush() throws IOException {
        // Drains pending input by reading with a 100 ms timeout until a read returns 0. Incoming
        // data keeps the loop going, so a device sending without a pause keeps flush from
        // returning.
        byte[] buffer = new byte[2048];
        while(true) {
            int readed = read(buffer, FLUSH_READ_WAIT_TIME);
            if(readed > 0) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Flushed : " + readed);
            } else {
                break;
            }
        }
    }

    @Override
    public void setDTR(boolean value) throws IOException {
        dtr = value;
        setDtrRts();
    }

    @Override
    public void setRTS(boolean value) throws IOException {
        rts = value;
        setDtrRts();
    }

    private void setDtrRts() {
        // DTR is bit 0 and RTS is bit 1, so both set gives 3 and RTS alone gives 2. Each setter
        // resends both bits.
        int bitmask = (rts ? 0x2 : 0) | (dtr ? 0x1 : 0);
        int result = sendAcmControlMessage(SET_CONTROL_LINE_STATE, bitmask, null);
        if (result < 0) LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Control transfer failed : " + result);
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {

        // STOPBITS_1 (1) is sent as 0, STOPBITS_1_5 (3) as 1 and STOPBITS_2 (2) as 2. Unknown
        // codes throw before anything is sent.
        int stopBitsByte;
        switch (stopBits) {
            case STOPBITS_1: stopBitsByte = 0; break;
            case STOPBITS_1_5: stopBitsByte = 1; break;
            case STOPBITS_2: stopBitsByte = 2; break;
            default: throw new IllegalArgumentException("Bad value for stopBits: " + stopBits);
        }

        int parityBitesByte;
        switch (parity) {
            case PARITY_NONE: parityBitesByte = 0; break;
            case PARITY_ODD: parityBitesByte = 1; break;
            case PARITY_EVEN: parityBitesByte = 2; break;
            case PARITY_MARK: parityBitesByte = 3; break;
            case PARITY_SPACE: parityBitesByte = 4; break;
            default: throw new IllegalArgumentException("Bad value for parity: " + parity);
        }

        // The seven-byte line coding is the baud rate in little-endian order, then stop bits,
        // parity and data bits. For 115200 (0x0001C200) with 8N1 it is 00 C2 01 00 00 00 08.
        // dataBits is sent as given.
        byte[] msg = {
                (byte) (baudRate & 0xff),
                (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff),
                (byte) ((baudRate >> 24) & 0xff),
                (byte) stopBitsByte,
                (byte) parityBitesByte,
                (byte) dataBits};
        int result = sendAcmControlMessage(SET_LINE_CODING, 0, msg);
        if (result < 0)
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "Control transfer failed : " + result);
    }

    @Override
    public void setFlowControl(int flow) throws IOException {

    }
}
