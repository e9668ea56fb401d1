package pelvatia.kdc.sdk;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import pelvatia.kdc.sdk.KDCConstants.ConnectionMode;
import pelvatia.kdc.sdk.KDCConstants.DebugCategory;
import pelvatia.kdc.sdk.KDCConstantsPrivate.ModelConfig;
import pelvatia.kdc.sdk.KDCReaderSettingManager.Setting;
import pelvatia.kdc.sdk.KVSPServiceInfo.KVSPState;

import static android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED;
import static android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED;

/**
 * Reader front end that owns one KDCConnection at a time for the current ConnectionMode and
 * forwards its connection, data, scan and error callbacks to the listeners set here.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {
	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();
	private final ReentrantLock cmdLock = new ReentrantLock();

    private KDCDeviceInfo _kdcDeviceInfo;
	private boolean _secureSocket;
	private KDCConnection _connection;
	private boolean _isStartOnly;
	private ServiceConnection _serviceConn;
	/**
	 * Held weakly so the reader never keeps a Context alive, so every get() may return null and
	 * callers fall back to an error or NULL_POINTER state.
	 */
	private WeakReference<Context> _wrContext = new WeakReference<>(null);
	private KVSPServiceStateListener _serviceListener;
	private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
	private KDCDataReceivedListener _dataReceivedListener;
	private KDCMSRDataReceivedListener _msrDataReceivedListener;
	private KDCNFCDataReceivedListener _nfcDataReceivedListener;
	private KDCGPSDataReceivedListener _gpsDataReceivedListener;
	private KPOSDataReceivedListener _posDataReceivedListener;
	private KDCConnectionListener _kdcConnectionListener;
	private KDCErrorListener kdcErrorListener;
	private volatile boolean _disconnectByUser;
	private boolean _eventFired;
	private Thread _activateThread;
	/**
	 * Dispose clears pending callbacks and nulls this handler, so every post first checks it for
	 * null.
	 */
	private Handler _mainHandler = new Handler(Looper.getMainLooper());
	private UsbActionThread usbActionThread;
	private GetStoredDataSingleThread getStoredDataThread;
	private KDCUsbBroadcastReceiver mKdcUsbReceiver;
	private KDCScanResultListener mScanResultListener;
	private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<>();
	private ConnectionMode mConnectionMode = ConnectionMode.NONE;
	private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

	public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
		return _nfcDataReceivedListener;
	}
	
	public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener listner) {
		_nfcDataReceivedListener = listner;
	}

	public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
		return _gpsDataReceivedListener;
	}

	public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener listner) {
		_gpsDataReceivedListener = listner;
	}

	public KDCErrorListener GetKDCErrorListener() {
		return kdcErrorListener;
	}

	public void SetKDCErrorListener(KDCErrorListener listner) {
		kdcErrorListener = listner;
	}

	public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
		return _posDataReceivedListener;
	}

	public void SetKPOSDataReceivedListener(KPOSDataReceivedListener listner) {
		_posDataReceivedListener = listner;
	}

	private ConfigThread configThread;
	public void SetContext(Context context)
	{
		_wrContext = new WeakReference<>(context);
	}

	public boolean IsUsbAutoReconnectEnabled() {
		return settingManager.exist(Setting.AUTO_USB_RECONNECTION);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public int EnableUsbAutoReconnect(Context context, boolean enabled) {
		// Returned without changing the receiver or the setting when the context is null or the
		// API level is below 18.
		int errorCode = 61952;

		if (context == null)
			return errorCode;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return errorCode;

		// Any earlier receiver is unregistered first, so enabling twice never registers two
		// receivers and disabling leaves none.
		if (mKdcUsbReceiver != null)
			context.unregisterReceiver(mKdcUsbReceiver);

		mKdcUsbReceiver = null;

		if (enabled) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(ACTION_USB_DEVICE_DETACHED);
			mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
			context.registerReceiver(mKdcUsbReceiver, filter);
			settingManager.add(Setting.AUTO_USB_RECONNECTION);
		} else {
			settingManager.remove(Setting.AUTO_USB_RECONNECTION);
		}

		return 0;
	}

	public int SetConnectionMode(ConnectionMode mode) {
		int errorCode = 0;
		KDCConnection c = null;

		// Asking for the current mode returns success without rebuilding the connection.
		if (GetConnectionMode() == mode)
			return 0;

		switch (mode) {
			case BLUETOOTH_CLASSIC:
				c = new KDCBluetoothConnection(this, this, _secureSocket);
				// Direct transports start activated; only EZVSP waits for
				// ActivateVSPCommunication.
				settingManager.add(Setting.ACTIVATED);
				break;
			case BLUETOOTH_SMART:
				// BLE needs API 18 and the system feature; a lost Context or a missing feature
				// falls through to the error code.
				if (Build.VERSION.SDK_INT >= 18) {
					Context context = _wrContext.get();
					if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						c = new KDCLeSmartConnection(context, this, this, this, this);
						settingManager.add(Setting.ACTIVATED);
						break;
					}
				}
				errorCode = 61952;
				break;
			case USB_HOST:
				if (Build.VERSION.SDK_INT >= 12) {
					Context context = _wrContext.get();
					if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
						c = new KDCUsbConnection(context, this, this, this);
						settingManager.add(Setting.ACTIVATED);
						break;
					}
				}
				errorCode = 61952;
				break;
			case EZVSP:
				c = new KDCServiceConnection(this, this, _secureSocket);
				settingManager.remove(Setting.ACTIVATED);
				break;
			default:
				errorCode = 61952;
		}

		// The old connection is torn down only after the new one was built, so a failed switch
		// keeps the current mode and connection.
		if (errorCode == 0) {
			Log.i("KDCReader", "New Connection Mode : " + mode);
			cleanupConnection();
			mConnectionMode = mode;
			_connection = c;
		}

		return errorCode;
	}

	private void selectConnectionMode(KDCDevice device)
	{
		// Ignored while bound to the VSP service; any subtype other than SMART or USBDEVICE
		// selects Bluetooth classic.
		if(settingManager.exist(Setting.AUTO_CONNECTION_MODE) && GetConnectionMode() != ConnectionMode.EZVSP)
		{
			switch (device.GetSubType())
			{
				case "SMART":
					SetConnectionMode(ConnectionMode.BLUETOOTH_SMART);
					break;
				case "USBDEVICE":
					SetConnectionMode(ConnectionMode.USB_HOST);
					break;
				default:
					SetConnectionMode(ConnectionMode.BLUETOOTH_CLASSIC);
			}
		}
	}

	public ConnectionMode GetConnectionMode() {
		return mConnectionMode;
	}

	public boolean IsAutoConnectionModeEnabled() {
		return settingManager.exist(Setting.AUTO_CONNECTION_MODE);
	}

	public void EnableAutoConnectionMode(boolean enabled) {
		if (enabled) {
			settingManager.add(Setting.AUTO_CONNECTION_MODE);
		} else {
			settingManager.remove(Setting.AUTO_CONNECTION_MODE);
		}
	}
	
	KDCConnection getConnection() {
		return _connection;
	}
	
	public boolean StartScan(KDCScanResultListener listener) {
		ConnectionMode oriMode = GetConnectionMode();
		if(_connection == null)
			return false;
		mScanResultListener = listener;
		// Results from an earlier scan are dropped before a new one starts.
		mAvailScannedDeviceList.clear();
		int error = 0;
		// In auto mode scanning switches to BLE; not possible while bound to the VSP service
		if (settingManager.exist(Setting.AUTO_CONNECTION_MODE)) {
			if (oriMode != ConnectionMode.EZVSP) {
				error = SetConnectionMode(ConnectionMode.BLUETOOTH_SMART);
			} else {
				error = 61952;
			}
		}
		// Reads _connection again because the BLE switch above may have replaced it.
		return (error == 0 && _connection.startScan(this));
	}

	public void StopScan() {
		mScanResultListener = null;
		if (_connection != null) {
			_connection.stopScan();
		}
	}
	public boolean SetVSPServiceContext(Context c)
	{
		int rt;
		if(c != null)
		{
			_wrContext = new WeakReference<>(c);
			// Auto mode is turned off only when the EZVSP switch succeeds, since the auto-mode
			// code paths skip EZVSP.
			rt = SetConnectionMode(ConnectionMode.EZVSP);
			if(rt == 0)
				EnableAutoConnectionMode(false);
		}
		else
		{
			rt = 61440;
		}
		return rt == 0;
	}
	public void StartVSPService(KVSPServiceStateListener listener) {
		setupVSP(null, null, listener, true);
	}
	public void StartVSPService(String startAction, String bindAction, KVSPServiceStateListener listener) {
		setupVSP(startAction, bindAction, listener, true);
	}
	public void BindVSPService(KVSPServiceStateListener listener)
	{
		setupVSP(null, null, listener, false);
	}
	public void BindVSPService(String bindAction, KVSPServiceStateListener listener)
	{
		setupVSP(null, bindAction, listener, false);
	}

	private void setupVSP(final String startAction, final String bindAction, KVSPServiceStateListener stateListener, boolean isStart) {
		LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "setupVSP: " + startAction + " " + isStart);
		_serviceListener = stateListener;
		// Non-service transports need no binding, so the listener is told CONNECTED at once.
		if (!(_connection instanceof KDCServiceConnection)) {
			notifyServiceState(KVSPState.CONNECTED);
			return;
		}

		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "onServiceDisconnected");
				if (_connection != null)
					_connection.setService(null, null);

				notifyServiceState(KVSPState.DISCONNECTED);
			}

			@Override
			public void onServiceConnected(ComponentName name, final IBinder service) {
				LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "onServiceConnected");
				// A null binder is ignored and the listener is not told anything.
				if (service != null) {
					_connection.setService(null, service);
					// Reconnect order: a known device connects synchronously, start-only mode just
					// starts, otherwise Connect and fall back to Listen when it fails.
					if (!_connection.isConnected()) {
						KDCDevice d;
						if ((d = getCurrentDevice()) != null && d.GetDevice() != null) {
							connectSync(getCurrentDevice());
						} else if (_isStartOnly) {
							_connection.start();
						} else {
							if (!Connect()) {
								Listen();
							}
						}
					}
					notifyServiceState(KVSPState.CONNECTED);
				}
			}
		};
		// The service is started before binding so it is already running when the bind arrives.
		if (isStart) {
			startService(startAction);
		}
		bindService(bindAction);
	}

	/**
	 * Unbinds and detaches the service before stopping, so no service callback reaches a
	 * connection that is being released.
	 */
	private void cleanupConnection() {
		if (_connection != null) {
			unBindService();
			_connection.setService(null, null);
			_connection.stopScan();
			_connection.stop(true);
			_connection.release();
		}
		_connection = null;
		if (configThread != null) {
			configThread.interrupt();
		}
		// Wakes every thread waiting on the command or connection locks so none stays blocked on
		// the discarded connection.
		long sendSignalAllStart = System.currentTimeMillis();
		LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdLock cnt:" + cmdLock.getHoldCount() + " connLock cnt:" + connLock.getHoldCount());
		sendSignalAll();
		LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis()  - sendSignalAllStart) + "ms");
	}
	
	public void Dispose() {
		Context context = _wrContext.get();
		LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "Dispose");
		// Set first so callbacks arriving during teardown see a user-initiated disconnect.
		synchronized (this) {
			_disconnectByUser = true;
		}
		if (context != null && mKdcUsbReceiver != null)
			context.unregisterReceiver(mKdcUsbReceiver);
		if (usbActionThread != null && usbActionThread.isAlive())
			usbActionThread.interrupt();
		if (_activateThread != null && _activateThread.isAlive()) {
			_activateThread.interrupt();
		}
		if (getStoredDataThread != null) {
			if (getStoredDataThread.isAlive()) {
				getStoredDataThread.interrupt();
			}
			getStoredDataThread.cancel();
		}
		cleanupConnection();
		if (_mainHandler != null) {
			_mainHandler.removeCallbacksAndMessages(null);
			_mainHandler = null;
		}

		_serviceConn = null;
		_serviceListener = null;
		_kdcConnectionListener = null;
		_barcodeDataReceivedListener = null;
		_dataReceivedListener = null;
		_msrDataReceivedListener = null;
		_nfcDataReceivedListener = null;
		_gpsDataReceivedListener = null;
		_posDataReceivedListener = null;
	}
	/**
	 * Sends no notification on success; only failures are reported through the listener.
	 */
	private void startService(String action)
	{
		Context context = _wrContext.get();
		// DISCONNECTED marks "no failure", so it is never sent from here.
		KVSPState state = KVSPState.DISCONNECTED;

		if (!(_connection instanceof KDCServiceConnection))
			return;

		if (context != null) {
			Intent i = new Intent();
			if (action != null) {
				i.setAction(action);
			} else {
				i.setAction("intent.action.pelvatia.kdc.ezvsp.START");
			}
			List<ResolveInfo> listInfo = context.getPackageManager().queryIntentServices(i, 0);
			if (listInfo != null) {
				// Exactly one matching service is required: none gives SERVICE_NOT_EXIST, more
				// than one gives SECURITY_PROBLEM, and a single match is started through an
				// explicit component.
				if (listInfo.isEmpty()) {
					state = KVSPState.SERVICE_NOT_EXIST;
				} else if (listInfo.size() > 1) {
					state = KVSPState.SECURITY_PROBLEM;
				} else {
					i.setComponent(new ComponentName(listInfo.get(0).serviceInfo.packageName,
							listInfo.get(0).serviceInfo.name));
					try {
						context.startService(i);
					} catch (SecurityException | IllegalArgumentException e) {
						e.printStackTrace();
						state = KVSPState.START_SERVICE_FAILED;
					}
				}
			} else {
				state = KVSPState.NULL_POINTER;
			}
		} else {
			state = KVSPState.NULL_POINTER;
		}
		if (state != KVSPState.DISCONNECTED) {
			notifyServiceState(state);
		}
	}
	/**
	 * Same resolution rules as startService; a successful bind is reported later from
	 * onServiceConnected.
	 */
	private void bindService(String action) {
		Context context = _wrContext.get();
		KVSPState state = KVSPState.DISCONNECTED;

		if (!(_connection instanceof KDCServiceConnection))
			return;

		if (context != null) {
			Intent i = new Intent();
			if (action != null) {
				i.setAction(action);
			} else {
				i.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");
			}
			List<ResolveInfo> listInfo = context.getPackageManager().queryIntentServices(i, 0);
			if (listInfo != null) {
				if (listInfo.isEmpty()) {
					state = KVSPState.SERVICE_NOT_EXIST;
				} else if (listInfo.size() > 1) {
					state = KVSPState.SECURITY_PROBLEM;
				} else {
					i.setComponent(new ComponentName(listInfo.get(0).serviceInfo.packageName,
							listInfo.get(0).serviceInfo.name));
					try {
						context.bindService(i, _serviceConn, Context.BIND_AUTO_CREATE);
					} catch (SecurityException | IllegalArgumentException e) {
						e.printStackTrace();
						state = KVSPState.BIND_SERVICE_FAILED;
					}
				}
			} else {
				state = KVSPState.NULL_POINTER;
			}
		} else {
			state = KVSPState.NULL_POINTER;
		}
		if (state != KVSPState.DISCONNECTED) {
			notifyServiceState(state);
		}
	}
	private void notifyServiceState(KVSPState state) {
		if (_serviceListener != null) {
			KVSPServiceInfo i = new KVSPServiceInfo();
			i.setStateCode(state);
			_serviceListener.onServiceStateChanged(i);
		}
	}


	/**
	 * _serviceConn is cleared even when unbinding throws, so a later call does not unbind again.
	 */
	private void unBindService() {
		Context context = _wrContext.get();
		if (context != null && _serviceConn != null) {
			try {
				context.unbindService(_serviceConn);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				_serviceConn = null;
			}
		}
	}

	public void ActivateVSPCommunication(KVSPActivateStateListener listener) {
		LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "Activate " + GetConnectionMode());
		settingManager.add(Setting.ACTIVATED);
		boolean notifyImmediately = true;
		if (_connection != null) {
			_connection.enableHandleDataListener(true);
			// Only a connected VSP service connection whose device info is missing or has an
			// UNKNOWN model retries the device query, and the listener is then called from that
			// thread instead of immediately.
			if (_connection instanceof KDCServiceConnection && (_kdcDeviceInfo == null || _kdcDeviceInfo.getModelConfig() == ModelConfig.UNKNOWN) && _connection.isConnected()) {
				// Only one retry runs at a time; an older one is interrupted.
				if (_activateThread != null && _activateThread.isAlive()) {
					_activateThread.interrupt();
				}
				LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
				notifyImmediately = false;
				_activateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Skips all work when interrupted before it began running.
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						setCurrentDevice(_connection.getDevice());
						configureKDCReader(_connection);
						// Wakes threads waiting on connCond once the device info is configured.
						connLock.lock();
						try {
							connCond.signalAll();
						} finally {
							connLock.unlock();
						}
						// Checked again because Dispose may have nulled the handler while this
						// thread ran.
						if (_mainHandler != null) {
							_mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onActivated();
									}
								}
							});
						}
					}
				});
				_activateThread.start();
			}
		}
		if (_mainHandler != null && listener != null && notifyImmediately) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onActivated();
				}
			});
		}
	}

	/**
	 * ACTIVATED is removed only for the service connection; data handling is disabled for every
	 * transport.
	 */
	public void DeactivateVSPCommunication() {
		LogUtils.LOGD(DebugCategory.KDC_READER, "KDCReader", "DeActivate");
		if (_connection != null) {
			if (_connection instanceof KDCServiceConnection) {
				settingManager.remove(Setting.ACTIVATED);
			}
			_connection.enableHandleDataListener(false);
		}
	}

	private void eventFired() {
		_eventFired = true;
	}
}
