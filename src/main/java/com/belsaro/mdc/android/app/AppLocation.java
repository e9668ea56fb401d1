/*
 * Singleton that controls the background location tracking service and fetches a one-off current
 * position. startLocationTracker and stopLocationTracker send START and STOP intents to
 * LocationService. mStarted holds back a second start until a stop succeeds. getCurrentLocation
 * races a fresh fused-provider update, a recent enough last known position and a timeout. An
 * AtomicReference lets the first location through, and a location from either source cancels the
 * timeout and the pending updates. Helpers check provider state, list enabled providers and ask
 * the user, through a dialog, to open the system location settings.
 */
package com.belsaro.mdc.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.advancedfeatures.location.LocationService;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AppLocation {

    // *********************************************************************************
    // Provider
    // - GPS_PROVIDER
    //   Provider that obtains location using GPS.
    // - NETWORK_PROVIDER
    //   Provider that obtains location using Cell ID or Wi-Fi access points.
    // *********************************************************************************
    public static final String GPS_PROVIDER             = LocationManager.GPS_PROVIDER;
    public static final String NETWORK_PROVIDER         = LocationManager.NETWORK_PROVIDER;
    /**
     * The empty value means any provider: isDeviceLocationEnabled then accepts either GPS or
     * network being on.
     */
    public static final String NOT_SPECIFIED_PROVIDER   = "";

    // *********************************************************************************
    // Criteria
    // * ACCURACY_FINE
    //   Fine location accuracy.
    // * ACCURACY_COARSE
    //   Coarse location accuracy.
    // *********************************************************************************
    public static final int CRITERIA_ACCURACY_FINE      = Criteria.ACCURACY_FINE;
    /**
     * getCurrentLocation compares the requested level against these; only FINE raises the fused
     * request to high accuracy.
     */
    public static final int CRITERIA_ACCURACY_COARSE    = Criteria.ACCURACY_COARSE;

    /**
     * Created lazily on the first getInstance call; the tracker flag lives in this one instance.
     */
    private static AppLocation me;

    /**
     * The flag for the location tracking service
     */
    private boolean mStarted;

    private AppLocation() {
        super();
        mStarted = false;
    }

    public static AppLocation getInstance() {
        if (me==null) {
            me = new AppLocation();
        }
        return me;
    }

    public boolean isLocationTrackerRunning() {
        return mStarted;
    }

    // ****************************************************************************************
    // Advanced features
    // ****************************************************************************************
    public boolean isLocationTrackerEnabled() {
        // Tracking counts as enabled only when the configured location type equals 2.
        return (LocationParams.getInstance().getType() ==  2);
    }

    public void startLocationTracker() {
        // Start the tracking service
        Logger.d("AppLocation.startLocationTracker");
        startService();
    }

    public void stopLocationTracker() {
        // Stop the tracking service
        Logger.d("AppLocation.stopLocationTracker");
        stopService();
    }

    private void startService() {
        Logger.d("AppLocation.startService");
        // mStarted is set only when startService did not throw. Further starts are then skipped
        // until stopLocationTracker clears the flag.
        if (mStarted) {
            Logger.d("AppLocation.startService already started");
            return;
        }
        try {
            // Start the service
            App.getInstance().startService(getServiceIntent("START"));
            mStarted = true;
        } catch (Exception ex) {
            Logger.d("AppLocation.startService error: " + ex.getMessage());
        }
    }

    private void stopService() {
        Logger.d("AppLocation.stopService");
        try {
            // Stop the service
            App.getInstance().stopService(getServiceIntent("STOP"));
            // Cleared only when stopService did not throw, so after a failed stop further starts
            // are still skipped.
            mStarted = false;
        } catch (Exception ex) {
            Logger.d("AppLocation.stopService error: " + ex.getMessage());
        }
    }

    private Intent getServiceIntent(String pAction) {
        // Explicit intent aimed at LocationService, carrying START or STOP as its action.
        Intent serviceIntent = new Intent(App.getInstance(), LocationService.class);
        serviceIntent.setAction(pAction);
        return serviceIntent;
    }

    // ****************************************************************************************
    // Get Current location
    // ****************************************************************************************
    public interface LastLocationCallBack {
        void onLocationAvailable(LocationData currentLocation);
        /**
         * requestTimedOut is true only from the timeout runnable; a missing permission or an
         * exception during setup passes false.
         */
        void onLocationNotAvailable(boolean requestTimedOut);
    }

    private LocationData toLocationData(Location loc) {

        // The provider name is kept both raw and inside the key "LocationType=" + provider, for
        // example "LocationType=gps".
        String locationProvider = loc.getProvider();
        String locParamsWSKey = "LocationType" + "=" + locationProvider;

        // Location records
        double accuracy  = loc.getAccuracy();
        double latitude  = loc.getLatitude();
        double longitude = loc.getLongitude();
        double altitude  = loc.getAltitude();
        double speed     = loc.getSpeed();
        long   dbtime = 0L;

        if (loc != null) {
            dbtime = loc.getTime();
        } else {
            dbtime = System.currentTimeMillis();
        }

        // The fix time, position, altitude and speed are copied from the Location, and its
        // accuracy is passed for both accuracy arguments.
        LocationData resData = new LocationData(dbtime, latitude, longitude, altitude,
                speed, false, accuracy, accuracy,
                locParamsWSKey, null, locationProvider);
        return resData;
    }

    public void getCurrentLocation(Context ctx, int lastLocationAccuracyLevelType, int timeoutSec, LastLocationCallBack callBack) {
        try {
            // ==========================================================================================================================================
            // Criteria Accuracy selection:
            // the fused location provider takes no criteria, so the requested
            // accuracy is mapped to a request priority
            // ==========================================================================================================================================
            int locationProviderType = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            // Any other value, including coarse, keeps balanced power accuracy.
            if (lastLocationAccuracyLevelType == CRITERIA_ACCURACY_FINE) {
                locationProviderType = LocationRequest.PRIORITY_HIGH_ACCURACY;
            }

            // ==========================================================================================================================================
            // Fused location client (requires location permissions)
            // ==========================================================================================================================================
            long elapsedTime = System.currentTimeMillis();
            // elapsedTime, taken just above, is the wall-clock reference against which
            // onLastLocation checks the last known position's age.
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
            // Without either permission the method reports onLocationNotAvailable(false) and returns.
            if (App.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && App.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (callBack != null) {
                    callBack.onLocationNotAvailable(false);
                }
                return;
            }

            // ==========================================================================================================================================
            // Request a new position, limited by a timeout
            // ==========================================================================================================================================
            final AtomicReference<LocationData> currentLocation = new AtomicReference<>();
            // Holds the posted timeout runnable; both success paths clear its queue to cancel that
            // timeout.
            final MdcHandler currentLocationTimeoutHandler = new MdcHandler();
            final LocationCallback mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    for (Location newLocation : locationResult.getLocations()) {
                        // Keep only the first location received
                        if (!currentLocation.compareAndSet(null, toLocationData(newLocation))) {
                            continue;
                        }
                        // Notify, then remove the pending timeout and the updates
                        if (callBack != null) {
                            callBack.onLocationAvailable (currentLocation.get());
                        }
                        currentLocationTimeoutHandler.removeCallbacksAndMessages(null);
                        // Stops further callbacks; the request was already limited to a single
                        // update.
                        fusedLocationClient.removeLocationUpdates(this);
                        break;
                    }
                }
            };

            // ===============================================================
            // 1) Pending request handler
            // ===============================================================
            Runnable removeCurrentLocationRequest = () -> {
                // Runs after timeoutSec seconds, so 30 gives a 30000 ms delay. Updates are stopped
                // either way, but failure is reported only if no location was stored.
                fusedLocationClient.removeLocationUpdates(mLocationCallback);
                if (currentLocation.get() == null && callBack != null) {
                    callBack.onLocationNotAvailable(true);
                }
            };

            // ===============================================================
            // 2) Location request
            // ===============================================================
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(locationProviderType);
            // One update with zero intervals asks the fused provider for a single fix as soon as
            // possible.
            locationRequest.setNumUpdates(1);
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);

            // Stop searching at timeout
            currentLocationTimeoutHandler.postDelayed(removeCurrentLocationRequest, timeoutSec * 1000);

            // ===============================================================
            // 3) Start request
            // ===============================================================
            fusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);

            // Maximum age of the last known position, read in seconds and turned into
            // milliseconds; the default 86400 gives 86,400,000 ms, one day.
            long lastPositionValidSec = AppParams.getInstance().getIntValue("loclastpositionvalidsec", 86400) * 1000;
            // Asked for after the live request starts; the last known position competes with the
            // live update, and whichever stores a location first wins.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> onLastLocation(elapsedTime, lastPositionValidSec, currentLocationTimeoutHandler,
                                                                                                fusedLocationClient, mLocationCallback, currentLocation,
                                                                                                callBack, location));

        } catch (Exception ex) {
            // Any exception during setup is reported as not available, with requestTimedOut false.
            Logger.e(ex);
            if (callBack != null) {
                callBack.onLocationNotAvailable(false);
            }
        }
    }

    /**
     * Accepts the last known position only if its timestamp lies within lastPositionValidSec
     * milliseconds of currentTime in either direction; a fix 2 hours old is accepted under the
     * one-day default. An accepted position cancels the timeout and live updates even when a live
     * update was already stored; compareAndSet then fails and nothing more is reported. A null or
     * older position changes nothing, and the live request and timeout go on.
     */
    public void onLastLocation(long currentTime, long lastPositionValidSec, MdcHandler currentLocationTimeoutHandler, FusedLocationProviderClient fusedLocationClient, LocationCallback mLocationCallback, AtomicReference<LocationData> currentLocation, LastLocationCallBack callBack, Location location) {
        // checking time of position
        if (location != null && Math.abs(location.getTime() - currentTime) <= lastPositionValidSec) {
            // Remove pending timeout and location updates
            currentLocationTimeoutHandler.removeCallbacksAndMessages(null);
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
            if (currentLocation.compareAndSet(null, toLocationData(location))) {
                // A recent last known position is used as current location
                if (callBack != null) {
                    callBack.onLocationAvailable (currentLocation.get());
                }
            }
        }
    }

    // ****************************************************************************************
    // Utility methods
    // ****************************************************************************************
    public boolean isDeviceLocationEnabled(String pLocationProvider) {
        // Both providers are queried up front, even though only the one asked for may decide the
        // result.
        LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled  = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Check if it is required a specific Provider (defined by user)
        if (pLocationProvider.equals(GPS_PROVIDER)) {
            return isGPSEnabled;

        } else if (pLocationProvider.equals(NETWORK_PROVIDER)) {
            return isNetworkEnabled;

        } else if (pLocationProvider.equals(NOT_SPECIFIED_PROVIDER)) {
            return ( isGPSEnabled || isNetworkEnabled );
        }
        // No more valid cases
        return false;
    }

    public List<String> getEnabledLocationProvider() {
        List<String> providers = null;
        try {
            LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers; on any exception null is returned,
            // so callers must handle null as well as an empty list.
            providers = lm.getProviders(true);
        } catch (Exception ex) {
        }
        return providers;
    }

    public void showMessageDeviceLocationSettings(Activity activity, FrmModel.DialogCallback dr) {
        try {
            MainThreadUtil.runOnMainThread(() -> {
                AppGuiCustomization mAppGUI = AppGuiCustomization.getInstance();
                CustomDialogBuilder builder = new CustomDialogBuilder(activity);
                builder.setAccentColor(mAppGUI.getAccentColor());
                builder.setTitle(mAppGUI.getActionBarTitle());
                builder.setContent(activity.getResources().getString(R.string.msgAskToShowDeviceLocationSettings));
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getResources().getString(com.belsaro.mupdf.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String param = "";
                        dialog.dismiss();
                        // The settings screen is opened before the caller's positive callback
                        // runs, and that callback gets an empty string.
                        AppLocation.this.showDeviceLocationSettings(activity);
                        if (dr != null) { dr.onPositiveButton(param); }
                    }
                });
                builder.setNegativeButton(activity.getResources().getString(com.belsaro.mupdf.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AppParams params = AppParams.getInstance();
                        dialog.dismiss();
                        // Choosing no opens no settings; only the caller's negative callback runs.
                        if (dr != null) { dr.onNegativeButton(); }
                    }
                });
                builder.show();
            });
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    public void showDeviceLocationSettings(Activity activity) {
        try {
            // Opens the system location source settings screen; if starting it fails, the
            // exception is only printed.
            activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
