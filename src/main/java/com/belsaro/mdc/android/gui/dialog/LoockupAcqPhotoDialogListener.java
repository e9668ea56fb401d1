package com.belsaro.mdc.android.gui.dialog;

/**
 * Callbacks for the buttons of the photo preview dialog.
 */
public interface LoockupAcqPhotoDialogListener {

	/**
	 * Called on delete image operation.
	 */
	public void onDelete();
	
	/**
	 * Called on edit image operation.
	 */
	public void onEdit();
}
