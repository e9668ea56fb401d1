/*
 * Turns an EditText into a tap-to-pick date or time field. The constructor removes keyboard input,
 * installs a touch listener and fills the field with the current moment. Lifting a finger opens a
 * date or time dialog seeded from the field's text. The chosen value is written back to the field
 * and reported to the optional listener. Dates are written and read with AppDateTime format code
 * 2, and times are read with code 21.
 */
package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belsaro.android.lib.gui.dialog.DateDialog;
import com.belsaro.android.lib.gui.dialog.TimeDialog;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppGuiCustomization;

import java.util.Calendar;
import java.util.Date;

public class EditTextAsDateTime {

    private Context mContext = null;
    private EditText mTxt = null;
    /**
     * Set once in the constructor. If it is null, neither setDateTime nor the touch listener does
     * anything.
     */
    private FieldType mFieldType = null;
    /**
     * May be null; both dialog callbacks check it before calling.
     */
    private OnDataChangeListener mDataChangeListener = null;

    public enum FieldType { DATE, TIME }


    public EditTextAsDateTime(EditText txt, FieldType fieldType, OnDataChangeListener dataChangeListener) {
        mContext = txt.getContext();
        mTxt = txt;
        mFieldType = fieldType;
        mDataChangeListener = dataChangeListener;
        // Input behaviour is set before the first text is written. setDateTime never calls the
        // listener, so this initial value is not reported.
        setEditTextAsDateField();
        // The field starts with the current date or time, so it is never empty after construction.
        setDateTime(new Date());
    }


    /**
     * Set the date or time value to the field, depending on the field type
     * @param date the value to display
     */
    public void setDateTime(Date date) {
        // Writes only the text. Callers that change the value this way get no OnDataChangeListener
        // call.
        if (mFieldType==FieldType.DATE) {
            String strDate = AppDateTime.convertDateToString(date, 2);
            mTxt.setText(strDate);
        } else if (mFieldType==FieldType.TIME) {
            String dateString = AppDateTime.convertTimeToString(date, 21);
            mTxt.setText(dateString);
        }
    }


    /*
     * Set special behaviors for date field
     */
    private void setEditTextAsDateField() {
        mTxt.setSingleLine(true);
        mTxt.setCursorVisible(false);
        mTxt.setLongClickable(false);
        // With no key listener the text cannot be typed, so it changes only through the dialogs or
        // setDateTime.
        mTxt.setKeyListener(null);
        mTxt.setOnTouchListener((v, event) -> {
            // Only ACTION_UP opens a dialog, so a single tap gives one dialog rather than one per
            // down or move event.
            if (event.getAction()==MotionEvent.ACTION_UP) {
                if (mFieldType==FieldType.DATE) {
                    showDatePicker(mContext, mTxt);
                } else if (mFieldType==FieldType.TIME) {
                    showTimePicker(mContext, mTxt);
                }
            }
            // The event is not consumed, so the EditText still gets its normal touch handling,
            // such as taking focus.
            return false;
        });
    }


    /**
     * Show date picker dialog and apply the selected date
     */
    private void showDatePicker(Context cntx, EditText edtTxt) {
        // Reads the field with the same format code 2 that setDateTime uses. The current date is
        // passed as the third argument.
        Date currDate = AppDateTime.convertStringToDate(edtTxt.getText().toString(), 2, new Date());
        Calendar actualDate = Calendar.getInstance();
        actualDate.setTime(currDate);
        // Calendar.MONTH is zero-based, so January is passed to the dialog as 0.
        DateDialog dialog = new DateDialog(cntx, actualDate.get(Calendar.YEAR), actualDate.get(Calendar.MONTH), actualDate.get(Calendar.DAY_OF_MONTH));
        dialog.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
        dialog.show();
        dialog.setOnDateDialogListener(newDate -> {
            // The same string is written to the field and sent to the listener, so both always
            // agree.
            String strDate = AppDateTime.convertDateToString(newDate.getTime(), 2);
            edtTxt.setText(strDate);
            if (mDataChangeListener!=null) mDataChangeListener.onDataChanged(mTxt, strDate);
        });
    }


    /**
     * Show time picker dialog and apply the selected time
     */
    private void showTimePicker(Context cntx, EditText edtTxt) {
        Date newTime = AppDateTime.convertStringToTime(edtTxt.getText().toString(), 21, new Date());
        Calendar actualTime = Calendar.getInstance();
        actualTime.setTime(newTime);
        // HOUR_OF_DAY gives 0–23, so the dialog starts in 24-hour terms.
        TimeDialog dialog = new TimeDialog(cntx, actualTime.get(Calendar.HOUR_OF_DAY), actualTime.get(Calendar.MINUTE));
        dialog.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
        dialog.setOnTimeDialogListener((hrs, mins, date) -> {
            // The time text is built here by hand rather than with convertTimeToString. For
            // example, hrs 9 and mins 5 give "09:05", and 14 and 30 give "14:30".
            String hrs2dy = (hrs<10) ? "0" + hrs : String.valueOf(hrs);
            String mins2dy = (mins<10) ? "0" + mins : String.valueOf(mins);
            String time = hrs2dy + ":" + mins2dy;
            edtTxt.setText(time) ;
            if (mDataChangeListener!=null) mDataChangeListener.onDataChanged(mTxt, time);
        });
        dialog.show();
    }


    /**
     * Receives the EditText and the exact text just written into it.
     */
    public interface OnDataChangeListener {
        void onDataChanged(View view, String newDataValue);
    }

}
