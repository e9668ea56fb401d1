/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.DateDialog (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker in a {@link CustomDialog}. OK hands the picked date to the listener, which may be
 * set before or after {@link #show()}.
 */
public class DateDialog {

    /** Called with the picked day (time of day 00:00, local time zone). */
    public interface OnDateDialogListener {
        void onDateSelected(Calendar newDate);
    }

    private final Context context;
    private final int year;
    private final int month;
    private final int dayOfMonth;
    private Integer accentColor;
    private OnDateDialogListener listener;

    /** {@code monthZeroBased} as in {@link Calendar#MONTH}. */
    public DateDialog(Context context, int year, int monthZeroBased, int dayOfMonth) {
        this.context = context;
        this.year = year;
        this.month = monthZeroBased;
        this.dayOfMonth = dayOfMonth;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setOnDateDialogListener(OnDateDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final DatePicker picker = new DatePicker(context);
        picker.updateDate(year, month, dayOfMonth);

        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        if (accentColor != null) builder.setAccentColor(accentColor);
        builder.setView(picker);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, (d, which) -> {
            picker.clearFocus();
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
            if (listener != null) listener.onDateSelected(picked);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
