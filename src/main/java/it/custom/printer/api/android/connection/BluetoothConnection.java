/*
 * Part of it.custom.printer.api.android.connection of the first commit, written from its callers
 * (a stand-in for the Custom printer SDK's Bluetooth connection, which CustomAndroidAPI's
 * getPrinterDriverBT uses). An RFCOMM socket to the printer's serial port profile; the bytes
 * written go out on it. Nothing is read back.
 */
package it.custom.printer.api.android.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.logging.Logger2;

import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends PrinterConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream outputStream;

    public void connect(BluetoothDevice device) throws CustomException {
        if (device == null)
            throw new CustomException(6L, "No device");
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            connectionInfo = "BT:" + device.getAddress();
            connected = true;
            state = 1;
        } catch (Exception e) {
            Logger2.error("BTConnect Error " + e.getMessage());
            disconnect();
            throw new CustomException(3L, "Connection Error");
        }
    }

    @Override
    public synchronized void write(byte[] data) throws CustomException {
        if (outputStream == null)
            throw new CustomException(3L, "Not connected");
        try {
            lastActivityTime = System.currentTimeMillis();
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            Logger2.error("BT write Error " + e.getMessage());
            throw new CustomException(4L, "Write Error");
        }
    }

    @Override
    public void disconnect() throws CustomException {
        state = 2;
        connected = false;
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            Logger2.info("Connection closed ERROR");
        }
        socket = null;
        outputStream = null;
    }
}
