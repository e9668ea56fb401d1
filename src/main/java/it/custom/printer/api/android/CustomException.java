/*
 * Part of it.custom.printer.api.android of the first commit, written from its callers (a stand-in
 * for the Custom printer SDK's class). An error of the printer driver with a numeric code, which
 * the message carries; the connections use 2 (bad argument), 3 (connection), 4 (transmission),
 * 6 (no device), 7 (wrong device or interface) and 8 (discovery socket).
 */
package it.custom.printer.api.android;

public class CustomException extends Exception {

    public CustomException(long errorCode) {
        this(errorCode, "Printer error");
    }

    public CustomException(long errorCode, String message) {
        super(message + " (code " + errorCode + ")");
    }
}
