/*
 * Serves a small APK from a local HTTP server and points the sync server's updateAppUrl at it. The
 * test then checks that a sync launches and finishes FrmAppUpdate and hands the file to the
 * package installer. The installer is an outside-app handler that records every intent with the
 * APK MIME type. Afterwards the test opens the intent's content URI and compares its bytes with
 * the ones served.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.belsaro.mdc.host.Driver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A sync whose download says UPDATE_APP starts FrmAppUpdate, which downloads the APK and asks to install it. */
public class AppUpdateTest extends AppTest {

    /**
     * Fixed bytes served as the APK; the URI handed to the installer must return exactly these.
     */
    private static final byte[] APK = "PK\3\4 mdc 4.4.0".getBytes(StandardCharsets.ISO_8859_1);

    @Test
    public void updateAskedBySync() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/mdc-4.4.0.apk", ex -> {
            // The exact length is sent up front, matching the single write that follows.
            ex.sendResponseHeaders(200, APK.length);
            ex.getResponseBody().write(APK);
            ex.close();
        });
        web.start();
        List<Intent> installer = new ArrayList<>(); // the phone's package installer, asked to install
        try (Driver d = new Driver()) {
            // Only APK-typed intents are recorded and answered RESULT_OK; add always returns true,
            // so any other intent yields null.
            d.outsideApp(i -> "application/vnd.android.package-archive".equals(i.getType()) && installer.add(i)
                    ? new Instrumentation.ActivityResult(Activity.RESULT_OK, null) : null);
            String url = d.startServers();
            // The setting is appended before activation, so the server's later sync reply can name
            // this local address.
            appendServer(d, "server.properties", "updateAppUrl=http://127.0.0.1:" + web.getAddress().getPort() + "/mdc-4.4.0.apk");
            d.behindActivation(url, "demo", "demo123", "NORTH");
            d.click("Skip");
            d.report();

            d.drawer("Synchronize");
            String shown = d.report();
            assertTrue(shown, shown.contains("launched " + FrmAppUpdate.class.getName() + "\n"));
            assertTrue(shown, shown.contains("finished " + FrmAppUpdate.class.getName() + "\n"));
            assertEquals(1, installer.size());
            Intent i = installer.get(0);
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            // Without read permission on the content URI the installer could not open the
            // downloaded file.
            assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(i.getData())) {
                assertArrayEquals(APK, in.readAllBytes());
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            web.stop(0);
        }
    }
}
