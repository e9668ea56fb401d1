/*
 * Background thread that fetches a date from a sync URL through SyncNtpClient and stores it with
 * the local time it was stored at. After a 5 s start delay it ticks once a second; the first fetch
 * comes 5 s later, failures are retried every 5 s until one succeeds, then fetches repeat every
 * intervalSec. Other threads read the stored pair through getNtpDate, which takes _lock so date
 * and local millis always belong together. stopNtpRequestThread ends the loop at its next check.
 */
package com.belsaro.mdc.android.app.support;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.sync.SyncNtpClient;

import java.util.Date;

public class RequestNtpDateTimeThread extends Thread {
    private static final int FIRST_SYNC_INTERVAL_SEC = 5;
    private static final int MIN_SYNC_INTERVAL_SEC = 30;
    private static final int ONE_SEC = 1000;
    private static final int START_DELAY_MS = 5000;
    /**
     * Static, so every instance shares this lock for the date and millis pair.
     */
    private static final Object _lock = new Object();
    /**
     * True while syncNowHelper runs; reported by isSyncNow and pauses the countdown.
     */
    private boolean doSync = false;
    private String mdcMainSyncUrl = null;
    private int intervalSec = 0;
    private Date ntpDate = null;
    /**
     * System.currentTimeMillis at the moment ntpDate was stored, so elapsed local time since the
     * fetch can be measured.
     */
    private long localMillis = 0;
    /**
     * Volatile because stopNtpRequestThread is called from another thread.
     */
    private volatile boolean isAlive = false;
    private boolean isFirstDoneRequest = false;
    private int countDownSec = 0;

    public class NtpDate {
        private long localMillis;
        private Date ntpDate;

        public NtpDate(Date ntpDate, long localMillis) {
            this.ntpDate = ntpDate;
            this.localMillis = localMillis;
        }

        public Date getNtpDate() {
            return this.ntpDate;
        }

        public long getLocalMillis() {
            return this.localMillis;
        }
    }

    public RequestNtpDateTimeThread(String mdcMainSyncUrl, int syncIntervalSec) {
        this.mdcMainSyncUrl = mdcMainSyncUrl;
        // Values below the floor are raised, e.g. 10 becomes 30 while 60 stays 60.
        this.intervalSec = syncIntervalSec < MIN_SYNC_INTERVAL_SEC ? MIN_SYNC_INTERVAL_SEC : syncIntervalSec;
    }

    @Override
    public void run() {
        this.isAlive = true;
        Logger.d("RequestNtpDateTimeThread.run - started " + this.intervalSec);
        try {
            Logger.d("AutoDateTimeAdjustProcess.SyncThread - Waiting delay before start.");
            // An interruption here is ignored and the loop starts anyway.
            sleep(START_DELAY_MS);
        } catch (Exception e) {
        }
        this.isFirstDoneRequest = false;
        this.countDownSec = FIRST_SYNC_INTERVAL_SEC;
        Logger.d("RequestNtpDateTimeThread.run - Start interval: " + this.countDownSec + " sec.");
        while (this.isAlive) {
            try {
                sleep(ONE_SEC);
                if (!this.doSync) {
                    this.countDownSec--;
                }
            } catch (Exception e2) {
            }
            // With intervalSec 60, a failed first fetch schedules the next in 5 s, a successful
            // one in 60 s.
            if (this.isAlive && this.countDownSec <= 0) {
                this.countDownSec = this.intervalSec;
                syncNowHelper();
                // Retry soon until the first request has succeeded
                if (!this.isFirstDoneRequest) {
                    this.countDownSec = FIRST_SYNC_INTERVAL_SEC;
                }
                Logger.d("AutoDateTimeAdjustProcess.SyncThread - Sync done, next sync in " + this.countDownSec + " sec.");
            }
        }
        Logger.d("AutoDateTimeAdjustProcess.SyncThread - Stopped.");
    }

    /**
     * Returns a new NtpDate built from the pair read under the lock, or null while no date is
     * stored.
     */
    public NtpDate getNtpDate() {
        Date d;
        long localMs;
        synchronized (_lock) {
            d = this.ntpDate;
            localMs = this.localMillis;
        }
        if (d != null) {
            return new NtpDate(d, localMs);
        }
        return null;
    }

    public void stopNtpRequestThread() {
        this.isAlive = false;
    }

    public boolean isSyncNow() {
        return this.doSync;
    }

    /**
     * Any failure is logged, leaving the previous date and isFirstDoneRequest as they were; doSync
     * is cleared either way.
     */
    private synchronized void syncNowHelper() {
        try {
            Logger.d("AutoDateTimeAdjustProcess.SyncThread - starting call NTP servlet.");
            this.doSync = true;
            try {
                SyncNtpClient ntpClient = new SyncNtpClient(this.mdcMainSyncUrl);
                Date data;
                data = ntpClient.getDateTime();
                synchronized (_lock) {
                    this.ntpDate = data;
                    this.localMillis = System.currentTimeMillis();
                    Logger.d("NTPDate : " + data + " LocalMs : " + this.localMillis);
                }
                // Set only after a successful store, which switches the loop from retries to the
                // full interval.
                this.isFirstDoneRequest = true;
                Logger.d("AutoDateTimeAdjustProces.SyncThread - NTP servlet respose: " + data + ".");
            } catch (Exception error) {
                Logger.e(error);
            } finally {
                this.doSync = false;
            }
        } catch (Exception error2) {
            Logger.e(error2);
        }
    }
}
