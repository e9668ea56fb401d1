package com.belsaro.mdc.android.sync;

/**
 * Listener delle callback sulla gestione della registrazione al servizio CM
 */
public interface SyncProcessCmRegisterListener extends SyncProcessListener {
	
	/**
	 * Vengono notificate le informazioni di esito della connessione al CM
	 */
	public void onSyncProcessEndRegister(boolean registerOK);
}
