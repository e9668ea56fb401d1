/*
 * Stand-in for the maker's library interface com.belsaro.appupdater.AppUpdaterListener (not served
 * by any registry), written from its callers in this app.
 */
package com.belsaro.appupdater;

/** Hears the user's choice in the "update available" dialog of {@link AppUpdater}. */
public interface AppUpdaterListener {

    /** The user chose to go and install the update. */
    void onUpdateAvailableDialogGoToUpdate();

    /** The user closed the dialog without updating. */
    void onUpdateAvailableDialogAbort();
}
