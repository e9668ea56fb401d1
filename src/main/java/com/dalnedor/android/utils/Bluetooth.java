/*
 * Checks whether the device declares Bluetooth Low Energy support and asks the user to switch
 * Bluetooth on. enableBLE starts the intent from getEnableBLEIntent, so the user's answer returns
 * to the activity under requestCode.
 */
package com.dalnedor.android.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class Bluetooth
{
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean isBLEAvailable(Context context)
	{
		boolean ret = false;

		if (Build.VERSION.SDK_INT >= 15)
			ret = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		return ret;
	}

	public static void enableBLE(Activity activity, int requestCode)
	{
		activity.startActivityForResult(getEnableBLEIntent(), requestCode);
	}

	public static Intent getEnableBLEIntent()
	{
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		return enableIntent;
	}
}
