/*
 * Callback run when OK is pressed in the sync report dialog.
 */
package com.belsaro.mdc.android.gui.dialog;

public interface SyncReportDialogListener {

	public void onOk();
	
}
