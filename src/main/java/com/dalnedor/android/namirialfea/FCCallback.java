/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). Where the PDF reader and signer report.
 */
package com.dalnedor.android.namirialfea;

public interface FCCallback
{
	void log(String message);

	/**
	 * An error with its code: 100 unexpected, 101 encrypted document, 102 encryption format,
	 * 103 signing certificate invalid, 104 certificate issuer unknown, 105 biometric data
	 * encryption.
	 */
	boolean error(String message, int code);
}
