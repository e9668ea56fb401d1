/*
 * Checks whether the caller is on the main thread and posts Runnables to the main Looper, with an
 * optional delay.
 */
package com.belsaro.mdc.android.gui.helper;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtil {

    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void runOnMainThread(Runnable run) {
        runOnMainThread(run, 0);
    }

    public static void runOnMainThread(Runnable run, int delayMillis) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new Handler is made for each call. A delay of 0 still posts the Runnable rather than
        // running it inline, even on the main thread.
        if (delayMillis==0) mainHandler.post(run);
        else mainHandler.postDelayed(run, delayMillis);
    }
}
