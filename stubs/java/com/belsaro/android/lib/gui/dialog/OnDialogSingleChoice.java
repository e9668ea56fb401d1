/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.OnDialogSingleChoice
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

/** Receives the item chosen in a single-choice list dialog. */
public interface OnDialogSingleChoice {

    void onSelection(CustomDialog dialog, int which, CharSequence text);
}
