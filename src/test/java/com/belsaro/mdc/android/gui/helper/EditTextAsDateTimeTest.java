/*
 * Checks that EditTextAsDateTime fills its field from a date, opens a picker dialog when tapped,
 * and writes the picked value back through its listener. A plain Activity hosts two EditText
 * fields, one for a date and one for a time. Tapping a field opens the latest MaterialDialog,
 * whose custom view is the picker. Pressing the positive button and idling the main looper updates
 * the field.
 */
package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belsaro.mdc.android.app.AppDb;

import java.util.GregorianCalendar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditTextAsDateTimeTest {

    /**
     * Both listeners append to this buffer, each value followed by ';', so the last assertion
     * checks which values were reported and in what order.
     */
    private final StringBuilder changed = new StringBuilder();

    @After
    public void closeDb() {
        AppDb.getInstance().close();
    }

    /** Taps the field and returns the picker dialog it opens. */
    private MaterialDialog tap(EditText field) {
        // A down and an up at the same instant, near the field's corner, make a tap; idling the
        // looper lets the dialog appear before it is fetched.
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(MaterialDialog dialog) {
        // The looper is idled after the click so the field shows the new value before it is read.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** DateDialog opens on the field's date and hands the picked one back; TimeDialog likewise. */
    @Test
    public void pickersHandThePickedValueBackToTheField() {
        // a finger taps the field, so the screen is in touch mode (as on the phone)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText date = new EditText(activity);
        EditTextAsDateTime asDate = new EditTextAsDateTime(date, EditTextAsDateTime.FieldType.DATE, (v, value) -> changed.append(value).append(';'));
        // GregorianCalendar counts months from 0, so month index 2 is the third month and the
        // field shows "03" in the middle.
        asDate.setDateTime(new GregorianCalendar(2021, 2, 15).getTime());
        assertEquals("15/03/2021", date.getText().toString());

        MaterialDialog dialog = tap(date);
        DatePicker datePicker = (DatePicker) dialog.getCustomView();
        assertEquals(2021, datePicker.getYear());
        // The DatePicker also counts months from 0, so it reports 2 for the month the field shows
        // as "03".
        assertEquals(2, datePicker.getMonth());
        assertEquals(15, datePicker.getDayOfMonth());
        // Month index 1 with day 29 is a leap day in that year, and the field shows it as
        // "29/02/2024".
        datePicker.updateDate(2024, 1, 29);
        ok(dialog);
        assertEquals("29/02/2024", date.getText().toString());

        EditText time = new EditText(activity);
        new EditTextAsDateTime(time, EditTextAsDateTime.FieldType.TIME, (v, value) -> changed.append(value).append(';'))
                .setDateTime(new GregorianCalendar(2021, 2, 15, 13, 40).getTime());
        dialog = tap(time);
        TimePicker timePicker = (TimePicker) dialog.getCustomView();
        // The hour is read in 24-hour form, so 13 stays 13.
        assertEquals(13, timePicker.getHour());
        assertEquals(40, timePicker.getMinute());
        timePicker.setHour(9);
        timePicker.setMinute(5);
        ok(dialog);
        // Hour and minute are written with two digits each, so 9 and 5 become "09:05".
        assertEquals("09:05", time.getText().toString());
        // setDateTime does not call the listener: only the two values picked in the dialogs
        // appear.
        assertEquals("29/02/2024;09:05;", changed.toString());
    }
}
