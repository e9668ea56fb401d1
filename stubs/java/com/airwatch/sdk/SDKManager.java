/*
 * Stand-in for the AirWatch SDK class com.airwatch.sdk.SDKManager (not served by any registry),
 * written from its callers in this app. It talks to no AirWatch agent; it reads the app's managed
 * configuration from the platform instead.
 */
package com.airwatch.sdk;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings a device-management console pushes to the app. Here they are the app's managed
 * configuration as Android's {@link RestrictionsManager} holds it, which device-management
 * consoles fill.
 */
public class SDKManager {

    private final Context mContext;

    private SDKManager(Context context) {
        mContext = context;
    }

    public static SDKManager init(Context context) {
        return new SDKManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** The pushed settings as text, key by key; empty when none are pushed. */
    public Map<String, String> getApplicationConfigSetting() {
        Map<String, String> settings = new HashMap<>();
        RestrictionsManager rm = (RestrictionsManager) mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = rm != null ? rm.getApplicationRestrictions() : null;
        if (restrictions != null) {
            for (String key : restrictions.keySet()) {
                Object value = restrictions.get(key);
                if (value != null) {
                    settings.put(key, String.valueOf(value));
                }
            }
        }
        return settings;
    }
}
