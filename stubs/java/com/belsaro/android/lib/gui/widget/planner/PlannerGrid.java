/*
 * Part of the stand-in for the maker's library package com.belsaro.android.lib.gui.widget.planner
 * (not served by any registry): the time grid drawn inside PlannerView. A helper of the stand-in,
 * not a class the callers use. Own code, written from the callers and the lib spec, not recalled
 * from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One column per shown day: an optional day header, a strip of events without time, then 24 hour
 * rows with the timed events placed by start and end. Overlapping events share the column width.
 */
final class PlannerGrid extends View {

    /** What the grid needs from, and reports to, its PlannerView. */
    interface Host {
        void onEventTapped(CalendarViewEvent event);

        void onEventLongPressed(CalendarViewEvent event);

        void onEmptyLongPressed(int dayIndex, int minuteOfDay);

        void onDayHeaderTapped(int dayIndex);

        boolean isSelected(CalendarViewEvent event);

        int getAccentColor();
    }

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private final Host host;
    private final float density;
    private final float hourHeight;
    private final float timeColumnWidth;
    private final float allDayRowHeight;
    private final float dayHeaderHeight;
    private final float minEventHeight;

    private final Paint linePaint = new Paint();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final DateFormat timeFormat;
    private final SimpleDateFormat headerFormat;

    private Calendar[] days = new Calendar[0];
    private final List<List<CalendarViewEvent>> allDay = new ArrayList<>();
    private final List<List<CalendarViewEvent>> timed = new ArrayList<>();
    private final List<Block> blocks = new ArrayList<>();
    private boolean showDayHeaders;
    private int highlightedDay = -1;

    PlannerGrid(Context context, Host host) {
        super(context);
        this.host = host;
        density = context.getResources().getDisplayMetrics().density;
        hourHeight = 56 * density;
        timeColumnWidth = 52 * density;
        allDayRowHeight = 30 * density;
        dayHeaderHeight = 32 * density;
        minEventHeight = 22 * density;

        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(Math.max(1, density));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3 * density);
        labelPaint.setColor(0xFF757575);
        labelPaint.setTextSize(12 * density);
        eventTitlePaint.setTextSize(13 * density);
        eventTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        eventTextPaint.setTextSize(12 * density);

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        headerFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "EEEd"), locale);

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Block b = blockAt(e.getX(), e.getY());
                if (b != null) {
                    PlannerGrid.this.host.onEventTapped(b.event);
                } else if (showDayHeaders && e.getY() < dayHeaderHeight) {
                    int day = dayAt(e.getX());
                    if (day >= 0) PlannerGrid.this.host.onDayHeaderTapped(day);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Block b = blockAt(e.getX(), e.getY());
                if (b != null) {
                    PlannerGrid.this.host.onEventLongPressed(b.event);
                    return;
                }
                int day = dayAt(e.getX());
                float y = e.getY() - gridTop();
                if (day < 0 || y < 0) return;
                int minute = (int) (y / hourHeight * 60f);
                minute = Math.max(0, Math.min(23 * 60 + 30, minute - minute % 30));
                PlannerGrid.this.host.onEmptyLongPressed(day, minute);
            }
        });
    }

    /**
     * Shows {@code days} (each at 00:00) with their events, {@code events.get(i)} belonging to
     * {@code days[i]}.
     */
    void setData(Calendar[] days, List<List<CalendarViewEvent>> events, boolean showDayHeaders, int highlightedDay) {
        this.days = days;
        this.showDayHeaders = showDayHeaders;
        this.highlightedDay = highlightedDay;
        allDay.clear();
        timed.clear();
        for (List<CalendarViewEvent> dayEvents : events) {
            List<CalendarViewEvent> a = new ArrayList<>();
            List<CalendarViewEvent> t = new ArrayList<>();
            for (CalendarViewEvent e : dayEvents) {
                if (e.hasTime()) t.add(e);
                else a.add(e);
            }
            allDay.add(a);
            timed.add(t);
        }
        requestLayout();
        layoutBlocks();
        invalidate();
    }

    /** The y of a time of day, for scrolling. */
    int yOfMinute(int minuteOfDay) {
        return (int) (gridTop() + minuteOfDay / 60f * hourHeight);
    }

    /** The top of the highest event (events without time come first), or -1 when there is none. */
    int firstEventTop() {
        float top = Float.MAX_VALUE;
        for (Block b : blocks) top = Math.min(top, b.rect.top);
        return top == Float.MAX_VALUE ? -1 : (int) top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) Math.ceil(gridTop() + 24 * hourHeight + 8 * density);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutBlocks();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    // ---- layout -----------------------------------------------------------------------------

    private int allDayRows() {
        int rows = 0;
        for (List<CalendarViewEvent> a : allDay) rows = Math.max(rows, a.size());
        return rows;
    }

    private float allDayTop() {
        return showDayHeaders ? dayHeaderHeight : 0;
    }

    private float gridTop() {
        int rows = allDayRows();
        return allDayTop() + rows * allDayRowHeight + (rows > 0 ? 6 * density : 0) + 8 * density;
    }

    private float columnWidth() {
        return days.length == 0 ? 0 : (getWidth() - timeColumnWidth) / days.length;
    }

    private int dayAt(float x) {
        if (x < timeColumnWidth || days.length == 0) return -1;
        int i = (int) ((x - timeColumnWidth) / columnWidth());
        return i < days.length ? i : -1;
    }

    private Block blockAt(float x, float y) {
        for (int i = blocks.size() - 1; i >= 0; i--) {
            if (blocks.get(i).rect.contains(x, y)) return blocks.get(i);
        }
        return null;
    }

    private void layoutBlocks() {
        blocks.clear();
        if (getWidth() == 0) return;
        float colW = columnWidth();
        float gap = 2 * density;
        float top = gridTop();
        for (int d = 0; d < days.length; d++) {
            float x0 = timeColumnWidth + d * colW;
            List<CalendarViewEvent> a = allDay.get(d);
            for (int j = 0; j < a.size(); j++) {
                float y = allDayTop() + j * allDayRowHeight;
                blocks.add(new Block(a.get(j), new RectF(x0 + gap, y + gap, x0 + colW - gap, y + allDayRowHeight - gap), false));
            }
            layoutTimed(timed.get(d), days[d].getTimeInMillis(), x0, colW, top, gap);
        }
    }

    /** Places a day's timed events; events overlapping each other split the width into lanes. */
    private void layoutTimed(List<CalendarViewEvent> events, long dayStart, float x0, float colW, float top, float gap) {
        List<long[]> spans = new ArrayList<>();
        List<CalendarViewEvent> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparingLong(CalendarViewEvent::getStartInMillis).thenComparing(e -> -e.getEndInMillis()));
        for (CalendarViewEvent e : sorted) {
            long s = Math.max(e.getStartInMillis(), dayStart) - dayStart;
            long en = Math.min(e.getEndInMillis(), dayStart + DAY) - dayStart;
            long minSpan = (long) (minEventHeight / hourHeight * HOUR);
            spans.add(new long[]{s, Math.max(en, s + minSpan)});
        }
        int i = 0;
        while (i < sorted.size()) {
            // a cluster: events chained together by overlaps
            int j = i;
            long clusterEnd = spans.get(i)[1];
            while (j + 1 < sorted.size() && spans.get(j + 1)[0] < clusterEnd) {
                j++;
                clusterEnd = Math.max(clusterEnd, spans.get(j)[1]);
            }
            List<Long> laneEnds = new ArrayList<>();
            int[] lane = new int[j - i + 1];
            for (int k = i; k <= j; k++) {
                int l = 0;
                while (l < laneEnds.size() && laneEnds.get(l) > spans.get(k)[0]) l++;
                if (l == laneEnds.size()) laneEnds.add(spans.get(k)[1]);
                else laneEnds.set(l, spans.get(k)[1]);
                lane[k - i] = l;
            }
            float laneW = colW / laneEnds.size();
            for (int k = i; k <= j; k++) {
                float left = x0 + lane[k - i] * laneW;
                float y1 = top + spans.get(k)[0] / (float) HOUR * hourHeight;
                float y2 = top + spans.get(k)[1] / (float) HOUR * hourHeight;
                blocks.add(new Block(sorted.get(k), new RectF(left + gap, y1 + 1, left + laneW - gap, y2 - 1), true));
            }
            i = j + 1;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int accent = host.getAccentColor();
        float w = getWidth();
        float colW = columnWidth();
        float top = gridTop();

        if (showDayHeaders) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            for (int d = 0; d < days.length; d++) {
                float cx = timeColumnWidth + d * colW + colW / 2f;
                boolean hl = d == highlightedDay;
                labelPaint.setColor(hl ? accent : 0xFF757575);
                labelPaint.setTypeface(hl ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                canvas.drawText(headerFormat.format(days[d].getTime()), cx, dayHeaderHeight / 2f + labelPaint.getTextSize() / 3f, labelPaint);
                if (hl) {
                    fillPaint.setColor(accent);
                    canvas.drawRect(cx - colW / 3f, dayHeaderHeight - 3 * density, cx + colW / 3f, dayHeaderHeight - density, fillPaint);
                }
            }
            labelPaint.setTypeface(Typeface.DEFAULT);
            labelPaint.setColor(0xFF757575);
        }

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        Calendar hour = Calendar.getInstance();
        hour.clear();
        for (int h = 0; h <= 24; h++) {
            float y = top + h * hourHeight;
            canvas.drawLine(timeColumnWidth - 4 * density, y, w, y, linePaint);
            if (h < 24) {
                hour.set(2000, Calendar.JANUARY, 1, h, 0);
                canvas.drawText(timeFormat.format(hour.getTime()), timeColumnWidth - 6 * density, y + labelPaint.getTextSize() / 3f, labelPaint);
            }
        }
        for (int d = 0; d <= days.length; d++) {
            float x = timeColumnWidth + d * colW;
            canvas.drawLine(x, allDayTop(), x, top + 24 * hourHeight, linePaint);
        }

        long now = System.currentTimeMillis();
        for (int d = 0; d < days.length; d++) {
            long start = days[d].getTimeInMillis();
            if (now >= start && now < start + DAY) {
                float y = top + (now - start) / (float) HOUR * hourHeight;
                fillPaint.setColor(accent);
                float x0 = timeColumnWidth + d * colW;
                canvas.drawRect(x0, y - density, x0 + colW, y + density, fillPaint);
                canvas.drawCircle(x0, y, 4 * density, fillPaint);
            }
        }

        for (Block b : blocks) drawBlock(canvas, b, accent);
    }

    private void drawBlock(Canvas canvas, Block b, int accent) {
        CalendarViewEvent e = b.event;
        int color = e.getColor() != 0 ? e.getColor() : accent;
        float radius = 4 * density;
        fillPaint.setColor(color);
        canvas.drawRoundRect(b.rect, radius, radius, fillPaint);
        int textColor = isLight(color) ? 0xDE000000 : Color.WHITE;
        eventTitlePaint.setColor(textColor);
        eventTextPaint.setColor(textColor);

        canvas.save();
        canvas.clipRect(b.rect);
        float pad = 4 * density;
        float avail = b.rect.width() - 2 * pad;
        float y = b.rect.top + pad - eventTitlePaint.ascent();
        List<String> lines = new ArrayList<>();
        lines.add(e.getTitle());
        if (b.timed) {
            lines.add(timeFormat.format(new Date(e.getStartInMillis())) + " - " + timeFormat.format(new Date(e.getEndInMillis())));
        }
        if (!e.getDescription().isEmpty()) lines.add(e.getDescription());
        for (int i = 0; i < lines.size() && y < b.rect.bottom + eventTextPaint.getTextSize(); i++) {
            TextPaint p = i == 0 ? eventTitlePaint : eventTextPaint;
            CharSequence text = TextUtils.ellipsize(lines.get(i), p, avail, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), b.rect.left + pad, y, p);
            y += p.getFontSpacing();
        }
        canvas.restore();

        if (host.isSelected(e)) {
            outlinePaint.setColor(isLight(color) ? 0xFF000000 : darker(color));
            RectF r = new RectF(b.rect);
            r.inset(outlinePaint.getStrokeWidth() / 2f, outlinePaint.getStrokeWidth() / 2f);
            canvas.drawRoundRect(r, radius, radius, outlinePaint);
            fillPaint.setColor(outlinePaint.getColor());
            canvas.drawCircle(b.rect.right - 7 * density, b.rect.top + 7 * density, 4 * density, fillPaint);
        }
    }

    private static boolean isLight(int color) {
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 160;
    }

    private static int darker(int color) {
        return Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);
    }

    /** An event's place on screen. */
    private static final class Block {
        final CalendarViewEvent event;
        final RectF rect;
        final boolean timed;

        Block(CalendarViewEvent event, RectF rect, boolean timed) {
            this.event = event;
            this.rect = rect;
            this.timed = timed;
        }
    }
}
