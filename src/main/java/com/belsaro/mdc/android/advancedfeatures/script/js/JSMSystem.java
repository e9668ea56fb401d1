/*
 * Gives page scripts platform details and two file operations. copyFile and writeTextFile return
 * true on success. On failure they pass the error to printJsExceprion and Logger.e, then return
 * false instead of throwing into the script.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.commons.io.FileUtils;

public class JSMSystem extends AJSM {

	//
	// Constructors
	//
	public JSMSystem(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);
	}

	//
	// Methods
	//
	@JavascriptInterface
	public int getApiLevel() {
		// A fixed value, the same on every device.
		return 10;
	}

	@JavascriptInterface
	public String getPlatform() {
		return "ANDROID";
	}

	@JavascriptInterface
	public String getAppVersion() {
		return App.getInstance().getVersionStr();
	}

	@JavascriptInterface
	public boolean copyFile(String srcPath, String destPath) {

		try {
			// A failure here, such as a missing source, is caught below and turns into false.
			File src = new File(srcPath);
			File dst = new File(destPath);

			// copy src to dst file
			FileUtils.copyFile(src, dst);

		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "copyFile(String source, String dest)", e);
			Logger.e(e);
			return false;
		}

		return true;
	}

	@JavascriptInterface
	public boolean writeTextFile(String filePath, String fileContent) {

		boolean result = true;

		BufferedWriter bufferedWriter = null;
		try {
			// FileWriter(String) replaces an existing file rather than appending to it, and uses
			// the platform's default charset.
			bufferedWriter = new BufferedWriter(new FileWriter(filePath));
			bufferedWriter.write(fileContent);

		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "writeTextFile(String path, String content)", e);
			Logger.e(e);
			result = false;
		} finally {
			try {
				// Close flushes the buffer, so a failed close also returns false, since the text
				// may not have been fully written.
				bufferedWriter.close();
			} catch (Exception e) {
				Logger.e(e);
				result = false;
			};
		}

		return result;
	}

	public static final String getName() {
		return "JSMSystem";
	}
}
