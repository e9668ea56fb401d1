package com.belsaro.mdc.android.sync;

/**
 * Listener delle callback sulla gestione del sync data.
 */
public interface SyncProcessListener {
	
	/**
	 * Indica il messaggio-status del precedente step
	 */
	public void onSyncProcessShowMessage(String message);
	
	/**
	 * Raised when a sync process begins.
	 */
	public void onSyncProcessStartSync();

}
