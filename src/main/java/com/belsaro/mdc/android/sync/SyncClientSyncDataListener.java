/*
 * Declares the package-private callbacks a sync client uses to report a data sync as it runs. It
 * has hooks for the start of each phase (connect, unload, upload, download, load), one hook for
 * each kind of failure, row counts for each file, and a final summary call.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.model.IncludedLibFile;

import java.util.Vector;

/**
 * Listener delle callback sulla gestione del sync data client.
 */
interface SyncClientSyncDataListener {
	void onSCLStartSync();
	void onSCLStartConnect();
	void onSCLConnectError();
    void onSCLLoginError();
	void onSCLUnloadData(String file, final int unloadedRows);
	void onSCLStartUpload();
	void onSCLUploadFile(String archive);
    void onSCLServerUnloadDataError();
    void onSCLUploadError();
    void onSCLUnloadDataError();
	void onSCLLoadData(String file, final int loadedRows);
	void onSCLStartDownload();
    void onSCLDownloadError();
	void onSCLStartLoadData();
    void onSCLServerLoadDataError();
    void onSCLLoadDataError();
    void onSCLStartUnloadData();
	/**
	 * Receives the whole outcome in one call: flags for each phase, the last exception text, the
	 * upload and download statuses, and the backend load result.
	 */
	void onSCLEndSync(boolean uploadAllData, boolean downloadAllData, boolean loadData, final String lastSyncException,
					  final boolean unloadData, final Vector<String> uploadFiles, final Vector<Integer> uploadStatuses,
					  final Vector<Integer> downloadStatuses, int backendLoadStatus, IncludedLibFile[] backendLoadLibs);
    void onSCLExceptionMessage(Throwable e, String msg);
}
