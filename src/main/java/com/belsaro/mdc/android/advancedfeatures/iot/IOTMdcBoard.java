package com.belsaro.mdc.android.advancedfeatures.iot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MDC board: a Bluetooth LE relay board with the UART service (Nordic UART Service).
 * <p>
 * pulseRelay scans for the board: the device with the given address or, with no address, any
 * device advertising the UART service. A board seen at an RSSI of at least maxRssi (dBm, e.g. -70;
 * 0 means no limit) is connected over GATT and gets the text command
 * "PULSE,&lt;relay&gt;,&lt;millis&gt;\n" (relay 1 or 2) written, with response, to the RX
 * characteristic of the UART service. The written command ends the job.
 * <p>
 * One deadline (timeoutMs from the call) covers everything: if it comes while scanning the result
 * is onDeviceFoundSoFar (the board was seen, but weaker than maxRssi) or onDeviceNotFound; if it
 * comes after the board was found, onTimeout. A failed connection or write also gives onTimeout.
 * Exactly one callback is called, on the main thread.
 */
@SuppressLint("MissingPermission")
public class IOTMdcBoard {

	public static enum RelayId {
		RELAY_1(1),
		RELAY_2(2);

		private final int number;

		RelayId(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	public interface PulseRelayCallback {
		/** The board was seen, but its signal stayed weaker than maxRssi */
		void onDeviceFoundSoFar();
		/** The board was not seen before the deadline */
		void onDeviceNotFound();
		/** The board was found but the command was not written before the deadline, or it failed */
		void onTimeout();
		/** The command was written to the board */
		void onDone();
	}

	public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UART_RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

	private static final int DEFAULT_TIMEOUT_MS = 10000;

	private final Context mContext;

	public IOTMdcBoard(Context context) {
		mContext = context;
	}

	/**
	 * @return true if the device has Bluetooth LE and a Bluetooth adapter
	 */
	public boolean isBLEAvailable() {
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false;
		return getAdapter() != null;
	}

	/**
	 * Pulses a relay of the board for pulseMillis (see the class description).
	 * @param timeoutMs	the deadline of the whole job; 0 or less means 10 s
	 */
	public void pulseRelay(RelayId relayId, int pulseMillis, int maxRssi, String filterDeviceAddress, int timeoutMs, PulseRelayCallback callback) {
		String command = "PULSE," + relayId.getNumber() + "," + pulseMillis + "\n";
		new PulseJob(command, maxRssi, filterDeviceAddress == null ? "" : filterDeviceAddress.trim(),
				timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS, callback).start();
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
	}

	// -----------------------------------------------------------
	//  One pulse: scan, connect, write
	// -----------------------------------------------------------

	private class PulseJob {

		private final byte[] mCommand;
		private final int mMaxRssi;
		private final String mFilterAddress;
		private final int mTimeoutMs;
		private final PulseRelayCallback mCallback;

		private final MdcHandler mMainHandler = new MdcHandler(Looper.getMainLooper());
		private final AtomicBoolean mFinished = new AtomicBoolean(false);
		private final AtomicBoolean mConnecting = new AtomicBoolean(false);
		private volatile boolean mSeenSoFar = false;

		private BluetoothLeScanner mScanner;
		private BluetoothGatt mGatt;

		private final ScanCallback mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				onDeviceSeen(result);
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				for (ScanResult result : results) onDeviceSeen(result);
			}

			@Override
			public void onScanFailed(int errorCode) {
				Logger.d("IOTMdcBoard scan failed: " + errorCode);
				finish(() -> mCallback.onDeviceNotFound());
			}
		};

		private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				Logger.d("IOTMdcBoard connection state: " + newState + " status: " + status);
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					if (!gatt.discoverServices()) finish(() -> mCallback.onTimeout());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
					finish(() -> mCallback.onTimeout());
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				BluetoothGattService service = (status == BluetoothGatt.GATT_SUCCESS) ? gatt.getService(UART_SERVICE_UUID) : null;
				BluetoothGattCharacteristic rx = (service != null) ? service.getCharacteristic(UART_RX_CHAR_UUID) : null;
				if (rx == null) {
					Logger.d("IOTMdcBoard: no UART RX characteristic, status: " + status);
					finish(() -> mCallback.onTimeout());
					return;
				}
				rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				rx.setValue(mCommand);
				if (!gatt.writeCharacteristic(rx)) finish(() -> mCallback.onTimeout());
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				Logger.d("IOTMdcBoard command written, status: " + status);
				if (status == BluetoothGatt.GATT_SUCCESS) finish(() -> mCallback.onDone());
				else finish(() -> mCallback.onTimeout());
			}
		};

		private final Runnable mDeadline = this::onDeadline;

		PulseJob(String command, int maxRssi, String filterAddress, int timeoutMs, PulseRelayCallback callback) {
			mCommand = command.getBytes(StandardCharsets.US_ASCII);
			mMaxRssi = maxRssi;
			mFilterAddress = filterAddress;
			mTimeoutMs = timeoutMs;
			mCallback = callback;
		}

		void start() {
			mMainHandler.postDelayed(mDeadline, mTimeoutMs);
			try {
				BluetoothAdapter adapter = getAdapter();
				mScanner = (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
				if (mScanner == null) {
					Logger.d("IOTMdcBoard: Bluetooth LE scanner not available");
					finish(() -> mCallback.onDeviceNotFound());
					return;
				}
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				mScanner.startScan(null, settings, mScanCallback);
			} catch (Exception e) {
				Logger.e(e);
				finish(() -> mCallback.onDeviceNotFound());
			}
		}

		private void onDeadline() {
			if (mConnecting.get()) finish(() -> mCallback.onTimeout());
			else if (mSeenSoFar) finish(() -> mCallback.onDeviceFoundSoFar());
			else finish(() -> mCallback.onDeviceNotFound());
		}

		private void onDeviceSeen(ScanResult result) {
			if (mFinished.get() || mConnecting.get() || !isBoard(result)) return;
			if (mMaxRssi != 0 && result.getRssi() < mMaxRssi) {
				mSeenSoFar = true;
				return;
			}
			if (!mConnecting.compareAndSet(false, true)) return;
			Logger.d("IOTMdcBoard found " + result.getDevice().getAddress() + " rssi: " + result.getRssi());
			stopScan();
			try {
				mGatt = result.getDevice().connectGatt(mContext, false, mGattCallback);
				if (mGatt == null) finish(() -> mCallback.onTimeout());
			} catch (Exception e) {
				Logger.e(e);
				finish(() -> mCallback.onTimeout());
			}
		}

		private boolean isBoard(ScanResult result) {
			BluetoothDevice device = result.getDevice();
			if (device == null) return false;
			if (!mFilterAddress.isEmpty()) return mFilterAddress.equalsIgnoreCase(device.getAddress());
			ScanRecord record = result.getScanRecord();
			List<ParcelUuid> uuids = (record != null) ? record.getServiceUuids() : null;
			return uuids != null && uuids.contains(new ParcelUuid(UART_SERVICE_UUID));
		}

		private void stopScan() {
			try {
				if (mScanner != null) mScanner.stopScan(mScanCallback);
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		/**
		 * Ends the job once: stops scan and deadline, closes the connection, calls back on the
		 * main thread.
		 */
		private void finish(final Runnable callbackCall) {
			if (!mFinished.compareAndSet(false, true)) return;
			mMainHandler.post(() -> {
				mMainHandler.removeCallbacks(mDeadline);
				stopScan();
				try {
					if (mGatt != null) {
						mGatt.disconnect();
						mGatt.close();
					}
				} catch (Exception e) {
					Logger.e(e);
				}
				if (mCallback != null) callbackCall.run();
			});
		}
	}
}
