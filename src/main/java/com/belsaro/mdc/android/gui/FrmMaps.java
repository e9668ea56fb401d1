/*
 * Lets the user pick a place on a map and returns it to the caller as an address string plus a
 * JSON form of its address fields. Once the map is ready and fine-location permission is granted,
 * placePosition registers a listener on either the GPS or the network provider, and the first fix
 * it receives goes to placeMarker. The search button, after forward-geocoding the typed text, and
 * a tap on the map also go to placeMarker, which reverse-geocodes the point into the marker title
 * and mMapAddress. Tapping the marker's info window packs those values into the result and closes
 * the form. If the provider is disabled, a dialog offers the location settings, and onResume
 * retries placement when the user comes back.
 */
package com.belsaro.mdc.android.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.model.MapAddress;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.IOException;
import java.util.List;

public class FrmMaps extends FrmModel implements GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener {

	public static final int REQUEST_CODE = 14362;
	/**
	 * Result extra holding the marker title, which is the formatted address when reverse geocoding
	 * succeeded.
	 */
	public static final String KEY_EXTRA_MAPS_ADDRESS_VALUE = "mapsaddress";
	/**
	 * Result extra holding mMapAddress serialized with Gson, or an empty string when no address
	 * was resolved.
	 */
	public static final String KEY_EXTRA_MAPS_ADDRESS_FIELDS_VALUES = "mapsaddressfieldsvalues";

    /**
     * Boolean launch extra read in onCreate: true listens on the GPS provider, false on the
     * network provider.
     */
    public static final String KEY_EXTRA_FORCE_GPS_PROVIDER = "forcegpsprovider";

	private GoogleMap mMap = null;
	private ImageButton btnSearch = null;
	private TextView txtSearch = null;
	private TextView txtMessage = null;
	private MenuItem mnuSatellite = null;

    private MdcHandler mRequestActivateGpsMessagehandler = null;

    private boolean forceGpsProvider = false;

    private LocationListener mLocationListener = null;
    /**
     * Set when the provider is reported disabled, so that onResume, after the user returns from
     * the settings screen, requests a location once more.
     */
    private boolean mAwaitingLocationSettings = false;

	private String mAddress = "";
	/**
	 * Replaced only when a reverse lookup returns at least one address, so it holds the most
	 * recent successful result.
	 */
	private MapAddress mMapAddress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_maps);

		// Load the map 
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives asynchronously; mMap stays null until this runs, so the permission
		// request and the first placement wait for it.
		mapFragment.getMapAsync(map -> {
			mMap = map;
			mMap.setOnMapClickListener(this);
			mMap.setOnInfoWindowClickListener(this);
			// On denial nothing is placed, but the user can still tap the map or search.
			getPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, new RequestPermessionCallback() {
				@Override
				public void onPermissionGranted(int requestCode) {
					placePosition();
				}

				@Override
				public void onPermissionDenied(int requestCode) {}
			});

		});

        Bundle bundle = getIntent().getExtras();
        forceGpsProvider = (Boolean) bundle.get(KEY_EXTRA_FORCE_GPS_PROVIDER);

		// Get Controls
		txtSearch = (TextView)findViewById(R.id.txtSearch);
		txtMessage = (TextView)findViewById(R.id.txtMessage);
		txtMessage.setVisibility(View.GONE);

		btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(view -> {
			positionMap();
		});

		// Message to request permission to activate the GPS
		mRequestActivateGpsMessagehandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {

				if (!isFinishing()) {
                    CustomDialogBuilder builder = new CustomDialogBuilder(FrmMaps.this);
                    builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
					builder.setContent(R.string.msgQuestionActivateLocation);
					builder.setCancelable(false);
					// The form stays open behind the settings screen; the retry happens in
					// onResume through mAwaitingLocationSettings.
					builder.setPositiveButton(R.string.ok, (dialog, which) -> {
						// Dismiss the popup
						dialog.dismiss();
						// Open the location settings
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
					});
					// Closing here sets no result, so the caller gets a cancelled result.
					builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
						// Close the form
						finish();
					});
					builder.show();
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shown on every resume and hidden again by the listener callbacks.
		txtMessage.setVisibility(View.VISIBLE);
		txtMessage.setText(R.string.msgFindingLocation);

		// After the user was asked to turn location on, the request is made again.
		if (mAwaitingLocationSettings && mMap != null) {
			mAwaitingLocationSettings = false;
			placePosition();
		}
	}

	/**
	 * Registers a listener that takes a single location: each callback unregisters it, and only
	 * onLocationChanged places a marker.
	 */
	final void placePosition() {

		// Acquire a reference to the system Location Manager
		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		LocationListener locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				try {
					// Unregistering on the first fix stops later updates from moving the marker
					// again.
					locationManager.removeUpdates(this);
					
					txtMessage.setVisibility(View.GONE);
					
					double currentLatitude = location.getLatitude();
					double currentLongitude = location.getLongitude();
					LatLng point = new LatLng(currentLatitude, currentLongitude);
					
					placeMarker(point);
					
				} catch (SecurityException e) {
				}
			}

			@Override
			public void onProviderDisabled(String provider) {

				try {
					locationManager.removeUpdates(this);
					txtMessage.setVisibility(View.GONE);
					// The flag is set before the dialog appears, so returning from the settings
					// screen triggers the retry.
					mAwaitingLocationSettings = true;

                    // Request permission to activate the GPS
                    mRequestActivateGpsMessagehandler.sendEmptyMessage(0);

				} catch (SecurityException e) {
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				try {
					locationManager.removeUpdates(this);
					txtMessage.setVisibility(View.GONE);
				} catch (SecurityException e) {
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				try {
					locationManager.removeUpdates(this);
					txtMessage.setVisibility(View.GONE);
				} catch (SecurityException e) {
				}
			}
		};
 		
		// Register the listener with the Location Manager to receive location updates
		try {

            // Any earlier listener is removed first so that only one registration stays active
            // across retries.
            if (mLocationListener != null) {
                locationManager.removeUpdates(mLocationListener);
            }
            mLocationListener = locationListener;
            // A minimum time and distance of 0 ask for updates as soon as possible; the first one
            // ends the registration anyway.
            if (forceGpsProvider) {
                // Only GPS
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            } else {
                // Find using only network
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }

		} catch (SecurityException e) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// Removes the listener still registered if no callback has fired before the form is
		// destroyed.
		if (mLocationListener != null) {
			try {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
			} catch (SecurityException e) {
			}
			mLocationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mnuSatellite = menu.add(Menu.NONE, 1, 1, getString(R.string.showSatellite));
		mnuSatellite.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Toggles between the satellite and normal map types, and relabels the item to offer the
		// other type.
		if (item.getItemId() == mnuSatellite.getItemId()) {
			if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
				mnuSatellite.setTitle(getString(R.string.showSatellite));
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				mnuSatellite.setTitle(getString(R.string.showMappa));
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		} else if (item.getItemId() == android.R.id.home) {
			back();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setting a result, just like the home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		finish();
	}

	/**
	 * Joins the first two address lines with a space; for example "Main St 1" and "Springfield"
	 * give "Main St 1 Springfield". A null line is left out, and an exception returns whatever has
	 * been built so far.
	 */
	private String formatAddress(Address address) {

		String addressStr = "";

		try { 

            String value = address.getAddressLine(0);
            addressStr = "" + (value!=null ? value + " " : "");
            value = address.getAddressLine(1);
            addressStr += "" + (value==null ? "" : value);

        } catch (Exception e) {
		}

		return addressStr;
	}

	private void setAddressAndRequestConfirm(Marker marker) {
		
		LatLng position = marker.getPosition();

		Geocoder geocoder = new Geocoder(this);
		
		try {
			
			// Asks for at most one result; when the list is empty the marker keeps no title and
			// mMapAddress keeps its previous value.
			List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
			
			if(addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				
				mAddress = formatAddress(address); 

				// Latitude and longitude come from the geocoded Address, which can differ from the
				// exact point tapped.
				mMapAddress = new MapAddress(address.getCountryCode(),
						                     address.getCountryName(),
						                     address.getLocality(),
						                     address.getPostalCode(),
						                     address.getThoroughfare(), 
						                     address.getSubThoroughfare(), 
						                     address.getLatitude(), 
						                     address.getLongitude());
				
				// The title shown here is later read back in onInfoWindowClick as the returned
				// address string.
				marker.setTitle(mAddress);
				marker.showInfoWindow();
				
			}
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Forward-geocodes the search text to its first match; with no match, or on an IOException,
	 * the map is left unchanged.
	 */
	private void positionMap() {
		
		List<Address> addresses = null;
		
		Geocoder geocoder = new Geocoder(this);

		try {
			
			addresses = geocoder.getFromLocationName(txtSearch.getText().toString(), 1);
			
			if(addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				
				double currentLatitude = address.getLatitude();
				double currentLongitude = address.getLongitude();
				LatLng point = new LatLng(currentLatitude, currentLongitude);
				
				placeMarker(point);
			}
			
		} catch (IOException e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing first keeps a single marker on the map. The zoom never drops below 10, so a current
	 * zoom of 4 becomes 10 while 15 is kept, and the camera animates to the point.
	 */
	private void placeMarker(LatLng point) {
		
		mMap.clear();
		setAddressAndRequestConfirm(mMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
		
		float currentZoom = mMap.getCameraPosition().zoom;
		float minZoom = 10f;
		if (currentZoom < minZoom) {
			currentZoom = minZoom;
		}
		
		CameraPosition cameraPosition = new CameraPosition.Builder().target(point).zoom(currentZoom).build();
		
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		
	}
	
	@Override
	public void onMapClick(LatLng point) {
		placeMarker(point);
	}

	@Override
	protected boolean isAutoSyncForm() {
		// Disable auto sync
		return false;
	}

	/**
	 * Builds the result from the tapped marker's title and the last resolved mMapAddress, then
	 * closes the form with RESULT_OK.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		// Get the selected address as json string for the selected address fields
		String mAddressFieldValuesJsonStr = "";
		try {
			if (mMapAddress != null) {
				final Gson gson = new Gson();
				mAddressFieldValuesJsonStr = gson.toJson(mMapAddress, MapAddress.class);
			}
		} catch (Exception e) {
			// Do nothing
		}

		// Create extras
		Bundle bundle = new Bundle();
		bundle.putString(KEY_EXTRA_MAPS_ADDRESS_VALUE, marker.getTitle());
		bundle.putString(KEY_EXTRA_MAPS_ADDRESS_FIELDS_VALUES, mAddressFieldValuesJsonStr);

		// Create result intent
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);

		// Exit form with selected address
		setResult(Activity.RESULT_OK, resultIntent);
		finish();

	}

}
