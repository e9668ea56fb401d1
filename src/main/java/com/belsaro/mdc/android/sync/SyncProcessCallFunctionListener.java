package com.belsaro.mdc.android.sync;

/**
 * Listener delle callback sulla gestione della chiamata di funzione.
 */
public interface SyncProcessCallFunctionListener extends SyncProcessListener {
	
	/**
	 * Vengono notificate le informazioni di fine connessione per il servizio richiamato
	 */
	public void onSyncProcessEndCallFunction(final int exitValue, final String exitMessage);
}
