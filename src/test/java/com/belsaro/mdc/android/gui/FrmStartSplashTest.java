package com.belsaro.mdc.android.gui;

import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.belsaro.mdc.host.Views;
import com.belsaro.mdc.stubs.server.SyncServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launch from the launcher: splash, storage permission (granted as a user would), Play services
 * present, then the main screen FrmMdcApp with FrgDataCollectionChoice; once the server's settings
 * turn the app bar off (guicustomenableappbar=0), the next launch opens FrmDataCollectionChoice.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrmStartSplashTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchOpensMainScreenAndTheListOnceTheServerTurnsTheAppBarOff() throws Exception {
        Path data = tmp.newFolder("sync").toPath();
        SyncServer.copyExample(data);
        Files.writeString(data.resolve("settings.txt"), "guicustomenableappbar = 0\n"); // the server's only setting
        try (Driver d = new Driver()) {
            d.behindActivation(startServers(d, data), "demo", "demo123", "NORTH");
            String launch = d.report();
            assertTrue(launch, launch.contains("launched " + FrmStartSplash.class.getName()));
            assertTrue(launch, launch.contains("permission granted: android.permission.WRITE_EXTERNAL_STORAGE"));
            assertTrue(launch, launch.contains("finished " + FrmStartSplash.class.getName()));
            d.click("Skip"); // the intro slides
            // Play services reported present (else the splash closes the app): the main screen
            Activity main = d.foreground();
            assertThat(main, instanceOf(FrmMdcApp.class));
            assertThat(main.getFragmentManager().findFragmentById(R.id.dataCollectionChoice_fragment_containaer_top),
                    instanceOf(FrgDataCollectionChoice.class));

            d.drawer("Synchronize"); // the server's settings: app bar off
            Dialog restart = d.lastDialog();
            assertEquals(main.getString(R.string.msgConfRestart), Driver.dialogContent(restart));
            d.click("OK");
            assertNull("the app closed", d.foreground());

            d.start(); // the intro was seen: it stays hidden
            assertThat(d.foreground(), instanceOf(FrmDataCollectionChoice.class));
            assertTrue(d.report(), shown(d).containsAll(Arrays.asList("Customer order", "Incident report", "Panel tour")));
        }
    }

    static List<String> shown(Driver d) {
        List<String> texts = new ArrayList<>();
        for (Views.Shown s : d.shownTexts()) texts.add(s.rawText);
        return texts;
    }

    /** The sync server stand-in on a copy of the example data folder changed by the test. */
    static String startServers(Driver d, Path data) throws java.io.IOException {
        String old = System.getProperty("syncdata");
        System.setProperty("syncdata", data.toString());
        try {
            return d.startServers();
        } finally {
            if (old == null) System.clearProperty("syncdata");
            else System.setProperty("syncdata", old);
        }
    }
}
