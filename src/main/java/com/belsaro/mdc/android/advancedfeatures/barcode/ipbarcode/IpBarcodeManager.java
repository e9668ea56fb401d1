package com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode;

import android.os.Message;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class to Start capturing data for the IP Barcode. The data arrives from a local socket communication set up by a third party app.<br>
 * The param internalBarcodeType must start with IP; the port number is read from the fourth character on
 * (the third character is skipped as a separator).<br>
 */
public class IpBarcodeManager implements AppParams.ParamsKeys {

	// Singleton instance
	private static IpBarcodeManager me = null;

	// Interface for Ip Barcode event
	private IpBarcodeManagerListener mIpBarcodeManagerListener = null;
	/**
	 * Replaced on each openHelper call and set to null by close.
	 */
	private BarcodeSocketCapture mBarcodeSocketCapture = null;

	/**
	 * Only gates delivery in the handler. While false, the socket keeps reading and incoming data
	 * is discarded.
	 */
	private boolean mCaptureEnable   = false;

	/**
	 *  Handler for the message to the ui thread to refresh the gui.
	 *  We use the handler because the message listener
	 *  is not executed on the main thread
	 */
	private MdcHandler mDataHandler = null;
	
	/**
	 * Private Constructor
	 */
	private IpBarcodeManager() {
		// Moves data from the capture thread to the handler's thread.
		mDataHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (mIpBarcodeManagerListener != null && mCaptureEnable) {
					// msg.obj is the first line read, or null if the client closed without sending
					// a line.
					String data = StringUtils.trim((String)msg.obj);
					mIpBarcodeManagerListener.onIpBarcodeData(data);
				}
			}
		};
	}

	/**
	 * Get singleton instance
	 * @return the singleton instance
	 */
	public static IpBarcodeManager getInstance() {
		if (me == null) me = new IpBarcodeManager();
		return me;
	}
	
	/**
	 * Start to listen for the incoming data
	 */
	public void open() {
		
		// A running capture is stopped first, and the new one starts from its close callback. This
		// way the old server socket is released before the same port is bound again.
		try {
			
			// If there is an initialized socket
			if (mBarcodeSocketCapture != null){
				// Reopen once the running capture has been closed
				mBarcodeSocketCapture.setBarcodeSocketCaptureCloseListener(new BarcodeSocketCaptureCloseListener() {
					@Override
					public void onClosed() {
						// Runs on the old capture thread, after its socket is closed.
						openHelper();
					}
				});
				// stopCapture initialized socket
				mBarcodeSocketCapture.stopCapture();
			} else {
				// Open socket		
				openHelper();
			}
			
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/**
	 * While the capturing process is active, it is possible to pause the temporary capturing data.
	 */
	public void pauseBarcodeCapture() {
		// The socket thread keeps running; only delivery stops.
		mCaptureEnable = false;
	}

	/**
	 * While pause mode is active, it is possible to resume the capturing data.
	 */
	public void resumeBarcodeCapture() {
		mCaptureEnable = true;
	}

	/**
	 *  Open internal socket to listen for barcode data
	 */
	private void openHelper() {

		try {
			
			int port = getSocketPort();
			// If the port for the socket is set, start listening
			if (port > 0) {
				// Start capturing data from the socket
				mBarcodeSocketCapture = new BarcodeSocketCapture(port);
				mBarcodeSocketCapture.start();
				// Set after start, so reopening also clears an earlier pause.
				mCaptureEnable = true;
			} else {
				Logger.d("Unable to start listening barcode data on socket port: " + port);
			}
		
		} catch (Exception ex) {
			Logger.e(ex);
		}
		
		
	}
	
	/**
	 * Stop listening on the barcode socket
	 */
	public void close() {

			// Stopping is asynchronous: the thread exits once accept fails on the closed socket.
			if (mBarcodeSocketCapture != null) {
				mBarcodeSocketCapture.setBarcodeSocketCaptureCloseListener(null);
				mBarcodeSocketCapture.stopCapture();
				mBarcodeSocketCapture = null;
			}
	}
	
	/**
	 * Set ip barcode manager listener for the callback
	 * @param listener listener receiving the barcode data
	 */
	public void setIpBarcodeManagerListener(IpBarcodeManagerListener listener) {
		mIpBarcodeManagerListener = listener;
	}


	/**
	 * Internal interface to notify the completion of the capturing process.
	 */
	private interface BarcodeSocketCaptureCloseListener {
		public void onClosed();
	}
	
	/**
	 * Retrieve the socket port number for IP connections. 
	 * If the param is empty or doesn't start with IP return 0
	 * @return the socket port
	 */
	private int getSocketPort() {
		
		String val = AppParams.getInstance().getStringValue("internalbarcodetype");
		
		// If the value is null or empty, return 0
		if (val == null || val.length() <= 0) return 0;
		
		// If the value doesn't start with IP return 0
		if (!val.startsWith("IP")) return 0;
		
		// Retrieve the portion of the string where the port number is
		String port = val.substring(3);
		
		// For "IP:5000" the remainder is "5000", giving port 5000. Only a result above 0 opens a
		// socket.
		return NumberUtils.convertStringToInteger(port);
				
	}
	
	/**
	 * Thread class that capture data from the socket connection and it notify a message to the handler
	 */
	private class BarcodeSocketCapture extends Thread {
		
		private volatile BarcodeSocketCaptureCloseListener mBarcodeSocketCaptureCloseListener = null;
		
		private ServerSocket mSocket;
		private int mPort;
		private volatile boolean mIsAlive;

		/**
		 * Constructor
		 * @param port incoming port used by the socket
		 */
		public BarcodeSocketCapture(int port) {
			mPort = port;
			mIsAlive = true;
		}

		@Override
        public void run() {

			try {
				InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
				// Bound to loopback only, with a backlog of 50, so only apps on the same device
				// can connect.
				mSocket = new ServerSocket(mPort, 50, serverAddr);

				// Accept is blocking and will wait until a connection is received
				while (mIsAlive) {
					Socket socket = null;
					try  {
						// Establish the communication with the socket
						socket = mSocket.accept();
						// Read the first line of the incoming data
						BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream() ));
						// One connection carries one reading; anything after the first line is
						// ignored.
						String val = br.readLine();
						br.close();
						// Send the message to the handler
						Message msg = mDataHandler.obtainMessage();
						msg.obj = val;
						mDataHandler.sendMessage(msg);
						// Close the socket
						socket.close();
					} catch (Exception ex) {
						// Per-connection errors are logged and the loop continues. After
						// stopCapture, accept throws here and the loop ends because mIsAlive is
						// false.
						Logger.d("IpBarcodeManager.BarcodeSocketCapture.run(): " + ex.getMessage());
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e) {
								// Ignored
							}
						}
					}
				}				
			} catch (Exception ex) {
				Logger.e(ex);
			} finally {
				Logger.d("IpBarcodeManager Closing...");
				// Also runs when binding failed, in which case mSocket is null; closeSocket
				// swallows the resulting exception.
				closeSocket();
			}
			
			// Manage a listener just in case another process from the outside needs to
			// be executed when the socket is finally closed
			if (mBarcodeSocketCaptureCloseListener != null){
				Logger.d("IpBarcodeManager.OnClosed()");
				// Called only after the socket is closed, so a listener can rebind the same port.
				mBarcodeSocketCaptureCloseListener.onClosed();
			}			

			Logger.d("IpBarcodeManager Closed");

		}
		
		/**
		 * Setup the listener for the close process. The listener aims to notifies the end of the process at the outside of the thread.
		 * @param listener listener called once the socket is closed
		 */
		public void setBarcodeSocketCaptureCloseListener (BarcodeSocketCaptureCloseListener listener) {
			mBarcodeSocketCaptureCloseListener = listener;
		}
		
		public void stopCapture() {
			// Cleared before closing, so the exception from the interrupted accept ends the loop
			// instead of retrying.
			mIsAlive = false;
			closeSocket();
		}
		
		/**
		 * Close socket connection
		 */
		private void closeSocket() {			
			try {
				// Reached from both stopCapture and run's finally block. The second call finds
				// null and its exception is ignored.
				mSocket.close();
				mSocket = null;
			} catch (Exception ex) {
				// Ignored
			}
		}
	}
}
