/*
 * Stand-in for the SublimePicker library class
 * com.appeaser.sublimepickerlibrary.timepicker.TimePickerFunctions (not served by any registry),
 * written from its callers in this app.
 */
package com.appeaser.sublimepickerlibrary.timepicker;

/** Listener types of {@link SublimeTimePicker}. */
public final class TimePickerFunctions {

    private TimePickerFunctions() {}

    /** Hears the user change the time. */
    public interface OnTimeChangedListener {
        /** @param hour 0 to 23 */
        void onTimeChanged(SublimeTimePicker view, int hour, int minute);
    }
}
