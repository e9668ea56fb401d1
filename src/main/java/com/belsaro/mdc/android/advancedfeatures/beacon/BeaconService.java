/*
 * Runs an Android service that scans for beacons, keeps a live list of the beacons in range, and
 * turns sightings of one configured alarm beacon into a cancellable alarm. A START intent clears
 * old state, reads login and alarm-beacon settings, shows an ongoing foreground notification, and
 * starts a BeaconScanner. Each scanner callback first drops the alarm beacon, then writes the
 * reading into a time-stamped table. Once a second ComputeBeaconsThread ages that table into
 * MdcBeacon lists and posts a BeaconDiscoveredEvent on the EventBus when the set changes. The
 * alarm countdown sends the last known location to the server unless a CANCEL_ALARM intent
 * interrupts it first. Two static locks guard the data shared by the scanner, compute, countdown
 * and location threads.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.advancedfeatures.beacon.location.BestLocationProvider;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.LocationData;
import com.belsaro.mdc.android.advancedfeatures.beacon.sync.SyncBeaconAlarmClient;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.firebase.FrBaseTopics;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.model.eventbus.BeaconDiscoveredEvent;
import com.belsaro.mdc.android.model.eventbus.MessageTopicEvent;
import com.belsaro.mdc.android.notification.MdcNotificationManager;
import com.belsaro.mdc.android.notification.MdcNotificationManager.MdcNotification;
import com.belsaro.mdc.android.notification.MdcNotificationManager.MdcNotificationBuilder;
import com.belsaro.mdc.android.notification.MdcNotificationManager.NotificationType;

import belsaro.com.gulliverbeaconlibrary.Beacon;
import belsaro.com.gulliverbeaconlibrary.BeaconScanner;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Started as a sticky service through intents; bound clients in the same process reach the
 * instance through BeaconServiceBinder and can read the current beacon list.
 */
public class BeaconService extends Service {

    private static final String TAG = BeaconService.class.getSimpleName();


    // Remove this flags on Release Version
    private static final boolean DEBUG_BEACON = true;
    private static final boolean DEBUG_BEACON_DISCOVERING = true;

    // Notification identifiers
    private static final int MONITOR_NOTIFICATION_ID = 18672;
    /**
     * Differs from MONITOR_NOTIFICATION_ID, so the alarm countdown can be shown and cancelled
     * without replacing the foreground notification.
     */
    private static final int ALARM_NOTIFICATION_ID = 18675;


    //--------------------------------
    // USER SETTINGS
    private static final long BEACON_FOREGROUND_SCAN_PERIOD = 5000; // ms
    private static final long BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD = 5000; // ms


    private static final String MESSAGE_LAYOUT_IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"; // iBeacon



    private static final double LIMIT_MIN_BEACON_DISTANCE_TO_CHANGE = 0.5; // in meter
    private static final int LIMIT_BEACON_AGE = 5000; // in millis (tempo di validità di un beacon)
    /**
     * Public so callers can build the start intent; onStartCommand compares it against the trimmed
     * intent action.
     */
    public static final String INTENT_ACTION_START = "START";
    /**
     * Action carried by the cancel button's PendingIntent, which sends the intent back into
     * onStartCommand on this same service.
     */
    private static final String INTENT_ACTION_CANCEL_ALARM = "CANCEL_ALARM";
    //--------------------------------




    private ComputeBeaconsThread mComputeBeaconsThread = null;

    /**
     * Filled by readConfigParams and handed to SyncBeaconAlarmClient in sendAlarm; these stay null
     * until a START intent has been processed.
     */
    private String mServerUrl;
    private String mServerArea;
    private String mServerUser;
    private String mServerPwd;


    /**
     * The compute thread drops a table entry once it has not been refreshed for more than this
     * many millis; for example, a beacon last seen at t=4000 is removed on the first pass after
     * t=19000.
     */
    private long mMaxBeaconAge = 15000L; // max beacon age, in millis
    /**
     * A beacon whose distance moves by more than this between passes marks the list as changed;
     * for example, 2.0 m to 2.4 m is not reported, but 2.0 m to 2.6 m is.
     */
    private double mMinBeaconDistanceToChange = 0.5d; // in meter

    /*
     * Beacon pre allarme configantion
     */
    private boolean mAlarmMonitorBeaconEnabled = false;
    /**
     * Identity of the alarm beacon, read from BeaconParams: the UUID is compared ignoring case,
     * while major and minor are compared as ints.
     */
    private String mAlarmBeaconUuid = "";
    private int mAlarmBeaconMajor = 0;
    private int mAlarmBeaconMinor = 0;
    /**
     * Atomic because the scanner callback sets it and a separate reset thread clears it; while it
     * is true, further sightings raise no new alarm.
     */
    private AtomicBoolean mAlarmDiscoveredBeacon = new AtomicBoolean(false);
    /**
     * Holds the one pending reset thread; a new discovery interrupts it and replaces it.
     */
    private Thread mAlarmDiscoveredResetThread = null;
    /**
     * Length of the countdown, in seconds, before the alarm is sent; it is also the maximum of the
     * notification's progress bar.
     */
    private int mAlarmTimeoutSec = 10;
    /**
     * Countdown thread started by showAlarmNotification and interrupted by
     * cancelAlarmNotification.
     */
    private Thread mAlarmNotificationThread = null;
    /**
     * Number of seconds after a discovery during which repeated alarm-beacon sightings raise no
     * second alarm.
     */
    private int mAlarmIntervalSec = 30;


    private static final String GENERIC_REGION_UID = "mdc.genericRegion";


    // Alarm GPS fale back params
    private static final long ALARM_LOCATION_UPDATE_INTERVAL = 10000L; // ms
    private static final long ALARM_LOCATION_FASTEST_INTERVAL = 2000L; // ms
    private static final long ALARM_LOCATION_FORCE_RESCAN_PERIOD = 60000L; // ms
    /**
     * Rebuilt on each startAlarmLocationUpdate; the old instance is stopped first, and failures
     * (including a null field) are ignored.
     */
    private BestLocationProvider mBestLocationProvider = null;
    /**
     * Last known fix read by sendAlarm; both location callbacks write it, and every access happens
     * under _lockLocation.
     */
    private Location mLastLocation = null;
    /**
     * Static, so the lock is shared by every instance; it guards mHsBeaconTimeList against
     * concurrent writes by the scanner callback and pruning by the compute thread.
     */
    private final static Object _lockBeaconTimeList = new Object();
    private final static Object _lockLocation = new Object();
    
    
    /**
     * Replaced on every startBeaconRanging after the previous scanner has been stopped.
     */
    private BeaconScanner mBeaconScanner = null;


    /**
     * The binder used to bind to this service.
     */
    private IBinder mBinder = new BeaconServiceBinder();
    /**
     * Hands bound clients this service instance directly, which works only for clients in the same
     * process.
     */
    public class BeaconServiceBinder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }




    /******************************************************************************************
     *  Service Capability
     *****************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "BeaconService.onCreate: Initialized, Service connecting...");

    }


    /**
     * Actions other than the two known ones are ignored. A null intent also does nothing, which is
     * what the system delivers when it recreates a sticky service, so such a restart resumes no
     * scanning until a new START arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String intentAction = StringUtils.trim(intent.getAction());
            Logger.d(TAG, "BeaconService.onStartCommand intent action: " + intentAction);

            switch (intentAction) {

                case INTENT_ACTION_START:
                    // Cleared first so beacons from an earlier run cannot appear in the new list.
                    clearCurrentBeaconsList();
                    // Must run before startForegroundService, which picks the notification type
                    // from mAlarmMonitorBeaconEnabled, and before ranging, whose filter compares
                    // sightings against the alarm beacon ids.
                    readConfigParams();
                    startForegroundService();
                    startBeaconRanging();

                    // The location fallback is needed only to attach a position to an alarm, so it
                    // runs only when alarm monitoring is enabled.
                    if (mAlarmMonitorBeaconEnabled) {
                        startAlarmLocationUpdate();
                    }
                    break;

                case INTENT_ACTION_CANCEL_ALARM:
                    cancelAlarmNotification();
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }



    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "BeaconService.onBind");

        return mBinder;
    }



    @Override
    public void onDestroy() {
        // Tears down everything START set up, in the order used by stopForegroundService.
        stopForegroundService();

        if (DEBUG_BEACON) {
            Logger.d(TAG, "BeaconService.onDestroy");
        }
    }

    /******************************************************************************************
     *  Task client methods
     *****************************************************************************************/

    public Collection<MdcBeacon> getCurrentBeaconsList() {
        // Returns null until the first START has created the compute thread. Otherwise it returns
        // the list object last published in a BeaconDiscoveredEvent.
        if (mComputeBeaconsThread != null) {
            return mComputeBeaconsThread.getCurrentBeaconsList();
        }
        else {
            return null;
        }
    }


    /**
     * Clears both the raw sighting table and the derived lists, taking the two locks one after the
     * other rather than nested.
     */
    public void clearCurrentBeaconsList() {
        synchronized (_lockBeaconTimeList) {
            mHsBeaconTimeList.clear();
        }

        if (mComputeBeaconsThread != null) {
            mComputeBeaconsThread.clearCurrentBeaconsList();
        }
    }



    /******************************************************************************************
     *  Bus events
     *****************************************************************************************/
    @Subscribe
    public void onMessageTopicEvent(MessageTopicEvent event) {
        // Delivered by the EventBus, which is registered only once startAlarmLocationUpdate has
        // started the provider; the topic is matched by substring.
        String topic = event.getTopic();

        if (topic.contains("mdcBeaconLocationAlarm-30")) {
            Logger.d(TAG, "BeaconService.onMessageTopicEvent: " + event);
            updateAlarmLocationUpdate();
        }
    }



    /**
     * Start the foreground service
     */
    private void startForegroundService()  {
        // Uses the same id that createMonitorNotification passes to the builder, so the foreground
        // notification and the built one are the same notification.
        startForeground(MONITOR_NOTIFICATION_ID, createMonitorNotification().getNotification() );
    }



    /**
     * Stop the foreground service
     */
    private void stopForegroundService()  {
        // Stops the producers before removing the notification; stopSelf then ends the service if
        // it was running in started mode.
        stopBeaconRanging();
        stopAlaramLocationUpdate();
        stopForeground(true);
        stopSelf();
    }


    /**
     * Aggiorna la posizione GPS di fallback per l'allarme
     */
    @SuppressLint("MissingPermission")
    private void updateAlarmLocationUpdate() {
        // Either fine or coarse permission is enough; with neither, no refresh is attempted and
        // mLastLocation stays as it is.
        if (App.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || App.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation is asynchronous, so the stored fix changes later, on the success
            // callback.
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            synchronized (_lockLocation) {
                                Log.d(TAG, "BeaconService.updateAlarmLocationUpdate onSuccessLocation " + location);

                                // A GPS fix replaces the stored one when it is as new or newer,
                                // while other providers must be strictly newer. So at equal times
                                // GPS wins: with a stored network fix at t=1000, a GPS fix at
                                // t=1000 replaces it, but the reverse does not.
                                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                                    if (mLastLocation == null || mLastLocation.getTime() <= location.getTime()) {
                                        mLastLocation = location;
                                        Log.d(TAG, "BeaconService.updateAlarmLocationUpdate updated GPS location");
                                    }

                                } else {
                                    if (mLastLocation == null || mLastLocation.getTime() < location.getTime()) {
                                        mLastLocation = location;
                                        Log.d(TAG, "BeaconService.updateAlarmLocationUpdate updated NETWORK location");
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> Log.d(TAG, "BeaconService.updateAlarmLocationUpdate onFailureLocation "));
        }
    }


    /**
     * Start Fallback location for the beacon alarm service
     */
    @SuppressLint("MissingPermission")
    private void startAlarmLocationUpdate() {
        Logger.d(TAG, "BeaconService.startAlarmLocationUpdate");

        // On the first call the field is null; the exception this raises is swallowed.
        try{ mBestLocationProvider.stop(); } catch (Exception ignore) { }
        mBestLocationProvider = new BestLocationProvider(this);
        // Unlike the fused path, this listener overwrites the stored fix without comparing times.
        mBestLocationProvider.setBestLocationListener(location -> {
            synchronized (_lockLocation) { mLastLocation = location; }
        });

        // Topic subscription and bus registration happen only if the provider started; otherwise
        // no refresh events arrive.
        if (mBestLocationProvider.start()) {
            FrBaseTopics.getInstance().subscribeToTopic("mdcBeaconLocationAlarm-30");

            // The isRegistered check avoids registering twice, which EventBus rejects with an
            // exception.
            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
        }
        else {
            Logger.d(TAG, "BeaconService.startAlarmLocationUpdate cant't start BestLocationProvider");
        }
    }


    /**
     * Stop Fallback location for the beacon alarm service
     */
    private void stopAlaramLocationUpdate() {
        // Can run even when alarm updates were never started: a stop failure is swallowed and
        // unregistering is guarded by isRegistered.
        try{ mBestLocationProvider.stop(); } catch (Exception ignore) { }

        FrBaseTopics.getInstance().unsubscribeFromTopic("mdcBeaconLocationAlarm-30");

        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Start the beacons ranging in real time
     */
    private void startBeaconRanging() {
        Logger.d(TAG, "BeaconService.startBeaconRanging");

        // A finished Thread cannot be started again, so a closed compute thread is replaced by a
        // new instance.
        if(mComputeBeaconsThread == null || !mComputeBeaconsThread.isRunning()){
            mComputeBeaconsThread = new ComputeBeaconsThread();
            mComputeBeaconsThread.start();
        }


        try {

            // Stops any scanner left from an earlier start, so only one scanner feeds the table.
            if (mBeaconScanner != null) {
                mBeaconScanner.stop();
            }
            mBeaconScanner = new BeaconScanner(this);
            mBeaconScanner.start();

            // Beacons come back from filterAndDiscoverAlarmBeacon as null when they are the alarm
            // beacon, so the alarm beacon never reaches the table or the published list.
            mBeaconScanner.setBeaconScannerListener(beacon -> {
                // Function filterAndDiscoverAlarmBeacon return null if beacon is the beacon alarm to filter
                beacon = filterAndDiscoverAlarmBeacon(beacon);
                if (beacon != null) {
                    addNewBeacon(beacon);
                }
            });


            Logger.d(TAG, "BeaconService.startBeaconRanging: Ranging started");
        } catch (Exception e) {
            Logger.e(e);
        }

    }





    /**
     * Stop the beacons ranging in real time
     */
    private void stopBeaconRanging() {
        Logger.d(TAG, "BeaconService.stopBeaconRanging");

        // close clears the running flag and interrupts the thread, so the loop exits after at most
        // its current pass.
        if(mComputeBeaconsThread != null && mComputeBeaconsThread.isRunning()){
            mComputeBeaconsThread.close();
        }

        try {
            // Throws when no scanner was ever created; that exception is ignored.
            mBeaconScanner.stop();
        } catch (Exception ignore) { }
    }


    /**
     * Restart beacons ranging in real time
     */
    private void restartBeaconRanging() {
        Logger.d(TAG, "BeaconService.restartBeaconRanging");

        // Stopping first closes the compute thread, so the start that follows builds a new thread
        // and a new scanner.
        stopBeaconRanging();
        startBeaconRanging();
    }




    /******************************************************************************************
     *  Configuration methods
     *****************************************************************************************/



    /**
     * Read config params
     */
    private void readConfigParams() {
        Logger.d(TAG, "BeaconService.readConfigParams");

        // If reading fails, the fields keep whatever values they held before this call.
        try {
            AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();

            // The query string is appended to the server URL before it reaches
            // SyncBeaconAlarmClient.
            mServerUrl = userParams.getServerUrl() + "?gpstracker";
            mServerArea = userParams.getServerArea();
            mServerUser = userParams.getUser();
            mServerPwd = userParams.getPassword();

            /*
             * Setup and read beacon "prealarm" params for the alarm button
             */
            BeaconParams beaconParams = BeaconParams.getInstance();

            mAlarmMonitorBeaconEnabled = beaconParams.isAlarmBeaconEnabled();
            mAlarmTimeoutSec = beaconParams.getAlarmBeaconCancelAlarmtimeoutSec();
            mAlarmIntervalSec = beaconParams.getAlarmBeaconAlarmIntervalSec();
            mAlarmBeaconUuid = beaconParams.getAlarmBeaconUuid();
            mAlarmBeaconMajor = beaconParams.getAlarmBeaconMajor();
            mAlarmBeaconMinor = beaconParams.getAlarmBeaconMinor();

            // The password is replaced by asterisks in the log.
            Logger.d(TAG, "\nBeaconService.readConfigParams: params"
                    + "\n\t\tmServerUrl: \t\t            " + mServerUrl
                    + "\n\t\tmServerArea: \t\t        " + mServerArea
                    + "\n\t\tmServerUser: \t\t        " + mServerUser
                    + "\n\t\tmServerPwd: \t\t            " + "****"
                    + "\n\t\tmAlarmMonitorBeaconEnabled : " + mAlarmMonitorBeaconEnabled
                    + "\n\t\tmAlarmTimeoutSec:            " + mAlarmTimeoutSec
                    + "\n\t\tmAlarmIntervalSec:           " + mAlarmIntervalSec
                    + "\n\t\tmAlarmBeaconUuid:            " + mAlarmBeaconUuid
                    + "\n\t\tmAlarmBeaconMajor:           " + mAlarmBeaconMajor
                    + "\n\t\tmAlarmBeaconMinor:           " + mAlarmBeaconMinor);

            Logger.d(TAG, "BeaconService.readConfigParams param readed");

        } catch (Exception e) {
            Logger.e(e);
        }
    }



    /******************************************************************************************
     *  Notification methods
     *****************************************************************************************/


    /**
     * Create the 'monitor' notification to start foreground service
     *
     * @return MdcNotification
     */
    private MdcNotification createMonitorNotification() {
        // Defaults to the plain monitor type and title; both switch to the alarm-button variants
        // when alarm monitoring is enabled.
        NotificationType notificationType = NotificationType.BEACON_MONITOR;
        String notTitle = getResources().getString(R.string.notificationChannelBeaconServiceTitle);
        if (mAlarmMonitorBeaconEnabled) {
            notificationType = NotificationType.BEACON_ALARM_MONITOR;
            notTitle = getResources().getString(R.string.notificationChannelAlarmButtonTitle);
        }

        MdcNotificationBuilder mnb = MdcNotificationBuilder.create(BeaconService.this, MONITOR_NOTIFICATION_ID, notificationType);
        mnb.setSmallIcon(R.drawable.notification_alarm_beacon)
                .setContentTitle(notTitle)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);

        return mnb.build() ;
    }


    /**
     * Show notification for alarm button
     */
    private void showAlarmNotification() {

        // Targets this service, so pressing cancel delivers CANCEL_ALARM to onStartCommand.
        final Intent intent = new Intent(this, BeaconService.class);
        intent.setAction(INTENT_ACTION_CANCEL_ALARM);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so only the
        // latest cancel action is live.
        final PendingIntent intentConfirm = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        final MdcNotificationManager mnm = MdcNotificationManager.getInstance();
        final MdcNotificationBuilder mnb = MdcNotificationBuilder.create(this, ALARM_NOTIFICATION_ID, NotificationType.ALARM_BUTTON);

        mnb.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(getResources().getString(R.string.notificationChannelAlarmAbortMessage))
                .setOngoing(true)
                .setPlaySound(true);

        // The progress bar starts at 0 of mAlarmTimeoutSec and advances one step per second.
        mnb.setProgress(mAlarmTimeoutSec, 0, false);
        mnb.addAction(R.drawable.notification_icon_mdc, getResources().getString(com.belsaro.mupdf.R.string.cancel), intentConfirm);

        // Ticks once a second, updating the progress bar. An interrupt during a tick sleep cancels
        // the notification and ends the thread without sending. At the timeout it switches the
        // title to sent, waits one more second and calls sendAlarm; an interrupt in that last wait
        // is ignored. With a 10 s timeout the alarm goes out about 11 s after the sighting.
        mAlarmNotificationThread = new Thread() {
            private int currentTimeout = 0;

            @Override
            public void run() {

                boolean running = true;
                while (running) {
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } catch (InterruptedException ex) {
                        mnm.cancelNotification(BeaconService.this, ALARM_NOTIFICATION_ID);
                        running = false;
                    }

                    if (running) {
                        currentTimeout++;
                        mnb.setProgress(mAlarmTimeoutSec, currentTimeout, false);
                        mnm.showNotification(mnb.build());

                        if (currentTimeout >= mAlarmTimeoutSec) {
                            mnb.setContentTitle(getResources().getString(R.string.notificationChannelAlarmSent))
                                    .setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .clearActions();
                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                            } catch (InterruptedException ignore) { }

                            mnm.showNotification(mnb.build());

                            // Send alarm
                            sendAlarm();

                            running = false;
                        }
                    }
                }
            }
        };

        // The thread's first update comes a second later, so the notification is also shown right
        // away.
        mAlarmNotificationThread.start();
        mnm.showNotification(mnb.build());
    }



    /**
     * Cancel the notification "cancel alarm"
     */
    private void cancelAlarmNotification() {
        // Cancels the notification and interrupts the countdown; if the countdown is still in a
        // tick sleep, it ends without sending the alarm.
        try {
            MdcNotificationManager.getInstance().cancelNotification(this, ALARM_NOTIFICATION_ID);
            if(mAlarmNotificationThread != null) {
                mAlarmNotificationThread.interrupt();
            }
        } catch (Exception ignore) {
        }
    }


    /**
     * Set alarm beacon status to 'discovered'
     */
    private void setAlarmBeaconDiscovered() {
        // The flag is set before the reset thread is scheduled, so a sighting arriving in between
        // cannot raise a second alarm.
        mAlarmDiscoveredBeacon.set(true);
        resetAlarmBeaconDiscoveredDelayed();
    }

    /**
     * Returns last beacon alarm status
     *
     * @return boolean
     */
    private boolean isAlarmBeaconDiscovered() {
        return mAlarmDiscoveredBeacon.get();
    }



    /**
     * Reset AlarmBeaconDiscovered to 'not discovered'
     */
    private void resetAlarmBeaconDiscoveredDelayed() {
        // An interrupted reset thread still clears the flag, because its catch falls through to
        // set(false).
        try {
            if(mAlarmDiscoveredResetThread != null) {
                mAlarmDiscoveredResetThread.interrupt();
            }
        } catch (Exception ignore) { }


        mAlarmDiscoveredResetThread = new Thread() {

            @Override
            public void run() {
                try {
                    // With the default 30 s, alarm-beacon sightings within 30 s of a discovery
                    // raise no new alarm.
                    Thread.sleep(TimeUnit.SECONDS.toMillis(mAlarmIntervalSec));
                }
                catch (Exception ignore) { }
                mAlarmDiscoveredBeacon.set(false);
            }
        };

        mAlarmDiscoveredResetThread.start();
    }


    /**
     * If the beacon is the alarm beacon, show the alarm notification (once per alarm interval) and filter it out
     *
     * @param beacon
     * @return beacon if it is not the alarm beacon, otherwise null
     */
    private synchronized Beacon filterAndDiscoverAlarmBeacon(Beacon beacon) {
        // Synchronized on the service, so concurrent scanner callbacks pass through the
        // check-and-set of the discovered flag one at a time.
        boolean found = false;

        Logger.d(TAG, "\nBeaconService.filterAndDiscoverAlarmBeacon: searching "
                + mAlarmBeaconUuid
                + " - " + mAlarmBeaconMajor
                + " - " + mAlarmBeaconMinor);

        // The alarm beacon is removed from the stream even when alarm monitoring is disabled; only
        // raising the alarm depends on the flag.
        if (beacon.getId1().toString().equalsIgnoreCase(mAlarmBeaconUuid)
                && beacon.getId2().toInt() == mAlarmBeaconMajor
                && beacon.getId3().toInt() == mAlarmBeaconMinor) {

            found = true;
            Logger.d(TAG, "BeaconService.filterAndDiscoverAlarmBeacon: found AlarmBeacon " + beaconToString(beacon));
            beacon = null;
        }
        else {
            Logger.d(TAG, "BeaconService.filterAndDiscoverAlarmBeacon: skip beacon " + beaconToString(beacon));
        }


        // Only the first sighting in each interval starts a countdown.
        if (found && mAlarmMonitorBeaconEnabled && !isAlarmBeaconDiscovered()) {
            setAlarmBeaconDiscovered();
            showAlarmNotification();
        }


        return beacon;
    }



    /******************************************************************************************
     *  Beacons functions
     *****************************************************************************************/


    // Contiene gli ultimi beacon aggiornati con la data a cui sono stati trasmessi
    private Hashtable<String, BeaconTime> mHsBeaconTimeList = new Hashtable<>();

    /**
     * Pairs the latest Beacon reading for an identity with the wall-clock time it was received.
     */
    private class BeaconTime implements Serializable {

        private Beacon beacon;
        private long millis;

        BeaconTime(Beacon beacon, long millis) {
            this.beacon = beacon;
            this.millis = millis;
        }


        public Beacon getBeacon() {
            return beacon;
        }

        public long getMillis() {
            return millis;
        }

        public void setMillis(long millis) {
            this.millis = millis;
        }

        @Override
        public String toString() {
            return "BeaconTime{" +
                    "beacon=" + beacon +
                    ", millis=" + millis +
                    '}';
        }
    }



    /**
     * Add a new beacon or update the existing one in the last beacon table
     *
     * @param beacon
     */
    private void addNewBeacon(Beacon beacon) {
        // put replaces the earlier entry with the same key, so the table holds one entry per
        // beacon, each with its latest reading and time. For ids A, 1 and 2 the key is A-1-2.
        synchronized (_lockBeaconTimeList) {

            long nowMillis = System.currentTimeMillis();
            String key = beacon.getId1() + "-" + beacon.getId2() + "-" + beacon.getId3();

            BeaconTime beaconTime = new BeaconTime(beacon, nowMillis);
            mHsBeaconTimeList.put(key, beaconTime);

            if (DEBUG_BEACON) { Logger.d(TAG, "BeaconService.addNewBeacons: added new beacon: " + key ); }
        }
    }



    /**
     * Classe thread per creare la lista dei beacon attivi
     */
    private class ComputeBeaconsThread extends Thread {

        /**
         * The compute thread's pass interval, in milliseconds.
         */
        private static final int INTERVAL_MILLIS = 1000;
        /**
         * Per-thread lock guarding the three lists against the service methods
         * getCurrentBeaconsList and clearCurrentBeaconsList.
         */
        private final Object _lockBeaconsList = new Object();

        /**
         * Volatile because close, called from another thread, clears it and the run loop reads it.
         */
        private volatile boolean mIsRunning = true;
        private OnCloseListener mOnCloseListener = null;

        /**
         * Clones of the list last published, kept as the baseline for change detection.
         */
        private Vector<MdcBeacon> mPreviousBeaconList = new Vector<>();
        /**
         * Rebuilt from the sighting table on each pass.
         */
        private Vector<MdcBeacon> mCurrentBeaconList = new Vector<>();
        /**
         * The snapshot that was last posted and that getCurrentBeaconsList returns.
         */
        private Vector<MdcBeacon> mCurrentBeaconListCopy = new Vector<>();


        ComputeBeaconsThread(){
        }


        /**
         * Returns last MdcBeacon on mPreviousBeaconList, or null
         *
         * @param currentBeacon
         * @return MdcBeacon - null if not exist
         */
        private MdcBeacon getPreviousBeacon(MdcBeacon currentBeacon) {
            // Linear search on the three ids; null means the beacon is new since the last
            // published list.
            MdcBeacon previousBeacon = null;

            for (MdcBeacon beacon : mPreviousBeaconList) {
                if (beacon.getId1().equals(currentBeacon.getId1()) &&
                        beacon.getId2().equals(currentBeacon.getId2()) &&
                        beacon.getId3().equals(currentBeacon.getId3())) {

                    previousBeacon = beacon;
                    break;
                }
            }

            return previousBeacon;
        }


        /**
         * Post a BeaconDiscoveredEvent on the EventBus
         *
         * @param beacons
         */
        private void sendBeaconDiscoveredBroadcast(Vector<MdcBeacon> beacons) {
            // Posted from the compute thread, so subscribers receive it on that thread unless they
            // choose another thread mode.
            EventBus.getDefault().post(new BeaconDiscoveredEvent(beacons));
        }





        /**
         * Close the Thread and call the listener when I'm closed
         */
        public void close() {
            close(null);
        }


        /**
         * Close the Thread and call the listener when I'm closed
         *
         * @param onCloseListener
         */
        public void close(OnCloseListener onCloseListener) {
            Logger.d("BeaconService.ComputeBeaconsThread.close");
            // The listener is called at the end of run, after the loop has exited.
            mOnCloseListener = onCloseListener;
            mIsRunning = false;
            // The interrupt ends the sleep early, so closing need not wait for the full interval.
            this.interrupt();
        }


        /**
         * Return if the thread is running
         *
         * @return boolean
         */
        boolean isRunning() {
            return mIsRunning;
        }


        /**
         * Return the current beacons
         *
         * @return Collection<MdcBeacon>
         */
        Collection<MdcBeacon> getCurrentBeaconsList() {
            synchronized (_lockBeaconsList) {
                Logger.d("BeaconService.ComputeBeaconsThread.getCurrentBeaconsList: " + mCurrentBeaconListCopy);
                return mCurrentBeaconListCopy;
            }
        }


        /**
         * Clear current beacons
         */
        void clearCurrentBeaconsList() {
            // Clearing the baseline makes the next pass with one or more beacons count as a
            // change, because the sizes differ. With no beacons both sizes are 0, so no event is
            // posted.
            synchronized (_lockBeaconsList) {
                Logger.d("BeaconService.ComputeBeaconsThread.clearCurrentBeaconsList");
                mCurrentBeaconList.clear();
                mPreviousBeaconList.clear();
                mCurrentBeaconListCopy.clear();
            }
        }





        @Override
        public void run() {
            // isRunning() is true from construction, so a close() made before run() begins is kept.

            while (mIsRunning) {
                try {
                    Thread.sleep(INTERVAL_MILLIS);
                } catch (Exception ignore) {
                }

                // Checked again after the sleep, so a close that lands during the sleep skips the
                // pass.
                if (mIsRunning) {

                    long nowMillis = System.currentTimeMillis();
                    boolean beaconListChanged = false;


                    // Held while pruning and rebuilding, so scanner callbacks wait and the table
                    // cannot change mid-pass.
                    synchronized (_lockBeaconTimeList) {

                        // ------------------------------------------------------------------------------------------------
                        // Rimuovo i beacon più vecchi di mMaxBeaconAge
                        // ------------------------------------------------------------------------------------------------
                        Vector<String> removeBeaconKeys = new Vector<>();
                        // Keys are collected first and removed afterwards, so the table is never
                        // changed while its keys are being iterated.
                        for (String keyBeacon : mHsBeaconTimeList.keySet()) {

                            BeaconTime beaconTime = mHsBeaconTimeList.get(keyBeacon);
                            long beaconMillis = beaconTime.getMillis();

                            // Verifico se il tempo del settaggio o del precedente controllo è diverso rispetto al tempo attuale
                            if ((beaconMillis != nowMillis) && ((nowMillis - beaconMillis) > mMaxBeaconAge)) {
                                removeBeaconKeys.add(keyBeacon);
                            }
                        }

                        // Rimuovo i beacon "vecchi" dalla tabella "HsBeaconTimeList"
                        for (String keyBeacon : removeBeaconKeys) {
                            mHsBeaconTimeList.remove(keyBeacon);
                        }



                        // ------------------------------------------------------------------------------------------------
                        // Aggiorno la tabella "mCurrentBeaconList" aggiungendo i beacon rimasti in "HsBeaconTimeList"
                        // nota: "HsBeaconTimeList" è aggiornato al passo precedente
                        // ------------------------------------------------------------------------------------------------
                        mCurrentBeaconList.clear();
                        // Fresh MdcBeacon objects are built from each entry's latest reading, so
                        // the current list reflects only beacons still in the table.
                        for (BeaconTime beaconTime : mHsBeaconTimeList.values()) {

                            Beacon beacon = beaconTime.getBeacon();
                            MdcBeacon mdcBeacon = new MdcBeacon(
                                    beacon.getBeaconTypeCode(),
                                    beacon.getId1().toString(),
                                    beacon.getId2().toString(),
                                    beacon.getId3().toString(),
                                    beacon.getServiceUuid(),
                                    beacon.getDistance(),
                                    beacon.getManufacturer(),
                                    beacon.getRssi(),
                                    beacon.getTxPower());

                            mCurrentBeaconList.add(mdcBeacon);
                        }
                    }




                    // ------------------------------------------------------------------------------------------------
                    // Controllo se:
                    //      - il numero di elementi nelle due tabelle è differente
                    //      - se c'è una differenza consistente tra le distanze di un beacon
                    // ------------------------------------------------------------------------------------------------
                    synchronized (_lockBeaconsList) {
                        // Counts as a change when the count differs, when any current beacon is
                        // missing from the baseline, or when any distance moved by more than
                        // mMinBeaconDistanceToChange.
                        if (mCurrentBeaconList.size() != mPreviousBeaconList.size()) {
                            beaconListChanged = true;
                        } else {

                            for (MdcBeacon currentBeacon : mCurrentBeaconList) {
                                MdcBeacon previousBeacon = getPreviousBeacon(currentBeacon);
                                if (previousBeacon == null) {
                                    beaconListChanged = true;
                                    break;
                                }

                                double distanceDiff = Math.abs(currentBeacon.getDistance() - previousBeacon.getDistance());
                                if (distanceDiff > mMinBeaconDistanceToChange) {
                                    beaconListChanged = true;
                                    break;
                                }
                            }
                        }


                        // ------------------------------------------------------------------------------------------------
                        // Se la lista è variata, allora invio la nuova lista dei beacon.
                        // Rendo la lista "mCurrentBeaconList" come la precedente lista "mPreviousBeaconList" (comparata al
                        // passo precedente)
                        // ------------------------------------------------------------------------------------------------
                        if (beaconListChanged) {
                            // The baseline holds clones, so it stays independent of the objects in
                            // the current list.
                            mPreviousBeaconList.clear();
                            for (MdcBeacon beacon : mCurrentBeaconList) {
                                mPreviousBeaconList.add(beacon.clone());
                            }

                            // A new Vector is assigned on each change, so later passes never alter
                            // a list already posted or returned; only clearCurrentBeaconsList
                            // empties it in place.
                            mCurrentBeaconListCopy = (Vector<MdcBeacon>) mCurrentBeaconList.clone();

                            sendBeaconDiscoveredBroadcast(mCurrentBeaconListCopy);

                            if (DEBUG_BEACON) { Logger.d("BeaconService.ComputeBeaconsThread.run beaconListChanged"); }
                        }
                    }
                }
            }

            // Runs on the compute thread once the loop ends, and only for close(OnCloseListener)
            // with a non-null listener.
            if (mOnCloseListener != null) {
                mOnCloseListener.onClosed();
            }
        }
    }


    /**
     * Callback that a ComputeBeaconsThread invokes once its run loop has finished.
     */
    private interface OnCloseListener {
        void onClosed();
    }

    /**
     * Send alarm to server
     */
    private void sendAlarm() {
        Logger.d(TAG, "BeaconService.sendAlarm");

        try {
            // Holding the lock keeps the fix from being replaced while its fields are read.
            synchronized (_lockLocation) {

                Location location = mLastLocation;
                LocationData locationData = new LocationData();
                locationData.setMillis(System.currentTimeMillis());
                locationData.setTimeZone(AppDateTime.getTimeZoneJSon());
                // With no fix yet, the alarm carries only the current time and time zone.
                if (location != null) {
                    locationData.setHorizontalAccuracy(location.getAccuracy());
                    // Android before O has no vertical accuracy on Location, so the horizontal
                    // accuracy is used in its place.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        locationData.setVerticalAccuracy(location.getAccuracy());
                    } else {
                        locationData.setVerticalAccuracy(location.getVerticalAccuracyMeters());
                    }
                    locationData.setLatitude(location.getLatitude());
                    locationData.setLongitude(location.getLongitude());
                    locationData.setAltitude(location.getAltitude());
                    locationData.setSpeed(location.getSpeed());
                    locationData.addExtra("provider", location.getProvider());
                    locationData.addExtra("fixtime", AppDateTime.convertTimeToString(new Date(location.getTime()), 20));
                    locationData.addExtra("fixdate", AppDateTime.convertDateToString(new Date(location.getTime()), 2));
                }

                // The client is asynchronous, so this returns before the server has the alarm.
                new SyncBeaconAlarmClient(this, mServerUrl, mServerArea, mServerUser, mServerPwd)
                        .asyncSendBeaconAlarm(locationData);

                Logger.d(TAG, "BeaconService.sendAlarm alarm sended");
            }
        }
        catch (SecurityException e) {
            Logger.e(e);
        }
    }


    /**
     * Formats a beacon as its three ids separated by dashes; for null it returns an empty string.
     */
    private String beaconToString(Beacon beacon) {
        if(beacon != null) {
            return beacon.getId1() + " - " + beacon.getId2() + " - " + beacon.getId3();
        }
        return "";
    }




}
