package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.gui.FrmStartSplashTest.shown;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * Behind the activation: the intro slides, the first sync (whose settings turn the login on), the
 * login on FrmLogin against the sync stand-in (a wrong, then the good password; a new user is
 * checked on the server, then synced), and the main screen with the served questionnaires: their
 * buttons and badges in the app bar, the user's name (once) and their names in the drawer.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrmLoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loginThenTheMainScreenListsTheQuestionnairesWithBadges() throws Exception {
        Path data = tmp.newFolder("sync").toPath();
        SyncServer.copyExample(data);
        Path defs = data.resolve("tables/tabgendef.txt"); // the customers' count: the order's badge
        Files.writeString(defs, Files.readString(defs).replace("tabname = CUSTOMERS\n", "tabname = CUSTOMERS\nflag3 = 1\n"));
        try (Driver d = new Driver()) {
            d.behindActivation(FrmStartSplashTest.startServers(d, data), "demo", "demo123", "NORTH");
            assertThat(d.foreground(), instanceOf(FrmIntro.class));
            assertEquals("Welcome", shown(d).get(0));
            d.click("Skip");
            d.drawer("Synchronize");
            d.rotate(); // the main form, made again, asks for the login the settings turned on
            assertThat(d.foreground(), instanceOf(FrmLogin.class));

            d.type("txtUser", "demo").type("txtPwd", "wrong").click("custom_signin_button");
            assertEquals(d.foreground().getString(R.string.msgLoginError), d.lastToast());
            assertThat(d.foreground(), instanceOf(FrmLogin.class));

            d.type("txtPwd", "demo123").click("custom_signin_button");
            assertThat(d.foreground(), instanceOf(FrmMdcApp.class));
            assertEquals(Arrays.asList("CMD_LOGIN user=demo (login refused)", "CMD_LOGIN user=demo"), serverLog(d, "CMD_LOGIN"));
            List<String> buttons = new ArrayList<>();
            List<String> badges = new ArrayList<>();
            for (Views.Shown s : d.shownTexts()) {
                if (s.id.equals("btnApp")) buttons.add(s.id);
                if (s.type.equals("BadgeView")) badges.add(s.rawText);
            }
            assertEquals(d.report(), 4, buttons.size());
            assertEquals(Arrays.asList("6"), badges); // only the order has a counted lookup: 6 customers
            d.click("Open navigation drawer");
            assertTrue(d.report(), shown(d).containsAll(Arrays.asList("Demo User", "Site visit", "Customer order", "Incident report")));
        }
    }

    /** The lines of the sync stand-in's log (server.log) that begin with this, without their time. */
    public static List<String> serverLog(Driver d, String start) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(d.server().getDataDir().resolve("server.log"))) {
            int at = l.indexOf(' ' + start);
            if (at >= 0) lines.add(l.substring(at + 1));
        }
        return lines;
    }
}
