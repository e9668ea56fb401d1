package com.belsaro.mdc.android.advancedfeatures.barcode;

import com.belsaro.mdc.android.app.AppParams;

/**
 * Class that contains an utility methods that indicates the type of barcode used.
 */
public class BarcodeManager implements AppParams.ParamsKeys {

	/**
	 * Private constructor
	 */
	private BarcodeManager() {
	}

	/**
	 * Check if the application use the KDC barcode device
	 */
	public static boolean isKdcBarcodeEnabled() {
		// Any non-empty value counts, including the "[BLE]" suffixed form; the address is not
		// validated here.
		String btAddress = AppParams.getInstance().getStringValue("kdcbtaddress");
		// NOTE: KDC PARAM CAN HAVE THE FOLLOWING FORMATS (btaddress or btaddress[BLE])
		return btAddress != null && btAddress.length() > 0;
	}

	/**
	 * Check if the application use the integrated barcode reader and Ip communication
	 */
	public static boolean isIntegratedBarcodeIPEnabled() {
		// The prefix match is case-sensitive, so a value starting with "ip" does not enable IP
		// mode.
		String internalBarcodeType = AppParams.getInstance().getStringValue("internalbarcodetype");
		// Note: BARCODE WITH IP IS ENABLED IF THE PARAM CONTAINS A VALUE STARTING WITH IP
		return internalBarcodeType != null && internalBarcodeType.length() > 0 && internalBarcodeType.startsWith("IP");

	}

	/**
	 * Check if the application use the integrated barcode reader and emulated keyboard
	 */
	public static boolean isIntegratedBarcodeEmulatedKeyboardEnabled() {
		// This is the exact complement of isIntegratedBarcodeIPEnabled, so exactly one of the two
		// is true for any value.
		String internalBarcodeType = AppParams.getInstance().getStringValue("internalbarcodetype");
		// Note: BARCODE WITH EMULATED KEYBOARD IF THE INTERNAL BARCODE TYPE IS NULL/EMPTY OR
		// DOESN'T START WITH IP
		return internalBarcodeType == null ||
			   internalBarcodeType.length() <= 0 ||
			   !internalBarcodeType.startsWith("IP");
	}

}
