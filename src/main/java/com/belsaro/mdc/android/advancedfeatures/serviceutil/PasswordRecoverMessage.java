/*
 * Carries only the user's language; ServiceUtilClient serializes it as JSON for password recovery
 * requests.
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

import java.io.Serializable;

public class PasswordRecoverMessage implements Serializable {

	private String lang;

	public PasswordRecoverMessage(String userLang) {
		super();
		this.lang = userLang;
	}
	
	public String getLang() {
		return lang;
	}
}
