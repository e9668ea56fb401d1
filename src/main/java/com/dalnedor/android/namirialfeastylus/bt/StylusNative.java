/*
 * Part of com.dalnedor.android.namirialfeastylus.bt of the first commit, written from its callers
 * (a stand-in for the vendor SDK's bridge to its native stylus library). That library is not
 * available: each method fails as a call into a library that was never loaded does.
 */
package com.dalnedor.android.namirialfeastylus.bt;

final class StylusNative
{
	private StylusNative()
	{
	}

	/** The tablet's button count. */
	static int n(Device device)
	{
		throw new UnsatisfiedLinkError("Stylus native library not available");
	}

	/** The tablet's maximum pressure. */
	static int k(Device device)
	{
		throw new UnsatisfiedLinkError("Stylus native library not available");
	}
}
