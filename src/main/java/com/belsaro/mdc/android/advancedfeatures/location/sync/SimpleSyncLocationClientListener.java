package com.belsaro.mdc.android.advancedfeatures.location.sync;

/**
 * Listener of a SyncLocationClient upload.
 */
public abstract class SimpleSyncLocationClientListener {

	/**
	 * End of the upload, on the thread that called SyncLocationClient.sendLocationData.
	 * @param done true if the server accepted the positions (or there was nothing to send), false
	 *             if they must be sent again
	 */
	public abstract void onSimpleSCLEndSync(boolean done);
}
