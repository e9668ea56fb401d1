/*
 * Part of it.custom.printer.api.android.util of the first commit, written from its callers (a
 * stand-in for the Custom printer SDK's class). The other SDK version's name of utils.ByteUtils
 * (see there); its static methods are inherited.
 */
package it.custom.printer.api.android.util;

public class ByteUtils extends it.custom.printer.api.android.utils.ByteUtils {
}
