package com.belsaro.mdc.android.gui.dialog;

/**
 * Called by PrintDataCollectionSummaryDialog when the user closes it with OK. The dialog cannot be
 * closed any other way, so this always follows show().
 */
public interface PrintDataCollectionSummaryDialogListener {

	/**
	 * Called when the OK button is pressed, before the dialog is dismissed.
	 */
	public void onBtnOkClick();

}
