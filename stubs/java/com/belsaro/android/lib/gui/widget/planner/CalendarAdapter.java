/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.CalendarAdapter
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner;

import android.content.Context;

import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;
import com.belsaro.android.lib.gui.widget.planner.model.ColorListItem;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDef;
import com.belsaro.android.lib.gui.widget.planner.model.ItemDetail;

import java.util.Calendar;
import java.util.Vector;

/**
 * Supplies a {@link PlannerView} with its events and with what the event editor offers. Days are
 * passed as yyyyMMdd in the local time zone.
 */
public abstract class CalendarAdapter {

    private final Calendar currentDate;

    /**
     * {@code currentDate} is the day the planner shows until it is told another. The planner
     * works with its own view's context; {@code context} is accepted for the subclasses' sake.
     */
    public CalendarAdapter(Context context, Calendar currentDate) {
        this.currentDate = currentDate != null ? (Calendar) currentDate.clone() : Calendar.getInstance();
    }

    /** A copy of the start date (used by PlannerView). */
    Calendar getCurrentDate() {
        return (Calendar) currentDate.clone();
    }

    /** True when events can be neither created nor changed. */
    public abstract boolean isReadOnly();

    /** The table list events can be linked to (see {@code EventType.LOOKUP_*}), or null. */
    public abstract ItemDef getItemDef1();

    /** The free list events can be linked to (see {@code EventType.*FREE*}), or null. */
    public abstract ItemDef getItemDef2();

    /** The items of {@link #getItemDef1()}, or null. */
    public abstract Vector<ItemDetail> getItemList1();

    /** The items of {@link #getItemDef2()}, or null. */
    public abstract Vector<ItemDetail> getItemList2();

    /** The events of the day {@code dayYyyyMMdd}. */
    public abstract Vector<CalendarViewEvent> getEventsOfDay(String dayYyyyMMdd);

    /** The colours offered for events, or null for the planner's own choice. */
    public abstract Vector<ColorListItem> getCalendarEventColors();

    /** The event with this key, on whatever day, or null. */
    public abstract CalendarViewEvent getEvent(String eventKey);
}
