/*
 * Exposes beacon functions to page JavaScript. Each method that would reach AppBeacon calls
 * checkBeacon first, and checkBeacon always returns false, so these methods log and return early;
 * getCurrentBeaconsList then returns "". setAutoStartWhenMdcStart is the only method that still
 * has an effect, storing its flag in the params. The scan-period, distance, age and region setters
 * do nothing, apart from a debug log in setRegion.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSBeacon;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.MdcBeacon;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class JSMBeacon extends AJSM implements AppParams.ParamsKeys {

	public JSMBeacon(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);
	}

	// The beacon system is always disabled
	private boolean checkBeacon() {
		// Fixed at false, so every guarded method below stops right after this check.
		boolean flag = false;
		Logger.d("Unable to use beacons, beacon sytem is disabled.");
		return flag;
	}

	/**
	 * The mandatory flag is never read.
	 */
	@JavascriptInterface
	@Deprecated
	public void startAdvertising(boolean pMandatory) {
		boolean flag = checkBeacon();
		if(!flag) {
			return;
		}

		AppBeacon.getInstance().startDiscovering();
	}

	@JavascriptInterface
	public void startScanning() {
		boolean flag = checkBeacon();
		if(!flag) {
			return;
		}

		AppBeacon.getInstance().startDiscovering();
	}

	@JavascriptInterface
	public void stopScanning() {
		boolean flag = checkBeacon();
		if(!flag) {
			return;
		}

		AppBeacon.getInstance().stopDiscovering();
	}

	@JavascriptInterface
	@Deprecated
	public void startAdvertising() {
		boolean flag = checkBeacon();
		if(!flag) {
			return;
		}

		AppBeacon.getInstance().startDiscovering();
	}

	@JavascriptInterface
	@Deprecated
	public void stopAdvertising() {
		boolean flag = checkBeacon();
		if(!flag) {
			return;
		}

		AppBeacon.getInstance().stopDiscovering();
	}

	@JavascriptInterface
	public void setAutoStartWhenMdcStart(boolean pAuto) {
		// Not guarded by checkBeacon, so the "autostartbeacons" value is stored even while beacons
		// are disabled.
		AppParams.getInstance().setValue("autostartbeacons", pAuto);
	}

	@JavascriptInterface
	public void setForegroundScanPeriod(long pValue) {
		//this method has no effect
	}

	@JavascriptInterface
	public void setBackgroundScanPeriod(long pValue) {
		//this method has no effect
	}

	@JavascriptInterface
	public void setBeaconMinDistanceToChange(double pValue) {
		//this method has no effect
	}

	@JavascriptInterface
	public void setBeaconMaxAge(long pValue) {
		//this method has no effect
	}

	@JavascriptInterface
	public void setRegion(String pMajor, String pMinor, String pUUID) {
		//this method has no effect
		Logger.d("JSMBeacon.setRegion: id1=" + pMajor + ", id2=" + pMinor + ", id3=" + pUUID);
	}

	@JavascriptInterface
	public void clearCurrentBeaconsList() {
		boolean flag = checkBeacon();
		if(!flag)
			return;

		AppBeacon.getInstance().clearCurrentBeaconsList();
	}

	/**
	 * Past the guard, each MdcBeacon is wrapped in a JSBeacon and the list is serialized as
	 * pretty-printed JSON. A null collection gives "", while an empty collection gives "[]".
	 */
	@JavascriptInterface
	public String getCurrentBeaconsList() {
		boolean flag = checkBeacon();
		if(!flag)
			return "";

		String jsonBeaconList = "";
		Vector<JSBeacon> beaconList = null;
		Collection<MdcBeacon> currentBeaconsList = AppBeacon.getInstance().getCurrentBeaconsList();

		if(currentBeaconsList != null) {
			beaconList = new Vector<JSBeacon>();
			Iterator<MdcBeacon> it = currentBeaconsList.iterator();
			while (it.hasNext()) {
				MdcBeacon b = it.next();
				JSBeacon beaconJson = new JSBeacon(b);
				beaconList.add(beaconJson);
			}
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			jsonBeaconList = gson.toJson(beaconList);
		}

		return jsonBeaconList;
	}

	public final static String getName() {
		return "JSMBeacon";
	}
}
