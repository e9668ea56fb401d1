package com.belsaro.mdc.android.activation;

import java.io.Serializable;

/**
 * Body of every request to the activation server, sent as Gson JSON:
 * {"reqCode":1000,"activationCode":"...","deviceId":"...","jsonData":"..."}.
 * reqCode: 1000 get the activation user, 1001 mark the user as activated, 1002 signup
 * (jsonData = ActivationSignupModel as JSON text), 1003 usage data (jsonData =
 * ActivationUsageModel as JSON text). The activation code is "email|password" (or "user|area").
 */
public class ActivationRequestModel implements Serializable {

	private int reqCode = 0;
	private String activationCode = "";
	private String deviceId = "";
	private String jsonData = "";

	public ActivationRequestModel(int reqCode, String activationCode) {
		this(reqCode, activationCode, "", "");
	}

	public ActivationRequestModel(int reqCode, String activationCode, String deviceId, String jsonData) {
		this.reqCode = reqCode;
		this.activationCode = activationCode;
		this.deviceId = deviceId;
		this.jsonData = jsonData;
	}

	public int getReqCode() {
		return reqCode;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getJsonData() {
		return jsonData;
	}

	@Override
	public String toString() {
		return "ActivationRequestModel{" +
				"reqCode=" + reqCode +
				", activationCode='" + activationCode + '\'' +
				", deviceId='" + deviceId + '\'' +
				", jsonData='" + jsonData + '\'' +
				'}';
	}
}
