/*
 * Part of it.custom.printer.api.android of the first commit, written from its callers (a stand-in
 * for the Custom printer SDK's entry class). Opens a printer driver over Bluetooth.
 */
package it.custom.printer.api.android;

import android.bluetooth.BluetoothDevice;

import it.custom.printer.api.android.connection.BluetoothConnection;
import it.custom.printer.api.android.logging.Logger2;

public class CustomAndroidAPI {

    /** Turns the SDK's own log lines on or off. */
    public static void EnableLogAPI(boolean enable) {
        Logger2.setEnabled(enable);
    }

    /** Connects to the paired printer over an RFCOMM socket; CustomException(3) when that fails. */
    public CustomPrinter getPrinterDriverBT(BluetoothDevice device) throws CustomException {
        BluetoothConnection connection = new BluetoothConnection();
        connection.connect(device);
        try {
            return new CustomPrinter(connection);
        } catch (CustomException e) {
            connection.disconnect();
            throw e;
        }
    }
}
