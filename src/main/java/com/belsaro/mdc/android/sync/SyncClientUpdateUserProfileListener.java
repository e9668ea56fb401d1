/*
 * Declares the package-private callbacks for a user-profile update: the start, connect, upload and
 * download steps with their errors, a profile error split into photo and user-data parts, and a
 * closing call that carries the resulting user.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.server.SyncUser;

/**
 * Listener delle callback sulla gestione aggiornamento profilo utente.
 */
interface SyncClientUpdateUserProfileListener {
	void onSCLUUPStartSync();
	void onSCLUUPStartConnect();
	void onSCLUUPConnectError();
	void onSCLUUPUpdateUserProfileError(boolean photoError, boolean userDataError);
	void onSCLUUPStartUpload();
	void onSCLUUPUploadError();
	void onSCLUUPStartDownload();
	void onSCLUUPDownloadError();
	void onSCLUUPEndSync(boolean loginOk, boolean updateProfileOk, SyncUser user);
	void onSCLUUPExceptionMessage(final Exception e, final String message);
}
