/*
 * Part of com.dalnedor.android.namirialfea.exceptions of the first commit, written from its
 * callers (a stand-in for the vendor SDK's class). A signing that did not happen.
 */
package com.dalnedor.android.namirialfea.exceptions;

public class FCException extends Exception
{
	public FCException(String message)
	{
		super(message);
	}
}
