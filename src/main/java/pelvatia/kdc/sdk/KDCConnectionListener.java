// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Connection state changes for Bluetooth devices (device null for other transports).
 * States: 0 none, 1 listening, 2 connecting, 3 connected and configured, 4 lost, 5 failed,
 * 6 connection confirmed,
 * 7 configuring, 8 configuration failed.
 */
public interface KDCConnectionListener {
    void ConnectionChanged(BluetoothDevice device, int state);
}
