/*
 * Stand-in for the maker's library enum com.belsaro.appupdater.enums.Display (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.appupdater.enums;

/** How {@link com.belsaro.appupdater.AppUpdater} shows an available update. */
public enum Display {
    DIALOG
}
