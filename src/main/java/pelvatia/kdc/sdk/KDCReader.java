package pelvatia.kdc.sdk;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelvatia.kdc.sdk.KDCConstants.AESBitLengths;
import pelvatia.kdc.sdk.KDCConstants.AIMIDStatus;
import pelvatia.kdc.sdk.KDCConstants.AppDataType;
import pelvatia.kdc.sdk.KDCConstants.BrightnessLevel;
import pelvatia.kdc.sdk.KDCConstants.ConnectionMode;
import pelvatia.kdc.sdk.KDCConstants.DataDelimiter;
import pelvatia.kdc.sdk.KDCConstants.DataTerminator;
import pelvatia.kdc.sdk.KDCConstants.DataType;
import pelvatia.kdc.sdk.KDCConstants.DebugCategory;
import pelvatia.kdc.sdk.KDCConstants.DisplayFormat;
import pelvatia.kdc.sdk.KDCConstants.GPSPowerMode;
import pelvatia.kdc.sdk.KDCConstants.LEDState;
import pelvatia.kdc.sdk.KDCConstants.Language;
import pelvatia.kdc.sdk.KDCConstants.MSRCardType;
import pelvatia.kdc.sdk.KDCConstants.MSRDataEncryption;
import pelvatia.kdc.sdk.KDCConstants.MSRDataType;
import pelvatia.kdc.sdk.KDCConstants.MSRTrackSeparator;
import pelvatia.kdc.sdk.KDCConstants.NFCDataFormat;
import pelvatia.kdc.sdk.KDCConstants.NFCTag;
import pelvatia.kdc.sdk.KDCConstants.PartialDataAction;
import pelvatia.kdc.sdk.KDCConstants.RecordDelimiter;
import pelvatia.kdc.sdk.KDCConstants.RereadDelay;
import pelvatia.kdc.sdk.KDCConstants.UHFDataType;
import pelvatia.kdc.sdk.KDCConstantsPrivate.ModelConfig;
import pelvatia.kdc.sdk.KDCConstantsPrivate.PasswordValue;
import pelvatia.kdc.sdk.KDCReaderSettingManager.Setting;
import pelvatia.kdc.sdk.KVSPServiceInfo.KVSPState;

import static android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED;
import static android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED;

/**
 * Reader facade that parses incoming packets and runs blocking connection and command calls. The
 * connection callbacks arrive through the listener interfaces it implements.
 */
/**
 * Public device API. Each getter sends one short command and converts the raw reply with
 * KDCConverter. Each setter returns the command's status flag.
 */
/**
 * This class implements the connection observer's state, data, scan and error listener interfaces.
 * Each setting method sends one short command string through execCommand. Setters return the
 * command status. Getters decode the raw answer bytes into a primitive or an enum.
 */
/**
 * Reader front end that owns one KDCConnection at a time for the current ConnectionMode and
 * forwards its connection, data, scan and error callbacks to the listeners set here.
 */
/**
 * Reader facade whose feature queries all depend on _kdcDeviceInfo. While that is null, every
 * Is*Supported method returns false and the gated UHF and Wi-Fi calls return false or null without
 * sending anything.
 */
/**
 * Each UHF method below sends one command through execCommand and decodes the reply. Every method
 * returns null or false when no UHF device is attached.
 */
/**
 * Reader that drives commands over _connection; doWakeupTest serializes on cmdLock and reads
 * commandState after each wait on cmdCond.
 */
/**
 * Each _POS command method returns checkExecCondition's nonzero code unchanged before it builds a
 * command. Methods that return KPOSResult set that code on the result instead.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@SuppressLint("MissingPermission")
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
    // synchronizer for command processing
    private final ReentrantLock cmdLock = new ReentrantLock();
    /**
     * await and signalAll on this condition are only valid while cmdLock is held.
     */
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
    // connection to the KDC device
	private KDCConnection _connection;
    /**
     * Cached device info used to build barcode-option and symbology commands. It stays null until
     * a getter or another part of the class fills it.
     */
    /**
     * Null means no device info is held yet. Every capability check treats that as "not
     * supported".
     */
	private KDCDeviceInfo _kdcDeviceInfo;
    // the total length of the message to be received
	private int _lengthOfMessage;
	private KPOSDataThread _posThread;
    private KDCData _wedgedData; // data of the wedge packet being read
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
	private WeakReference<Context> mUsbReceiverContext = new WeakReference<Context>(null);
	private KDCScanResultListener mScanResultListener;
	private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
	private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
	
 	private boolean bIsSoftwareTrigger;
    /**
     * These two fields are set only by EnableDecryptMSRData. aesKey holds the zero-padded key
     * bytes sized by the chosen AES bit length.
     */
    private boolean isDecryptEnabled;
	private byte[] aesKey;
    private boolean _isStartOnly;
    /**
     * This flag is volatile because it is read on callback threads other than the one that sets
     * it.
     */
    private volatile boolean _disconnectByUser = false;
    // While true, a leading '@' confirms the connection instead of starting a packet.
    private boolean _isConnectionConfirmStage = false;
	 
    // the response data of the command
	private byte[] resultBuffer;
    
    /**
     * Guards resultBuffer, which the receive path fills and command callers take and clear.
     */
    private final Object resultBufferLock = new Object();
    
    // the current state of reading
    private States deviceState = States.IDLE_STATE;
    private enum States
    {
        IDLE_STATE,                 // idle state for barcode scanning
        WEDGE_STATE,                // started wedged input data
        COMMAND_STATE,              // started communicating with the KDC
    }
    
    private CommandState commandState = CommandState.COMMAND_INIT;
    private enum CommandState
    {
        COMMAND_INIT,               // start of command execution
        COMMAND_SUCCESSFUL,         // command execution success
        COMMAND_FAILED,             // command execution failed
    }
   
    // type and length of the packet being read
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
    
    // set.
	/**
	 * Held weakly so the reader never keeps a Context alive, so every get() may return null and
	 * callers fall back to an error or NULL_POINTER state.
	 */
    private WeakReference<Context> _wrContext = new WeakReference<Context>(null);
	/**
	 * Dispose clears pending callbacks and nulls this handler, so every post first checks it for
	 * null.
	 */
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
	
    // event fired
	private boolean _eventFired;
    // number of timeouts allowed on connection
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
        synchronized (stateVector) {
        deviceVector.add(kdcDevice);
		stateVector.add(connectState);
        // This records _connection as it is at the moment of this callback, not a connection
        // passed in by the caller.
        connectionVector.add(_connection);
        }

        // Each pass drains the three queues from the front, so events reach the handling below in
        // arrival order even when callbacks overlap.
        while (false == stateVector.isEmpty()) {
            int state;
            KDCConnection connection;
            KDCDevice device;
            try {
                // Vector.remove(0) on an empty vector throws ArrayIndexOutOfBoundsException. That
                // happens when an overlapping call has already taken the last entry.
                synchronized (stateVector) {
                state = stateVector.remove(0).intValue();
                connection = connectionVector.remove(0);
				device = deviceVector.remove(0);
                }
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
		synchronized (mAvailScannedDeviceList) {
		for (KDCDevice d : mAvailScannedDeviceList) {
    		if (d.GetDevice().equals(device)) {
    			isAdded = true;
    			break;
    		}
		}
		}
		
		if (isAdded == true) return;
		
		final KDCDevice retKdcDevice = new KDCDevice();
		retKdcDevice.setType(type);
		retKdcDevice.setSubType(subType);
		retKdcDevice.setDeviceName(name);
		retKdcDevice.setKdcName(name);
		retKdcDevice.setDevice(device);
		
		synchronized (mAvailScannedDeviceList) {
			mAvailScannedDeviceList.add(retKdcDevice);
		}
		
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

   /**
    * @class MSRDataThread
    * Separate thread to accept scanned MSR data.
    */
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

   /**
    * @class GPSDataThread
    * Separate thread to receive GPS data.
    */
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

   /**
    * @class BarcodeDataThread
    * Separate thread to accept scanned barcode data.
    */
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
    
   /**
    * @class DataThread
    * Separate thread to receive other type of data.
    */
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
  
    // region Presentation Properties and Methods
    // region Presentation - Execute commands

    public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String scanType) {
        // An unknown scanType gives an empty list.
        ArrayList<KDCDevice<?>> deviceList = new ArrayList<>();

        // A switch on a null String throws NullPointerException.
        switch (scanType) {
            case "BondedBluetooth":
                final ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();
                for (BluetoothDevice device : devices) {
                    KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>(device);
                    kdcDevice.setDeviceName(device.getName());
                    kdcDevice.setKdcName(device.getName());
                    deviceList.add(kdcDevice);
                }
                break;
            case "ScannedBluetooth":
                // The scanned entries are added as they are, so both lists hold the same KDCDevice
                // objects.
                synchronized (mAvailScannedDeviceList) {
                    deviceList.addAll(mAvailScannedDeviceList);
                }
                break;
            case "AttachedUsbDevice":
                // UsbManager exists from API level 12; on older devices the USB list is empty.
                if (Build.VERSION.SDK_INT >= 12) {
                    final Context context = _wrContext.get();
                    UsbManager usbManager = null;
                    Collection<UsbDevice> devList = new ArrayList<UsbDevice>();

                    // Once the context has been collected, no USB devices are listed.
                    if (context != null) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }

                    if (usbManager != null) {
                        if (usbManager.getDeviceList() != null) {
                            devList = usbManager.getDeviceList().values();
                        }
                    }

                    for (UsbDevice device : devList) {
                        if (KDCUsbConnection.isSupportedDevice(device)) {
                            KDCDevice<UsbDevice> kdcDevice = new KDCDevice<>(device);
                            kdcDevice.setSubType("USBDEVICE");
                            kdcDevice.setDeviceName(device.getDeviceName());
                            deviceList.add(kdcDevice);
                        }
                    }
                }
                break;
        }

        return deviceList;
    }

    /**
     * Same as the untyped form, but keeps only devices whose wrapped object is an instance of
     * clazz.
     */
    public <T extends Parcelable> ArrayList<KDCDevice<T>> GetAvailableDeviceListEx(String scanType, Class<T> clazz) {
        ArrayList<KDCDevice<T>> deviceList = new ArrayList<>();

        switch (scanType) {
            case "BondedBluetooth":
                final ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();
                for (BluetoothDevice d : devices) {
                    if (clazz.isInstance(d)) {
                        KDCDevice<T> device = new KDCDevice<>(clazz.cast(d));
                        device.setDeviceName(d.getName());
                        device.setKdcName(d.getName());
                        deviceList.add(device);
                    }
                }
                break;
            case "ScannedBluetooth":
                final ArrayList<KDCDevice<BluetoothDevice>> scannedDevices;
                synchronized (mAvailScannedDeviceList) {
                    scannedDevices = new ArrayList<>(mAvailScannedDeviceList);
                }
                for (KDCDevice<BluetoothDevice> device : scannedDevices) {
                    if (clazz.isInstance(device.GetDevice())) {
                        // The cast is unchecked; the isInstance test on the wrapped device is what
                        // keeps T accurate.
                        deviceList.add((KDCDevice<T>) device);
                    }
                }
                break;
            case "AttachedUsbDevice":
                if (Build.VERSION.SDK_INT >= 12) {
                    final Context context = _wrContext.get();
                    UsbManager usbManager = null;
                    Collection<UsbDevice> devList = new ArrayList<UsbDevice>();

                    if (context != null) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }

                    if (usbManager != null) {
                        if (usbManager.getDeviceList() != null) {
                            devList = usbManager.getDeviceList().values();
                        }
                    }

                    for (UsbDevice device : devList) {
                        if (KDCUsbConnection.isSupportedDevice(device) && clazz.isInstance(device)) {
                            KDCDevice<T> kdcDevice = new KDCDevice<>(clazz.cast(device));
                            kdcDevice.setSubType("USBDEVICE");
                            kdcDevice.setDeviceName(device.getDeviceName());
                            deviceList.add(kdcDevice);
                        }
                    }
                }
                break;
        }

        return deviceList;
    }

    /**
     * Synchronized so that other threads see the latest device.
     */
    private synchronized void setCurrentDevice(KDCDevice<?> device) {
        currentDevice = device;
    }

    private synchronized KDCDevice<?> getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Always wakes the reader before writing.
     */
    private KDCCommandResult execCommand(KDCCommand command)
    {
        return execCommand(command, true);
    }

    /**
     * Timeout is 10 s for POS readers and 3 s otherwise. A nonzero command wait time replaces it,
     * e.g. 5000 gives 5 s on either kind.
     */
    private KDCCommandResult execCommand(KDCCommand command, boolean resetConn)
    {
        long timeout;
        if(IsPOSSupported() == true)
        {
            // KPOS
            // set 10 seconds timeout
            timeout = 10 * 1000;
        }
        else
        {
            // set 3 seconds timeout
            timeout = 3 * 1000;
        }
        if (0 != command.getWaitTime()) {
            timeout = command.getWaitTime();
        }

        boolean woke = true;
        if(resetConn) {
            woke = wakeupKDC();
        }

        // Cleared before writing so a reply left from an earlier command is not returned for this
        // one.
        synchronized (resultBufferLock) {
            resultBuffer = null;
        }
        changeDeviceState(States.COMMAND_STATE);
        // When the wake-up fails nothing is sent. The result then carries whatever commandState
        // holds, normally INIT, so the status is false.
        if (woke) {
            try {

                writeCommandToDevice(command.getCommandBytes(), timeout, false);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            Log.w("KDCReader", "========== Wakeup kdc failed ============");
        }

        _eventFired = false;
        KDCCommandResult commandResult = new KDCCommandResult(command);

        commandResult.setStatus(commandState == CommandState.COMMAND_SUCCESSFUL);

        synchronized (resultBufferLock) {
            commandResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }


        // The receive path returns to IDLE by itself on a terminator. Still being in COMMAND_STATE
        // means the wait ended without one, so any partial reply is discarded.
        if (deviceState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeDeviceState(States.IDLE_STATE);
        }

        return commandResult;
    }

    /**
     * Non-POS readers get an immediate result built from the current commandState and nothing is
     * sent. The wake-up result is not checked.
     */
    private KPOSCommandResult execCommand(KPOSCommand command)
    {
        KPOSCommandResult commandResult = new KPOSCommandResult(command);

        if(IsPOSSupported() == false)
        {
            commandResult.setStatus(commandState == CommandState.COMMAND_SUCCESSFUL);
            changeDeviceState(States.IDLE_STATE);
            return commandResult;
        }

        wakeupKPOS();
        changeDeviceState(States.COMMAND_STATE);

        try {

            writeCommandToDevice(command.getCommandBytes());

        } catch (IOException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }

        _eventFired = false;
        synchronized (resultBufferLock)
        {
            commandResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        commandResult.setStatus(commandState == CommandState.COMMAND_SUCCESSFUL);

        if (deviceState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeDeviceState(States.IDLE_STATE);
        }

        return commandResult;
    }

    /**
     * No wake-up is sent and the timeout is fixed at 10 s. The write passes false as the
     * connection's second argument.
     */
    private KPOSCommandResult execDownloadCommand(KPOSCommand command)
    {
        KPOSCommandResult commandResult = new KPOSCommandResult(command);

        if(IsPOSSupported() == false)
        {
            commandResult.setStatus(commandState == CommandState.COMMAND_SUCCESSFUL);
            changeDeviceState(States.IDLE_STATE);
            return commandResult;
        }

        try {

            writeCommandToDevice(command.getCommandBytes(), 10 * 1000, true);

        } catch (IOException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (resultBufferLock) {
                resultBuffer = null;
            }
        }

        _eventFired = false;
        synchronized (resultBufferLock)
        {
            commandResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        commandResult.setStatus(commandState == CommandState.COMMAND_SUCCESSFUL);

        if (deviceState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeDeviceState(States.IDLE_STATE);
        }

        return commandResult;
    }

    /**
     * Returns false with no connection or when the reader is not activated. Returns true at once
     * when the connection needs no wake-up. Otherwise it sends wake-up bytes until one is answered
     * with '@' or the attempts run out. The device state is always IDLE afterwards.
     */
    private boolean wakeupKDC() {
        if (_connection == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            return false;
        }

        if (!_connection.isWakeupNeeded()) {
            return true;
        }

        // 3000 / 500 = 6 attempts, so roughly 3 seconds in all.
        int cmdTimeout = 3000 / RETRY_WAIT_TIME;  // number of wake-up attempts, half a second each
        // Counts the wake-up bytes the connection accepted; each may draw its own reply.
        int nConWrong = 0;
        boolean ret = false;

        rxBuffer.clear();
        changeDeviceState(States.COMMAND_STATE);

        cmdLock.lock();
        try {
            if (_connection != null && _connection.isConnected()) {
                // Five zero bytes go out once, before the first wake-up byte, and only while
                // connected.
                byte[] byteCommand = new byte[NULL_CHARACTERS_LENGTH];
                Arrays.fill(byteCommand, (byte) 0x00);
                _connection.writeCommand(byteCommand);
            }

            do {
                if (_connection != null && _connection.isConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "WakeupKDC");
                    if (_connection.writeCommand("W".getBytes())) // send wake-up byte
                        nConWrong++;
                    long startTime = System.currentTimeMillis();
                    // await releases cmdLock, which lets the receive path take it and signal.
                    boolean b = cmdCond.await(RETRY_WAIT_TIME, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdCond ret:" + b + " " + (System.currentTimeMillis() - startTime) + "ms");
                }

                if(commandState == CommandState.COMMAND_SUCCESSFUL) {
                    // consume the responses of the extra wake-up bytes sent
                    while (nConWrong > 1 && _connection.isConnected()) {
                        nConWrong--;

                        // After '@' the receive path set IDLE, so this resets commandState to
                        // INIT. If it is still INIT after 500 ms, no further reply is coming and
                        // draining stops.
                        changeDeviceState(States.COMMAND_STATE);
                        long startTime = System.currentTimeMillis();
                        boolean b = cmdCond.await(500, TimeUnit.MILLISECONDS);
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdCond ret:" + b + " " + (System.currentTimeMillis() - startTime) + "ms");
                        if (commandState == CommandState.COMMAND_INIT)
                        {
                            break;
                        }
                    }
                    ret = true;
                } else if(commandState == CommandState.COMMAND_FAILED) {
                    // After '!' the receive path set IDLE, so this resets commandState to INIT for
                    // the next attempt.
                    changeDeviceState(States.COMMAND_STATE);
                }

                cmdTimeout = cmdTimeout - 1;
            } while(_connection != null && _connection.isConnected() && cmdTimeout > 0 && ret == false);
        }
        catch(IOException e)
        {
            ret = false;
            e.printStackTrace();
        }
        catch(InterruptedException e)
        {
            ret = false;
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        catch (RemoteException e)
        {
            ret = false;
            e.printStackTrace();
        }
        catch(NullPointerException e)
        {
            ret = false;
            e.printStackTrace();
        }
        finally {
            // Any of the caught exceptions ends the wake-up as failed; the lock is still released
            // and the state still returns to IDLE.
            cmdLock.unlock();
        }

        changeDeviceState(States.IDLE_STATE);

        return ret;
    }

    /**
     * Sends three wake-up bytes 10 ms apart and waits for no reply. Returns true even when not
     * connected; any write exception returns false.
     */
    private boolean wakeupKPOS()
    {
        if (_connection == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            return false;
        }

        if (!_connection.isWakeupNeeded()) {
            return true;
        }

        for(int i = 0; i < 3; i++)
        {
            try {
                if (_connection != null && _connection.isConnected()) {
                    _connection.writeCommand("W".getBytes());

                    Thread.sleep(10);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private void writeCommandToDevice(byte[] commandBytes) throws IOException, InterruptedException, RemoteException {
        long timeout;
        if(IsPOSSupported() == true)
        {
            // KPOS
            // set 10 seconds timeout
            timeout = 10 * 1000;
        }
        else
        {
            // set 3 seconds timeout
            timeout = 3 * 1000;
        }
        writeCommandToDevice(commandBytes, timeout, false);
    }

    /**
     * Returns silently, leaving commandState untouched, when there is no connection, no bytes or
     * no link. A waitTimeOut of -1 waits with no limit.
     */
    private void writeCommandToDevice(byte[] commandBytes, long waitTimeOut, boolean kposDownloadCommand) throws IOException, InterruptedException, RemoteException
    {
        if (_connection == null || commandBytes == null || !_connection.isConnected()) {
            return;
        }

        if(IsPOSSupported() == false)
        {
            // if cmd timeout happen, command will not be represented with break command.
            // however, response will be received. This will make mismatch in next command sequence.
            // so clear buffer when punch off to prevent mismatch in next sequence.
            rxBuffer.clear();
        }

        boolean ret = false;
        if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for(int i=0;i<commandBytes.length;i++)
            {
                String dbgStr = String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]);
                Log.d("KDCReader", dbgStr);
            }
        }

        // ensure the reader is activated
        if (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            // The caller reads this as a failed result without anything having been written.
            changeCommandState(CommandState.COMMAND_FAILED);
            return;
        }

        cmdLock.lock();
        try
        {
            changeDeviceState(States.COMMAND_STATE);

            // Both counters start from zero for every command.
            _lengthOfMessage = 0;
            _numberOfTries = 0;

            boolean wr = false;
            if(kposDownloadCommand == true) {
                wr = _connection.writeCommand(commandBytes, false);
            }
            else {
                wr = _connection.writeCommand(commandBytes);
            }

            if (wr) {
                if (waitTimeOut == -1) {
                    // Wait forever
                    cmdCond.await();
                    // Any signal counts as an answer; whether it was '@' or '!' is left in
                    // commandState.
                    ret = true;
                } else {
                    // Wait for the response up to the timeout
                    long startTime = System.currentTimeMillis();
                    ret = cmdCond.await(waitTimeOut, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - startTime) + "ms");
                }
            }
        }
        finally
        {
            // A rejected write, a timeout or an exception marks the command failed. A signalled
            // wait keeps the state set by the receive path, which can itself be FAILED.
            if (!ret)
                changeCommandState(CommandState.COMMAND_FAILED);
            cmdLock.unlock();
        }

        if (commandState == CommandState.COMMAND_FAILED) {
            Log.w("KDCReader", "========== Command failed ============");
        }
    }

    /**
     * Writes without waiting for a reply and without entering COMMAND_STATE. With waitRdy, the
     * reader is woken first and stale input cleared. Write errors are only logged.
     */
    private void execCommandNoWait(KDCCommand command, boolean waitRdy)
    {
        byte[] commandBytes = command.getCommandBytes();

        if(waitRdy == true)
        {
            wakeupKDC();
            rxBuffer.clear();
        }

        if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for(int i=0;i<commandBytes.length;i++)
            {
                String dbgStr = String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]);
                Log.d("KDCReader", dbgStr);
            }
        }

        try
        {
            // ensure the reader is activated and there is a connection
            if (settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) && _connection!=null) {
                _connection.writeCommand(commandBytes);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Same flow as execCommand, but sends the command without its terminator and always wakes the
     * reader first. IO and remote errors only clear the buffer, with no log.
     */
    private KDCCommandResult execCommandWoTerminator(KDCCommand command)
    {
        wakeupKDC();
        synchronized (resultBufferLock) {
            resultBuffer = null;
        }

        // Prepare the device
        rxBuffer.clear();
        changeDeviceState(States.COMMAND_STATE);

        // Write the command and wait for a response command result
        try
        {
            if (0 != command.getWaitTime()) {
                writeCommandToDevice(command.getCommandWoTerminator(), command.getWaitTime(), false);
            } else {
                writeCommandToDevice(command.getCommandWoTerminator());
            }
        }
        catch (IOException e) {
            rxBuffer.clear();
        } catch (RemoteException e) {
            rxBuffer.clear();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            rxBuffer.clear();
        }

        // Reset some data here also for the case when we aren't waiting forever
        _eventFired = false;

        // Return the command result

        KDCCommandResult commandResult = new KDCCommandResult(command);

        commandResult.setStatus( commandState == CommandState.COMMAND_SUCCESSFUL );

        synchronized (resultBufferLock) {
            commandResult.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        if (deviceState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeDeviceState(States.IDLE_STATE);
        }

        return commandResult;
    }

    /**
     * Entering COMMAND_STATE from another state resets commandState to INIT. Calling it while
     * already in COMMAND_STATE leaves the previous result in place. The wake-up and command loops
     * rely on this reset to tell a new reply from an old one.
     */
    private void changeDeviceState(States newState)
    {
        // Only do this stuff if the state is changing
        if (newState != deviceState)
        {
            // Change the device state
            deviceState = newState;

            // If the new state is 'Command State' then set the command state
            // to command initialization
            if (newState == States.COMMAND_STATE)
            {
                changeCommandState(CommandState.COMMAND_INIT);
            }
        }
    }

    private void changeCommandState(CommandState newState)
    {
        // Change only if the state is changing
        if (commandState != newState)
            commandState = newState;
    }
    // endregion

    // region Presentation - Callback to handle received KDC-data and switch in internal state-machine

    private void handleReceivedKDCData(byte[] readedData, int originalLength)
    {
        _numberOfTries = 0;

        for (int i = 0; originalLength > i; i++)
        {
            byte readed = readedData[i];
            rxBuffer.put(readed);

            if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ))
            {
                String dbgStr = String.format("Received: [" + deviceState + "][%d][%d:0x%x]", rxBuffer.size(), readed, readed);
                Log.d("KDCReader", dbgStr);
            }

            switch (deviceState)
            {
                // The terminator counts only as the last byte of this chunk; an '@' or '!' earlier
                // in the chunk is kept as reply data.
                case COMMAND_STATE:
                    // '@' as the last byte ends a successful command, '!' a failed one
                    if ((readed == '!' || readed == '@') && originalLength == i + 1)
                    {
                        // Only a complete wedge packet gets here: a header byte, a three-byte
                        // big-endian length and len + 2 bytes in all. It is a scan that arrived
                        // during the command, not a reply, so it is dropped and the waiter is not
                        // signalled; the command keeps waiting or times out. Example: 0xAA 00 00
                        // 05 is dropped once the buffer holds 7 or more bytes.
                        if (rxBuffer.size() > 4) {
                            byte ack = rxBuffer.get(0);
                            if (ack == (byte) 0xAA || ack == 3 || ack == 7) {
                                int len = rxBuffer.get(1) & 0xff;
                                len = len << 8;
                                len |= rxBuffer.get(2) & 0xff;
                                len = len << 8;
                                len |= rxBuffer.get(3) & 0xff;
                                if (len + 2 <= rxBuffer.size()) {
                                    Log.w("KDCReader", "discard " + rxBuffer.size() + " " + len);
                                    rxBuffer.clear();
                                    break;
                                }
                            }
                        }

                        changeDeviceState(States.IDLE_STATE);

                        // Check whether the command was successful or not
                        if (readed == '@')
                            changeCommandState(CommandState.COMMAND_SUCCESSFUL);
                        else
                            changeCommandState(CommandState.COMMAND_FAILED);

                        // Get the response data from the command

                        synchronized (resultBufferLock) {
                            // A buffer holding only the terminator gives a null result, not an
                            // empty one.
                            if (rxBuffer.size() > 1)
                                resultBuffer = rxBuffer.get(0, rxBuffer.size() - 1);
                            else
                                resultBuffer = null;
                        }

                        rxBuffer.clear();

                        // Finally notify the waiting command that it has completed

                        cmdLock.lock();
                        try {
                            cmdCond.signalAll();
                        } finally {
                            cmdLock.unlock();
                        }
                    }
                    break;

                // The header byte was already put into rxBuffer, so in WEDGE_STATE index 0 is the
                // header and indices 1 to 3 are the length.
                case IDLE_STATE:
                    // an idle state is the normal mode of barcode scanning
                    if (readed == _NFC_PACKET_DATA_INDICATOR || readed == _PACKET_DATA_INDICATOR || readed == _UHF_PACKET_LIST_INDICATOR)
                    {
                        // a packet header starts the wedge mode
                        changeDeviceState(States.WEDGE_STATE);

                        // set the packet type for this transaction
                        _packetInfo.initPacketInfo(readed);
                    }
                    else
                    {
                        // dump the current data being read to clear the RX buffer
                        rxBuffer.clear();
                        if(bIsSoftwareTrigger)
                        {
                            // With a software trigger, a lone '!' (0x21) while idle is reported as
                            // a no-read.
                            if(readed == ACK_FAILED_BYTE)
                            {
                                // this will generate no barcode read
                                GenerateNoBarcodeReadEvent();
                                Log.w("KDCReader", "===== Invalid input =====");
                            }
                        }
                    }

                    break;

                case WEDGE_STATE:
                    // This check just verifies that the packet is valid
                    if (_packetInfo.isPacket())
                    {
                        // At four bytes the header and the 24-bit big-endian length are complete.
                        // Example: 0xAA 0x00 0x01 0x02 gives a length of 258.
                        if(rxBuffer.size() == 4){
                            int length = (rxBuffer.get(1) & 0xff) << 16 | (rxBuffer.get(2) & 0xff) << 8 | rxBuffer.get(3) & 0xff;
                            _packetInfo.setLength(length);
                        }
                        if (_packetInfo.getLength() > 0) {
                            // The data is built once length + 1 bytes have arrived and delivered
                            // one byte later, so a packet spans length + 2 bytes. Bytes are added
                            // one at a time, so the size always passes length + 1 before reaching
                            // length + 2.
                            if(rxBuffer.size() == _packetInfo.getLength() + 1) {
                                _wedgedData = createWedgeData();
                            }
                            else if (rxBuffer.size() >= _packetInfo.getLength() + 2) {
                                if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
                                    if (rxBuffer.size() > _packetInfo.getLength() + 2) {
                                        Log.w("KDCReader", "===== drop extra data: " + (rxBuffer.size() - (_packetInfo.getLength() + 2)));
                                    }
                                }

                                // dump the data that was read in
                                rxBuffer.clear();

                                // Send back the wedge data that was read in
                                // and change the state back to idle
                                onDeviceDataReceived(_wedgedData);
                                changeDeviceState(States.IDLE_STATE);
                            }
                        }
                    }

                    break;
            }
        }
    }

    // endregion
    // endregion

    //===================================================================================

    //-----------------------------------------------------------------------------------
    //
    //                  KDC FUNCTIONS
    //
    //-----------------------------------------------------------------------------------
    /**
     * Assemble POS packets (STX, 'S'/'E', 2-byte length, payload, CRC16) from received bytes
     * and dispatch them as command responses or POS data.
     */
    private void handleReceivedPOSData(byte[] bytes, int length) {
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
            for (int i = 0; i < length; i++) {
                Log.d("KDCReader", "Received: " + String.format("[%d][%d:%x]", i, bytes[i], bytes[i]));
            }
            Log.d("KDCReader", String.format("[State: " + deviceState + "][Length: %d]", length));
        }

        // Any received bytes reset the retry counter, even bytes that are later discarded.
        _numberOfTries = 0;
        int index = 0;

        while (length > index) {
            int size = rxBuffer.size();

            if (size == 0) {
                // '@' is recognised only as the first byte of a packet and only while the
                // connection-confirm stage is active. The stage ends on the first '@' seen.
                if (_isConnectionConfirmStage && bytes[index] == 64) { // '@'
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Connection confirmed");
                    _isConnectionConfirmStage = false;
                    rxBuffer.clear();
                }
                else if (bytes[index] != 2) { // STX
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader",
                            String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", bytes[index], bytes[index]));
                    rxBuffer.clear();
                }
                else {
                    rxBuffer.put(bytes[index]);
                }
                index++;
            }
            else if (size == 1) {
                // Byte 1 must be 'S' (command response) or 'E' (data). Anything else discards the
                // STX already buffered.
                if (bytes[index] != 83 && bytes[index] != 69) { // 'S', 'E'
                    Log.w("KDCReader",
                            String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", bytes[index], bytes[index]));
                    rxBuffer.clear();
                }
                else {
                    rxBuffer.put(bytes[index]);
                }
                index++;
            }
            else if (size == 2) {
                rxBuffer.put(bytes[index]);
                index++;
            }
            else if (size == 3) {
                byte[] lengthField = new byte[2];
                rxBuffer.put(bytes[index]);
                index++;
                lengthField[0] = rxBuffer.get(2);
                lengthField[1] = rxBuffer.get(3);
                // The 4th byte completes the header, and bytes 2 and 3 give _lengthOfMessage. That
                // value is compared with the whole buffered packet, header included. For example,
                // a field value of 10 means 6 payload and CRC bytes follow the 4 header bytes.
                _lengthOfMessage = KDCConverter.ToInt(lengthField);
            }
            else {
                // Takes only what is still missing from the current packet. With _lengthOfMessage
                // 10, 4 bytes buffered and 20 bytes left in this chunk, num is 6, and the other 14
                // bytes start the next packet in the same loop. If the chunk holds only 3 bytes,
                // the packet continues on the next call, because rxBuffer and _lengthOfMessage
                // persist between calls.
                int num = Math.min(length - index, _lengthOfMessage - rxBuffer.size());
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader",
                        "Index: " + index + " lenOfMessage: " + _lengthOfMessage + " rxBuffer.size(): "
                        + rxBuffer.size() + " num: " + num);

                if (num > 0) {
                    rxBuffer.put(bytes, index, rxBuffer.size(), num);
                    index += num;
                }
                else {
                    // num is 0 or negative only when the length field is not larger than the
                    // buffered header, for example 2. One input byte is skipped so the loop still
                    // advances, and the size check below then resets the buffer.
                    index++;
                }

                if (rxBuffer.size() == _lengthOfMessage) {
                    // A packet failing its CRC is dropped whole. The continue keeps parsing the
                    // remaining bytes as the start of a new packet.
                    if (!rxBuffer.isCRC16Valid()) {
                        rxBuffer.clear();
                        _lengthOfMessage = 0;
                        continue;
                    }

                    if (deviceState == States.COMMAND_STATE) {
                        if (rxBuffer.get(1) == 83) {
                            // command response
                            changeDeviceState(States.IDLE_STATE);
                            changeCommandState(CommandState.COMMAND_SUCCESSFUL);
                            synchronized (resultBufferLock) {
                                resultBuffer = rxBuffer.get(0, _lengthOfMessage);
                            }
                            rxBuffer.clear();
                            _lengthOfMessage = 0;

                            // signalAll requires holding cmdLock. Without it, Condition throws
                            // IllegalMonitorStateException.
                            cmdLock.lock();
                            try {
                                cmdCond.signalAll();
                            }
                            finally {
                                cmdLock.unlock();
                            }
                            continue;
                        }

                        // In command state, an 'E' packet is not the awaited response. It is still
                        // delivered as device data, and the command keeps waiting.
                        byte[] data = rxBuffer.get(0, rxBuffer.size());
                        rxBuffer.clear();
                        _lengthOfMessage = 0;
                        onDeviceDataReceived(new KPOSData(data, data.length));
                        continue;
                    }

                    if (deviceState == States.IDLE_STATE) {
                        // An 'S' response with no command pending is discarded.
                        if (rxBuffer.get(1) == 83) {
                            Log.w("KDCReader", "Response message is not acceptable in the idle state.");
                            rxBuffer.clear();
                            _lengthOfMessage = 0;
                            continue;
                        }

                        byte[] data = rxBuffer.get(0, rxBuffer.size());
                        rxBuffer.clear();
                        _lengthOfMessage = 0;
                        onDeviceDataReceived(new KPOSData(data, data.length));
                        continue;
                    }

                    // Complete packets arriving in any other state, such as WEDGE_STATE, are
                    // discarded.
                    rxBuffer.clear();
                    _lengthOfMessage = 0;
                    Log.w("KDCReader", "This received data cannot be processed in [" + deviceState + "].");
                }
                else if (rxBuffer.size() > _lengthOfMessage) {
                    Log.e("KDCReader", "_rxBufferPtr can't be larger than lengthOfMessage. reset.");
                    rxBuffer.clear();
                    _lengthOfMessage = 0;
                }
            }
        }
    }

    /**
     * Connect to the device and block until the connection attempt finishes.
     */
    private boolean connectSync(KDCDevice<?> device) {
        if (_connection == null) {
            Log.i("KDCReader", "connection is null");
            return false;
        }

        synchronized (this) {
            // Stops any previous link and drops the cached device info, so configureKDCReader
            // reads the info again from the new device.
            _connection.stop(true);
            _connection.setCachedKDCDeviceInfo(null);
            _disconnectByUser = false;
            selectConnectionMode(device);

            boolean started = false;
            connLock.lock();
            try {
                started = _connection.connect(device);
            } finally {
                if (!started) {
                    connLock.unlock();
                }
            }
            if (!started) {
                return false;
            }
        }

        // woken up when the connection state changes or on disconnect; connLock is held since
        // before connect, so no signal can arrive before the wait starts
        try {
            // Waits without a timeout. It returns when the connection state changes or when
            // disconnect(..., true) signals connCond.
            connCond.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so the Connect and ConnectEx loops see isInterrupted()
            // and stop trying further devices.
            Thread.currentThread().interrupt();
        }
        finally {
            connLock.unlock();
        }

        // Read once into a local, because _connection may be changed by another thread while this
        // one waits.
        KDCConnection connection = _connection;
        return connection != null && connection.isConnected();
    }

    private void connect(KDCDevice<?> device, boolean ignoreConnectionStatus) {
        // Passes unlock=false, so a thread blocked in connectSync is not woken and the USB action
        // thread is not interrupted. This still sleeps 500 or 1000 before connecting.
        disconnect(ignoreConnectionStatus, false);

        synchronized (this) {
            _disconnectByUser = false;

            selectConnectionMode(device);
            setCurrentDevice(device);

            if (_connection != null) {
                _connection.connect(device);
            }
        }
    }

    public boolean Connect() {
        ArrayList<BluetoothDevice> list = GetAvailableDeviceList();
        try {
            KDCDevice<BluetoothDevice> dev;
            for (BluetoothDevice btDevice : list) {
                // getType() exists only from API 18. On older versions every device is treated as
                // CLASSIC. DUAL devices are connected as SMART.
                boolean isBLE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        && (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL));

                dev = new KDCDevice<>("BLUETOOTH", isBLE ? "SMART" : "CLASSIC", btDevice);
                dev.setDeviceName(btDevice.getName());
                dev.setKdcName(btDevice.getName());

                setCurrentDevice(dev);

                if (connectSync(getCurrentDevice())) {
                    return true;
                }
                else if (_disconnectByUser || Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean Connect(KDCDevice<? extends BluetoothDevice> kdcDevice) {
        BluetoothDevice device = null;

        if (kdcDevice != null) {
            device = kdcDevice.GetDevice();

            return Connect(device);
        }

        return false;
    }

    public boolean Connect(BluetoothDevice btDevice) {
        // Disconnects first, even when btDevice is null.
        Disconnect();

        if (btDevice == null) {
            return false;
        }

        boolean isBLE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL));

        KDCDevice<BluetoothDevice> dev;
        dev = new KDCDevice<>("BLUETOOTH", isBLE ? "SMART" : "CLASSIC", btDevice);
        dev.setDeviceName(btDevice.getName());
        dev.setKdcName(btDevice.getName());

        boolean result = false;
        synchronized (this) {
            _disconnectByUser = false;

            setCurrentDevice(dev);
            selectConnectionMode(dev);

            if (_connection != null) {
                result = _connection.connect(getCurrentDevice());
            }
        }

        // Returns what _connection.connect returned, or false when there is no connection object.
        return result;
    }


    private boolean hasUsbPermission(KDCDevice<?> device) {
        // The USB host permission API is used only from API 12. Below that, permission is always
        // reported as missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return false;
        }
        boolean result = false;
        Context context = _wrContext.get();
        UsbDevice usbDevice = null;

        try {
            // A wrapped device that is not a UsbDevice counts as having no permission. So does a
            // missing Context.
            usbDevice = (UsbDevice) device.GetDevice();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }

        if (context != null && usbDevice != null) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            result = manager.hasPermission(usbDevice);
        }

        return result;
    }

    void handleUsbStatusChanged(boolean isUsbAttached) {
        // Only the newest UsbActionThread is referenced. An interrupted older thread may still be
        // finishing.
        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }

        usbActionThread = new UsbActionThread(this, isUsbAttached);
        usbActionThread.start();
    }

    public boolean ConnectEx() {
        ArrayList<KDCDevice<?>> usbList;
        usbList = GetAvailableDeviceListEx("AttachedUsbDevice");
        for (KDCDevice<?> device : usbList) {
            // The first USB device without permission reports error 62464 and ends the whole
            // search, so bonded Bluetooth devices are not tried.
            if (!hasUsbPermission(device)) {
                if (kdcErrorListener != null) {
                    kdcErrorListener.ErrorReceived(device, 62464);
                }

                return false;
            }
            else {
                boolean result = connectSync(device);
                if (result) {
                    return result;
                }
                else if (_disconnectByUser || Thread.currentThread().isInterrupted()) {
                    return false;
                }
            }
        }

        ArrayList<KDCDevice<?>> btList;
        btList = GetAvailableDeviceListEx("BondedBluetooth");
        for (KDCDevice<?> device : btList) {
            boolean result = connectSync(device);
            if (result) {
                return result;
            }
            else if (_disconnectByUser || Thread.currentThread().isInterrupted()) {
                return false;
            }
        }

        return false;
    }

    public boolean ConnectEx(KDCDevice<?> kdcDevice) {
        Disconnect();
        if (kdcDevice == null) {
            return false;
        }

        synchronized (this) {
            _disconnectByUser = false;
        }

        // Permission is checked only for the "USBDEVICE" subtype.
        if (kdcDevice.GetSubType().equals("USBDEVICE")) {
            if (!hasUsbPermission(kdcDevice)) {
                if (kdcErrorListener != null) {
                    kdcErrorListener.ErrorReceived(kdcDevice, 62464);
                }

                return false;
            }
        }

        boolean result = false;
        synchronized (this) {
            selectConnectionMode(kdcDevice);
            setCurrentDevice(kdcDevice);

            if (_connection != null) {
                result = _connection.connect(kdcDevice);
            }
        }

        return result;
    }

    /**
     * Wait for an incoming connection. In auto connection mode, the mode falls back to
     * Bluetooth Classic unless EZVSP is selected.
     */
    public void Listen() {
        Disconnect();

        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
                SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
            }
        }

        synchronized (this) {
            // Clears the current device, because the peer is unknown until a device connects in.
            setCurrentDevice(new KDCDevice<>()); // reset current KDC device with empty
            _disconnectByUser = false; // reset flag

            if (_connection != null) {
                _connection.start();
            }
        }
    }

    /**
     * Function: ConfigureKDCReader
     * Description: Get essential information from the reader and set up initial information before use
     * Returns: true - Ready to function with initialized reader.
     * false - Reader has failed to initialize, please check if the reader operates and try again.
     */
    private boolean configureKDCReader(KDCConnection connection) {
        final int MAX_RETRIES = 4;
        boolean configured = false;

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "ConfigureKDCReader");

        rxBuffer.clear();

        if (_connection != null) {
            // A cached info with a known model skips all device queries. An UNKNOWN cached model
            // is discarded and queried again.
            if ((_kdcDeviceInfo = _connection.getCachedKDCDeviceInfo()) != null) {
                if (_kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.ModelConfig.UNKNOWN) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");

                    configured = true;
                    return configured;
                }
                else {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
                    _connection.setCachedKDCDeviceInfo(null);
                }
            }
        }

        /* request the serial number up to MAX_RETRIES times */
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");
        {
            int tries = MAX_RETRIES;
            boolean isMDC = false;

            // Runs at most MAX_RETRIES times: tries goes 4, 3, 2, 1, and the do-while exits when
            // --tries reaches 0. A null serial number or an UNKNOWN model uses up one try.
            do {
                // Checked on every try, because losing the connection or the ACTIVATED setting
                // ends configuration with false immediately.
                if (!connection.isConnected() || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
                    Log.i("KDCReader", "isConnected: " + IsConnected() + " " + connection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
                    return false;
                }

                String strSerialNumber = getSerialNumber();
                if(Thread.currentThread().isInterrupted()) {
                    return false;
                }

                if (strSerialNumber != null) {
                    _kdcDeviceInfo = new KDCDeviceInfo(strSerialNumber);
                    if (_kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.ModelConfig.UNKNOWN) {
                        // Request SerialNumber again for unknown devices.
                        Log.e("KDCReader", "Detected as unknown device");
                        _kdcDeviceInfo = null;
                    }
                    else {
                        break;
                    }
                }
            } while (--tries > 0);


            if(_kdcDeviceInfo != null) {
                if (_kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.ModelConfig.UNKNOWN) {
                    isMDC = true;
                }
            }

            if (isMDC) {
                if (IsPOSSupported()) {
                    Log.i("KDCReader", "POS device");
                }
                else {
                    Log.i("KDCReader", "Non POS device");

                    // Each command below can block, so the link is re-checked before each one. A
                    // drop mid-way then returns false instead of sending to a closed connection.
                    if (!connection.isConnected()) {
                        return false;
                    }
                    String fwver = getFirmwareVersion();
                    if (_kdcDeviceInfo != null) {
                        _kdcDeviceInfo.setFirmwareVersion(fwver);
                    }

                    if (!connection.isConnected()) {
                        return false;
                    }
                    SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);

                    if (_kdcDeviceInfo != null) {
                        /* If it was MSR, set data type to PACKET */
                        if (_kdcDeviceInfo.IsMSR()) {
                            if (!connection.isConnected()) {
                                return false;
                            }
                            SetMSRDataType(KDCConstants.MSRDataType.PACKET);
                        }

                        _kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);

                        if (_kdcDeviceInfo.IsNFC()) {
                            if (!connection.isConnected()) {
                                return false;
                            }
                            EnableNFCUIDOnly(true);
                        }

                        if (_kdcDeviceInfo.IsUHF()) {
                            if (!connection.isConnected()) {
                                return false;
                            }
                            boolean result = IsUHFModuleAttached();
                            _kdcDeviceInfo.setUHFAttached(result);
                        }
                    }

                    Log.i("KDCReader", "Non POS device init done");
                }

                /* Get Bluetooth name and address with firmware if bluetooth device */
                if (_kdcDeviceInfo != null) {
                    if (_kdcDeviceInfo.IsBluetooth()) {
                        boolean noError = false;

                        try {
                            KDCDevice<?> curDevice = getCurrentDevice();

                            if (curDevice != null) {
                                if (curDevice.GetType().equals("BLUETOOTH")) {
                                    BluetoothDevice btDevice = (BluetoothDevice) curDevice.GetDevice();
                                    _kdcDeviceInfo.setBluetoothName(btDevice.getName());
                                    _kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());

                                    if (!IsPOSSupported()) {
                                        if (!connection.isConnected()) {
                                            return false;
                                        }
                                        String btfwver = GetBluetoothFirmwareVersion();
                                        _kdcDeviceInfo.setBluetoothFirmware(btfwver);
                                    }

                                    noError = true;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Any failure here, including a cast error or a device that is not
                        // "BLUETOOTH", leaves empty strings rather than null in the Bluetooth
                        // fields.
                        if (!noError) {
                            _kdcDeviceInfo.setBluetoothName("");
                            _kdcDeviceInfo.setBluetoothAddress("");
                            if (!IsPOSSupported()) {
                                _kdcDeviceInfo.setBluetoothFirmware("");
                            }
                        }
                    }
                }

                // configured becomes true only when a known model was read. Only then is the info
                // cached on the connection.
                configured = true;
            }
        }

        if (configured) {
            if (_connection != null) {
                _connection.setCachedKDCDeviceInfo(_kdcDeviceInfo);
            }
        }

        return configured;
    }


    /**
     * Check if the reader is connected or not
     *
     * @return Connection status
     */
    public boolean IsConnected() {
        KDCConnection connection = _connection;
        return connection != null && connection.isConnected();
    }

    /**
     * Disconnect from the reader
     */
    public void Disconnect() {
        disconnect(false, true);
    }

    private void disconnect(boolean ignoreConnectionStatus, boolean unlock) {
        long interval = 500;

        synchronized (this) {
            // Set before the sleep so that connect loops checking _disconnectByUser stop trying
            // further devices.
            _disconnectByUser = true;

            if (_connection != null) {
                if (ignoreConnectionStatus || _connection.isConnected()) {
                    // The wait is 1000 when a live or forced connection was stopped, otherwise
                    // 500.
                    interval = 1000;
                    _connection.stop(true);
                    _connection.setCachedKDCDeviceInfo(null); // clear cached device info.
                }
            }
        }

        try {
            Thread.sleep(interval);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        _kdcDeviceInfo = null;

        // Wakes any connectSync waiter, which then re-checks isConnected and normally returns
        // false.
        if (unlock) {
            if (usbActionThread != null && usbActionThread.isAlive()) {
                usbActionThread.interrupt();
            }

            connLock.lock();

            try {
                connCond.signalAll();
            }
            finally {
                connLock.unlock();
            }
        }
    }

    /**
     * Get reader's firmware version.
     *
     * @return Firmware version string
     */
    String getFirmwareVersion() {
        KDCCommandResult result = execCommand(new KDCCommand("V"));

        // Returns the result text whatever the command status.
        return result.getResult();
    }

    /**
     * Get reader's model name and serial number.
     *
     * @return Serial number string, or null if the command failed
     */
    String getSerialNumber() {
        String serialNumber = null;
        KDCCommandResult result = execCommand(new KDCCommand("M"));

        // A failed command yields null, which configureKDCReader counts as a failed try.
        if (result.getStatus()) {
            serialNumber = result.getResult();
        }

        return serialNumber;
    }

    /**
     * Lock a button of the reader
     *
     * @param enable if true locks button. otherwise unlocks button
     * @return Command result
     */
    public boolean EnableButtonLock(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand(enable ? "GB1" : "GB0"));

        return result.getStatus();
    }

    /**
     * Lock the scan button of the reader
     *
     * @param enable if true locks scan button. otherwise unlocks scan button
     * @return Command result
     */
    public boolean EnableScanButtonLock(boolean enable) {
        // Passes the inverse of enable, matching the 0-to-lock and 1-to-unlock values that
        // LockButtons and UnlockButtons send with "GNS".
        KDCCommandResult result = execCommand(new KDCCommand("GNS", !enable));

        return result.getStatus();
    }

    /**
     * Lock buttons of the reader with buttonlock type
     *
     * @param type Button lock type for function
     * @return Command result
     */
    public boolean LockButtons(KDCConstants.ButtonLockType type) {
        KDCCommandResult result = null;

        switch (type) {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB1"));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 0));
                break;
            case ALL_BUTTONS:
                // The "GB1" result is ignored. Only the "GNS" outcome is returned.
                execCommand(new KDCCommand("GB1"));
                result = execCommand(new KDCCommand("GNS", 0));
                break;
        }

        // A type that matches no case leaves result null.
        return result.getStatus();
    }

    /**
     * Unlock buttons of the reader with buttonlock type
     *
     * @param type Button lock type to function
     * @return Command result
     */
    public boolean UnlockButtons(KDCConstants.ButtonLockType type) {
        KDCCommandResult result = null;

        switch (type) {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB0"));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 1));
                break;
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB0"));
                result = execCommand(new KDCCommand("GNS", 1));
                break;
        }

        return result.getStatus();
    }

    /**
     * Get the battery level of the reader
     *
     * @return The battery level reported by the reader
     */
    public int GetBatteryLevel() {
        KDCCommandResult result = execCommand(new KDCCommand("B"));

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * Set RTC system time to specific time.
     *
     * @param dt Setting date
     * @return Command result
     */
    public boolean SetTime(Date dt) {
        KDCCommandResult result = execCommand(new KDCCommand("C", dt));

        return result.getStatus();
    }

    /**
     * Get RTC system time
     *
     * @return RTC system time stored on the reader
     */
    public Date GetTime() {
        KDCCommandResult result = execCommand(new KDCCommand("c"));

        byte[] rawResult = result.getRawResult();

        return KDCConverter.ToDateTime(rawResult);
    }

    /**
     * Set RTC time to current system time.
     */
    public boolean SyncSystemTime() {
        Date dt = new Date(System.currentTimeMillis());

        return SetTime(dt);
    }

    /**
     * Reset RTC time to Jan 1, 2000
     */
    @SuppressWarnings("MagicConstant")
    public boolean ResetSystemTime() {
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, so 0 is January. Milliseconds keep their value from
        // getInstance(). The time is in the default time zone.
        c.set(2000, 0, 1, 0, 0, 0);

        return SetTime(c.getTime());
    }

    /**
     * Trigger the scan button remotely.
     */
    public void SoftwareTrigger() {

        bIsSoftwareTrigger = true;
        // Sent without waiting for a response.
        execCommandNoWait(new KDCCommand("D"), true);

    }

    /**
     * Erase all data stored in the reader
     *
     * @return Command result
     */
    public boolean EraseMemory() {
        // Erase and factory reset are the only commands here with an explicit wait time. Factory
        // reset uses twice the erase value.
        KDCCommandResult result = execCommand(new KDCCommand("E").setWaitTime(30000));

        return result.getStatus();
    }

    /**
     * Erase last data stored in the reader
     *
     * @return Command result
     */
    public boolean EraseLastData() {
        KDCCommandResult result = execCommand(new KDCCommand("e"));

        return result.getStatus();
    }

    /**
     * Restore the reader to factory default settings
     *
     * @return Command result
     */
    public boolean SetFactoryDefault() {
        KDCCommandResult result = execCommand(new KDCCommand("F").setWaitTime(60000));

        return result.getStatus();
    }

    /**
     * Check how much available memory remains in the reader
     *
     * @return The available memory reported by the reader
     */
    public int GetMemoryLeft() {
        KDCCommandResult result = execCommand(new KDCCommand("GnS1"));

        return KDCConverter.ToInt32(result.getRawResult());
    }

    //===================================================================================

    /**
     * Get sleep mode timeout.
     *
     * @return The specified sleep mode timeout.
     */
    public KDCConstants.SleepTimeout GetSleepTimeout()
    {
        KDCConstants.SleepTimeout sleepTimeout = null;

        KDCCommandResult sleepTimeoutRet = execCommand(new KDCCommand("GnTG"));

        // Most getters parse getRawResult without checking status. What a failed command yields
        // depends on KDCConverter and the enum lookup.
        sleepTimeout = KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(sleepTimeoutRet.getRawResult()));

        return sleepTimeout;
    }

    /**
     * Set sleep mode timeout.
     *
     * @return Status of the requested operation.
     */
    public boolean SetSleepTimeout(KDCConstants.SleepTimeout stMil)
    {
        return execCommand(new KDCCommand("GnTS", stMil.GetValue())).getStatus();
    }

    /**
     * Get the amount of time before the screen is locked.
     *
     * @return The specified amount of time.
     */
    public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime()
    {
        KDCConstants.HIDAutoLockTime autoLockTime = null;

        KDCCommandResult autoLockTimeRet = execCommand(new KDCCommand("GHTG"));

        autoLockTime = KDCConstants.HIDAutoLockTime.GetHIDAutoLockTime(KDCConverter.ToInt32(autoLockTimeRet.getRawResult()));

        return autoLockTime;
    }


    /**
     * Set the amount of time before the screen is locked.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime ltMil)
    {
        return execCommand(new KDCCommand("GHTS", ltMil.GetValue())).getStatus();
    }

    /**
     * Get language setting for keyboard emulation in HID mode.
     *
     * @return The requested language setting.
     */
    public KDCConstants.HIDKeyboard GetHIDKeyboard()
    {
        KDCConstants.HIDKeyboard hidKeyboard = null;

        KDCCommandResult hidKeyboardRet = execCommand(new KDCCommand("GHKG"));

        hidKeyboard = KDCConstants.HIDKeyboard.GetHIDKeyboard(KDCConverter.ToInt32(hidKeyboardRet.getRawResult()));

        return hidKeyboard;
    }

    /**
     * Set language setting for keyboard emulation in HID mode.
     *
     * @param kbd The requested language setting.
     * @return Status of the requested operation.
     */
    public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard kbd)
    {
        return execCommand(new KDCCommand("GHKS", kbd.GetValue())).getStatus();
    }

    /**
     * Get the delay between keyboard initialization and data transmission.
     *
     * @return The specified delay.
     */
    public KDCConstants.HIDInitialDelay GetHIDInitialDelay()
    {
        KDCConstants.HIDInitialDelay initialDelay = null;

        KDCCommandResult initialDelayRet = execCommand(new KDCCommand("GndBG"));

        initialDelay = KDCConstants.HIDInitialDelay.GetHIDInitialDelay(KDCConverter.ToInt32(initialDelayRet.getRawResult()));

        return initialDelay;
    }

    /**
     * Set the delay between keyboard initialization and data transmission.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay dltMil)
    {
        return execCommand(new KDCCommand("GndBS", dltMil.GetValue())).getStatus();
    }

    /**
     * Get the delay between key pressed emulations.
     *
     * @return The specified delay.
     */
    public KDCConstants.HIDInterDelay GetHIDInterDelay()
    {
        KDCConstants.HIDInterDelay interDelay = null;

        KDCCommandResult interDelayRet = execCommand(new KDCCommand("GndCG"));

        interDelay = KDCConstants.HIDInterDelay.GetHIDInterDelay(KDCConverter.ToInt32(interDelayRet.getRawResult()));

        return interDelay;
    }

    /**
     * Set the delay between key pressed emulations.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay dltMil)
    {
        return execCommand(new KDCCommand("GndCS", dltMil.GetValue())).getStatus();
    }


    /**
     * Prepend control character to data transfered via keyboard emulation for extra packet protocol requirements.
     *
     * @return The specified control character.
     */
    public KDCConstants.HIDControlCharacter GetHIDControlCharacter()
    {
        KDCConstants.HIDControlCharacter controlChar = null;

        KDCCommandResult controlCharRet = execCommand(new KDCCommand("GnCG"));

        controlChar = KDCConstants.HIDControlCharacter.GetHIDControlCharacter(KDCConverter.ToInt32(controlCharRet.getRawResult()));

        return controlChar;
    }

    /**
     * Prepend control character to data transfered via keyboard emulation for extra packet protocol requirements.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter chrTyp)
    {
        // Sends the enum's ordinal, not GetValue() as the HID getters and setters above do.
        // Reordering the HIDControlCharacter constants changes what the device receives.
        return execCommand(new KDCCommand("GnCS", chrTyp.ordinal())).getStatus();
    }
    /**
     * Show/hide a small indicator on the screen when the device is connected to another device.
     *
     * @param bEnable [in] (bool) TRUE (indicator shown) / FALSE (indicator hidden)
     * @return Status of the requested operation.
     */
    public boolean EnableDisplayConnectionStatus(boolean bEnable)
    {
        return execCommand(new KDCCommand("GC", bEnable)).getStatus();
    }

    /**
     * Show/hide a small indicator on the screen when the device is connected to another device.
     *
     * @return TRUE (indicator ON) / FALSE (indicator OFF)
     * @see EnableDisplayConnectionStatus
     */
    public boolean IsDisplayConnectionStatusEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GC2"));
        // This getter passes the character '1' to ToBoolean, while most others use the
        // single-argument form. Keep the form that matches this command's reply.
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult(), '1');
        return bEnable;
    }

    /**
     * Lock/unlock the changes on date and time.
     *
     * @param bEnable [in] (bool) TRUE (setting lock) / FALSE (setting unlock)
     * @return Status of the requested operation.
     */
    public boolean LockDateTimeSetting(boolean bEnable)
    {
        return execCommand(new KDCCommand("GD", bEnable)).getStatus();
    }

    /**
     * Get current operation mode.
     *
     * @return current operation mode
     */
    public KDCConstants.OperationMode GetKDCMode()
    {
        KDCConstants.OperationMode mode = null;

        KDCCommandResult kdcModeRet = execCommand(new KDCCommand("GKG"));

        mode = KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(kdcModeRet.getRawResult()));

        return mode;
    }

    /**
     * Set operation mode of KDC device.
     *
     * @param mode [in] (KDC_MODE) operational mode of KDC device
     * @return Status of the requested operation.
     */
    public boolean SetKDCMode(KDCConstants.OperationMode mode)
    {
        return execCommand(new KDCCommand("GKS", mode.GetMode())).getStatus();
    }

    /**
     * Get the menu barcode reading enabled / disabled state.
     *
     * @return TRUE (menu barcode reading allowed) / FALSE (menu barcode reading disabled)
     */
    public boolean IsMenuBarcodeStateEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GnBG"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;

    }

    /**
     * Enable/disable menu barcode reading.
     *
     * @param bEnable [in] (bool) TRUE (menu barcode reading enabled) / FALSE (menu barcode reading disabled) [default: TRUE]
     * @return Status of the requested operation.
     */
    public boolean EnableMenuBarcodeState(boolean bEnable)
    {
        return execCommand(new KDCCommand("GnBS", bEnable)).getStatus();
    }

    /**
     * Get the current flash memory storage size used for storing operation results and system logs.
     *
     * @return (int) current memory size of DB
     */
    public int GetCurrentDBMemorySize()
    {
        int dbSize;

        KDCCommandResult dbSizeRet = execCommand(new KDCCommand("GFM"));
        dbSize = KDCConverter.ToInt32(dbSizeRet.getRawResult());
        return dbSize;

    }

    /**
     * Set enable/disable state of Enter key function of numeric keypad of KDC devices used in keyboard mode.
     *
     * @param bEnable [in] TRUE (send after inputting a number) / FALSE (send when pressing Enter key) [default : TRUE]
     * @return Status of the requested operation.
     */
    public boolean EnableEnterKeyFunction(boolean bEnable)
    {
        return execCommand(new KDCCommand("GESE", bEnable)).getStatus();
    }

    /**
     * Returns enable/disable state of Enter key function of numeric keypad of KDC devices used in keyboard mode.
     *
     * @return TRUE (send after inputting a number) / FALSE (send when pressing Enter key)
     */
    public boolean IsEnterKeyFunctionEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GEGE"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;
    }

    /**
     * Set Shift and Option keys are sent as separate key code or as a single key code.
     *
     * @param bEnable [in] TRUE (Shift and Option keys <b>NOT</b> as separate key stroke) / FALSE (Shift and Option Key as separate key stroke) [default: TRUE]
     * @return Status of the requested operation.
     */
    public boolean EnableExtendKeypad(boolean bEnable)
    {
        return execCommand(new KDCCommand("GESX", bEnable)).getStatus();
    }


    /**
     * Returns if Shift and Option keys according to HID spec establishes.
     *
     * @return TRUE (Shift and Option keys <b>NOT</b> as separate key stroke) / FALSE (Shift and Option key as separate key stroke)
     */
    public boolean IsExtendKeypadEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GEGX"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;
    }

    /**
     * Set KDC51XA to disable "KEY PRESS" input from CP2110.
     *
     * @param bEnable [in] TRUE (KDC51XA REJECTS keypress from CP2110) / FALSE (KDC51XA accepts keypress from CP2110)
     * @return Status of the requested operation.
     */
    public boolean EnableKeypad(boolean bEnable)
    {
        return execCommand(new KDCCommand("GkNS", bEnable)).getStatus();
    }


    /**
     * This function returns if KDC51XA is set to disable "KEY PRESS" input from CP2110.
     *
     * @return TRUE (KDC51XA REJECTS keypress from CP2110) / FALSE (KDC51XA accepts keypress from CP2110)
     */
    public boolean IsKeypadEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GkNG"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;
    }


    /**
     * Enable or disable MFi mode for iOS or pair the CP2110 to Android device.
     * <p>
     * MFi mode for iOS refers to the variable of auto-power-on for iOS system.
     *
     * @param bEnable [in] TRUE (auto-power-on enabled) / FALSE (auto-power-on disabled)
     * @return Status of the requested operation.
     */
    public boolean EnableMFiMode(boolean bEnable)
    {

        return execCommand(new KDCCommand("GfS", bEnable)).getStatus();
    }

    /**
     * Enable or disable MFi mode for iOS or pair the CP2110 to Android device.
     * <p>
     * MFi mode for iOS refers to the variable of auto-power-on for iOS system.
     *
     * @return TRUE ( It's working as iOS device Or KDC device tried to pair with Android. ) / FALSE ( MFi Mode is disable (Android )
     * @see EnableMFiMode
     */
    public boolean IsMFiEnabled()
    {

        KDCCommandResult ret = execCommand(new KDCCommand("GfG"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    /**
     * Checks if Apple Authentication Chip is installed on KDC device.
     *
     * @return Apple Authentication Chip installed (TRUE / FALSE).
     */
    public boolean IsMFiAuthChipInstalled()
    {

        KDCCommandResult ret = execCommand(new KDCCommand("bTi"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }


    /**
     * Enable / disable the messages received from devices on the USB / RS232 / GPIO port.
     *
     * @param bEnable [in] (bool) TRUE (messages to be received) / FALSE (messages to be blocked). [default: FALSE].
     * @return Status of the requested operation.
     */
    public boolean EnablePortConnectionStatusMessage(boolean bEnable)
    {

        return execCommand(new KDCCommand("GC", bEnable)).getStatus();
    }

    /**
     * Returns the current memory configuration of the flash memory of the target KDC device.
     *
     * @return KDCC_MEMORY_CONFIGURATION of the KDC device selected.
     */
    public KDCConstants.MemoryConfiguration GetMemoryConfiguration()
    {
        KDCConstants.MemoryConfiguration memoryConfiguration = null;

        // Devices without flash support are never queried. They always report MEMORY_0P5M_3P5M.
        if (!IsFlashSupported()) {
            memoryConfiguration = KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;
        } else {

            KDCCommandResult memoryConfigurationRet = execCommand(new KDCCommand("GFCG"));

            memoryConfiguration = KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(memoryConfigurationRet.getRawResult()));
        }

        return memoryConfiguration;
    }

    /**
     * <p>
     * Set the memory configuration of the target KDC device.
     * This could be set only to the KDC51XA.
     * <p>
     * Care should be taken when using this option because,
     * it will lead to the internal internal database of the KDC device getting cleared.
     * Please call KCDReader::GetCurrentDBMemorySize() to check the current DB size.
     *
     * @param configuration New memory configuration
     * @return Status of the requested operation.
     */
    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration configuration)
    {

        // The checks short-circuit in this order. If flash is unsupported or configuration is
        // null, the GFCC confirmation is never sent. If the confirmation fails, GFCS is never
        // sent. In every one of these cases the method returns false. A successful GFCS clears the
        // device's internal database.
        if (IsFlashSupported() && (configuration != null) && confirmMemoryConfigurationChange())
        {
            // The configuration's own encoding is sent, not its ordinal.
            return execCommand(new KDCCommand("GFCS", configuration.GetMemoryConfiguration())).getStatus();
        }
        return false;
    }


    /**
     * Sends the GFCC confirmation command. GFCS is only sent after this returns true.
     */
    private boolean confirmMemoryConfigurationChange()
    {

        KDCCommandResult memoryConfigurationConfirm = execCommand(new KDCCommand("GFCC"));
        return memoryConfigurationConfirm.getStatus();
    }

    /**
     * Enable/disable message scrolling when the LCD screen is full.
     * @param bEnable [in] (bool) TRUE (scrolling enabled) / FALSE (scrolling disabled)
     * @return Status of the requested operation.
     */

    public boolean EnableDisplayScroll(boolean bEnable)
    {
        // The flag is encoded in the command name itself (GL1/GL0), not passed as an argument.
        return execCommand(new KDCCommand(bEnable ? "GL1" : "GL0")).getStatus();
    }


    /**
     * This function retuens the current scrolling mode of the LCD screen.
     * @return TRUE (scrolling enabled) / FALSE (scrolling disabled)
     */
    public boolean IsScrollingEnabled()
    {
        KDCCommandResult scrolling = execCommand(new KDCCommand("GL2"));
        // Reads with the '1' character form, like IsDisplayConnectionStatusEnabled.
        return KDCConverter.ToBoolean(scrolling.getRawResult(), '1');
    }


    /**
     * Sets the starting position for the next message to display on the LCD screen.
     * @param row [in] (int) Starting row for displaying text
     * @param column [in] (int) Starting column for displaying text
     * @return Status of the requested operation.
     */

    public boolean SetDisplayPosition(int row, int column)
    {
        return execCommand(new KDCCommand("GM", row, column)).getStatus();
    }

    /**
     * Clears LCD screen and sets the position to 0,0.
     * @return Status of the requested operation.
     */
    public boolean ClearDisplay()
    {
        return execCommand(new KDCCommand("GMC0")).getStatus();
    }


    /**
     * Show customized bitmap on the LCD screen.
     * Note that you need to upload the .bmp file to KDC with KDCTerminal first.
     * @param bitmap [in] (int) Bitmap number to display (0~9, 200~208)
     * @return Status of the requested operation.
     */
    public boolean DisplayBitmap(int bitmap)
    {
        return execCommand(new KDCCommand("GMd", bitmap)).getStatus();
    }

    /**
     * Make KDC51XA clear screen and show customized bitmap on the LCD screen.
     * Note that you need to upload the .bmp file to KDC with KDCTerminal first.
     * @param bitmap [in] (int) Bitmap number to display (0~9, 200~208)
     * @return Status of the requested operation.
     */

    public boolean DisplayBitmapWithClearScreen(int bitmap)
    {
        return execCommand(new KDCCommand("GMD", bitmap)).getStatus();
    }


    /**
     * Set font size of the message. A change of font size will clear the message and reset the start position to (0,0).
     * @param fontSize [in] New font size
     * @return Status of the requested operation.
     */
    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize)
    {
        // The ordinal is sent, so the declaration order of FontSize is part of the device
        // protocol.
        return execCommand(new KDCCommand("GMf", fontSize.ordinal())).getStatus();
    }

    /**
     * Set how long a message is displayed on the LCD screen.
     * @param scrollTime Display duration
     * @return Status of the requested operation.
     */
    public boolean SetDisplayMessageDuration(int scrollTime){
        return execCommand(new KDCCommand("GMS", scrollTime)).getStatus();
    }


    /**
     * Set the attribute (normal / reverse color) of the message text on the LCD of the connected KDC device.
     *
     * @param style [in] LCD style
     * @return Status of the requested operation.
     */
    public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute style) {
        // Only REVERSE_TEXT sends "1". Every other value, including null, sends "0" without
        // throwing.
        return execCommand(new KDCCommand("GMR", style == KDCConstants.MessageTextAttribute.REVERSE_TEXT ? "1" : "0")).getStatus();
    }

    /**
     * Display the set message on the LCD screen.
     *
     * @param msg [in] Message to display
     * @return Status of the requested operation.
     */
    public boolean SetDisplayMessage(String msg)
    {
        // The message goes through the terminator-free path, like prefix and suffix.
        return execCommandWoTerminator(new KDCCommand("GMT", msg)).getStatus();

    }
    /**
     * Display the set message on the LCD screen and get user confirmation within a time limit.
     * @param msg [in] Message to display
     * @return User response if any (Could be ESC, ENTER, UP_ARROW, DOWN_ARROW, RIGHT_ARROW or LEFT_ARROW)
     */


    public String SetDisplayMessageAndGetUserConfirmation(String msg)
    {

        // The reply text is returned, not a status. Callers compare it against the key names
        // listed above.
        KDCCommandResult res = execCommandWoTerminator(new KDCCommand("GMQ", msg, 60000));

        return res.getResult();
    }

    /**
     * Enable scan and display data on screen.
     * @param bEnable [in] True enable for display scan data or disable when do not display scan data.
     * @return Status of the requested operation.
     */


    public boolean EnablePartialDisplayMenuEntry(boolean bEnable)
    {
        return execCommand(new KDCCommand( (bEnable ? "Gpm1" : "Gpm0"))).getStatus();
    }

    /**
     * Set start position for display barcode data on screen.
     * @param startPosition Start position in the barcode data
     * @return Status of the requested operation.
     */

    public boolean SetPartialDataDisplayStartPosition(int startPosition)
    {
        return execCommand(new KDCCommand("Gps", startPosition)).getStatus();
    }

    /**
     * Set max length data for display on screen.
     * @param maxPartialDataSize Maximum length of the displayed data
     * @return Status of the requested operation.
     */


    public boolean SetPartialDataDisplayLength(int maxPartialDataSize)
    {
        return execCommand(new KDCCommand("Gpl", maxPartialDataSize)).getStatus();
    }

    /**
     * Get the Buzzer volume.
     *
     * @return Buzzer Volume
     */
    public KDCConstants.Volume GetBeepVolume()
    {
        // A disabled beep is reported as NONE without reading the level. This way GetBeepVolume
        // and SetBeepVolume round-trip for NONE.
        if( IsBeepSoundEnabled() ) {
            return getBeeperVolume();
        }else{
            return KDCConstants.Volume.NONE;
        }
    }

    /**
     * Set the Buzzer volume.
     *
     * @param volume New volume
     */
    public void SetBeepVolume(KDCConstants.Volume volume)
    {

        // NONE only turns the beep off. The stored level is left as it was, and a later non-NONE
        // call restores sound at whatever level is given.
        if(volume == KDCConstants.Volume.NONE ){
            EnableBeepSound(false);
        }else{
            // Beep is turned on before the level is written. setBeeperVolume's status is ignored,
            // and this method returns nothing to the caller.
            EnableBeepSound(true);
            setBeeperVolume(volume);
        }
    }

    private KDCConstants.Volume getBeeperVolume(){

        // Gb3 returns the raw level that is offset by one below.
        KDCCommandResult volume = execCommand(new KDCCommand("Gb3"));
        // The raw level is shifted up by one before the enum lookup, so the device's numbering and
        // the enum's numbering differ by one. For example, a raw 0 is looked up as 1. Drop the +1
        // and every reported volume moves one step.
        return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(volume.getRawResult()) +1 );
    }


    private boolean  setBeeperVolume(KDCConstants.Volume volume)
    {

        // Only LOW maps to GbV0. Every other value, HIGH included, sends GbV1, so this command
        // carries just two levels.
        return execCommand(new KDCCommand((volume == KDCConstants.Volume.LOW ? "GbV0"  : "GbV1" ))).getStatus();
    }

    /**
     * Enable or disable high volume of the beep sound.
     *
     * @param bEnable [in] TRUE (High Volume enabled) / FALSE (High Volume disabled).
     * @return Status of the requested operation.
     */

    public boolean EnableHighBeepVolume(boolean bEnable)
    {

        // Goes through the same two-command mapping as setBeeperVolume: true sends GbV1 and false
        // sends GbV0.
        return setBeeperVolume(bEnable ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW );

    }

    /**
     * Checks if the high volume for the beep sound is enabled.
     *
     * @return TRUE (High Volume enabled) / FALSE (High Volume disabled).
     */
    public boolean IsHighBeepVolumeEnabled()
    {
        // This reads the level even when the beep itself is off. It can therefore return true
        // while GetBeepVolume returns NONE.
        return getBeeperVolume() == KDCConstants.Volume.HIGH;
    }


    /**
     * Enable or disable the Beep sound of the connected KDC device.
     *
     * @param bEnable [in] TRUE (Beep sound enabled) / FALSE (Beep sound disabled).
     * @return Status of the requested operation.
     */
    public boolean EnableBeepSound(boolean bEnable)
    {
        return execCommand(new KDCCommand((bEnable ? "Gb1" :"Gb0"))).getStatus();
    }

    /**
     * Checks if the Beep sound is enabled or not for the connected KDC device.
     *
     * @return  TRUE ( Beep Sound enabled )/ FALSE (Beep Sound disabled).
     */
    public boolean IsBeepSoundEnabled()
    {
        KDCCommandResult fws = execCommand(new KDCCommand("Gb2"));
        // Gb2 is also read by GetBeepVolume, so GetBeepVolume costs one extra round trip when beep
        // is on.
        return KDCConverter.ToBoolean(fws.getRawResult());
    }
    /**
     * Set the beep sound when when power is turned on.
     *
     * @param bEnable [in] TRUE (beep enabled) / FALSE (beep disabled)
     * @return Status of the requested operation.
     */
    public boolean EnablePowerOnBeep(boolean bEnable)
    {
        return execCommand(new KDCCommand("GbPS", bEnable)).getStatus();
    }

     /**
     * Returns if the beep sound is enabled when power turned on.
     *
     * @return TRUE (beep enabled) / FALSE (beep disabled)
     */
    public boolean IsPowerOnBeepEnabled()
    {
        KDCCommandResult power = execCommand(new KDCCommand("GbPG"));
        return KDCConverter.ToBoolean(power.getRawResult());
    }


    /**
     * Enable or disable buzzer sound when scanning is done (applicable for KDC51XA only).
     *
     * @param bEnable [in] TRUE (beeper sound enabled) / FALSE (beeper sound disabled).
     * @return Status of the requested operation.
     *
     */
    public boolean EnableBeepOnScan(boolean bEnable)
    {
        return execCommand(new KDCCommand("GbSS", bEnable)).getStatus();
    }

    /**
     * Checks if beep sound is enabled or not for the connected KDC device.
     *
     * @return TRUE (beeper sound enabled) / FALSE (beeper sound disabled).
     */
    public boolean IsBeepOnScanEnabled()
    {
        KDCCommandResult onScan = execCommand(new KDCCommand("GbSG"));
        return KDCConverter.ToBoolean(onScan.getRawResult());
    }

    /**
     * Set the beep sound when when device get connected with other device.
     *
     * @param bEnable [in] TRUE (beep enabled) / FALSE (beep disabled)
     * @return Status of the requested operation.
     */
    public boolean EnableBeepOnConnect(boolean bEnable)
    {
        return execCommand(new KDCCommand("GbCS", bEnable)).getStatus();
    }

    /**
     * Returns if the beep sound is enabled when device get connected with other device.
     *
     * @return TRUE (beep enabled) / FALSE (beep disabled)
     */
    public boolean IsBeepOnConnectEnabled()
    {
        KDCCommandResult connecting = execCommand(new KDCCommand("GbCG"));
        return KDCConverter.ToBoolean(connecting.getRawResult());
    }

    /**
     * Starts / stops the vibration.
     *
     * @param bEnable TRUE (vibration starts) / FALSE (vibration stops).
     * @return Status of the requested operation.
     */
    public boolean EnableVibrator(boolean bEnable)
    {
        return execCommand(new KDCCommand("GnVS",  bEnable)).getStatus();
    }

    /**
     * Enquires if vibration has been started.
     *
     * @return TRUE (vibration started) / FALSE (vibration stopped).
     */
    public boolean IsVibratorEnabled()
    {
        KDCCommandResult ret = execCommand(new KDCCommand("GnVG"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    /**
     * Enable / disable automatic connection of Bluetooth after a reader App starts or when Bluetooth reconnects because it was disconnected.
     *
     * @param bEnable [in] (bool) TRUE (connecting any paired device automatically allowed) / FALSE (connecting any paired device automatically prohibited).
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothAutoConnect(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT3",  bEnable)).getStatus();

    }

    /**
     * Checks if Bluetooth is connected automatically when the "auto connect" function is enabled.
     *
     * @return TRUE (auto connect enabled) / FALSE (auto connect disabled).
     */
    public boolean IsAutoConnectEnabled()
    {
        // Reads the bT0 status with selector 8. The same reply also serves the auto-power-on (16),
        // auto-power-off (32) and beep-warning (64) getters.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 8);
    }

    /**
     * Enable / disable automatic power on of Bluetooth when a reader App starts or when Bluetooth reconnects because it was disconnected.
     *
     * @param bEnable [in] (bool) TRUE (Bluetooth power on upon auto reconnection allowed) / FALSE (Bluetooth power on upon auto reconnection prohibited).
     *                Refer to the manual of the target item for "Automatic Bluetooth Connection Using Bluetooth App".
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothAutoPowerOn(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT4",  bEnable)).getStatus();
    }

    /**
     * Checks if automatic power-on of Bluetooth is allowed.
     *
     * @return TRUE (Bluetooth auto power on allowed) / FALSE (Bluetooth auto power on prohibited)
     */
    public boolean IsAutoPowerOnEnabled()
    {
        // Selector 16 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 16);
    }

    /**
     * Enable/disable auto power off of Bluetooth to save battery when the reader is not connected (applicable for KDC51XA only).
     *
     * @param bEnable [in] (bool) TRUE (Enabling Bluetooth power off) / FALSE (Disabling Bluetooth power off).
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothAutoPowerOff(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT5", bEnable)).getStatus();
    }

    /**
     * Checks if automatic power-off of Bluetooth is allowed (applicable for KDC51XA only).
     *
     * @return TRUE (Bluetooth power off allowed) / FALSE (Bluetooth power off prohibited)
     */
    public boolean IsBluetoothAutoPowerOffEnabled()
    {
        // Selector 32 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 32);
    }


    /**
     * Sets whether Bluetooth disconnection beep sound should be generated
     * if communication is lost for more than the beep time specified with the KCDC_BT_SETTING_DISCONNECTION_TIME transaction.
     * @param bEnable [in] TRUE (Generate beep) / FALSE (Do not generate beep)
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothBeepWarning(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT6",  bEnable)).getStatus();
    }

    /**
     * Checks if the Bluetooth disconnection beep sound setting is on or off.
     * @return TRUE (Beep sound ON) / FALSE (Beep sound OFF)
     */
    public boolean IsBluetoothBeepWarningEnabled()
    {
        // Selector 64 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 64);
    }

    /**
     * Set CP2110 chip's Vendor Id and Product Id. (Only for KDC51XA)
     *
     * @param deviceProfile [in] Vendor Id and Product Id for outside profiles.
     * @return Status of the requested operation.
     */
    public boolean SetDeviceProfile(KDCConstants.DeviceProfile deviceProfile)
    {
        return execCommand(new KDCCommand("bTc", deviceProfile.GetValue())).getStatus();
    }

    /**
     * Returns if there are external Vendor IDs and Product IDs that are set on KDC51XA. (Only for KDC51XA)
     *
     * @return Current profile of VID and PID registry.
     */
    public KDCConstants.DeviceProfile GetDeviceProfile(){
        KDCConstants.DeviceProfile currentProfile = null;

        KDCCommandResult ret = execCommand(new KDCCommand("bTcG"));

        currentProfile = KDCConstants.DeviceProfile.GetDeviceProfile(KDCConverter.ToInt32(ret.getRawResult()));
        return currentProfile;
    }

    /**
     * Enquires the timeout of the automatic power-off of KDC51XA used when  the reader is not connected with KDC51XA and the KDC51XA is connected to a charger.  (Only for KDC51XA)
     *
     * @return (KDC_BT_AUTO_POWER_OFF) Power Off delay based in minutes.
     */
    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout(){
        KDCConstants.BluetoothAutoPowerOffDelay delay = null;
        KDCCommandResult ret = execCommand(new KDCCommand("bT70"));
        delay = KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(ret.getRawResult()));
        return delay;
    }

    /**
     * Sets the timeout of the automatic power-off of KDC51XA used when  the reader is not connected with KDC51XA and the KDC51XA is connected to a charger.  (Only for KDC51XA)
     *
     * @return Status of the requested operation.
     */
    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay mins)
    {

        // Minutes are sent as decimal text. For example, 30 goes out as "30".
        return execCommand(new KDCCommand("bT71", "" +  mins.GetMinutes())).getStatus();
    }


    /**
     * Enables or disables the setting for displaying the Bluetooth power-off message when KDC51XA turns off.  (Only for KDC51XA)
     *
     * @param bEnable [in] (bool) TRUE (Power off message displays upon power off) / FALSE (no power off message displays upon power off)
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothPowerOffMessage(boolean bEnable)
    {
        return execCommand(new KDCCommand((bEnable ? "bT81" : "bT80") )).getStatus();
    }

    /**
     * Enquires whether a power-off message displays or not when KDC51XA turns off due to discharge of the battery power, deactivation check timer, or key input.  (Only for KDC51XA)
     *
     * @return (bool) TRUE (A power-off message displays  upon power off) / FALSE (no power-off message displays upon power off).
     */
    public boolean IsPowerOffMessageEnabled(){

        // Selector 4 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 4);
    }

    /**
     * Get MAC address of Bluetooth  (Only for KDC51XA)
     *
     * @return  MAC address
     */
    public String GetBluetoothMACAddress(){

        KDCCommandResult ret = execCommand(new KDCCommand("bT9"));
        return ret.getResult();
    }

    /**
     * Returns the delay set for the automatic connection of Bluetooth. (Only for KDC51XA)
     *
     * @return  (KDC_BT_AUTO_POWER_ON_DELAY) Bluetooth auto connection delay
     */
    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(){
        KDCConstants.BluetoothAutoPowerOnDelay delay = null;
        KDCCommandResult result = execCommand(new KDCCommand("bTO0"));

        // This reply is converted with ToInt rather than ToInt32, unlike the other numeric getters
        // in this class.
        delay =  KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(result.getRawResult()));
        return delay;
    }


    /**
     * Set the delay for the automatic connection of Bluetooth. (Only for KDC51XA)
     *
     * @param delay [in] (KDC_BT_AUTO_POWER_ON_DELAY) Bluetooth auto reconnection delay
     * @return Status of the requested operation.
     */
    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay){
        // Sent as the decimal text of the ordinal, so the order of BluetoothAutoPowerOnDelay
        // constants must not change. For example, the third constant goes out as "2".
        return execCommand(new KDCCommand("bTO1", "" + delay.ordinal())).getStatus();
    }

    /**
     * Get current firmware version of Bluetooth.
     *
     * @return version number  ex. BT v01.18
     */
    public String GetBluetoothFirmwareVersion(){
        KDCCommandResult result = execCommand(new KDCCommand("bTV"));
        return result.getResult();
    }


    /**
     * Enable or Disable sending wakeup null bytes to establish connection with non KDC devices as a host.
     * @param bEnable  [in] (bool) TRUE (Enable sending wakeup null) / FALSE (Disable sending wakeup null)[Default : FALSE]
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothWakeupNull(boolean bEnable){
        return execCommand(new KDCCommand((bEnable ? "bTW1" : "bTW0") )).getStatus();
    }

    /** Checks whether it is set to send wakeup null byte or not.
     *
     * @return TRUE (Wake up null byte is set in the wakeup character, FALSE (Wakeup null byte is not included)
     */
    public boolean IsWakeupNullsEnabled(){

        // Selector 128 on the shared bT0 status.
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 128);

    }

    /**
     * Enable scanner to send code when user presses Bluetooth key + BT button.
     * @param bEnable  [in] (bool) TRUE (Enable sending key pressed when Bluetooth key + BT button is pressed) / FALSE (Disable sending key pressed)[Default : FALSE]
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothToggle(boolean bEnable){
        return execCommand(new KDCCommand("bTHA",  bEnable)).getStatus();
    }

    /** Checks whether it is set to send key press data when user presses Bluetooth key + BT button or not.
     *
     * @return TRUE (key press data is sent) / FALSE (key press data is not sent)
     */
    public boolean IsBluetoothToggleEnabled(){
        // bT0 returns one status value shared by several getters, and each getter asks for its own
        // round trip. The second argument, a distinct power of two (1, 4, 8, 16, 32, 64, 128),
        // picks which flag this getter reads.
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 1);
    }

    /**
     * Enable using Bluetooth disconnect button key.
     * @param bEnable [in] (bool) TRUE (disconnect Bluetooth using key press) / FALSE (disable disconnecting Bluetooth using key press).
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothDisconnectButton(boolean bEnable){
        return execCommand(new KDCCommand("bTdS",  bEnable)).getStatus();
    }

    /** Checks whether disconnect button key is enabled to disconnect Bluetooth connection.
     *
     * @return TRUE (disconnect button is enabled and can be used to disconnect Bluetooth), FALSE (disconnect button is not enabled and cannot be used for disconnecting Bluetooth)
     */
    public boolean IsBluetoothDisconnectButtonEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTdG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }




    /**
     * Get a minimum barcode data size.
     *
     * @return (int) minimum barcode data size.
     */
    public int GetMinimumBarcodeLength()
    {
        int iBarcodeLen;

        // Lowercase letters read a setting, and the matching uppercase letter (L here) writes it.
        KDCCommandResult barcodeMinLengthRet = execCommand(new KDCCommand("l"));
        iBarcodeLen = KDCConverter.ToInt32(barcodeMinLengthRet.getRawResult());

        return iBarcodeLen;
    }

    /**
     * Set a minimum barcode data size.
     *
     * @param barcodeLength Minimum barcode data size
     * @return Status of the requested operation.
     */
    public boolean SetMinimumBarcodeLength(int barcodeLength)
    {

        // The length is sent as given, with no range check in this method.
        return execCommand(new KDCCommand("L", barcodeLength)).getStatus();
    }

    /**
     * Get the number of barcode data stored in the database of KDCReader.
     *
     * @return (Integer) the number of barcode data.
     */
    public int GetNumberOfStoredBarcode()
    {
        int iBarcodeLen;

        // The count comes from the device each time and is not cached.
        KDCCommandResult barcodeBufferCountRet = execCommand(new KDCCommand("N"));
        iBarcodeLen = KDCConverter.ToInt32(barcodeBufferCountRet.getRawResult());

        return iBarcodeLen;
    }

    public void GetStoredDataSingle()
    {
        // Starts the same request with no progress listener.
        GetStoredDataSingle(null);
    }

    /**
     * Request to read one barcode data stored in the database of KDCReader.
     *
     */
    public void GetStoredDataSingle(KDCProgressListener callback)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");

        // Only one stored-data request is tracked at a time. A new call interrupts the previous
        // thread if it is still running, always cancels it, and then replaces it. Results from an
        // earlier call should not be expected after a later call.
        if(getStoredDataThread != null)
        {
            // interrupt is only called on a live thread. cancel is called in every case so the old
            // thread does not deliver later results.
            if (getStoredDataThread.isAlive())
            {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();

        }
        // The new thread holds a reference to this reader and the callback, and the callback may
        // be null.
        getStoredDataThread = new GetStoredDataSingleThread(this, callback);
        getStoredDataThread.start();
    }

    /**
     * Get all barcode options.
     *
     * @return KCDC_BARCODE_OPT object
     */
    public KDCBarcodeOption GetBarcodeOption()
    {
        KDCCommandResult res =  execCommand(new KDCCommand("o"));
        // The options object is built from the raw reply before device info is attached to it.
        KDCBarcodeOption options =  new KDCBarcodeOption(res.getRawResult());

        // The device info is built once from the serial number and then reused by later calls,
        // including the Enable/Disable-all helpers.
        if(_kdcDeviceInfo == null){
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        // Initialize must run after construction from the raw reply and before the options object
        // is returned.
        options.Initialize(_kdcDeviceInfo);
        return options;
    }

    /**
     * Set barcode option options. The setting will be applied to all barcode data transactions (i.e., KDCReader::ReadBarcode()).
     *
     * @param barcodeOption [in] ::KCDC_BARCODE_OPT object (Note: converting from/to an integer is strongly discouraged)
     * @param dwBarcodeoptDefault [in] Device information used to build the command
     * @return Status of the requested operation.
     */
    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo dwBarcodeoptDefault)
    {

        // The command payload is built from the device info passed in, not from the cached
        // _kdcDeviceInfo.
        return execCommand(new KDCCommand("O", barcodeOption.GetCommand(dwBarcodeoptDefault), 5000)).getStatus();
    }


    /**
     * Disable all barcode options.
     * Currently applied barcode option will not be affected and additional options can be enabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean DisableAllOptions()
    {
        boolean status = false;

        // Disabling uses an eight-byte all-zero buffer whatever the model, while enabling picks
        // four or eight bytes depending on IsModel2D.
        byte buf[] = new byte[8];
        Arrays.fill(buf, (byte)0);

        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(buf);
        // Nothing is sent while _kdcDeviceInfo is null, and the call returns false.
        // GetBarcodeOption and GetSymbology fill the field, so call one of them first.
        if(_kdcDeviceInfo != null){
            status = SetBarcodeOption(barcodeOption, _kdcDeviceInfo);
        }
        return status;
    }


    /**
     * Enable all barcode options.
     * Currently applied barcode option will not be affected and additional options can be disabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean EnableAllOptions()
    {
        boolean status = false;
        byte buf[];
        if (IsModel2D())
        {
            // The 2D layout is eight bytes: the first putInt fills bytes 0-3 and the indexed
            // putInt fills bytes 4-7, both big-endian (ByteBuffer's default order). The constants
            // are copied into the option object as they are, so changing either int changes which
            // options get enabled.
            buf = ByteBuffer.allocate(8).putInt(IMAGER_FIRST_OPTION_ALL).putInt(4, IMAGER_SECOND_OPTON_ALL).array();
        }
        else
        {
            // Non-2D models get a four-byte layout from a single big-endian int. The buffer length
            // here must match what KDCBarcodeOption expects for that model class.
            buf = ByteBuffer.allocate(4).putInt(LASER_OPTION_ALL).array();
        }
        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(buf);

        // Same rule as DisableAllOptions: with no cached device info, no command goes out and the
        // result is false.
        if(_kdcDeviceInfo != null){
            status = SetBarcodeOption(barcodeOption, _kdcDeviceInfo);
        }
        return status;
    }


    /**
     * Get all symbology settings.
     *
     * @return KCDC_SYMBOLOGY object
     */
    public KDCSymbology GetSymbology()
    {
        KDCCommandResult res =  execCommand(new KDCCommand("s"));
        // The symbology object wraps the raw reply, and Initialize must follow before use.
        KDCSymbology symbology =  new KDCSymbology(res.getRawResult());

        // Shares the cached device info with GetBarcodeOption; it is built from the serial number
        // only when still null.
        if(_kdcDeviceInfo == null){
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        symbology.Initialize(_kdcDeviceInfo);
        return symbology;

    }

    /**
     * Set barcode symbology requested to read. The setting will be applied to all barcode data transactions, i.e., KDCReader::ReadBarcode().
     *
     * @param symbology [in] ::KDCSymbology object (Note: converting from/to an integer is strongly discouraged)
     * @param dwSymbologyDefault [in] Device information used to build the command
     * @return Status of the requested operation.
     */
    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo dwSymbologyDefault)
    {

        // As with SetBarcodeOption, the caller's device info shapes the encoded symbology command.
        return execCommand(new KDCCommand("S", symbology.GetCommand(dwSymbologyDefault), 5000)).getStatus();

    }

    /**
     * Disable all symbologies. Currently applied symbology options will not be affected and additional symbologies can be enabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean DisableAllSymbologies()
    {
        byte buf[] = new byte[8];
        Arrays.fill(buf, (byte)0);

        boolean status = false;
        KDCSymbology symbology = new KDCSymbology(buf);

        // Returns false without sending anything until _kdcDeviceInfo has been filled, for example
        // by GetSymbology.
        if(_kdcDeviceInfo != null){
            status = SetSymbology(symbology, _kdcDeviceInfo);
        }
        return status;
    }

    /**
     * Enable all symbologies. Currently applied symbology options will not be affected and additional symbologies can be disabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean EnableAllSymbologies()
    {

        boolean status = false;
        byte buf[];
        if (IsModel2D())
        {
            // Same eight-byte scheme as EnableAllOptions: one int for bytes 0-3 and one for bytes
            // 4-7, big-endian. Keep the two ints in this order.
            buf = ByteBuffer.allocate(8).putInt(IMAGER_FIRST_SYMBOL_ALL).putInt(4, IMAGER_SECOND_SYMBOL_ALL).array();
        }
        else
        {
            // Non-2D models use the four-byte symbology layout from one int.
            buf = ByteBuffer.allocate(4).putInt(LASER_SYMBOL_ALL).array();
        }

        KDCSymbology symbology = new KDCSymbology(buf);

        // Without cached device info, EnableAllSymbologies reports false and leaves the device
        // unchanged.
        if(_kdcDeviceInfo != null){
            status = SetSymbology(symbology, _kdcDeviceInfo);
        }
        return status;
    }

    /**
     * Gets the current barcode read timeout of KDCReader.
     * @return (int) current barcode scanning timeout in millisecond
     */
    public int GetScanTimeout()
    {
        int iTimeout;
        // The reply is in milliseconds, the same unit SetScanTimeout accepts.
        KDCCommandResult barcodeScanRet = execCommand(new KDCCommand("t"));
        iTimeout = KDCConverter.ToInt32(barcodeScanRet.getRawResult());
        return iTimeout;

    }

    /**
     * Sets the barcode scanning timeout of KDCReader.
     * A minimum of 100 millisecond and a maximum of 10000 millisecond is allowable .
     *
     * @param millis Scan Timeout in millisecond
     * @return Status of the requested operation.
     */
    public boolean SetScanTimeout(int millis)
    {
        // Out-of-range values are clamped rather than rejected. For example, 50 becomes 100, 20000
        // becomes 10000, and 2500 is sent unchanged.
        if( millis < 100){
            millis = 100;
        }else if(millis > 10000){
            millis = 10000;
        }
         // The clamped value is what reaches the device, so GetScanTimeout may differ from what
         // the caller passed.
         return execCommand(new KDCCommand("T", millis)).getStatus();
    }

    /**
     * Set the type of data that KDCReader should process when it scans a barcode.
     *
     * @param eType (DATA_PROCESS_PC | DATA_PROCESS_KEY | DATA_PROCESS_BT_PAIR_DISCONNECT)
     * @return Status of the requested operation.
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess eType)
    {
        // The DataProcess ordinal is sent as decimal text. Reordering the constants changes the
        // mode the device selects.
        return execCommand(new KDCCommand("U", "" + eType.ordinal())).getStatus();
    }

    /**
     * Gets the type of data that KDCReader should process when it scans a barcode.
     * @return KDCReader's current mode.
     */
    public KDCConstants.DataProcess GetDataProcessMode()
    {
        KDCConstants.DataProcess dataProcess;

        KDCCommandResult dataProcessRet = execCommand(new KDCCommand("u"));

        dataProcess = KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(dataProcessRet.getRawResult()));

        return dataProcess;


    }

    /**
     * Set the format of data (ASCII or HEX) which will be processed by the reader app, PC app, or by other apps via keyboard emulation (used only in Bluetooth mode).
     *
     * @param eType (ENUM_DATA = 0, ENUM_HEX = 1).
     * @return Status of the requested operation.
     */
    public boolean SetDataFormat(KDCConstants.DataFormat eType)
    {
        boolean status = false;

        // The DataFormat ordinal is sent, so ENUM_DATA and ENUM_HEX must stay first and second,
        // giving 0 and 1.
        KDCCommandResult dataFormatRet = execCommand(new KDCCommand("w",  eType.ordinal()));

        // The cached copy takes eType no matter what the device answers. Nothing is cached while
        // _kdcDeviceInfo is null.
        if(_kdcDeviceInfo != null){
            _kdcDeviceInfo.setDataFormat(eType);
        }

        // The status comes from the device command, not from whether the cache was updated.
        status = dataFormatRet.getStatus();

        return status;

    }


    /**
     * Enquires data format currently set in KDCReaders (ASCII or HEX)
     *
     * @return (ENUM_DATA | ENUM_HEX), or null if the operation failed
     */
    public KDCConstants.DataFormat GetDataFormat()
    {
        KDCConstants.DataFormat dataFormat = null;

        KDCCommandResult dataFormatRet = execCommand(new KDCCommand("GnF"));

        // Unlike most getters here, this one parses the reply only on success. Otherwise it
        // returns null, so callers must handle null.
        if(dataFormatRet.getStatus())
        {
            // Parsed only when the status is true, so a failed read never reaches the enum lookup.
            dataFormat = KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(dataFormatRet.getRawResult()));
        }

        return dataFormat;
    }

    /**
     * Sets the security level required for communication of KDCReader. If the level is set to 0 (zero), data will not be encrypted.
     *
     * @param level [in] (Integer) Encryption level with range (0 ~ 20).
     * @return Status of the requested operation.
     */
    public boolean SetSecurityLevel(int level)
    {
        // No range check is applied here. The value goes to the device as given.
        return execCommand(new KDCCommand("Z", level)).getStatus();
    }

    /**
     * Gets the current security level required for communication of KDCReader. If the level is set to 0 (zero), data will not be encrypted.
     *
     * @return (int) encryption level of KDCReader
     */
    public int GetSecurityLevel(){
        int level = -1;

        KDCCommandResult securityLevelRet = execCommand(new KDCCommand("z"));

        // The reply is parsed whatever its status, so the -1 above never survives to the return.
        level = KDCConverter.ToInt32(securityLevelRet.getRawResult());

        return level;
    }

    /**
     * Gets the data prefix which is added before any data coming from the data-processing interfaces of KDCReader.
     *
     * @return String prefix
     */
    public String GetDataPrefix(){
       return execCommand(new KDCCommand("GEGP")).getResult();
    }


    /**
     * Sets the data prefix which is added before any other data (including barcode data) coming from the data-processing interfaces of the KDCReader.
     * @param prefix [in] Prefix to be added.
     * @return Status of the requested operation.
     */
    public boolean SetDataPrefix(String prefix){
        // The length goes ahead of the text, and the terminator-free path is used, so the device
        // takes the count from the length field. An empty prefix sends length 0. A null prefix
        // throws before anything is sent.
        return execCommandWoTerminator(new KDCCommand("GESP", prefix.length(), prefix)).getStatus();
    }


    /**
     * Gets the data suffix  which is added after any other data (including barcode data) coming from the data-processing interfaces of the KDCReader.
     *
     * @return String Suffix
     */
    public String GetDataSuffix()
    {
        return execCommand(new KDCCommand("GEGS")).getResult();
    }

    /**
     * Sets the data suffix  which is added after any other data (including barcode data) coming from the data-processing interfaces of the KDCReader.
     * @param suffix [in] Suffix to be added.
     * @return Status of the requested operation.
     */
    public boolean SetDataSuffix(String suffix){
       // Same framing as SetDataPrefix: the length comes first, then the text, with no terminator.
       // A null suffix throws.
       return execCommandWoTerminator(new KDCCommand("GESS", suffix.length(), suffix)).getStatus();
    }

    /**
     * Enables age verification on the KDC devices which support this feature (applicable only on UK).
     *
     * @param bEnable [in] TRUE (enable age verification) / FALSE (disable age verification).
     * @return Status of the requested operation.
     */
    public boolean EnableAgeVerify(boolean bEnable)
    {
        return execCommand(new KDCCommand("GVAS", bEnable)).getStatus();
    }



    //--------------------------------------------------------------------------------------------------//
    // AIM ID
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>IsAgeVerifyEnabled</h2>
     * <blockquote>
     * <pre>
     * Read AgeVerify setting from the reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsAgeVerifyEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GVAG")).getRawResult());
    }

    /**
     * <h2>SetAIMIDSetting</h2>
     * <blockquote>
     * <pre>
     * 설정된 AIM ID 값을 셋팅한다.
     * Set AIM ID value setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param status (ON/OFF)
     */
    public boolean SetAIMIDSetting(AIMIDStatus status) {
        // This setter sends the value from GetAIMIDStatus(), not the ordinal, so this enum's
        // constant order does not affect what is sent. SetDisplayFormat, SetGPSPowerMode,
        // SetBrightnessLevel and SetLanguage follow the same pattern.
        return execCommand(new KDCCommand("GESA", status.GetAIMIDStatus())).getStatus();
    }

    /**
     * <h2>GetAIMIDSetting</h2>
     * <blockquote>
     * <pre>
     * 설정된 AIM ID 값을 가져온다.
     * Get AIM ID value from this reader.
     * </pre>
     * </blockquote>
     */
    public AIMIDStatus GetAIMIDSetting() {
        return AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(execCommand(new KDCCommand("GEGA")).getRawResult()));
    }


    //--------------------------------------------------------------------------------------------------//
    // Partial Data
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>GetBarcodePartialDataOption</h2>
     * <blockquote>
     * <pre>
     * 설정된 Barcode Partial Data 옵션 구조체를 가져온다.
     * Read Barcode Partial Data option setting from this reader.
     * </pre>
     * </blockquote>
     */
    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        // This takes three separate round trips to the reader, one per field, so the combined
        // result is not read atomically.
        return new KDCPartialDataOptions(
                GetPartialDataStartPosition(),
                GetPartialDataLength(),
                GetPartialDataAction());
    }

    /**
     * <h2>SetBarcodePartialDataOption</h2>
     * <blockquote>
     * <pre>
     * Barcode Partial Data 옵션을 셋팅한다.
     * Set Barcode Partial Data option setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param options
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // The three settings go out as separate commands in this order, and each status is
        // discarded. If a later command fails, the earlier ones stay applied on the reader. A null
        // options object throws NullPointerException before anything is sent.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    /**
     * <h2>SetPartialDataStartPosition</h2>
     * <blockquote>
     * <pre>
     * SetPartialDataStartPosition
     * </pre>
     * </blockquote>
     *
     * @param startingPosition
     */
    public boolean SetPartialDataStartPosition(int startingPosition) {
        return execCommand(new KDCCommand("GESO", startingPosition)).getStatus();
    }

    /**
     * <h2>GetPartialDataStartPosition</h2>
     * <blockquote>
     * <pre>
     * GetPartialDataStartPosition
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataStartPosition() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GEGO")).getRawResult());
    }

    /**
     * <h2>SetPartialDataLength</h2>
     * <blockquote>
     * <pre>
     * SetPartialDataLength
     * </pre>
     * </blockquote>
     *
     * @param length
     */
    public boolean SetPartialDataLength(int length) {
        return execCommand(new KDCCommand("GESL", length)).getStatus();
    }

    /**
     * <h2>GetPartialDataLength</h2>
     * <blockquote>
     * <pre>
     * GetPartialDataLength
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataLength() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GEGL")).getRawResult());
    }

    /**
     * <h2>SetPartialDataAction</h2>
     * <blockquote>
     * <pre>
     * SetPartialDataAction
     * </pre>
     * </blockquote>
     *
     * @param flag
     */
    public boolean SetPartialDataAction(PartialDataAction flag) {
        // Many setters send the enum's ordinal, so the declaration order of these enum constants
        // is part of what goes to the reader. Reordering or inserting constants changes the value
        // sent. The matching getters map the number back through the enum's own lookup.
        return execCommand(new KDCCommand("GEST", flag.ordinal())).getStatus();
    }

    /**
     * <h2>GetPartialDataAction</h2>
     * <blockquote>
     * <pre>
     * GetPartialDataAction
     * </pre>
     * </blockquote>
     */
    public PartialDataAction GetPartialDataAction() {
        return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("GEGT")).getRawResult()));
    }


    /**
     * <h2>IsDuplicateCheckEnabled</h2>
     * <blockquote>
     * <pre>
     * Duplicate Check의 활성화 여부를 얻는다.
     * Get Duplicate Check enable or disable.
     * </pre>
     * </blockquote>
     */
    public boolean IsDuplicateCheckEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnDG")).getRawResult());
    }

    /**
     * <h2>EnableDuplicateCheck</h2>
     * <blockquote>
     * <pre>
     * Duplicate Check를 Host에서 활성화 또는 비활성화 한다.
     * Set Duplicate Check enable or disable.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableDuplicateCheck(boolean enable) {
        // The flag is appended to the command text as the digit 1 or 0, not passed as a separate
        // argument. EnableAutoErase, EnableAutoTrigger, EnableAutoReconnect and
        // EnableWakeupLeadingNullBytes build their commands the same way.
        return execCommand(new KDCCommand("GnDS" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>IsAutoEraseEnabled</h2>
     * <blockquote>
     * <pre>
     * AutoErase의 활성화 여부를 얻는다.
     * Get AutoErase enable or disable.
     * </pre>
     * </blockquote>
     */
    public boolean IsAutoEraseEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnEG")).getRawResult());
    }

    /**
     * <h2>EnableAutoErase</h2>
     * <blockquote>
     * <pre>
     * AutoErase를 Host에서 활성화 또는 비활성화 한다.
     * Set AutoErase enable or disable.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoErase(boolean enable) {
        return execCommand(new KDCCommand("GnES" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>IsScanIfConnectedEnabled</h2>
     * <blockquote>
     * <pre>
     * Retrieve whether this reader sends scan or card reading data while connected.
     * </pre>
     * </blockquote>
     */
    public boolean IsScanIfConnectedEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnsG")).getRawResult());
    }

    /**
     * <h2>EnableScanIfConnected</h2>
     * <blockquote>
     * <pre>
     * Set whether this reader sends scan or card reading data while connected.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableScanIfConnected(boolean enable) {
        // Here the boolean goes to KDCCommand as an argument, so its encoding is left to
        // KDCCommand.
        return execCommand(new KDCCommand("GnsS", enable)).getStatus();
    }

    /**
     * <h2>IsMSRErrorBeepEnabled</h2>
     * <blockquote>
     * <pre>
     * MSR 판독이 실패했을 때 경고 비프음이 발생된다.
     * MSR error beep의 활성화 여부를 얻는다.
     * Get MSR error beep enabled state.
     * </pre>
     * </blockquote>
     */
    public boolean IsMSRErrorBeepEnabled() {
        // On a reader without MSR, this returns false without asking, so false covers both
        // "disabled" and "no MSR".
        if (!IsMSRSupported()) {
            return false;
        }
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnMBG")).getRawResult());
    }

    /**
     * <h2>EnableMSRErrorBeep</h2>
     * <blockquote>
     * <pre>
     * Host의 MSR 판독이 실패했을 때 경고 비프음 사용여부를 설정한다.
     * Set MSR error beep from reader side.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableMSRErrorBeep(boolean enable) {
        // On a reader without MSR, false is returned without sending the command.
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMBS", enable)).getStatus();
    }

    /**
     * <h2>GetMSRDataType</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 가져오는/전송될 MSR 데이터 포맷을 가져온다.
     * Get MSR data type from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRDataType GetMSRDataType() {
        return MSRDataType.GetMSRDataType(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMDG")).getRawResult()));
    }

    /**
     * <h2>SetMSRDataType</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 가져오는/전송될 MSR 데이터 포맷을 설정한다.
     * Set MSR data type on this reader.
     * </pre>
     * </blockquote>
     *
     * @param type
     */
    public boolean SetMSRDataType(MSRDataType type) {
        return execCommand(new KDCCommand("GnMDS", type.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRDataEncryption</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터를 Encryption 설정 값을 가져온다.
     * Get MSR Data Encryption setting from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRDataEncryption GetMSRDataEncryption() {
        return MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMEG")).getRawResult()));
    }

    /**
     * <h2>SetMSRDataEncryption</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터를 Encryption 셋팅한다.
     * Set MSR Data Encryption setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param encryption
     */
    public boolean SetMSRDataEncryption(MSRDataEncryption encryption) {
        return execCommand(new KDCCommand("GnMES", encryption.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRTrackSeparator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 구분자 값을 가져온다.
     * Get MSR Data Track Separator setting from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRTrackSeparator GetMSRTrackSeparator() {
        return MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMSG")).getRawResult()));
    }

    /**
     * <h2>SetMSRTrackSeparator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 구분자 값을 설정한다.
     * Set MSR Data Track Separator setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param separator
     */
    public boolean SetMSRTrackSeparator(MSRTrackSeparator separator) {
        return execCommand(new KDCCommand("GnMSS", separator.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRTrackSelection</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 선택 값을 가져온다.
     * Get MSR Data Track Selection setting from this reader.
     * </pre>
     * </blockquote>
     */
    public KDCMSRTrack GetMSRTrackSelection() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMTG"));

        return new KDCMSRTrack(result.getRawResult());
    }

    /**
     * <h2>SetMSRTrackSelection</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 선택 값을 설정한다.
     * Set MSR Data Track Selection setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param track
     */
    public boolean SetMSRTrackSelection(KDCMSRTrack track) {
        // The track selection is sent as a hex string built from the track bytes.
        // GetMSRTrackSelection builds the object back from the raw answer bytes.
        return execCommand(new KDCCommand("GnMTS", KDCConverter.ToHexString(track.GetTracks()))).getStatus();
    }

    /**
     * <h2>FinishSynchronization</h2>
     * <blockquote>
     * <pre>
     * Finish synchronization on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean FinishSynchronization() {
        return execCommand(new KDCCommand("GS0")).getStatus();
    }

    /**
     * <h2>StartSynchronization</h2>
     * <blockquote>
     * <pre>
     * Start synchronization on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean StartSynchronization() {
        return execCommand(new KDCCommand("GS1")).getStatus();
    }

    /**
     * <h2>SetDataTerminator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Barcode 또는 MSR 데이터 전송 시 Terminator Key 설정
     * Set Data Terminator key setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param terminator
     */
    public boolean SetDataTerminator(DataTerminator terminator) {
        return execCommand(new KDCCommand("GTS", terminator.ordinal())).getStatus();
    }

    /**
     * <h2>GetDataTerminator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Barcode 또는 MSR 데이터 전송 시 Terminator Key 설정값을 가져온다.
     * Get Data Terminator key setting from this reader.
     * </pre>
     * </blockquote>
     */
    public DataTerminator GetDataTerminator() {
        // This getter passes the decoded string result to the enum lookup, not the raw bytes that
        // the other getters convert with ToInt32.
        return DataTerminator.GetDataTerminator(execCommand(new KDCCommand("GTG")).getResult());
    }

    /**
     * <h2>GetAutoTriggerRereadDelay</h2>
     * <blockquote>
     * <pre>
     * Barcode Auto read mode에서 Delay 값을 가져온다.
     * Get Barcode Auto read mode delay from this reader.
     * </pre>
     * </blockquote>
     */
    public RereadDelay GetAutoTriggerRereadDelay() {
        return RereadDelay.GetRereadDelay(KDCConverter.ToInt32(execCommand(new KDCCommand("GtGD")).getRawResult()));
    }

    /**
     * <h2>SetAutoTriggerRereadDelay</h2>
     * <blockquote>
     * <pre>
     * Barcode Auto read mode에서 Delay 값을 설정한다.
     * Set Barcode Auto read mode delay on this reader.
     * </pre>
     * </blockquote>
     *
     * @param delay
     */
    public boolean SetAutoTriggerRereadDelay(RereadDelay delay) {
        return execCommand(new KDCCommand("GtSD", delay.ordinal())).getStatus();
    }

    /**
     * <h2>IsAutoTriggerEnabled</h2>
     * <blockquote>
     * <pre>
     * Barcode read의 Auto Trigger의 활성화 여부를 가져온다.
     * Get Barcode read Auto Trigger enable or disable.
     * </pre>
     * </blockquote>
     *
     * @return -1 if the reader's answer is not 4 bytes long
     */
    public int IsAutoTriggerEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GtGM"));

        // Any answer that is not exactly 4 bytes maps to -1, so callers can tell a bad reply from
        // a real setting. Only a 4-byte answer is decoded.
        if (result.getRawResult() == null || result.getRawResult().length != 4) {
            return -1;
        }

        return KDCConverter.ToInt(result.getRawResult());
    }

    /**
     * <h2>EnableAutoTrigger</h2>
     * <blockquote>
     * <pre>
     * Barcode read시 Auto Trigger 를 설정한다.
     * Set Barcode read Auto Trigger enable or disable setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoTrigger(boolean enable) {
        return execCommand(new KDCCommand("GtSM" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>SetMenuPassword</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 비밀번호 설정
     * (영어 대문자와 숫자 5자리로 구성)
     * </pre>
     * </blockquote>
     *
     * @param password
     */
    @SuppressLint("DefaultLocale")
    public boolean SetMenuPassword(String password) {

        // A null password or the text "0" turns the menu password off. The value is passed through
        // unchanged, even when it is null.
        if ((password == null) || password.equals("0")) {
            // disabled
            return execCommand(new KDCCommand("GW0", password)).getStatus();
        }

        // Any enabled password must be exactly 5 characters. Other lengths return false without
        // contacting the reader.
        if (password.length() != 5) {
            // password length is not allowed
            return false;
        }

        // The password is uppercased before validation, so lowercase input is accepted and sent in
        // uppercase. toUpperCase() here uses the default locale, which is what the DefaultLocale
        // lint suppression on this method covers.
        String tPassword = password.toUpperCase();

        // Every character has to be a known password value
        for (int i = 0; i < 5; i++) {
            // One character with no PasswordValue mapping rejects the whole password before
            // anything is sent.
            if (PasswordValue.GetPasswordValue(tPassword.charAt(i)) == null) {
                return false;
            }
        }

        // enabled
        return execCommand(new KDCCommand("GW1", tPassword)).getStatus();
    }

    /**
     * <h2>EnableAutoMenuExit</h2>
     * <blockquote>
     * <pre>
     * 메뉴 종료 시 세팅을 활성화 또는 비활성화 한다.
     * Set Menu Exit enable or disable setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoMenuExit(boolean enable) {
        return execCommand(new KDCCommand("GX", enable)).getStatus();
    }

    /**
     * <h2>IsAutoMenuExitEnabled</h2>
     * <blockquote>
     * <pre>
     * 메뉴 종료 후 세팅을 활성화 또는 비활성화 여부를 가져온다.
     * Get Menu Exit enable or disable setting on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsAutoMenuExitEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GX2")).getRawResult());
    }

    /**
     * <h2>SetDisplayFormat</h2>
     * <blockquote>
     * <pre>
     * Display format/type을 설정한다.
     * Set Display format/type on this reader.
     * </pre>
     * </blockquote>
     *
     * @param format
     */
    public boolean SetDisplayFormat(DisplayFormat format) {
        return execCommand(new KDCCommand("GY", format.GetValue())).getStatus();
    }

    /**
     * <h2>GetDisplayFormat</h2>
     * <blockquote>
     * <pre>
     * Display format/type을 가져온다.
     * Retrieve Display format/type on this reader.
     * </pre>
     * </blockquote>
     */
    public DisplayFormat GetDisplayFormat() {
        return DisplayFormat.GetDisplayFormat(KDCConverter.ToInt32(execCommand(new KDCCommand("GYG")).getRawResult()));
    }

    /**
     * <h2>EnableGPSModulePower</h2>
     * <blockquote>
     * <pre>
     * GPS 파워를 활성화 또는 비활성화 한다.
     * Set GPS power enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableGPSModulePower(boolean enable) {
        return execCommand(new KDCCommand("GG1", enable)).getStatus();
    }

    /**
     * <h2>EnableGPSBypassDataMode</h2>
     * <blockquote>
     * <pre>
     * GPS를 바이패스 모드로 활성화 또는 비활성화 한다.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableGPSBypassDataMode(boolean enable) {
        return execCommand(new KDCCommand("GG2", enable)).getStatus();
    }

    /**
     * <h2>ResetGPSModule</h2>
     * <blockquote>
     * <pre>
     * 리더기 GPS 모듈을 리셋한다.
     * Reset GPS Module on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean ResetGPSModule() {
        return execCommand(new KDCCommand("GG3")).getStatus();
    }

    /**
     * <h2>GPSAcquireTest</h2>
     * <blockquote>
     * <pre>
     * 리더기 GPS 모듈의 수신 테스트를 실행한다.
     * Run the GPS acquire test on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean GPSAcquireTest() {
        return execCommand(new KDCCommand("GG4")).getStatus();
    }

    /**
     * <h2>EnableGPSAutoPowerOff</h2>
     * <blockquote>
     * <pre>
     * GPS Auto Power Off를 활성화 또는 비활성화 한다.
     * Enable or disable GPS Auto Power Off setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableGPSAutoPowerOff(boolean enable) {
        return execCommand(new KDCCommand("GG5", enable)).getStatus();
    }

    /**
     * <h2>GetGPSPowerMode</h2>
     * <blockquote>
     * <pre>
     * GPS 파워 관리 모드를 가져온다.
     * Retrieve GPS power management mode on this reader.
     * </pre>
     * </blockquote>
     */
    public GPSPowerMode GetGPSPowerMode() {
        return GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(execCommand(new KDCCommand("GG6G")).getRawResult()));
    }

    /**
     * <h2>SetGPSPowerMode</h2>
     * <blockquote>
     * <pre>
     * GPS 파워 관리 모드를 설정한다.
     * Set GPS power management mode on this reader.
     * </pre>
     * </blockquote>
     *
     * @param mode
     */
    public boolean SetGPSPowerMode(GPSPowerMode mode) {
        return execCommand(new KDCCommand("GG6S", mode.GetGPSPowerMode())).getStatus();
    }

    /**
     * <h2>GetGPSAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 GPS Auto Power Off Timeout을 가져온다.
     * Get GPS Auto Power Off Timeout from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetGPSAutoPowerOffTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GG7G")).getRawResult());
    }

    /**
     * <h2>SetGPSAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 GPS Auto Power Off Timeout을 설정한다.
     * Set GPS Auto Power Off Timeout on this reader.
     * </pre>
     * </blockquote>
     *
     * @param timeoutValue
     */
    public boolean SetGPSAutoPowerOffTimeout(int timeoutValue) {
        return execCommand(new KDCCommand("GG7S", timeoutValue)).getStatus();
    }

    /**
     * <h2>GetAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Auto Power Off Timeout을 가져온다.
     * Get AutoPowerOff Timeout from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetAutoPowerOffTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GG7G")).getRawResult());
    }

    /**
     * <h2>SetAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Auto Power Off Timeout을 설정한다.
     * Set AutoPowerOff Timeout on this reader.
     * </pre>
     * </blockquote>
     *
     * @param timeoutValue
     */
    public boolean SetAutoPowerOffTimeout(int timeoutValue) {
        return execCommand(new KDCCommand("GG7S", timeoutValue)).getStatus();
    }

    /**
     * <h2>SetNFCDataFormat</h2>
     * <blockquote>
     * <pre>
     * NFC 데이터 포맷 타입을 설정한다.
     * Set NFC data form on this reader.
     * </pre>
     * </blockquote>
     *
     * @param dataFormat
     */
    public boolean SetNFCDataFormat(NFCDataFormat dataFormat) {
        // The ordinal is turned into decimal text before sending, for example ordinal 2 becomes
        // "2". SetMSRCardType sends its ordinal the same way.
        return execCommand(new KDCCommand("GRDS", "" + dataFormat.ordinal())).getStatus();
    }

    /**
     * <h2>GetNFCDataFormat</h2>
     * <blockquote>
     * <pre>
     * NFC 데이터 포맷 타입을 가져온다.
     * Get NFC data form on this reader.
     * </pre>
     * </blockquote>
     */
    public NFCDataFormat GetNFCDataFormat() {
        return NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(execCommand(new KDCCommand("GRDG")).getRawResult()));
    }

    /**
     * <h2>IsNFCPowerEnabled</h2>
     * <blockquote>
     * <pre>
     * NFC Power 활성화 여부를 가져온다.
     * Get NFC Power enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCPowerEnabled() {
        // On a reader without NFC support, this returns false without a query, so false covers
        // both "off" and "unsupported".
        if (!IsNFCSupported()) {
            return false;
        }
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRNG")).getRawResult());
    }

    /**
     * <h2>EnableNFCPower</h2>
     * <blockquote>
     * <pre>
     * NFC Power를 활성화 또는 비활성화 한다.
     * Set NFC Power enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableNFCPower(boolean enable) {
        if (!IsNFCSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GRNS", enable)).getStatus();
    }

    /**
     * <h2>IsNFCUIDOnlyEnabled</h2>
     * <blockquote>
     * <pre>
     * UID 값만 읽는 옵션을 활성화 여부를 가져온다.
     * Get UID only option enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCUIDOnlyEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRFG")).getRawResult());
    }

    /**
     * <h2>EnableNFCUIDOnly</h2>
     * <blockquote>
     * <pre>
     * UID 값만 읽는 옵션을 활성화 또는 비활성화 한다.
     * Set UID only option enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableNFCUIDOnly(boolean enable) {
        return execCommand(new KDCCommand("GRFS", enable)).getStatus();
    }

    /**
     * <h2>IsNFCExtendedFormatEnabled</h2>
     * <blockquote>
     * <pre>
     * NFC 확장된 전송 포맷 활성화 여부를 가져온다.
     * Get NFC extended send format enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCExtendedFormatEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRfG")).getRawResult());
    }

    /**
     * <h2>EnableNFCExtendedFormat</h2>
     * <blockquote>
     * <pre>
     * NFC 확장된 전송 포맷을 활성화 또는 비활성화 한다.
     * Set NFC extended send format enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableNFCExtendedFormat(boolean enable) {
        return execCommand(new KDCCommand("GRfS", enable)).getStatus();
    }

    /**
     * <h2>IsNFCInstalled</h2>
     * <blockquote>
     * <pre>
     * NFC 설치 여부를 가져온다.
     * Get NFC installed or not on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCInstalled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRQN")).getRawResult());
    }

    // Wraps the data as an NDEF TLV (type 0x03, length, value, terminator 0xFE) and writes it to the tag
    public boolean WriteNDEFDataToNFCTag(byte[] data) {
        // Nothing is written unless the reader reports NFC support.
        if (!IsNFCSupported()) {
            return false;
        }

        // An empty or null payload returns false without building a frame or sending anything.
        if ((data == null) || (data.length < 1)) {
            return false;
        }

        // The frame is one type byte, one length byte, the data, then a terminator byte. For 4
        // data bytes the buffer is 7 bytes: 0x03, 0x04, the four data bytes, then 0xFE.
        byte[] buffer = new byte[data.length + 2 + 1];
        buffer[0] = 0x03;
        // The length field is a single byte, so the cast keeps only the low 8 bits of data.length.
        buffer[1] = (byte) data.length;
        buffer[buffer.length - 1] = (byte) 0xFE;

        // The data goes between the two header bytes and the trailing 0xFE, filling index 2 up to
        // buffer.length - 2.
        System.arraycopy(data, 0, buffer, 2, data.length);

        // buffer.length is sent as the command's length argument, so the header and terminator
        // count toward it.
        KDCCommandResult result = execCommand(new KDCCommand("GRW", buffer.length, buffer));

        return result.getStatus();
    }

    public boolean WriteBinaryDataToNFCTag(byte[] data, int dataLen) {
        if (!IsNFCSupported()) {
            return false;
        }

        // Only dataLen is checked here. It is passed to the command unchanged next to data, and
        // the two are not compared.
        if ((data == null) || (dataLen < 1)) {
            return false;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRW", dataLen, data));

        return result.getStatus();
    }


    //--------------------------------------------------------------------------------------------------//
    // MSR
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>EnableDecryptMSRData</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 복호화를 활성화/비활성화한다.
     * Set MSR Decrypt enable or disable on this reader.
     * If the key is null, the key and its length are read from this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableDecryptMSRData(boolean enable, String key, AESBitLengths aesBitLength) {
        // On a reader without MSR, false is returned before any decryption state changes.
        if (!IsMSRSupported()) {
            return false;
        }

        // The flag is set before the key is checked, and line 988 undoes it on failure. Disabling
        // returns true at once and leaves the current aesKey bytes in place.
        isDecryptEnabled = enable;

        if (isDecryptEnabled) {
            // A null key makes both the key and its bit length come from the reader. A
            // caller-supplied bit length is then ignored. A caller who passes a key but a null
            // length gets false.
            if (key == null) {
                key = GetAESKey();
                aesBitLength = GetAESKeyLength();
            }

            // The key and the bit length must both be known to size and fill the buffer. If either
            // is missing, decryption is switched back off and false is returned, so the flag is
            // never left on without a key.
            if (key == null || aesBitLength == null) {
                isDecryptEnabled = false;
                return false;
            }

            // The key buffer always has exactly the length that aesBitLength gives, whatever the
            // key's size. If that length is 16, a key of 10 bytes fills the first 10 bytes and the
            // last 6 stay zero, and a key of 20 bytes is cut to its first 16.
            aesKey = new byte[aesBitLength.getKeyLength()];
            // A new array already starts as zeros in Java, so this fill only states that unused
            // tail bytes are zero padding.
            Arrays.fill(aesKey, (byte) 0);
            // getBytes() uses the platform default charset, so multi-byte characters take more
            // than one slot of the key buffer. Copying at most aesKey.length bytes keeps a long
            // key from overrunning the buffer.
            System.arraycopy(key.getBytes(), 0, aesKey, 0, Math.min(key.getBytes().length, aesKey.length));
        }

        return true;
    }

    /**
     * <h2>GetAESKey</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값을 가져온다.
     * Get MSR AES Key from this reader.
     * </pre>
     * </blockquote>
     */
    public String GetAESKey() {
        if (!IsMSRSupported()) {
            return null;
        }
        return execCommand(new KDCCommand("GnMKG")).getResult();
    }

    /**
     * <h2>SetAESKey</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값을 설정한다.
     * Set MSR AES Key for a new key.
     * </pre>
     * </blockquote>
     *
     * @param aesKey
     */
    public boolean SetAESKey(String aesKey) {
        if (!IsMSRSupported()) {
            return false;
        }

        if (aesKey != null) {
            // The key is sent as its character count in hex, then '#', then the key text. A
            // 16-character key is sent as its count 16 in hex, a '#', and the 16 characters. The
            // count is taken from length(), so it counts chars, not encoded bytes.
            return execCommand(new KDCCommand("GnMKS", KDCConverter.ToHexString((byte) aesKey.length()) + "#" + aesKey)).getStatus();
        }
        return false;
    }

    /**
     * <h2>GetAESKeyLength</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값의 비트길이를 가져온다.
     * Get MSR AES Key Bit length from this reader.
     * </pre>
     * </blockquote>
     */
    public AESBitLengths GetAESKeyLength() {
        return AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMkG")).getRawResult()));
    }

    /**
     * <h2>SetAESKeyLength</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값 비트길이를 설정한다.
     * Set MSR AES Key Bit length on this reader.
     * </pre>
     * </blockquote>
     *
     * @param length
     */
    public boolean SetAESKeyLength(AESBitLengths length) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMkS", length.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRPartialDataOption</h2>
     * <blockquote>
     * <pre>
     * MSR 부분 데이터 옵션 설정 값을 가져온다.
     * Get MSR Data Partial option setting from this reader.
     * </pre>
     * </blockquote>
     */
    public KDCPartialDataOptions GetMSRPartialDataOption() {
        // null here means the reader reports no MSR support. Nothing is read from it in that case.
        if (!IsMSRSupported()) {
            return null;
        }

        return new KDCPartialDataOptions(
                GetPartialDataMSRStartPosition(),
                GetPartialDataMSRLength(),
                GetPartialDataMSRAction());
    }

    /**
     * <h2>SetMSRPartialDataOption</h2>
     * <blockquote>
     * <pre>
     * MSR 부분 데이터 옵션을 설정한다.
     * Set MSR Partial Data option setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param options
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions options) {
        if (!IsMSRSupported()) {
            return;
        }

        // The same three-step, status-discarding sequence as the barcode variant, using the MSR
        // commands. If MSR is unsupported, it returns silently without sending anything.
        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    /**
     * <h2>GetPartialDataMSRStartPosition</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시작 위치 설정 값을 가져온다.
     * Get Partial MSR Data Transmit start position value from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataMSRStartPosition() {
        // -1 marks an unsupported reader, so it cannot be mistaken for a position read from the
        // device. GetPartialDataMSRLength uses the same convention.
        if (!IsMSRSupported()) {
            return -1;
        }
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPOG")).getRawResult());
    }

    /**
     * <h2>SetPartialDataMSRStartPosition</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시작 위치를 설정한다.
     * Set Partial MSR Data Transmit start position on this reader.
     * </pre>
     * </blockquote>
     *
     * @param startPosition
     */
    public boolean SetPartialDataMSRStartPosition(int startPosition) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMPOS", startPosition)).getStatus();
    }

    /**
     * <h2>GetPartialDataMSRAction</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시 동작을 가져온다.
     * Get Partial MSR Data Transmit Action from this reader.
     * </pre>
     * </blockquote>
     */
    public PartialDataAction GetPartialDataMSRAction() {
        return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPTG")).getRawResult()));
    }

    /**
     * <h2>SetPartialDataMSRAction</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시 동작을 설정한다.
     * Set Partial MSR Data Transmit Action on this reader.
     * </pre>
     * </blockquote>
     *
     * @param action
     */
    public boolean SetPartialDataMSRAction(PartialDataAction action) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMPTS", action.ordinal())).getStatus();
    }

    /**
     * <h2>GetPartialDataMSRLength</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 길이를 가져온다.
     * Get Partial MSR Data Transmit length from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataMSRLength() {
        if (!IsMSRSupported()) {
            return -1;
        }
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPLG")).getRawResult());
    }

    /**
     * <h2>SetPartialDataMSRLength</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 길이를 설정한다.
     * Set Partial MSR Data Transmit length on this reader.
     * </pre>
     * </blockquote>
     *
     * @param length
     */
    public boolean SetPartialDataMSRLength(int length) {
        if (!IsMSRSupported()) {
            return false;
        }
        // The length is sent as a hex string, while the MSR start position and action are sent as
        // plain ints.
        return execCommand(new KDCCommand("GnMPLS", KDCConverter.ToHexString(length))).getStatus();
    }

    /**
     * <h2>GetMSRCardType</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 읽는 카드 타입을 가져온다.
     * Get MSR Data card type from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRCardType GetMSRCardType() {
        return MSRCardType.GetMSRCardType(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMYG")).getRawResult()));
    }

    /**
     * <h2>SetMSRCardType</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 읽는 카드 타입을 설정한다.
     * Set MSR Data card type on this reader.
     * </pre>
     * </blockquote>
     *
     * @param cardType
     */
    public boolean SetMSRCardType(MSRCardType cardType) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMYS", "" + cardType.ordinal())).getStatus();
    }

    /**
     * <h2>IsMSRSentinelEnabled</h2>
     * <blockquote>
     * <pre>
     * MSR 읽을 때 시작/종료 Sentinel 활성화 여부를 가져온다.
     * Get MSR First/Last sentinel enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsMSRSentinelEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnMIG")).getRawResult());
    }

    /**
     * <h2>EnableMSRSentinel</h2>
     * <blockquote>
     * <pre>
     * MSR 읽을 때 시작/종료 Sentinel을 활성화 또는 비활성화 한다.
     * Set MSR First/Last sentinel enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableMSRSentinel(boolean enable) {
        return execCommand(new KDCCommand("GnMIS", enable)).getStatus();
    }


    //--------------------------------------------------------------------------------------------------//
    // Beep, Vibration, LED, Brightness Level
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>SetFailureAlertBeep</h2>
     * <blockquote>
     * <pre>
     * Set the failure alert beep on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean SetFailureAlertBeep() {
        return execCommand(new KDCCommand("GMB0")).getStatus();
    }

    /**
     * <h2>SetSuccessAlertBeep</h2>
     * <blockquote>
     * <pre>
     * Set the success alert beep on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean SetSuccessAlertBeep() {
        return execCommand(new KDCCommand("GMB1")).getStatus();
    }

    /**
     * <h2>SetCustomBeepTone</h2>
     * <blockquote>
     * <pre>
     * 비프 톤을 설정한다.
     * Set Beep Tone On Scanner.
     * </pre>
     * </blockquote>
     *
     * @param frequency
     * @param duration
     * @param volume
     */
    public boolean SetCustomBeepTone(int frequency, int duration, int volume) {
        return execCommand(new KDCCommand("GMBC", frequency, duration, volume)).getStatus();
    }

    /**
     * <h2>SetCustomVibration</h2>
     * <blockquote>
     * <pre>
     * 설정된 값으로 진동을 보내는 명령어이다.
     * (진동 세기 > 지속시간 > 반복횟수)
     * This is a command that sends a vibration with the given values.
     * (strength > duration > count)
     * </pre>
     * </blockquote>
     *
     * @param strength
     * @param duration
     * @param count
     */
    public boolean SetCustomVibration(int strength, int duration, int count) {
        return execCommand(new KDCCommand("GMVC", strength, duration, count)).getStatus();
    }

    /**
     * <h2>SetLEDState</h2>
     * <blockquote>
     * <pre>
     * LED 표시를 설정한다.
     * Set LED displays on this reader.
     * </pre>
     * </blockquote>
     *
     * @param state
     */
    public boolean SetLEDState(LEDState state) {
        return execCommand(new KDCCommand("GML", state.ordinal())).getStatus();
    }

    /**
     * <h2>SetBrightnessLevel</h2>
     * <blockquote>
     * <pre>
     * 리더기의 밝기 정도를 설정한다.
     * Set the brightness level of displays on this reader.
     * </pre>
     * </blockquote>
     *
     * @param level
     */
    public boolean SetBrightnessLevel(BrightnessLevel level) {
        return execCommand(new KDCCommand("GMOS", level.GetValue())).getStatus();
    }

    /**
     * <h2>GetBrightnessLevel</h2>
     * <blockquote>
     * <pre>
     * 리더기의 밝기 정도 값을 가져온다.
     * Retrieve the brightness level of this reader.
     * </pre>
     * </blockquote>
     */
    public BrightnessLevel GetBrightnessLevel() {
        return BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(execCommand(new KDCCommand("GMOG")).getRawResult()));
    }


    /**
     * <h2>SetLanguage</h2>
     * <blockquote>
     * <pre>
     * 화면 Text로 출력되는 언어를 변경한다.
     * Change display message language.
     * </pre>
     * </blockquote>
     *
     * @param language
     */
    public boolean SetLanguage(Language language) {
        return execCommand(new KDCCommand("GnOLS", language.GetValue())).getStatus();
    }

    /**
     * <h2>GetLanguage</h2>
     * <blockquote>
     * <pre>
     * Display에 출력되는 언어를 가져온다.
     * Get Display Language setting on this reader.
     * </pre>
     * </blockquote>
     */
    public Language GetLanguage() {
        return Language.GetLanguage(KDCConverter.ToInt32(execCommand(new KDCCommand("GnOLG")).getRawResult()));
    }

    /**
     * <h2>SetPartialDisplayActionFlag</h2>
     * <blockquote>
     * <pre>
     * SetPartialDisplayActionFlag
     * </pre>
     * </blockquote>
     *
     * @param action
     */
    public boolean SetPartialDisplayActionFlag(PartialDataAction action) {
        return execCommand(new KDCCommand("Gpt", action.ordinal())).getStatus();
    }

    /**
     * <h2>SetPartialDisplayAction</h2>
     * <blockquote>
     * <pre>
     * Set the action of partially displaying the barcode data received by this reader.
     * </pre>
     * </blockquote>
     *
     * @param action
     */
    public boolean SetPartialDisplayAction(PartialDataAction action) {
        // A null action returns false without sending. SetPartialDisplayActionFlag sends the same
        // command with no null check, so there a null action throws NullPointerException.
        if (action == null) {
            return false;
        }

        return execCommand(new KDCCommand("Gpt", action.ordinal())).getStatus();
    }

    /**
     * <h2>GetPartialDisplayAction</h2>
     * <blockquote>
     * <pre>
     * GetPartialDisplayAction
     * </pre>
     * </blockquote>
     */
    public PartialDataAction GetPartialDisplayAction() {
        return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("Gpt2")).getRawResult()));
    }

    /**
     * <h2>EnableAutoReconnect</h2>
     * <blockquote>
     * <pre>
     * 블루투스 자동 재연결 활성화/비활성화 한다.
     * Set Bluetooth auto reconnect enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoReconnect(boolean enable) {
        return execCommand(new KDCCommand("bTRS" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>IsAutoReconnectEnabled</h2>
     * <blockquote>
     * <pre>
     * 블루투스 자동 재연결 활성화여부를 가져온다.
     * Get Bluetooth auto reconnect enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsAutoReconnectEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bTRG")).getRawResult());
    }

    /**
     * <h2>EnableWakeupLeadingNullBytes</h2>
     * <blockquote>
     * <pre>
     * Enable or disable the leading NULL bytes used to wake up the Bluetooth adapter.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableWakeupLeadingNullBytes(boolean enable) {
        return execCommand(new KDCCommand("bTW" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>GetCurrentDataFormat</h2>
     * <blockquote>
     * <pre>
     * 현재 디바이스 포맷을 가져온다.
     * Get current device format.
     * </pre>
     * </blockquote>
     */
    public KDCConstants.DataFormat GetCurrentDataFormat() {
        // This reads locally held device info and sends no command. Until that info is set, it
        // returns null, and IsModel2D and IsDisplay return false.
        if (_kdcDeviceInfo == null) {
            return null;
        }

        return _kdcDeviceInfo.GetDataFormat();
    }

    /**
     * <h2>IsModel2D</h2>
     * <blockquote>
     * <pre>
     * 현재 디바이스가 2D 모델인지 확인한다.
     * Check current device is 2D.
     * </pre>
     * </blockquote>
     */
    public boolean IsModel2D() {
        if (_kdcDeviceInfo == null) {
            return false;
        }

        return _kdcDeviceInfo.IsModel2D();
    }

    /**
     * <h2>IsDisplay</h2>
     * <blockquote>
     * <pre>
     * 현재 디바이스가 디스플레이 타입인지 확인한다.
     * Check current device is Display-type.
     * </pre>
     * </blockquote>
     */
    public boolean IsDisplay() {
        if (_kdcDeviceInfo == null) {
            return false;
        }

        return _kdcDeviceInfo.IsDisp();
    }

    /**
     * <h2>GetKDCConnectionListener</h2>
     * <blockquote>
     * <pre>
     * Connection Event Listener
     * </pre>
     * </blockquote>
     */
    public KDCConnectionListener GetKDCConnectionListener() {
        return _kdcConnectionListener;
    }

    /**
     * <h2>SetKDCConnectionListener</h2>
     * <blockquote>
     * <pre>
     * Connection Event Listener
     * </pre>
     * </blockquote>
     *
     * @param cl
     */
    public void SetKDCConnectionListener(KDCConnectionListener cl) {
        _kdcConnectionListener = cl;
    }

    /**
     * <h2>GetKDCConnectionListenerEx</h2>
     * <blockquote>
     * <pre>
     * Connection Status Event Listener
     * </pre>
     * </blockquote>
     */
    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    /**
     * <h2>SetKDCConnectionListenerEx</h2>
     * <blockquote>
     * <pre>
     * Connection Status Event Listener
     * </pre>
     * </blockquote>
     *
     * @param cl
     */
    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx cl) {
        kdcConnectionListenerEx = cl;
    }

    /**
     * <h2>GetBarcodeDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 바코드 스캔 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     */
    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return _barcodeDataReceivedListener;
    }

    /**
     * <h2>SetBarcodeDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 바코드 스캔 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     *
     * @param dl
     */
    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener dl) {
        _barcodeDataReceivedListener = dl;
    }

    /**
     * <h2>GetDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 커맨드 전송시 result값을 받는 Listener
     * </pre>
     * </blockquote>
     */
    public KDCDataReceivedListener GetDataReceivedListener() {
        return _dataReceivedListener;
    }

    /**
     * <h2>SetDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 커맨드 전송시 result값을 받는 Listener
     * </pre>
     * </blockquote>
     *
     * @param dl
     */
    public void SetDataReceivedListener(KDCDataReceivedListener dl) {
        _dataReceivedListener = dl;
    }

    /**
     * <h2>GetMSRDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     */
    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return _msrDataReceivedListener;
    }

    /**
     * <h2>SetMSRDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     *
     * @param dl
     */
    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener dl) {
        _msrDataReceivedListener = dl;
    }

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
			mUsbReceiverContext = new WeakReference<Context>(context);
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
		synchronized (mAvailScannedDeviceList) {
			mAvailScannedDeviceList.clear();
		}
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
		Context usbContext = mUsbReceiverContext.get();
		if (usbContext == null)
			usbContext = context;
		if (usbContext != null && mKdcUsbReceiver != null)
			usbContext.unregisterReceiver(mKdcUsbReceiver);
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

   /**
    * Classifies the packet in rxBuffer by its symbology byte. UHF list packets are recognised from
    * _packetInfo alone and never read that byte.
    */
   private KDCData identifyWedgeDataType() {
      KDCData wedgeData = new KDCData();
      int nSymbology;
      if (_packetInfo.isUHFListPacket()) {
         wedgeData._dataType = DataType.UHF_LIST;
         wedgeData._nfcTag = NFCTag.RFID;
      } else // new packet
      {
         // The symbology byte follows the length field. That field is 2 bytes at offset 4 for 2D
         // or NFC packets and 1 byte otherwise, so this offset must match the length parsing in
         // createWedgeData.
         if (IsModel2D() || _packetInfo.isNFCPacket())
            nSymbology = rxBuffer.get(6);
         else
            nSymbology = rxBuffer.get(5);

         if (wedgeData.IsBarcodeData(IsModel2D(), nSymbology)) {
            wedgeData._dataType = DataType.BARCODE;
            if (IsModel2D())
               wedgeData._barcodeSymbology = KDCData._cameraSymbologyMap[nSymbology];
            else
               wedgeData._barcodeSymbology = KDCData._laserSymbologyMap[nSymbology];
         } else if (wedgeData.IsNFCData(nSymbology)) {
            wedgeData._dataType = DataType.NFC;
            // NFC type codes start at 112
            wedgeData._nfcTag = KDCData._nfcTagType[nSymbology - 112];
         } else if (wedgeData.IsMSRNonEncrypted(nSymbology)) {
            wedgeData._dataType = DataType.MSR;
         } else if (wedgeData.IsMSREncrypted(nSymbology)) {
            wedgeData._dataType = DataType.MSR;
            wedgeData._isEncrypted = true;
         } else if (wedgeData.IsGPSData(IsModel2D(), nSymbology)) {
            wedgeData._dataType = DataType.GPS;
         } else if (wedgeData.isKeyEvent(nSymbology)) {
            wedgeData._dataType = DataType.KEY_EVENT;
         } else {
            wedgeData._dataType = DataType.UNKNOWN;
            if (IsDisplay()) {
               byte[] bufField = rxBuffer.get(1, 3);
               // For example, a size of 40 puts the application field at offsets 38 and 39.
               int packetSize = KDCConverter.ToInt(bufField);
               // 2-byte application field located from the packet size
               bufField = rxBuffer.get(packetSize + 1 - 3, 2);
               // This sets the app data type that createWedgeData later uses to reserve 2 bytes at
               // the end of the payload. Only display models reach this call.
               wedgeData.parseApplicationData(IsModel2D(), nSymbology, bufField, 2);
            }
         }
      }
      return wedgeData;
   }

   /**
    * Builds a KDCData from the packet in rxBuffer: type, payload, timestamp, type-specific fields,
    * then the formatted record.
    */
   private KDCData createWedgeData() {
      int dataLengthSize = -1;
      KDCData wedgeData;
      wedgeData = identifyWedgeDataType();

      try {
         byte[] bufField;
         int packetSize;
         if (wedgeData.GetDataType() == DataType.UHF_LIST)
         {
            // UHF lists take their size from the packet info, not from a length field in the
            // buffer.
            packetSize = _packetInfo.length-3;
         }
         else if (!_kdcDeviceInfo.IsModel2D() && !_packetInfo.isNFCPacket()) {
            bufField = rxBuffer.get(4, 1);
            packetSize = KDCConverter.ToInt(bufField);
            packetSize++; // 1byte + size value;
            dataLengthSize = bufField.length;
         } else {
            bufField = rxBuffer.get(4, 2);
            packetSize = KDCConverter.ToInt(bufField);
            dataLengthSize = bufField.length;
         }

         if (wedgeData.GetDataType() == DataType.UHF_LIST) {
            wedgeData._dataLength = packetSize;
            wedgeData._rawData = rxBuffer.get(4, wedgeData._dataLength);
            wedgeData.parseUHFList();
         }
         else {
            //data length to next field from next byte
            int nextSize = 4 + dataLengthSize + 1;
            int extraBytes = (wedgeData.GetAppDataType() != AppDataType.UNKNOWN) ? 2 : 0;
            // The payload starts after offset 4, the length field and the symbology byte: offset 6
            // for a 1-byte length, 7 for a 2-byte one. With a 1-byte length of 19, packetSize is
            // 20 and the payload is 14 bytes at offsets 6 to 19. An app field would take 2 more
            // bytes off the end.
            wedgeData._dataLength = packetSize - nextSize - extraBytes;

            bufField = rxBuffer.get(nextSize, wedgeData._dataLength);
            wedgeData._rawData = bufField;
            // The payload string is decoded with the platform default charset.
            if (bufField != null)
               wedgeData._data = new String(bufField);

            nextSize += wedgeData._dataLength;
            // The 4-byte timestamp sits directly after the payload, at offsets 20 to 23 in the
            // example above.
            bufField = rxBuffer.get(nextSize, 4);
            wedgeData._timestamp = KDCConverter.FourBytesToDateTime(bufField);

            // These parse steps run for every non-UHF packet, except the NFC one, which needs an
            // NFC packet.
            wedgeData.parseMSRData(isDecryptEnabled, aesKey);
            if (_packetInfo.isNFCPacket())
               wedgeData.parseNFCData(_kdcDeviceInfo);
            wedgeData.parseGPSData();
            wedgeData.parseKeyEvent();
         }

         makeRecord(wedgeData);
      } catch (Exception e) {
         // Any exception, such as a null _kdcDeviceInfo, skips makeRecord and downgrades the
         // result to UNKNOWN instead of propagating.
         e.printStackTrace();
         wedgeData._dataType = DataType.UNKNOWN;
      }
      return wedgeData;
   }

   /**
    * Record layout, with parts separated by the data delimiter: serial number, type, payload,
    * location, timestamp, app quantity, then the record delimiter. An optional part is left out
    * together with its delimiter. A null delimiter setting gives an empty string, so parts run
    * together.
    */
   private void makeRecord(KDCData kdcData) {
      StringBuilder sb = new StringBuilder();
      String dataDelimiter = GetDataDelimiter(_kdcSyncOptions._dataDelimiter);
      if (_kdcSyncOptions._attachSerialNumber) {
         sb.append(_kdcDeviceInfo.GetSerialNumber());
         sb.append(dataDelimiter);
      }

      if (_kdcSyncOptions._attachType) {
         switch (kdcData._dataType) {
            case BARCODE:
               sb.append(kdcData._barcodeSymbology);
               sb.append(dataDelimiter);
               break;
            case UHF_LIST:
            case NFC:
               sb.append(kdcData._nfcTag);
               sb.append(dataDelimiter);
               break;
            default:
               break;
         }
      }

      switch (kdcData._dataType) {
         case MSR:
            sb.append(kdcData.GetMSRData());
            break;
         case UHF_LIST:
             ArrayList<String> uhfList = kdcData.GetUHFList();
             // RSSI formats emit rssi/tag pairs, e.g. "r1,t1,r2,t2" with a comma delimiter. The
             // RSSI list must be at least as long as the tag list.
             if(kdcData.GetUHFListDataType() == UHFDataType.RSSI_EPC
                 || kdcData.GetUHFListDataType() == UHFDataType.RSSI_PC_EPC)
             {
                 ArrayList<Integer> uhfrssiList = kdcData.GetUHFRssiList();
                 int i = 0;
                 while(i < uhfList.size())
                 {
                     sb.append(uhfrssiList.get(i));
                     sb.append(dataDelimiter);
                     sb.append(uhfList.get(i++));
                     if(uhfList.size() > i)
                        sb.append(dataDelimiter);
                 }
                 // Both branches break, so UHF_LIST never falls through into NFC.
                 break;
             }
             else
             {
                 int i = 0;
                 while(i < uhfList.size())
                 {
                     sb.append(uhfList.get(i++));
                     if(uhfList.size() >i)
                        sb.append(dataDelimiter);
                 }
                 break;
             }
	 case NFC:
            // The delimiter between UID and data is added only when both are present.
            if (kdcData.GetNFCUIDReversed() != null) {
               sb.append(kdcData.GetNFCUIDReversed());
               if (kdcData.GetNFCData() != null)
                  sb.append(dataDelimiter);
            }
            if (kdcData.GetNFCData() != null) {
               sb.append(kdcData._nfcData);
            }
            break;
         default:
            sb.append(kdcData.GetData());
            break;
      }

      if (_kdcSyncOptions._attachLocation) {
         if (kdcData._gpsData != null) {
            sb.append(dataDelimiter);
            sb.append(kdcData._gpsData);
         }
      }

      if (_kdcSyncOptions._attachTimestamp) {
         if (kdcData._timestamp != null) {
            sb.append(dataDelimiter);
            sb.append(kdcData._timestamp);
         }
      }

      if (kdcData.GetAppDataType() != AppDataType.UNKNOWN) {
         if (_kdcSyncOptions._attachAppQuantity) {
            sb.append(dataDelimiter);
            sb.append(kdcData.GetAppQuantity());
         }
      }

      String recordDelimiter = GetRecordDelimiter(_kdcSyncOptions._recordDelimiter);
      sb.append(recordDelimiter);

      kdcData._record = sb.toString();
   }

   /**
    * Fires a BARCODE event with no payload and no record, so listeners see a barcode event that
    * carries no data.
    */
   private void GenerateNoBarcodeReadEvent() {
      KDCData kdcData = new KDCData();
      kdcData._dataType = DataType.BARCODE;
      onDeviceDataReceived(kdcData);
   }

   /**
    * Each event is dispatched on a fresh thread. A type with its own listener goes only to that
    * listener; otherwise, and for all other types, it goes to the generic data listener.
    */
   private void onDeviceDataReceived(KDCData kdcData) {
      // Cleared before dispatch; the worker thread sets it again through eventFired after its
      // listener returns.
      _eventFired = false;
      if (kdcData == null) {
         Log.e("KDCReader", "wedgeData is null.");
         return;
      }
      // data without a dedicated listener falls back to the generic data listener
      switch (kdcData._dataType) {
         case BARCODE:
            if (_barcodeDataReceivedListener != null) {
               // interrupt only flags the previous thread and does not stop a listener that is
               // already running, so callbacks of one type may overlap.
               if (barcodeThread != null)
                  barcodeThread.interrupt();

               barcodeThread = new BarcodeDataThread(this, kdcData);
               barcodeThread.start();
               return;
            }
            break;
         case NFC:
         case UHF_LIST:
            if (_nfcDataReceivedListener != null) {
               if (nfcThread != null)
                  nfcThread.interrupt();

               nfcThread = new NFCDataThread(this, kdcData);
               nfcThread.start();
               return;
            }
            break;
         case MSR:
            if (_msrDataReceivedListener != null) {
               if (msrThread != null)
                  msrThread.interrupt();

               msrThread = new MSRDataThread(this, kdcData);
               msrThread.start();
               return;
            }
            break;
         case GPS:
            if (_gpsDataReceivedListener != null) {
               if (gpsThread != null)
                  gpsThread.interrupt();

               gpsThread = new GPSDataThread(this, kdcData);
               gpsThread.start();
               return;
            }
            break;
         default:
            break;
      }
      if (_dataReceivedListener != null) {
         if (dataThread != null)
            dataThread.interrupt();

         dataThread = new DataThread(this, kdcData);
         dataThread.start();

      }
   }

   /**
    * POS data is delivered only if ParseData succeeds and a POS listener is set. It never falls
    * back to the generic listener.
    */
   private void onDeviceDataReceived(KPOSData kdcposData){
      if(kdcposData.ParseData())
      {
         if(_posDataReceivedListener == null)
            return;

         if (_posThread != null)
            _posThread.interrupt();

         _posThread = new KPOSDataThread(this, kdcposData);
         _posThread.start();

      }
   }

   public static String GetDataDelimiterString(DataDelimiter dataDelimiter) {
      if (dataDelimiter != null) {
         switch (dataDelimiter) {
            case TAB:
               return "\t";
            case SPACE:
               return " ";
            case COMMA:
               return ",";
            case SEMICOLON:
               return ";";
         }
      }
      return "";
   }

   /**
    * Same mapping as GetDataDelimiterString; a null or unlisted value gives an empty string.
    */
   public static String GetDataDelimiter(DataDelimiter dataDelimiter) {
      if (dataDelimiter != null) {
         switch (dataDelimiter) {
            case TAB:
               return "\t";
            case SPACE:
               return " ";
            case COMMA:
               return ",";
            case SEMICOLON:
               return ";";
         }
      }
      return "";
   }

   public static String GetRecordDelimiterString(RecordDelimiter recordDelimiter) {
      if (recordDelimiter != null) {
         switch (recordDelimiter) {
            case LF:
               return "\n";
            case CR:
               return "\r";
            case CRnLF:
               return "\r\n";
            case TAB:
               return "\t";
         }
      }
      return "";
   }

   /**
    * Same mapping as GetRecordDelimiterString; a null or unlisted value gives an empty string.
    */
   public static String GetRecordDelimiter(RecordDelimiter recordDelimiter) {
      if (recordDelimiter != null) {
         switch (recordDelimiter) {
            case LF:
               return "\n";
            case CR:
               return "\r";
            case CRnLF:
               return "\r\n";
            case TAB:
               return "\t";
         }
      }
      return "";
   }

   void enableSecureSocket(boolean bSecure) {
      KDCConnection connection = _connection;
      if (connection != null) {
         connection.enableSecureSocket(bSecure);
      }
   }

   public void EnableAttachType(boolean attachType) {
      _kdcSyncOptions._attachType = attachType;
   }

   public void EnableAttachSerialNumber(boolean attachSerialNumber) {
      _kdcSyncOptions._attachSerialNumber = attachSerialNumber;
   }

   public void EnableAttachTimestamp(boolean attachTimestamp) {
      _kdcSyncOptions._attachTimestamp = attachTimestamp;
   }

   public void EnableAttachLocation(boolean attachLocation) {
      _kdcSyncOptions._attachLocation = attachLocation;
   }

   public void EnableAttachAppQuantity(boolean attachAppQuantity) {
      _kdcSyncOptions._attachAppQuantity = attachAppQuantity;
   }

   public void SetDataDelimiter(DataDelimiter dataDelimiter) {
      _kdcSyncOptions._dataDelimiter = dataDelimiter;
   }

   public void SetRecordDelimiter(RecordDelimiter recordDelimiter) {
      _kdcSyncOptions._recordDelimiter = recordDelimiter;
   }

   /**
    * Get the KDCDeviceInfo of connected KDC
    * @return KDCDeviceInfo instance.
    */
   public KDCDeviceInfo GetKDCDeviceInfo() {
      return _kdcDeviceInfo;
   }

   /**
    * Get the model name of connected KDC
    * @return Model name of connected KDC
    */
   public String GetKDCModelName() {

      if (_kdcDeviceInfo == null) {
         return "";
      }

      return _kdcDeviceInfo.GetModelName();
   }

   /**
    * Get the serial number of connected KDC
    * @return Serial number of connected KDC
    */
   public String GetKDCSerialNumber() {
      if (_kdcDeviceInfo == null) {
         return "";
      }

      // Refreshes the cached serial number on every call before returning it.
      _kdcDeviceInfo.setSerialNumber(getSerialNumber());
      return _kdcDeviceInfo.GetSerialNumber();
   }

   public String GetKDCFirmwareVersion() {
      if (_kdcDeviceInfo == null) {
         return "";
      }

      return _kdcDeviceInfo.GetFirmwareVersion();
   }

   public String GetKDCFirmwareBuild() {
      // Sends a command on every call instead of reading cached info, and does not check for a
      // device first.
      KDCCommand command = new KDCCommand("Iv");
      KDCCommandResult result = execCommand(command);
      return result.getResult();
   }

   /**
    * Get the bluetooth device of connected KDC
    * @return BluetoothDevice of connected KDC
    */
   public android.bluetooth.BluetoothDevice GetBluetoothDevice() {

      KDCDevice<?> kdcDevice = getCurrentDevice();

      if (kdcDevice != null) {
         if (kdcDevice.GetDevice() instanceof android.bluetooth.BluetoothDevice) {
            return (BluetoothDevice) kdcDevice.GetDevice();
         }
      }

      return null;
   }

   /**
    * Get the Bluetooth name of connected KDC
    * @return Bluetooth name of connected KDC
    */
   public String GetBluetoothName() {
      if (_kdcDeviceInfo == null) {
         return "";
      }

      return _kdcDeviceInfo.GetBluetoothName();
   }

   /**
    * Get the Bluetooth address of connected KDC
    * @return Bluetooth address of connected KDC
    */
   public String GetBluetoothAddress() {

      if (_kdcDeviceInfo == null) {
         return "";
      }

      return _kdcDeviceInfo.GetBluetoothAddress();
   }

   /**
    * Get the connected device
    * @return BluetoothDevice instance.
    */
   public android.bluetooth.BluetoothDevice GetConnectedDevice() {
      KDCDevice<?> kdcDevice = getCurrentDevice();
      if (kdcDevice != null) {
         if (kdcDevice.GetDevice() instanceof android.bluetooth.BluetoothDevice) {
            return (BluetoothDevice) kdcDevice.GetDevice();
         }
      }
      return null;
   }

   /**
    * Get the connected device
    * @return KDCDevice instance.
    */
   public KDCDevice<?> GetConnectedDeviceEx() {
      return getCurrentDevice();
   }

   /**
    * Get the bluetooth name of connected KDC
    * @return Bluetooth name of KDC
    */
   public String GetConnectedDeviceName() {
      if (_kdcDeviceInfo == null) {
         return "";
      }

      return _kdcDeviceInfo.GetBluetoothName();
   }

   /**
    * Indicates whether the connected device has a magnetic card reader.
    * @return whether the device has a magnetic card reader.
    */
   public boolean IsMSRSupported() {
      return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsMSR());
   }

   private void connectionNone() {
      if (configThread != null) {
         configThread.interrupt();
      }
      long timeStart = System.currentTimeMillis();
      // getHoldCount reports holds by the calling thread only, not by threads waiting elsewhere.
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdLock cnt:" + cmdLock.getHoldCount() + " connLock cnt:" + connLock.getHoldCount());

      sendSignalAll();
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - timeStart) + "ms");
   }

   private void connectionLost() {
      if (configThread != null) {
         configThread.interrupt();
      }

      long timeStart = System.currentTimeMillis();
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdLock cnt:" + cmdLock.getHoldCount() + " connLock cnt:" + connLock.getHoldCount());

      sendSignalAll();
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - timeStart) + "ms");

      // Only a lost connection clears the user-disconnect flag; connectionNone and
      // connectionFailed leave it as is.
      synchronized (this) {
         _disconnectByUser = false;
      }
   }

   private void connectionFailed() {

      long timeStart = System.currentTimeMillis();
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdLock cnt:" + cmdLock.getHoldCount() + " connLock cnt:" + connLock.getHoldCount());

      sendSignalAll();
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - timeStart) + "ms");
   }

   /**
    * Wakes every thread waiting on the command, connection and data conditions, so pending waits
    * return once the link state changes. Each lock is released before the next is taken, so this
    * never holds two at once.
    */
   private void sendSignalAll() {
      cmdLock.lock();
      try {
         cmdCond.signalAll();
      } finally {
         cmdLock.unlock();
      }

      connLock.lock();
      try {
         connCond.signalAll();
      } finally {
         connLock.unlock();
      }

      dataLock.lock();
      try {
         dataCond.signalAll();
      } finally {
         dataLock.unlock();
      }
   }

   /**
    * Get the paired KDC Device list.
    * @return A ArrayList instance that contains paired KDC Devices
    */
   @SuppressLint("MissingPermission")
   public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
      // Lists only bonded devices whose name starts with "KDC". With no adapter the list is empty,
      // and devices with a null name are skipped.
      ArrayList<BluetoothDevice> kdcList = new ArrayList<>();
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter != null) {
         Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
         for (BluetoothDevice device : deviceSet) {
            if (device != null && device.getName() != null) {
               if (device.getName().startsWith("KDC")) {
                  kdcList.add(device);
               }
            }
         }
      }

      return kdcList;
   }



    public boolean IsGPSSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsGPS() : false;
    }

    public boolean IsUHFSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsUHF() : false;
    }

    public boolean IsNFCSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsNFC() : false;
    }

    public boolean IsVibratorSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsVib() : false;
    }

    public boolean IsFlashSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsFlash() : false;
    }

    public boolean IsKeyPadSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsKeypad() : false;
    }

    public boolean IsBarcodeSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsBarcode() : false;
    }

    public boolean IsWiFiSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsWiFi() : false; }

    public boolean IsPOSSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsPOS() : false; }

    public boolean IsPassportReaderSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsPassportReader() : false; }

    public boolean IsFingerPrintSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsFingerPrint() : false; }

    /**
     * Returns false without sending a command when the device lacks Wi-Fi. The other Wi-Fi getters
     * and setters below send their commands regardless.
     */
    public boolean IsWiFiInstalled() {
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GwQ"));
        boolean status = KDCConverter.ToBoolean(result.getRawResult());
        return status;
    }

    public boolean EnableWiFiPower(boolean enable) {
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GwPS", enable));
        return result.getStatus();
    }

    public boolean IsWiFiPowerEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GwPG"));
        boolean isPowerOn = KDCConverter.ToBoolean(result.getRawResult());
        return isPowerOn;
    }

    public boolean EnableWiFiAutoConnect(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GwCS", enable));
        return result.getStatus();
    }

    public boolean IsWiFiAutoConnectEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GwCG"));
        boolean isAutoConnect = KDCConverter.ToBoolean(result.getRawResult());
        return isAutoConnect;
    }

    public boolean SetWiFiServerIPAddress(String address) {
        // Use 0.0.0.0 if address is null
        if(null == address)
        {
            address = "0.0.0.0";
        }

        // String setters end their command with a carriage-return terminator. The numeric and
        // boolean setters keep the command's default.
        KDCCommand cmd = new KDCCommand("GwSIS", address);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiServerIPAddress() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSIG"));
        return result.getResult();
    }

    public boolean SetWiFiServerURLAddress(String url) {
        // Use an empty string if url is null
        if(null == url)
        {
            url = "";
        }

        KDCCommand cmd = new KDCCommand("GwSUS", url);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiServerURLAddress() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSUG"));
        return result.getResult();
    }

    public boolean SetWiFiServerPortNumber(int port) {
        KDCCommandResult result = execCommand(new KDCCommand("GwSNS", port));
        return result.getStatus();
    }

    public int GetWiFiServerPortNumber() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSNG"));
        int port = KDCConverter.ToInt32(result.getRawResult());
        return port;
    }

    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        if(null == protocol) {
            return false;
        }

        // The protocol travels by ordinal, so reordering the WiFiProtocol constants changes both
        // what is sent here and how replies are mapped back.
        KDCCommandResult result = execCommand(new KDCCommand("GwSLS", protocol.ordinal()));
        return result.getStatus();
    }

    /**
     * The reply is matched against enum ordinals. Any index with no matching constant falls back
     * to UDP rather than null, so a failed query and a genuine UDP setting look the same.
     */
    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSLG"));
        // UDP doubles as the fallback result.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        int index = KDCConverter.ToInt32(result.getRawResult());
        for (KDCConstants.WiFiProtocol proto : KDCConstants.WiFiProtocol.values()) {
            if (index == proto.ordinal()) {
                protocol = proto;
                break;
            }
        }
        return protocol;
    }

    public boolean EnableWiFiSSL(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GwSSS", enable));
        return result.getStatus();
    }

    public boolean IsWiFiSSLEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSSG"));
        boolean enabled = KDCConverter.ToBoolean(result.getRawResult());
        return enabled;
    }

    public boolean SetWiFiServerPage(String page) {

        // Use an empty string if page is null
        if(null == page)
        {
            page = "";
        }

        KDCCommand cmd = new KDCCommand("GwSPS", page);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiServerPage() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSPG"));
        return result.getResult();
    }

    public boolean SetWiFiCertification(byte[] data) {

        if(null == data) {
            return false;
        }

        // The byte count is sent ahead of the data itself. An empty array sends a count of 0,
        // while null returns false and sends nothing.
        KDCCommandResult result = execCommand(new KDCCommand("GwSCS", data.length, data));
        return result.getStatus();
    }

    /**
     * Returns null when the command fails or carries no raw data. Otherwise the result is two
     * bytes shorter than the raw response; a 10-byte response gives an 8-byte certificate.
     */
    public byte[] GetWiFiCertification() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSCG"));
        byte[] resultData = null;
        if (result.getStatus()) {
            if (result.getRawResult() != null) {
                // Skip the two leading bytes of the raw response
                resultData = new byte[result.getRawResult().length - 2];
                System.arraycopy(result.getRawResult(), 2, resultData, 0, result.getRawResult().length - 2);
            }
        }
        return resultData;
    }

    public boolean SetWiFiApSSID(String name) {

        // Use an empty string if name is null
        if(null == name)
        {
            name = "";
        }

        KDCCommand cmd = new KDCCommand("GwASS", name);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiApSSID() {
        KDCCommandResult result = execCommand(new KDCCommand("GwASG"));
        return result.getResult();
    }

    public boolean SetWiFiApPasscode(String passcode) {
        // Use an empty string if passcode is null
        if(null == passcode)
        {
            passcode = "";
        }

        KDCCommand cmd = new KDCCommand("GwAPS", passcode);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiApPasscode() {
        KDCCommandResult result = execCommand(new KDCCommand("GwAPG"));
        return result.getResult();
    }

    public KDCConstants.KDCConnectionMode GetKDCConnectionMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GhCG"));
        KDCConstants.KDCConnectionMode connectionMode = KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(result.getRawResult()));
        return connectionMode;
    }

    public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode connectionMode) {
        if(null == connectionMode)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GhCS", connectionMode.getValue()));
        return result.getStatus();
    }

    public boolean GetChargingStatus() {
        KDCCommandResult result = execCommand(new KDCCommand("GhPG"));
        boolean chargingStatus = KDCConverter.ToBoolean(result.getRawResult());
        return chargingStatus;
    }

    public boolean SetChargingStatus(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GhPS", enable));
        return result.getStatus();
    }

    public KDCConstants.ChargingThreshold GetChargingThreshold() {
        KDCCommandResult result = execCommand(new KDCCommand("GhTG"));
        return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold) {
        if(null == threshold)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GhTS", threshold.getValue()));
        return result.getStatus();
    }

    public boolean IsUHFPowerEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUPG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFPower(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUPS", enable));
        return result.getStatus();
    }

    /**
     * Returns null when UHF is unsupported or the command fails, so callers must check before use.
     * The same holds for the power-off time, data format and power level getters.
     */
    public KDCConstants.UHFPowerTime GetUHFPowerOnTime() {
        KDCConstants.UHFPowerTime time = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUOG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                time = KDCConstants.UHFPowerTime.getPowerTime(index);
            }
        }
        return time;
    }

    public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime time) {
        if (!IsUHFSupported() || null == time)
            return false;

        // UHF power time, data format, power level, read mode and data type are all sent by
        // ordinal(), so their enum order must stay in step with the device. Connection mode,
        // charging threshold and region use getValue() instead.
        KDCCommandResult result = execCommand(new KDCCommand("GRUOS", time.ordinal()));
        return result.getStatus();
    }

    public KDCConstants.UHFPowerTime GetUHFPowerOffTime() {
        KDCConstants.UHFPowerTime time = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUFG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                time = KDCConstants.UHFPowerTime.getPowerTime(index);
            }
        }
        return time;
    }

    public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime time) {
        if (!IsUHFSupported() || null == time)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUFS", time.ordinal()));
        return result.getStatus();
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        KDCConstants.UHFDataFormat format = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUDG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                format = KDCConstants.UHFDataFormat.getDataFormat(index);
            }
        }
        return format;
    }

    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat format) {
        if (!IsUHFSupported() || null == format)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUDS", format.ordinal()));
        return result.getStatus();
    }

    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        KDCConstants.UHFPowerLevel level = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUAG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                level = KDCConstants.UHFPowerLevel.getPowerLevel(index);
            }
        }
        return level;
    }

    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
        if (!IsUHFSupported() || null == level)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUAS", level.ordinal()));
        return result.getStatus();
    }

    public boolean IsUHFSingleReadEnabled() {
        KDCCommandResult result;
        // The -1 default means that with no UHF module attached, or a failed query, the method
        // reports false. Only a reported value of exactly 0 counts as single read.
        int UHFMultipleReadEnabled = -1;
        // UHF calls gate in one of two ways. Some check IsUHFSupported(), which is the device
        // capability. Others check isUHFAttached() on the device info. Keep each method's gate as
        // it is when adding or moving calls.
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus()) {
                UHFMultipleReadEnabled = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return UHFMultipleReadEnabled != 0 ? false : true;
    }

    public boolean EnableUHFSingleRead() {
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            //0 Single Read
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 0));
            return result.getStatus();
        }
        return false;
    }

    public boolean IsUHFMultipleReadEnabled() {
        KDCCommandResult result;
        // As with single read, -1 yields false when no UHF module is attached. Only a value of
        // exactly 1 counts as multiple, so any value other than 0 or 1 reads as neither single nor
        // multiple.
        int UHFMultipleReadEnabled = -1;
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            result = execCommand(new KDCCommand("GROG"));
            // The value is parsed without checking the command status, unlike
            // IsUHFSingleReadEnabled.
            UHFMultipleReadEnabled = KDCConverter.ToInt32(result.getRawResult());
        }
        return UHFMultipleReadEnabled == 1;
    }

    public boolean EnableUHFMultipleRead() {
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            // 1 Multiple Read
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 1));
            return result.getStatus();
        }
        return false;
    }

    public KDCConstants.UHFReadMode GetUHFReadMode() {
        KDCConstants.UHFReadMode mode = null;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
            if (result.getStatus()) {
                int index = KDCConverter.ToInt32(result.getRawResult());
                mode = KDCConstants.UHFReadMode.getReadMode(index);
            }
        }
        return mode;
    }

    public boolean SetUHFReadMode(KDCConstants.UHFReadMode mode) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached() || null == mode)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRRS", mode.ordinal()));
        boolean status = result.getStatus();
        return status;
    }

    public KDCConstants.UHFDataType GetUHFDataType() {
        KDCConstants.UHFDataType type = null;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
            if (result.getStatus()) {
                int index = KDCConverter.ToInt32(result.getRawResult());
                type = KDCConstants.UHFDataType.getDataType(index);
            }
        }
        return type;
    }

    public boolean SetUHFDataType(KDCConstants.UHFDataType type) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached() || null == type)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUMS", type.ordinal()));
        boolean status = result.getStatus();
        return status;
    }

    public boolean IsUHFDuplicateCheckEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUdG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFDuplicateCheck(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUdS", enable));
        return result.getStatus();
    }

    public String GetUHFId() {
        String id = null;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUq"));
            if (result.getStatus()) {
                id = result.getResult();
            }
        }
        return id;
    }

    /**
     * -1 marks a failed query. The setter never sends a negative value, so -1 cannot be confused
     * with a stored timeout.
     */
    public int GetUHFReadingTimeout() {
        KDCCommandResult result;
        result = execCommand(new KDCCommand("GRUtG"));
        if(result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        else
            return -1;
    }

    /**
     * The value is clamped into 0..65535 rather than rejected; -5 is sent as 0 and 70000 as 65535.
     */
    public boolean SetUHFReadingTimeout(final int timeout) {
        int settingVal = timeout;

        if (settingVal < UHF_MIN_READING_TIMEOUT) {
            settingVal = UHF_MIN_READING_TIMEOUT;
        } else if (settingVal > UHF_MAX_READING_TIMEOUT) {
            settingVal = UHF_MAX_READING_TIMEOUT;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRUtS", settingVal));
        return result.getStatus();
    }

    public boolean StartUHFUserReadWriteMode() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        // Start and finish send the same GRUUS command, with true to enter user read/write mode
        // and false to leave it. Callers should pair the two calls.
        KDCCommand cmd = new KDCCommand("GRUUS", true);
        KDCCommandResult result = execCommand( cmd);
        boolean status = result.getStatus();

        return status;
    }

    public boolean FinishUHFUserReadWriteMode() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommand cmd = new KDCCommand("GRUUS", false);
        KDCCommandResult result = execCommand( cmd);
        boolean status = result.getStatus();

        return status;
    }

    /**
     * Two queries decide the mode. A nonzero GRUsG value means ACTIVE and GROG is not asked. Only
     * a zero value leads on to GROG, where nonzero means MULTIPLE and zero means SINGLE. Null is
     * returned when no UHF module is attached or either query fails.
     */
    public KDCConstants.UHFReadTagMode GetUHFReadTagMode() {
        KDCConstants.UHFReadTagMode readTagMode = null;
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));
            if (result.getStatus()) {
                int ReadModeSelect = KDCConverter.ToInt32(result.getRawResult());
                if (ReadModeSelect != 0)
                    readTagMode = KDCConstants.UHFReadTagMode.ACTIVE;
                else {
                    result = execCommand(new KDCCommand("GROG"));
                    if (result.getStatus()) {
                        ReadModeSelect = KDCConverter.ToInt32(result.getRawResult());
                        if (ReadModeSelect != 0)
                            readTagMode = KDCConstants.UHFReadTagMode.MULTIPLE;
                        else
                            readTagMode = KDCConstants.UHFReadTagMode.SINGLE;
                    }
                }
            }
        }
        return readTagMode;
    }

    /**
     * The device keeps two settings. GRUsS is sent first and is true only for ACTIVE. GROS is sent
     * only for SINGLE or MULTIPLE, so choosing ACTIVE leaves the stored single/multiple choice
     * untouched. If the first command fails, the second is never sent and false is returned.
     */
    public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode readTagMode) {
        boolean status = false;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached() && null != readTagMode) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUsS", readTagMode == KDCConstants.UHFReadTagMode.ACTIVE));
            status = result.getStatus();
            if (status) {
                if (readTagMode != KDCConstants.UHFReadTagMode.ACTIVE) {
                    result = execCommand(new KDCCommand("GROS", readTagMode == KDCConstants.UHFReadTagMode.MULTIPLE));
                    status = result.getStatus();
                }
            }
        }

        return status;
    }

    public boolean IsUHFStopActiveReadEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUoG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFStopActiveRead(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUoS", enable));
        return result.getStatus();
    }

    /**
     * -1 marks a failed query, distinct from every count the setter can store.
     */
    public int GetUHFBeepCount() {
        KDCCommandResult result;
        result = execCommand(new KDCCommand("GRUcG"));
        if(result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        else
            return -1;
    }

    /**
     * The value is clamped into 0..50 rather than rejected; 80 is sent as 50 and -3 as 0.
     */
    public boolean SetUHFBeepCount(int count) {
        int settingVal = count;

        if (settingVal < UHF_MIN_BEEP_COUNT) {
            settingVal = UHF_MIN_BEEP_COUNT;
        } else if (settingVal > UHF_MAX_BEEP_COUNT) {
            settingVal = UHF_MAX_BEEP_COUNT;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRUcS", settingVal));
        return result.getStatus();
    }

    public boolean IsUHFStoreDataEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUrG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFStoreData(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUrS", enable));
        return result.getStatus();
    }

    public boolean IsUHFChargingEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUpG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFCharging(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUpS", enable));
        return result.getStatus();
    }

    public boolean EnableUHFBurstMode() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommand cmd = new KDCCommand("GRUf");
        KDCCommandResult result = execCommand(cmd);
        boolean status = result.getStatus();
        return status;
    }

    public boolean IsUHFModuleAttached() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUQ"));
        return commandResult.getStatus();
    }

    public KDCConstants.UHFRegion GetUHFRegion() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return null;

        KDCCommandResult result = execCommand(new KDCCommand("GRUCG"));
        KDCConstants.UHFRegion region = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
        return region;
    }

    public boolean SetUHFRegion(KDCConstants.UHFRegion region) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached() || null == region)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUCS", region.getValue()));
        return result.getStatus();
    }

    public boolean ExecuteUHFSmartHopping() {
        if (!IsUHFSupported())
            return false;

        // setWaitTime returns the command, so the longer wait is applied before execCommand runs.
        // Smart hopping is the only call here that overrides the wait.
        KDCCommandResult result = execCommand(new KDCCommand("GRUH").setWaitTime(10000));
        return result.getStatus();
    }

    public boolean IsUHFSmartHoppingEnabled() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhG"));
        boolean smartHopping = KDCConverter.ToBoolean(result.getRawResult());
        return smartHopping;
    }

    public boolean EnableUHFSmartHopping(boolean enable) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhS", enable));
        return result.getStatus();
    }

    /**
     * Sent without waiting for a reply, so it can be issued while a reading is still in progress.
     */
    public void CancelUHFReading() {
        execCommandNoWait(new KDCCommand("a"), false);
    }

	/**
	 * Reads the tags found by the RFID engine within the given time, without duplicates.
	 * @param timeout
	 * @param uhfStatus
	 * @return
	 */
	public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus uhfStatus)
	{
		// The result stays null when no UHF device is attached, the header check fails, or the
		// reply is shorter than five characters. An empty list means the command succeeded but no
		// tags were found.
		ArrayList<byte[]> tagList = null;
		boolean UHFAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		// This flag is read before a null uhfStatus is replaced, so a null argument always takes
		// the hex-to-bytes conversion path below.
		boolean isHexFormat = uhfStatus != null && uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		if (UHFAttached)
		{
			// The timeout is turned into a count of 100 ms steps and clamped to 0..255. For
			// example, 3000 gives 30, 30000 gives 300 and is cut to 255, and a negative timeout
			// gives 0.
			int maxCount = timeout / UHF_TIMEOUT_UNIT;
			if (maxCount > UHF_MAX_TIMEOUT)
			{
				maxCount = UHF_MAX_TIMEOUT;
			}
			else if (maxCount < UHF_MIN_TIMEOUT)
			{
				maxCount = UHF_MIN_TIMEOUT;
			}

			String param = Integer.toString(maxCount);
			// The reply wait is the requested timeout plus 8000, so it always lasts longer than
			// the inventory itself.
			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUK", param).setWaitTime(timeout + 8000));
			
			// A tag list is built only when the header parses and the reported error code is 0.
			if (parseUHFResponseHeader(commandResult, uhfStatus) == true && uhfStatus.GetErrorCode() == 0)
			{
				try
				{
					// The first five characters of the reply are skipped as its header. Only the
					// text after them holds data.
					String resultTemp = commandResult.getResult().substring(5);

					String[] resultArr = resultTemp.split(";");

					// The HashSet drops repeated tag strings, so the order of the returned list
					// does not follow the order of the reply.
					HashSet<String> resultCollection = new HashSet<>();
					Collections.addAll(resultCollection, resultArr);

					tagList = new ArrayList<>();
					String tempTag;

					for(String result : resultCollection)
					{
						tempTag = result;
						// Empty entries are skipped. These come from an empty reply body or from
						// separators next to each other.
						if(tempTag.isEmpty() == false)
						{
							if (isHexFormat)
							{
								// In hex format the tag text is returned as its character bytes.
								// Otherwise it is converted back to raw bytes.
								tagList.add(tempTag.getBytes());
							}
							else
							{
								tagList.add(KDCConverter.ASCIIHexString2HexArray(tempTag));
							}
						}
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
			}
		}

		return tagList;
	}

	/**
	 * Selects the tag with the given ID.
	 * @param currentTagID
	 * @param uhfStatus
	 * @return
	 */
	public boolean SelectUHFTag(byte[] currentTagID, UHFStatus uhfStatus)
	{
		boolean uhfSuccess = false;
		boolean deviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();

		// An empty or null ID returns false before any command is sent.
		if(currentTagID == null || currentTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (deviceAttached == true)
		{
			String param;
			int halfByteCt;

			if(isHexFormat)
			{
				// In hex format the ID bytes are already hex characters and are used as they are.
				// Otherwise the raw bytes are turned into hex text.
				param = new String(currentTagID);
			}
			else
			{
				param = KDCConverter.ToHexString(currentTagID);
			}

			// The tag ID is padded on the right with '0' up to a whole number of 16-bit words,
			// which is four hex characters each. For example, "ABCDEF" becomes "ABCDEF00".
			halfByteCt = param.length() % 4;

			if(halfByteCt != 0)
			{
				StringBuilder builder = new StringBuilder(param);

				for(int i = halfByteCt;i < 4; ++i)
				{
					builder.append("0");
				}

				param = builder.toString();
			}

			KDCCommandResult result = execCommand(new KDCCommand("GRUT", param).setWaitTime(8000));
			
			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Reads the memory data of the selected tag.
	 * @param selectedTagID
	 * @param memoryBank
	 * @param offset Tag 메모리 읽을 위치.
	 * @param size 읽을 Tag 메모리의 크기.
	 * @param uhfStatus
	 * @return
	 */
	public byte[] ReadUHFTagMemory(byte[] selectedTagID, KDCConstants.UHFMemoryBank memoryBank, int offset, int size, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		byte[] byptReadData = null;

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return byptReadData;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			// The memory bank is sent as its enum ordinal in two hex digits, so reordering
			// UHFMemoryBank changes the value the device receives.
			String bankParam = String.format(Locale.US, "%02X", memoryBank.ordinal() & 0xFF);
			// Offset and size are cut to 16 bits and sent as four hex digits. For example, 70000
			// (0x11170) is sent as "1170".
			String wordAddressParam = String.format(Locale.US, "%04X", offset & 0xFFFF);
			String wordCountParam = String.format(Locale.US, "%04X", size & 0xFFFF);
			String tagIDParam;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			// Tag ID is cut or zero-padded to 8 characters.
			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			String param = String.format(Locale.US, "%s;%s;%s;%s", tagIDParam, bankParam, wordAddressParam, wordCountParam);

			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUR", param).setWaitTime(8000));

			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						String resultTemp = commandResult.getResult().substring(5);

						if (isHexFormat)
						{
							// The returned data follows the same format rule as the tag list:
							// character bytes in hex format, raw bytes otherwise.
							byptReadData = resultTemp.getBytes();
						}
						else
						{
							byptReadData = KDCConverter.ASCIIHexString2HexArray(resultTemp);
						}
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return byptReadData;
	}

	/**
	 * Writes to the tag memory.
	 * @param selectedTagID
	 * @param memoryBank
	 * @param offset
	 * @param size
	 * @param tagData
	 * @param uhfStatus
	 * @return
	 */
	public boolean WriteUHFTagMemory(byte[] selectedTagID, KDCConstants.UHFMemoryBank memoryBank, int offset, int size, byte[] tagData, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		// Both the ID and the data must be non-empty, or nothing is sent.
		if(selectedTagID == null || tagData == null || selectedTagID.length == 0 || tagData.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			String tagIDParam;
			String tagDataParam;

			int wordCount = size;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if (isHexFormat)
			{
				tagDataParam = new String(tagData);
			}
			else
			{
				tagDataParam = KDCConverter.ToHexString(tagData);
			}

			// Bank and offset are encoded the same way as in ReadUHFTagMemory: the ordinal in two
			// digits and the low 16 bits in four digits.
			String bankParam = String.format(Locale.US, "%02X", memoryBank.ordinal() & 0xFF);
			String wordAddressParam = String.format(Locale.US, "%04X", offset & 0xFFFF);

			// The tag ID is cut or zero-padded to exactly 8 characters, as in the other tag
			// commands.
			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			// The data is padded on the right with '0' up to whole 16-bit words. For example,
			// "12345" becomes "12345000".
			int halfByteCt = tagDataParam.length() % 4;

			if(halfByteCt != 0)
			{
				StringBuilder builder = new StringBuilder(tagDataParam);

				for (int i = halfByteCt; i < 4; ++i)
				{
					builder.append("0");
				}

				tagDataParam = builder.toString();
			}

			// A word count of 0 sends the padded data unchanged with a count of 0000. Otherwise
			// the data is cut to size*4 characters, or the count is lowered to the words actually
			// present. For example, "12345000" with size 1 becomes "1234", and with size 3 the
			// count drops to 2.
			if(wordCount != 0)
			{
				int maxDataLength = wordCount * 4;

				if(maxDataLength < tagDataParam.length())
				{
					tagDataParam = tagDataParam.substring(0, maxDataLength);
				}
				else if(maxDataLength > tagDataParam.length())
				{
					wordCount = tagDataParam.length() / 4;
				}
			}

			String wordCountParam = String.format(Locale.US, "%04X", wordCount & 0xFFFF);

			String param = String.format(Locale.US, "%s;%s;%s;%s;%s", tagIDParam, bankParam, wordAddressParam, wordCountParam, tagDataParam);
			KDCCommandResult result = execCommand(new KDCCommand("GRUW", param).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Sends a lock command for the selected tag with a 24-bit access mask. It returns false for an
	 * empty ID, when no UHF device is attached, or when the reply reports an error.
	 */
	public boolean SetUHFTagLock(byte[] selectedTagID, int accessMask, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			String tagIDParam;
			String accessMaskParam;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			// The access mask keeps only its low 24 bits and is sent as six hex digits.
			accessMaskParam = String.format(Locale.US, "%06X", accessMask & 0xFFFFFF);
			String param = String.format(Locale.US, "%s;%s", tagIDParam, accessMaskParam);

			KDCCommandResult result = execCommand(new KDCCommand("GRUL", param).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Kill tag.
	 * @param selectedTagID
	 * @param uhfStatus
	 * @return
	 */
	public boolean KillUHFTag(byte[] selectedTagID, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = (uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

		if (isDeviceAttached)
		{
			String tagIDParam;

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder sb = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					sb.append("0");
				}

				tagIDParam = sb.toString();
			}

			KDCCommandResult result = execCommand(new KDCCommand("GRUZ", tagIDParam).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Gen2 Tag를 Untraceable 시키는 함수.
	 * @param CP4
	 * @param CP3
	 * @param CP2
	 * @param CP1
	 * @param CP0
	 * @param selectedTagID
	 * @param uhfStatus err 체크용 : status bit 체크용이 아닌
	 * @return
	 */
	public boolean SetUHFUntraceable(int CP4, int CP3, int CP2, int CP1, int CP0, byte[] selectedTagID, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;
		List<Integer> listSegment = new ArrayList<>();

		if(selectedTagID == null || selectedTagID.length == 0)
		{
			return uhfSuccess;
		}

		if (uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		// The order CP4 to CP0 is the order of the fields in the command.
		listSegment.add(CP4);
		listSegment.add(CP3);
		listSegment.add(CP2);
		listSegment.add(CP1);
		listSegment.add(CP0);

		if (isDeviceAttached)
		{
			String tagIDParam;
			StringBuilder sb = new StringBuilder();

			for(Integer segment : listSegment)
			{
				// Each segment keeps only its low 8 bits. Every segment is followed by ';', and
				// the tag ID comes last.
				sb.append(KDCConverter.ToHexString(segment & 0xFF));
				sb.append(";");
			}

			if (isHexFormat)
			{
				tagIDParam = new String(selectedTagID);
			}
			else
			{
				tagIDParam = KDCConverter.ToHexString(selectedTagID);
			}

			if(tagIDParam.length() > 8)
			{
				tagIDParam = tagIDParam.substring(0, 8);
			}
			else if(tagIDParam.length() < 8)
			{
				StringBuilder stringBuilder = new StringBuilder(tagIDParam);

				for(int i = tagIDParam.length();i < 8;++i)
				{
					stringBuilder.append("0");
				}

				tagIDParam = stringBuilder.toString();
			}

			sb.append(tagIDParam);

			KDCCommandResult result = execCommand(new KDCCommand("GRUS", sb.toString()).setWaitTime(8000));

			if (parseUHFResponseHeader(result, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Select 파라미터 설정 함수.
	 * @param selectTarget
	 * @param actionField
	 * @param memoryBank
	 * @param bitPointer
	 * @param maskLengths
	 * @param maskByteArray
	 * @param truncField
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public boolean SetUHFSelectParameter(int selectTarget, int actionField, KDCConstants.UHFMemoryBank memoryBank, int bitPointer, int maskLengths, byte[] maskByteArray, boolean truncField, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;
		StringBuilder sb = new StringBuilder();
		int maxBitCount;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		// These arguments are checked only after uhfStatus is set, so a call rejected here still
		// returns false without contacting the device.
		if(memoryBank == null || maskByteArray == null)
		{
			return uhfSuccess;
		}
		else
		{
			if(isHexFormat)
			{
				// This limit is checked against the array length. In both formats it allows at
				// most 64 hex characters: 64 characters as is, or 32 raw bytes, each written as
				// two characters.
				maxBitCount = 64;
			}
			else
			{
				maxBitCount = 32;
			}

			if(maskByteArray.length > maxBitCount)
			{
				return uhfSuccess;
			}
		}

		if (isDeviceAttached)
		{
			String maskParam;

			if(isHexFormat)
			{
				maskParam = new String(maskByteArray);
			}
			else
			{
				maskParam = KDCConverter.ToHexString(maskByteArray);
			}

			// Mask 는 만약 홀수 자리가 왔을 때 0을 하나 붙여준다.
			int halfByteCt = maskParam.length() % 2;

			if(halfByteCt != 0)
			{
				sb.setLength(0);
				sb.trimToSize();
				sb.append(maskParam);

				for(int i = halfByteCt;i < 2; ++i)
				{
					sb.append("0");
				}

				maskParam = sb.toString();
			}

			// The mask length is in bits and is turned into hex characters by rounding up to whole
			// bytes. For example, 12 bits gives 2 bytes, which is 4 characters.
			int maskCharLengthFromMaskLengthParam = maskLengths / 8;

			if(maskLengths % 8 != 0)
					++maskCharLengthFromMaskLengthParam;

			maskCharLengthFromMaskLengthParam *= 2;

			if(maskCharLengthFromMaskLengthParam != 0)
			{
				// If the mask is shorter than the bit length asks for, the length is lowered to
				// match it. For example, "ABCD" gives 16 bits. If the mask is longer, it is cut. A
				// length of 0 sends the whole mask with a length field of 0.
				if(maskCharLengthFromMaskLengthParam > maskParam.length())
				{
					maskLengths = maskParam.length() * 8 / 2;
				}
				else if(maskCharLengthFromMaskLengthParam < maskParam.length())
				{
					maskParam = maskParam.substring(0, maskCharLengthFromMaskLengthParam);
				}
			}

			sb.setLength(0);
			sb.trimToSize();
			sb.append(KDCConverter.ToHexString(selectTarget & 0xFF));
			sb.append(";");
			sb.append(KDCConverter.ToHexString(actionField & 0xFF));
			sb.append(";");
			sb.append(KDCConverter.ToHexString(memoryBank.ordinal() & 0xFF));
			sb.append(";");
			sb.append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(bitPointer)));
			sb.append(";");
			// Only the low 8 bits of the mask length are sent, so lengths of 256 bits or more wrap
			// around.
			sb.append(KDCConverter.ToHexString(maskLengths & 0xFF));
			sb.append(";");
			sb.append(maskParam);
			sb.append(";");
			// The truncate flag is sent as 1 or 0.
			sb.append(KDCConverter.ToHexString((truncField == true ? 1 : 0)));

 			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUES", sb.toString()).setWaitTime(8000));
			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Select 파라미터 불러오기 함수.
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public UHFResult GetUHFSelectParameter(UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		UHFResult uhfResult = null;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (isDeviceAttached)
		{
			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUEG").setWaitTime(8000));

			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						String resultStr = commandResult.getResult().substring(5);
						String[] returnValuesStr = resultStr.split(";");

						// Fewer than seven fields gives a null result. Any fields after the
						// seventh are ignored.
						if(returnValuesStr.length < 7)
						{
							return uhfResult;
						}

						int selectTarget = Integer.valueOf(returnValuesStr[0], 16);
						int actionField = Integer.valueOf(returnValuesStr[1], 16);
						KDCConstants.UHFMemoryBank memoryBank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(returnValuesStr[2], 16));
						int bitPointer = Integer.valueOf(returnValuesStr[3], 16);
						int maskLengths = Integer.valueOf(returnValuesStr[4], 16);
						byte[] maskByte;
						boolean truncField = KDCConverter.ToBoolean(returnValuesStr[6].getBytes());

						if(isHexFormat)
						{
							maskByte = returnValuesStr[5].getBytes();
						}
						else
						{
							maskByte = KDCConverter.ASCIIHexString2HexArray(returnValuesStr[5]);
						}

						uhfResult = new UHFResult();
						uhfResult.setSelectParameter(new UHFResult.SelectParameter(selectTarget, actionField, memoryBank, bitPointer, maskLengths, maskByte, truncField));
					}
					catch (NumberFormatException | NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return uhfResult;
	}

	/**
	 * Query 파라미터 설정 함수.
	 * @param DR
	 * @param M
	 * @param TREXT
	 * @param sel
	 * @param session
	 * @param target
	 * @param qField
	 * @param uhfStatus err 체크용 : status bit 체크용이 아닌
	 * @return
	 */
	public boolean SetUHFQueryParameter(int DR, int M, int TREXT, int sel, int session, int target, int qField, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		boolean uhfSuccess = false;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		if (isDeviceAttached)
		{
			String DRasHex = KDCConverter.ToHexString(DR & 0xFF);
			String MasHex = KDCConverter.ToHexString(M & 0xFF);
			String TREXTasHex = KDCConverter.ToHexString(TREXT & 0xFF);
			String selasHex = KDCConverter.ToHexString(sel & 0xFF);
			String sessionasHex = KDCConverter.ToHexString(session & 0xFF);
			String targetasHex = KDCConverter.ToHexString(target & 0xFF);
			String qFieldasHex = KDCConverter.ToHexString(qField & 0xFF);
			String param = DRasHex + ";" + MasHex + ";" + TREXTasHex + ";" + selasHex + ";"
					+ sessionasHex + ";" + targetasHex + ";" + qFieldasHex;

			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUYS", param).setWaitTime(8000));
			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					uhfSuccess = true;
				}
			}
		}

		return uhfSuccess;
	}

	/**
	 * Query 파라미터 불러오기 함수.
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public UHFResult GetUHFQueryParameter(UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		UHFResult uhfResult = null;

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		if (isDeviceAttached)
		{
			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUYG").setWaitTime(8000));

			if (parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if (uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						int DR, M, TREXT, sel, session, target, qField;
						String resultStr = commandResult.getResult().substring(5);
						String[] returnValuesStr = resultStr.split(";");

						// All seven query fields must be present. Each one is parsed as hex.
						if(returnValuesStr.length < 7)
						{
							return uhfResult;
						}

						DR = Integer.parseInt(returnValuesStr[0], 16);
						M = Integer.parseInt(returnValuesStr[1], 16);
						TREXT = Integer.parseInt(returnValuesStr[2], 16);
						sel = Integer.parseInt(returnValuesStr[3], 16);
						session = Integer.parseInt(returnValuesStr[4], 16);
						target = Integer.parseInt(returnValuesStr[5], 16);
						qField = Integer.parseInt(returnValuesStr[6], 16);

						uhfResult = new UHFResult();
						uhfResult.setQueryParameter(new UHFResult.QueryParameter(DR, M, TREXT, sel, session, target, qField));
					}
					catch (NumberFormatException | NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return uhfResult;
	}

	/**
	 * Gen2 Tag를 Authentication 시켜주는 함수.
	 * @param messageType
	 * @param csi
	 * @param cdlf
	 * @param messageLengths
	 * @param challenge
	 * @param uhfStatus err 체크용 : status bit 체크용 아님
	 * @return
	 */
	public byte[] AuthenticateUHFTag(int messageType, int csi, int cdlf, int messageLengths, byte[] challenge, UHFStatus uhfStatus)
	{
		boolean isDeviceAttached = _kdcDeviceInfo != null && _kdcDeviceInfo.isUHFAttached();
		byte[] authenticateReply = null;
		StringBuilder sb = new StringBuilder();

		if(challenge == null || challenge.length == 0)
		{
			return authenticateReply;
		}

		if(uhfStatus == null)
		{
			uhfStatus = new UHFStatus();
		}

		boolean isHexFormat = uhfStatus.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if(isDeviceAttached)
		{
			String challengeAsHex = "";

			if(isHexFormat)
			{
				challengeAsHex = new String(challenge);
			}
			else
			{
				challengeAsHex = KDCConverter.ToHexString(challenge);
			}

			int halfByteCt = challengeAsHex.length() % 2;

			if(halfByteCt != 0)
			{
				sb.setLength(0);
				sb.trimToSize();
				sb.append(challengeAsHex);

				for(int i = halfByteCt;i < 2; ++i)
				{
					sb.append("0");
				}

				challengeAsHex = sb.toString();
			}

			// The message length is in bits and uses the same rule as the select mask: round up to
			// whole bytes, then two hex characters per byte.
			int maskCharLengthFromMaskLengthParam = messageLengths / 8;

			if(messageLengths % 8 != 0)
				++maskCharLengthFromMaskLengthParam;

			maskCharLengthFromMaskLengthParam *= 2;

			if(maskCharLengthFromMaskLengthParam != 0)
			{
				// A challenge shorter than the bit length lowers the length to match it. A longer
				// challenge is cut to that length.
				if (maskCharLengthFromMaskLengthParam > challengeAsHex.length())
				{
					messageLengths = challengeAsHex.length() * 8 / 2;
				}
				else if (maskCharLengthFromMaskLengthParam < challengeAsHex.length())
				{
					challengeAsHex = challengeAsHex.substring(0, maskCharLengthFromMaskLengthParam);
				}
			}

			sb.setLength(0);
			sb.trimToSize();

			sb.append(String.format(Locale.US, "%02X", messageType & 0xFF));
			sb.append(";");
			sb.append(String.format(Locale.US, "%02X", csi & 0xFF));
			sb.append(";");
			sb.append(String.format(Locale.US, "%02X", cdlf & 0xFF));
			sb.append(";");
			// The message length goes out as four hex digits, so only its low 16 bits are kept.
			sb.append(String.format(Locale.US, "%04X", messageLengths & 0xFFFF));
			sb.append(";");
			sb.append(challengeAsHex);

			KDCCommandResult commandResult = execCommand(new KDCCommand("GRUN", sb.toString()).setWaitTime(8000));
			if(parseUHFResponseHeader(commandResult, uhfStatus) == true)
			{
				if(uhfStatus.GetErrorCode() == 0)
				{
					try
					{
						String resultTemp = commandResult.getResult().substring(5);

						// The reply is returned as character bytes in hex format and as raw bytes
						// otherwise.
						if (isHexFormat)
						{
							authenticateReply = resultTemp.getBytes();
						}
						else
						{
							authenticateReply = KDCConverter.ASCIIHexString2HexArray(resultTemp);
						}
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return authenticateReply;
	}

	/**
	 * Returns true only when the result starts with "H" (any case) and four more characters
	 * follow; null, empty or shorter results return false.
	 */
	private boolean parseUHFResponseHeader(KDCCommandResult cmdRes, UHFStatus uhfStatus) {
		boolean hasError = false;
		
		if (cmdRes != null && cmdRes.getResult() != null) {
			try {
				// An empty result throws here and is caught below, so it counts as "no error".
				String str = cmdRes.getResult().substring(0, 1);
				if (str.equalsIgnoreCase("H")) {
					// Characters 1 to 4 are read as hex; if the result is shorter, the exception
					// skips setting the code and hasError stays false.
					int errorCode = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(cmdRes.getResult().substring(1, 5)));
					if (uhfStatus != null) uhfStatus.setErrorCode(errorCode);
					hasError = true;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return hasError;
	}

	public int GetExtendedBatteryLevel()
	{
		KDCCommandResult cmdRes = execCommand(new KDCCommand("Gx"));
		return KDCConverter.ToInt32(cmdRes.getRawResult());
	}

	public KDCConstants.TestDataSize GetTestDataSize() {
		KDCCommandResult cmdRes = execCommand(new KDCCommand("GoBG"));
		return KDCConstants.TestDataSize.getTestDataSize(KDCConverter.ToInt32(cmdRes.getRawResult()));
	}

	public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
		KDCCommandResult cmdRes = execCommand(new KDCCommand("GoBS", testDataSize.ordinal()));
		return cmdRes.getStatus();
	}

	public String ReadTestData() {
		KDCCommandResult cmdRes = execCommand(new KDCCommand("GoBP"), false);
		return cmdRes.getStatus() ? cmdRes.getResult() : null;
	}
	/**
	 * Returns an empty WakeResult, without touching the device, when there is no connection, the
	 * reader is not activated, or no wake-up is needed.
	 */
	public WakeResult doWakeupTest(int initialBytes, int intPollingInterval, int intTries) {
		WakeResult wReult = new WakeResult();

		if(_connection == null || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
			return wReult;
		} else if(!_connection.isWakeupNeeded()){
			return wReult;
		}

		long interval = intPollingInterval;
		boolean completed = false;
		
		// Clear stale bytes and enter COMMAND_STATE before the first "W" goes out, so its reply is
		// not lost.
		rxBuffer.clear();		
		changeDeviceState(States.COMMAND_STATE);
		// Held across the whole exchange; each cmdCond.await releases it while waiting and takes
		// it back before returning.
		cmdLock.lock();
		
		wReult.start();
		try {
			int reqCount = 0;
			
			// Send NUL characters ahead of the wake-up character
			if (_connection != null && _connection.isConnected() && initialBytes > 0) {
				byte[] nulCh = new byte[initialBytes];
				Arrays.fill(nulCh, (byte)0);
				_connection.writeCommand(nulCh);
			}
			
			// The loop runs at least once, and --intTries makes intTries <= 1 mean a single
			// attempt; e.g. intTries = 3 allows up to three "W" writes.
			do {
				if (_connection != null && _connection.isConnected()) {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "WakeupKDC");
					// reqCount counts only writes that succeeded, so the ack-collecting loop below
					// waits only for characters the device may answer.
					if (_connection.writeCommand("W".getBytes())) {
						reqCount++;
						wReult.addTryTimestamp();
					}
					long before = System.currentTimeMillis();
					// Waits at most intPollingInterval ms; a timeout leaves commandState as it
					// was, and the checks below decide the next step.
					boolean ret = cmdCond.await(interval, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - before) + "ms");
				}

				if (commandState == CommandState.COMMAND_SUCCESSFUL) {
					completed = true;
					wReult.addAckTimestamp();

					// Collect acks for the remaining wake-up characters sent
					while(reqCount > 1 && _connection.isConnected()) {
						// One more ack is expected per extra "W" already sent; e.g. with three
						// writes, the first ack ends the outer loop and two more waits follow.
						reqCount--;
						changeDeviceState(States.COMMAND_STATE);
						long before = System.currentTimeMillis();
						boolean ret = cmdCond.await(interval, TimeUnit.MILLISECONDS);
						LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - before) + "ms");

						// No new state after the wait means the device stopped answering, so
						// further waits would only add delay.
						if(commandState == CommandState.COMMAND_INIT) {
							break;
						} else if (commandState == CommandState.COMMAND_SUCCESSFUL) {
							wReult.addAckTimestamp();
						}
					}
				} else if(commandState == CommandState.COMMAND_FAILED) {
					// Re-enter COMMAND_STATE so the next attempt can see a fresh result after a
					// failure.
					changeDeviceState(States.COMMAND_STATE);
				} 
			} while(--intTries > 0 && (_connection != null && _connection.isConnected()) && completed == false);
			
		} catch (IOException | RemoteException | NullPointerException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restore the interrupt flag so callers can see the interruption after the wait ends
			// early.
			Thread.currentThread().interrupt();
		} finally {
			cmdLock.unlock();
		} 
		// Runs after the lock is released, on every path through the try, including the exception
		// paths.
		changeDeviceState(States.IDLE_STATE);
		return wReult;
	}
	
	public static void EnableDebug(KDCConstants.DebugCategory category, boolean bEnable) {
		LogUtils.enableDebugCategory(category, bEnable);
	}
	
	/////////////////////////////////////////////////////
	//	public POS SDK apis
	////////////////////////////////////////////////////
	
	
	public int SoftwareTrigger_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		// Every _POS call returns a nonzero checkExecCondition code unchanged, without sending
		// anything.
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16651));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int EnableNFC_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[4];
		payload[0] = 0x00;
		payload[1] = 0x00;
		payload[2] = 0x00;
		payload[3] = 0x00;
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17923), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int DisableNFC_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17924));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int EnableMSR_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = 0x00;
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17921), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int DisableMSR_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17922));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int EnableCardReader_POS(short altCardReaderMode) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = (byte)(altCardReaderMode & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17925), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int DisableCardReader_POS(short altCardReaderMode) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = (byte)(altCardReaderMode & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17926), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	

	public int ReadCard_POS(short readMode, short timeout) {
		// Always sends encMode 0.
		return readCard_POS(readMode, (short)0, timeout);
	}
	
	private int readCard_POS(short readMode, short encMode, short timeout) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		// Layout: readMode, encMode, then timeout as two bytes, high byte first; e.g. timeout 300
		// gives 0x01, 0x2C.
		byte[] payload = new byte[4];
		payload[0] = (byte)(readMode & 0x00ff);
		payload[1] = (byte)(encMode & 0x00ff);
		payload[2] = (byte)((timeout >> 8) & 0x00ff);
		payload[3] = (byte)(timeout & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20483), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int CancelReadCard_POS(short readMode) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = (byte)(readMode & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20484), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int SelectEMVApplication_POS(short selectedAppIndex) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = (byte)(selectedAppIndex & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20494), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int InitiateEMVTransaction_POS(short timeout, short transactionType, short forceOnline, int amount, int cashBackAmount, short currencyCode) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		// Layout: timeout, type and forceOnline at 0 to 2, amount at 3 to 6, cashback at 7 to 10,
		// and the currency low byte at 11.
		byte[] payload = new byte[12];
		payload[0] = (byte)(timeout & 0x00ff);
		payload[1] = (byte)(transactionType & 0x00ff);
		payload[2] = (byte)(forceOnline & 0x00ff);

		byte[] valTmp = KDCConverter.To4ByteArray(amount);
		System.arraycopy(valTmp, 0, payload, 3, 4);
		valTmp = KDCConverter.To4ByteArray(cashBackAmount);
		System.arraycopy(valTmp, 0, payload, 7, 4);
		// Only the low byte of currencyCode is sent.
		payload[11] = (byte)(currencyCode & 0x00ff);
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20495), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int SelectApplicationAndInitiateEMVTransaction_POS(short timeout, short selectionTimeout, short transactionType, short forceOnline, int amount, int cashBackAmount, short currencyCode) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		// Same layout as InitiateEMVTransaction_POS, with selectionTimeout inserted at byte 1,
		// which shifts the rest up by one.
		byte[] payload = new byte[13];
		payload[0] = (byte)(timeout & 0x00ff);
		payload[1] = (byte)(selectionTimeout & 0x00ff);
		payload[2] = (byte)(transactionType & 0x00ff);
		payload[3] = (byte)(forceOnline & 0x00ff);

		byte[] valTmp = KDCConverter.To4ByteArray(amount);
		System.arraycopy(valTmp, 0, payload, 4, 4);
		valTmp = KDCConverter.To4ByteArray(cashBackAmount);
		System.arraycopy(valTmp, 0, payload, 8, 4);
		payload[12] = (byte)(currencyCode & 0x00ff);
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20489), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int ReplyEMVTransaction_POS(KPOSEMVTagList tagList) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		// A null tagList sends only a two-byte zero length.
		short dataLen = 0;
		if(tagList != null) dataLen = tagList.GetLength();
		
		byte[] payload = new byte[2+dataLen];
		// Length prefix, high byte first; e.g. 300 bytes of TLVs gives 0x01, 0x2C, then the data.
		payload[0] = (byte)((short)dataLen >> 8 & 0x00ff);
		payload[1] = (byte)((short)dataLen & 0x00ff);
		if(dataLen > 0) {
			System.arraycopy(tagList.GetTLVs(), 0, payload, 2, dataLen);
		}
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20490), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int EnterPIN_POS(String pin, short kskmode, short promptType, short timeout) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		int pinLen = 0;
		// A null PIN sends a zero length byte and no PIN bytes.
		if(pin != null) pinLen = pin.length();
		
		byte[] payload = new byte[5+pinLen];
		Arrays.fill(payload, (byte)0x00);
		
		payload[0] = (byte)(kskmode & 0x00ff);
		payload[1] = (byte)(promptType & 0x00ff);
		payload[2] = (byte)((timeout >> 8) & 0x00ff);
		payload[3] = (byte)(timeout & 0x00ff);
		// The length byte carries only the low eight bits of pinLen.
		payload[4] = (byte)((short)pinLen & 0x00ff);
		
		if(pinLen != 0) {
			byte[] valTmp = null;
			
			try {
				// US-ASCII yields one byte per char, so the copy fills exactly pinLen bytes.
				valTmp = pin.getBytes("US-ASCII");
			} catch (Exception e) {
				e.printStackTrace();
				// If encoding fails, pinLen zero bytes go out in place of the PIN.
				valTmp = new byte[pinLen];
				Arrays.fill(valTmp, (byte)0);
			}		
			System.arraycopy(valTmp, 0, payload, 5, valTmp.length);
		}
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20485), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int CancelEnterPIN_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
	
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20486));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public KPOSResult GetDeviceStatus_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		KPOSResult posRet = new KPOSResult();
		
		resultCode = checkExecCondition();
		if (resultCode != 0) {
			posRet.setResultCode(resultCode);
			return posRet;
		}
			
		byte[] rawRet = null;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17952));
		KPOSCommandResult cmdRes = execCommand(cmd);
		rawRet = cmdRes.getRawResult();
		
		if(rawRet != null) {
			// The result code sits at offset 10, so a reply shorter than 12 bytes, or no reply, is
			// reported as result code 1.
			if(rawRet.length >= 12) {
				posRet.setResultCode(rawRet, 10);	
				// The fixed fields run through offset 84, so at least 87 bytes are required before
				// any of them is read.
				if(posRet.GetResultCode() == 0 && rawRet.length >= 87) {
					// one buffer is reused for the serial number and all version fields
					byte[] tmp = new byte[13];
					
					// The serial number is 10 bytes; with a fresh buffer, bytes 10 to 12 are zero.
					System.arraycopy(rawRet, 12, tmp, 0, 10);
					tmp[12] = 0;
					posRet.setSerialNumber(tmp);
					
					System.arraycopy(rawRet, 22, tmp, 0, 12);
					tmp[12] = 0;
					posRet.setLoaderVersion(tmp);
					
					System.arraycopy(rawRet, 34, tmp, 0, 12);
					tmp[12] = 0;
					posRet.setFirmwareVersion(tmp);
					
					System.arraycopy(rawRet, 46, tmp, 0, 12);
					tmp[12] = 0;
					posRet.setApplicationVersion(tmp);
					
					// Bytes 58 to 69 are not read.
					System.arraycopy(rawRet, 70, tmp, 0, 12);
					tmp[12] = 0;
					posRet.setBluetoothVersion(tmp);
					
					posRet.setBarcodeType((short)rawRet[82]);					
					posRet.setBatteryStatus((short)rawRet[84]);
					
					// Batch count, Bluetooth name and card status come only with replies of 108
					// bytes or more.
					if(rawRet.length >= 108) {
						
						posRet.setNumOfEMVBatchData(rawRet, 85);
						// Bluetooth name: 14 bytes at offset 87 plus a zero terminator.
						tmp = new byte[15];
						System.arraycopy(rawRet, 87, tmp, 0, 14);
						tmp[14] = 0;
						posRet.setBTName(tmp);
						
						posRet.setCardEnableStatus((short)rawRet[101]);
						if(rawRet.length >= 109) {
							posRet.setKeypadMenuEntryEnabled((short)rawRet[106]);
						}
					}
				}
			} else {
				posRet.setResultCode(1);
			}
		} else {
			posRet.setResultCode(1);
		}
		return posRet;
	}
	
	public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean enableBeepSound, boolean onPwrOnBeep, boolean onBarScanBeep, boolean onConnectionBeep) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;

		byte[] payload = new byte[6];
		payload[0] = (byte)(keytoneVolume & 0x00ff);
		payload[1] = (byte)(beepVolume & 0x00ff);
		// Each flag is sent as one byte, 1 or 0.
		payload[2] = (byte)(enableBeepSound == true ? 1 : 0);
		payload[3] = (byte)(onPwrOnBeep == true ? 1 : 0);
		payload[4] = (byte)(onBarScanBeep == true ? 1 : 0);
		payload[5] = (byte)(onConnectionBeep == true ? 1 : 0);
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17953), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}	

	public KPOSResult GetBeepSound_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		KPOSResult posRet = new KPOSResult();
		
		resultCode = checkExecCondition();
		if (resultCode != 0) {
			posRet.setResultCode(resultCode);
			return posRet;
		}
		
		byte[] rawRet = null;

		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17954));
		KPOSCommandResult cmdRes = execCommand(cmd);
		rawRet = cmdRes.getRawResult();
		
		if(rawRet != null) {
			if(rawRet.length >= 12) {
				posRet.setResultCode(rawRet, 10);	
				// Six one-byte settings sit at offsets 12 to 17, so at least 18 bytes are needed.
				if(posRet.GetResultCode() == 0 && rawRet.length >= 18) {
					posRet.setKeytoneVolume((short)rawRet[12]);
					posRet.setBeepVolume((short)rawRet[13]);
					posRet.setBeepSoundFlag((short)rawRet[14]);
					posRet.setBeepOnPowerOnEvent((short)rawRet[15]);
					posRet.setBeepOnBarcodeScanEvent((short)rawRet[16]);
					posRet.setBeepOnConnectionEvent((short)rawRet[17]);
				}
			} else {
				posRet.setResultCode(1);
			}
		} else {
			posRet.setResultCode(1);
		}
		return posRet;

	}
	

	public int SetKeypadMenuEntry_POS(boolean enable) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = (byte)((byte)(enable == true ? 1 : 0) & 0x00ff);
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17960), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

	public int SyncDateTime_POS() {
		return setDateTime_POS(Calendar.getInstance());
	}

	private int setDateTime_POS(Calendar calendar) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[6];
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		// Years outside 2000 to 2099 return 514 without sending; the year goes as an offset, e.g.
		// 2024 becomes 24.
		if(year < 2000 || year > 2099) return 514;
		year -= 2000;
		
		payload[0] = (byte)((short)year & 0x00ff);
		// Calendar.MONTH counts from 0, so March (2) is sent as 3.
		payload[1] = (byte)((short)(month + 1) & 0x00ff);
		payload[2] = (byte)((short)day & 0x00ff);
		payload[3] = (byte)((short)hour & 0x00ff);
		payload[4] = (byte)((short)minute & 0x00ff);
		payload[5] = (byte)((short)second & 0x00ff);

		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17965), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public KPOSResult GetDateTime_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		KPOSResult posRet = new KPOSResult();
		
		resultCode = checkExecCondition();
		if (resultCode != 0) {
			posRet.setResultCode(resultCode);
			return posRet;
		}
		
		byte[] rawRet = null;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17966));
		KPOSCommandResult cmdRes = execCommand(cmd);
		rawRet = cmdRes.getRawResult();
		
		if(rawRet != null) {
			if(rawRet.length >= 12) {
				posRet.setResultCode(rawRet, 10);	
				// The six date and time bytes sit at offsets 12 to 17.
				if(posRet.GetResultCode() == 0 && rawRet.length >= 18) {
					posRet.setDateTime(rawRet[12], rawRet[13], rawRet[14], rawRet[15], rawRet[16], rawRet[17]);
				}
			} else {
				posRet.setResultCode(1);
			}
		} else {
			posRet.setResultCode(1);
		}
		return posRet;
	}	
	
	public int EnableBatteryAlarm_POS(short repeatDelay, short batteryPercent) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		// repeatDelay must be 1 to 3600; otherwise 514 is returned without sending.
		if(repeatDelay <= 0 || repeatDelay > 3600) {
			return 514;
		}
		
		byte[] payload = new byte[3];
		// repeatDelay goes high byte first, then one byte for batteryPercent.
		payload[0] = (byte)((repeatDelay >> 8) & 0x00ff);
		payload[1] = (byte)(repeatDelay & 0x00ff);
		payload[2] = (byte)(batteryPercent & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17927), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int DisableBatteryAlarm_POS(){
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17928));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int ReadData_POS(short startIndex, short pageIndex, short length, short retryAllowed, boolean readOnSuccess){
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[7];
		// startIndex and length go high byte first, and readOnSuccess goes as 1 or 0.
		payload[0] = (byte)(startIndex >> 8 & 0x00ff);
		payload[1] = (byte)(startIndex & 0x00ff);
		payload[2] = (byte)(pageIndex & 0x00ff);
		payload[3] = (byte)(length >> 8 & 0x00ff);
		payload[4] = (byte)(length & 0x00ff);
		payload[5] = (byte)(retryAllowed & 0x00ff);
		payload[6] = (byte)(readOnSuccess == true ? 1 : 0);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16645), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int CancelReadData_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16646));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}	
	
	public int FindMyKDC_POS(short repeat) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		byte[] payload = new byte[1];
		payload[0] = (byte)(repeat & 0x00ff);
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16650), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}	

	public int SetDisplayMessage_POS(String message1, String message2, String message3, String message4, short timeout) {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		// Two timeout bytes, then the four messages written back to back into the remaining 56
		// bytes.
		byte[] payload = new byte[58];
		payload[0] = (byte)(timeout >> 8 & 0x00ff);
		payload[1] = (byte)(timeout & 0x00ff);
		
		int offset;

		// Each call returns the offset where the next message starts, so the order of these calls
		// fixes the layout.
		offset = setMessageParam(message1, 0, payload, 2, null);
		offset = setMessageParam(message2, 0, payload, offset, null);
		offset = setMessageParam(message3, 0, payload, offset, null);
		setMessageParam(message4, 0, payload, offset, null);

		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16652), payload);
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}
	
	public int ClearDisplay_POS() {
		int resultCode = 0; 
		KPOSCommand cmd = null;
		
		resultCode = checkExecCondition();
		if (resultCode != 0) return resultCode;
		
		cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16642));
		KPOSCommandResult cmdRes = execCommand(cmd);
		resultCode = cmdRes.getResultCode();
		return resultCode;
	}

    public int EnableKeypad_POS(short timeout, short keyCnt, boolean bEncrypt, boolean bBeep, short checkEnterLast) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // timeout must be 1 to 4 and keyCnt at most 13. Otherwise 514 is returned and nothing is
        // sent.
        if (1 > timeout || timeout > 4)
            return 514;

        if (keyCnt > 13)
            return 514;

        byte param[] = new byte[6];
        param[0] = (byte) (timeout & 0xFF);
        param[1] = (byte) (keyCnt & 0xFF);
        param[2] = (byte) (bEncrypt ? 0x01 : 0x00);
        param[3] = (byte) (bBeep ? 0x01 : 0x00);
        // checkEnterLast is sent as 2 bytes big-endian, while timeout and keyCnt keep only their
        // low byte.
        param[4] = (byte) ((checkEnterLast >> 8) & 0xFF);
        param[5] = (byte) (checkEnterLast & 0xFF);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16653), param);
        return execCommand(command).getResultCode();
    }

    public int EnableKeypadEventOnly_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16654));
        return execCommand(command).getResultCode();
    }

    public int DisableKeypad_POS(boolean bEncrypt) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] data = new byte[1];
        data[0] = (byte) (bEncrypt ? 0x01 : 0x00);
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16655), data);
        return execCommand(command).getResultCode();
    }

    public int ReadEmvCLCard_POS(short mode, short emvCL, short checkKeypadLast, int amount, int cashback, short mipf, short timeout) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // Layout: timeout as 2 bytes big-endian, mode, emvCL, checkKeypadLast, amount at 5..8,
        // cashback at 9..12, mipf at 13, and two zero bytes at 14..15.
        byte[] params = new byte[16];
        params[0] = (byte)((timeout >> 8) & 0xFF);
        params[1] = (byte)(timeout & 0xFF);

        params[2] = (byte) (mode & 0xFF);

        params[3] = (byte) (emvCL & 0xFF);

        params[4] = (byte) (checkKeypadLast & 0xFF);

        byte[] bytesAmount = KDCConverter.To4ByteArray(amount);
        byte[] bytesCashback = KDCConverter.To4ByteArray(cashback);
        // Both amounts are copied as the 4 bytes from To4ByteArray, at fixed offsets 5 and 9.
        System.arraycopy(bytesAmount, 0, params, 5, 4);
        System.arraycopy(bytesCashback, 0, params, 9, 4);

        params[13] = (byte) (mipf & 0xFF);
        params[14] = 0x00;
        params[15] = 0x00;


        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20491), params);
        return execCommand(command).getResultCode();
    }

    public int StopEmvCLTransaction_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20493));
        return execCommand(command).getResultCode();
    }

    public int BeginRKLMode_POS(short bRKLMode) {
        // Unlike the other methods, the argument is checked before checkExecCondition. A mode
        // other than 1 or 2 returns 514 even when the exec condition would fail.
        if (bRKLMode != 1 && bRKLMode != 2)
            return 514;

        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] data = new byte[1];
        data[0] = (byte) (bRKLMode & 0xFF);
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18177), data);
        return execCommand(command).getResultCode();
    }

    public int EndRKLMode_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18178));
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult rkl_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            rkl_data.setResultCode(code);
            return rkl_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18179));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        // A null or short response is reported as result code 1, separate from any device code.
        if (data == null) {
            rkl_data.setResultCode(1);
            return rkl_data;
        }

        if (data.length < 12) {
            rkl_data.setResultCode(1);
            return rkl_data;
        }

        // Every response is read the same way: the result code sits at offset 10 (hence the
        // 12-byte minimum) and the payload starts at offset 12. Payload checks run only when that
        // code is 0.
        rkl_data.setResultCode(data, 10);
        if (rkl_data.GetResultCode() == 0) {
            // A 6-byte serial at 12..17 and a 512-byte signature at 18..529 need at least 530
            // bytes.
            if (data.length < 18 + 512) {
                rkl_data.setResultCode(1);
                return rkl_data;
            }
            byte[] key = new byte[6];
            System.arraycopy(data, 12, key, 0, 6);
            rkl_data.setRKLSerialNumber(key, 6);

            byte[] signature = new byte[512];
            System.arraycopy(data, 18, signature, 0, 512);
            rkl_data.setRKLSerialNumberSignature(signature);
        }

        return rkl_data;
    }

    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18180));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {
            if (data.length < 14) {
                key_data.setResultCode(1);
                return key_data;
            }
            // The key length is the 2 bytes at 12..13, read through KDCConverter.ToInt.
            byte[] keylen_bytes = new byte[2];
            keylen_bytes[0] = data[12];
            keylen_bytes[1] = data[13];
            int len = KDCConverter.ToInt(keylen_bytes);

            // The response must hold the 2-byte key length, the key and a 512-byte signature. With
            // len 270 that is 14 + 270 + 512 = 796 bytes. A negative len counts as 0, so it cannot
            // shrink the bound.
            if (data.length < 14 + Math.max(len, 0) + 512) {
                key_data.setResultCode(1);
                return key_data;
            }

            int offset = 14;
            if (len > 0) {
                byte[] key = new byte[len];
                System.arraycopy(data, offset, key, 0, len);
                key_data.setKDCPublicKey(key, len);
                offset += len;
            }

            // The signature starts right after the key, at offset 14 when len is 0 and at 14 + len
            // otherwise.
            byte[] signature = new byte[512];
            System.arraycopy(data, offset, signature, 0, 512);
            key_data.setKDCPublicKeySignature(signature);
        }

        return key_data;
    }

    public int LoadHSMPublicKeyAndSignature_POS(byte[] publickey, byte[] signature) {
        if (publickey == null || signature == null) {
            return 514;
        }

        // The signature must be exactly 256 bytes before conversion. Any other size returns 514
        // without a device call.
        if (signature.length != 256) {
            return 514;

        }
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // the length field carries the length of the key as passed in, before conversion
        short public_key_len = (short) publickey.length;
        // Only the bytes after the first SEQUENCE_HEADER.length bytes are converted and sent,
        // while the length field still counts the header.
        publickey = KDCConverter.HexArray2ASCIIHexArray(publickey, KPOSConstants.SEQUENCE_HEADER.length, publickey.length - KPOSConstants.SEQUENCE_HEADER.length); 
        //Append public key length(2B), public key and signature as ASCII hex
        signature = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);
        // The buffer is sized from the converted arrays, not from the caller's lengths.
        byte[] data = new byte[2 + publickey.length + signature.length];

        data[0] = (byte) ((public_key_len >> 8) & 0xFF);
        data[1] = (byte) (public_key_len & 0xFF);

        System.arraycopy(publickey, 0, data, 2, publickey.length);
        System.arraycopy(signature, 0, data, 2 + publickey.length, signature.length);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18181), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult random_num = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            random_num.setResultCode(code);
            return random_num;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18182));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            random_num.setResultCode(1);
            return random_num;
        }

        if (data.length < 12) {
            random_num.setResultCode(1);
            return random_num;
        }

        random_num.setResultCode(data, 10);
        if (random_num.GetResultCode() == 0) {
            // The 6 random bytes are at 12..17.
            if (data.length < 18) {
                random_num.setResultCode(1);
                return random_num;
            }
            byte[] key = new byte[6];
            System.arraycopy(data, 12, key, 0, 6);
            random_num.setRandomNumber(key, 6);
        }

        return random_num;
    }

    public int LoadDUKPTKeyWithRSAkey_POS(byte[] rsa_encrypted_datakey, byte[] dukpt_key_with_mac_dek_dek_ksn) {
        if (rsa_encrypted_datakey == null || dukpt_key_with_mac_dek_dek_ksn == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        //Append data key length(2B), encrypted data key, DUKPT key data
        byte[] data = new byte[2 + rsa_encrypted_datakey.length + dukpt_key_with_mac_dek_dek_ksn.length];

        // Only the encrypted data key's length is encoded. A 256-byte key gives 0x01 0x00, and the
        // DUKPT data fills the rest of the payload without its own length.
        short keylen = (short) rsa_encrypted_datakey.length;
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);

        System.arraycopy(rsa_encrypted_datakey, 0, data, 2, rsa_encrypted_datakey.length);
        System.arraycopy(dukpt_key_with_mac_dek_dek_ksn, 0, data, 2 + rsa_encrypted_datakey.length, dukpt_key_with_mac_dek_dek_ksn.length);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18183), data);
        return execCommand(command).getResultCode();
    }

    public int LoadFixedKeyWithRSAkey_POS(byte[] rsa_encrypted_datakey) {
        if (rsa_encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        //Append data key length(2B), encrypted data key
        byte[] data = new byte[2 + rsa_encrypted_datakey.length];

        // A 2-byte big-endian length precedes the key. A 128-byte key gives 0x00 0x80.
        short keylen = (short) rsa_encrypted_datakey.length;
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);

        System.arraycopy(rsa_encrypted_datakey, 0, data, 2, rsa_encrypted_datakey.length);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 18184), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17963));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {

            // The model number is read from offset 12, the first byte after the result code. No
            // further length check is made here.
            key_data.setKTCHWModelNumber(data, 12);
        }

        return key_data;
    }

    public int SetSSGEncryptSeedPAN_POS(byte[] encryptSeedPAN) {
        // The seed must be exactly 16 bytes. It is copied into a new array, so the command does
        // not hold the caller's array.
        if (encryptSeedPAN == null || ((encryptSeedPAN != null) && (encryptSeedPAN.length != 16))) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0) {
            return code;
        }

        byte[] data = new byte[encryptSeedPAN.length];
        System.arraycopy(encryptSeedPAN, 0, data, 0, encryptSeedPAN.length);
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17964), data);
        return execCommand(command).getResultCode();
    }

    public int ReadICCash_POS(short timeout, boolean bAllAmount) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] timeout_byte = new byte[3];
        timeout_byte[0] = (byte) ((timeout >> 8) & 0xFF);
        timeout_byte[1] = (byte) (timeout & 0xFF);
        // The flag is inverted on the wire: bAllAmount true sends 0x00 and false sends 0x01.
        timeout_byte[2] = (byte) (bAllAmount?0x00:0x01);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20497), timeout_byte);
        return execCommand(command).getResultCode();
    }

    public int SelectICCashAccount_POS(short account_index) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        byte[] data = new byte[1];
        data[0] = (byte) (account_index&0xFF);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), data);
        return execCommand(command).getResultCode();
    }

    public int LoadKICCPINEncryptionKey_POS(byte[] encrypted_datakey, short keylen) {
        if (encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // keylen comes from the caller, not from the array. It must not exceed
        // encrypted_datakey.length or arraycopy throws, and a negative value throws when the array
        // is created.
        byte[] data = new byte[1 + keylen];
        // Only the low 8 bits of keylen go into this single length byte.
        data[0] = (byte) ((keylen) & 0xFF);
        System.arraycopy(encrypted_datakey, 0, data, 1, keylen);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16898));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {
            if (data.length < 14) {
                key_data.setResultCode(1);
                return key_data;
            }
            byte[] keylen_bytes = new byte[2];
            keylen_bytes[0] = data[12];
            keylen_bytes[1] = data[13];
            int len = KDCConverter.ToInt(keylen_bytes);

            // A length of 0 passes this check and returns success with no key bytes set.
            if (len > data.length - 14) {
                key_data.setResultCode(1);
                return key_data;
            }

            if (len > 0) {
                byte[] key = new byte[len];
                System.arraycopy(data, 14, key, 0, len);
                key_data.setKICCSessionKeyBytes(key, len);
            }
        }

        return key_data;
    }

    public int LoadKICCIPEKPublicKey_POS(byte[] encrypted_datakey, short keylen) {
        if (encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // Same contract as the PIN key load, but the length prefix is 2 bytes big-endian. keylen
        // must fit within encrypted_datakey.
        byte[] data = new byte[2 + keylen];
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);
        System.arraycopy(encrypted_datakey, 0, data, 2, keylen);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEK_POS() {
        KPOSResult key_data = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            key_data.setResultCode(code);
            return key_data;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16900));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            key_data.setResultCode(1);
            return key_data;
        }

        if (data.length < 12) {
            key_data.setResultCode(1);
            return key_data;
        }

        key_data.setResultCode(data, 10);
        if (key_data.GetResultCode() == 0) {
            if (data.length < 14) {
                key_data.setResultCode(1);
                return key_data;
            }
            byte[] keylen_bytes = new byte[2];
            keylen_bytes[0] = data[12];
            keylen_bytes[1] = data[13];
            int len = KDCConverter.ToInt(keylen_bytes);

            // Same layout as the session key for the IPEK public key: a 2-byte length at 12..13,
            // then the key.
            if (len > data.length - 14) {
                key_data.setResultCode(1);
                return key_data;
            }

            if (len > 0) {
                byte[] key = new byte[len];
                System.arraycopy(data, 14, key, 0, len);
                key_data.setKICCSessionKeyBytes(key, len);

            }
        }

        return key_data;
    }

    public int LoadKICCIPEK_POS(byte[] encrypted_datakey, short keylen) {
        if (encrypted_datakey == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // The length is 2 bytes big-endian and keylen must not exceed encrypted_datakey.length.
        byte[] data = new byte[2 + keylen];
        data[0] = (byte) ((keylen >> 8) & 0xFF);
        data[1] = (byte) (keylen & 0xFF);
        System.arraycopy(encrypted_datakey, 0, data, 2, keylen);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), data);
        return execCommand(command).getResultCode();
    }


    public int CheckKTCDeviceIntegrity_POS() {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17667));
        return execCommand(command).getResultCode();
    }

    public int VerifyKTCPOSTerminal_POS(String posVerifyData) {
        if (posVerifyData == null) {
            return 514;
        }

        int code = checkExecCondition();
        if (code != 0)
            return code;

        // The field is always 16 bytes. Shorter text is padded with zeros and longer text is cut
        // at 16 bytes.
        byte[] data = new byte[16];
        Arrays.fill(data, (byte)0);
        // getBytes() uses the platform default charset, so the byte count of non-ASCII text
        // depends on that charset.
        byte[] posBytes = posVerifyData.getBytes();

        if (posBytes.length > 16) {
            System.arraycopy(posBytes, 0, data, 0, 16);
        }
        else {
            System.arraycopy(posBytes, 0, data, 0, posBytes.length);
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), data);
        return execCommand(command).getResultCode();
    }

    public KPOSResult GetKICCKCVs_POS() {
        KPOSResult kcvs = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0) {
            kcvs.setResultCode(code);
            return kcvs;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 17968));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            kcvs.setResultCode(1);
            return kcvs;
        }

        if (data.length < 12) {
            kcvs.setResultCode(1);
            return kcvs;
        }

        kcvs.setResultCode(data, 10);
        if (kcvs.GetResultCode() == 0) {
            if (data.length < 13) {
                kcvs.setResultCode(1);
                return kcvs;
            }
            // The count is one unsigned byte at offset 12, so at most 255 entries.
            short key_check_value_cnt = (short) (data[12] & 0xFF);
            // Each entry is 8 bytes: a type byte, a 4-byte check value and 3 KSN bytes. With a
            // count of 3 the response needs 13 + 24 = 37 bytes.
            if (data.length < 13 + key_check_value_cnt * 8) {
                kcvs.setResultCode(1);
                return kcvs;
            }
            // A count of 0 still returns success, but no list is set.
            if(key_check_value_cnt > 0) {
                KPOSKeyCheckValue[] key_check_values = new KPOSKeyCheckValue[key_check_value_cnt];
                int offset = 1 + 12; //Check Value count, command header
                for (int i = 0; i < key_check_value_cnt; i++) {
                    short keytype = (short) (data[offset] & 0xFF);
                    ++offset;

                    byte[] checkvalue = new byte[4];
                    System.arraycopy(data, offset, checkvalue, 0, 4);

                    offset += 4;
                    byte[] ksn = new byte[3];
                    System.arraycopy(data, offset, ksn, 0, 3);
                    offset += 3;

                    key_check_values[i] = new KPOSKeyCheckValue(keytype, checkvalue, ksn);
                }
                kcvs.setKeyCheckValueList(key_check_values);
            }
        }

        return kcvs;
    }

    public KPOSResult GetSupportedLocales_POS() {
        KPOSResult langs = new KPOSResult();

        int code = checkExecCondition();
        if (code != 0){
            langs.setResultCode(code);
            return langs;
        }

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20993));
        KPOSCommandResult result = execCommand(command);
        byte[] data = result.getRawResult();

        if (data == null) {
            langs.setResultCode(1);
            return langs;
        }

        if (data.length < 12) {
            langs.setResultCode(1);
            return langs;
        }

        langs.setResultCode(data, 10);
        if (langs.GetResultCode() == 0) {
            // The locale byte is optional, so a response of exactly 12 bytes returns success with
            // no locales set.
            if(data.length >= 12+1) {
                langs.setSupportedLocales(data[12]);
            }
        }

        return langs;
    }

    private int setMessageParam(String msg, int area, byte[] param, int offset, KPOSConstants.KPOSLocale localeMode) {
        byte[] data = null;
        if(msg != null) {
            if (localeMode == null) {
                data = msg.getBytes();
            } else {
                try {
                    // If the encoding is unsupported, data stays null and the field is sent empty
                    // instead of failing the command.
                    data = msg.getBytes(localeMode.getEncoding());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // each message field is a length byte followed by 13 bytes of text
        int data_length = data != null ? Math.min(13, data.length) : 0;
        int param_index = offset;
        param[param_index] = (byte)(data_length);
        if(data != null) System.arraycopy(data, 0, param, param_index+1, data_length);

        // Each field takes 14 bytes whatever the text length. Starting at 3, the fields begin at
        // 3, 17, 31 and 45.
        return param_index + 13 + 1;
    }

    public int SetDisplayMessage_POS(String topMessage, String middleMessage, String bottomMessage, String description, KPOSConstants.KPOSLocale locale, short displayTime) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        // A null locale falls back to ENGLISH, which sets both the locale byte and the text
        // encoding.
        if(locale == null)
            locale = KPOSConstants.KPOSLocale.ENGLISH;

        // The buffer is 3 header bytes plus four 14-byte fields, 59 bytes in all.
        byte[] data = new byte[3 + (13 + 1) * 4];
        data[0] = (byte) ((displayTime >> 8) & 0xFF);
        data[1] = (byte) ((displayTime) & 0xFF);
        data[2] = (byte) (locale.getId() & 0xFF);
        int offset = setMessageParam(topMessage, 0, data, 3, locale);
        offset = setMessageParam(middleMessage, 0, data, offset, locale);
        offset = setMessageParam(bottomMessage, 0, data, offset, locale);
        setMessageParam(description, 0, data, offset, locale);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20994), data);
        return execCommand(command).getResultCode();
    }

    public int SetDisplayMessageAndReadKeypad_POS(short checkKeypadTime, short y_pos, short x_pos, short minKeyCount, KPOSConstants.KPOSLocale locale, short encryptMode, boolean beep, short checkEnterLast, KPOSConstants.KPOSAlign align, short maxKeyCount, short displayTime) {
        int code = checkExecCondition();
        if (code != 0)
            return code;

        if(locale == null)
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        // Argument checks run only after checkExecCondition succeeds. encryptMode must be 0 or 1,
        // checkEnterLast 1 to 4, and maxKeyCount 1 to 13. Anything else returns 514.
        if (encryptMode != 0 && encryptMode != 1) {
            return 514;
        }
        if (1 > checkEnterLast || checkEnterLast > 4)
            return 514;
        
        if ((maxKeyCount < 1) || (maxKeyCount > 13))  
        	return 514;

        // Layout: displayTime, locale id, checkKeypadTime, y_pos, x_pos, minKeyCount, then one
        // byte each for encryptMode, beep and checkEnterLast, then align and maxKeyCount. Each
        // 2-byte field is big-endian.
        byte[] data = new byte[16];
        data[0] = (byte) ((displayTime >> 8) & 0xFF);
        data[1] = (byte) ((displayTime) & 0xFF);

        data[2] = (byte) (locale.getId() & 0xFF);

        data[3] = (byte) ((checkKeypadTime >> 8) & 0xFF);
        data[4] = (byte) ((checkKeypadTime) & 0xFF);

        data[5] = (byte) ((y_pos >> 8) & 0xFF);
        data[6] = (byte) ((y_pos) & 0xFF);

        data[7] = (byte) ((x_pos >> 8) & 0xFF);
        data[8] = (byte) ((x_pos) & 0xFF);

        data[9] = (byte) ((minKeyCount >> 8) & 0xFF);
        data[10] = (byte) ((minKeyCount) & 0xFF);

        data[11] = (byte) ((encryptMode) & 0xFF);
        data[12] = (byte) (beep ? 0x01 : 0x00);
        data[13] = (byte) (checkEnterLast & 0xFF);

        // align is not defaulted like locale, so a null align throws here.
        data[14] = align.value();
        data[15] = (byte) ((maxKeyCount) & 0xFF);

        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20995), data);
        return execCommand(command).getResultCode();
    }


	/**
	 * <p>
	 * Has no effect.
	 * </p>
	 *
	 * @param enable ignored.
	 */
	public void EnableReInitProcess(boolean enable) {
	}

	public int SetDisplayMessageAndReadKeypad_POS(String strMessage1, String strMessage2, String strMessage3, String strMessage4,
											   KPOSConstants.KPOSLocale eLocale, short nEchoType, boolean bTone, short nRow, KPOSConstants.KPOSAlign eAlign, short nLength, short nTimeoutSec) {
		int nErrorCode = checkExecCondition();
		if (nErrorCode != 0) {
			return nErrorCode;
		}
		
		// A null locale falls back to ENGLISH. It is applied before encoding so the id byte and
		// the message encoding agree.
		if (eLocale == null) {
			eLocale = KPOSConstants.KPOSLocale.ENGLISH;
		}
		
		// Every range check returns 514 before anything is sent, so a rejected call leaves the
		// device untouched.
		if (nEchoType != 0x0 && nEchoType != 0x1) {
			return 514;
		}
		
		if (nRow < 1 || nRow > 4) {
			return 514;
		}
		
		if (nLength < 1 || nLength > 13) {
			return 514;
		}

		// Fixed 64-byte payload: 2 timeout bytes, 1 locale id, four message fields from
		// setMessageParam, then 5 trailing option bytes. Unused tail bytes stay zero.
		byte[] abyCommand = new byte[20 + 44];
		
		int ctr = 0;
		// Timeout goes high byte first; 300 seconds becomes 0x01, 0x2C.
		abyCommand[ctr++] = (byte)((nTimeoutSec >> 8) & 0xFF);
		abyCommand[ctr++] = (byte)(nTimeoutSec & 0xFF);
		abyCommand[ctr++] = eLocale.getId();
		ctr = setMessageParam(strMessage1, 0, abyCommand, ctr, eLocale);
		ctr = setMessageParam(strMessage2, 0, abyCommand, ctr, eLocale);
		ctr = setMessageParam(strMessage3, 0, abyCommand, ctr, eLocale);
		ctr = setMessageParam(strMessage4, 0, abyCommand, ctr, eLocale);
		abyCommand[ctr++] = (byte)(nEchoType & 0xFF);
		abyCommand[ctr++] = (byte)(bTone ? 1 : 0);
		abyCommand[ctr++] = (byte)(nRow & 0xFF);
		// eAlign has no default, unlike eLocale, so callers must pass a non-null value.
		abyCommand[ctr++] = eAlign.value();
		abyCommand[ctr++] = (byte)(nLength & 0xFF);

		KPOSCommand posCommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5204), abyCommand);
		return execCommand(posCommand).getResultCode();
	}
	
	public int SetDisplayMessageAndSelectItem_POS(String strMessage1, String strMessage2, String strMessage3, 
			KPOSConstants.KPOSLocale eLocale, short nDefaultIndex, String[] arrItems, short nTimeoutSec) {
		int nErrorCode = checkExecCondition();
		if (nErrorCode != 0) {
			return nErrorCode;
		}
		
		if (eLocale == null) {
			eLocale = KPOSConstants.KPOSLocale.ENGLISH;
		}
		
		if (arrItems == null || arrItems.length == 0) {
			return 514;
		}
		
		// The default index is limited to 1..4 regardless of how many items are passed.
		if (nDefaultIndex < 1 || nDefaultIndex > 4) {
			return 514;
		}
		
		List<String> itemList;
		// Only the first 8 items are sent; any extra ones are dropped without an error.
		if (arrItems.length > 8) {
			itemList = Arrays.asList(arrItems).subList(0, 8);
		} else {
			itemList = Arrays.asList(arrItems);
		}
		
		// Each item takes a fixed 13-byte slot. For 3 items the buffer is 20 + 27 + 3 * 13 = 86
		// bytes.
		byte[] abyCommand = new byte[20 + 27 + itemList.size() * 13];

		int ctr = 0;
		abyCommand[ctr++] = (byte)((nTimeoutSec >> 8) & 0xFF);
		abyCommand[ctr++] = (byte)(nTimeoutSec & 0xFF);
		abyCommand[ctr++] = eLocale.getId();
		ctr = setMessageParam(strMessage1, 0, abyCommand, ctr, eLocale);
		ctr = setMessageParam(strMessage2, 0, abyCommand, ctr, eLocale);
		ctr = setMessageParam(strMessage3, 0, abyCommand, ctr, eLocale);
		abyCommand[ctr++] = (byte)(nDefaultIndex & 0xFF);
		abyCommand[ctr++] = (byte)(itemList.size() & 0xFF);
		
		byte[] abyItem = null;
		for (String item: itemList) {
			try {
				abyItem = item.getBytes(eLocale.getEncoding());
				
				// Truncation counts encoded bytes, not characters. Shorter items are left
				// zero-padded by the fresh array.
				System.arraycopy(abyItem, 0, abyCommand, ctr, Math.min(abyItem.length, 13));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The offset advances even when encoding failed, so later items stay in their own
			// slots and the failed slot stays zero.
			ctr += 13;
		}
		
		KPOSCommand posCommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5205), abyCommand);
		return execCommand(posCommand).getResultCode();
	}
	
	public int ClearDisplayAndCancelKeypad_POS() {
		int nErrorCode = checkExecCondition();
		if (nErrorCode != 0) {
			return nErrorCode;
		}
		
		KPOSCommand posCommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5206));
		return execCommand(posCommand).getResultCode();
	}
	
	public int StartDownload_POS() {
		int nErrorCode = checkExecCondition();
		if (nErrorCode != 0) {
			return nErrorCode;
		}
		
		KPOSCommand posCommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4401));
		return execCommand(posCommand).getResultCode();
	}
	
	public int SendDownloadData_POS(short nSequenceNo, byte[] abyData) {
		int nErrorCode = checkExecCondition();
		if (nErrorCode != 0) {
			return nErrorCode;
		}
		
		// abyData must be non-null. The frame is a 2-byte big-endian sequence number followed by
		// the data, e.g. sequence 258 gives 0x01, 0x02.
		byte[] abyCommand = new byte[2 + abyData.length];
		
		abyCommand[0] = (byte)((nSequenceNo >> 8) & 0xFF);
		abyCommand[1] = (byte)(nSequenceNo & 0xFF);
		
		System.arraycopy(abyData, 0, abyCommand, 2, abyData.length);
		
		KPOSCommand posCommand = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4402), abyCommand);
		// This goes through execDownloadCommand, not execCommand like the other POS calls.
		return execDownloadCommand(posCommand).getResultCode();
	}

	/**
	 * <p>
	 * To check whether <code>KDCReader</code> is activated or not.
	 * </p>
	 * <p>
	 * This function should be called to check whether <code>KDCReader</code> is activated or not.
	 * <br>
	 * If this function returns <code>true</code>, you can use <code>KDCReader</code>'s functions. 
	 * </p>
	 *
	 * @return <code>true</code> if <code>KDCReader</code> is activated. <code>false</code> otherwise.
	 */
	public boolean IsKDCReaderActivated() {
		return settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
	}

	public boolean IsReInitProcessEnabled() {
		return settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
	}

	/**
	 * <p>
	 * To notify scanner that connected phone disconnected the bluetooth connection 
	 * </p>
	 * 
	 * @return <code>true</code> if scanner receive the notification. <code>false</code> otherwise.
	 */
	public boolean SendDisconnectNotification() {
		// Unlike the POS calls, this skips checkExecCondition, so it is attempted whatever the
		// state or activation.
		KDCCommand btCommand = new KDCCommand("bTX").setWaitTime(2000);
		return execCommand(btCommand).getStatus();
	}

	// 0: ready, 3: reader is busy, 5: reader is not activated
	private int checkExecCondition() {
		// Busy is checked first, so a busy reader reports 3 even when it is also not activated.
		if (deviceState != States.IDLE_STATE) {
			return 3;
		}

		if (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
			return 5;
		}

		return 0;
	}

	/**
	 * Returns current KDCReader's SDK Version
	 * @return SDK version information
	 */
	public static String GetKDCReaderVersion() {
		return "3.05.02";
	}
	
	public String GetSDKRevisionHistory() {
		return "[[ SDK Revision History ]]\r\n\nV3.05.02\r\n- Changed 1.0W error code to follow 0.5W.\r\n- Changed to wake up KDC device more faster.\r\n- Added GetExtendedBatteryLevel, CancelUHFReading API.\r\n- Changed internal test APIs.\r\n\nV3.05.01\r\n- Supported Xamarin Android.\r\n\nV3.04.17\r\n- Supported UHF RSSI.\r\n\nV3.04.16\r\n- Changed the response wait time and data processing in command state.\r\n- Changed related to initialization.\r\n\nV3.04.15\r\n- Fixed minor issues.\r\n\nV3.04.14\r\n- Added UHF burst packet format and EnableUHFBurstMode API.\r\n\nV3.04.13\r\n- Added UHF Charging APIs and error codes for UHF 1.0W.\r\n\nV3.04.12\r\n- Added UHF ReadTagMode, BeepCount and Store APIs.\r\n\nV3.04.11\r\n- Changed the response wait time for UHF commands.\r\n\nV3.04.10\r\n- Changed UHF Power Level.\r\n\nV3.04.09\r\n- Added UHF DuplicateCheck, ReadingTimeout and Auth APIs.\r\n\nV3.04.08\r\n- Added APIs to support new KTSync.\r\n\nV3.04.07\r\n- Added UHF Select and Query.\r\n- Changed UHF Untraceable.\r\n\nV3.04.06\r\n- Added UHF Untraceable.\r\n\nV3.04.05\r\n- Added UHF Region and SmartHopping.\r\n";
	}

	/**
	 * Reads stored barcodes one index at a time on its own thread. It holds the reader weakly, so
	 * a running read does not keep the reader alive.
	 */
	private static class GetStoredDataSingleThread extends Thread {
		private static final String NAME = "KDCGetStoredDataThread";
		private static final int START_DELAY_TIME = 100;

		private WeakReference<KDCReader> wrReader;
		private KDCProgressListener progressListener;

		private volatile boolean isCancelled;

		GetStoredDataSingleThread(KDCReader reader, KDCProgressListener progressListener) {
			super(NAME);
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.progressListener = progressListener;
		}

		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				Log.e("KDCReader", "KDCReader is released already.");
				if (progressListener != null) {
					progressListener.onFailed(0);
				}
				return;
			}

			if (progressListener != null) {
				progressListener.onStarted();
			}

			try {
				// Waits 100 ms before the first request. An interrupt here fails the run with
				// onFailed(0).
				sleep(START_DELAY_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
				cancel();
				if (progressListener != null) {
					progressListener.onFailed(0);
				}
				return;
			}

			int totalCount = reader.GetNumberOfStoredBarcode();
			// timeout counts 10 ms polls: 1000 gives about 10 s per record with POS support, 300
			// gives about 3 s without.
			int timeout = reader.IsPOSSupported() ? 1000 : 300;
			int i;
			// The loop also stops when the connection drops; that case ends in onFailed.
			for (i = 0; !isInterrupted() && !isCancelled && i < totalCount && reader.IsConnected(); i++) {
				LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "index: 0x" + Integer.toHexString(i));

				reader.execCommandNoWait(new KDCCommand("p", i), false);

				// Both fields are reset before each wait, so an event from the previous record
				// cannot satisfy this one.
				reader._numberOfTries = 0;
				reader._eventFired = false;
				while (!reader._eventFired && !isCancelled) {
					try {
						reader._numberOfTries++;
						if (reader._numberOfTries > timeout) {
							// Running out of time cancels the whole run, not just this record.
							cancel();
						}
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						cancel();
					}
				}

				// On break, i is the index that failed, which equals the number of records fully
				// received.
				if (!reader._eventFired || isCancelled) {
					break;
				}

				if (progressListener != null) {
					// i is the 0-based index just completed, so the last call reports totalCount -
					// 1.
					progressListener.onProgress(totalCount, i);
				}
			}

			if (progressListener != null) {
				// With totalCount 0 or less the loop never runs and onCompleted fires at once.
				if (i >= totalCount) {
					progressListener.onCompleted();
				} else {
					progressListener.onFailed(i);
				}
			}
		}

		void cancel() {
			isCancelled = true;
		}
	}

	private static class UsbActionThread extends Thread {
		private static final String NAME = "UsbActionThread";
		private static final int WAIT_TIME = 1000;

		private WeakReference<KDCReader> wrReader;
		private boolean isAttached;

		UsbActionThread(KDCReader reader, boolean isAttached) {
			super(NAME);
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.isAttached = isAttached;
		}

		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}

			// Captured before the detach delay, so the device that was removed is still known
			// after the sleep.
			KDCDevice<?> usbDevice = reader.getCurrentDevice();

			if (isAttached) {
				// Attached devices are tried in list order. The first one without permission is
				// reported with 0xF400 and ends the search. The first successful connectSync also
				// ends it.
				ArrayList<KDCDevice<?>> deviceList = reader.GetAvailableDeviceListEx("AttachedUsbDevice");
				for (KDCDevice<?> device : deviceList) {
					if (!reader.hasUsbPermission(device)) {
						if (reader.kdcErrorListener != null) {
							reader.kdcErrorListener.ErrorReceived(device, 0xF400);
						}
						break;
					}

					if (isInterrupted() || reader.connectSync(device)) {
						break;
					}
				}
			} else {
				try {
					// On detach, waits 1000 ms and then reconnects over Bluetooth to the bonded
					// device with the same KDC name, if any.
					sleep(WAIT_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

				if (usbDevice == null || usbDevice.GetKdcName() == null) {
					return;
				}

				ArrayList<KDCDevice<?>> deviceList = reader.GetAvailableDeviceListEx("BondedBluetooth");
				for (KDCDevice<?> device : deviceList) {
					if (!usbDevice.GetKdcName().equals(device.GetKdcName())) {
						continue;
					}

					reader.connectSync(device);
					break;
				}
			}
		}
	}

	/**
	 * Runs configuration for a fresh connection and reports states 7, then 3 or 8, to the
	 * connection listener.
	 */
	private static class ConfigThread extends Thread {
		private static final String NAME = "ConfigThread";

		private WeakReference<KDCReader> wrReader;
		private KDCConnection storedConnection;
		private KDCDevice<?> storedDevice;

		ConfigThread(KDCReader reader, KDCConnection storedConnection, KDCDevice<?> storedDevice) {
			setName(NAME);
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.storedConnection = storedConnection;
			this.storedDevice = storedDevice;
		}

		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null || storedConnection == null || storedDevice == null || Thread.currentThread().isInterrupted()) {
				Log.i("KDCReader", "Reader: " + reader
						+ " Connection: " + storedConnection
						+ " Device:" + storedDevice);
				return;
			}

			BluetoothDevice bluetoothDevice = null;
			if (storedDevice.GetType().equals("BLUETOOTH")) {
				try {
					bluetoothDevice = (BluetoothDevice)storedDevice.GetDevice();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}

			// 7: configuring, 8: failed, 3: connected
			reader.fireKDCConnectionListener(storedDevice, bluetoothDevice, 7);
			boolean result = reader.configureKDCReader(storedConnection);
			boolean isConnected = false;

			// Continues when not interrupted, or when interrupted but the stored connection is
			// still open.
			if (!isInterrupted() || storedConnection.isConnected()) {
				if (result) {
					Log.i("KDCReader", "ConfigureKDCReader success...");
					KDCDeviceInfo deviceInfo = reader._kdcDeviceInfo;
					isConnected = true;

					if (deviceInfo != null && storedDevice.GetType().equals("USB")) {
						String serial = deviceInfo.GetSerialNumber();
						String deviceName = deviceInfo.GetModelName();

						if (serial != null && deviceName != null) {
							// A USB device is renamed from its info. Model "KDC350Ci" with serial
							// "A0123456" becomes "KDC350[123456]".
							Pattern pattern = Pattern.compile("KDC[0-9]+");
							Matcher matcher = pattern.matcher(deviceName);
							if (matcher.find()) {
								deviceName = matcher.group();
							}

							try {
								// A serial shorter than 6 characters throws here and the device
								// keeps its old name.
								serial = serial.substring(serial.length() - 6, serial.length());
								storedDevice.setKdcName(deviceName + "[" + serial + "]");
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}

					// Wakes any thread waiting on connCond. This happens only on success, before
					// state 3 is reported.
					reader.connLock.lock();
					try {
						reader.connCond.signalAll();
					} finally {
						reader.connLock.unlock();
					}
				} else {
					Log.w("KDCReader", "ConfigureKDCReader failed...");
					reader.fireKDCConnectionListener(storedDevice, bluetoothDevice, 8);

					// State 8 is reported before the disconnect, so listeners see the failure
					// first.
					reader.disconnect(false, false);
				}
			} else {
				Log.i("KDCReader", "connection closed. stored: " + storedConnection
						+ "(" + storedConnection.isConnected() + ")"
						+ " current:" + reader.getConnection()
						+ "(" + reader.IsConnected() + ")");
			}

			if (isConnected) {
				reader.fireKDCConnectionListener(storedDevice, bluetoothDevice, 3);
			}
		}
	}
}
