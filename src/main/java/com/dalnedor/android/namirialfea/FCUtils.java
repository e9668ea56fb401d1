/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). The device a signature is taken on. The SDK's list of
 * known signing devices is not shown by the callers: no device counts as a known one, and the
 * generic device is this phone's screen.
 */
package com.dalnedor.android.namirialfea;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class FCUtils
{
	/** Pressure steps of a generic device (touch pressures are fractions of 1). */
	private static final int GENERIC_PRESSURE_LEVELS = 1024;

	public static class Device
	{
		/** Screen size in pixels. */
		public int width;
		public int height;
		/** Screen size in millimetres. */
		public float width_mm;
		public float height_mm;
		public int pressure_levels;
		public String friendlyName;
	}

	public static boolean isDeviceSupported()
	{
		return false;
	}

	/** The known device this is; null, as none is known. */
	public static Device getDevice()
	{
		return null;
	}

	public static Device getGenericDevice(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Device device = new Device();
		device.width = metrics.widthPixels;
		device.height = metrics.heightPixels;
		device.width_mm = metrics.xdpi > 0 ? metrics.widthPixels / metrics.xdpi * 25.4f : 0;
		device.height_mm = metrics.ydpi > 0 ? metrics.heightPixels / metrics.ydpi * 25.4f : 0;
		device.pressure_levels = GENERIC_PRESSURE_LEVELS;
		device.friendlyName = Build.MANUFACTURER + " " + Build.MODEL;
		return device;
	}
}
