/*
 * Receives a license task's outcome on the UI thread.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.support.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public interface OnLicenseTaskEndListener
{
    void onEnd(@NonNull LicenseTaskEndStatus status);
}
