/*
 * Checks that the settings screen's two device pickers store what the user picks. The test first
 * gives the shadow Bluetooth adapter two bonded devices, a printer and a scanner, each with a name
 * and an address. It then drives the app through activation and the intro to the Settings drawer
 * entry, picks one entry in each picker and leaves the screen. Finally it reads the stored values
 * from AppParams: the printer key keeps the whole list label, while the scanner key keeps only the
 * device name.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Set;

/** The settings screen (drawer "Settings") picks the printer and the KDC scanner among the paired devices. */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrmConfigTest {

    private Driver d;

    @After
    public void close() {
        if (d != null) d.close();
    }

    @Test
    public void pickersStoreThePairedDevices() throws Exception {
        // The adapter must be enabled and hold its bonded set before the Driver starts the app, so
        // that the pickers can list both devices.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Label printer");
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(scanner).setName("KDC20-0815");
        shadowOf(adapter).setBondedDevices(Set.of(printer, scanner));

        d = new Driver();
        d.behindActivation(d.startServers(), "demo", "demo123", "NORTH").click("Skip").drawer("Settings");
        // Picker entries are labelled as the device name followed by its address in brackets, and
        // the click targets that label text.
        d.click("btnPrinterSelect").click("Label printer [00:11:22:33:44:55]");
        d.click("btnKdcSelect").click("KDC20-0815 [00:11:22:33:44:66]");
        // Both values are read only after leaving the screen, so they must be stored by the time
        // the screen is left.
        d.back();
        assertEquals("Label printer [00:11:22:33:44:55]", AppParams.getInstance().getStringValue("printerid"));
        assertEquals("KDC20-0815", AppParams.getInstance().getStringValue("kdcbtaddress"));
    }
}
