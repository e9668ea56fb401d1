package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements
        KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener
{
    // region Types
    private enum States
    {
        IDLE_STATE,                 // idle state for barcode scanning
        WEDGE_STATE,                // started wedged input data
        COMMAND_STATE,              // started communicating with the KDC
    }

    private enum CommandState
    {
        COMMAND_INIT,               // start of command execution
        COMMAND_SUCCESSFUL,         // command execution success
        COMMAND_FAILED,             // command execution failed
    }
    // endregion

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
                deviceList.addAll(mAvailScannedDeviceList);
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
                final ArrayList<KDCDevice<BluetoothDevice>> scannedDevices = mAvailScannedDeviceList;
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
        int cmdTimeout = 3000 / 500;  // number of wake-up attempts, half a second each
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
                byte[] byteCommand = new byte[5];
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
                    boolean b = cmdCond.await(500, TimeUnit.MILLISECONDS);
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
                    if (readed == (byte) 0xAA || readed == 3 || readed == 7)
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
                            if(readed == 0x21)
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

    // region Members
    // synchronizer for command processing
    private final ReentrantLock cmdLock = new ReentrantLock();
    /**
     * await and signalAll on this condition are only valid while cmdLock is held.
     */
    private final Condition cmdCond = cmdLock.newCondition();

    // RX Buffer
    private final KDCBuffer rxBuffer = new KDCBuffer(0x400400);

    // the total length of the message to be received
    private int _lengthOfMessage;

    // number of timeouts allowed on connection
    private int _numberOfTries;


    private boolean bIsSoftwareTrigger;

    // type and length of the packet being read
    private PacketInfo _packetInfo = new PacketInfo();

    // the current state of reading
    private States deviceState = States.IDLE_STATE;
    private CommandState commandState = CommandState.COMMAND_INIT;

    // the response data of the command
    private byte[] resultBuffer;
    /**
     * Guards resultBuffer, which the receive path fills and command callers take and clear.
     */
    private final Object resultBufferLock = new Object();

    // event fired
    private boolean _eventFired;

    // connection to the KDC device
    private KDCConnection _connection;
    private KDCData _wedgedData; // data of the wedge packet being read

    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<>();

    private WeakReference<Context> _wrContext = new WeakReference<>(null);

    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

    private KDCDevice<?> currentDevice;
    // endregion
}
