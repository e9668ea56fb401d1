/*
 * Part of com.dalnedor.android.namirialfea.license of the first commit, written from its callers
 * (a stand-in for the vendor SDK's class). The single-licence entry point; its LicenseData has
 * no certificates (see there).
 */
package com.dalnedor.android.namirialfea.license;

import android.content.Context;

public class License
{
	public enum LicenseTaskEndStatus
	{
		ERROR_LICENSE_NOT_FOUND
	}

	public interface OnLicenseTaskEndListener
	{
		void onLicenseTaskEnd(LicenseTaskEndStatus status);
	}

	private static License instance;

	private final LicenseData licenseData = new LicenseData();

	private License()
	{
	}

	public static synchronized License getInstance(Context context)
	{
		if (instance == null)
			instance = new License();
		return instance;
	}

	public LicenseData getLicenseData()
	{
		return licenseData;
	}
}
