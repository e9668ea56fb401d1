package com.belsaro.mdc.android.gui.dialog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.OnDialogSingleChoice;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.PrintDataCollectionSummaryDialog.BluetoothPrinterPickerDialogListener;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices and reports the one the user taps as "Name [MAC]", the form
 * BtPrint expects in the "printerid" setting. The device of the current value, matched by its
 * address, starts checked.
 * <p>
 * Before the list can be shown: a device without Bluetooth gets a message; from Android 12 the
 * BLUETOOTH_CONNECT permission is requested (when the context is a FrmModel); Bluetooth turned off
 * opens the system request to turn it on; no paired device opens the Bluetooth settings so the
 * user can pair one. In these cases the user opens the picker again afterwards.
 */
public class BluetoothPickerDialog {

	/** Request code of the BLUETOOTH_CONNECT permission request. */
	static final int REQUEST_CODE_BT_CONNECT_PERMISSION = 23811;

	private Context mContext = null;
	private BluetoothPrinterPickerDialogListener mListener = null;
	private String mCurrentValue = "";
	private List<BluetoothDevice> mDevices = null;

	/**
	 * @param context		the form showing the dialog
	 * @param listener		receives the picked printer as "Name [MAC]"
	 * @param currentValue	the current setting, "Name [MAC]" or ""; its device starts checked
	 */
	public BluetoothPickerDialog(Context context, BluetoothPrinterPickerDialogListener listener, String currentValue) {
		mContext = context;
		mListener = listener;
		mCurrentValue = currentValue != null ? currentValue : "";
	}

	// ============================================================================
	// = PUBLIC
	// ============================================================================
	public void show() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				showMessage(mContext, mContext.getString(R.string.msgBTUnsupported));
				return;
			}
			if (requestConnectPermissionIfNeeded(mContext, new Runnable() {
				@Override
				public void run() {
					show();
				}
			})) {
				return;
			}
			if (!adapter.isEnabled()) {
				requestEnableBluetooth(mContext);
				return;
			}
			mDevices = getBondedDevices(adapter, false);
			if (mDevices.isEmpty()) {
				openBluetoothSettings(mContext);
				return;
			}

			// Items show "Name [MAC]", the same text that is reported
			String currentMac = getMacAddress(mCurrentValue);
			CharSequence[] items = new CharSequence[mDevices.size()];
			int selectedIndex = -1;
			for (int i = 0; i < mDevices.size(); i++) {
				BluetoothDevice device = mDevices.get(i);
				items[i] = getPrinterValue(device);
				if (selectedIndex < 0 && device.getAddress().equalsIgnoreCase(currentMac)) {
					selectedIndex = i;
				}
			}

			CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(mContext.getString(R.string.select));
			builder.setCancelable(true);
			// Without a positive button a tap picks the device and closes the dialog
			builder.setItems(items, selectedIndex, new OnDialogSingleChoice() {
				@Override
				public void onSelection(CustomDialog dialog, int which, CharSequence value) {
					onDeviceClick(which);
				}
			});
			builder.setNegativeButton(mContext.getString(R.string.cancel), null);
			builder.show();

		} catch (Exception e) {
			Logger.e(e);
		}
	}

	// ============================================================================
	// = LISTENER
	// ============================================================================
	private void onDeviceClick(int which) {
		if (mListener != null && mDevices != null && which >= 0 && which < mDevices.size()) {
			mListener.onPrinterSelect(getPrinterValue(mDevices.get(which)));
		}
	}

	// ============================================================================
	// = HELPERS (shared with BluetoothKDCPickerDialog)
	// ============================================================================

	/**
	 * "Name [MAC]"; a device without a name uses its address as name.
	 */
	static String getPrinterValue(BluetoothDevice device) {
		return getDeviceName(device, true) + " [" + device.getAddress() + "]";
	}

	/**
	 * The text between '[' and ']' of a "Name [MAC]" value, or "" when there is none.
	 */
	static String getMacAddress(String value) {
		if (value == null) return "";
		int begin = value.indexOf('[');
		int end = value.indexOf(']', begin + 1);
		if (begin < 0 || end < 0) return "";
		return value.substring(begin + 1, end).trim();
	}

	/**
	 * The device name, trimmed; with none, the address when addressAsDefault, otherwise "".
	 */
	static String getDeviceName(BluetoothDevice device, boolean addressAsDefault) {
		String name = null;
		try {
			name = device.getName();
		} catch (SecurityException e) {
			Logger.e(e);
		}
		name = name != null ? name.trim() : "";
		if (name.isEmpty() && addressAsDefault) {
			name = device.getAddress();
		}
		return name;
	}

	/**
	 * The paired devices sorted by name. Empty when they cannot be read.
	 * @param namedOnly	true to leave out the devices without a name
	 */
	static List<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter, final boolean namedOnly) {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		try {
			Set<BluetoothDevice> bonded = adapter.getBondedDevices();
			if (bonded != null) {
				for (BluetoothDevice device : bonded) {
					if (namedOnly && getDeviceName(device, false).isEmpty()) continue;
					devices.add(device);
				}
			}
		} catch (SecurityException e) {
			Logger.e(e);
		}
		Collections.sort(devices, new Comparator<BluetoothDevice>() {
			@Override
			public int compare(BluetoothDevice d1, BluetoothDevice d2) {
				return getDeviceName(d1, true).compareToIgnoreCase(getDeviceName(d2, true));
			}
		});
		return devices;
	}

	/**
	 * From Android 12 the paired devices and their names need BLUETOOTH_CONNECT. When it is
	 * missing and the context is a FrmModel, asks for it and runs onGranted once granted.
	 * @return true when a request was made (the caller stops and waits for onGranted)
	 */
	static boolean requestConnectPermissionIfNeeded(Context context, final Runnable onGranted) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
		if (App.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) return false;
		if (!(context instanceof FrmModel)) return false;
		((FrmModel) context).getPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_CODE_BT_CONNECT_PERMISSION, new FrmModel.RequestPermessionCallback() {
			@Override
			public void onPermissionGranted(int reqCode) {
				onGranted.run();
			}

			@Override
			public void onPermissionDenied(int reqCode) {
				Logger.d("Bluetooth picker: BLUETOOTH_CONNECT denied");
			}
		});
		return true;
	}

	/**
	 * Opens the system request to turn Bluetooth on.
	 */
	static void requestEnableBluetooth(Context context) {
		startActivity(context, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	/**
	 * Opens the Bluetooth settings, where devices are paired.
	 */
	static void openBluetoothSettings(Context context) {
		startActivity(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}

	private static void startActivity(Context context, Intent intent) {
		try {
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * A dialog with the message and OK.
	 */
	static void showMessage(Context context, String message) {
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(context);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setContent(message);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getString(R.string.ok), null);
			builder.show();
		} catch (Exception e) {
			Logger.e(e);
		}
	}
}
