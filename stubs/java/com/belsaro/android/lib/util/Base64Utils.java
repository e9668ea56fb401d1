/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.Base64Utils (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import android.util.Base64;

/**
 * Base64 (RFC 4648, standard alphabet) on {@link android.util.Base64}, which, unlike
 * {@code java.util.Base64}, exists on every API level the app supports.
 */
public final class Base64Utils {

    private static final byte[] EMPTY = new byte[0];

    private Base64Utils() {
    }

    /**
     * Decodes {@code base64}; line breaks and blanks in it are ignored. Null, empty or malformed
     * text gives an empty array, never null and never an exception.
     */
    public static byte[] decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return EMPTY;
        }
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return EMPTY;
        }
    }

    /** Encodes {@code data} on one line, with padding; null gives {@code ""}. */
    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
