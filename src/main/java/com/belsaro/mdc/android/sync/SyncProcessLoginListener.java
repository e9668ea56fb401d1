package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

/**
 * Listener delle callback sulla gestione del login.
 */
public interface SyncProcessLoginListener extends SyncProcessListener {
	
	/**
	 * Vengono notificate le informazioni di esito del login
	 */
	public void onSyncProcessEndLogin(boolean loginOK, SyncUser user, LoginExtraData extraData);
}
