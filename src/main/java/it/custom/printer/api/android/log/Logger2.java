/*
 * Part of it.custom.printer.api.android.log of the first commit, written from its callers (a
 * stand-in for the Custom printer SDK's class). The other SDK version's name of
 * logging.Logger2 (see there); its static methods are inherited.
 */
package it.custom.printer.api.android.log;

public class Logger2 extends it.custom.printer.api.android.logging.Logger2 {
}
