/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.TimeDialog (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A time picker in a {@link CustomDialog}. OK hands the picked time to the listener, which may be
 * set before or after {@link #show()}.
 */
public class TimeDialog {

    /** Called with the picked hour (0-23) and minute, and today's date at that time. */
    public interface OnTimeDialogListener {
        void onTimeSelected(int hourOfDay, int minute, Calendar time);
    }

    private final Context context;
    private final int hourOfDay;
    private final int minute;
    private Integer accentColor;
    private OnTimeDialogListener listener;

    public TimeDialog(Context context, int hourOfDay, int minute) {
        this.context = context;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setOnTimeDialogListener(OnTimeDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(DateFormat.is24HourFormat(context));
        picker.setHour(hourOfDay);
        picker.setMinute(minute);

        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        if (accentColor != null) builder.setAccentColor(accentColor);
        builder.setView(picker);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, (d, which) -> {
            picker.clearFocus();
            int h = picker.getHour();
            int m = picker.getMinute();
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, h);
            time.set(Calendar.MINUTE, m);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            if (listener != null) listener.onTimeSelected(h, m, time);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
