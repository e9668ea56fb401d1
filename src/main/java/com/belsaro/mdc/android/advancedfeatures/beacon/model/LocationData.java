/*
 * Holds one location fix (time in milliseconds, time zone, latitude, longitude, altitude, speed, a
 * hidden flag and two accuracies) and a map of free-form string extras. It is filled either
 * through the full constructor or through the setters. SyncBeaconAlarmClient reads it through its
 * getters to build a single sync row, with getExtra providing the text of the last column.
 * getLocationType always returns LOCATION_TYPE_ALARM, and toXML always returns an empty string.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;
import java.util.HashMap;

public class LocationData implements ModelInterface, Serializable {

	private static final long serialVersionUID = 917190974207523467L;

	
	// Location type
	public static final int LOCATION_TYPE_ALARM = 40;


	// Data members
	private long mMillis = 0;
	/**
	 * These defaults, an empty time zone and zeros, apply when the no-argument constructor is
	 * used; the full constructor and the setters store whatever they are given, null included.
	 */
	private String mTimeZone = "";
	private double mLatitude = 0;
	private double mLongitude = 0;
	private double mAltitude = 0;
	private double mSpeed = 0;
	private boolean mHidden = false;
	private double mHorizontalAccuracy = 0;
	private double mVerticalAccuracy = 0;

	// Generic fields
	private HashMap<String, String> hmExtra = new HashMap<>();

	
	// Construct
	public LocationData() {
		// Do nothing
	}

	// Construct
	public LocationData(long millis, String timeZone, double latitude, double longitude, double altitude, double speed, boolean hidden, double horizontalAccuracy, double verticalAccuracy) {
		// Every argument is copied into its field unchecked; the extras map starts empty.
		mMillis = millis;
		mTimeZone = timeZone;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mSpeed = speed;
		mHidden = hidden;
		mHorizontalAccuracy = horizontalAccuracy;
		mVerticalAccuracy = verticalAccuracy;
	}

	/**
	 * Stores a pair in the HashMap, so adding a name that is already present replaces its earlier
	 * value.
	 */
	public void addExtra(String name, String value) {
		hmExtra.put(name, value);
	}

	public long getMillis() {
		return mMillis;
	}

	public String getTimeZone() {
		return mTimeZone;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public double getSpeed() {
		return mSpeed;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public double getHorizontalAccuracy() {
		return mHorizontalAccuracy;
	}

	public double getVerticalAccuracy() {
		return mVerticalAccuracy;
	}

	/**
	 * Renders the extras as name:"value" pairs, for example {a:"1", b:"2"}, in HashMap iteration
	 * order, so the pair order is not guaranteed; with no extras it returns an empty string, not
	 * "{}".
	 */
	public String getExtra() {
		StringBuilder sbExtra = new StringBuilder();
		if (hmExtra.size()>0) {
			int cnt = 0;

			sbExtra.append("{");
			for (String key : hmExtra.keySet()) {
				// cnt puts the ", " only between entries, never before the first one.
				if (cnt>0)
					sbExtra.append(", ");
				sbExtra.append(key);
				sbExtra.append(":");
				sbExtra.append("\"");
				sbExtra.append(hmExtra.get(key));
				sbExtra.append("\"");
				cnt++;
			}
			sbExtra.append("}");
		}
		return sbExtra.toString();
	}

	public void setMillis(long millis) {
		mMillis = millis;
	}

	public void setTimeZone(String timeZone) {
		this.mTimeZone = timeZone;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public void setAltitude(double altitude) {
		this.mAltitude = altitude;
	}

	public void setSpeed(double speed) {
		this.mSpeed = speed;
	}

	public void setHidden(boolean hidden) {
		this.mHidden = hidden;
	}

	public void setHorizontalAccuracy(double horizontalAccuracy) {
		this.mHorizontalAccuracy = horizontalAccuracy;
	}

	public void setVerticalAccuracy(double verticalAccuracy) {
		this.mVerticalAccuracy = verticalAccuracy;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * Ignores the object's state and returns the constant 40; the sync row sends this as its
	 * loctype column.
	 */
	public int getLocationType() {
		return LOCATION_TYPE_ALARM;
	}

	@Override
	public String toXML() {
		return "";
	}

	@Override
	public String toString() {
		// Extras appear through getExtra, so an empty map prints as "hmExtra=" with nothing after
		// it.
		return "LocationData{" +
				"mMillis=" + mMillis +
				", mTimeZone='" + mTimeZone + '\'' +
				", mLatitude=" + mLatitude +
				", mLongitude=" + mLongitude +
				", mAltitude=" + mAltitude +
				", mSpeed=" + mSpeed +
				", mHidden=" + mHidden +
				", mHorizontalAccuracy=" + mHorizontalAccuracy +
				", mVerticalAccuracy=" + mVerticalAccuracy +
				", hmExtra=" + getExtra() +
				'}';
	}
}
