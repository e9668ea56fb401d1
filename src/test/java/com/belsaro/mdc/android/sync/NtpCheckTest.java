package com.belsaro.mdc.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.content.Intent;

import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.gui.FrmDataCollectionChoice;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;

/**
 * The NTP time check before a collection starts: with the server's settings asking for NTP time
 * (usentpdatetime, ntpdatetimerequired), the app's RequestNtpDateTimeThread asks the sync
 * stand-in's time service (SyncNtpClient); until it has answered a collection is refused, after
 * that it starts.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class NtpCheckTest {

    private Driver d;

    @After
    public void close() {
        if (d != null) d.close();
    }

    @Test
    public void timeServiceAnswersThenCollectionStarts() throws Exception {
        assertNotNull(new SyncNtpClient(startApp()).getDateTime());

        // the sync started the app's NTP thread, its first request about 10 s later
        // the new settings close the app ("Settings changed. The app will now restart."); opened
        // again from the launcher it shows the questionnaire list, behind a login (logintype 0)
        d.click("OK");
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), Driver.LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        d.settle();
        d.type("txtUser", "demo").type("txtPwd", "demo123").click("custom_signin_button");
        assertEquals(d.report(), FrmDataCollectionChoice.class, d.foreground().getClass());
        d.click("Customer order");
        assertEquals("Unable to get the time from the time server.", d.lastToast());
        assertEquals(FrmDataCollectionChoice.class, d.foreground().getClass());

        for (int i = 0; i < 60 && !AppDateTime.getInstance().getCurrentDateTime().isNtp(); i++) {
            Thread.sleep(500);
        }
        AppDateTime.DateTimeData t = AppDateTime.getInstance().getCurrentDateTime();
        assertTrue("no answer from the time service", t.isNtp());
        assertTrue(Math.abs(t.getDate().getTime() - new Date().getTime()) < 5000);
        d.waitMs(1000).click("Customer order");
        assertNotEquals(d.report(), FrmDataCollectionChoice.class, d.foreground().getClass());
    }

    private String startApp() throws Exception {
        d = new Driver();
        String url = d.startServers();
        Path data = d.server().getDataDir();
        Files.writeString(data.resolve("settings.txt"),
                "\nusentpdatetime = 30\nntpdatetimerequired = 1\nguicustomenableappbar = 0\n", StandardOpenOption.APPEND);
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize");
        return url;
    }
}
