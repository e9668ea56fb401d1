package com.belsaro.mdc.android.activation;

/**
 * Callbacks of a signup on the activation server (ActivationProcess.signup). They run on the
 * activation thread: onAPSStart, then onAPSSignupDone or onAPSError, and always onAPSEnd last.
 */
public interface ActivationProcessSignupListener {

	/**
	 * Codes passed to onAPSError, as the server returns them.
	 */
	int RET_CODE_SIGNUP_ERROR = 1001;
	int RET_CODE_SIGNUP_USER_ALREADY_EXISTS = 1010;
	int RET_CODE_SIGNUP_NOT_ALLOWED = 1020;

	void onAPSStart();

	/**
	 * The user was created. The values are the sync server's URL, user, password and area, as
	 * the returned activation user carries them.
	 */
	void onAPSSignupDone(String syncUrl, String syncUser, String syncPwd, String area);

	/**
	 * The signup was refused: 1001 generic error, 1010 user already exists, 1020 signup not
	 * allowed.
	 */
	void onAPSError(int errorCode);

	/**
	 * Last callback, true only when the signup was completed.
	 */
	void onAPSEnd(boolean signedUp);

	/**
	 * A readable text for a code passed to onAPSError, for the log.
	 */
	static String retCodeToString(int retCode) {
		switch (retCode) {
			case RET_CODE_SIGNUP_ERROR:
				return retCode + " - signup error";
			case RET_CODE_SIGNUP_USER_ALREADY_EXISTS:
				return retCode + " - user already exists";
			case RET_CODE_SIGNUP_NOT_ALLOWED:
				return retCode + " - signup not allowed";
			default:
				return retCode + " - unknown error";
		}
	}
}
