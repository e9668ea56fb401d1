/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.model.ItemDetail (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

/** One choosable item: a key and the text shown for it. */
public class ItemDetail {

    private final String key;
    private final String description;

    public ItemDetail(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    /** The description, as list adapters show it. */
    @Override
    public String toString() {
        return description != null ? description : String.valueOf(key);
    }
}
