package com.belsaro.mdc.android.advancedfeatures.location.model;

import android.location.LocationManager;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One position saved by the location tracker (LocationService), kept in the LocationStore until
 * SyncLocationClient has sent it as a "gpstracker" record.
 * Not the app's answer location (model.LocationData).
 */
public class LocationData implements ModelInterface, Serializable {

	/**
	 * Changing this value stops positions already stored by an earlier version from being read.
	 */
	private static final long serialVersionUID = 5329481077341659620L;

	/**
	 * Values of getLocationType, sent as the loctype field: as model.LocationData, 1 for the GPS
	 * provider, 2 for the network provider, 0 for any other (e.g. the fused provider).
	 */
	public static final int LOCATION_TYPE_OTHER = 0;
	public static final int LOCATION_TYPE_GPS = 1;
	public static final int LOCATION_TYPE_NETWORK = 2;

	// Data members
	private long mMillis = 0;
	private String mTimeZone = "";
	private double mLatitude = 0;
	private double mLongitude = 0;
	private double mAltitude = 0;
	private double mSpeed = 0;
	private boolean mHidden = false;
	private double mAccuracy = 0;
	private double mDistance = 0;
	private String mInfo = "";
	private String mExtra = "";
	private String mProvider = "";

	/**
	 * @param millis time of the position
	 * @param timeZone time zone, as AppDateTime.getTimeZoneJSon
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param altitude altitude in meters
	 * @param speed speed in m/s
	 * @param hidden hidden flag
	 * @param accuracy horizontal accuracy in meters
	 * @param distance meters from the previous saved position (0 for the first one)
	 * @param info free description, e.g. "LocationType=gps"
	 * @param extra further free text, null for none
	 * @param provider location provider name
	 */
	public LocationData(long millis, String timeZone, double latitude, double longitude, double altitude, double speed,
						boolean hidden, double accuracy, double distance, String info, String extra, String provider) {
		mMillis = millis;
		mTimeZone = (timeZone == null) ? "" : timeZone;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mSpeed = speed;
		mHidden = hidden;
		mAccuracy = accuracy;
		mDistance = distance;
		mInfo = (info == null) ? "" : info;
		mExtra = (extra == null) ? "" : extra;
		mProvider = (provider == null) ? "" : provider;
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

	public double getAccuracy() {
		return mAccuracy;
	}

	public double getDistance() {
		return mDistance;
	}

	public String getInfo() {
		return mInfo;
	}

	public String getExtra() {
		return mExtra;
	}

	public String getProvider() {
		return mProvider;
	}

	/**
	 * From the provider name, ignoring case (see the LOCATION_TYPE constants).
	 */
	public int getLocationType() {
		if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(mProvider)) return LOCATION_TYPE_GPS;
		if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(mProvider)) return LOCATION_TYPE_NETWORK;
		return LOCATION_TYPE_OTHER;
	}

	@Override
	public String toXML() {
		return "";
	}

	@Override
	public String toString() {
		return "LocationData{" +
				"mMillis=" + mMillis +
				", mTimeZone='" + mTimeZone + '\'' +
				", mLatitude=" + mLatitude +
				", mLongitude=" + mLongitude +
				", mAltitude=" + mAltitude +
				", mSpeed=" + mSpeed +
				", mHidden=" + mHidden +
				", mAccuracy=" + mAccuracy +
				", mDistance=" + mDistance +
				", mInfo='" + mInfo + '\'' +
				", mExtra='" + mExtra + '\'' +
				", mProvider='" + mProvider + '\'' +
				'}';
	}
}
