/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.model.EventType (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

/** Which events the user may create in a planner, and with which item lists. */
public enum EventType {
    /** No creating or editing. */
    NOTHING,
    /** Events linked to a record of the table list (the adapter's item list 1). */
    LOOKUP_ONLY,
    /** Events with items of the free list (the adapter's item list 2). */
    FREE_ONLY,
    /** Events with both lists. */
    LOOKUP_AND_FREE
}
