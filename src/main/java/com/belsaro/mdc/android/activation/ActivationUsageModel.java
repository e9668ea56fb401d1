package com.belsaro.mdc.android.activation;

import java.io.Serializable;

/**
 * Usage data sent, as Gson JSON text, in the jsonData of request 1003: operating system and its
 * version, device model, app package and version, and the JSON list of the last sync timestamps.
 */
public class ActivationUsageModel implements Serializable {

	private String so = "";
	private String soVersion = "";
	private String deviceName = "";
	private String appPackage = "";
	private String appVersion = "";
	private String jsonLastSyncs = "";

	public ActivationUsageModel(String so, String soVersion, String deviceName, String appPackage, String appVersion, String jsonLastSyncs) {
		this.so = so;
		this.soVersion = soVersion;
		this.deviceName = deviceName;
		this.appPackage = appPackage;
		this.appVersion = appVersion;
		this.jsonLastSyncs = jsonLastSyncs;
	}

	public String getSo() {
		return so;
	}

	public String getSoVersion() {
		return soVersion;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getJsonLastSyncs() {
		return jsonLastSyncs;
	}

	@Override
	public String toString() {
		return "ActivationUsageModel{" +
				"so='" + so + '\'' +
				", soVersion='" + soVersion + '\'' +
				", deviceName='" + deviceName + '\'' +
				", appPackage='" + appPackage + '\'' +
				", appVersion='" + appVersion + '\'' +
				", jsonLastSyncs='" + jsonLastSyncs + '\'' +
				'}';
	}
}
