package com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode;

/**
 * Receives the barcodes sent to IpBarcodeManager over its socket. Called on the thread of the
 * manager's handler (the main thread), and only while capture is enabled.
 */
public interface IpBarcodeManagerListener {

	/**
	 * Called with the trimmed line received from the client.
	 * @param data the barcode data
	 */
	public void onIpBarcodeData(String data);

}
