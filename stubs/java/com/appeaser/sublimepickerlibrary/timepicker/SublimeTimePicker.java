/*
 * Stand-in for the SublimePicker library view
 * com.appeaser.sublimepickerlibrary.timepicker.SublimeTimePicker (not served by any registry),
 * written from its callers in this app. It wraps the platform's TimePicker.
 */
package com.appeaser.sublimepickerlibrary.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/** A time picker: the platform's {@link TimePicker} in a frame. Hours run 0 to 23. */
public class SublimeTimePicker extends FrameLayout {

    private final TimePicker mPicker;
    private int mAccentColor;

    public SublimeTimePicker(Context context) {
        this(context, null);
    }

    public SublimeTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPicker = new TimePicker(context);
        addView(mPicker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Whether the picker shows 24 hours rather than 12 with AM/PM. */
    public void setIs24HourView(boolean is24HourView) {
        mPicker.setIs24HourView(is24HourView);
    }

    public int getCurrentHour() {
        return mPicker.getHour();
    }

    public void setCurrentHour(int hour) {
        mPicker.setHour(hour);
    }

    public int getCurrentMinute() {
        return mPicker.getMinute();
    }

    public void setCurrentMinute(int minute) {
        mPicker.setMinute(minute);
    }

    /**
     * Sets who hears the user change the time.
     *
     * @param listener may be null
     */
    public void setOnTimeChangedListener(final TimePickerFunctions.OnTimeChangedListener listener) {
        mPicker.setOnTimeChangedListener(listener == null ? null
                : (view, hour, minute) -> listener.onTimeChanged(SublimeTimePicker.this, hour, minute));
    }

    /** The highlight colour; kept only, as the platform picker takes its colours from the theme. */
    public void setAccentColor(int color) {
        mAccentColor = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPicker.setEnabled(enabled);
    }
}
