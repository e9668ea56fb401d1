package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

/**
 * A button drawn on each row of a lookup list. Read with Gson from a JSON array in the
 * "|LDBT:[...]|" option (of the question, or of a record's segment), e.g.
 * [{"icon":"(glyph)","type":1,"style":"ROUNDRECT","radius":8,"backgroundColor":"#3F51B5",
 * "foregroundColor":"#FFFFFF","dialogMessage":"Delete $VALOF_2?","positiveButtonLabel":"Yes",
 * "negativeButtonLabel":"No"}]; the field names are the JSON keys and style takes the
 * RowButtonStyle names. A plain number in the option gives one button of that type with a
 * predefined icon (see the two-argument constructor).
 */
public class QLookupListButton implements Serializable {

    /** Shape of the button background. NONE draws no icon. */
    public enum RowButtonStyle {
        NONE,
        ROUND,
        RECT,
        ROUNDRECT
    }

    /** Glyph (text) drawn with the symbol font. */
    private String icon = "";
    /** Button type, handed to the click handlers (and the scripts) to tell the buttons apart. */
    private int type = 0;
    private RowButtonStyle style = RowButtonStyle.ROUND;
    /** Corner radius in pixels, for ROUNDRECT. */
    private int radius = 0;
    /** Colours as "#RRGGBB" hex; "" for the default (no background, accent-coloured glyph). */
    private String backgroundColor = "";
    private String foregroundColor = "";
    /** When not empty, a confirmation dialog with this text is shown before the click is handed on. */
    private String dialogMessage = "";
    /** Dialog button labels; a null label leaves that button out. */
    private String positiveButtonLabel = null;
    private String negativeButtonLabel = null;
    private String alternativeButtonLabel = null;

    /** Gson fills the fields through this constructor, so a missing key stays at its default. */
    private QLookupListButton() {
    }

    /**
     * A round, uncoloured button with the given glyph and type and no dialog.
     */
    public QLookupListButton(String icon, int type) {
        this.icon = icon;
        this.type = type;
    }

    public String getIcon() { return icon; }

    public int getType() { return type; }

    /** Never null: a missing or unknown style reads as ROUND. */
    public RowButtonStyle getStyle() { return style != null ? style : RowButtonStyle.ROUND; }

    public int getRadius() { return radius; }

    public String getBackgroundColor() { return backgroundColor; }

    public String getForegroundColor() { return foregroundColor; }

    public String getDialogMessage() { return dialogMessage; }

    public String getPositiveButtonLabel() { return positiveButtonLabel; }

    public String getNegativeButtonLabel() { return negativeButtonLabel; }

    public String getAlternativeButtonLabel() { return alternativeButtonLabel; }

    @Override
    public String toString() {
        return "QLookupListButton{icon='" + icon + '\'' + ", type=" + type + ", style=" + style + ", radius=" + radius
                + ", backgroundColor='" + backgroundColor + '\'' + ", foregroundColor='" + foregroundColor + '\''
                + ", dialogMessage='" + dialogMessage + '\'' + '}';
    }
}
