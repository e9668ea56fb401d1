/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.listener.OnCalendarEventListener
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner.listener;

import com.belsaro.android.lib.gui.widget.planner.model.CalendarViewEvent;

/** What a PlannerView reports about the user's actions. */
public interface OnCalendarEventListener {

    /** An event was tapped. */
    void onEventClick(CalendarViewEvent event);

    /**
     * An event was saved in the planner's editor.
     *
     * @param isEdit false for a new event, true for a change to an existing one
     */
    void onEventCreate(CalendarViewEvent event, boolean isEdit);

    /** The user deleted an event in the editor. */
    void onEventRemove(CalendarViewEvent event);

    /** The selection changed by a tap: the newly selected event, or null when it was cleared. */
    void onEventSelect(CalendarViewEvent event);

    /** The user asked to see the table record {@code tabGenKey} of table {@code tabName}. */
    void onRequestTabGenDetail(String tabName, String tabGenKey);

    /** The shown date changed, as yyyyMMdd. */
    void onDateChanged(String date);
}
