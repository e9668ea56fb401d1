/*
 * Part of com.dalnedor.android.namirialfea.license of the first commit, written from its callers
 * (a stand-in for the vendor SDK's bridge to its native licence library). That library is not
 * available, so every method gives the answer of a device that holds no licence: no web service
 * path, no authorisation code, no product, nothing stored, nothing saved, nothing activated.
 */
package com.dalnedor.android.namirialfea.license;

import android.content.Context;

public final class NativeLicense
{
	private NativeLicense()
	{
	}

	/** Not activated: the native library is missing. */
	public static boolean activate(Context context)
	{
		return false;
	}

	/** No service path known: the request goes to the host's root. */
	public static String getWSBaseURL(Context context)
	{
		return "";
	}

	public static String getWSURL(Context context)
	{
		return "";
	}

	/** No authorisation code. */
	public static String getWSAuthCode()
	{
		return "";
	}

	/** No product. */
	public static String getProduct()
	{
		return "";
	}

	/** Nothing is stored, so nothing is saved. */
	public static boolean saveMultiLicense(Context context, String licenseCode, String licenseData,
										   String certificate, String certificateBrand)
	{
		return false;
	}

	public static String[] getMultiLicenseCodes(Context context)
	{
		return new String[0];
	}

	public static String getMultiLicense(Context context, String licenseCode)
	{
		return null;
	}

	public static String getMultiCertificate(Context context, String licenseCode)
	{
		return null;
	}

	public static String getMultiCertificateBrand(Context context, String licenseCode)
	{
		return null;
	}

	public static void cleanMultiLicense(Context context, String licenseCode)
	{
	}

	public static void cleanAllMultiLicenses(Context context)
	{
	}
}
