package com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode;

/**
 * Receives the data and the connection changes of the KDC reader handled by KdcBarcodeManager.
 * Called on the thread of the manager's handlers (the main thread).
 */
public interface KdcBarcodeManagerListener {

	/**
	 * Called with the trimmed data read by the KDC device (barcode, MSR, GPS or NFC data).
	 * @param data the data read
	 */
	public void onKdcData(String data);

	/**
	 * Called when the connection to the KDC device is established.
	 */
	public void onKdcConnected();

	/**
	 * Called when the connection to the KDC device is lost or could not be established.
	 */
	public void onKdcDisconnected();

}
