/*
 * Stand-in for the maker's library class belsaro.com.gulliverbeaconlibrary.BeaconScanner (not
 * served by any registry), written from its callers in this app.
 */
package belsaro.com.gulliverbeaconlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

/**
 * Scans for Bluetooth LE beacons with the platform scanner and reports each advertisement in the
 * layout the app uses ("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", offsets counted in the
 * manufacturer data from its 2-byte company id): type 0x0215, a 16-byte id1, 2-byte id2 and id3
 * and the 1 m power.
 */
public class BeaconScanner {

    /** Hears each beacon sighting, on the scanner's thread. */
    public interface BeaconScannerListener {
        void onBeaconFound(Beacon beacon);
    }

    private static final int TYPE_CODE = 0x0215;

    private final Context mContext;
    private volatile BeaconScannerListener mListener;
    private BluetoothLeScanner mScanner;
    private ScanCallback mCallback;

    public BeaconScanner(Context context) {
        mContext = context;
    }

    public void setBeaconScannerListener(BeaconScannerListener listener) {
        mListener = listener;
    }

    /**
     * Starts scanning. Does nothing when the device has no Bluetooth or it is off.
     *
     * @throws SecurityException without the Bluetooth scan permission
     */
    public synchronized void start() {
        stop();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                report(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    report(result);
                }
            }
        };
        scanner.startScan(callback);
        mScanner = scanner;
        mCallback = callback;
    }

    /** Stops scanning; does nothing when not scanning. */
    public synchronized void stop() {
        if (mScanner != null && mCallback != null) {
            try {
                mScanner.stopScan(mCallback);
            } catch (RuntimeException ignored) {
                // Bluetooth turned off or permission withdrawn meanwhile.
            }
        }
        mScanner = null;
        mCallback = null;
    }

    private void report(ScanResult result) {
        BeaconScannerListener listener = mListener;
        ScanRecord record = result.getScanRecord();
        if (listener == null || record == null) {
            return;
        }
        SparseArray<byte[]> data = record.getManufacturerSpecificData();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            Beacon beacon = parse(data.keyAt(i), data.valueAt(i), result.getRssi(), serviceUuid(record));
            if (beacon != null) {
                listener.onBeaconFound(beacon);
            }
        }
    }

    /** Reads the layout from the company id ({@code company}) and its data ({@code data}). */
    private static Beacon parse(int company, byte[] data, int rssi, int serviceUuid) {
        if (data == null || data.length < 23) {
            return null;
        }
        // Offsets of the layout, shifted by the 2 company-id bytes that data does not hold.
        int typeCode = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        if (typeCode != TYPE_CODE) {
            return null;
        }
        Identifier id1 = new Identifier(Arrays.copyOfRange(data, 2, 18));
        Identifier id2 = new Identifier(Arrays.copyOfRange(data, 18, 20));
        Identifier id3 = new Identifier(Arrays.copyOfRange(data, 20, 22));
        int txPower = data[22];
        return new Beacon(typeCode, id1, id2, id3, serviceUuid, company, rssi, txPower);
    }

    private static int serviceUuid(ScanRecord record) {
        List<ParcelUuid> uuids = record.getServiceUuids();
        if (uuids == null || uuids.isEmpty()) {
            return -1;
        }
        // A 16-bit UUID sits in bits 32..47 of the 128-bit base UUID.
        return (int) ((uuids.get(0).getUuid().getMostSignificantBits() >>> 32) & 0xffff);
    }
}
