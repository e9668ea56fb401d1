/*
 * Host part (Robolectric on the JVM): a KDC barcode scanner (a KDC20: laser, Bluetooth serial port
 * profile) paired with the phone, at the other end of its RFCOMM socket (Robolectric's fake socket,
 * insecure sockets served by RfcommBluetoothDeviceShadow). It answers what the app's reader
 * (pelvatia.kdc.sdk.KDCReader) sends while it sets a new link up: a wake-up "W" with "@", each
 * command "<code>[args]#" with its answer and "@" ("M": model letter and serial number, "V" and
 * "bTV": firmware versions, others nothing). scan(code) sends the code as a barcode packet: 0x03,
 * the 3-byte length, the data length byte, the symbology, the code, the packed 4-byte time, one
 * closing byte.
 *
 * Register: @Config(shadows = RfcommBluetoothDeviceShadow.class); close() when done.
 */
package com.belsaro.mdc.host;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class KdcScanner implements AutoCloseable {

    /** Serial number; its third character 'A' names the model KDC20. */
    public static final String SERIAL = "KDA1234567";
    private static final int CODE128 = 6;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final BlockingQueue<byte[]> scans = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Thread thread;
    private volatile boolean closed;

    /** Bluetooth on, the scanner named name at mac paired, answering the app once it connects. */
    public KdcScanner(String name, String mac) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        fromApp = socket.getOutputStreamSink();
        toApp = socket.getInputStreamFeeder();
        // One thread writes everything: a pipe's reader fails once its last writer thread ended.
        thread = new Thread(this::run, "KdcScanner");
        thread.setDaemon(true);
        thread.start();
    }

    /** The trigger pressed over a barcode holding code. */
    public void scan(String code) {
        byte[] data = code.getBytes(US_ASCII);
        LocalDateTime t = LocalDateTime.now();
        int time = (t.getYear() - 2000) << 26 | t.getMonthValue() << 22 | t.getDayOfMonth() << 17
                | t.getHour() << 12 | t.getMinute() << 6 | t.getSecond();
        int length = data.length + 9;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x03);
        p.write(length >> 16);
        p.write(length >> 8);
        p.write(length);
        p.write(data.length + 5);
        p.write(CODE128);
        p.writeBytes(data);
        p.write(time >>> 24);
        p.write(time >> 16);
        p.write(time >> 8);
        p.write(time);
        p.write(0x0D);
        scans.add(p.toByteArray());
    }

    private void run() {
        try {
            while (!closed) {
                while (fromApp.available() > 0) received(fromApp.read());
                byte[] scan = scans.poll(20, TimeUnit.MILLISECONDS);
                if (scan != null) send(scan);
            }
        } catch (IOException | InterruptedException e) {
            // link closed or scanner switched off
        }
    }

    private void received(int b) throws IOException {
        if (b == 0) return; // wake-up nulls
        if (b == 'W' && command.size() == 0) {
            send("@".getBytes(US_ASCII));
        } else if (b != '#') {
            command.write(b);
        } else {
            String code = command.toString(US_ASCII);
            command.reset();
            String answer = code.equals("M") ? SERIAL : code.equals("V") ? "1.05.01" : code.equals("bTV") ? "BT v01.18" : "";
            send((answer + "@").getBytes(US_ASCII));
        }
    }

    private void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    @Override
    public void close() {
        closed = true;
        thread.interrupt();
    }
}
