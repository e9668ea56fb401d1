/*
 * Part of com.dalnedor.android.namirialfea.license of the first commit, written from its callers
 * (a stand-in for the vendor SDK's class). The single (not multi) licence's certificates. They
 * are kept by the native licence library, which is not available: there are none.
 */
package com.dalnedor.android.namirialfea.license;

import android.content.Context;

public class LicenseData
{
	/** The brand's keystore; null: no licence. */
	public byte[] getCertificateBrand(Context context)
	{
		return null;
	}

	/** The user's keystore; null: no licence. */
	public byte[] getCertificate(Context context)
	{
		return null;
	}
}
