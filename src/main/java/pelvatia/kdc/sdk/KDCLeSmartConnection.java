/*
 * Scans for, connects to and exchanges data with a Bluetooth Low Energy peripheral that offers the
 * UART_SERVICE_UUID service: commands go out through its TX characteristic and notifications from
 * its RX characteristic reach a data listener. connect() hands control to mGattCallback, which
 * posts service discovery onto a private handler thread, then looks up the TX characteristic and
 * enables RX notifications before reporting state 3. writeCommand() sends a command in 20-byte
 * writes and blocks on mWriteCond until onCharacteristicWrite signals each one; setState() wakes
 * any blocked writer whenever the link is reported lost. Connection states are plain integers
 * given to setState(), which records them and notifies the state listener on a new thread. Failed
 * GATT statuses become error codes through translateErrorCode().
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCLeSmartConnection implements KDCConnection {
	private static final String TAG = "KDCLeSmartConn";
	
	/**
	 * Milliseconds writeCommand waits for onCharacteristicWrite after each chunk; if it expires,
	 * the loop stops and the call returns false.
	 */
	private static final int WRITE_TIMEOUT = 1000;
	/**
	 * Pause in milliseconds between chunks, taken only while bytes remain; setState cuts it short
	 * on disconnect.
	 */
	private static final int WRITE_DELAY_TIME = 100;
	/**
	 * Largest chunk handed to one characteristic write; longer commands are split into pieces of
	 * this size.
	 */
	private static final int BLE_MAX_PACKET_SIZE = 20;
	/**
	 * Milliseconds between a successful connect callback and the discoverServices call posted to
	 * mLeHandler.
	 */
	private static final int DISCOVER_SERVICE_DELAY_TIME = 100;
	
	private static final String LE_NOTIFY_THREAD_NAME = "LeNotifyThread";
	private static final String LE_STATE_THREAD_NAME = "LeStateThread";

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	/**
	 * Held weakly, so connect() returns false once the context has been collected.
	 */
	private WeakReference<Context> mWrContext;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set in onServicesDiscovered and cleared by stop(); writeCommand returns false at once while
	 * it is null.
	 */
	private BluetoothGattCharacteristic mTxCharacter;
	private KDCConnectionObserver.ConnectionStateListenerEx mStateListenerEx;
	private KDCConnectionObserver.ErrorListener mErrorListener;
	private KDCConnectionObserver.ScanListener mScanListener;
	private KDCConnectionObserver.HandleDataListener mDataListener;
	
	/**
	 * One background looper that runs the delayed service discovery and delivers received data, so
	 * listener calls keep the order in which packets arrived.
	 */
	private HandlerThread mLeHandlerThread;
	private Handler mLeHandler;
	
	/**
	 * mWriteCond is signalled by a successful onCharacteristicWrite and by setState on disconnect;
	 * the writer awaits it while holding mWriteLock, which await releases so the callback can take
	 * it.
	 */
	private final ReentrantLock mWriteLock = new ReentrantLock();
	private final Condition mWriteCond = mWriteLock.newCondition();
	/**
	 * A separate lock and condition for the pause between chunks, so setState can end that pause
	 * as well.
	 */
	private final ReentrantLock mDelayLock = new ReentrantLock();
	private final Condition mDelayCond = mDelayLock.newCondition();
	
	/**
	 * Volatile because GATT callback threads write it while the writing thread and isConnected()
	 * read it.
	 */
	private volatile boolean mIsConnected = false;
	/**
	 * Set by connect(), or created by the first connect callback if still null; passed to every
	 * state and error listener call.
	 */
	private KDCDevice<BluetoothDevice> connectedDevice;
	
	private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

	private static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

	private static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	private static final UUID HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
	
	private static final UUID TX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	
	private static final UUID RX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Descriptor that enableNotification writes with the enable-notification value so the
	 * peripheral sends RX changes.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	// GATT status codes mapped to KDC error codes
	private static SparseIntArray mappingTable = new SparseIntArray();
	static {
		// Entries are added only on API levels that define these constants; on older levels the
		// table stays empty and every status translates to 61440.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mappingTable.put(BluetoothGatt.GATT_FAILURE, 62208);
			mappingTable.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, 62218);
			mappingTable.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, 62220);
			mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, 62209);
			mappingTable.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 62210);
			mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, 62211);
			mappingTable.put(BluetoothGatt.GATT_INVALID_OFFSET, 62212);
			mappingTable.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, 62213);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mappingTable.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, 62214);
		}
	}
		
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    KDCLeSmartConnection(Context context, KDCConnectionObserver.ConnectionStateListenerEx stateListener, KDCConnectionObserver.HandleDataListener dataListener, KDCConnectionObserver.ScanListener scanListener, KDCConnectionObserver.ErrorListener errorListener) {
    	// Context must be able to return a BluetoothManager; the adapter is fetched once and
    	// reused for scans and connects.
    	final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    	mWrContext = new WeakReference<Context>(context);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mStateListenerEx = stateListener;
		mDataListener = dataListener;
		mScanListener = scanListener;
		mErrorListener = errorListener;
		
		// The thread is started here and only stopped in release(), so each instance must be
		// released to end it.
		mLeHandlerThread = new HandlerThread(LE_NOTIFY_THREAD_NAME);
		mLeHandlerThread.start();
		mLeHandler = new Handler(mLeHandlerThread.getLooper());
    }
    
	/**
	 * Scan callback for API levels below Lollipop; devices that report no name are dropped.
	 */
	private BluetoothAdapter.LeScanCallback mScanByAdapterCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (mScanListener != null && device.getName() != null) {
				LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, device.getName() + " is scanned");
				mScanListener.onDeviceScanned("BLUETOOTH", "SMART", device.getName(), device);
			}
		}
	};

	/**
	 * Created anew by each startScanByScanner call and nulled by stopScanByScanner, so a stop only
	 * cancels the most recent scan.
	 */
	private ScanCallback mScanByScannerCallback;

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// The same KDCDevice object is reused across reconnects; only its wrapped
					// platform device is replaced.
					if (connectedDevice != null) {
						connectedDevice.setDevice(gatt.getDevice());
					} else {
						connectedDevice = new KDCDevice<>("BLUETOOTH", "SMART", gatt.getDevice());
					}
					
					// Set before services are found, but writeCommand still returns false until
					// mTxCharacter has been assigned.
					mIsConnected = true;

					// Discovery is delayed and run on the handler thread; if the thread has quit,
					// discovery never runs and state 3 is never reported.
					if (mLeHandler != null && mLeHandlerThread != null && mLeHandlerThread.isAlive()) {
						mLeHandler.postDelayed(new Runnable() {
							public void run() {
								if (mBluetoothGatt != null) {
									mBluetoothGatt.discoverServices();
								} else {
									Log.e(TAG, "BluetoothGatt is null.");
								}
							};
						}, DISCOVER_SERVICE_DELAY_TIME);
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Closing the GATT handle after a clean disconnect frees it; connect() will
					// open a new one.
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
					}
					setState(4);
				}
			} else {
				// Any non-success status, whatever newState is, tears the link down and reports
				// state 4.
				Log.e(TAG, "status:" + status + " newState:" + newState);
				if (mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				}
				setState(4);
			}
		};

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			gatt.getDevice();
			BluetoothGattService service;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				service = mBluetoothGatt.getService(UART_SERVICE_UUID);
				if (service != null) {
					mTxCharacter = service.getCharacteristic(TX_CHAR_UUID);
					// Notifications are requested here and state 3 is reported from onDescriptorWrite,
					// so the listener only hears "3" once the notification descriptor write completed;
					// when no descriptor write was started, state 3 is reported at once.
					boolean notifying = enableNotification();
					// Write-without-response mode is set before any write; writeCommand still
					// waits on onCharacteristicWrite for each chunk.
					if (mTxCharacter != null) {
						mTxCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						if (!notifying) {
							setState(3);
						}
					} else {
						Log.e(TAG, "TX Characteristic is null.");
						if (mErrorListener != null) {
							mErrorListener.onError(connectedDevice, 62216);
						}
					}
				} else {
					Log.e(TAG, "UART Service is null.");
					if (mErrorListener != null) {
						mErrorListener.onError(connectedDevice, 62215);
					}
				}
			} else {
				Log.e(TAG, "onServicesDiscovered get failed. " + status);
				if (mErrorListener != null) {
					// 61440 means the status has no entry in mappingTable, so a discovery-specific
					// code replaces it; the same pattern follows in the read and write callbacks.
					int error = translateErrorCode(status);
					if (error == 61440) {
						error = 62215;
					}
					mErrorListener.onError(connectedDevice, error);
				}
			}
		};

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
					// The value is read on the binder callback thread and then posted, so the
					// listener runs on mLeHandlerThread rather than blocking GATT callbacks.
					final byte[] buffer = characteristic.getValue();

					mLeHandler.post(new Runnable() {
						@Override
						public void run() {
							// The listener field is copied once so a concurrent change cannot
							// switch listeners between the null check and the call.
							KDCConnectionObserver.HandleDataListener tmpListener = mDataListener;
							if (tmpListener != null) {
								tmpListener.onHandleReceivedData(buffer, buffer.length);
							}
						}
					});
				}
			} else {
				Log.e(TAG, "onCharacteristicRead get failed. " + status);
				if (mErrorListener != null) {
					int error = translateErrorCode(status);
					if (error == 61440) {
						error = 62217;
					}
					mErrorListener.onError(connectedDevice, error);
				}
			}
		};

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
				LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicChanged.");
				final byte[] buffer = characteristic.getValue();

				mLeHandler.post(new Runnable() {
					@Override
					public void run() {
						KDCConnectionObserver.HandleDataListener tmpListener = mDataListener;
						if (tmpListener != null) {
							tmpListener.onHandleReceivedData(buffer, buffer.length);
						}
					}
				});
			}
		};

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,  int status) {
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicWrite. " + status);
			// Wakes the writer in writeCommand that is waiting for this chunk to finish.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					mWriteLock.lock();
					mWriteCond.signalAll();
				} finally {
					mWriteLock.unlock();
				}
			} else {
				Log.e(TAG, "onCharacteristicWrite get failed. " + status);
				if (mErrorListener != null) {
					int error = translateErrorCode(status);
					if (error == 61440) {
						error = 62219;
					}
					mErrorListener.onError(connectedDevice, error);
				}
				// Only authentication and encryption failures drop the link; stop(false) reports
				// state 4 if the link was connected.
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
					status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
					stop(false);
				}
				
			}
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorWrite. " + status);
			// Reaching here means enableNotification started a descriptor write; state 3 is
			// reported once TX exists.
			if (CCCD.equals(descriptor.getUuid()) && mTxCharacter != null) {
				setState(3);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorRead. " + status);
		}
	};

	@Override
	public KDCDevice getDevice() {
		return connectedDevice;
	}

	@Override
	public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {}

	@Override
	public KDCDeviceInfo getCachedKDCDeviceInfo() {
		return null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean connect(KDCDevice device) {
		boolean ret = false;
		// Order of checks: context still alive, adapter present and enabled; any failing check
		// returns false without a state change.
		Context context = mWrContext.get();
		if (context == null) return false;
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == true) {
			try {				
				connectedDevice = device;
				
				// A wrapped object that is not a BluetoothDevice throws ClassCastException, which
				// is caught; ret stays false and state 5 is reported.
				BluetoothDevice dvc = (BluetoothDevice) connectedDevice.GetDevice();
				LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "KDCDevice SubType: " + connectedDevice.GetSubType() + " Device Type: " + dvc.getType());
				// Devices typed as classic-only are refused, which leads to state 5; dual-mode and
				// unknown types are tried over GATT.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && dvc.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					// Any earlier GATT handle is dropped first so only one connection is ever
					// held.
					if (mBluetoothGatt != null) {
						mBluetoothGatt.disconnect();
						mBluetoothGatt.close();
					}
					// State 2 is reported before connectGatt, so listeners hear it even if
					// connecting later fails.
					setState(2);
					// autoConnect is false, so the platform makes one direct attempt instead of
					// waiting for the device to appear.
					mBluetoothGatt = dvc.connectGatt(context, false, mGattCallback);
					ret = true;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			if (ret == false || mBluetoothGatt == null) {
				setState(5);
			}
		}
		return ret;
	}

	@Override
	public void start() {}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void stop(boolean manual) {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stop");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		// State 0 marks a stop the caller asked for and state 4 one caused by an error; nothing is
		// reported if no link was up.
		if (mIsConnected == true) {
			if (manual == true) {
				setState(0);
			} else {
				setState(4);
			}
		}
		// Clearing TX makes any later writeCommand return false until services are discovered
		// again.
		mTxCharacter = null;
	}

	@Override
	public boolean isConnected() {
		return mIsConnected;
	}

	@Override
	public boolean writeCommand(byte[] command) throws InterruptedException {
		return writeCommand(command, true);
	}
			
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean writeCommand(byte[] command, boolean longTimeMode) throws InterruptedException {
		boolean ret = false;
		// offset counts bytes not yet sent; for a 45-byte command, writes copy bytes 0-19, then
		// 20-39 (offset 25, then 5), then a final 5-byte buffer from byte 40.
		int offset = command.length;
		byte[] buffer = new byte[BLE_MAX_PACKET_SIZE];
		if (mTxCharacter == null) {
			Log.w(TAG, "TxCharacter is null.");
			return false;
		}
		try {
			try {
				mWriteLock.lock();
				// A command of length 0 never enters the loop and returns false; a disconnect
				// between chunks ends the loop.
				while (offset > 0 && mIsConnected) {
					// An exact multiple of 20 never takes this branch: 40 bytes give two full
					// chunks and offset reaches 0 in the else branch.
					if (offset < BLE_MAX_PACKET_SIZE) {
						buffer = new byte[offset];
						System.arraycopy(command, command.length - offset, buffer, 0, buffer.length);
						offset = 0;
					} else {
						System.arraycopy(command, command.length - offset, buffer, 0, buffer.length);
						offset -= BLE_MAX_PACKET_SIZE;
					}
					mTxCharacter.setValue(buffer);
					ret = mBluetoothGatt.writeCharacteristic(mTxCharacter);
					if (ret == true) {
						LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is success.");
						// await returns false on timeout; a wake from setState returns true, but
						// the loop then stops because mIsConnected is false.
						ret = mWriteCond.await(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
						if (ret == true) {
							LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write Signal Received true");
							// No pause after the last chunk, so a single-chunk command returns as
							// soon as it is confirmed.
							if (offset > 0) {
								try {
									mDelayLock.lock();
									mDelayCond.await(WRITE_DELAY_TIME, TimeUnit.MILLISECONDS);
								} finally {
									mDelayLock.unlock();
								}
							}
						} else {
							LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write Time Limit Reached");
							break;
						}
					} else {
						LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is failed.");
						break;
					}
				}
				// Overrides ret so a command cut off by a disconnect is reported as failed even if
				// its last chunk went through.
				if (!mIsConnected) {
					ret = false;
				}
			} catch (InterruptedException e){
				// Interruption is passed to the caller; the finally block still releases
				// mWriteLock.
				throw e;
			}catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			mWriteLock.unlock();
		}
		return ret;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void release() {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "released.");
		// stopScan also clears mScanListener, so late scan callbacks are ignored.
		stopScan();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		if (mLeHandler != null) {
			// Pending discovery and data-delivery tasks are dropped before the looper quits.
			mLeHandler.removeCallbacksAndMessages(null);
		}
		if (mLeHandlerThread != null) {
			mLeHandlerThread.interrupt();
			mLeHandlerThread.quit();
		}
	}
	
	@Override
	public void setService(String service, IBinder iBinder) {}

	@Override
	public void enableSecureSocket(boolean enable) {}

	@Override
	public boolean isSecureSocket() {
		return false;
	}

	@Override
	public void enableHandleDataListener(boolean enable) {}

	@Override
	public void enableConnectionStateListener(boolean enable) {}

	@Override
	public boolean startScan(KDCConnectionObserver.ScanListener listener) {
		boolean ret = false;
		mScanListener = listener;
		// Lollipop and later use BluetoothLeScanner with service filters; earlier levels down to
		// JELLY_BEAN_MR2 use the adapter scan, and older levels return false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ret = startScanByScanner();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ret = startScanByAdapter();
		}
		return ret;
	}
	
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startScanByAdapter() {
    	boolean ret = false;
    	if (mBluetoothAdapter != null) {
    		ret = mBluetoothAdapter.startLeScan(mScanByAdapterCallback);
    	} else {
    		ret = false;
    	}
    	return ret;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean startScanByScanner() {
		boolean ret = false;
		if (mBluetoothAdapter != null) {
			// Any scan this object started before is stopped first, since its callback reference
			// is about to be replaced.
			stopScanByScanner();
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBluetoothLeScanner != null) {
				mScanByScannerCallback = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
						if (mScanListener != null && result.getDevice().getName() != null) {
							mScanListener.onDeviceScanned("BLUETOOTH", "SMART", result.getDevice().getName(), result.getDevice());
						}
					}

					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						super.onBatchScanResults(results);
						for(ScanResult result : results) {
							if (mScanListener != null && result.getDevice().getName() != null) {
								mScanListener.onDeviceScanned("BLUETOOTH", "SMART", result.getDevice().getName(), result.getDevice());
							}
						}
					}

					@Override
					public void onScanFailed(int errorCode) {
						super.onScanFailed(errorCode);
						if (mScanListener != null) {
							mScanListener.onScanFailed(errorCode);
						}
					}
				};
				
				// Results arrive through mScanByScannerCallback until stopScanByScanner runs.
				mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanByScannerCallback);
				ret = true;
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void stopScan() {
		// Cleared first so callbacks still in flight find no listener and report nothing.
		mScanListener = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopScanByScanner();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			stopScanByAdapter();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void stopScanByAdapter() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mScanByAdapterCallback);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopScanByScanner() {
		if (mBluetoothLeScanner != null && mScanByScannerCallback != null) {
			mBluetoothLeScanner.stopScan(mScanByScannerCallback);
		}
		mScanByScannerCallback = null;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> buildScanFilters() {
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		// One builder is reused; each build() captures the UUID set just before it, giving three
		// filters. A device matching any one of them is reported.
		ScanFilter.Builder builder = new ScanFilter.Builder();
		
		builder.setServiceUuid(ParcelUuid.fromString(UART_SERVICE_UUID.toString()));
		scanFilters.add(builder.build());

		builder.setServiceUuid(ParcelUuid.fromString(IMMEDIATE_ALERT_SERVICE_UUID.toString()));
		scanFilters.add(builder.build());

		builder.setServiceUuid(ParcelUuid.fromString(DEVICE_INFO_SERVICE_UUID.toString()));
		scanFilters.add(builder.build());
		
		return scanFilters;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings buildScanSettings() {
		ScanSettings.Builder builder = new ScanSettings.Builder();
		// Balanced mode trades scan latency against power use.
		builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
		return builder.build();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean enableNotification() {
		boolean ret = false;
		BluetoothGattService service = mBluetoothGatt.getService(UART_SERVICE_UUID);
		if (service == null) {
			Log.w(TAG, "uart service is null");
			return false;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(RX_CHAR_UUID);
		if (characteristic == null) {
			Log.w(TAG, "rx characteristic is null");
			return false;
		}
		// Enables local delivery of RX changes to onCharacteristicChanged; the descriptor write
		// below asks the peripheral to send them.
		ret = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setCharacteristicNotification " + ret);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The returned value tells onServicesDiscovered whether an onDescriptorWrite will follow;
		// on false it reports state 3 itself.
		ret = mBluetoothGatt.writeDescriptor(descriptor);
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "writeDescriptor " + ret);
		return ret;
	}
	
	@Override
	public boolean isWakeupNeeded() {
		return true;
	}
	
	/**
	 * Last state passed to setState; read and written only under this object's monitor.
	 */
	private int mState;
	/**
	 * Synchronized so state changes are recorded one at a time; each call starts its own thread to
	 * notify the listener, so listener calls are not guaranteed to arrive in order.
	 */
	private synchronized void setState(int state) {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setState() " + mState + " -> " + state);
		switch (state) {
		case 2:
			break;
		// Only this state sets mIsConnected to true here, besides the connect callback.
		case 3:
			mIsConnected = true;
			break;
		// States 0, 4 and 5 end the link; both conditions are signalled so a blocked writeCommand
		// returns promptly instead of waiting out its timeouts.
		case 0:
		case 4:
		case 5:
			// disconnected: wake up any writer waiting for a write confirmation or delay
			mIsConnected = false;
			try {
				mWriteLock.lock();
				mWriteCond.signalAll();
			} finally {
				mWriteLock.unlock();
			}
			try { 
				mDelayLock.lock();
				mDelayCond.signalAll();
			} finally {
				mDelayLock.unlock();
			}
			break;
		default:
			break;
		}
		mState = state;
		
		final int tmpState = state;
		// The listener runs on a new thread so it never blocks the GATT callback or the caller; it
		// reads connectedDevice when the thread runs.
		new Thread(LE_STATE_THREAD_NAME){
			public void run() {
				KDCConnectionObserver.ConnectionStateListenerEx tmpListener = mStateListenerEx;
				if (tmpListener != null) {
					tmpListener.onConnectionChangedEx(connectedDevice, tmpState);
				}
			}
		}.start();
	}
	
	private synchronized int getConnectionState() {
		return mState;
	}
	
	// 61440 is returned for GATT status codes without a specific KDC error code
	private static int translateErrorCode(int error) {
		// Statuses absent from mappingTable, including success, yield 61440, which each caller
		// swaps for a code specific to its operation.
		int ret = mappingTable.get(error,
				61440
				);
		return ret;
	}
}
