/*
 * Runs a started, unbound Android service that tracks the device position through the fused
 * location provider and queues qualifying fixes in a shared location store, while a separate
 * background thread periodically uploads that store to the server and clears it after a successful
 * upload. A START intent rereads configuration and puts the service in the foreground with a
 * notification. Only when the configured type is 2 does it also start the location request and the
 * sync thread. A STOP intent stops the service, and onDestroy tears down the notification,
 * tracker, sync thread and wake lock. Location callbacks arrive on a dedicated handler thread,
 * where processLocation filters fixes by accuracy, elapsed time and distance from the last written
 * fix before writing a record and refreshing the notification.
 */
package com.belsaro.mdc.android.advancedfeatures.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;
import com.belsaro.mdc.android.advancedfeatures.location.store.LocationStore;
import com.belsaro.mdc.android.advancedfeatures.location.sync.SimpleSyncLocationClientListener;
import com.belsaro.mdc.android.advancedfeatures.location.sync.SyncLocationClient;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.firebase.FrBaseTopics;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.notification.MdcNotificationManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationService extends Service {

	private static final boolean DEBUG = false;
	private static final String TAG = "LOCATION";	
	
	public static final String INTENT_ACTION_START = "START";
	public static final String INTENT_ACTION_STOP  = "STOP";
	
	private static final int NOTIFICATION_ID = 32492;
	
	/**
	 * Requested update cadence for the location request; the provider may deliver results as often
	 * as FASTEST_INTERVAL allows.
	 */
	private static final long UPDATE_INTERVAL = 10000; //10 sec
	private static final long FASTEST_INTERVAL = 2000; // 2 sec
	/**
	 * Two minutes in milliseconds (120000), used as the timed wake lock duration on API levels
	 * above 10.
	 */
	private static final int  WAKE_LOCK_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(2);

	private static final boolean USE_MESSAGE_TOPIC = true;
	
	/**
	 * Static so isRunning can be queried without a service reference; set in onCreate and cleared
	 * at the very end of onDestroy.
	 */
	private static AtomicBoolean mIsRunning = new AtomicBoolean(false);
	/**
	 * Never changed in this class; its value is copied into every LocationData record.
	 */
	private boolean hideGpsRecords = false;
	
	private int mLocationMode;
	private String mServerUrl;
	private String mServerArea;
	private String mServerUser;
	private String mServerPwd;
	private long mSyncIntervalMillis;
	/**
	 * Fixes whose reported accuracy radius exceeds this value are dropped before any other check.
	 */
	private int mMinAccuracyMeters;
	/**
	 * Minimum seconds between two write checks, measured from mLastSavedLocationMillis.
	 */
	private int mIntervalSec;
	private int mLocationType;
	/**
	 * Minimum metres a new fix must lie from mLastSavedLocation to be written; not applied to the
	 * first fix after the tracker starts, when no reference exists.
	 */
	private int mMinDistanceToSaveRecord;

	private HandlerThread mLocationHandlerThread = null;
	private LocationSyncThread mLocationSyncThread = null;

	// Last saved location
	private Location mLastSavedLocation = null;
	/**
	 * Time of the last write check, not only of the last write: processLocation updates it even
	 * when the distance check skips the write, so it gates the interval between checks.
	 */
	private long mLastSavedLocationMillis = 0;
	
	// Location API
	private FusedLocationProviderClient mFusedLocationProvider = null;
	private LocationCallback mLocationCallback = null;
	
	// wakelock
	private PowerManager.WakeLock mWakeLock;

	

	/**
	 * ########### LIFE CIRCLE ############
	 */

	/**
	 * Is running flag
	 */
	public static boolean isRunning() {
		return mIsRunning.get();
	}
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before config and wake lock setup, so isRunning reports true as soon as the service
		// exists, even if readConfigParams fails.
		mIsRunning.set(true);

		// Read config params
		readConfigParams();

		// Init wakelock
		PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may be off; it is acquired
		// only around each store write in writePosition.
		mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	/**
	 * onDestroy - stop service
	 */
	@Override
	public void onDestroy() {
		// Teardown order: the notification first, then location updates and the handler thread,
		// then the sync thread is signalled to stop, and finally any held wake lock is released.
		cancelNotification();
		stopLocationTracker();
		stopLocationSyncThread();
		releaseWakelock();
		
		Logger.d(TAG, "LocationService.onDestroy");
		super.onDestroy();
		// Cleared after super.onDestroy, so isRunning stays true until teardown has finished.
		mIsRunning.set(false);
	}
	
	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; callers control it through START and STOP
		// intents.
		return null;
	}
	
	/**
	 * onStartCommand
	 */	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "LocationService.onStartCommand intent[" + intent + "]");
		
		// The system can redeliver a null intent when it restarts a sticky service; in that case
		// nothing is started and the sticky result is returned again.
		if (intent != null) {
			
			if (intent.getAction() != null) {
				
				// Repeated STARTs are allowed: each one rereads config and shows a fresh
				// foreground notification. Both start methods first stop whatever a previous START
				// left running.
				if (intent.getAction().equals(INTENT_ACTION_START)) {
					
					//########################
					//####### Start service 
					//########################
					
					// Read the config params
					readConfigParams();
					
					// Notify user
					startForeground(NOTIFICATION_ID, createOrUpdateNotification().getNotification());

					
					// For any other type, the service stays in the foreground with its
					// notification but neither requests locations nor syncs.
					if (mLocationType == 2) {
						
						// Start gps
						startLocationTracker();
						
						// Start sync thread
						startLocationSyncThread();
					}
				}
				else {
					// Any action other than START or STOP is ignored.
					if (intent.getAction().equals(INTENT_ACTION_STOP)) {
						
						//########################
						//####### Stop service 
						//########################
						stopSelf();
					}
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Read config params
	 */
	private void readConfigParams() {
		Logger.d(TAG, "LocationService.readConfigParams");
		// On any exception, such as a failing user params lookup, the fields keep their previous
		// values, or their defaults (zero and null) on the first call; the error is only logged.
		try {

			// Read user params
			AppLogin.UserParams param = AppLogin.getInstance().getUserParams();
			// The gpstracker query is appended to the base server URL, so a base ending in /sync
			// becomes /sync?gpstracker.
			mServerUrl  = param.getServerUrl() + "?gpstracker";
			mServerArea = param.getServerArea();
			mServerUser = param.getUser();
			mServerPwd  = param.getPassword();
			
			// READ LOCATION PARAMS
			LocationParams locationParam = LocationParams.getInstance();
			mMinDistanceToSaveRecord     = locationParam.getMinDistanceToSaveRecordMeters();
			mMinAccuracyMeters 		     = locationParam.getAccurancyMeters();
			mLocationMode 	  		     = locationParam.getMode();
			mSyncIntervalMillis 	     = locationParam.getSyncIntervalMillis();
			mIntervalSec       		     = locationParam.getIntervalSec();
			mLocationType                = locationParam.getType();
						
			Logger.d(TAG,  "\nLocationService.readConfigParams: params\n"
					  + "\t\tServerUrl:            "+ mServerUrl + "\n"
					  + "\t\tServerArea:           "+ mServerArea + "\n" 
					  + "\t\tServerUser:           "+ mServerUser + "\n" 
					  + "\t\tServerPwd:            "+ "****" + "\n"
					  + "\t\tMinAccuracyMeters:    " + mMinAccuracyMeters + "\n"
					  + "\t\tIntervalSec:          " + mIntervalSec + "\n"
					  + "\t\tLocationMode:         " + mLocationMode
					  );
			
			Logger.d(TAG, "LocationService.readConfigParams param readed");
		}
		catch(Exception ex) { 
			Logger.e(ex);
		}
	}
	
	/**
	 * Aquire wakelock
	 */
	private void aquireWakelock() {
		if (mWakeLock != null) {
			// On API 10 and below the lock has no timeout; newer levels use the two-minute
			// timeout, after which the system releases it on its own.
			if (Build.VERSION.SDK_INT <= 10) {
				mWakeLock.acquire();
			}
			else
			{
				mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
			}
		}
	}
	
	
	/**
	 * Release wakelock
	 */
	private void releaseWakelock() {
		// Checking isHeld means a call when nothing is held, as onDestroy may make, does nothing
		// instead of throwing an under-locked exception.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

	}

	/**
	 * ################ LOCATION TRACKER ####################
	 */
	
	/**
	 * Start location tracker
	 */
	private void startLocationTracker() {
	
		// Init
		mLastSavedLocation = null; 	
		// Resetting these makes the first fix after start pass both checks. The interval is
		// measured from time zero, so it equals the whole epoch age, and with no reference fix the
		// distance is not calculated.
		mLastSavedLocationMillis = 0;
	
		// Any exception here stops the whole service. A denied permission is not an exception: it
		// just leaves tracking off, while onStartCommand still starts the sync thread afterwards.
		try {
			
			// Stop a tracker left from a previous START
			stopLocationTracker();

			// Reuest settings
			LocationRequest mLocationRequest;
			mLocationRequest = LocationRequest.create();
			
			// Mode 101 selects high-accuracy priority; every other mode value selects balanced
			// power accuracy.
			if (mLocationMode == 101) {
				mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			} else {
				mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			}
			
			mLocationRequest.setInterval(UPDATE_INTERVAL);
			// Setting the max wait equal to the interval means results are not batched for longer
			// than one interval.
			mLocationRequest.setMaxWaitTime(UPDATE_INTERVAL);
			mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
			
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(mLocationRequest);
			LocationSettingsRequest locationSettingsRequest = builder.build();
			SettingsClient settingsClient = LocationServices.getSettingsClient(this);
			// The task returned by the settings check is not observed, so unmet settings neither
			// block nor abort the request that follows.
			settingsClient.checkLocationSettings(locationSettingsRequest);

			// Check permission
			if ( App.checkSelfPermission( this , new String [] {
					Manifest.permission.ACCESS_FINE_LOCATION, 
					Manifest.permission.ACCESS_COARSE_LOCATION}) == PackageManager.PERMISSION_GRANTED ) {

				// Get position provider
				mFusedLocationProvider = LocationServices.getFusedLocationProviderClient(this);
				
				// Create location listener
				mLocationCallback = new LocationCallback(){
				    @Override
				    public void onLocationResult(LocationResult locationResult) {
				    	// Only the most recent fix of each result batch is processed; earlier
				    	// fixes in the same result are dropped.
				    	Location lastLocation = locationResult.getLastLocation();
				    	processLocation(lastLocation);
				    }
				};
				
				// Create thread
				mLocationHandlerThread = new HandlerThread("locationHandlerThread");
				// Results are delivered on this thread's looper, so processLocation, notification
				// updates and geocoding all run off the main thread.
				mLocationHandlerThread.start();
				
				// Start
				mFusedLocationProvider.requestLocationUpdates(mLocationRequest, mLocationCallback, mLocationHandlerThread.getLooper());

				
				// Paired with the unsubscribe in stopLocationTracker, which uses the same topic
				// name.
				if (USE_MESSAGE_TOPIC) {
					
					//####################################
					//USE TOPIC FOR SEND GPS FROM FIREBASE
					//####################################
					FrBaseTopics.getInstance().subscribeToTopic("mdcLocationTracker-30");
				}
			}
							
		} catch(Exception ex) {
			stopSelf();
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Stop location tracker
	 */
	private void stopLocationTracker() {
	
		// Remove listener
		if (mFusedLocationProvider != null && mLocationCallback != null) {
			// This method runs on every start as well as on destroy, so each step tolerates having
			// nothing to stop.
			mFusedLocationProvider.removeLocationUpdates(mLocationCallback);
		}
		
		// Stop handlerThread
		if (mLocationHandlerThread != null) {
			if (Build.VERSION.SDK_INT >= 18) {
				// From API 18, quitSafely lets messages that are already due, such as a pending
				// location result, run before the looper exits; older levels use quit, which drops
				// them.
				mLocationHandlerThread.quitSafely();
			}
			else
			{
				mLocationHandlerThread.quit();
			}
			mLocationHandlerThread = null;
		}

		// The unsubscribe happens even when no subscription was made, for example on the first
		// start or when permission was denied.
		if (USE_MESSAGE_TOPIC) {
			
			//####################################
			//UNSUSCRIBE FROM TOPIC
			//####################################
			FrBaseTopics.getInstance().unsubscribeFromTopic("mdcLocationTracker-30");
		}

		// Reset field
		mLastSavedLocation = null; 	
		mLastSavedLocationMillis = 0;		
	}

	
	/**
	 * ################ LOCATION TRACKER SYNC ####################
	 */

	
	/**
	 * Start sync thread
	 */ 
	private void startLocationSyncThread() {
		// Any previous sync thread is signalled to stop before a new one takes its place, so only
		// the newest keeps looping.
		stopLocationSyncThread();
		// The thread receives the config values as read at this START; later config changes take
		// effect only with another START.
		mLocationSyncThread = new LocationSyncThread(this, mSyncIntervalMillis, mServerUrl, mServerArea, mServerUser, mServerPwd );
		mLocationSyncThread.start();
	}
	
	
	/**
	 * Stop data sync thread
	 */
	private void stopLocationSyncThread() {
		if (mLocationSyncThread != null) {
			// Only signals the thread and does not wait for it, so an upload already in progress
			// may still complete.
			mLocationSyncThread.stopLocationSync();
		}
	}

	/**
	 * ################ LOCATION TRACKER SYNC THREAD ####################
	 */
	
	private static class LocationSyncThread extends Thread {
		/**
		 * Polling period: the thread checks every five seconds whether a sync is due, so an upload
		 * starts up to five seconds after the interval elapses.
		 */
		private static final long THREAD_SLEEP = TimeUnit.SECONDS.toMillis(5);

		/**
		 * Declared volatile so that the false value written by stopLocationSync on another thread
		 * is seen by run.
		 */
		private volatile boolean mIsAlive = true;

		private Context mContext;
		private long mSyncDataIntervalMillis;
		/**
		 * A value of zero makes the first check due at once, because the elapsed time then equals
		 * the current epoch time.
		 */
		private long mLastStartSyncMillis = 0;
		private String mServerUrl;
		private String mServerArea;
		private String mServerUser;
		private String mServerPwd;
		/**
		 * True from the start of an upload until the listener reports its end, which prevents
		 * uploads from overlapping.
		 */
		private boolean mNowSync = false;

	
		public LocationSyncThread(Context context, long syncMillis, String serverUrl, String serverArea, String serverUser, String serverPwd) {
			mContext = context;
			mSyncDataIntervalMillis = syncMillis;
			mServerUrl = serverUrl;
			mServerArea = serverArea;
			mServerUser = serverUser;
			mServerPwd = serverPwd;
		}

		/**
		 * Thread start
		 */
		@Override
		public void run() {
			
			Logger.d(TAG, "LocationService.LocationSyncThread.run");
			// Each pass sleeps first, so the earliest sync comes five seconds after the thread
			// starts.
			while(mIsAlive) {
				
				// sleep
				try { 
					Logger.d(TAG, "LocationService.LocationSyncThread.run sleeping: " + THREAD_SLEEP);
					// An interrupt from stopLocationSync ends the sleep early; the exception is
					// swallowed and the flag check below then ends the pass.
					Thread.sleep(THREAD_SLEEP);
				}
				catch(Exception ex)
				{
					
				}
				Logger.d(TAG, "LocationService.LocationSyncThread.run sleep finish");

				// The flag is checked again after the sleep because a stop may have arrived during
				// it.
				if (!mIsAlive || mNowSync) {
					Logger.d(TAG, "LocationService.LocationSyncThread.run isAlive: " + mIsAlive  + ", isSyncNow: " + mNowSync);
					continue;
				}
				
				// Check last sync millis
				long currentTimeMillis = System.currentTimeMillis();
				long deltaTime = currentTimeMillis - mLastStartSyncMillis;
								
				// Example: with a 60000 ms interval and the last sync started at 100000, a check
				// at 155000 gives a delta of 55000 and waits; a check at 160000 or later syncs.
				if (deltaTime >= mSyncDataIntervalMillis) {
					Logger.d(TAG, "LocationService.LocationSyncThread.run start sync");
					sync();	
				}
				else {
					Logger.d(TAG, "LocationService.LocationSyncThread.run waiting sync, elapsed millis from last sync: " + deltaTime + ", interval sync millis: " + mSyncDataIntervalMillis);
					continue;
				}
			}
			Logger.d(TAG, "LocationService.LocationSyncThread.run stopped");
		}

		/**
		 * Stop sync
		 */
		public void stopLocationSync() {
			// The flag is cleared before the interrupt, so the woken thread sees false and leaves
			// the loop.
			mIsAlive = false;
			try { interrupt(); } catch(Exception ex) {}
		}

		/**
		 * Check available network
		 */
		private boolean checkNetworkConnection() {
			boolean network = false;
			try {
				ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);					
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// A network that is still connecting also counts as available. A missing
				// ConnectivityManager or any other error falls through as no network.
				network = networkInfo != null && networkInfo.isConnectedOrConnecting();
			}
			catch(Exception ex) {
				Logger.e(ex);
			}
			Logger.d(TAG, "LocationService.LocationSyncThread.checkNetworkConnection network: " + network);
			return network;
		}

		/**
		 * Start sync
		 */
		private void sync() {

			// Check network
			boolean network = checkNetworkConnection();
			// Without a network mLastStartSyncMillis is unchanged, so the next five-second check
			// retries at once instead of waiting a full interval.
			if (network)
			{
				
				
				try {
					SyncLocationClient syncLocationClient = new SyncLocationClient(mContext, mServerUrl, mServerArea, mServerUser, mServerPwd );
					syncLocationClient.setSyncLocationClientListener(new SimpleSyncLocationClientListener(){
						@Override
						public void onSimpleSCLEndSync(boolean done) {
							// The store is cleared only after a successful upload; on failure the
							// records stay for the next attempt.
							if (done)
							{
								LocationStore.getInstance().clear();							
							}
							mNowSync = false;
							Logger.d(TAG, "LocationService.LocationSyncThread.sync End sync data (done: " + done + ")");
						
						}
					});
					
					// The flag and start time are set before sendLocationData, so a listener
					// called back during that call still resets the flag last. The interval counts
					// from the start of a sync, not from its end.
					mNowSync = true;
					
					// Store last sync
					mLastStartSyncMillis = System.currentTimeMillis();
					
					Logger.d(TAG, "LocationService.LocationSyncThread.sync Start sync");
					// Sync
					syncLocationClient.sendLocationData();
				}
				catch(Exception ex)
				{
					// The flag is reset when the client cannot be created or the send throws, so a
					// later poll can retry.
					mNowSync = false;
					Logger.e(ex);
				}
			}
			else
			{
				Logger.d(TAG, "LocationService.LocationSyncThread.sync Can't start sync, network unavailable");
			}
		}
	}

	
	/**
	 * #################### LOCATION EVENTS ########################
	 */
	

	/**
	 * Struttura per la memorizzazione della distanza
	 *
	 */
	private static class Distance
	{
		/**
		 * Pairs a distance in metres with whether it was computed, so a missing reference fix can
		 * be told apart from a real zero distance.
		 */
		private boolean calculated = false;
		private float distance     = 0;

		public Distance(boolean calculated, float distance)
		{
			this.calculated = calculated;
			this.distance   = distance;
		}

		public boolean isCalculated() {
			return calculated;
		}

		public float getDistance() {
			return distance;
		}

		public void setCalculated(boolean calculated) {
			this.calculated = calculated;
		}

		public void setDistance(float distance) {
			this.distance = distance;
		}
	}

	/**
	 * Get distace from currenct position to last saved position
	 * @param location current position
	 * @return the distance, flagged as not calculated when there is no last saved position
	 */
	private Distance getDistance(Location location)
	{
		// Starts as not calculated with zero metres, which is what the caller gets when there is
		// no reference fix or distanceTo throws.
		Distance distance = new Distance(false, 0);
		
		try
		{
			
			if (mLastSavedLocation != null)
			{
				distance.setDistance(mLastSavedLocation.distanceTo(location));
				distance.setCalculated(true);
			}
		}
		catch(Exception ex)
		{
			Logger.d(TAG, "LocationService.checkDistance error: " + ex.getMessage());
		}
		
		return distance;
	}
	
	
	/**
	 * Handle new location
	 * @param location new location
	 */
	private void processLocation(Location location) {
		Logger.d(TAG, "LocationService.processLocation location: " + location);
		
		// Null results are ignored without touching the timing or reference state.
		if (location == null) {
			return;
		}
		
		// read params
		double accurancyMeters = location.getAccuracy();
		double lat             = location.getLatitude();
		double lng             = location.getLongitude();
		double altitude        = location.getAltitude();
		double speed           = location.getSpeed();
		// The record time is when the fix is processed, not the fix's own timestamp.
		long time              = System.currentTimeMillis();
		String timeZone        = AppDateTime.getTimeZoneJSon();
	
		// Process only locations within the required accuracy
		if (accurancyMeters <= mMinAccuracyMeters) {
			
			// Create location data
			String locationInfo = "LocationType=" + location.getProvider();
			// For the first fix after start there is no reference, so the record carries a
			// distance of 0 and the minimum-distance rule does not block it.
			Distance distance = getDistance(location);

			LocationData loc = new LocationData
					(
							time, 
							timeZone, 
							lat, 
							lng, 
							altitude, 
							speed, 
							hideGpsRecords, 
							accurancyMeters,
							distance.getDistance(),
							locationInfo,
							null,
							location.getProvider()
					);

			// Only when tracking type is GPS
			if (mLocationType == 2) {
			
				// Check elapsed time from last write
				long passedSeconds = (System.currentTimeMillis() - mLastSavedLocationMillis) / 1000;
				
				// Example: with mIntervalSec 30 and a last check at 100000 ms, a fix at 125000 ms
				// gives 25 s and is ignored entirely, while one at 131000 ms gives 31 s and is
				// checked. Integer division truncates, so 29.9 s counts as 29.
				if (passedSeconds >= mIntervalSec) {
										
					// Save record
					if (!distance.isCalculated() || distance.getDistance() >= mMinDistanceToSaveRecord)
					{
												
						// writePosition catches store errors itself, so the reference fix and
						// check time below still advance even when storing failed.
						writePosition(loc);
						mLastSavedLocation = location;
						Logger.d(TAG, "LocationService.processLocation write");
					}
					else
					{
						// The reference stays the last written record, so the next distance is
						// measured from it.
						Logger.d(TAG, "LocationService.processLocation skip write " + distance + "(mindistance: " + mMinDistanceToSaveRecord + ")");
					}
					
					//Store last check time
					mLastSavedLocationMillis = System.currentTimeMillis();
					
					// Update notification
					createOrUpdateNotification();
				}
			}
		}
		else
		{
			Logger.d(TAG, "LocationService.processLocation skip to process location ac++uracy is: " + accurancyMeters + " meters " + "(minAccuracy: " + mMinAccuracyMeters + " meters)");
		}

	}

	/**
	 * Cancel notification
	 */
	private void cancelNotification() {
		MdcNotificationManager.getInstance().cancelNotification(this, NOTIFICATION_ID);
	}
	
	/**
	 * Mostra la notifica in foreground
	 */
	private MdcNotificationManager.MdcNotification createOrUpdateNotification() 
	{		
		// Show the address of the last saved location, otherwise its coordinates
		String notification = getString(R.string.msgFindingLocation);
		// Until a fix has been written, the notification shows the finding-location text.
		if (mLastSavedLocation != null)
		{
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			List<Address> addressList = null;
			
			try {
				// Asks for at most one address. This network lookup is skipped on the main thread,
				// where the coordinates are shown instead.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					addressList = geocoder.getFromLocation(mLastSavedLocation.getLatitude(), mLastSavedLocation.getLongitude(), 1);
				}
			}catch(Exception ex) {
				Logger.d(TAG, "LocationService.createOrUpdateNotification Geocoder service not available");
			}
			// An empty result, a null entry or a blank first address line all end up as an empty
			// string, which then falls back to the raw coordinates.
			if (addressList != null && addressList.size() > 0) {
				Address address = addressList.get(0);
				if (address != null)
				{
					notification = StringUtils.trim(address.getAddressLine(0));
				}
				else
				{				
					notification = "";
				}
			}
			else
			{
				notification = "";
			}

			if (notification.isEmpty()) {
				// Example: a fix at latitude 45.46 and longitude 9.19 is shown as "45.46, 9.19".
				notification = String.format(mLastSavedLocation.getLatitude() + ", " + mLastSavedLocation.getLongitude());
			}
		}
		
		// Create notification builder
		MdcNotificationManager.MdcNotificationBuilder notificationBuilder  = MdcNotificationManager.MdcNotificationBuilder.create
		(
				LocationService.this, 
				NOTIFICATION_ID,
				MdcNotificationManager.NotificationType.LOCATION_SERVICE
				);
		
		// Ongoing notification with the current position
		notificationBuilder.setSmallIcon(R.drawable.ic_location_tracker)
		.setContentTitle(getResources().getString(R.string.appName))
		.setContentText(notification)
		.setWhen(System.currentTimeMillis())
		.setOngoing(true);

		// Create notification
		MdcNotificationManager.MdcNotification n = notificationBuilder.build();
		
		// The notification is both shown and returned; onStartCommand passes the returned one to
		// startForeground under the same id.
		Logger.d(TAG, "LocationService.createOrUpdateNotification notification: " + notification);

		// update notification
		MdcNotificationManager.getInstance().showNotification(n);
		
		// Return notification
		return n;
	}
	
	/**
	 * Store position data
	 * @param location position data
	 */
	private void writePosition(LocationData location) {
		
		// Aquire wakelock
		aquireWakelock();
		
		// Store location
		try {
			// The wake lock spans only this store write, keeping the CPU awake for it even if the
			// device sleeps between location callbacks.
			LocationStore.getInstance().addLocation(location);
			Logger.d(TAG, "LocationService.writePosition location: " + location);
		}
		catch(Exception ex)
		{
			releaseWakelock();
			Logger.e(ex);
		}

		// Release walelock
		releaseWakelock();
		
	}
	
}
