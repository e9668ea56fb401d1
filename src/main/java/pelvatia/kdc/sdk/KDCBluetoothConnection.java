// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth classic connection to a scanner over an RFCOMM (serial port profile) link.
 * <p>
 * connect() opens the link on a connect thread and start() waits for the scanner to connect in;
 * once a link is up a read thread hands every received chunk to the data listener. States are
 * reported on a fresh thread per change: 1 listening, 2 connecting, 3 connected, 5 connect failed,
 * 4 link lost, 0 stopped by the user (states 0 and 4 only for a link that was up).
 * <p>
 * The link itself comes from a {@link LinkFactory}, RFCOMM sockets by default. Another transport
 * (for example an in-memory scanner stand-in) can be plugged in with {@link #setLinkFactory}.
 */
@SuppressLint("MissingPermission")
class KDCBluetoothConnection implements KDCConnection {

    private static final String TAG = "KDCBtConn";

    /** Serial port profile UUID used by the scanners. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Name published with the serial port service record when start() listens for scanners.
     */
    private static final String SERVICE_NAME = "KDCReader";
    private static final String BT_STATE_THREAD_NAME = "BtStateThread";
    private static final String BT_CONNECT_THREAD_NAME = "BtConnectThread";
    private static final String BT_ACCEPT_THREAD_NAME = "BtAcceptThread";
    private static final String BT_READ_THREAD_NAME = "BtReadThread";
    /**
     * One read returns at most this many bytes, and the same array is reused for every read, so a
     * data listener must copy what it needs before returning.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    /** An open byte link to one scanner. */
    interface Link {
        /**
         * Called once, when the read thread is built in connected(); a failure there closes the
         * link and reports state 5.
         */
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        /** The scanner at the other end. */
        BluetoothDevice getRemoteDevice();

        /**
         * Can run twice for one link, from ReadThread.cancel() and again when the read loop ends,
         * so a repeated close must be harmless.
         */
        void close() throws IOException;
    }

    /** Waits for incoming links; close() makes a waiting accept() throw. */
    interface LinkAcceptor {
        /**
         * Blocks until a scanner connects in; AcceptThread calls it once, so one start() yields at
         * most one link.
         */
        Link accept() throws IOException;

        /**
         * Called on cancel and also right after a link is accepted.
         */
        void close() throws IOException;
    }

    /** Opens links to scanners. */
    interface LinkFactory {
        /** Connects to the device, blocking until the link is up; throws when it cannot. */
        Link connect(BluetoothDevice device, boolean secure) throws IOException;

        /** Starts accepting incoming links. */
        LinkAcceptor listen(boolean secure) throws IOException;
    }

    /**
     * Read when start() listens and when each ConnectThread runs, so a replacement also reaches
     * connect attempts whose thread has not reached the connect call yet.
     */
    private static volatile LinkFactory linkFactory = new RfcommLinkFactory();

    /** Replaces the source of links for connections opened from now on; null restores RFCOMM. */
    static void setLinkFactory(LinkFactory factory) {
        linkFactory = (factory != null) ? factory : new RfcommLinkFactory();
    }

    /**
     * Whether the device offers the serial port profile. A device whose services are not known
     * yet (no cached UUIDs) counts as classic.
     */
    static boolean isClassicDevice(BluetoothDevice device) {
        if (device == null) return false;
        ParcelUuid[] uuids = device.getUuids();
        // getUuids() gives the cached service discovery result, null when none has been fetched;
        // for example, a list holding only other services gives false.
        if (uuids == null) return true;
        for (ParcelUuid uuid : uuids) {
            if (uuid != null && SPP_UUID.equals(uuid.getUuid())) return true;
        }
        return false;
    }

    /**
     * These fields are read by the state, connect and read threads without the lock, hence
     * volatile.
     */
    private volatile KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private volatile KDCConnectionObserver.HandleDataListener dataListener;
    /**
     * Both flags are checked when a callback is about to run, so disabling also drops
     * notifications already posted but not yet delivered.
     */
    private volatile boolean isConnectionListenerEnabled = true;
    private volatile boolean isDataListenerEnabled = true;
    private volatile boolean secure;

    /**
     * Written only under the lock, but volatile so that isConnected() and connect() can read it
     * without the lock.
     */
    private volatile boolean isConnected;
    /**
     * Only read by the debug line in setState.
     */
    private int state;
    /**
     * Set by connect() before the link is up and kept after stop(), so getDevice() returns the
     * last device.
     */
    private KDCDevice connectedDevice;
    /**
     * stop() does not clear this; a caller clears it by passing null.
     */
    private KDCDeviceInfo cachedDeviceInfo;

    /**
     * All three are guarded by this; each thread compares itself with its field to tell whether it
     * has been cancelled or replaced.
     */
    private ConnectThread connectThread;
    private AcceptThread acceptThread;
    private ReadThread readThread;

    /**
     * Keeps the bytes of two callers' commands from interleaving; it is separate from this, so a
     * blocking write does not hold up stop() or state changes.
     */
    private final Object writeLock = new Object();

    KDCBluetoothConnection(KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx,
                           KDCConnectionObserver.HandleDataListener dataListener,
                           boolean secureSocket) {
        this.stateListenerEx = stateListenerEx;
        this.dataListener = dataListener;
        this.secure = secureSocket;
    }

    // ------------------------------------------------------------------ state

    private synchronized void setState(final int newState) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BLUETOOTH, TAG, "setState() " + state + " -> " + newState);
        state = newState;
        // Captured under the lock, so the listener sees the device as of this change even if
        // connectedDevice is replaced later.
        final KDCDevice device = connectedDevice;
        // The listener runs on its own thread, outside the lock, so it can call back into this
        // connection; with one thread per change, this code does not fix the order of two quick
        // changes.
        new Thread(BT_STATE_THREAD_NAME) {
            @Override
            public void run() {
                // The listener is read when the thread runs, so after release() has nulled it the
                // state 0 posted by stop() is dropped.
                KDCConnectionObserver.ConnectionStateListenerEx listener = stateListenerEx;
                if (listener != null && isConnectionListenerEnabled) {
                    listener.onConnectionChangedEx(device, newState);
                }
            }
        }.start();
    }

    /** Called by the connect or accept thread once a link is up. */
    private void connected(Link link, BluetoothDevice remote) {
        ReadThread reader;
        synchronized (this) {
            // A link from the connect thread also ends any listening, so a second link cannot come
            // in.
            cancelAccept();
            // A reconnect to the same BluetoothDevice, compared with equals(), keeps the KDCDevice
            // given to connect(); an accepted link from another scanner gets a new KDCDevice named
            // after the remote.
            if (connectedDevice == null || !remoteEquals(connectedDevice, remote)) {
                KDCDevice<BluetoothDevice> device = new KDCDevice<>("BLUETOOTH", "CLASSIC", remote);
                if (remote != null) {
                    device.setDeviceName(remote.getName());
                    device.setKdcName(remote.getName());
                }
                connectedDevice = device;
            }
            try {
                // Streams are opened under the lock; on failure the link is closed, state 5 is
                // reported and isConnected stays false.
                reader = new ReadThread(link);
            } catch (IOException e) {
                Log.e(TAG, "cannot open streams", e);
                closeQuietly(link);
                setState(5);
                return;
            }
            // readThread is set before state 3 goes out, so writeCommand finds a reader as soon as
            // the listener hears of the connection.
            readThread = reader;
            isConnected = true;
            setState(3);
        }
        // The reader starts after it is registered, so its end-of-link check sees readThread ==
        // this and reports state 4.
        reader.start();
    }

    private static boolean remoteEquals(KDCDevice device, BluetoothDevice remote) {
        Object d = device.GetDevice();
        // A KDCDevice holding no device never matches, so connected() builds a new one.
        return d != null && d.equals(remote);
    }

    private static void closeQuietly(Link link) {
        // Failures are only logged, since every caller is already tearing the link down.
        if (link == null) return;
        try {
            link.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }

    private synchronized void cancelAccept() {
        if (acceptThread != null) {
            // Closing the acceptor makes the blocked accept() throw; the thread then sees
            // cancelled and exits without reporting state 5.
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private synchronized void cancelConnect() {
        if (connectThread != null) {
            // This cannot abort the blocking connect; it only marks the attempt, so its link is
            // closed when it arrives.
            connectThread.cancel();
            connectThread = null;
        }
    }

    // ------------------------------------------------------------------ KDCConnection

    @Override
    public void setService(String packageName, IBinder service) {
        // Not a service connection.
    }

    @Override
    public synchronized KDCDevice getDevice() {
        return connectedDevice;
    }

    /** Waits for a scanner to connect in (state 1). Does nothing while a link is up. */
    @Override
    public synchronized void start() {
        // Already listening or connected: returns with no state change.
        if (isConnected || acceptThread != null) return;
        // Drops a pending connect so that it and an accepted link cannot both become live.
        cancelConnect();
        LinkAcceptor acceptor;
        try {
            // A listen failure is only logged; no state is reported and acceptThread stays null,
            // so start() can be called again.
            acceptor = linkFactory.listen(secure);
        } catch (IOException e) {
            Log.e(TAG, "listen failed", e);
            return;
        }
        acceptThread = new AcceptThread(acceptor);
        acceptThread.start();
        setState(1);
    }

    /** Starts connecting to a Bluetooth device (state 2); false when the device is not one. */
    @Override
    public boolean connect(KDCDevice device) {
        // A KDCDevice wrapping anything other than a BluetoothDevice is rejected with no state
        // change.
        if (device == null || !(device.GetDevice() instanceof BluetoothDevice)) {
            return false;
        }
        if (isConnected) {
            // A live link is closed first and reports state 0.
            stop(true);
        }
        synchronized (this) {
            cancelAccept();
            cancelConnect();
            // Set now so that state 2 carries the device being dialed.
            connectedDevice = device;
            setState(2);
            connectThread = new ConnectThread((BluetoothDevice) device.GetDevice());
            connectThread.start();
        }
        return true;
    }

    @Override
    public void stop(boolean byUser) {
        ReadThread reader;
        boolean wasConnected;
        synchronized (this) {
            cancelAccept();
            cancelConnect();
            // The reader is taken and cleared under the lock but cancelled outside it; once
            // cleared, its run() sees readThread != this and skips state 4.
            reader = readThread;
            readThread = null;
            wasConnected = isConnected;
            isConnected = false;
        }
        if (reader != null) {
            reader.cancel();
        }
        // Only a live link reports a state: stop(true) gives 0 and stop(false) gives 4, while a
        // pending connect or listen ends with no report.
        if (wasConnected) {
            setState(byUser ? 0 : 4);
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean isSecureSocket() {
        return secure;
    }

    /** Applies to links opened afterwards. */
    @Override
    public void enableSecureSocket(boolean enable) {
        // The connect thread reads this when it runs and start() reads it when listening, so a
        // link already up keeps its setting.
        secure = enable;
    }

    /** Classic devices are found through pairing, not scanning. */
    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener) {
        // Always false; the listener is never called.
        return false;
    }

    @Override
    public void stopScan() {
    }

    @Override
    public boolean writeCommand(byte[] data) throws IOException {
        return writeCommand(data, true);
    }

    /** Writes the whole array; the stream needs no pacing, so the flag is not used. */
    @Override
    public boolean writeCommand(byte[] data, boolean flag) throws IOException {
        ReadThread reader;
        synchronized (this) {
            // If stop() runs after this snapshot, the write reaches a closed stream and the
            // IOException goes to the caller.
            reader = readThread;
        }
        // Not connected or null data: nothing is written.
        if (reader == null || data == null) {
            return false;
        }
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_BLUETOOTH)) {
            for (int i = 0; i < data.length; i++) {
                // A byte is shown signed and as unsigned hex, so 0x80 logs as "[0][-128:0x80]".
                Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, data[i], data[i]));
            }
        }
        synchronized (writeLock) {
            reader.write(data);
        }
        return true;
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
        isConnectionListenerEnabled = enable;
    }

    @Override
    public void enableHandleDataListener(boolean enable) {
        isDataListenerEnabled = enable;
    }

    /** A scanner on Bluetooth sleeps between commands. */
    @Override
    public boolean isWakeupNeeded() {
        // Always true for this transport.
        return true;
    }

    @Override
    public synchronized void setCachedKDCDeviceInfo(KDCDeviceInfo info) {
        cachedDeviceInfo = info;
    }

    @Override
    public synchronized KDCDeviceInfo getCachedKDCDeviceInfo() {
        return cachedDeviceInfo;
    }

    /** Closes everything without reporting further states. */
    @Override
    public void release() {
        // The listeners are nulled before stop(), so neither the final state nor later chunks
        // reach them.
        stateListenerEx = null;
        dataListener = null;
        stop(true);
    }

    // ------------------------------------------------------------------ threads

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile boolean cancelled;

        ConnectThread(BluetoothDevice device) {
            super(BT_CONNECT_THREAD_NAME);
            this.device = device;
        }

        @Override
        public void run() {
            Link link;
            try {
                // Blocks until the link is up or fails, using the factory and secure flag current
                // at this moment.
                link = linkFactory.connect(device, secure);
            } catch (IOException e) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BLUETOOTH, TAG, "connect failed: " + e.getMessage());
                synchronized (KDCBluetoothConnection.this) {
                    // A cancelled or replaced attempt fails silently; only the current attempt
                    // reports state 5.
                    if (cancelled || connectThread != this) return;
                    connectThread = null;
                    setState(5);
                }
                return;
            }
            synchronized (KDCBluetoothConnection.this) {
                // A cancelled attempt that still succeeds closes its link, so it never becomes the
                // live one.
                if (cancelled || connectThread != this) {
                    closeQuietly(link);
                    return;
                }
                // Cleared before connected(), so a later connect() does not cancel a finished
                // thread.
                connectThread = null;
            }
            connected(link, link.getRemoteDevice() != null ? link.getRemoteDevice() : device);
        }

        /** The blocking connect cannot be interrupted; its result is discarded. */
        void cancel() {
            cancelled = true;
        }
    }

    private class AcceptThread extends Thread {
        private final LinkAcceptor acceptor;
        private volatile boolean cancelled;

        AcceptThread(LinkAcceptor acceptor) {
            super(BT_ACCEPT_THREAD_NAME);
            this.acceptor = acceptor;
        }

        @Override
        public void run() {
            Link link;
            try {
                // Blocks until a scanner connects or the acceptor is closed.
                link = acceptor.accept();
            } catch (IOException e) {
                // Closing the acceptor by cancel makes accept() throw, which is expected and not
                // logged.
                if (!cancelled) Log.w(TAG, "accept failed", e);
                synchronized (KDCBluetoothConnection.this) {
                    if (cancelled || acceptThread != this) return;
                    acceptThread = null;
                    // After a real failure this closes the acceptor before state 5 is reported.
                    cancel();
                    setState(5);
                }
                return;
            }
            synchronized (KDCBluetoothConnection.this) {
                if (cancelled || acceptThread != this) {
                    closeQuietly(link);
                    return;
                }
                acceptThread = null;
            }
            try {
                // The acceptor is closed after one link, so no further scanner can connect in
                // while this one is up.
                acceptor.close();
            } catch (IOException e) {
                Log.w(TAG, "closing acceptor failed", e);
            }
            // A null remote gives connected() a KDCDevice with no device and no names.
            connected(link, link.getRemoteDevice());
        }

        void cancel() {
            // Set before closing, so run() treats the resulting exception as a cancellation.
            cancelled = true;
            try {
                acceptor.close();
            } catch (IOException e) {
                Log.w(TAG, "closing acceptor failed", e);
            }
        }
    }

    /** Reads until the link fails or is cancelled; a failure of the current link reports state 4. */
    private class ReadThread extends Thread {
        private final Link link;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean cancelled;

        /**
         * Runs on the caller's thread, under the lock in connected(); a stream failure propagates
         * to it.
         */
        ReadThread(Link link) throws IOException {
            super(BT_READ_THREAD_NAME);
            this.link = link;
            this.in = link.getInputStream();
            this.out = link.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            try {
                while (!cancelled) {
                    int n = in.read(buffer);
                    // End of stream is turned into an exception so that both ends of the loop
                    // share one teardown.
                    if (n < 0) throw new IOException("end of stream");
                    if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_BLUETOOTH)) {
                        for (int i = 0; i < n; i++) {
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                        }
                    }
                    KDCConnectionObserver.HandleDataListener listener = dataListener;
                    // Empty reads are skipped; the listener gets the shared buffer and the count,
                    // valid only until the next read.
                    if (n > 0 && listener != null && isDataListenerEnabled) {
                        listener.onHandleReceivedData(buffer, n);
                    }
                }
            } catch (IOException e) {
                // After cancel() the closed link makes the read throw, which is expected and not
                // logged.
                if (!cancelled) LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BLUETOOTH, TAG, "read failed: " + e.getMessage());
            }
            // The link is closed on every exit from the loop.
            closeQuietly(link);
            synchronized (KDCBluetoothConnection.this) {
                // Cancelled by stop() or replaced: no state; otherwise the link failed on its own,
                // for example a scanner switched off, and state 4 is reported.
                if (cancelled || readThread != this) return;
                readThread = null;
                isConnected = false;
                setState(4);
            }
        }

        void write(byte[] data) throws IOException {
            // Flushed after each command; callers hold writeLock.
            out.write(data);
            out.flush();
        }

        void cancel() {
            cancelled = true;
            // Closing the link makes the blocked read throw, which ends the loop.
            closeQuietly(link);
        }
    }

    // ------------------------------------------------------------------ RFCOMM links

    private static class RfcommLinkFactory implements LinkFactory {
        @Override
        public Link connect(BluetoothDevice device, boolean secure) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // Discovery slows a connection down considerably.
                adapter.cancelDiscovery();
            }
            // The insecure variant does not require an authenticated link key.
            BluetoothSocket socket = secure
                    ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                try {
                    // The socket is closed on failure and the exception rethrown, so ConnectThread
                    // reports state 5.
                    socket.close();
                } catch (IOException ignored) {
                    // already failing
                }
                throw e;
            }
            return new SocketLink(socket);
        }

        @Override
        public LinkAcceptor listen(boolean secure) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter, start() logs this exception and returns without a state.
            if (adapter == null) {
                throw new IOException("Bluetooth is not supported");
            }
            // Registers a service record under SERVICE_NAME and the serial port UUID.
            final BluetoothServerSocket server = secure
                    ? adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
                    : adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            return new LinkAcceptor() {
                @Override
                public Link accept() throws IOException {
                    // Each accepted socket is wrapped as its own link.
                    return new SocketLink(server.accept());
                }

                @Override
                public void close() throws IOException {
                    server.close();
                }
            };
        }
    }

    private static class SocketLink implements Link {
        private final BluetoothSocket socket;

        SocketLink(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public BluetoothDevice getRemoteDevice() {
            return socket.getRemoteDevice();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
