package com.belsaro.mdc.android.gui.dialog;

import java.io.File;

/**
 * Callbacks of FileChooserDialog. The return value of each tells the dialog whether to close: true
 * closes it, false keeps it open so the user can pick again.
 */
public interface FileChooserDialogListener {

	/**
	 * Called when the user taps a file.
	 * @param file the chosen file
	 * @return true to close the dialog
	 */
	public boolean onFileSelected(File file);

	/**
	 * Called when the user picks a folder: with the Select button when the dialog shows folders
	 * only, or with a long press on a folder.
	 * @param directory the chosen folder
	 * @return true to close the dialog
	 */
	public boolean onDirectorySelected(File directory);

}
