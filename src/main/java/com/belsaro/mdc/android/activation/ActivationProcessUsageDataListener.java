package com.belsaro.mdc.android.activation;

/**
 * Callbacks of a usage-data send (ActivationProcess.sendUsageData). They run on the activation
 * thread: onAPUDStart, then onAPUDSendUsageDataDone or onAPUDError, and always onAPUDEnd last.
 */
public interface ActivationProcessUsageDataListener {

	void onAPUDStart();

	/**
	 * The server stored the usage data.
	 */
	void onAPUDSendUsageDataDone();

	/**
	 * The server refused the usage data (1001).
	 */
	void onAPUDError(int errorCode);

	/**
	 * Last callback, true only when the usage data was stored.
	 */
	void onAPUDEnd(boolean sent);
}
