package com.belsaro.mdc.android.activation;

import java.io.Serializable;

/**
 * Answer of the activation server, read with Gson:
 * {"retCode":0,"activationUser":{"activationstatus":0,"canreactivate":1,"syncurl":"...",
 * "syncuser":"...","syncpwd":"...","area":"..."}}.
 * retCode: 1001/1002 activation refused, 1010 signup user already exists, 1020 signup not
 * allowed; any other code is a success.
 */
public class ActivationResponseModel implements Serializable {

	private int retCode = 0;
	private ActivationUserModel activationUser = null;

	public ActivationResponseModel() {
	}

	public ActivationResponseModel(int retCode, ActivationUserModel activationUser) {
		this.retCode = retCode;
		this.activationUser = activationUser;
	}

	public int getRetCode() {
		return retCode;
	}

	/**
	 * Null when the server sent no user.
	 */
	public ActivationUserModel getActivationUser() {
		return activationUser;
	}

	@Override
	public String toString() {
		return "ActivationResponseModel{" +
				"retCode=" + retCode +
				", activationUser=" + activationUser +
				'}';
	}
}
