package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

/**
 * Default thumbnail of the rows of a lookup list: a tile with the first letter of the row's
 * description. Read with Gson from the "|LDT:{json}|" option of the question, e.g.
 * {"size":40,"style":"ROUNDRECT","radius":6}; the field names are the JSON keys and style takes the
 * QLookupListButton.RowButtonStyle names.
 */
public class QLookupListThumbnail implements Serializable {

    /** Preferred size in dp; the list's own thumbnail size caps it. */
    private int size = 48;
    private QLookupListButton.RowButtonStyle style = QLookupListButton.RowButtonStyle.ROUND;
    /** Corner radius in pixels, for ROUNDRECT. */
    private int radius = 0;

    /** Gson fills the fields through this constructor, so a missing key stays at its default. */
    private QLookupListThumbnail() {
    }

    public int getSize() { return size; }

    /** Never null: a missing or unknown style reads as ROUND. */
    public QLookupListButton.RowButtonStyle getStyle() {
        return style != null ? style : QLookupListButton.RowButtonStyle.ROUND;
    }

    public int getRadius() { return radius; }

    @Override
    public String toString() {
        return "QLookupListThumbnail{size=" + size + ", style=" + style + ", radius=" + radius + '}';
    }
}
