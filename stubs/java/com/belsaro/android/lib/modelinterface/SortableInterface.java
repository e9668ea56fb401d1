/*
 * Stand-in for the maker's library class com.belsaro.android.lib.modelinterface.SortableInterface
 * (not served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.modelinterface;

/**
 * A model that can be compared with another one under a given sort type; used by
 * {@link com.belsaro.android.lib.util.SortListUtils#sort}.
 */
public interface SortableInterface {

    /**
     * Compares this object with {@code other} under {@code sortType}.
     *
     * @return a negative number, zero or a positive number as this object sorts before, with or
     *         after {@code other}
     */
    int compare(Object other, int sortType);
}
