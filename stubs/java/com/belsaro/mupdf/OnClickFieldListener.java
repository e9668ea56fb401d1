/*
 * Stand-in for the MuPDF viewer interface com.belsaro.mupdf.OnClickFieldListener (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

import android.graphics.Bitmap;

/** Hears taps on the pages of the shown document. */
public interface OnClickFieldListener {

    /**
     * A form field was tapped.
     *
     * @param position   page index, 0-based
     * @param fieldId    the field's id
     * @param fieldType  the field's type
     * @param fieldName  the field's current name or value
     * @param fieldValue the field's picture, if any
     */
    void onClickInField(int position, String fieldId, int fieldType, String fieldName, Bitmap fieldValue);

    /** A page was tapped outside any form field. */
    void onClickOutOfField();
}
