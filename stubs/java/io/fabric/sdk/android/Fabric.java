/*
 * Stand-in for the Fabric SDK class io.fabric.sdk.android.Fabric (not served by any registry),
 * written from its callers in this app. It sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

/** Starts the Fabric kits (crash reporting, statistics). Here no kit is started. */
public final class Fabric {

    private Fabric() {}

    public static void with(Context context, Object... kits) {
    }
}
