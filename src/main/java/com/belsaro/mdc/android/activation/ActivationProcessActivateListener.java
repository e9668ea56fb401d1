package com.belsaro.mdc.android.activation;

/**
 * Callbacks of an activation by code (ActivationProcess.activate). They run on the activation
 * thread, in this order: onAPAStart, onAPAActivationUser (only when the server returned a usable
 * user), onAPAActivationDone or onAPAError, and always onAPAEnd last.
 */
public interface ActivationProcessActivateListener {

	/**
	 * Codes passed to onAPAError: the server's refusals (its retCode) and the client-side check.
	 */
	int RET_CODE_ACTIVATION_REFUSED = 1001;
	int RET_CODE_ACTIVATION_INVALID = 1002;
	int RET_CODE_ACTIVATION_CODE_ALREADY_USED = 100003;

	void onAPAStart();

	/**
	 * The user found for the activation code. Returning false stops the activation before the
	 * server is told to mark the code as used.
	 */
	boolean onAPAActivationUser(ActivationUserModel activationUser);

	/**
	 * The activation was refused: 1001 or 1002 from the server, or 100003 when the code is already
	 * activated and may not be reactivated.
	 */
	void onAPAError(int errorCode);

	/**
	 * The activation is stored on the server. The values are the sync server's URL, user,
	 * password and area, as the activation user carries them.
	 */
	void onAPAActivationDone(String syncUrl, String syncUser, String syncPwd, String area);

	/**
	 * Last callback, true only when the activation was completed.
	 */
	void onAPAEnd(boolean activated);

	/**
	 * A readable text for a code passed to onAPAError, for the log.
	 */
	static String retCodeToString(int retCode) {
		switch (retCode) {
			case RET_CODE_ACTIVATION_REFUSED:
				return retCode + " - activation refused";
			case RET_CODE_ACTIVATION_INVALID:
				return retCode + " - activation code not valid";
			case RET_CODE_ACTIVATION_CODE_ALREADY_USED:
				return retCode + " - activation code already used";
			default:
				return retCode + " - unknown error";
		}
	}
}
