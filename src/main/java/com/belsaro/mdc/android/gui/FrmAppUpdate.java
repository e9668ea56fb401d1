/*
 * Downloads an APK from a URL given as an intent extra into the app's private files, then hands
 * the saved file to an external installer. onCreate reads the URL, shows a non-cancelable progress
 * dialog and starts a background thread. That thread sends progress, done or error messages to the
 * handler built in the constructor, which updates the bar, dismisses the dialog and finishes the
 * activity. Only the done message also requests installation of the saved file.
 */
package com.belsaro.mdc.android.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FrmAppUpdate extends FrmModel {
	
	// Intent key
	public static final String KEY_EXTRA_APP_DOWNOAD_URL = "appdownloadurl";

	// APK file name
	private static final String APK_FILE_NAME = "mdc.apk";
	/**
	 * MIME type passed along with the file so that the external app treats it as an Android
	 * package.
	 */
	private static final String ANDROID_PACKAGE = "application/vnd.android.package-archive";
	
	// Handler message type
	private static final int HANDLE_MSG_PROGRESS = 1;
	/**
	 * Message codes are shared between the download thread, which sends them, and the handler,
	 * which switches on them.
	 */
	private static final int HANDLE_MSG_DONE = 2;
	private static final int HANDLE_MSG_ERROR = 3;
	
	// This Activity
	private FrmAppUpdate me = this;
	
	// App download URL
	private String apkUrl;
	
	// View
	private ProgressBar prg = null;
	private TextView lbl = null;
	/**
	 * Assigned only when the builder in showProgressDialog succeeds, and dismissed by the handler
	 * on both done and error.
	 */
	private CustomDialog progressDialog;
	
	// Handler
	private MdcHandler handler=null;
	
	/**
	 * Constructor
	 */
	@SuppressLint("HandlerLeak")
	public FrmAppUpdate() {
		// Debug
		Logger.d("Created FrmAppUpdate");
		
		// Create handler
		handler = new MdcHandler(){
			
			// For progress messages, msg.obj holds the Integer boxed from the (int) cast in the
			// download loop, so the unboxing cast matches it.
			public void handleMessage(Message msg) {
				switch(msg.what){
					case HANDLE_MSG_PROGRESS:
						// Show progress
						int val = (Integer)msg.obj;
						if(prg!=null){
							prg.setProgress(val);
						}
						break;
						
					case HANDLE_MSG_DONE:
						// Close dialog
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						if(me!=null){
							me.finish();
						}
						// Show update installation request
						installUpdateAppApk();
						break;
						
					case HANDLE_MSG_ERROR:
						// Close dialog
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						// Close form
						if(me!=null){
							me.finish();
						}
						break;
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Super
		super.onCreate(savedInstanceState);
		// Get APK download URL
		apkUrl = (String)getIntent().getExtras().get(KEY_EXTRA_APP_DOWNOAD_URL);	
		// Show progress dialog
		showProgressDialog();
		// Start download
		DownloadApp da = new DownloadApp();
		// The download runs off the main thread because Android rejects network I/O on the main
		// thread.
		da.start();
	}

	/**
	 * Show progress dialog
	 */
	private void showProgressDialog(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// A null parent is passed because the dialog builder supplies the container for this view.
		View view = inflater.inflate(R.layout.dialog_progress_appupdate, null);
		lbl = (TextView)view.findViewById(R.id.lblValue);
		lbl.setText(getString(R.string.downloadAppUpd) + " \"" + APK_FILE_NAME + "\"");
		prg = (ProgressBar)view.findViewById(R.id.progressValue);
		prg.setProgress(0);
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(this);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(getString(R.string.appName));
			builder.setView(view);
			// The dialog is not cancelable, so it closes only through the handler's done or error
			// branches.
			builder.setCancelable(false);
			progressDialog = builder.show();	
		} catch(Exception e) {
			// A builder failure is only logged, and the download still starts afterwards.
			Logger.e(e);
		}
	}

	/**
	 * Do download
	 */
	@SuppressLint({ "WorldReadableFiles" })
	private class DownloadApp extends Thread {		
		@Override
		public void run() {
			// Time checker
			long startTime = System.currentTimeMillis();
			try {
				int BUFFER_SIZE = 1024;
				double totalBytesRead = 0;
				double progress = 0;
				int readBytes = -1;
				byte buffer[]= new byte[BUFFER_SIZE];
				URL url = new URL(apkUrl);
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				// this will be useful to display download percentage might be -1: server did not report the length
				int fileLength = urlConnection.getContentLength();
				// File errors are logged and close the form
				FileOutputStream apkFile = null;
				InputStream downloaderInput = null;
				try {
					// Where save APK file
					apkFile = openFileOutput(APK_FILE_NAME, Context.MODE_PRIVATE);
					// Read URL
					downloaderInput = new BufferedInputStream(urlConnection.getInputStream());
					// read() returns -1 at end of stream. The loop also stops on 0.
					while((readBytes=downloaderInput.read(buffer))>0) {
						apkFile.write(buffer, 0, readBytes);
						totalBytesRead += readBytes;
						// When the length is unknown (-1) or zero, no progress messages are sent,
						// and the bar stays at 0 until the done message arrives.
						if(fileLength > 0) {
							// compute progress
							progress = (totalBytesRead / (float) fileLength) * 100;
							// Send message event using the Handler
							Message msg = handler.obtainMessage(HANDLE_MSG_PROGRESS, (int)progress);
							handler.sendMessage(msg);
						}
					}
					// The file is closed before the done message so that its bytes are flushed
					// before the installer opens it. The second close in finally then has no
					// effect.
					apkFile.close();
					// Download complete
					Message msg = handler.obtainMessage(HANDLE_MSG_DONE);
					handler.sendMessage(msg);
				} catch (Exception e) {
					Logger.e(e);
					Message msg = handler.obtainMessage(HANDLE_MSG_ERROR);
					handler.sendMessage(msg);
				} finally {
					if(downloaderInput!=null){
						try { downloaderInput.close(); } catch (Exception ex) { Logger.e(ex); }
					}
					if(apkFile!=null){
						try { apkFile.close(); } catch (Exception ex) { Logger.e(ex); }
					}
					// The connection is released on both the success path and the failure path.
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				Logger.e(e);
				// This outer catch covers failures before the stream handling starts, such as a
				// malformed or null URL, or openConnection throwing.
				Message msg = handler.obtainMessage(HANDLE_MSG_ERROR);
				handler.sendMessage(msg);
			} finally {
				// debug
				Logger.d("update check finished in " + (System.currentTimeMillis() - startTime) + "ms");
			}
		}
	}
	
	/**
	 * Show install APK dialog
	 */
	private void installUpdateAppApk(){
		// Intent for install APK file: handed through the app's FileProvider with a read grant
		GuiUtils.openLocalContentWithExternalApp(this, new File(getFilesDir(), APK_FILE_NAME), ANDROID_PACKAGE);
	}

	@Override
	protected boolean isAutoSyncForm() {
		// No
		return false;
	}

}
