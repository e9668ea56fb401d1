/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.IOUtils (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import java.io.Closeable;

/** Stream helpers. */
public final class IOUtils {

    private IOUtils() {
    }

    /** Closes {@code closeable}, ignoring null and any exception. */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Closing is best effort.
        }
    }
}
