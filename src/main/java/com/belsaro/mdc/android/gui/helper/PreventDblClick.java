package com.belsaro.mdc.android.gui.helper;

import com.belsaro.mdc.android.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class helper to prevent and handle double click
 *
 */
public class PreventDblClick {

    // Final vars
    private static final boolean LOG_IF_ALREADY_BUSY = false;
    /**
     * Each accepted click blocks further clicks for this many milliseconds, unless a later
     * accepted click restarts the countdown.
     */
    private static final int RELEASE_DELAY_MS = 800;
    private static final String LOG_TAG_SUFFIX = "PREVENT_DBL_CLICK";

    // Static vars
    private static final AtomicBoolean mBusy = new AtomicBoolean(false);
    /**
     * Static, so one busy flag and one pending release are shared by every caller in the process.
     */
    private static ReleaseThread mReleaseThread = null;

    private PreventDblClick() {
        mBusy.set(false);
    }

    /**
     * Method that return true (and set to busy) if <b>isBusy</b> is false,
     * otherwise does not set busy and returns false<br/><br/>
     * <p>
     * Add every STATEMENT you want protect between calling:<br/><br/>
     * <p>
     * <pre>
     * if (PreventDblClick.canClick("method-name")) {
     * ...
     * // Insert here your function
     * ...
     * }
     * </pre>
     *
     * @param from the caller name of the method
     * @return boolean
     */
    public static synchronized boolean canClick(String from) {
        // compareAndSet lets only the first caller in the window get true; every other call
        // returns false until the release thread clears the flag.
        boolean toReturn = mBusy.compareAndSet(false, true);
        if (toReturn) {
            // An interrupted release thread ends its sleep without clearing the flag, so only the
            // newest thread started below can free the lock.
            interruptRelease();
            release(from);
            Logger.d(LOG_TAG_SUFFIX,
                    "PreventDblClick: CAN_CLICK(" + from + ")" + (toReturn ? " was FREE now BUSY" : "BUSY"));
        }
        return toReturn;
    }

    private static void release(String from) {
        if (mBusy.get()) {
            Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: RELEASING(" + from + ")");
            interruptRelease();
            startRelease(from);
        }
    }

    private static void interruptRelease() {
        if (mReleaseThread != null) {
            try {
                mReleaseThread.interrupt();
            } catch (Throwable ex) {
            }
        }
    }

    private static void startRelease(String from) {
        mReleaseThread = new ReleaseThread(from);
        mReleaseThread.start();
    }

    private static class ReleaseThread extends Thread {
        private String mFrom = "";

        public ReleaseThread(String from) {
            mFrom = from;
        }

        @Override
        public void run() {
            try {
                // When interrupted, the flag stays busy and the catch below only logs.
                Thread.sleep(RELEASE_DELAY_MS);
                mBusy.set(false);
                Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: RELEASED(" + mFrom + ")");
            } catch (Exception ex) {
                Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: INTERRUPTED_RELEASE(" + mFrom + ")");
            }
        }
    }
}
