package com.belsaro.mdc.android.sync;

/**
 * Listener delle callback sulla gestione dell'aggiornamento del profilo utente
 */
public interface SyncProcessUpdateUserProfileListener extends SyncProcessListener {
	
	/**
	 * Vengono notificate le informazioni di esito dell'aggiornamento sul CM
	 */
	public void onSyncProcessEndUpdateUserProfile(boolean connectionOK);
}
