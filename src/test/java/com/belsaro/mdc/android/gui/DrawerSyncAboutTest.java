/*
 * Turns on the sync report through a server setting, syncs from the drawer and checks the report.
 * It then opens About, checks its texts and unlocks Debug DB by tapping the device id five times.
 * The final HTTP fetch shows that the debug server listens on the chosen port and lists the app's
 * tables.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.host.Driver;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Drawer: Synchronize with the sync report; About with version, device id, user and DebugDB. */
public class DrawerSyncAboutTest extends AppTest {

    @Test
    public void syncReportAndAbout() throws Exception {
        try (Driver d = new Driver()) {
            String url = d.startServers();
            // Appended before activation so the sync brings guicustomshowsyncreport = 1 and the
            // report dialog appears.
            appendServer(d, "settings.txt", "guicustomshowsyncreport = 1");
            d.behindActivation(url, "demo", "demo123", "NORTH");
            d.click("Skip");

            d.drawer("Synchronize");
            assertEquals("Site visit", text(d, "(toolbar)")); // the server's first questionnaire
            // Zero data and zero files sent, since nothing has been answered yet.
            assertEquals("0", text(d, "txtDataSent"));       // the sync report
            assertEquals("0", text(d, "txtFileSent"));
            d.click("OK");
            // Confirming the report leaves no dialog open.
            assertNull(d.lastDialog());

            d.drawer("About");
            assertEquals("Ver. 4.3.31 (13582) - API Level 10", text(d, "txtVersion"));
            assertEquals("Device ID: " + Driver.ANDROID_ID, text(d, "txtDeviceId"));
            assertEquals("demo", text(d, "txtUsername"));

            // Four taps are not enough: no dialog content appears yet.
            for (int i = 0; i < 4; i++) d.click("txtDeviceId");
            assertNull(text(d, "md_content"));
            // The fifth tap opens the port prompt.
            d.click("txtDeviceId");
            assertEquals("Enable Debug DB on Port:", Driver.dialogContent(d.lastDialog()));
            int port;
            // Opens and closes a socket on port 0 only to borrow a free port number for the debug
            // server.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            d.type("android:input", String.valueOf(port));
            d.click("OK");
            // The toast names the port the debug server took.
            assertTrue(d.lastToast(), d.lastToast().contains(":" + port));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            assertEquals(200, c.getResponseCode());
            String page = new String(c.getInputStream().readAllBytes());
            // The page must name both notificationhistory and configtable.
            assertTrue(page, page.contains("notificationhistory") && page.contains("configtable"));
        }
    }
}
