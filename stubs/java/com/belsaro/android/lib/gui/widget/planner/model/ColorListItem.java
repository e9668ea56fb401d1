/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.model.ColorListItem (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

/** A named colour offered for new events. */
public class ColorListItem {

    private final String name;
    private final int color;

    public ColorListItem(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }
}
