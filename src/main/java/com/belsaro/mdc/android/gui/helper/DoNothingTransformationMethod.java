package com.belsaro.mdc.android.gui.helper;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * The transformation method that does not modify the CharSequence.
 */
public class DoNothingTransformationMethod implements TransformationMethod {

    /**
     * Returns the source unchanged, so the view shows exactly the typed characters with no
     * masking.
     */
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // Nothing to do
    }

}
