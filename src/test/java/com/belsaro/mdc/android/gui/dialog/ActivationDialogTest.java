package com.belsaro.mdc.android.gui.dialog;

import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;

import com.belsaro.mdc.android.gui.FrmIntro;
import com.belsaro.mdc.android.gui.FrmLoginTest;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.belsaro.mdc.host.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

/**
 * The activation (a licence check): on a fresh install the main screen asks for it; e-mail and
 * password go to the licence stand-in, which refuses, and the dialog shows the refusal. Empty
 * fields are caught by the dialog's own check, before anything is sent.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ActivationDialogTest {

    @Test
    public void activationIsRefused() throws Exception {
        try (Driver d = new Driver()) {
            d.start(); // a fresh install: the intro slides cover the main screen and its dialog
            assertThat(d.foreground(), instanceOf(FrmIntro.class));
            d.click("Skip");
            assertThat(d.foreground(), instanceOf(FrmMdcApp.class));
            Dialog dialog = d.lastDialog();
            assertNotNull("the activation dialog", dialog);
            assertEquals(Arrays.asList("Cancel"), Driver.dialogButtons(dialog));

            d.click("btnActivationEmailPwd");
            assertEquals("Email is required.", d.lastToast());
            d.type("txtUser", "someone@example.com");
            d.click("btnActivationEmailPwd");
            assertEquals("Password is required.", d.lastToast());

            d.type("txtPwd", "secret");
            d.click("btnActivationEmailPwd");
            assertSame(dialog, d.lastDialog());
            assertEquals("The activation code is not valid.", shown(d, "bottomSyncMessageLbl"));

            // one request reached the licence stand-in: the e-mail's, refused; the empty fields sent nothing
            assertEquals(Arrays.asList("activation reqCode=1000 user=someone@example.com -> refused retCode=1001"),
                    FrmLoginTest.serverLog(d, "activation"));
        }
    }

    private static String shown(Driver d, String id) {
        for (Views.Shown s : d.shownTexts()) {
            if (s.id.equals(id)) return s.rawText;
        }
        return null;
    }
}
