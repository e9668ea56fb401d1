/*
 * Checks that the advanced signature form shows the licence refusal. After the servers start, the
 * test appends a promo code and a user name to the server's settings file, then syncs so the app
 * loads them. It then opens FrmSignatureAdvanced with the request code and bundle keys of the
 * summary panel and checks the licence text and the state of the dialog.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** The Namirial licence stays refused: the advanced signature form shows the refusal. */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrmSignatureAdvancedTest {

    @Test
    public void licenceCheckIsRefused() throws Exception {
        try (Driver d = new Driver()) {
            // The settings file is changed after the servers start but before the sync, which is
            // the step that carries the settings into the app.
            String url = d.startServers();
            // the server's settings ask for the advanced signature (a promo code) and give the user
            Files.writeString(d.server().getDataDir().resolve("settings.txt"),
                    "\nnamirialpromocodefromstring = NAM-PROMO-1\nnamirialusername = Demo User\n",
                    StandardOpenOption.APPEND);
            d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize");

            // as PanelQuestionAnswerSummary.showSignatureActivity opens it (promo code not empty)
            Bundle b = new Bundle();
            // The PDF and background paths are empty strings, and the field name is set to
            // "sign1".
            b.putSerializable("KEY_PDF", "");
            b.putSerializable("KEY_BACKGROUND_PNG", "");
            b.putSerializable("KEY_SIGN_FIELD_NAME", "sign1");
            ((FrmModel) d.foreground()).showForm(FrmSignatureAdvanced.class,
                    FrmSignatureAdvanced.REQUEST_CODE_SHOW_ADVANCED_SIGNATURE, b, true, false);
            d.settle();

            Activity a = d.foreground();
            assertTrue(d.report(), a instanceof FrmSignatureAdvanced);
            // The licence label shows "DEMO" rather than a licence granted by the server.
            assertEquals("DEMO", ((TextView) a.findViewById(R.id.tvLicenseData)).getText().toString());
            assertNull("waiting dialog closed", d.lastDialog());
        }
    }
}
