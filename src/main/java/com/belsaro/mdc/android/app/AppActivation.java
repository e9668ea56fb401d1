/*
 * Singleton facade over ActivationProcess. Each call creates a fresh process object, attaches the
 * given listener and starts a single operation: activation by code, signup, or a usage-data
 * report. Nothing is kept between calls, so overlapping requests each get their own process and
 * listener.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.activation.ActivationProcess;
import com.belsaro.mdc.android.activation.ActivationProcessActivateListener;
import com.belsaro.mdc.android.activation.ActivationProcessSignupListener;
import com.belsaro.mdc.android.activation.ActivationProcessUsageDataListener;

public class AppActivation {

	private static AppActivation me;
	
	private AppActivation() {}
	
	public static AppActivation getInstance() {
		if(me==null) me = new AppActivation();
		return me;
	}
	
	/**
	 * Empty subclass; every method below creates a new instance per request.
	 */
	private class ActivationProcessImpl extends ActivationProcess { }
	
	/**
	 * Activation by code
	 */
	public void activate(String activationCode, ActivationProcessActivateListener listener) {
		ActivationProcessImpl activate = new ActivationProcessImpl();
		activate.setActivationProcessActivateListener(listener);
		activate.activate(activationCode);
	}

	/**
	 * Activation by signup
	 */
	public void signup(String server, String area, String user, String password, String cf, String serialNumber, String activationCode, ActivationProcessSignupListener listener) {
		ActivationProcessImpl signup = new ActivationProcessImpl();
		signup.setActivationProcessSignupListener(listener);
		signup.signup(server, area, user, password, cf, serialNumber, activationCode);
	}
	
	/**
	 * App.sendUsageDataIfNecessary passes null as the listener, so that caller never hears the
	 * outcome.
	 */
	public void sendUsageData(String activationCode, String deviceId, String OS, String OSVersion, String deviceDescription, String appPackage, String appVersion, String syncUsageData, ActivationProcessUsageDataListener listener) {
		ActivationProcessImpl usageData = new ActivationProcessImpl();
		usageData.setActivationProcessUsageDataListener(listener);
		usageData.sendUsageData(activationCode, deviceId, OS, OSVersion, deviceDescription, appPackage, appVersion, syncUsageData);
	}
}
