/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). The device a graphometric signature was taken on, as
 * FCSignatureGraphometric.prepareDevice works it out.
 */
package com.dalnedor.android.namirialfea;

class SignatureDeviceInfo
{
	final double widthMm;
	final double heightMm;
	final int xResolution;
	final int yResolution;
	/** Pixels per inch, times 100. */
	final int ppi;
	final int screenWidth;
	final int screenHeight;
	/** The signature area in hundredths of a pixel. */
	final int normalizedWidth;
	final int normalizedHeight;
	final int pressureMax;
	final String friendlyName;

	SignatureDeviceInfo(double widthMm, double heightMm, int xResolution, int yResolution, int ppi,
						int screenWidth, int screenHeight, int normalizedWidth, int normalizedHeight,
						int pressureMax, String friendlyName)
	{
		this.widthMm = widthMm;
		this.heightMm = heightMm;
		this.xResolution = xResolution;
		this.yResolution = yResolution;
		this.ppi = ppi;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.normalizedWidth = normalizedWidth;
		this.normalizedHeight = normalizedHeight;
		this.pressureMax = pressureMax;
		this.friendlyName = friendlyName;
	}
}
