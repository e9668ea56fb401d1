package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.model.FrmModel;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuiUtilsTest {

    private final StringBuilder pressed = new StringBuilder();
    private final FrmModel.DialogCallback callback = new FrmModel.DialogCallback() {
        public void onPositiveButton(String input) { pressed.append("pos"); }
        public void onNegativeButton() { pressed.append("neg"); }
        public void onNeutralButton() { pressed.append("neu"); }
    };

    @After
    public void closeDb() {
        AppDb.getInstance().close();
    }

    private MaterialDialog show(String neutral, int timeoutMs, int timeoutButton) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GuiUtils.showDialog(activity, "Sync", "<b>Send</b> now?", "Yes", "No", neutral, timeoutMs, timeoutButton, callback);
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog shows title, message and the three buttons; a press calls back that button and closes it. */
    @Test
    public void showsTitleAndButtonsAndCallsBackThePressedOne() {
        MaterialDialog dialog = show("Later", 0, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Sync", dialog.getTitleView().getText().toString());
        assertEquals("Send now?", dialog.getContentView().getText().toString());
        assertEquals("Yes", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("No", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());

        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("neu", pressed.toString());
        assertFalse(dialog.isShowing());
    }

    /** With a timeout the default button (2 = negative) is pressed by itself; an empty button is hidden. */
    @Test
    public void timeoutPressesTheDefaultButton() {
        MaterialDialog dialog = show("", 2000, 2);
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEUTRAL).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("", pressed.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("neg", pressed.toString());
        assertFalse(dialog.isShowing());
    }
}
