/*
 * Checks what each JSMUi or JSMDc call made by a script shows or does on the main form. actions()
 * builds a ScriptSession in which question 10 gets one menu action per label, each running its
 * paired script, and the tests trigger them through ScriptJobsTest.action. Extra scripts added
 * with script() hold the callbacks the app runs after a user choice or a barcode read, and they
 * report back through toasts that the tests read. assertDialog compares the newest dialog with the
 * expected title, text and buttons, failing with the Driver's report.
 */
package com.belsaro.mdc.android.advancedfeatures.script;

import static com.belsaro.mdc.android.advancedfeatures.script.ScriptJobsTest.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The events a script's module call sends to the main form (MdcAppJSMEventListenerImpl): each value
 * reaches the parameter it was sent for.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScriptEventsTest {

    /** Question 10 of the test questionnaire gets actions 1, 2, ... labelled so, running these scripts. */
    static ScriptSession actions(String... labelAndScript) {
        // Arguments are read in pairs, label then script; an odd last element has no partner and
        // is dropped by the integer division. Example: actions("Leave", s1, "Quit", s2) adds
        // actions 1 "Leave" and 2 "Quit" to question 10 (idq 9), with s1 and s2 as the scripts of
        // actions 1 and 2.
        ScriptSession s = new ScriptSession();
        for (int i = 0; i < labelAndScript.length / 2; i++) {
            s.records("questionsactions", "idq = 9\nidd = 10\nida = " + (i + 1) + "\naction = SCRIPT\ndescrizione = "
                    + labelAndScript[2 * i]);
            s.script(10, 101, i + 1, labelAndScript[2 * i + 1]);
        }
        return s;
    }

    static void assertDialog(Driver d, String title, String content, List<String> buttons) {
        Dialog dialog = d.lastDialog();
        // The report is taken once, before the asserts, so every failure message shows the same
        // screen state.
        String shown = d.report();
        assertEquals(shown, title, Driver.dialogTitle(dialog));
        assertEquals(shown, content, Driver.dialogContent(dialog));
        assertEquals(shown, buttons, Driver.dialogButtons(dialog));
    }

    @Test
    public void cameraBarcodeOpensAsAskedAndTheScriptClosesIt() throws Exception {
        // The capture call's arguments are checked one by one on the scanner's intent extras
        // below, with X1 ending up in the skip list.
        ScriptSession s = actions("Scan", "JSMUi.captureCameraBarcode(true, true, '[\"X1\"]', false, true, true, 3000);")
                .script(10, 13, 0, "JSMUi.showToast(barcodeType + ' ' + data);\nJSMUi.closeCaptureCameraBarcode();");
        try (Driver d = s.open()) {
            action(d, "Scan");
            Activity scanner = d.foreground();
            assertEquals(d.report(), "FrmBarcode", scanner.getClass().getSimpleName());
            Bundle extras = scanner.getIntent().getExtras();
            assertTrue(extras.getBoolean(FrmBarcode.PARAM_USE_FRONT_CAMERA));
            assertTrue(extras.getBoolean(FrmBarcode.PARAM_USE_BULK_MODE));
            assertEquals(List.of("X1"), extras.getSerializable(FrmBarcode.PARAM_SKIP_CODES));
            assertTrue("the question takes no duplicates", extras.getBoolean(FrmBarcode.PARAM_SKIP_DUPLICATE_CODE));
            assertFalse("sound on does not hide Done", extras.getBoolean(FrmBarcode.PARAM_HIDE_DONE_BUTTON));

            // the camera reads a code: the question's barcode script runs and closes the scanner
            // (1195 reaches FrmBarcode through the ScriptEvent the main form posts for each event)
            Field f = FrmBarcode.class.getDeclaredField("callback");
            // setAccessible lets reflection read the field off the running activity whatever its
            // visibility, so the test can call the callback as the camera would, with a QR result
            // for X2.
            f.setAccessible(true);
            ((BarcodeCallback) f.get(scanner)).barcodeResult(
                    new BarcodeResult(new Result("X2", null, null, BarcodeFormat.QR_CODE), null));
            d.settle();
            // The toast joins the type the app reports for this bulk camera scan with the data
            // that was read.
            assertEquals("CAMERA_BULK X2", d.lastToast());
            assertEquals(d.report(), "FrmMdcApp", d.foreground().getClass().getSimpleName());
        }
    }

    @Test
    public void abortAsksForConfirmationOnlyWhenTheScriptSaysSo() throws Exception {
        // The two actions differ only in the flag passed to abortApplication. A toast from the
        // other registered script shows that the questionnaire really closed.
        ScriptSession s = actions("Leave", "JSMDc.abortApplication(false);", "Quit", "JSMDc.abortApplication(true);")
                .script(0, 3, 0, "JSMUi.showToast('questionnaire closed');");
        try (Driver d = s.open()) {
            action(d, "Leave");
            assertNotNull("asks first", d.lastDialog());
            assertEquals(d.report(), List.of("No", "Yes"), Driver.dialogButtons(d.lastDialog()));
            // Answering No leaves the questionnaire open, so the closing script's toast must not
            // appear.
            d.click("No");
            assertEquals(null, d.lastToast());
            action(d, "Quit");
            // With the flag true, no dialog is shown and the closing toast appears at once.
            assertEquals(d.report(), null, d.lastDialog());
            assertEquals("questionnaire closed", d.lastToast());
        }
    }

    @Test
    public void messageDialogsShowTitleMessageAndButton() throws Exception {
        ScriptSession s = actions(
                "Ask", "var b = JSMUi.showMessage('Title A', 'Message B', 'Button C');\nJSMUi.showToast('pressed ' + b);",
                "Tell", "JSMUi.showMessageSimple('Title D', 'Message E');");
        try (Driver d = s.open()) {
            action(d, "Ask");
            assertDialog(d, "Title A", "Message B", List.of("Button C"));
            d.click("Button C");
            // showMessage returns the number of the pressed button, 1 for the only button.
            assertEquals("pressed 1", d.lastToast());
            action(d, "Tell");
            // showMessageSimple is given no button text, so the dialog offers a single OK.
            assertDialog(d, "Title D", "Message E", List.of("OK"));
        }
    }

    @Test
    public void callbackDialogsReportTheButtonsCodes() throws Exception {
        // Each call passes its reference first; the second also gives three button labels and two
        // codes. The callback script toasts the reference and the code of the button that was
        // clicked.
        ScriptSession s = actions(
                "Go", "JSMUi.showMessageCallback(5, 'Title F', 'Text G', 'Go on');",
                "Choose", "JSMUi.showMessageCallback(6, 'Title H', 'Text I', 'Yes', 'No', 'Later', 11, 12);")
                .script(10, 15, 0, "JSMUi.showToast('callback ' + idRef + ' ' + buttonClick);");
        try (Driver d = s.open()) {
            action(d, "Go");
            assertDialog(d, "Title F", "Text G", List.of("Go on"));
            d.click("Go on");
            assertEquals("callback 5 1", d.lastToast());
            action(d, "Choose");
            // The buttons come back in the order Later, No, Yes; No reports 12 and Yes 11, while
            // the one-button dialog reported 1.
            assertDialog(d, "Title H", "Text I", List.of("Later", "No", "Yes"));
            d.click("No");
            assertEquals("callback 6 12", d.lastToast());
            action(d, "Choose");
            d.click("Yes");
            assertEquals("callback 6 11", d.lastToast());
        }
    }
}
