/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.planner.model.ItemDef (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

import java.util.Objects;

/**
 * Describes a list of items an event can be linked to. Two definitions are equal when they have
 * the same kind and type text.
 */
public class ItemDef {

    /** Where the items come from. */
    public enum Type {
        /** Records of a table; {@link ItemDef#getType()} is the table name. */
        TABLE_DATA,
        /** Free items; {@link ItemDef#getType()} is their group id as text. */
        FREE_DATA
    }

    private final String type;
    private final String title;
    private final boolean required;
    private final boolean searchable;
    private final boolean multiSelect;
    private final boolean detailAvailable;
    private final Type kind;

    /**
     * @param type            the table name or group id the items belong to
     * @param title           the heading shown over the choice
     * @param required        an event cannot be saved without a choice from this list
     * @param searchable      the picker offers a filter field
     * @param multiSelect     several items may be chosen
     * @param detailAvailable a chosen item has a detail view (see
     *                        {@code OnCalendarEventListener.onRequestTabGenDetail})
     * @param kind            where the items come from
     */
    public ItemDef(String type, String title, boolean required, boolean searchable, boolean multiSelect, boolean detailAvailable, Type kind) {
        this.type = type;
        this.title = title;
        this.required = required;
        this.searchable = searchable;
        this.multiSelect = multiSelect;
        this.detailAvailable = detailAvailable;
        this.kind = kind;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isDetailAvailable() {
        return detailAvailable;
    }

    public Type getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemDef)) return false;
        ItemDef other = (ItemDef) o;
        return kind == other.kind && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, type);
    }
}
