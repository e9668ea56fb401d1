package com.belsaro.mdc.android.sync;

/**
 * Listener delle callback sulla gestione del sync data.
 */
public interface SyncProcessSyncDataListener extends SyncProcessListener {
	
	/**
	 * Vengono notificate le informazioni di fine sync data
	 */
	public void onSyncProcessEndSyncData(boolean uploadDataOK, boolean downloadDataOK, boolean loadDataOK, 
			int uploadedTables, int downloadedTables, boolean unloadDataOK);
}
