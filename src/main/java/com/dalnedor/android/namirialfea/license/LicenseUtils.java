/*
 * Part of com.dalnedor.android.namirialfea.license of the first commit, written from its callers
 * (a stand-in for the vendor SDK's class).
 */
package com.dalnedor.android.namirialfea.license;

public final class LicenseUtils
{
	private LicenseUtils()
	{
	}

	/**
	 * The brand a promo code belongs to: the text before its first '-', upper case ("" when there
	 * is none). The callers do not show the vendor's rule; this is the stand-in's.
	 */
	public static String getBrandByPromoCode(String promoCode)
	{
		if (promoCode == null)
			return "";
		int dash = promoCode.indexOf('-');
		return dash > 0 ? promoCode.substring(0, dash).trim().toUpperCase() : "";
	}
}
