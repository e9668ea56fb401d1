package pelvatia.kdc.sdk;
import android.os.RemoteException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reader that drives commands over _connection; doWakeupTest serializes on cmdLock and reads
 * commandState after each wait on cmdCond.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {

	/**
	 * commandState is only read in this file: after each timed await, COMMAND_INIT means no
	 * result, and the other two values are the reported outcome.
	 */
	private enum CommandState { COMMAND_INIT, COMMAND_SUCCESSFUL, COMMAND_FAILED }

	private final ReentrantLock cmdLock = new ReentrantLock();
	private final Condition cmdCond = cmdLock.newCondition();
	
	private CommandState commandState = CommandState.COMMAND_INIT;
	
	private KDCConnection _connection;
	
	private static enum States {
		IDLE_STATE,
		WEDGE_STATE,
		COMMAND_STATE
	}
	
	private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
	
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

	private final KDCBuffer rxBuffer = new KDCBuffer(4195328);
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
		payload[0] = (byte)((short)altCardReaderMode & 0x00ff);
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
		payload[0] = (byte)((short)altCardReaderMode & 0x00ff);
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
		payload[0] = (byte)((short)readMode & 0x00ff);
		payload[1] = (byte)((short)encMode & 0x00ff);
		payload[2] = (byte)(((short)timeout >> 8) & 0x00ff);
		payload[3] = (byte)((short)timeout & 0x00ff);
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
		payload[0] = (byte)((short)readMode & 0x00ff);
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
		payload[0] = (byte)((short)selectedAppIndex & 0x00ff);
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
		payload[0] = (byte)((short)timeout & 0x00ff);
		payload[1] = (byte)((short)transactionType & 0x00ff);
		payload[2] = (byte)((short)forceOnline & 0x00ff);

		byte[] valTmp = KDCConverter.To4ByteArray(amount);
		System.arraycopy(valTmp, 0, payload, 3, 4);
		valTmp = KDCConverter.To4ByteArray(cashBackAmount);
		System.arraycopy(valTmp, 0, payload, 7, 4);
		// Only the low byte of currencyCode is sent.
		payload[11] = (byte)((short)currencyCode & 0x00ff);
		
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
		payload[0] = (byte)((short)timeout & 0x00ff);
		payload[1] = (byte)((short)selectionTimeout & 0x00ff);
		payload[2] = (byte)((short)transactionType & 0x00ff);
		payload[3] = (byte)((short)forceOnline & 0x00ff);

		byte[] valTmp = KDCConverter.To4ByteArray(amount);
		System.arraycopy(valTmp, 0, payload, 4, 4);
		valTmp = KDCConverter.To4ByteArray(cashBackAmount);
		System.arraycopy(valTmp, 0, payload, 8, 4);
		payload[12] = (byte)((short)currencyCode & 0x00ff);
		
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
		
		payload[0] = (byte)((short)kskmode & 0x00ff);
		payload[1] = (byte)((short)promptType & 0x00ff);
		payload[2] = (byte)(((short)timeout >> 8) & 0x00ff);
		payload[3] = (byte)((short)timeout & 0x00ff);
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
		payload[0] = (byte)((short)keytoneVolume & 0x00ff);
		payload[1] = (byte)((short)beepVolume & 0x00ff);
		// Each flag is sent as one byte, 1 or 0.
		payload[2] = (byte)((boolean)enableBeepSound == true ? 1 : 0);
		payload[3] = (byte)((boolean)onPwrOnBeep == true ? 1 : 0);
		payload[4] = (byte)((boolean)onBarScanBeep == true ? 1 : 0);
		payload[5] = (byte)((boolean)onConnectionBeep == true ? 1 : 0);
		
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
		if((short)repeatDelay <= 0 || (short)repeatDelay > 3600) {
			return 514;
		}
		
		byte[] payload = new byte[3];
		// repeatDelay goes high byte first, then one byte for batteryPercent.
		payload[0] = (byte)(((short)repeatDelay >> 8) & 0x00ff);
		payload[1] = (byte)((short)repeatDelay & 0x00ff);
		payload[2] = (byte)((short)batteryPercent & 0x00ff);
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
		payload[0] = (byte)((short)startIndex >> 8 & 0x00ff);
		payload[1] = (byte)((short)startIndex & 0x00ff);
		payload[2] = (byte)((short)pageIndex & 0x00ff);
		payload[3] = (byte)((short)length >> 8 & 0x00ff);
		payload[4] = (byte)((short)length & 0x00ff);
		payload[5] = (byte)((short)retryAllowed & 0x00ff);
		payload[6] = (byte)((boolean)readOnSuccess == true ? 1 : 0);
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
		payload[0] = (byte)((short)repeat & 0x00ff);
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
		payload[0] = (byte)((short)timeout >> 8 & 0x00ff);
		payload[1] = (byte)((short)timeout & 0x00ff);
		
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
}
