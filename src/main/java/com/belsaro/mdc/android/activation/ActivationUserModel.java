package com.belsaro.mdc.android.activation;

import java.io.Serializable;

/**
 * The activation user returned by the activation server: whether the code is already activated,
 * whether it may be activated again, and the sync server account to store on success.
 */
public class ActivationUserModel implements Serializable {

	/**
	 * Greater than 0 when the code is already activated.
	 */
	private int activationstatus = 0;
	/**
	 * Greater than 0 when an activated code may be activated again.
	 */
	private int canreactivate = 0;
	private String syncurl = "";
	private String syncuser = "";
	private String syncpwd = "";
	private String area = "";

	public ActivationUserModel() {
	}

	public ActivationUserModel(int activationstatus, int canreactivate, String syncurl, String syncuser, String syncpwd, String area) {
		this.activationstatus = activationstatus;
		this.canreactivate = canreactivate;
		this.syncurl = syncurl;
		this.syncuser = syncuser;
		this.syncpwd = syncpwd;
		this.area = area;
	}

	public int getActivationstatus() {
		return activationstatus;
	}

	public int getCanreactivate() {
		return canreactivate;
	}

	public String getSyncurl() {
		return syncurl;
	}

	public String getSyncuser() {
		return syncuser;
	}

	public String getSyncpwd() {
		return syncpwd;
	}

	public String getArea() {
		return area;
	}

	/**
	 * The password is left out, since the response is logged.
	 */
	@Override
	public String toString() {
		return "ActivationUserModel{" +
				"activationstatus=" + activationstatus +
				", canreactivate=" + canreactivate +
				", syncurl='" + syncurl + '\'' +
				", syncuser='" + syncuser + '\'' +
				", area='" + area + '\'' +
				'}';
	}
}
