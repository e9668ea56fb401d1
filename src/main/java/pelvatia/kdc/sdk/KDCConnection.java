// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * One transport to a scanner (Bluetooth classic, Bluetooth LE, USB or the EzVSP service).
 * <p>
 * The transport reports its state through KDCConnectionObserver.ConnectionStateListenerEx (see
 * there for the state numbers) and every received chunk through HandleDataListener. KDCReader
 * owns one connection at a time, chosen in KDCReader.SetConnectionMode.
 */
interface KDCConnection {

    /** Attaches the bound EzVSP service; a null binder detaches it. Other transports ignore it. */
    void setService(String packageName, IBinder service);

    /** The device of the current or last connection, or null. */
    KDCDevice getDevice();

    /** Waits for an incoming connection, where the transport supports it. */
    void start();

    /** Starts connecting to the device; true when the attempt was started. */
    boolean connect(KDCDevice device);

    /** Closes the link. byUser true reports state 0, otherwise a live link reports state 4. */
    void stop(boolean byUser);

    boolean isConnected();

    boolean isSecureSocket();

    void enableSecureSocket(boolean enable);

    /** Starts a device scan reporting to the listener; false when the transport cannot scan. */
    boolean startScan(KDCConnectionObserver.ScanListener listener);

    void stopScan();

    /** Same as writeCommand(data, true). */
    boolean writeCommand(byte[] data) throws IOException, InterruptedException, RemoteException;

    /**
     * Sends the bytes; true when they were written. The flag is transport specific (byte pacing
     * for USB, long write mode for LE, end-of-transmission for the service); KDCReader passes
     * false only for bulk POS download data.
     */
    boolean writeCommand(byte[] data, boolean flag) throws IOException, InterruptedException, RemoteException;

    void enableConnectionStateListener(boolean enable);

    void enableHandleDataListener(boolean enable);

    /** True when the scanner must be woken with "W" before a command. */
    boolean isWakeupNeeded();

    /** Device info kept across reconnects of the same link; null clears it. */
    void setCachedKDCDeviceInfo(KDCDeviceInfo info);

    KDCDeviceInfo getCachedKDCDeviceInfo();

    /** Frees threads and handles; the connection is not used afterwards. */
    void release();
}
