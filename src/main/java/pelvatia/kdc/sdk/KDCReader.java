package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener{

    private static final String KDCReaderVersion 						                             = "3.05.02";
    private static final String TAG 					                                 			         = "KDCReader";
    private static final String STR_EMPTY 								                                     = "";
    private static final byte _PACKET_DATA_INDICATOR 		                                     = 0x03;
	private static final byte _UHF_PACKET_LIST_INDICATOR 	                                     = 0x07;
	/**
	 * 0xAA is 170, which does not fit a signed byte. The cast makes it -86, so it can serve as a
	 * case label in the byte switch.
	 */
	private static final byte _NFC_PACKET_DATA_INDICATOR                                         = (byte) 0xAA;
	private static final int _PACKET_HEADER_SIZE 				                                       = 1;
 	private static final int _PACKET_APP_DATA_SIZE 		                                           = 2;
 	private static final int _PACKET_BARCODE_TYPE_SIZE                                           = 1;
	private static final int _PACKET_TIMESTATMP_SIZE 		                                         = 4;
	private static final int _PACKET_LENGTH_SIZE 			                                           = 3;
	private static final int _PACKET_CHECKSUM_SIZE 		                                           = 1;
	private static final byte _DATA_END_BYTE 		                                                 = 0x0A;
	private static final byte ACK_FAILED_BYTE 			                                             = 0x21;
	private static final byte ACK_SUCCESSFUL_BYTE 		                                           = 0x40;
	private static final String GPS_SUFFIX 				                                                 = "<G|P/S]";
	private static final String MSR_SUFFIX 				                                                 = "<M/S|R]";
	private static final int RETRY_NUM_OF_WAKE_UP                                                = 3;	
	private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER                                      = 4;
	private static final int RETRY_WAIT_TIME                                                     = 500;
    /**
     * 4195328 is 4194304 + 1024, that is 4 MiB plus 1 KiB.
     */
    private static final int RECEIVING_BUFFER_SIZE                                               = 4195328;
	private static final int IMAGER_FIRST_OPTION_ALL                                             = -2146435064;
	private static final int IMAGER_FIRST_SYMBOL_ALL                                             = 33554431;
	private static final int IMAGER_SECOND_OPTON_ALL                                             = 71585379;
	private static final int IMAGER_SECOND_SYMBOL_ALL                                            = 2095103;
	private static final int LASER_OPTION_ALL                                                    = -53936639;
	private static final int LASER_SYMBOL_ALL                                                    = 1048575;
	private static final String KDC_NAME_PATTERN                                                 = "KDC[0-9]+";
	private static final String KDC_NAME_PREFIX                                                  = "KDC";
	private static final int KDC_NAME_SERIAL_LENGTH                                              = 6;
	private static final byte NDEF_FORMAT_INDICATOR                                              = 3;
	/**
	 * As a signed byte, -2 has the bit pattern 0xFE.
	 */
	private static final byte NDEF_TLV_TERMINATOR                                                = -2;
	private static final int NULL_CHARACTERS_LENGTH                                              = 5;
	private static final int UHF_CONTROL_LENGTH                                                  = 1;
	private static final int UHF_DATA_UNIT_LENGTH                                                = 2;
	private static final int UHF_HEADER_LENGTH                                                   = 5;
	private static final String UHF_HEADER_MARK                                                  = "H";
	private static final int UHF_MASK_MAX_LENGTH                                                 = 32;
	private static final int UHF_MAX_ACTION_RANGE                                                = 7;
	private static final int UHF_MAX_BEEP_COUNT                                                  = 50;
	private static final int UHF_MAX_CYCLE_RANGE                                                 = 3;
	private static final int UHF_MAX_DR_RANGE                                                    = 1;
	private static final int UHF_MAX_INVENTORY_FLAG_RANGE                                        = 1;
	private static final int UHF_MAX_MASK_LENGTH                                                 = 255;
	private static final int UHF_MAX_READING_TIMEOUT                                             = 65535;
	private static final int UHF_MAX_SEL_RANGE                                                   = 3;
	private static final int UHF_MAX_SESSION_RANGE                                               = 3;
	private static final int UHF_MAX_SLOT_NUM_RANGE                                              = 15;
	private static final int UHF_MAX_TIMEOUT                                                     = 255;
	private static final int UHF_MAX_TREXT_RANGE                                                 = 1;
	private static final int UHF_MESSAGE_UNIT_LENGTH                                             = 8;
	private static final int UHF_MIN_ACTION_RANGE                                                = 0;
	private static final int UHF_MIN_BEEP_COUNT                                                  = 0;
	private static final int UHF_MIN_CYCLE_RANGE                                                 = 0;
	private static final int UHF_MIN_DR_RANGE                                                    = 0;
	private static final int UHF_MIN_INVENTORY_FLAG_RANGE                                        = 0;
	private static final int UHF_MIN_MASK_LENGTH                                                 = 0;
	private static final int UHF_MIN_READING_TIMEOUT                                             = 0;
	private static final int UHF_MIN_SEL_RANGE                                                   = 0;
	private static final int UHF_MIN_SESSION_RANGE                                               = 0;
	private static final int UHF_MIN_SLOT_NUM_RANGE                                              = 0;
	private static final int UHF_MIN_TIMEOUT                                                     = 0;
	private static final int UHF_MIN_TREXT_RANGE                                                 = 0;
	private static final String UHF_PADDING_STRING                                               = "0";
	private static final int UHF_PASSWORD_LENGTH                                                 = 4;
	private static final int UHF_QUERY_PARAM_SIZE                                                = 7;
	private static final int UHF_SELECT_PARAM_SIZE                                               = 7;
	private static final int UHF_TIMEOUT_UNIT                                                    = 100;
    
    private KDCReaderSettingManager settingManager;
    
 	/**
 	 * There is one lock/condition pair each for connection, command and data waits. connCond is
 	 * signalled when a connection confirm state arrives.
 	 */
 	private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();
    private final ReentrantLock dataLock = new ReentrantLock();
    private final Condition dataCond = dataLock.newCondition();
    
    private Vector<KDCConnection> connectionVector = new Vector<KDCConnection>();
	private Vector<KDCDevice> deviceVector = new Vector<KDCDevice>();
	private Vector<Integer> stateVector = new Vector<Integer>();
	
	/**
	 * The receive buffer is allocated once per reader and keeps its full capacity for the reader's
	 * lifetime.
	 */
	private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);
	
 	private ConfigThread configThread;
	private Thread _activateThread;
	private KDCConnection _connection;
	private KDCDeviceInfo _kdcDeviceInfo;
	private int _lengthOfMessage;
	private KPOSDataThread _posThread;
	private KDCData _wedgedData;
	private BarcodeDataThread barcodeThread;
	private KDCDevice<?> currentDevice;
	private DataThread dataThread;
	private GetStoredDataSingleThread getStoredDataThread;
	private GPSDataThread gpsThread;
	private MSRDataThread msrThread;
	private NFCDataThread nfcThread;
	private UsbActionThread usbActionThread;
	private KDCErrorListener kdcErrorListener;
	private KDCUsbBroadcastReceiver mKdcUsbReceiver;
	private KDCScanResultListener mScanResultListener;
	private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
	private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
	
 	private boolean bIsSoftwareTrigger;
    private boolean isDecryptEnabled;
    private boolean _isStartOnly;
    /**
     * This flag is volatile because it is read on callback threads other than the one that sets
     * it.
     */
    private volatile boolean _disconnectByUser = false;
    private boolean _isConnectionConfirmStage = false;
	private byte[] aesKey;
	 
	private byte[] resultBuffer;
    
    private final Object resultBufferLock = new Object();
    
    private States deviceState = States.IDLE_STATE;
    private enum States {
        IDLE_STATE,
        WEDGE_STATE,
        COMMAND_STATE
    }
    
    private CommandState commandState = CommandState.COMMAND_INIT;
    private enum CommandState {
        COMMAND_INIT,
        COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }
   
    /**
     * The same PacketInfo instance is reused and reset through initPacketInfo for each packet.
     */
    private PacketInfo _packetInfo = new PacketInfo();
    
    private class PacketInfo {
    	
    	private boolean isPacket = false;
    	private boolean isNFCPacket = false;
    	private boolean isUHFListPacket = false;
    	private int length = 0;
    	
		boolean isPacket() {
			return isPacket;
		}
		boolean isNFCPacket() {
			return isNFCPacket;
		}
		boolean isUHFListPacket() {
			return isUHFListPacket;
		}
		int getLength() {
			return length;
		}

		void setLength(int len) {
			length = len;
		}

		/**
		 * An unknown type leaves the three flags as they were, but the length is still reset to 0
		 * below.
		 */
		void initPacketInfo(byte type) {

			switch (type) {
				case _PACKET_DATA_INDICATOR: {
					isPacket = true;
					isNFCPacket = false;
					isUHFListPacket = false;
				}
				break;

				case _UHF_PACKET_LIST_INDICATOR: {
					isPacket = true;
					isNFCPacket = false;
					isUHFListPacket = true;
				}
				break;

				case _NFC_PACKET_DATA_INDICATOR: {
					isPacket = true;
					isNFCPacket = true;
					isUHFListPacket = false;
				}
				break;
				default: { }
			}

			length = 0;
		}

    } 
    
    private WeakReference<Context> _wrContext = new WeakReference<Context>(null);
    private Handler _mainHandler;
	
	/**
	 * This constructor neither registers listeners nor starts a connection. Callers must do both
	 * themselves afterwards.
	 */
	public KDCReader() {
		_mainHandler = new Handler(Looper.getMainLooper());
        settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);        
		setCurrentDevice(new KDCDevice());
    }

	/**
	 * When a device is given, initialize connects to it directly and does not listen.
	 */
	public KDCReader(final BluetoothDevice device,
					 KDCDataReceivedListener dataListener,
					 KDCBarcodeDataReceivedListener barcodeListener,
					 KDCGPSDataReceivedListener gpsListener,
					 KDCMSRDataReceivedListener msrListener,
					 KDCNFCDataReceivedListener nfcDataListener,
					 KDCConnectionListener connectionListener,
					 boolean secureSocket)
	{
		_mainHandler = new Handler(Looper.getMainLooper());
	    this.settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
		initialize(device, false,
				dataListener,
				barcodeListener,
				gpsListener,
				msrListener,
				nfcDataListener,
				null,
				connectionListener,
				secureSocket);
	}

	public KDCReader(final BluetoothDevice device,
					 KDCDataReceivedListener dataListener,
					 KDCBarcodeDataReceivedListener barcodeListener,
					 KDCGPSDataReceivedListener gpsListener,
					 KDCMSRDataReceivedListener msrListener,
					 KDCNFCDataReceivedListener nfcDataListener,
					 KPOSDataReceivedListener posDataListener,
					 KDCConnectionListener connectionListener,
					 boolean secureSocket)
	{
		_mainHandler = new Handler(Looper.getMainLooper());
	    this.settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
		initialize(device, false,
				dataListener,
				barcodeListener,
				gpsListener,
				msrListener,
				nfcDataListener,
				posDataListener,
				connectionListener,
				secureSocket);
	}

	/**
	 * When no device is given, the reader starts in start-only mode: initialize only starts an
	 * existing connection and never calls Connect or Listen.
	 */
	public KDCReader(KDCDataReceivedListener dataListener,
					 KDCBarcodeDataReceivedListener barcodeListener,
					 KDCGPSDataReceivedListener gpsListener,
					 KDCMSRDataReceivedListener msrListener,
					 KDCNFCDataReceivedListener nfcDataListener,
					 KDCConnectionListener connectionListener,
					 boolean secureSocket)
	{
		_mainHandler = new Handler(Looper.getMainLooper());
	    this.settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        initialize(null, true,
                dataListener,
                barcodeListener,
                gpsListener,
                msrListener,
                nfcDataListener,
                null,
                connectionListener,
                secureSocket);
	}

	public KDCReader(KDCDataReceivedListener dataListener,
					 KDCBarcodeDataReceivedListener barcodeListener,
					 KDCGPSDataReceivedListener gpsListener,
					 KDCMSRDataReceivedListener msrListener,
					 KDCNFCDataReceivedListener nfcDataListener,
					 KPOSDataReceivedListener posDataListener,
					 KDCConnectionListener connectionListener,
					 boolean secureSocket)
	{
		_mainHandler = new Handler(Looper.getMainLooper());
	    this.settingManager = new KDCReaderSettingManager();
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        initialize(null, true,
                dataListener,
                barcodeListener,
                gpsListener,
                msrListener,
                nfcDataListener,
                posDataListener,
                connectionListener,
                secureSocket);
	}
	
	private void initialize(BluetoothDevice device, boolean isStartOnly,
			KDCDataReceivedListener dataListener,
			KDCBarcodeDataReceivedListener barcodeListener,
			KDCGPSDataReceivedListener gpsListener,
			KDCMSRDataReceivedListener msrListener,
			KDCNFCDataReceivedListener nfcDataListener,
			KPOSDataReceivedListener posDataListener,
			KDCConnectionListener connectionListener,
			boolean secureSocket)
	{
		// Both flags must be set before any connection step below, since those steps run under
		// them.
		_isStartOnly = isStartOnly;
	    this._secureSocket = secureSocket;
	    
		if (device != null) {
			KDCDevice kdcDevice = new KDCDevice("BLUETOOTH", "CLASSIC", device);
			kdcDevice.setDeviceName(device.getName());
			kdcDevice.setKdcName(device.getName());
			setCurrentDevice(kdcDevice);
		}
		else {
			setCurrentDevice(new KDCDevice());
		}
		
		// The connection mode is always forced to BLUETOOTH_CLASSIC here, whatever was set before.
		SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);

	    // Listeners are assigned before any connect call, so state events raised during connecting
	    // already find them.
	    _dataReceivedListener = dataListener;
	    _gpsDataReceivedListener = gpsListener;
	    _barcodeDataReceivedListener = barcodeListener;
	    _msrDataReceivedListener = msrListener;
	    _nfcDataReceivedListener = nfcDataListener;
        _posDataReceivedListener = posDataListener;
	    _kdcConnectionListener = connectionListener;

        // With no device, start-only mode only starts an existing connection. Otherwise a failed
        // Connect falls back to Listen.
        if (device == null) {
            if (_isStartOnly == false) {
                if (Connect() == false) {
                    Listen();
                }
            }
            else {
                if (_connection != null) {
                    _connection.start();
                }
            }
        }
        else {
            // A given device is always connected synchronously, whatever the value of
            // _isStartOnly.
            connectSync(getCurrentDevice());
        }
	}
	
	private boolean _eventFired;
	private int _numberOfTries;
	private ServiceConnection _serviceConn;
	private boolean _secureSocket;
	private KVSPServiceStateListener _serviceListener;


	private void fireKDCConnectionListener(KDCDevice kdcDevice, BluetoothDevice btDev, int connectState) {
		// Only one listener is called. The extended listener takes precedence, and the legacy one
		// is used only when no extended listener is set.
		if (kdcConnectionListenerEx != null) {
        	kdcConnectionListenerEx.ConnectionChangedEx(kdcDevice, connectState);
        } else if (_kdcConnectionListener != null) {
        	_kdcConnectionListener.ConnectionChanged(btDev, connectState);
        }
	}

    @Override
    public void onConnectionChangedEx(final KDCDevice kdcDevice, final int connectState) {
        Log.i(TAG, "ConnectionChangedEx (" + connectState + ")");
        // The three vectors are filled and drained together, so index i in each one describes the
        // same event. Add to or remove from all three or none.
        deviceVector.add(kdcDevice);
		stateVector.add(connectState);
        // This records _connection as it is at the moment of this callback, not a connection
        // passed in by the caller.
        connectionVector.add(_connection);

        // Each pass drains the three queues from the front, so events reach the handling below in
        // arrival order even when callbacks overlap.
        while (false == stateVector.isEmpty()) {
            int state;
            KDCConnection connection;
            KDCDevice device;
            try {
                // Vector.remove(0) on an empty vector throws ArrayIndexOutOfBoundsException. That
                // happens when an overlapping call has already taken the last entry.
                state = stateVector.remove(0).intValue();
                connection = connectionVector.remove(0);
				device = deviceVector.remove(0);
            } catch (ArrayIndexOutOfBoundsException e) {
                // the queued states may already have been consumed
                break;
            }
			BluetoothDevice bDevice = null;
			
			// Only BLUETOOTH devices yield a BluetoothDevice for the legacy listener. For any
			// other type, bDevice stays null.
			if (device != null) {
				if (device.GetType().equals("BLUETOOTH")) {
					try {
						bDevice = (BluetoothDevice)device.GetDevice();
					} catch(ClassCastException e) {
						e.printStackTrace();
					}
				}
    		}

			boolean notifyToListener = true;
            switch (state) {
				// A connected state only starts configuration. Listeners hear about the link
				// later, through the confirm state 6.
				case 3: // connected
				{
					if (connection != null) {
						this.setCurrentDevice(connection.getDevice());
					}

					// Interrupting the previous configuration thread before starting a new one
					// keeps a stale connection's setup from racing the new one.
					if (configThread != null) {
						configThread.interrupt();
					}
					
					configThread = new ConfigThread(this, connection, device);
					configThread.start();
					// the listener is not notified for this state here
					notifyToListener = false;
				}
				break;
				
				case 5: // failed
				case 4: // lost
				case 0: // none
				{
					// The cached device info is cleared on every terminal state, so a later
					// connection cannot reuse it.
					if (connection != null) {
						connection.setCachedKDCDeviceInfo(null);
					}
					
					if (state == 0) {
						connectionNone();
					} else if (state == 4) {
						connectionLost();
					} else {
						connectionFailed();
					}
                }
				break;

				case 6: // connection confirm
				{
					// The reader is configured before connCond is signalled. Threads waiting on
					// the connection therefore wake up to an already configured reader.
					configureKDCReader(connection);

					connLock.lock();
					try {
						connCond.signalAll();
					} finally {
						connLock.unlock();
					}
				}
				break;
			}
            
    		if (notifyToListener == true) {
    			fireKDCConnectionListener(device, bDevice, state);
    		}
        }
    }


	@Override
	public void onHandleReceivedData(byte[] data, int dataSize) {
		// Incoming bytes go to exactly one parser, chosen by IsPOSSupported at the moment they
		// arrive.
		if (IsPOSSupported()) {
			handleReceivedPOSData(data, dataSize);
		} else {
			handleReceivedKDCData(data, dataSize);
		}
	}
    
	private KDCConnectionListenerEx kdcConnectionListenerEx;
	private KDCDataReceivedListener _dataReceivedListener;
	private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
	private KDCGPSDataReceivedListener _gpsDataReceivedListener;
	private KDCMSRDataReceivedListener _msrDataReceivedListener;
	private KDCNFCDataReceivedListener _nfcDataReceivedListener;
	private KPOSDataReceivedListener _posDataReceivedListener;
	private KDCConnectionListener _kdcConnectionListener;
	private KDCSyncOptions _kdcSyncOptions = new KDCSyncOptions();

	@Override
	public void onDeviceScanned(final String type, final String subType, final String name, final BluetoothDevice device) {
		// Devices with no name, or with a name not starting with "KDC", are dropped silently.
		if (device.getName() == null || !device.getName().startsWith(KDC_NAME_PREFIX)) return;

		boolean isAdded = false;
		
		// Duplicates are detected by BluetoothDevice equality, so a device reported again during
		// the same scan is not announced twice.
		for (KDCDevice d : mAvailScannedDeviceList) {
    		if (d.GetDevice().equals(device)) {
    			isAdded = true;
    			break;
    		}
		}
		
		if (isAdded == true) return;
		
		final KDCDevice retKdcDevice = new KDCDevice();
		retKdcDevice.setType(type);
		retKdcDevice.setSubType(subType);
		retKdcDevice.setDeviceName(name);
		retKdcDevice.setKdcName(name);
		retKdcDevice.setDevice(device);
		
		mAvailScannedDeviceList.add(retKdcDevice);
		
		if (_mainHandler != null) {
			// Scan results are handed to the main thread. The listener is read when the runnable
			// runs, so clearing it in between suppresses the callback.
			_mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mScanResultListener != null) {
						mScanResultListener.onDeviceScanned(retKdcDevice);
					}
				}

				
			});
		}
	}

	@Override
	public void onScanFailed(final int errorCode) {
		// A scan failure is posted to the main thread, the same as scan results.
		if (_mainHandler != null) {
			_mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mScanResultListener != null) {
						mScanResultListener.onScanFailed(errorCode);
					}
				}

				
			});
		}
	}
	
	@Override
	public void onError(final KDCDevice device, final int errorCode) {
        // Errors are delivered on the calling thread, not posted to the main thread.
        if (kdcErrorListener != null) kdcErrorListener.ErrorReceived(device, errorCode);
    }

    /**
     * The data threads hold the reader weakly, so a pending delivery does not keep a discarded
     * reader alive.
     */
    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;
        
        NFCDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            wedgedData = data;
        }

        public void run() {
            KDCReader reader = wrReader.get();

            // If the reader has already been collected, nothing is delivered and eventFired is not
            // called.
            if (reader == null) return;

            // Listeners run on this worker thread, not on the main thread.
            if (reader._nfcDataReceivedListener != null) {
                reader._nfcDataReceivedListener.NFCDataReceived(wedgedData);
            }
            reader.eventFired();
        }
    }

    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;
        
        MSRDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            wedgedData = data;
        }

        public void run() {
            KDCReader reader = wrReader.get();

            if (reader == null) return;

            if (reader._msrDataReceivedListener != null) {
                reader._msrDataReceivedListener.MSRDataReceived(wedgedData);
            }
            reader.eventFired();
        }
    }

    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;
        
        GPSDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            wedgedData = data;
        }

        public void run() {
            KDCReader reader = wrReader.get();

            if (reader == null) return;

            if (reader._gpsDataReceivedListener != null) {
                reader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
            }
            reader.eventFired();
        }
    }

    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;        
        
        BarcodeDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            wedgedData = data;
        }

        public void run() {
            KDCReader reader = wrReader.get();

            if (reader == null) return;
            // The software-trigger flag is cleared before the barcode listener runs, so the
            // listener already sees it as false.
            reader.bIsSoftwareTrigger = false;
            if (reader._barcodeDataReceivedListener != null) {
                reader._barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
            }
            // When GPS data came with the barcode, the same KDCData object is also passed to the
            // GPS listener, after the barcode listener has returned.
            if (((wedgedData._gpsData != null) && (reader._gpsDataReceivedListener != null))) {
                reader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
            }
            reader.eventFired();
        }
    }
    
    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;
        
        DataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<KDCReader>(reader);
            wedgedData = data;
        }

        public void run() {
            KDCReader reader = wrReader.get();

            if (reader == null) return;

            if (reader._dataReceivedListener != null) {
                reader._dataReceivedListener.DataReceived(wedgedData);
            }
            reader.eventFired();
        }
    }

    /**
     * POS data is delivered the same way, with the same weak-reference and eventFired handling as
     * the other data threads.
     */
    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;
        
        KPOSDataThread(KDCReader reader, KPOSData posData) {
            this.wrReader = new WeakReference<KDCReader>(reader);
            this.posData = posData;
        }

        public void run() {
            KDCReader reader = this.wrReader.get();
            if (reader == null) return;

            if (reader._posDataReceivedListener != null) {
                reader._posDataReceivedListener.POSDataReceived(this.posData);
            }
            reader.eventFired();
        }
    }
  
}
