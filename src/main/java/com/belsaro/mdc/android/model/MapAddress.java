package com.belsaro.mdc.android.model;

/**
 * The parts of an address picked on the map (FrmMaps), handed back to the caller as JSON through
 * Gson, so the field names are the JSON keys.
 */
public class MapAddress {

	private String countryCode;
	private String countryName;
	private String locality;
	private String postalCode;
	private String thoroughfare;
	private String subThoroughfare;
	private double latitude;
	private double longitude;

	/**
	 * Arguments as given by android.location.Address: country code and name, locality (city),
	 * postal code, thoroughfare (street), sub-thoroughfare (street number), latitude, longitude.
	 */
	public MapAddress(String countryCode, String countryName, String locality, String postalCode,
			String thoroughfare, String subThoroughfare, double latitude, double longitude) {
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.locality = locality;
		this.postalCode = postalCode;
		this.thoroughfare = thoroughfare;
		this.subThoroughfare = subThoroughfare;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "MapAddress{countryCode='" + countryCode + '\'' + ", countryName='" + countryName + '\''
				+ ", locality='" + locality + '\'' + ", postalCode='" + postalCode + '\'' + ", thoroughfare='"
				+ thoroughfare + '\'' + ", subThoroughfare='" + subThoroughfare + '\'' + ", latitude=" + latitude
				+ ", longitude=" + longitude + '}';
	}
}
