/*
 * Stand-in for the maker's library class com.belsaro.appupdater.AppUpdater (not served by any
 * registry), written from its callers in this app. It never finds an update.
 */
package com.belsaro.appupdater;

import android.content.Context;

import com.belsaro.appupdater.enums.Display;
import com.belsaro.appupdater.enums.UpdateFrom;

/**
 * Checks for a newer version of the app and offers it to the user. This stand-in has no update
 * source: {@link #start} finds nothing, shows nothing and never calls the listener.
 */
public class AppUpdater {

    private final Context mContext;
    private boolean mSimulateUpdateAvailable = false;
    private String mDialogButtonDoNotShowAgain = "";
    private String mDialogButtonDismiss = "";
    private UpdateFrom mUpdateFrom = UpdateFrom.GOOGLE_PLAY;
    private Display mDisplay = Display.DIALOG;

    public AppUpdater(Context context) {
        mContext = context;
    }

    /** When true, an update would be reported even if none exists. */
    public AppUpdater setSimulateUpdateAvailable(boolean simulate) {
        mSimulateUpdateAvailable = simulate;
        return this;
    }

    /** Label of the dialog's "do not show again" button; empty hides the button. */
    public AppUpdater setDialogButtonDoNotShowAgain(String text) {
        mDialogButtonDoNotShowAgain = text;
        return this;
    }

    /** Label of the dialog's dismiss button; empty hides the button. */
    public AppUpdater setDialogButtonDismiss(String text) {
        mDialogButtonDismiss = text;
        return this;
    }

    /** Where the newest version is looked up. */
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        mUpdateFrom = updateFrom;
        return this;
    }

    /** How an available update is shown to the user. */
    public AppUpdater setDisplay(Display display) {
        mDisplay = display;
        return this;
    }

    /**
     * Starts the check. The listener hears about the user's choice in the update dialog; as no
     * update is ever found here, no dialog is shown and the listener is not called.
     */
    public void start(AppUpdaterListener listener) {
        // No update source is available to this stand-in.
    }
}
