/*
 * Holds a sync user, password and URL as one serializable value, set only by the constructor and
 * read through getters, with toString listing all three.
 */
package com.belsaro.mdc.android.activation;

import java.io.Serializable;

public class ActivationCodeRecoverModel implements Serializable {

	/**
	 * The constructor always replaces these empty defaults, so any null argument is stored as
	 * null.
	 */
	private String syncuser = "";
	private String syncpwd = "";
	private String syncurl = "";


	public ActivationCodeRecoverModel(String syncuser, String syncpwd, String syncurl) {
		this.syncuser = syncuser;
		this.syncpwd = syncpwd;
		this.syncurl = syncurl;
	}

	public String getSyncuser() {
		return syncuser;
	}

	public String getSyncpwd() {
		return syncpwd;
	}

	public String getSyncurl() {
		return syncurl;
	}

	@Override
	public String toString() {
		return "ActivationCodeRecoverModel{" +
				"syncuser='" + syncuser + '\'' +
				", syncpwd='" + syncpwd + '\'' +
				", syncurl='" + syncurl + '\'' +
				'}';
	}
}
