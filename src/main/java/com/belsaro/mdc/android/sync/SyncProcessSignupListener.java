package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.server.SignupExtraData;

/**
 * Listener delle callback sulla gestione della registrazione al servizio CM
 */
public interface SyncProcessSignupListener extends SyncProcessListener {
	
	/**
	 * Vengono notificate le informazioni di esito della connessione
	 */
	public void onSyncProcessEndSignup(boolean connectionOK, SignupExtraData extraData);
}
