/*
 * Keeps one process-wide busy flag that callers take with ifFreeSetBusy or through
 * runOnMainThreadWhenFreeAndSetBusy, and give back with release. Release does not clear the flag
 * at once: it starts a ReleaseThread that clears it after RELEASE_DELAY_MS unless interrupted
 * first, and each new release call interrupts the previous one. runOnMainThreadWhenFreeAndSetBusy
 * starts a thread that polls until it can take the flag, then posts the runnable to the main
 * looper with the flag still set. The public methods lock the class, but both worker threads
 * change the flag without that lock, so the AtomicBoolean carries the coordination.
 */
package com.belsaro.mdc.android.app.status;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AppStatus {
    /**
     * Only ifFreeSetBusy checks this: when true, a failed attempt is logged as BUSY as well.
     */
    private static final boolean LOG_IF_ALREADY_BUSY = false;
    private static final String LOG_TAG_SUFFIX = "APPSTATUS";
    /**
     * Window in which a newer release call or an interrupt cancels the clearing.
     */
    private static final int RELEASE_DELAY_MS = 200;
    /**
     * Sleep between polling attempts of RunWhenFreeThread while the flag is held.
     */
    private static final int WAITING_FREE_DELAY_MS = 500;
    /**
     * True means busy; shared by the class-locked methods and the unlocked worker threads.
     */
    private static final AtomicBoolean mBusy = new AtomicBoolean(false);
    /**
     * Last ReleaseThread started; replaced on every release and only used to interrupt it.
     */
    private static ReleaseThread mReleaseThread = null;

    private AppStatus() {
    }

    /**
     * Takes the flag atomically and returns true, or returns false at once without waiting when it
     * is already busy; on success any last ReleaseThread is also interrupted.
     */
    public static synchronized boolean ifFreeSetBusy(String from) {
        boolean isFree = mBusy.compareAndSet(false, true);
        if (isFree) {
            interruptRelease();
        }
        if (isFree || LOG_IF_ALREADY_BUSY) {
            StringBuilder sb = new StringBuilder();
            sb.append("AppStatus: IS_FREE_SET_BUSY(").append(from).append(") ");
            sb.append(isFree ? "was FREE now BUSY" : "BUSY");
            Logger.d(LOG_TAG_SUFFIX, sb.toString());
        }
        return isFree;
    }

    /**
     * Does nothing while the flag is clear; otherwise restarts the delay, so the flag clears 200
     * ms after the latest call, e.g. calls at 0 and 150 ms clear it at about 350 ms.
     */
    public static synchronized void release(String from) {
        if (mBusy.get()) {
            Logger.d(LOG_TAG_SUFFIX, "AppStatus: RELEASING(" + from + ")");
            interruptRelease();
            startRelease(from);
        }
    }

    public static synchronized void runOnMainThreadWhenFreeAndSetBusy(@NonNull Runnable runnable, String from) {
        runOnMainThreadWhenFreeAndSetBusy(runnable, from, 0);
    }

    /**
     * Returns at once; each call gets its own thread, so several waiting requests compete for the
     * flag in no fixed order, and the flag stays busy after posting until something calls release.
     */
    public static synchronized void runOnMainThreadWhenFreeAndSetBusy(@NonNull Runnable runnable, String from, int delay) {
        Logger.d(LOG_TAG_SUFFIX, "AppStatus: RUN_WHEN_FREE(" + from + ") " + (mBusy.get() ? "now is BUSY" : "now is FREE"));
        new RunWhenFreeThread(runnable, from, delay).start();
    }

    public static synchronized boolean isBusy(String from) {
        Logger.d("AppStatus: isBusy(" + from + ") " + (mBusy.get() ? "BUSY" : "FREE"));
        return mBusy.get();
    }

    /**
     * Clears the flag directly and leaves any pending ReleaseThread running.
     */
    public static synchronized void init() {
        mBusy.set(false);
        Logger.d(LOG_TAG_SUFFIX, "AppStatus.init");
    }

    /**
     * Interrupting a thread that has already finished has no effect; any Throwable is swallowed.
     */
    private static void interruptRelease() {
        try {
            if (mReleaseThread != null) {
                mReleaseThread.interrupt();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Only reached from release, which holds the class lock while the field is replaced.
     */
    private static void startRelease(String from) {
        mReleaseThread = new ReleaseThread(from);
        mReleaseThread.start();
    }

    private static class RunWhenFreeThread extends Thread {
        private int mDelay;
        private MdcHandler mExecuteHandler;
        private String mFrom = "";
        private Runnable mRunnable;

        RunWhenFreeThread(@NonNull Runnable runnable, String from, int delay) {
            this.mRunnable = runnable;
            this.mFrom = from;
            this.mDelay = delay;
            this.mExecuteHandler = new MdcHandler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            boolean isFree = false;
            boolean isFirst = true;
            // Polls until the busy flag can be taken, then posts the runnable on the main thread
            while (!isFree) {
                isFree = AppStatus.mBusy.compareAndSet(false, true);
                if (isFree) {
                    if (AppStatus.LOG_IF_ALREADY_BUSY || isFirst) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("AppStatus: RUN_WHEN_FREE(").append(this.mFrom).append(") ");
                        sb.append(isFree ? "was FREE now BUSY" : "BUSY");
                        Logger.d(AppStatus.LOG_TAG_SUFFIX, sb.toString());
                    }
                    isFirst = false;
                } else {
                    // An interrupt only ends this sleep early; the loop has no exit other than
                    // taking the flag.
                    try {
                        Thread.sleep(AppStatus.WAITING_FREE_DELAY_MS);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // A failure while posting is logged and not rethrown, so this thread then ends.
            try {
                if (this.mDelay == 0) {
                    this.mExecuteHandler.post(this.mRunnable);
                } else {
                    this.mExecuteHandler.postDelayed(this.mRunnable, this.mDelay);
                }
            } catch (Throwable e1) {
                Logger.d(AppStatus.LOG_TAG_SUFFIX, "AppStatus: runOnMainThreadWhenFreeAndSetBusy error executing runnable: " + e1.getMessage());
            }
        }
    }

    private static class ReleaseThread extends Thread {
        private String mFrom = "";

        ReleaseThread(String from) {
            this.mFrom = from;
        }

        @Override
        public void run() {
            try {
                // An interrupt during this sleep throws, skipping the clear below and logging an
                // interrupted release.
                sleep(AppStatus.RELEASE_DELAY_MS);
                AppStatus.mBusy.set(false);
                Logger.d(AppStatus.LOG_TAG_SUFFIX, "AppStatus: RELEASED(" + this.mFrom + ")");
            } catch (Exception e) {
                Logger.d(AppStatus.LOG_TAG_SUFFIX, "AppStatus: INTERRUPTED_RELEASE(" + this.mFrom + ")");
            }
        }
    }
}
