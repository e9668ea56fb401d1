/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.StringUtils (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import java.util.regex.Pattern;

/** Null-tolerant string helpers. */
public final class StringUtils {

    /** An optional sign, then digits with at most one '.' or ',' decimal separator. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)");

    private StringUtils() {
    }

    /** {@code s} without leading and trailing blanks; {@code ""} for null. */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Replaces every occurrence of {@code search} in {@code text} with {@code replacement}, as
     * literal text (no regular expressions), left to right in one pass. Null text gives null; a
     * null or empty search leaves the text unchanged; a null replacement counts as empty.
     */
    public static String replace(String text, String search, String replacement) {
        if (text == null || search == null || search.isEmpty()) {
            return text;
        }
        return text.replace(search, replacement == null ? "" : replacement);
    }

    /** {@link #trim(String)} after removing every CR and LF; {@code ""} for null. */
    public static String trimAndRemoveNewLine(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\r", "").replace("\n", "").trim();
    }

    /** A string of {@code count} copies of {@code c}; empty when count is 0 or less. */
    public static String getStringOf(char c, int count) {
        if (count <= 0) {
            return "";
        }
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * {@code s} padded at the end with blanks up to {@code length} characters. A longer string is
     * returned whole; null counts as empty.
     */
    public static String getStringEndFill(String s, int length) {
        String text = s == null ? "" : s;
        if (text.length() >= length) {
            return text;
        }
        StringBuilder sb = new StringBuilder(length).append(text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Whether {@code s}, trimmed, is a plain decimal number: an optional sign and digits with at
     * most one '.' or ',' separator ("12", "-3.5", "0,25", ".5"). Null and empty give false.
     */
    public static boolean isNumber(String s) {
        return s != null && NUMBER.matcher(s.trim()).matches();
    }
}
