package com.belsaro.mdc.android.advancedfeatures.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.FrmNfcReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.KdcScanner;
import com.belsaro.mdc.host.RfcommBluetoothDeviceShadow;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A code from each barcode source reaches the text answer of the current question (the first one
 * of "Site visit", "Site name", given the source's option by the server's questions table).
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BarcodeSourcesTest {

    private Driver d;

    @After
    public void close() {
        if (d != null) d.close();
    }

    /** A third-party app writes a line to the loopback port of internalbarcodetype "IP:port". */
    @Test
    public void ipScannerFillsTheAnswer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        open("|P|BSC|", "internalbarcodetype = IP:" + port);
        Socket s = null;
        for (int i = 0; i < 40 && s == null; i++) {
            try { s = new Socket("127.0.0.1", port); } catch (java.io.IOException e) { d.waitMs(250); }
        }
        assertTrue("the app listens on " + port + "\n" + d.report(), s != null);
        try (Socket c = s; OutputStream out = c.getOutputStream()) {
            out.write("IP-4711\nignored\n".getBytes(StandardCharsets.US_ASCII));
        }
        for (int i = 0; i < 20 && answer().isEmpty(); i++) d.waitMs(250);
        assertEquals("IP-4711", answer());
    }

    /** No "IP" internalbarcodetype: the scanner types the code and Enter into the field. */
    @Test
    public void keyboardScannerFillsTheAnswer() throws Exception {
        open("|P|BSC|", "");
        d.type("txtInput", "KB-99\n");
        assertEquals("KB-99", answer());
    }

    /** A scanner that ends its code with a carriage return: the answer holds the code alone. */
    @Test
    public void keyboardScannerCarriageReturnIsDropped() throws Exception {
        open("|P|BSC|", "");
        d.type("txtInput", "KB-99\r");
        assertEquals("KB-99", answer());
    }

    /** The camera (single mode) reads one code, beeps OK (BeepManager), FrmBarcode hands it back, it fills the answer. */
    @Test
    public void cameraFillsTheAnswer() throws Exception {
        open("|P|BO|", "");
        d.click("btnTakeBarcode");
        show("CAM-0815");
        assertEquals("CAM-0815", answer());
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    /**
     * Bulk mode: a code read again is skipped (no |BD|), one that would take "(A) (..)" past the
     * question's 60 characters is refused; Done hands back "(A) (B)".
     */
    @Test
    public void cameraBulkSkipsTheSameCode() throws Exception {
        open("|P|BO|BB|", "");
        d.click("btnTakeBarcode");
        show("A-1");
        show("A-1");
        show("LONG-" + "0123456789".repeat(5));
        show("B-2");
        d.menu("Done");
        assertEquals("(A-1) (B-2)", answer());
    }

    /** With a flash, the camera form's torch item switches the torch on, then off (its title names the next action). */
    @Test
    public void cameraTorchTurnsOnAndOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        open("|P|BO|", "");
        d.click("btnTakeBarcode").menu("Flash ON").menu("Flash OFF").menu("Flash ON");
        assertTrue(d.report(), d.foreground() instanceof FrmBarcode);
    }

    /** A paired KDC scanner named by kdcbtaddress: the app connects to it as it resumes, then a code is scanned. */
    @Test
    @Config(shadows = {RhinoWebViewShadow.class, RfcommBluetoothDeviceShadow.class})
    public void kdcScannerFillsTheAnswer() throws Exception {
        try (KdcScanner scanner = new KdcScanner("KDC20-0815", "00:11:22:33:44:66")) {
            open("|P|KO|", "kdcbtaddress = KDC20-0815\nkdcbackground = 1");
            assertTrue(d.report(), d.toasts().contains("KDC20-0815 connected"));
            scanner.scan("KDC-4711");
            for (int i = 0; i < 20 && answer().isEmpty(); i++) d.waitMs(250);
            assertEquals("KDC-4711", answer());
        }
    }

    /** Another KDC scanner paired, the one named not: the app looks for it with a Bluetooth LE scan and connects to it. */
    @Test
    public void kdcScannerNotPairedIsScannedFor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(other).setName("KDC30-4711");
        shadowOf(adapter).setBondedDevices(Set.of(other));
        open("|P|KO|", "kdcbtaddress = KDC20-0815\nkdcbackground = 1");
        d.waitMs(1000);
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(scanner).setName("KDC20-0815");
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertTrue(d.report(), !scans.isEmpty());
        // the form's latest reader is the one listening
        scans.get(scans.size() - 1).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(scanner, null, -40, 0));
        d.settle();
        assertEquals(1, shadowOf(scanner).getBluetoothGatts().size());
    }

    /** An NFC tag with a text record, dispatched to FrmNfcReader, fills the answer. */
    @Test
    public void nfcFillsTheAnswer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        open("|P|NO|", "");
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        d.click("btnTakeNfc");
        Activity reader = d.foreground();
        assertTrue(d.report(), reader instanceof FrmNfcReader);
        // as the foreground dispatch delivers a tag: the reader's own class, single top
        reader.startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(reader, FrmNfcReader.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, (byte) 0xA2, 0x24})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                        new NdefMessage(NdefRecord.createTextRecord("en", "NFC-42"))}));
        d.settle();
        assertEquals("NFC-42", answer());
    }

    /**
     * The camera's part: a QR image of the code goes through FrmBarcode's own decoder (the
     * library's DecoderFactory), and the result reaches the view's result handler as the
     * library's decoder thread sends it.
     */
    private void show(String code) throws Exception {
        Activity a = d.foreground();
        assertTrue(d.report(), a instanceof FrmBarcode);
        BarcodeView view = ((DecoratedBarcodeView) a.findViewById(R.id.barcode_scanner)).getBarcodeView();
        BitMatrix m = new com.google.zxing.MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        int[] px = new int[200 * 200];
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) px[y * 200 + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
        com.google.zxing.Result r = view.getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new RGBLuminanceSource(200, 200, px));
        assertEquals(code, r.getText());
        Handler h = ReflectionHelpers.getField(view, "resultHandler");
        Message.obtain(h, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(r, null)).sendToTarget();
        d.waitMs(500);
    }

    /** After a sync and login with the given options of "Site name" and settings, its panel is in front. */
    private void open(String condizione, String settings) throws Exception {
        d = new Driver();
        String url = d.startServers();
        Path data = d.server().getDataDir();
        Files.writeString(data.resolve("settings.txt"), "\n" + settings + "\n", StandardOpenOption.APPEND);
        Path questions = data.resolve("tables/questions.txt");
        Files.writeString(questions, Files.readString(questions).replace(
                "descrizione = Site name\nrequired = 1\nidri = 0\nvaldef =\ncondizione = |P|\n",
                "descrizione = Site name\nrequired = 1\nidri = 0\nvaldef =\ncondizione = " + condizione + "\n"));
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize");
        // the synced settings take effect as the main form resumes: turned, it asks for the login
        d.rotate().type("txtUser", "demo").type("txtPwd", "demo123").click("custom_signin_button");
    }

    private String answer() {
        return ((TextView) d.foreground().findViewById(R.id.txtInput)).getText().toString();
    }
}
