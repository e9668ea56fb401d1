/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.PlannerView
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.DateDialog;
import com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener;
import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.EventType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A day (or week) planner. A header row moves between days and opens a date picker; below it a
 * scrolling time grid shows the adapter's events.
 *
 * <ul>
 * <li>Tap on an event: {@code onEventClick}; when events are selectable it also becomes the
 * selected event (a second tap clears the selection), reported by {@code onEventSelect}.</li>
 * <li>Long press on an event: its details, in an editor when events may be edited (see
 * {@link #setCalendarCreateEventType}); the editor reports {@code onEventCreate(event, true)} or
 * {@code onEventRemove}.</li>
 * <li>Long press on free time, or the "+" button: a new event, reported by
 * {@code onEventCreate(event, false)} and then selected.</li>
 * </ul>
 */
public class PlannerView extends LinearLayout {

    public static final int VIEW_TYPE_DAY = 0;
    public static final int VIEW_TYPE_WEEK = 1;

    private static final String DAY_PATTERN = "yyyyMMdd";

    private final TextView prevButton;
    private final TextView nextButton;
    private final TextView addButton;
    private final TextView titleView;
    private final LinearLayout header;
    private final ScrollView scroll;
    private final PlannerGrid grid;

    private int viewType = VIEW_TYPE_DAY;
    private int accentColor;
    private EventType createEventType = EventType.NOTHING;
    private boolean eventSelectable = true;
    private boolean monthLocked;
    private CalendarAdapter adapter;
    private OnCalendarEventListener listener;

    /** The shown (or, in week view, highlighted) day at 00:00. */
    private Calendar date = startOfDay(Calendar.getInstance());
    /** The date last set from code; a locked planner stays in its month. */
    private Calendar anchor = (Calendar) date.clone();
    private String selectedKey;
    private CalendarViewEvent selectedEvent;
    private final List<CalendarViewEvent> shownEvents = new ArrayList<>();
    private boolean pendingRescroll;

    public PlannerView(Context context) {
        this(context, null);
    }

    public PlannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        accentColor = themeAccent(context);

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = headerButton("\u2039");
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setSingleLine(true);
        nextButton = headerButton("\u203A");
        addButton = headerButton("+");
        header.addView(prevButton);
        header.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(nextButton);
        header.addView(addButton);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        grid = new PlannerGrid(context, new PlannerGrid.Host() {
            @Override
            public void onEventTapped(CalendarViewEvent event) {
                eventTapped(event);
            }

            @Override
            public void onEventLongPressed(CalendarViewEvent event) {
                eventLongPressed(event);
            }

            @Override
            public void onEmptyLongPressed(int dayIndex, int minuteOfDay) {
                emptyLongPressed(dayIndex, minuteOfDay);
            }

            @Override
            public void onDayHeaderTapped(int dayIndex) {
                dayHeaderTapped(dayIndex);
            }

            @Override
            public boolean isSelected(CalendarViewEvent event) {
                return PlannerView.this.isSelected(event);
            }

            @Override
            public int getAccentColor() {
                return accentColor;
            }
        });
        scroll = new ScrollView(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // the planner scrolls itself, also inside a scrolling page
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        scroll.addView(grid, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        prevButton.setOnClickListener(v -> step(-1));
        nextButton.setOnClickListener(v -> step(1));
        addButton.setOnClickListener(v -> createEvent(date, defaultStartMinute(date)));
        titleView.setOnClickListener(v -> pickDate());
        applyAccent();
        refresh(true);
    }

    // ---- API used by the app ----------------------------------------------------------------

    /** {@link #VIEW_TYPE_DAY} or {@link #VIEW_TYPE_WEEK}. */
    public void setCalendarViewType(int type) {
        viewType = type == VIEW_TYPE_WEEK ? VIEW_TYPE_WEEK : VIEW_TYPE_DAY;
        refresh(true);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        applyAccent();
        grid.invalidate();
    }

    /** Which events the user may create and edit; NOTHING makes the planner view-only. */
    public void setCalendarCreateEventType(EventType type) {
        createEventType = type != null ? type : EventType.NOTHING;
        updateButtons();
    }

    /** Whether a tap selects events. A selection made from code stays either way. */
    public void setEventSelectable(boolean selectable) {
        eventSelectable = selectable;
    }

    /** When locked, the user can move only within the month of the date last set from code. */
    public void lockMonth(boolean locked) {
        monthLocked = locked;
        updateButtons();
    }

    /** Sets the event source and shows its current date. */
    public void setCalendarAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            date = startOfDay(adapter.getCurrentDate());
            anchor = (Calendar) date.clone();
        }
        refresh(true);
    }

    public void setCalendarEventListener(OnCalendarEventListener listener) {
        this.listener = listener;
    }

    /** Selects the event with this key (null or empty clears the selection). */
    public void setSelectedCalendarViewEvent(String eventKey) {
        selectedKey = eventKey == null || eventKey.isEmpty() ? null : eventKey;
        selectedEvent = null;
        for (CalendarViewEvent e : shownEvents) {
            if (e.getEventKey().equals(selectedKey)) selectedEvent = e;
        }
        grid.invalidate();
    }

    /** Shows the day yyyyMMdd; text that is not such a date is ignored. */
    public void setDate(String yyyyMMdd) {
        Calendar c = parseDay(yyyyMMdd);
        if (c == null) return;
        anchor = (Calendar) c.clone();
        changeDate(c);
    }

    /** The selected event, looked up through the adapter when it is not on screen; null when none. */
    public CalendarViewEvent getSelectedCalendarViewEvent() {
        if (selectedKey == null) return null;
        if (selectedEvent == null && adapter != null) selectedEvent = adapter.getEvent(selectedKey);
        return selectedEvent;
    }

    // ---- grid callbacks ---------------------------------------------------------------------

    private void eventTapped(CalendarViewEvent event) {
        if (listener != null) listener.onEventClick(event);
        if (!eventSelectable || !event.isSelectable()) return;
        boolean wasSelected = event.getEventKey().equals(selectedKey);
        selectedKey = wasSelected ? null : event.getEventKey();
        selectedEvent = wasSelected ? null : event;
        grid.invalidate();
        if (listener != null) listener.onEventSelect(selectedEvent);
    }

    private void eventLongPressed(CalendarViewEvent event) {
        new PlannerEventEditor(this, event, 0).show();
    }

    private void emptyLongPressed(int dayIndex, int minuteOfDay) {
        Calendar[] days = shownDays();
        if (dayIndex < days.length) createEvent(days[dayIndex], minuteOfDay);
    }

    private void dayHeaderTapped(int dayIndex) {
        Calendar[] days = shownDays();
        if (dayIndex < days.length) changeDate(days[dayIndex]);
    }

    boolean isSelected(CalendarViewEvent event) {
        return selectedKey != null && selectedKey.equals(event.getEventKey());
    }

    // ---- used by the editor -----------------------------------------------------------------

    int accentColor() {
        return accentColor;
    }

    CalendarAdapter getAdapter() {
        return adapter;
    }

    EventType getCreateEventType() {
        return createEventType;
    }

    /** Events can be created and changed. */
    boolean canEdit() {
        return adapter != null && !adapter.isReadOnly() && createEventType != EventType.NOTHING;
    }

    void requestItemDetail(String tabName, String key) {
        if (listener != null) listener.onRequestTabGenDetail(tabName, key);
    }

    /** A saved event: reported, selected when new, and its day shown. */
    void onEditorSaved(CalendarViewEvent event, boolean isEdit) {
        if (listener != null) listener.onEventCreate(event, isEdit);
        if ((!isEdit && eventSelectable && event.isSelectable()) || isSelected(event)) {
            selectedKey = event.getEventKey();
            selectedEvent = event;
        }
        Calendar day = Calendar.getInstance();
        if (event.hasTime()) {
            day.setTimeInMillis(event.getStartInMillis());
            day = startOfDay(day);
            if (!isShown(day)) {
                changeDate(day);
                return;
            }
        }
        refresh(false);
    }

    void onEditorDeleted(CalendarViewEvent event) {
        if (listener != null) listener.onEventRemove(event);
        if (isSelected(event)) {
            selectedKey = null;
            selectedEvent = null;
        }
        refresh(false);
    }

    // ---- internals --------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a scrolling page or a wrap_content dialog the planner takes a fixed share of the
        // screen, because its grid is much taller than the screen.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int preferred = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
        if (mode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(preferred, MeasureSpec.EXACTLY);
        } else if (mode == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(preferred, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void createEvent(Calendar day, int minuteOfDay) {
        if (!canEdit()) return;
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        start.set(Calendar.MINUTE, minuteOfDay % 60);
        new PlannerEventEditor(this, null, start.getTimeInMillis()).show();
    }

    private int defaultStartMinute(Calendar day) {
        Calendar now = Calendar.getInstance();
        if (startOfDay(now).equals(day)) return Math.min(23, now.get(Calendar.HOUR_OF_DAY) + 1) * 60;
        return 9 * 60;
    }

    private void step(int direction) {
        Calendar target = (Calendar) date.clone();
        target.add(Calendar.DAY_OF_MONTH, direction * (viewType == VIEW_TYPE_WEEK ? 7 : 1));
        target = clampToLockedMonth(target);
        if (!target.equals(date)) changeDate(target);
    }

    private void pickDate() {
        DateDialog dialog = new DateDialog(getContext(), date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.setAccentColor(accentColor);
        dialog.setOnDateDialogListener(picked -> changeDate(clampToLockedMonth(startOfDay(picked))));
        dialog.show();
    }

    private Calendar clampToLockedMonth(Calendar c) {
        if (!monthLocked) return c;
        Calendar first = (Calendar) anchor.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (c.before(first)) return first;
        if (c.after(last)) return last;
        return c;
    }

    private void changeDate(Calendar day) {
        date = startOfDay(day);
        refresh(true);
        if (listener != null) listener.onDateChanged(format(date));
    }

    private boolean isShown(Calendar day) {
        for (Calendar c : shownDays()) {
            if (c.equals(day)) return true;
        }
        return false;
    }

    private Calendar[] shownDays() {
        if (viewType != VIEW_TYPE_WEEK) return new Calendar[]{(Calendar) date.clone()};
        Calendar first = (Calendar) date.clone();
        while (first.get(Calendar.DAY_OF_WEEK) != first.getFirstDayOfWeek()) first.add(Calendar.DAY_OF_MONTH, -1);
        Calendar[] days = new Calendar[7];
        for (int i = 0; i < 7; i++) {
            days[i] = (Calendar) first.clone();
            days[i].add(Calendar.DAY_OF_MONTH, i);
        }
        return days;
    }

    /** Reloads the shown days from the adapter; {@code rescroll} moves to their first event. */
    private void refresh(boolean rescroll) {
        Calendar[] days = shownDays();
        List<List<CalendarViewEvent>> perDay = new ArrayList<>();
        shownEvents.clear();
        for (Calendar day : days) {
            List<CalendarViewEvent> list = new ArrayList<>();
            Vector<CalendarViewEvent> loaded = adapter != null ? adapter.getEventsOfDay(format(day)) : null;
            if (loaded != null) {
                for (CalendarViewEvent e : loaded) {
                    if (e != null && !e.isDeleted()) list.add(e);
                }
            }
            perDay.add(list);
            shownEvents.addAll(list);
        }
        for (CalendarViewEvent e : shownEvents) {
            if (e.getEventKey().equals(selectedKey)) selectedEvent = e;
        }
        int highlighted = -1;
        for (int i = 0; i < days.length && viewType == VIEW_TYPE_WEEK; i++) {
            if (days[i].equals(date)) highlighted = i;
        }
        grid.setData(days, perDay, viewType == VIEW_TYPE_WEEK, highlighted);
        titleView.setText(title(days));
        updateButtons();
        if (rescroll) pendingRescroll = true; // done in onLayout, once the grid has its size
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!pendingRescroll || grid.getWidth() == 0) return;
        pendingRescroll = false;
        int first = grid.firstEventTop();
        int y;
        if (first >= 0) {
            y = first - dp(16);
        } else {
            boolean today = isShown(startOfDay(Calendar.getInstance()));
            int hour = today ? Math.max(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1) : 8;
            y = grid.yOfMinute(hour * 60);
        }
        scroll.scrollTo(0, Math.max(0, y));
    }

    private String title(Calendar[] days) {
        if (days.length == 1) return DateFormat.getDateInstance(DateFormat.FULL).format(days[0].getTime());
        DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return f.format(days[0].getTime()) + " - " + f.format(days[days.length - 1].getTime());
    }

    private void updateButtons() {
        Calendar back = (Calendar) date.clone();
        back.add(Calendar.DAY_OF_MONTH, -1);
        Calendar forward = (Calendar) date.clone();
        forward.add(Calendar.DAY_OF_MONTH, 1);
        setButtonEnabled(prevButton, !clampToLockedMonth(back).equals(date));
        setButtonEnabled(nextButton, !clampToLockedMonth(forward).equals(date));
        addButton.setVisibility(canEdit() ? VISIBLE : GONE);
    }

    private static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.35f);
    }

    private void applyAccent() {
        header.setBackgroundColor(accentColor);
    }

    private TextView headerButton(String text) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(48));
        b.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TypedValue bg = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, bg, true)) {
            b.setBackgroundResource(bg.resourceId);
        }
        return b;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int themeAccent(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, 0xFF009688);
        a.recycle();
        return color;
    }

    static Calendar startOfDay(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d;
    }

    static String format(Calendar day) {
        return new SimpleDateFormat(DAY_PATTERN, Locale.US).format(day.getTime());
    }

    private static Calendar parseDay(String yyyyMMdd) {
        if (yyyyMMdd == null) return null;
        SimpleDateFormat f = new SimpleDateFormat(DAY_PATTERN, Locale.US);
        f.setLenient(false);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(yyyyMMdd.trim()));
            return startOfDay(c);
        } catch (ParseException e) {
            return null;
        }
    }
}
