// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks a KDCConnection delivers to its owner (KDCReader).
 * <p>
 * Connection states passed to onConnectionChangedEx: 0 none (stopped by the user), 1 listening,
 * 2 connecting, 3 connected, 4 connection lost, 5 connection failed, 6 connection confirmed.
 */
class KDCConnectionObserver {

    private KDCConnectionObserver() {
    }

    interface ConnectionStateListenerEx {
        void onConnectionChangedEx(KDCDevice device, int state);
    }

    /** Received bytes; only the first length bytes of data are valid and the array may be reused. */
    interface HandleDataListener {
        void onHandleReceivedData(byte[] data, int length);
    }

    interface ScanListener {
        void onDeviceScanned(String type, String subType, String name, BluetoothDevice device);

        void onScanFailed(int errorCode);
    }

    interface ErrorListener {
        void onError(KDCDevice device, int errorCode);
    }
}
