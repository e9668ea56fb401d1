/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.SortListUtils (not served
 * by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import com.belsaro.android.lib.modelinterface.SortableInterface;

import java.util.ArrayList;
import java.util.List;

/** Sorting of {@link SortableInterface} lists. */
public final class SortListUtils {

    private SortListUtils() {
    }

    /**
     * Sorts {@code list} in place, ascending by {@code a.compare(b, sortType)}. The sort is stable
     * (equal elements keep their order) and, being a plain merge sort, never fails on a
     * {@code compare} that is not a consistent ordering. A null list is left alone.
     */
    public static <T extends SortableInterface> void sort(List<T> list, int sortType) {
        if (list == null || list.size() < 2) {
            return;
        }
        List<T> items = new ArrayList<>(list);
        List<T> buffer = new ArrayList<>(items);
        mergeSort(items, buffer, 0, items.size(), sortType);
        for (int i = 0; i < items.size(); i++) {
            list.set(i, items.get(i));
        }
    }

    /** Sorts items[from, to) using buffer as scratch space. */
    private static <T extends SortableInterface> void mergeSort(List<T> items, List<T> buffer, int from, int to, int sortType) {
        if (to - from < 2) {
            return;
        }
        int middle = (from + to) >>> 1;
        mergeSort(items, buffer, from, middle, sortType);
        mergeSort(items, buffer, middle, to, sortType);
        int left = from;
        int right = middle;
        for (int i = from; i < to; i++) {
            if (right >= to || (left < middle && items.get(left).compare(items.get(right), sortType) <= 0)) {
                buffer.set(i, items.get(left++));
            } else {
                buffer.set(i, items.get(right++));
            }
        }
        for (int i = from; i < to; i++) {
            items.set(i, buffer.get(i));
        }
    }
}
