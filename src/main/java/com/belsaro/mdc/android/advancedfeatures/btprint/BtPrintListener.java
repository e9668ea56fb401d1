package com.belsaro.mdc.android.advancedfeatures.btprint;

/**
 * Events of a Bluetooth print job (BtPrint, forwarded by BtPrintManager). onStartBtPrint runs on
 * the thread that starts the job; every other callback runs on the print thread, so listeners that
 * touch the UI must post to the main thread. Each error callback is followed by onEndBtPrint with
 * the matching BtPrint.RESULT_CODE_* value.
 */
public interface BtPrintListener {

	/**
	 * Called just before the print thread starts.
	 */
	public void onStartBtPrint();

	/**
	 * Called when the job ends, whatever the outcome.
	 * @param resultCode one of the BtPrint.RESULT_CODE_* values (RESULT_CODE_OK on success)
	 */
	public void onEndBtPrint(int resultCode);

	/**
	 * Called when the device has no Bluetooth adapter.
	 */
	public void onErrorBtUnsupported();

	/**
	 * Called when Bluetooth is turned off.
	 */
	public void onErrorBtIsOff();

	/**
	 * Called when no paired device has the configured printer address.
	 * @param printerName the printer name taken from the "Name [MAC]" setting
	 */
	public void onErrorBtPrinterNotFound(String printerName);

}
