package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.host.Driver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** The deep link login?username=...&password=... on the splash logs that user in when a login is asked. */
public class DeepLinkLoginTest extends AppTest {

    @Test
    public void loginLinkLogsIn() throws Exception {
        try (Driver d = new Driver()) {
            String scheme = RuntimeEnvironment.getApplication().getString(R.string.intentFilterScheme);
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://login?username=tech&password=tech123"));
            d.behindActivation(d.startServers(), "demo", "demo123", "NORTH", link);
            d.click("Skip");
            d.drawer("Synchronize"); // the server's settings turn the login on (logintype 0)
            d.rotate();              // the main form, made again, asks for it: the link's user logs in
            assertEquals(FrmMdcApp.class, d.foreground().getClass());
            String log = Files.readString(serverFile(d, "server.log"));
            assertTrue(log, log.contains("CMD_LOGIN user=tech\n"));
        }
    }
}
