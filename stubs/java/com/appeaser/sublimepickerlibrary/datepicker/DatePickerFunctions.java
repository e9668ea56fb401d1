/*
 * Stand-in for the SublimePicker library class
 * com.appeaser.sublimepickerlibrary.datepicker.DatePickerFunctions (not served by any registry),
 * written from its callers in this app.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

/** Listener types of {@link SublimeDatePicker}. */
public final class DatePickerFunctions {

    private DatePickerFunctions() {}

    /** Hears the user change the date. */
    public interface OnDateChangedListener {
        /** @param monthOfYear 0-based, as in {@link java.util.Calendar#MONTH} */
        void onDateChanged(SublimeDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
