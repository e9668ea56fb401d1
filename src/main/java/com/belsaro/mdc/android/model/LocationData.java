/*
 * Keeps one position fix with its coordinates, altitude, speed, accuracies, time, provider and
 * extra text. It renders the fix as an ampersand-joined key=value string, which toString also
 * returns. getLocationType maps the provider name onto the two type constants at the end of the
 * class.
 */
package com.belsaro.mdc.android.model;

import android.location.LocationManager;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDateTime;

import java.io.Serializable;

/**
 * <p>This class is used to store the location data</p>
 *
 */
public class LocationData implements ModelInterface, Serializable{

	private static final long serialVersionUID = 9171974784207535L;

	/**
	 * Epoch-style time value returned by getTime and written as the dt parameter.
	 */
	private long
			millis;
	
	private double
			latitude,
			longitude,
			altitude,
			speed,
			horizontalAccuracy,
			verticalAccuracy;
	
	private StringBuffer
			extraInfo;

	private String
			nmeaSentence,
			provider;
		
	private boolean
			hidden;
	
	public LocationData(long millis, 
						double latitude,
						double longitude,
						double altitude,
						double speed,
						boolean hidden,
						double horizontalAccuracy,
						double verticalAccuracy,
						String nmeaSentence,
						String extraInfo,
						String provider) {
		super();
		this.millis = millis;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.speed = speed;
		this.hidden = hidden;
		this.horizontalAccuracy = horizontalAccuracy;
		this.verticalAccuracy = verticalAccuracy;
		this.nmeaSentence = nmeaSentence;
		this.provider = provider;
		// A null extraInfo becomes "-", so getExtraInfo never calls toString on null.
		if(extraInfo == null) this.extraInfo = new StringBuffer("-");
		    else this.extraInfo = new StringBuffer(extraInfo);
	}

	public double getAltitude() {
		return altitude;
	}

	public boolean isHidden() {
		return hidden;
	}

	public double getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTime() {
		return millis;
	}

	public String getNmeaSentence() {
		return nmeaSentence;
	}

	public double getSpeed() {
		return speed;
	}

	public double getVerticalAccuracy() {
		return verticalAccuracy;
	}

	public String getExtraInfo() {
		return extraInfo.toString();
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * Matches the provider case-insensitively against Android's GPS and network provider names. A
	 * null or any other provider yields 0, which is neither type constant.
	 */
	public int getLocationType() {
		if(provider != null){
			if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
				return LOCATION_TYPE_GPS;
			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
				return LOCATION_TYPE_NETWORK;
		}

		return 0;
	}

	/**
	 * Return the location string.<br>
	 * Format:<br>
	 * lat=xxxxxxxxx&lng=xxxxxxxxx&alt=xxxxxxxxx&dir=0&sms=xxxxxxxxx&dm=0&dt=xxxxxxxxx&lm=0&lms=0&acc=xxxxxxxxx&timezone=xxxxxxxxx<br>
	 * @return A String
	 */
	public String getLocationString(){
		// dir, dm, lm and lms are always written as 0, and sms carries the speed. Doubles go
		// through Java's default conversion, so latitude 45.5 gives "lat=45.5". A speed of 0.0001
		// is written as "sms=1.0E-4", because values below 0.001 switch to exponent form. The
		// timezone from AppDateTime is appended last.
		String result;
		
		result  = "lat=" + getLatitude();
		result += "&lng=" + getLongitude();
		result += "&alt=" + getAltitude();
		result += "&dir=0";
		result += "&sms=" + getSpeed();
		result += "&dm=0";
		result += "&dt=" + getTime();
		result += "&lm=0&lms=0";
		
		// horizontal accuracy (meters)
		result += "&acc=" + getHorizontalAccuracy();

		//Timezone offset
		result += "&timezone=" + AppDateTime.getTimeZoneJSon();
		
		return result;
	}
	
	
	@Override
	public String toString() {
		return getLocationString();
	}

	@Override
	public String toXML() {
		return "";
	}
	
	
	
	/**
	 * Codes returned by getLocationType. 0 is left for an unknown provider.
	 */
	public final static  int
			LOCATION_TYPE_GPS = 1,
			LOCATION_TYPE_NETWORK = 2;

}
