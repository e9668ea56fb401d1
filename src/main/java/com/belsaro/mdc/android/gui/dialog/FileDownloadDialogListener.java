package com.belsaro.mdc.android.gui.dialog;

import java.io.File;

/**
 * Result callbacks and onFileDownloadAbort run on the UI thread. Only one of completed, folder
 * error or download error follows a download that is not cancelled.
 */
public interface FileDownloadDialogListener {
	
	/**
	 * Called at the end of the download of the file if the download was completed successfully
	 * @param localFile
	 */
	public void onFileDownloadCompleted(File localFile);
	
	/**
	 * Called when the download folder could not be created
	 * @param localFolder
	 */
	public void onFileDownloadCreateFolderError(File localFolder);	
	
	/**
	 * Called when the download of the file failed
	 * @param remoteFilePath
	 * @param localFile
	 */
	public void onFileDownloadError(String remoteFilePath, File localFile);
	
	/**
	 * Called when the file already exist in local
	 * @param localFile
	 * @return true if we allow to download the file again, false to skip the download
	 */
	public boolean onFileDownloadAlreadyExist(File localFile);
	
	/**
	 * Called when the user abort the download
	 */
	public void onFileDownloadAbort();	
	
}
