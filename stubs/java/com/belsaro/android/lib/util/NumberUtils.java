/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.NumberUtils (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import java.util.regex.Pattern;

/**
 * Text to number conversions that never throw: text that is null, empty or not a number gives
 * the default value (0 when none is given). Blanks around the text are ignored.
 */
public final class NumberUtils {

    /** Plain decimal notation with an optional exponent: no hex, NaN, Infinity or type suffix. */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private NumberUtils() {
    }

    public static int convertStringToInteger(String s) {
        return convertStringToInteger(s, 0);
    }

    /** The integer in {@code s} ("42", "+42", "-7"), or {@code defaultValue}. */
    public static int convertStringToInteger(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long convertStringToLong(String s) {
        return convertStringToLong(s, 0L);
    }

    /** The integer in {@code s}, or {@code defaultValue}. */
    public static long convertStringToLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double convertStringToDouble(String s) {
        return convertStringToDouble(s, 0d);
    }

    /**
     * The decimal number in {@code s}, or {@code defaultValue}. A comma is accepted as the decimal
     * separator when the text has no point ("2,5" is 2.5).
     */
    public static double convertStringToDouble(String s, double defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        String text = s.trim();
        if (text.indexOf('.') < 0 && text.indexOf(',') == text.lastIndexOf(',')) {
            text = text.replace(',', '.');
        }
        if (!DECIMAL.matcher(text).matches()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
