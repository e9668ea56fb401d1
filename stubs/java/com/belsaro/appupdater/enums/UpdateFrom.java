/*
 * Stand-in for the maker's library enum com.belsaro.appupdater.enums.UpdateFrom (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.appupdater.enums;

/** Where {@link com.belsaro.appupdater.AppUpdater} looks for the newest version. */
public enum UpdateFrom {
    GOOGLE_PLAY
}
