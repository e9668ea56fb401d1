/*
 * Part of com.dalnedor.android.connection of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). What ServiceRequest reports as a request runs.
 */
package com.dalnedor.android.connection;

public interface ResultHandler
{
	void onStart();

	void onSuccess(Object result);

	void onError(Exception e);
}
