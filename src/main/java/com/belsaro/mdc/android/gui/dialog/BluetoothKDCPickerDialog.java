package com.belsaro.mdc.android.gui.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.OnDialogSingleChoice;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.util.List;

/**
 * Lists the paired Bluetooth devices for the KDC scanner and reports the one the user taps in the
 * form of the "kdcbtaddress" setting: KdcBarcodeManager connects by device name, so the value is
 * the device name, followed by "[BLE]" for a Bluetooth Low Energy connection (for example
 * "KDC200[BLE]"). Devices without a name cannot be matched and are left out. The device named in
 * the current value starts checked.
 * <p>
 * Bluetooth missing, turned off, without permission or without paired devices is handled as in
 * BluetoothPickerDialog.
 */
public class BluetoothKDCPickerDialog {

	/** Suffix that KdcBarcodeManager strips from the setting to know it is a BLE device. */
	public static final String BLE_SUFFIX = "[BLE]";

	//======================================================================================|
	//  INTERFACE LISTENER
	//======================================================================================|
	public interface BluetoothKDCPickerDialogListener {
		/**
		 * Called with the picked device as stored in "kdcbtaddress": its name, with "[BLE]"
		 * appended in BLE mode.
		 */
		public void onKdcSelect(String kdcName);
	}

	private Context mContext = null;
	private String mCurrentValue = "";
	private boolean mBle = false;
	private BluetoothKDCPickerDialogListener mListener = null;
	private List<BluetoothDevice> mDevices = null;

	/**
	 * @param context		the form showing the dialog
	 * @param currentValue	the current "kdcbtaddress" value; its device starts checked
	 * @param ble			true to report the device as a BLE one (name + "[BLE]")
	 * @param listener		receives the picked device
	 */
	public BluetoothKDCPickerDialog(Context context, String currentValue, boolean ble, BluetoothKDCPickerDialogListener listener) {
		mContext = context;
		mCurrentValue = currentValue != null ? currentValue : "";
		mBle = ble;
		mListener = listener;
	}

	// ============================================================================
	// = PUBLIC
	// ============================================================================
	public void show() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				BluetoothPickerDialog.showMessage(mContext, mContext.getString(R.string.msgBTUnsupported));
				return;
			}
			if (BluetoothPickerDialog.requestConnectPermissionIfNeeded(mContext, new Runnable() {
				@Override
				public void run() {
					show();
				}
			})) {
				return;
			}
			if (!adapter.isEnabled()) {
				BluetoothPickerDialog.requestEnableBluetooth(mContext);
				return;
			}
			mDevices = BluetoothPickerDialog.getBondedDevices(adapter, true);
			if (mDevices.isEmpty()) {
				BluetoothPickerDialog.openBluetoothSettings(mContext);
				return;
			}

			// Items show "Name [MAC]" so that devices with the same name can be told apart
			String currentName = getDeviceNameFromValue(mCurrentValue);
			CharSequence[] items = new CharSequence[mDevices.size()];
			int selectedIndex = -1;
			for (int i = 0; i < mDevices.size(); i++) {
				BluetoothDevice device = mDevices.get(i);
				items[i] = BluetoothPickerDialog.getPrinterValue(device);
				if (selectedIndex < 0 && BluetoothPickerDialog.getDeviceName(device, false).equalsIgnoreCase(currentName)) {
					selectedIndex = i;
				}
			}

			CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(mContext.getString(R.string.select) + (mBle ? " " + BLE_SUFFIX : ""));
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
			String value = BluetoothPickerDialog.getDeviceName(mDevices.get(which), false);
			if (mBle) value = value + BLE_SUFFIX;
			mListener.onKdcSelect(value);
		}
	}

	/**
	 * The device name of a "kdcbtaddress" value: without the "[BLE]" suffix, trimmed.
	 */
	private static String getDeviceNameFromValue(String value) {
		if (value == null) return "";
		return value.replace(BLE_SUFFIX, "").trim();
	}
}
