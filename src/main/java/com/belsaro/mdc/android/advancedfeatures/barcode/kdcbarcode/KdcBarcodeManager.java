package com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.ArrayList;

import pelvatia.kdc.sdk.KDCBarcodeDataReceivedListener;
import pelvatia.kdc.sdk.KDCConnectionListener;
import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCData;
import pelvatia.kdc.sdk.KDCDataReceivedListener;
import pelvatia.kdc.sdk.KDCDevice;
import pelvatia.kdc.sdk.KDCGPSDataReceivedListener;
import pelvatia.kdc.sdk.KDCMSRDataReceivedListener;
import pelvatia.kdc.sdk.KDCNFCDataReceivedListener;
import pelvatia.kdc.sdk.KDCReader;
import pelvatia.kdc.sdk.KDCScanResultListener;

/**
 * Class to Start capturing data for the KDC Barcode device.
 */
public class KdcBarcodeManager implements AppParams.ParamsKeys,
											KDCBarcodeDataReceivedListener,
											KDCConnectionListener,
											KDCDataReceivedListener,
											KDCGPSDataReceivedListener,
											KDCMSRDataReceivedListener,
											KDCNFCDataReceivedListener {

	// Singleton instance
	private static KdcBarcodeManager me = null;

	// Activity context
	private Context mContext = null;

	// Interface for Kdc barcode event
	private KdcBarcodeManagerListener mKdcManagerListener = null;
	
	// KDC Reader
	private KDCReader kdcReader = null;
	
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	
	// KDC Connected device
	private String mConnectedDeviceName = "";   


	/**
	 *  Handler for the message to the ui thread to refresh the gui.
	 *  We use the handler because the message listener
	 *  is not executed on the main thread
	 */
	private MdcHandler mDataHandler = null;
	private MdcHandler mMessageHandler = null;
	private MdcHandler mStatusHandler = null;

	/**
	 * Set by close and cleared by open. The delayed connect thread checks it, so a close during
	 * the 500 ms wait cancels the connect.
	 */
	private boolean lastStopped = false;
	
	/**
	 * Private Constructor
	 */
	private KdcBarcodeManager(Context context) {
		// Only the context from the first getInstance call is kept. Toasts appear only if it is a
		// FrmModel.
		mContext = context;
		// Handler to forward the captured data
		mDataHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {

				if (mKdcManagerListener != null) {
					String data = StringUtils.trim((String)msg.obj);
					mKdcManagerListener.onKdcData(data);
				}
			}
		};
		
		// Handler to show a toast
		mMessageHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {

				String message = StringUtils.trim((String)msg.obj);
				// Skips the empty messages produced for connection states other than 3, 4 and 5.
				if (!message.isEmpty()) {
					try {
						// If the context is not a FrmModel, the cast throws and the toast is
						// dropped.
						FrmModel frm = (FrmModel)mContext;
						frm.showToast(message);
					} catch (Exception ex) {
						// Activity not defined do not show toast
					}
				}
			}
		};
		
		// Handler to notify the connection state
		mStatusHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (mKdcManagerListener != null) {
					// msg.what is the raw state forwarded by ConnectionChanged; other states are
					// ignored. Lost and failed both report a disconnect.
					switch (msg.what) {
						case 4: // connection lost
							mKdcManagerListener.onKdcDisconnected();
							break;
						case 5: // connection failed
							mKdcManagerListener.onKdcDisconnected();
							break;		
						case 3: // connected
							mKdcManagerListener.onKdcConnected();
							break;
					}
				}
			}
		};
	}

	/**
	 * Get singleton instance
	 * @return the singleton instance
	 */
	public static KdcBarcodeManager getInstance(Context context) {
		// The context argument is ignored once the instance exists.
		if (me == null) me = new KdcBarcodeManager(context);
		return me;
	}
	
	/**
	 * Set kdc manager listener for the callback
	 * @param listener listener receiving the kdc events
	 */
	public void setKdcManagerListener(KdcBarcodeManagerListener listener) {
		mKdcManagerListener = listener;
	}
	
	/**
	 * Initialize the KDC device
	 * @return 1 if bluetooth is not supported, 2 if bluetooth is disabled, 0 otherwise
	 */
	public int open() {

		// Cleared before the connect thread starts, so an earlier close does not block this open.
		lastStopped = false;

		try {
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				// Return codes: 1 means no adapter, 2 means adapter disabled. Both return before
				// any connect attempt.
				return 1;
			}
			 // Make sure bluetooth adapter is enabled.
			if (!mBluetoothAdapter.isEnabled()) {
				return 2;
			}
			
			// Retrieve the name of the KDC device
			mConnectedDeviceName = AppParams.getInstance().getStringValue("kdcbtaddress");

			// Check if ble is defined and remove such string
			if (mConnectedDeviceName != null && mConnectedDeviceName.length() > 0) {
				// indexOf > 0 requires text before the suffix, e.g. "KDC123[BLE]" becomes
				// "KDC123". A bare "[BLE]" is left unchanged.
				if (mConnectedDeviceName.indexOf("[BLE]") > 0) {
					mConnectedDeviceName = StringUtils.replace(mConnectedDeviceName, "[BLE]", "").trim(); 
				}
			}

			// With an empty name nothing connects, but open still returns 0.
			if (mConnectedDeviceName != null && mConnectedDeviceName.length() > 0) {
				// Only if the device is set on the kdc parameters
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// Checked after the delay, so a close issued meanwhile wins.
							synchronized (KdcBarcodeManager.this) {
							if(!lastStopped) {
								// Initialize kdc reader
								if (kdcReader == null || !kdcReader.IsConnected()) {
									// An existing connected reader is kept. Otherwise a new one
									// replaces it, with this object registered as every listener.
									kdcReader = new KDCReader(KdcBarcodeManager.this,
										KdcBarcodeManager.this,
										KdcBarcodeManager.this,
										KdcBarcodeManager.this,
										KdcBarcodeManager.this,
										KdcBarcodeManager.this,
										false);
									kdcReader.SetContext(mContext);

			                        if (kdcReader != null) {
										setKdcPreferences();

										// Retrieve the bonded devices
										ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx("BondedBluetooth");

										// Bonded devices are tried first, and a scan runs when
										// none of them has the configured name.
										boolean bonded = false;
										if (devices.size() != 0) {

											// Connect to the first device with the configured name
											for (KDCDevice device: devices) {
												// Matches the configured name with the "[BLE]"
												// suffix removed, ignoring case; the device name is
												// compared, not an address.
												if (device.GetDeviceName().equalsIgnoreCase(mConnectedDeviceName)) {
													kdcReader.ConnectEx(device);
													bonded = true;
													break;
												}
											}

										}
										if (!bonded) {

											//Scan for the devices if the previous test gave no devices
											kdcReader.StartScan(new KDCScanResultListener() {
												@Override
												public void onDeviceScanned(KDCDevice device) {
													// Scanning stops at the first device whose name
													// matches.
													if (device.GetDeviceName().equalsIgnoreCase(mConnectedDeviceName)) {
														kdcReader.StopScan();
														kdcReader.ConnectEx(device);
													}
												}
												@Override
												public void onScanFailed(int i) {
												}
											});
										}
									}
								}
							}
							}

						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			}
			
		} catch (Throwable e) {
			// Throwable is caught so that SDK or Bluetooth errors are logged instead of
			// propagating to the caller.
			Logger.e(e);
		}
		
		Logger.d("KdcBarcodeManager open connection.");
		
		// Also returned while the connection is still pending or after it fails; the outcome
		// arrives later through the listener.
		return 0;
	}
	
	/**
	 * Close the connection to the KDC device
	 */
	public void close() {
		
		Logger.d("Closed...");
		// Reset listener
		mKdcManagerListener = null;
		
		try {

			synchronized (this) {
			// Blocks a delayed connect still pending from open.
			lastStopped = true;
			// Close kdc reader if not null
			if (kdcReader != null) kdcReader.Disconnect();
			
			// Nullify sdk class object
			kdcReader = null;
			}
			
		} catch (Throwable e) {
            Logger.e(e);
        }
	}

	/**
	 * Check if the sdk is connected to the kdc device
	 * @return true if connected
	 */
	public boolean isConnected() {
	
		try {
			
			if (kdcReader == null) return false;
			return kdcReader.IsConnected();
			
		} catch (Throwable e) {
            Logger.e(e);
        }

		return false;
	}
	
	/**
	 * Writes to the device all the preferences
	 */
	private void setKdcPreferences () {
		
		try {

			boolean attchType   = true;
			boolean attachSN 	= true;
			boolean attachTS 	= true;
			boolean attachLoc   = true;

			// Every reading arrives with type, serial number, timestamp and location attached.
			// Fields are separated by semicolons and records by CR LF. Listeners receive this
			// composite string, trimmed.
			kdcReader.EnableAttachType(attchType);
			kdcReader.EnableAttachSerialNumber(attachSN);
			kdcReader.EnableAttachTimestamp(attachTS);
			kdcReader.EnableAttachLocation(attachLoc);

			kdcReader.SetDataDelimiter(KDCConstants.DataDelimiter.SEMICOLON);

			kdcReader.SetRecordDelimiter(KDCConstants.RecordDelimiter.CRnLF);
			
		} catch (Exception ex) {
			Logger.e(ex);
		}
		
	}
	
	/**
	 * Utility method to show a toast message
	 * @param message text to show
	 */
	private void showToastMessage(String message) {
		Message msg = mMessageHandler .obtainMessage();
		msg.obj = message;
		mMessageHandler.sendMessage(msg);
	}
	
	
	/*
	 * KDC LISTENER METHODS
	 */
	// PART 1
	@Override
	public void BarcodeDataReceived(KDCData data) {
		try {
			// Bytes are decoded with the platform default charset.
			String val = new String(data.GetData());
			// Send data capturer to the data handler
			Message msg = mDataHandler.obtainMessage();
			msg.obj = val;
			mDataHandler.sendMessage(msg);
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	// PART 2
	@Override
	public void ConnectionChanged(BluetoothDevice device, int state) {

		String msg = "";
		
		String deviceName = "";
		if (device != null) {
			deviceName = device.getName();
		}
		
		switch (state) {
			case 4: // connection lost
				msg = mContext.getString(R.string.msgKdcConnectionLost);
				break;
			case 5: // connection failed
				msg = mContext.getString(R.string.msgKdcConnectionFailed);
				break;
			case 3: // connected
				msg = deviceName + " " + mContext.getString(R.string.msgKdcConnected);
				break;
		}

		// The raw state is always forwarded, even for states that produce no toast.
		mStatusHandler.sendEmptyMessage(state);
		// msg stays empty for other states, and the message handler skips empty text.
		showToastMessage(msg);
		
	}

	// PART 3
	@Override
	public void DataReceived(KDCData data) {
		try {
			// Every data callback feeds the same handler, so listeners cannot tell barcode, GPS,
			// MSR or NFC data apart.
			String val = new String(data.GetData());
			// Send data capturer to the data handler
			Message msg = mDataHandler.obtainMessage();
			msg.obj = val;
			mDataHandler.sendMessage(msg);
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	// PART 4
	@Override
	public void GPSDataReceived(KDCData data) {
		try {
			String val = new String(data.GetData());
			// Send data capturer to the data handler
			Message msg = mDataHandler.obtainMessage();
			msg.obj = val;
			mDataHandler.sendMessage(msg);
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	// PART 5
	@Override
	public void MSRDataReceived(KDCData data) {
		try {
			String val = new String(data.GetData());
			// Send data capturer to the data handler
			Message msg = mDataHandler.obtainMessage();
			msg.obj = val;
			mDataHandler.sendMessage(msg);
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}
	// PART 6
	@Override
	public void NFCDataReceived(KDCData data) {
		try {
			String val = new String(data.GetData());
			// Send data capturer to the data handler
			Message msg = mDataHandler.obtainMessage();
			msg.obj = val;
			mDataHandler.sendMessage(msg);
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}
	// END KDC LISTENERS
	
}
