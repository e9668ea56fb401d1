package pelvatia.kdc.sdk;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import pelvatia.kdc.sdk.KDCConstants.AppDataType;
import pelvatia.kdc.sdk.KDCConstants.DataDelimiter;
import pelvatia.kdc.sdk.KDCConstants.DataType;
import pelvatia.kdc.sdk.KDCConstants.NFCTag;
import pelvatia.kdc.sdk.KDCConstants.RecordDelimiter;
import pelvatia.kdc.sdk.KDCConstants.UHFDataType;

@SuppressLint("MissingPermission")
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener {
   private final ReentrantLock connLock = new ReentrantLock();

   private final ReentrantLock cmdLock = new ReentrantLock();

   private final KDCBuffer rxBuffer = new KDCBuffer(4195328);

   private KDCDataReceivedListener _dataReceivedListener;
   private KDCNFCDataReceivedListener _nfcDataReceivedListener;
   private KDCMSRDataReceivedListener _msrDataReceivedListener;
   private KDCGPSDataReceivedListener _gpsDataReceivedListener;
   private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
   private KPOSDataReceivedListener _posDataReceivedListener;

   private KPOSDataThread _posThread;
   private BarcodeDataThread barcodeThread;
   private ConfigThread configThread;
   private DataThread dataThread;
   private GPSDataThread gpsThread;
   private MSRDataThread msrThread;
   private NFCDataThread nfcThread;

   private byte[] aesKey;
   private boolean isDecryptEnabled;

   private boolean _eventFired;

   private PacketInfo _packetInfo = new PacketInfo();
   private KDCDeviceInfo _kdcDeviceInfo;
   private KDCSyncOptions _kdcSyncOptions = new KDCSyncOptions();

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

   private volatile boolean _disconnectByUser;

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
   /**
    * @class BarcodeDataThread
    * Separate thread to accept scanned barcode data.
    */
   private static class BarcodeDataThread extends Thread {
      private KDCData kdcData;
      private WeakReference<KDCReader> wrReader;

      BarcodeDataThread(KDCReader reader, KDCData kdcData) {
         super();
         this.wrReader = new WeakReference<>(reader);
         this.kdcData = kdcData;
      }

      @Override
      public void run() {
         KDCReader reader = this.wrReader.get();
         if (reader == null)
            return;

         // Clears the software trigger flag before the listener runs.
         reader.bIsSoftwareTrigger = false;

         // The listener is read again here because it may have been cleared after dispatch.
         if (reader._barcodeDataReceivedListener != null)
            reader._barcodeDataReceivedListener.BarcodeDataReceived(kdcData);

         // Barcode data that carries GPS is also passed to the GPS listener from this thread.
         if (kdcData._gpsData != null && reader._gpsDataReceivedListener != null)
            reader._gpsDataReceivedListener.GPSDataReceived(kdcData);

         reader.eventFired();
      }
   }

   /**
    * @class NFCDataThread
    * Separate thread to accept scanned NFC data.
    */
   private static class NFCDataThread extends Thread {
      private KDCData kdcData;
      private WeakReference<KDCReader> wrReader;

      NFCDataThread(KDCReader reader, KDCData kdcData) {
         super();
         this.wrReader = new WeakReference<>(reader);
         this.kdcData = kdcData;
      }

      @Override
      public void run() {
         KDCReader reader = this.wrReader.get();
         if (reader == null)
            return;

         if (reader._nfcDataReceivedListener != null)
            reader._nfcDataReceivedListener.NFCDataReceived(kdcData);


         reader.eventFired();
      }
   }

   /**
    * @class MSRDataThread
    * Separate thread to accept scanned MSR data.
    */
   private static class MSRDataThread extends Thread {
      private KDCData kdcData;
      private WeakReference<KDCReader> wrReader;

      MSRDataThread(KDCReader reader, KDCData kdcData) {
         super();
         this.wrReader = new WeakReference<>(reader);
         this.kdcData = kdcData;
      }

      @Override
      public void run() {
         KDCReader reader = this.wrReader.get();
         if (reader == null)
            return;

         if (reader._msrDataReceivedListener != null)
            reader._msrDataReceivedListener.MSRDataReceived(kdcData);


         reader.eventFired();
      }
   }

   /**
    * @class GPSDataThread
    * Separate thread to receive GPS data.
    */
   private static class GPSDataThread extends Thread {
      private KDCData kdcData;
      private WeakReference<KDCReader> wrReader;

      GPSDataThread(KDCReader reader, KDCData kdcData) {
         super();
         this.wrReader = new WeakReference<>(reader);
         this.kdcData = kdcData;
      }

      @Override
      public void run() {
         KDCReader reader = this.wrReader.get();
         if (reader == null)
            return;

         if (reader._gpsDataReceivedListener != null)
            reader._gpsDataReceivedListener.GPSDataReceived(kdcData);


         reader.eventFired();
      }
   }

   /**
    * @class DataThread
    * Separate thread to receive other type of data.
    */
   private static class DataThread extends Thread {
      private KDCData kdcData;
      private WeakReference<KDCReader> wrReader;

      DataThread(KDCReader reader, KDCData kdcData) {
         super();
         this.wrReader = new WeakReference<>(reader);
         this.kdcData = kdcData;
      }

      @Override
      public void run() {
         KDCReader reader = this.wrReader.get();
         if (reader == null)
            return;

         if (reader._dataReceivedListener != null)
            reader._dataReceivedListener.DataReceived(kdcData);


         reader.eventFired();
      }
   }


   /**
    * @class KPOSDataThread
    * Separate thread to receive POS data.
    */
   private static class KPOSDataThread extends Thread {
      private KPOSData kdcData;
      private WeakReference<KDCReader> wrReader;

      KPOSDataThread(KDCReader reader, KPOSData kdcData) {
         super();
         this.wrReader = new WeakReference<>(reader);
         this.kdcData = kdcData;
      }

      @Override
      public void run() {
         KDCReader reader = this.wrReader.get();
         if (reader == null)
            return;

         if (reader._posDataReceivedListener != null)
            reader._posDataReceivedListener.POSDataReceived(kdcData);


         reader.eventFired();
      }
   }



}
