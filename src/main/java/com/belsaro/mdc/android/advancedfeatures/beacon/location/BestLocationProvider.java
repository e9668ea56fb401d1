/*
 * Delivers device positions from the network and GPS location providers to one listener, choosing
 * between the two by how recently each reported. start() registers a listener for each enabled
 * provider once location permission is granted. Each listener records its fix and the time it
 * arrived, then fireBestLocation() passes on the preferred one. stop() unregisters both listeners.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.belsaro.mdc.android.app.App;

import java.util.concurrent.TimeUnit;

public class BestLocationProvider {

	private static final String TAG = BestLocationProvider.class.getSimpleName();

	// This is the minimum delay in updates from GPS and network providers
	private static final long MIN_TIME_BW_UPDATES = TimeUnit.SECONDS.toMillis(30);

	// This is the minimum distance in updates from GPS and network providers (the update is sent only if difference is greater than)
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; //meters

	// GPS position is preferred if not older than this compared to the network position
	private static long GPS_PRIORITY_AGE_MILLIS = TimeUnit.MINUTES.toMillis(1);

	/**
	 * Latest fixes and the wall-clock times they arrived, written by the listeners and compared in
	 * fireBestLocation; a time of 0 means no fix yet.
	 */
	private Location mNetworkLocation = null;
	private Location mGpsLocation = null;

	private long mLastUpdateNetworkLocation = 0;
	private long mLastUpdateGpsLocation = 0;

	private Context mContext = null;
	private boolean mIsGPSEnabled;
	private boolean mIsNetworkEnabled;

	/**
	 * May be set before or after start(); while it is null, fixes are still recorded but not
	 * passed on.
	 */
	private OnBestLocationListener mListener = null;

	private LocationManager mLocationManager;

	public interface OnBestLocationListener {
		void onLocationUpdated(Location location);
	}

	public BestLocationProvider(Context context) {
		mContext = context;
	}

	public void setBestLocationListener(OnBestLocationListener listener) {
		mListener = listener;
	}

	/**
	 * Returns true only when a location service exists, at least one of the two providers is
	 * enabled and permission is granted; updates are then requested only for the enabled
	 * providers.
	 */
	public boolean start() {

		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager!=null)  {

			// Get status for GPS e NETWORK
			mIsGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			mIsNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// If posible start a check for updated location
			if (mIsGPSEnabled || mIsNetworkEnabled) {
				int fineLocationPerm = App.checkSelfPermission(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
				if (fineLocationPerm == PackageManager.PERMISSION_GRANTED) {
					updateLocation();
					return true;

				}
			}
		}
		return false;
	}

	public void stop() {

		// Each removal has its own try, so the GPS listener is still removed if removing the
		// network one throws.
		try {
			mLocationManager.removeUpdates(mNetworkLocationListener);
		} catch (Exception e) {
		}

		try {
			mLocationManager.removeUpdates(mGpsLocationListener);
		} catch (Exception e) {
		}

	}

	private LocationListener mNetworkLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

			if (location != null) {
				Log.d(TAG, "BestLocationProvider.getLocation updated NETWORK_PROVIDER location: " + location);
				mLastUpdateNetworkLocation = System.currentTimeMillis();
				mNetworkLocation = location;
				fireBestLocation();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private LocationListener mGpsLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

			if (location != null) {
				Log.d(TAG, "BestLocationProvider.getLocation updated GPS_PROVIDER location: " + location);
				mLastUpdateGpsLocation = System.currentTimeMillis();
				mGpsLocation = location;
				fireBestLocation();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@SuppressLint("MissingPermission")
	private void updateLocation() {

		try {

			// Updates arrive at most every 30 seconds, and only after a move of more than one
			// metre.
			if (mIsNetworkEnabled) {

				// Request updates from the network provider
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mNetworkLocationListener);
				Log.d(TAG, "BestLocationProvider.getLocation NETWORK_PROVIDER started");
			}

			if (mIsGPSEnabled) {

				// Request updates from the GPS provider
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mGpsLocationListener);
				Log.d(TAG, "BestLocationProvider.getLocation GPS_PROVIDER started");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both listeners call this method, and it is synchronized on the instance.
	 */
	private synchronized void fireBestLocation() {
		if (mListener != null) {
			// GPS wins unless the network fix arrived more than a minute after the GPS one.
			// Example: GPS at 0 s and network at 50 s gives 60000 >= 50000, so GPS is used;
			// network at 70 s gives network. Before any GPS fix its time is 0, so a network fix
			// wins.
			if (mLastUpdateGpsLocation + GPS_PRIORITY_AGE_MILLIS >= mLastUpdateNetworkLocation) {
				// Returns the cached GPS position
				mListener.onLocationUpdated(mGpsLocation);
			} else {
				//  Return the last position in network
				mListener.onLocationUpdated(mNetworkLocation);
			}
		}
	}

}
