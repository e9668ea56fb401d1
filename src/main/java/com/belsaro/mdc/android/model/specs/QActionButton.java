package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;

/**
 * Layout of a question's action buttons, read with Gson from the "|ABD:{json}|" option of the
 * question, e.g. {"position":1,"orientation":1}; the field names are the JSON keys.
 */
public class QActionButton implements Serializable {

    /** 1: buttons in the fixed (non-scrolling) container; any other value: they scroll with the question. */
    private int position = 0;
    /** 1: buttons side by side (horizontal); any other value: one under the other (vertical). */
    private int orientation = 0;

    public QActionButton(int position, int orientation) {
        this.position = position;
        this.orientation = orientation;
    }

    public int getPosition() { return position; }

    public int getOrientation() { return orientation; }

    @Override
    public String toString() {
        return "QActionButton{position=" + position + ", orientation=" + orientation + '}';
    }
}
