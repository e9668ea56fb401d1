package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reader facade that parses incoming packets and runs blocking connection and command calls. The
 * connection callbacks arrive through the listener interfaces it implements.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class KDCReader implements
        KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener {

    //-----------------------------------------------------------------------------------
    //
    //                  READER INNER CLASSES (Enum)
    //
    //-----------------------------------------------------------------------------------
    private enum States {
        IDLE_STATE,     //default
        WEDGE_STATE,
        COMMAND_STATE
    }

    private enum CommandState {
        COMMAND_INIT,
        COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }

    //===================================================================================

    //-----------------------------------------------------------------------------------
    //
    //                  READER VARIABLES
    //
    //-----------------------------------------------------------------------------------
    /**
     * connection objects
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();
    private KDCConnection _connection;
    // Volatile because the connect loops read it outside synchronized blocks.
    private volatile boolean _disconnectByUser;
    // While true, a leading '@' confirms the connection instead of starting a packet.
    private boolean _isConnectionConfirmStage;
    private UsbActionThread usbActionThread;
    private KDCErrorListener kdcErrorListener;

    /**
     * data
     */
    private final KDCBuffer rxBuffer = new KDCBuffer(4195328);
    // Guards resultBuffer, which the receive thread writes and a command caller reads.
    private final Object resultBufferLock = new Object();
    // Holds the complete last 'S' packet, header and CRC included.
    private byte[] resultBuffer;
    private int _lengthOfMessage;
    private int _numberOfTries;
    private KDCDevice<?> currentDevice;
    private KDCDeviceInfo _kdcDeviceInfo;
    private States deviceState = States.IDLE_STATE;
    private boolean bIsSoftwareTrigger;

    // Starts out empty, so get() returns null and USB permission checks fail until a Context is
    // set.
    private WeakReference<Context> _wrContext = new WeakReference<>(null);
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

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

            if (!_connection.connect(device)) {
                return false;
            }
        }

        // woken up when the connection state changes or on disconnect
        connLock.lock();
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
}
