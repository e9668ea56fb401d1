/*
 * Stand-in for the SublimePicker library view
 * com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker (not served by any registry),
 * written from its callers in this app. It wraps the platform's DatePicker.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;

/** A date picker: the platform's {@link DatePicker} in a frame. Months are 0-based. */
public class SublimeDatePicker extends FrameLayout {

    private final DatePicker mPicker;
    private int mAccentColor;

    public SublimeDatePicker(Context context) {
        this(context, null);
    }

    public SublimeDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPicker = new DatePicker(context);
        addView(mPicker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the date and sets who hears the user change it.
     *
     * @param listener may be null
     */
    public void init(int year, int monthOfYear, int dayOfMonth, final DatePickerFunctions.OnDateChangedListener listener) {
        mPicker.init(year, monthOfYear, dayOfMonth, listener == null ? null
                : (view, y, m, d) -> listener.onDateChanged(SublimeDatePicker.this, y, m, d));
    }

    /** Shows the date; the listener hears of it when the date changes. */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mPicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    public int getYear() {
        return mPicker.getYear();
    }

    public int getMonth() {
        return mPicker.getMonth();
    }

    public int getDayOfMonth() {
        return mPicker.getDayOfMonth();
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
