package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
		KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener {
	private int _numberOfTries;
	private boolean _eventFired;

	/* POS data related variables */
	private KPOSDataReceivedListener _posDataReceivedListener;

	/* KDC data related variables */
	private boolean bIsSoftwareTrigger;

	private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
	private KDCNFCDataReceivedListener _nfcDataReceivedListener;
	private KDCMSRDataReceivedListener _msrDataReceivedListener;
	private KDCGPSDataReceivedListener _gpsDataReceivedListener;
	private KDCDataReceivedListener _dataReceivedListener;
	private KDCDeviceInfo _kdcDeviceInfo;

	private KDCErrorListener kdcErrorListener;

	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();
	private States deviceState = States.IDLE_STATE;
	private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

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


	/**---------------------------------------------------------------------------------*
	 *  KPOS                                                                           *
	 *---------------------------------------------------------------------------------**/
	private static class KPOSDataThread extends Thread {
		/**
		 * Each data thread delivers one item to its listener on its own thread, then calls
		 * eventFired. They do nothing if the reader has already been collected.
		 */
		private WeakReference<KDCReader> wrReader;
		private KPOSData posData;
		
		KPOSDataThread(KDCReader reader, KPOSData posData) {
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.posData = posData;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}
			
			if (reader._posDataReceivedListener != null) {
				reader._posDataReceivedListener.POSDataReceived(posData);
			}
			
			reader.eventFired();
		}
	}

	private static class  DataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		DataThread(KDCReader reader, KDCData wedgedData) {
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.wedgedData = wedgedData;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}
			
			if (reader._dataReceivedListener != null) {
				reader._dataReceivedListener.DataReceived(wedgedData);
			}
			
			reader.eventFired();
		}
	}

	private static class GPSDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		GPSDataThread(KDCReader reader, KDCData wedgedData) {
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.wedgedData = wedgedData;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}
			
			if (reader._gpsDataReceivedListener != null) {
				reader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
			}
			
			reader.eventFired();
		}
	}

	private static class MSRDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		MSRDataThread(KDCReader reader, KDCData wedgedData) {
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.wedgedData = wedgedData;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}
			
			if (reader._msrDataReceivedListener != null) {
				reader._msrDataReceivedListener.MSRDataReceived(wedgedData);
			}
			
			reader.eventFired();
		}
	}

	private static class NFCDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		NFCDataThread(KDCReader reader, KDCData wedgedData) {
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.wedgedData = wedgedData;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}
			
			if (reader._nfcDataReceivedListener != null) {
				reader._nfcDataReceivedListener.NFCDataReceived(wedgedData);
			}
			
			reader.eventFired();
		}
	}

	private static class BarcodeDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		BarcodeDataThread(KDCReader reader, KDCData wedgedData) {
			this.wrReader = new WeakReference<KDCReader>(reader);
			this.wedgedData = wedgedData;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader == null) {
				return;
			}
			
			// Cleared before the listener runs, so the listener already sees the trigger flag
			// reset.
			reader.bIsSoftwareTrigger = false;
			
			if (reader._barcodeDataReceivedListener != null) {
				reader._barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
			}
			
			// A barcode carrying GPS data is also handed to the GPS listener.
			if (wedgedData._gpsData != null && reader._gpsDataReceivedListener != null) {
				reader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
			}
			
			reader.eventFired();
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

	private static enum CommandState {
		COMMAND_INIT,
		COMMAND_SUCCESSFUL,
		COMMAND_FAILED
	}
	
	private static enum States {
		IDLE_STATE,
		WEDGE_STATE,
		COMMAND_STATE
	}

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

		void setLength(int length) {
			this.length = length;
		}

		/**
		 * Only command bytes 3, 0xAA and 7 change the flags; any other byte keeps the previous
		 * flags but still resets length to 0.
		 */
		void initPacketInfo(byte command) {
			switch (command) {
				case 3:
					isPacket = true;
					isNFCPacket = false;
					isUHFListPacket = false;
					break;
				case (byte) 0xAA:
					isPacket = true;
					isNFCPacket = true;
					isUHFListPacket = false;
					break;
				case 7:
					isPacket = true;
					isNFCPacket = false;
					isUHFListPacket = true;
					break;

				default:
					break;
			}

			length = 0;
		}
	}
}
