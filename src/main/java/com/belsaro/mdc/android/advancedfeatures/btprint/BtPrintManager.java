package com.belsaro.mdc.android.advancedfeatures.btprint;

import com.belsaro.mdc.android.model.TabGen;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows at most one Bluetooth print session at a time and forwards its events to a single
 * listener.
 */
public class BtPrintManager {

	// Singleton
	private static BtPrintManager me = null;

	// Data
	private AtomicBoolean mPrinting = new AtomicBoolean(false);
	private BtPrintListener mBtPrintListener = null;

	private BtPrintManager() {
		// EMPTY
	}

	public static BtPrintManager getInstance() {
		if (me == null) {
			me = new BtPrintManager();
		}
		return me;
	}

	/**
	 * Ignored while a print is running, so a session's events keep going to the listener that was
	 * set when it started.
	 */
	public void setBtPrintListener(BtPrintListener listener) {
		if (!mPrinting.get()) {
			mBtPrintListener = listener;
		}
	}

	/**
	 * Returns false without starting anything if a session is already active. Only onEndBtPrint
	 * clears the flag. The error callbacks just forward, so until an end event arrives, every
	 * later call returns false.
	 */
	public synchronized boolean print(int printerType, String printerName, String title, String subTitle, Vector<String> vLabels, Vector<String> vData, Vector<TabGen> ftgs, int startIndex) {
		// Try to activate the flag; it is reset when the print ends
		if (mPrinting.compareAndSet(false, true)) {
			// Create print session and set the listener
			BtPrint thread = new BtPrint(printerType, printerName, title, subTitle, vLabels, vData, ftgs, startIndex);
			thread.setBtPrintListener(new BtPrintListener() {
				
				@Override
				public void onStartBtPrint() {
					// Forward event
					if (mBtPrintListener != null) {
						mBtPrintListener.onStartBtPrint();
					}
				}

				// The flag is cleared before forwarding, so the listener can start the next print
				// from inside this callback.
				@Override
				public void onEndBtPrint(int response) {
					// Reset flag
					mPrinting.set(false);
					
					// Forward event
					if (mBtPrintListener != null) {
						mBtPrintListener.onEndBtPrint(response);
					}
				}
				

				@Override
				public void onErrorBtUnsupported() {
					// Forward event
					if (mBtPrintListener != null) {
						mBtPrintListener.onErrorBtUnsupported();
					}
				}

				@Override
				public void onErrorBtIsOff() {
					// Forward event
					if (mBtPrintListener != null) {
						mBtPrintListener.onErrorBtIsOff();
					}
				}

				@Override
				public void onErrorBtPrinterNotFound(String btPrinterNameOrMac) {
					// Forward event
					if (mBtPrintListener != null) {
						mBtPrintListener.onErrorBtPrinterNotFound(btPrinterNameOrMac);
					}
				}
			});
			
			// Start print
			thread.startPrint();
			
			// OK, print session has been initialized
			return true;
		}
		else {
			// Another print session is already in progress
			return false;
		}
	}
}
