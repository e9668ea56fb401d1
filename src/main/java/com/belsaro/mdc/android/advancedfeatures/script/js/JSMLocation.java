/*
 * Gives page JavaScript access to device location. A one-shot request reports a reverse-geocoded
 * address with coordinates, or a timeout, as a JSM event tagged with the caller's idRef. The
 * one-shot path first requests ACCESS_FINE_LOCATION and reports a denial with the same timeout
 * event. Other methods query location state and enabled providers, and start or stop the location
 * tracker.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventID;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.LocationData;

import java.util.List;
import java.util.Locale;

public class JSMLocation extends AJSM {

    public static final String getName() {
        return "JSMLocation";
    }

    // ----------------------------- Costants section ----------------------------- //

    private static final int HIGH_ACCURANCY = -1;
    /**
     * Script-side accuracy codes. Only HIGH_ACCURANCY is tested, so every other value,
     * LOW_ACCURANCY included, selects low accuracy.
     */
    private static final int LOW_ACCURANCY = -2;

    // ------------------------------- Cotr ---------------------------------- //

    public JSMLocation(FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(frmMdcApp, jsmEventListener);
    }

    // ----------------------------- Private methods ----------------------------- //

    private String getAddress(@NonNull LocationData locationData) {
        // Uses the first reverse-geocoding match in the device locale. A geocoder exception or no
        // match falls back to raw coordinates, for example "Lat. 45.1 Lng. 9.2".
        Geocoder geocoder = new Geocoder(getFrmMdcApp(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(locationData.getLatitude(), locationData.getLongitude(), 1); // get the found Address Objects
        } catch(Exception e) {
            Logger.e(e);
        }
        String addressStr = "";
        if(addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            if (address.getMaxAddressLineIndex() >= 0) { // If any address line present than only,  check with max available address lines by getMaxAddressLineIndex()
                addressStr = address.getAddressLine(0); // Get just a single address line
            }
            // Line, locality and country name are joined with commas. A null locality or country
            // is concatenated as the text null, and a missing address line leaves the result
            // starting with ", ".
            addressStr = addressStr + ", " + address.getLocality() + ", " + address.getCountryName();
        } else {
            addressStr = String.format("Lat. " + locationData.getLatitude() + " Lng. " + locationData.getLongitude());
        }
        return addressStr;
    }

    // --------------------------------- JSM methods ----------------------------------- //

    @JavascriptInterface
    public void getLocation(final int idRef, final int accuracy, final int timeoutSec) {
        getFrmMdcApp().getPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, new FrmModel.RequestPermessionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // 1: high accuracy, 2: low accuracy
                int rangeUsed = (accuracy == HIGH_ACCURANCY ? 1 : 2);
                // Accuracy is mapped to range 1 for high and 2 otherwise, and timeoutSec is passed
                // on unchanged.
                AppLocation.getInstance().getCurrentLocation(getFrmMdcApp(), rangeUsed, timeoutSec, new AppLocation.LastLocationCallBack() {
                    @Override
                    public void onLocationNotAvailable(boolean isInFallbackMode) {
                        // An unavailable location fires the timeout event whether or not fallback
                        // mode was used.
                        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_ON_TIMEOUT, null, idRef);
                    }

                    @Override
                    public void onLocationAvailable(LocationData locationData) {
                        // Reverse geocoding is a blocking lookup and runs before the event fires,
                        // so its duration delays the location result.
                        String address = getAddress(locationData);
                        double lat = locationData.getLatitude();
                        double lng = locationData.getLongitude();
                        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_ON_LOCATION, null, idRef, address, lat, lng);
                    }
                });
            }

            @Override
            public void onPermissionDenied(int requestCode) {
                fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_ON_TIMEOUT, null, idRef);
            }
        });
    }

    @JavascriptInterface
    public boolean isDeviceLocationEnabled() {
        return AppLocation.getInstance().isDeviceLocationEnabled("");
    }

    @JavascriptInterface
    public String getEnabledLocationProvider() {
        // Returns the enabled providers as a JSON array string, or an empty string when the list
        // is null.
        String jsonLocationProviderList = "";
        List<String> locationProviderList = AppLocation.getInstance().getEnabledLocationProvider();
        if(locationProviderList != null){
            jsonLocationProviderList = new GsonBuilder().setPrettyPrinting().create().toJson(locationProviderList);
        }
        return jsonLocationProviderList;
    }

    @JavascriptInterface
    public void showMessageDeviceLocationSettings() {
        // Only fires an event. The event listener decides how the settings are shown.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_SHOW_DEVICE_LOCATION_SETTINGS, null);
    }

    @JavascriptInterface
    public boolean isLocationTrackerRunning() {
        return AppLocation.getInstance().isLocationTrackerRunning();
    }

    @JavascriptInterface
    public void startLocationTracker() {
        LocationParams.getInstance().setType(2);
        AppLocation.getInstance().startLocationTracker();
    }

    @JavascriptInterface
    public void stopLocationTracker() {
        LocationParams.getInstance().setType(0);
        AppLocation.getInstance().stopLocationTracker();
    }
}
