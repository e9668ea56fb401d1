/*
 * Connects to a USB serial device whose vendor and product ids are in a fixed table, driving it
 * through the CDC serial driver. connect reports state 2, opens the driver, drains stale input and
 * starts a read thread. That thread reports state 3 and passes each chunk it reads to the data
 * listener until the connection drops or the thread is interrupted. Every state change updates
 * mIsConnected and is announced to the state listener on a new thread. Writes go through the
 * driver under a shared write lock. stop and release cancel the read thread, which closes the
 * driver and reports the loss.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@TargetApi(12)
class KDCUsbConnection implements KDCConnection {

    // Debugging
    private static final String TAG = "KDCUsbConn";

    private static final String USB_STATE_THREAD_NAME = "UsbStateThread";
    private static final String USB_READ_THREAD_NAME = "UsbReadThread";
    private static final String USB_NOTIFY_THREAD_NAME = "UsbNotifyThread";

    private static final int READ_WAIT_TIME = 300;
    private static final int WRITE_WAIT_TIME = 200;

    private static final int KDC_USB_VENDOR_ID = 0x1c40;
    private static final int KDC_USB_PRODUCT_ID = 0x0439;

    /**
     * Maps a vendor id to its accepted product ids and holds one vendor with one product.
     * isSupportedDevice checks devices against it.
     */
    private static final Map<Integer, int[]> supportedDevices = new LinkedHashMap<>();
    static {
        supportedDevices.put(KDC_USB_VENDOR_ID, new int[]{KDC_USB_PRODUCT_ID});
    }

    private static final boolean USE_NOTIFY_THREAD = false;

    // Context, serial driver and listeners
    private WeakReference<Context> wrContext;
    private KDCUsbSerialDriver usbSerialDriver;
    private KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;

    // Thread reading incoming data from the device
    private ReadThread usbReadThread;

    /**
     * Only its write lock is used here. Each driver write in writeCommand runs under it, so writes
     * from different threads do not interleave. The read thread never takes it.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    /*
    Connection state & connected device instance
     */
    private volatile boolean mIsConnected;
    /**
     * Written only inside synchronized setState. mIsConnected is volatile, so the read loop and
     * isConnected see changes without locking.
     */
    private int mState;
    private KDCDevice<UsbDevice> connectedDevice;

    /**
     * Set by stop and consumed by ConnectionLost, which reports state 0 for a requested disconnect
     * or state 4 for a lost link and then resets the flag.
     */
    private boolean isDisconnectByUser;

    private boolean isConnectionListenerEnabled = true;

    /**
     * Vendor 0x1c40 with product 0x0439 matches. A null device, or a vendor with no map entry,
     * gives false.
     */
    static boolean isSupportedDevice(UsbDevice device) {
        if(device != null) {
            int[] productIds = supportedDevices.get(device.getVendorId());
            if(productIds != null) {
                int productId = device.getProductId();
                for (int pid : productIds) {
                    if(productId == pid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    KDCUsbConnection(Context context, KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx, KDCConnectionObserver.HandleDataListener dataLisener, KDCConnectionObserver.ErrorListener errorListener) {

        this.wrContext = new WeakReference<Context>(context);
        // The connection always uses the CDC driver. The context is held only through a weak
        // reference, so this object does not keep it alive.
        this.usbSerialDriver = new KDCUsbCdcSerialDriver(context);

        this.stateListenerEx = stateListenerEx;
        this.dataListener = dataLisener;
        this.errorListener = errorListener;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(final int state) {
        // Codes other than 0, 3, 4 and 5, such as 2 for connecting, leave mIsConnected unchanged.
        // Each call starts its own notification thread so the listener runs outside this lock, and
        // quick successive changes may reach the listener in any order.
        final int prevState = mState;

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "setState() " + prevState + " -> " + state);

        // 3 = connected, 4 = connection lost, 5 = connection failed, 0 = none
        if(state == 3) mIsConnected = true;
        else if(state == 4 || state == 5) mIsConnected = false;
        else if(state == 0) mIsConnected = false;

        mState = state;

        Thread thread = new Thread(KDCUsbConnection.USB_STATE_THREAD_NAME) {
            @Override
            public void run() {
                if(stateListenerEx != null && isConnectionListenerEnabled) {
                    // connectedDevice is read when this thread runs, not when setState was called,
                    // so the listener sees any change that stop made in between.
                    stateListenerEx.onConnectionChangedEx(connectedDevice, state);
                }
            }
        };
        thread.start();
    }

    /**
     * Return the current connection state. */
    private synchronized int getConnectionState() {
        return mState;
    }

    /**
     * Indicate that the connection attempt failed.
     */
    private void ConnectionFailed() {
        // Closing the driver releases a partly opened session, such as one whose interface claim
        // threw, before state 5 is reported.
        if (usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setState(5);
    }

    /**
     * Indicate that the connection was lost and notify the state listener.
     */
    private synchronized void ConnectionLost() {
        // Returns early unless connected, so when both the read thread and cancel report a loss,
        // only the first call changes the state.
        if (!mIsConnected) return;
        if (isDisconnectByUser) setState(0);
        else setState(4);

        isDisconnectByUser = false;
    }

    /**
     * Interrupting and cancelling any previous thread keeps at most one reader on the driver. On
     * the connect path the field is already null by this point.
     */
    private synchronized void startReadThread() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "connected");

        if (usbReadThread != null) {
            if (usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }

            usbReadThread.cancel();
        }

        usbReadThread = null;
        usbReadThread = new ReadThread(usbSerialDriver);
        usbReadThread.start();
    }

    @Override
    public void setService(String serviceName, IBinder binder) {

    }

    /**
     * @param kdcDevice : The USB device to connect
     */
    @Override
    public boolean connect(KDCDevice kdcDevice) {

        boolean result = false;

        // Only a KDCDevice of type "USB" holding a supported UsbDevice is tried. Anything else
        // returns false without a state change.
        if(kdcDevice != null && kdcDevice.GetType().equals("USB")) {

            UsbDevice usbDevice = (UsbDevice) kdcDevice.GetDevice();
            if(usbDevice != null) {
                if(isSupportedDevice(usbDevice)) {

                    // The old thread is cancelled before open because cancel closes the shared
                    // driver. Doing it after open would close the new session.
                    if (usbReadThread != null) {
                        if (usbReadThread.isAlive()) {
                            usbReadThread.interrupt();
                        }
                        usbReadThread.cancel();
                        usbReadThread = null;
                    }

                    // Store the session information
                    connectedDevice = kdcDevice;
                    // 2 = connecting
                    setState(2);
                    // State 3 and mIsConnected are set later by the read thread, so isConnected
                    // can still be false just after connect returns true.
                    try {
                        result = usbSerialDriver.open(usbDevice);
                        if(result) {
                            usbSerialDriver.flush();
                            startReadThread();
                        } else {
                            // A false open and an exception from open or flush both go through
                            // ConnectionFailed, which closes the driver and reports state 5.
                            ConnectionFailed();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ConnectionFailed();
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void start() {

    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener scanListener) {

        return false;
    }

    @Override
    public void stopScan() {


    }

    /**
     * Stop all threads
     */
    @Override
    public void stop(final boolean isActiveDisconnect) {
        // stop sets no state itself. cancel reports it through ConnectionLost, as 0 when
        // isActiveDisconnect is true and 4 otherwise, and only while still connected.
        isDisconnectByUser = isActiveDisconnect;

        if (usbReadThread != null) {
            if(usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }

            usbReadThread.cancel();
        }
        usbReadThread = null;

        if (usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        connectedDevice = null;
    }

    /**
     * Returns the current connection state
     */
    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public void enableHandleDataListener(boolean enable) {

    }

    @Override
    public void enableConnectionStateListener(boolean enable) {

    }

    @Override
    public boolean isWakeupNeeded() {

        return false;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo devInfo) {

    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {

        return null;
    }

    @Override
    public void enableSecureSocket(boolean enable) {

    }

    @Override
    public boolean isSecureSocket() {

        return false;
    }

    /**
     * Write to the connected OutStream.
     */
    @Override
    public boolean writeCommand(byte[] command, boolean byteByByte) throws IOException, InterruptedException {
        boolean result = false;

        // Each byte is written alone, and the 10 ms sleep runs while the write lock is still held.
        // A 3-byte command takes three transfers and about 30 ms, and other writers can only get
        // in between bytes.
        if(byteByByte) {
            int offset = 0;
            while (offset < command.length) {
                byte[] writeBuffer = new byte[1];
                int writeLength;
                try {
                    mReadWriteLock.writeLock().lock();
                    writeBuffer[0] = command[offset];
                    if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                        Log.d(TAG, String.format(Locale.US, "Write: [%d][%d:0x%x]", offset, command[offset], command[offset]));
                    }
                    // The driver throws rather than return 0 for a one-byte buffer, so writeLength
                    // is 1 here and result turns true after the first byte.
                    writeLength = usbSerialDriver.write(writeBuffer, WRITE_WAIT_TIME);
                    if(writeLength > 0)
                        result = true;
                    Thread.sleep(10);
                } catch (IOException e) {
                    throw e;
                } catch (InterruptedException e) {
                    throw e;
                } finally {
                    // The finally block releases the lock when the write or the sleep throws; the
                    // catch blocks only rethrow.
                    mReadWriteLock.writeLock().unlock();
                }
                offset += writeLength;
            }
        } else {
            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                for (int i = 0; i < command.length; i++)
                    Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, command[i], command[i]));
            }

            try {
                mReadWriteLock.writeLock().lock();
                // The driver splits the command into buffer-sized bulk transfers and throws on any
                // failed one, so a normal return means every byte was sent. An empty command
                // returns 0 and leaves result false.
                final int writeLength = usbSerialDriver.write(command, WRITE_WAIT_TIME);

                if(writeLength > 0)
                    result = true;
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        return result;
    }

    /**
     * Write to the connected OutStream.
     */
    @Override
    public boolean writeCommand(byte[] command) throws IOException, InterruptedException {
        // Defaults to byte-by-byte sending.
        return writeCommand(command, true);
    }

    /**
     * Return connected device.
     */
    @Override
    public KDCDevice getDevice() {

        return connectedDevice;
    }

    /**
     * Release connection
     */
    @Override
    public void release() {

        // Unlike stop, this also drops the data listener and the driver itself. The listener is
        // cleared first, so the read thread stops passing on data while it winds down.
        dataListener = null;

        if (usbReadThread != null) {
            if(usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }

            usbReadThread.cancel();
        }
        usbReadThread = null;

        if (usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        usbSerialDriver = null;

        connectedDevice = null;
    }

    /**
     * Runs the receive loop for one session. It begins by reporting state 3, which also makes its
     * loop condition true.
     */
    private class ReadThread extends Thread {

        private Handler mUsbNotifyHandler;
        private HandlerThread mUsbNotifyThread;

        // The serial driver to read from
        private final KDCUsbSerialDriver usbSerialDriver;

        private int numBytes; // number of bytes read from the driver
        /**
         * The same buffer is reused for every read, so a listener must copy any bytes it keeps
         * before onHandleReceivedData returns.
         */
        private final byte[] buffer; // read buffer

        ReadThread(KDCUsbSerialDriver driver) {

            this.buffer = new byte[2048];

            setName(KDCUsbConnection.USB_READ_THREAD_NAME);
            usbSerialDriver = driver;
        }

        @Override
        public void run() {

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "BEGIN " + KDCUsbConnection.USB_READ_THREAD_NAME);
            // 3 = connected
            setState(3);

            // Keep reading from the driver while connected
            while (isConnected() && !isInterrupted()) {
                try {
                    // Read from the USB driver
                    numBytes = usbSerialDriver.read(buffer, READ_WAIT_TIME);

                    if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_USB_READ)) {
                        for (int i = 0; i < numBytes; i++)
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                    }

                    if (numBytes > 0) {
                        if(dataListener != null) {
                            dataListener.onHandleReceivedData(buffer,  numBytes);
                        }
                    }

                } catch (IOException e) {
                    // The connection was lost
                    ConnectionLost();
                    break;
                } catch (Exception e) {
                    // Any other exception, including one thrown by the listener, is also treated
                    // as a lost connection.
                    ConnectionLost();
                    e.printStackTrace();
                    break;
                }
            }

            if(mUsbNotifyHandler != null) {

                mUsbNotifyHandler.removeCallbacksAndMessages(null);
            }

            if(mUsbNotifyThread != null) {
                mUsbNotifyThread.interrupt();
                mUsbNotifyThread.quit();
            }

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "END " + KDCUsbConnection.USB_READ_THREAD_NAME);
        }

        /**
         * Closing the driver makes further reads return 0. A loss is reported only while still
         * connected, which sets mIsConnected false and ends the read loop.
         */
        void cancel() {
            try {
                if (usbSerialDriver != null) {
                    usbSerialDriver.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(mIsConnected) {
                ConnectionLost();
            }
        }
    }
}
