/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.OnDialogInput (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

/** Receives the text of an input dialog when its positive button is pressed. */
public interface OnDialogInput {

    void onInput(CustomDialog dialog, CharSequence input);
}
