/*
 * Sends commands over HTTP to a serviceutil endpoint on the server and reports progress to an
 * optional listener. The constructor derives the endpoint URL from the server URL in AppLogin's
 * user parameters, builds a client version string and reads the timeouts from AppParams; both send
 * methods reuse these fields. Each send opens a connection, writes length-prefixed UTF strings
 * starting with a dash-joined header, and checks for HTTP 200. It then reads one int result code
 * and maps it to listener callbacks, always ends with onServiceUtilEndMessage, and closes
 * everything. All of this runs synchronously on the caller's thread.
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

/**
 * Service util client: invia comandi al servizio serviceutil del server
 */

public class ServiceUtilClient implements AppParams.ParamsKeys {

	/**
	 * Sent as the second string of every CMD_EMAIL_MESSAGE request, between the header and the
	 * JSON body.
	 */
	private static final String KEY = "YOUR_SERVICE_KEY";

	/**
	 * While this is true, each numbered step and every header are logged through Logger.d.
	 */
	private static final boolean DEBUG_SRVUTIL_DATA = true;
	/**
	 * A server result of 0 after a successful read counts as a login failure; the default 0 left
	 * by a failed read does not, because of the readDone checks.
	 */
	private static final int SRV_RET_CODE_LOGIN_ERROR = 0;
	private static final int SRV_RET_CODE_LOGIN_OK = 1;

	/**
	 * Result codes read back from the server: 131 marks success and 130 triggers
	 * onServiceUtilMessageError, in both send methods.
	 */
	public static final int RET_CODE_SRVUTIL_RECOVER_PWD_ERROR = 130;
	public static final int RET_CODE_SRVUTIL_RECOVER_PWD_OK = 131;

	
	static final String SERVICEUTIL_PROTOCOL_VERSION = "SYV:1";
	
	
	/**
	 * Becomes the first field of the header and names the operation the rest of the payload
	 * belongs to.
	 */
	private static final String CMD_RECOVER_PWD = "CMD_RECOVER_PWD";
	private static final String CMD_EMAIL_MESSAGE = "CMD_EMAIL_MESSAGE";

	private Context mContext = null;
	/**
	 * Holds the application version, the Android release and a device name of at most 10
	 * characters, with every '-' replaced by '_'.
	 */
	private String mClientVersion = null;
	/**
	 * The server URL with 'serviceutil' spliced in before its '?' or ';' part, or appended when
	 * neither is found.
	 */
	private String mServiceUtilSyncUrl = null;
	private String mSyncArea = null;
	private int mConnectionTimeoutMs = 0;
	private int mReadTimeoutMs = 0;
	/**
	 * Optional: every callback site checks it for null, so requests run without notifications when
	 * none is set.
	 */
	private ServiceUtilClientMessageListener mServiceUtilMessageL = null;
	
	public ServiceUtilClient(Context context) {
		super();
		mContext = context;
		
		// The model name is trimmed and cut to 10 characters, so 'ABCDEFGHIJKL' becomes
		// 'ABCDEFGHIJ'.
		String deviceName = StringUtils.trim(Build.MODEL);
		if(deviceName.length() > 10) {
			deviceName = deviceName.substring(0, 10);
		}
		
		mClientVersion = App.getInstance().getVersionStr() + " [Android '" + Build.VERSION.RELEASE + "',Device '" +  deviceName + "']";
		// getHeader separates its fields with '-', so dashes inside the version become underscores
		// to keep those fields apart.
		mClientVersion = StringUtils.replace(mClientVersion, "-", "_");
		
		//Set Server Url
		AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
		// serverUrl must not be null, because the indexOf calls below would throw and the client
		// could not be built.
		String serverUrl = userParams.getServerUrl();
		mSyncArea = userParams.getServerArea();
		
		
		//Set Timeout
		AppParams p = AppParams.getInstance();
		// Both timeouts go unchanged to HttpURLConnectionHelper for every request made through
		// this instance.
		mConnectionTimeoutMs = p.getIntValue("serverconnectiontimeoutms");
		mReadTimeoutMs = p.getIntValue("serverreadtimeoutms");
		
		// A '?' at index 0 counts as not found, so the search falls back to ';'. If neither
		// character is present, ini is -1.
		int ini = serverUrl.indexOf("?");
		if(ini <= 0) {
			ini = serverUrl.indexOf(";");
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(serverUrl);
		
		if(ini >= 0) {
			sb.insert(ini, "serviceutil"); 
		}else {
			sb.append("serviceutil");
		}
		mServiceUtilSyncUrl = sb.toString();
	}

	/**
	 * Each close has its own try, so one failure does not skip the others. That includes the
	 * NullPointerException thrown for a connection or stream that was never opened.
	 */
	private void closeAndFreeHttpConnection(HttpURLConnection con, DataInputStream input, DataOutputStream output){
		try{
			con.disconnect();
		}catch (Exception e) {}
		try{
			input.close();
		}catch (Exception e) {}
		try{
			output.close();
		}catch (Exception e) {}
	}

	/**
	 * Joins command, client version, protocol version and sync area with '-', for example
	 * CMD_RECOVER_PWD-<version>-SYV:1-<area>.
	 */
	private String getHeader(String cmd) {
		String str = cmd + "-" + mClientVersion +"-" + SERVICEUTIL_PROTOCOL_VERSION  + "-" + mSyncArea;
		if(DEBUG_SRVUTIL_DATA) Logger.d(str);
		return str;
	}
	
	public void setServiceUtilClientMessageListener(ServiceUtilClientMessageListener serviceUtilClientMessageL) {
		this.mServiceUtilMessageL = serviceUtilClientMessageL;
	}

	/**
	 * Writes the header, the login, an empty string and the message JSON. Success needs a
	 * connection, HTTP 200 and a result code of 131. The network work blocks the calling thread,
	 * so this must not run on Android's main thread.
	 */
	public void sendPasswordRecoverMessage(String login, PasswordRecoverMessage message) {
		boolean readDone = false;
		
		if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilStartMessage();
		boolean mActionOk = false;
		
		//URL Object
		HttpURLConnection conn = null;
		boolean connOK = false;

		try {
			// Chiamata al gestore di eventi onServiceUtilStartConnect
			if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilStartConnect();
			if(DEBUG_SRVUTIL_DATA) Logger.d("01-Make connection...");
			if(DEBUG_SRVUTIL_DATA) Logger.d("02-URL:" + mServiceUtilSyncUrl);
			// A failure here leaves connOK false. That skips the send and read phases, but
			// onServiceUtilEndMessage(false) is still called.
			conn = HttpURLConnectionHelper.getHttpURLConnection(mServiceUtilSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
			if(DEBUG_SRVUTIL_DATA) Logger.d("03-Connection done.");

			connOK = true;
		} catch (Exception e) {
			Logger.e(e);
			// Chiamata al gestore di eventi onServiceUtilExceptionMessage
			if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilExceptionMessage(e, "Connection");
			// Chiamata al gestore di eventi onServiceUtilConnectError
			if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilConnectError();
		}
		
		
		//Send WS Request
		DataOutputStream outstream = null;
		boolean sendWs = false; 
		if(connOK){
			try {
				if(DEBUG_SRVUTIL_DATA) Logger.d("04-Start sending data.");
				outstream = new DataOutputStream(conn.getOutputStream());
				if(DEBUG_SRVUTIL_DATA) Logger.d("05-OutStream opened.");

				if(DEBUG_SRVUTIL_DATA) Logger.d("06-Params writing...");
				
				String msg4Json = null;
				Gson gson = new Gson();
				// Gson serializes the message's fields and, with its default settings, omits a
				// null lang from the JSON.
				msg4Json = gson.toJson(message);
				
				
				// writeUTF puts a two-byte length before each string. Any string whose modified
				// UTF-8 form exceeds 65535 bytes throws here and is reported as a send command
				// error.
				outstream.writeUTF(getHeader(CMD_RECOVER_PWD));
				
				outstream.writeUTF(login);
				outstream.writeUTF("");
				
				outstream.writeUTF(msg4Json);
			
				if(DEBUG_SRVUTIL_DATA) Logger.d("07-Params writed.");
				try{
					// The output is closed before getResponseCode, which completes the request and
					// waits for the server's status.
					outstream.close();
				}catch (Exception e) {}
				if(DEBUG_SRVUTIL_DATA) Logger.d("08-OutStream closed.");
				
				//Ricevi la risposta dal server
				int rc = conn.getResponseCode();
				
				if(DEBUG_SRVUTIL_DATA) Logger.d("09-Readed RespCode.");
				if(DEBUG_SRVUTIL_DATA) Logger.d("10-CODE:" + rc);
				
				// Only status 200 enables the read phase. Any other code triggers
				// onServiceUtilSendCommandError and leaves the result at failure.
				if(rc == HttpURLConnection.HTTP_OK) {
					sendWs = true;
				}else {
					if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilSendCommandError();
				}

			}catch (Exception e) {
				Logger.e(e);
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilExceptionMessage(e, "Http post data");
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilSendCommandError();
			}
		}
		
		
		//Get Data
		DataInputStream inststream = null;
		// Stays 0 if the read fails, so readDone is what separates a real 0 from the server and
		// this default.
		int exeCode = 0;
		if(sendWs){
			//Read execution
			try {
				inststream  = new DataInputStream(conn.getInputStream());
				if(DEBUG_SRVUTIL_DATA) Logger.d("11-InpStream opened.");
				if(DEBUG_SRVUTIL_DATA) Logger.d("12-Params reading...");
				// The server's answer is a single four-byte big-endian int, which is used as the
				// result code.
				int newPwdLength = inststream.readInt();
				
				try{
					inststream.close();
				}catch (Exception e) {}
				
				exeCode = newPwdLength;
				readDone = true;
				
				if(DEBUG_SRVUTIL_DATA) Logger.d("13-Params readed. (Executed: " + exeCode + ")");
			} catch (Exception e) {
				// Chiamata al gestore di eventi onServiceUtilExceptionMessage
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilExceptionMessage(e, "Http read data ");
				// Chiamata al gestore di eventi onServiceUtilRetriveCommandError
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilRetriveCommandError();
				Logger.e(e);
			}

			// For example, 131 sets success, 130 calls onServiceUtilMessageError and a 0 that was
			// read calls onServiceUtilLoginError. Any other value, or a failed read, adds no
			// callback, and the request ends with false.
			if(exeCode == RET_CODE_SRVUTIL_RECOVER_PWD_OK) {
				mActionOk = true;
			}else if(exeCode == RET_CODE_SRVUTIL_RECOVER_PWD_ERROR) {
				// Chiamata al gestore di eventi onServiceUtilMessageError
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilMessageError();
			}else if(readDone && exeCode == SRV_RET_CODE_LOGIN_ERROR) {
				// Chiamata al gestore di eventi onServiceUtilLoginError 
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilLoginError();
			}


		}

		// Chiamata al gestore di eventi onServiceUtilEndMessage
		if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilEndMessage(mActionOk);

		// The connection is closed only after the end callback, and it is closed even when earlier
		// phases failed.
		if(DEBUG_SRVUTIL_DATA) Logger.d("14-End sync.");
		closeAndFreeHttpConnection(conn, inststream, outstream);
		if(DEBUG_SRVUTIL_DATA) Logger.d("15-Closed conn.");
	}
	
	
	
	
	/**
	 * Follows the same flow as sendPasswordRecoverMessage, but the payload is the header, KEY and
	 * the EmailMessage JSON. The same result codes decide the outcome.
	 */
	public void sendEmail(EmailMessage message) {
		boolean readDone = false;
		
		if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilStartMessage();
		boolean mActionOk = false;
		
		//URL Object
		HttpURLConnection conn = null;
		boolean connOK = false;

		try {
			// Chiamata al gestore di eventi onServiceUtilStartConnect
			if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilStartConnect();
			if(DEBUG_SRVUTIL_DATA) Logger.d("01-Make connection...");
			if(DEBUG_SRVUTIL_DATA) Logger.d("02-URL:" + mServiceUtilSyncUrl);
			conn = HttpURLConnectionHelper.getHttpURLConnection(mServiceUtilSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
			if(DEBUG_SRVUTIL_DATA) Logger.d("03-Connection done.");

			connOK = true;
		} catch (Exception e) {
			Logger.e(e);
			// Chiamata al gestore di eventi onServiceUtilExceptionMessage
			if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilExceptionMessage(e, "Connection");
			// Chiamata al gestore di eventi onServiceUtilConnectError
			if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilConnectError();
		}
		
		
		//Send WS Request
		DataOutputStream outstream = null;
		boolean sendWs = false; 
		if(connOK){
			try {
				if(DEBUG_SRVUTIL_DATA) Logger.d("04-Start sending data.");
				outstream = new DataOutputStream(conn.getOutputStream());
				if(DEBUG_SRVUTIL_DATA) Logger.d("05-OutStream opened.");

				if(DEBUG_SRVUTIL_DATA) Logger.d("06-Params writing...");
				
				String msg4Json = null;
				Gson gson = new Gson();
				msg4Json = gson.toJson(message);
				
				
				outstream.writeUTF(getHeader(CMD_EMAIL_MESSAGE));
				outstream.writeUTF(KEY);
				outstream.writeUTF(msg4Json);
			
				if(DEBUG_SRVUTIL_DATA) Logger.d("07-Params writed.");
				try{
					outstream.close();
				}catch (Exception e) {}
				if(DEBUG_SRVUTIL_DATA) Logger.d("08-OutStream closed.");
				
				//Ricevi la risposta dal server
				int rc = conn.getResponseCode();
				
				if(DEBUG_SRVUTIL_DATA) Logger.d("09-Readed RespCode.");
				if(DEBUG_SRVUTIL_DATA) Logger.d("10-CODE:" + rc);
				
				if(rc == HttpURLConnection.HTTP_OK) {
					sendWs = true;
				}else {
					if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilSendCommandError();
				}

			} catch (Exception e) {
				Logger.e(e);
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilExceptionMessage(e, "Http post data");
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilSendCommandError();
			}
		}
		
		
		//Get Data
		DataInputStream inststream = null;
		int exeCode = 0;
		if(sendWs){
			//Read execution
			try {
				inststream  = new DataInputStream(conn.getInputStream());
				if(DEBUG_SRVUTIL_DATA) Logger.d("11-InpStream opened.");
				if(DEBUG_SRVUTIL_DATA) Logger.d("12-Params reading...");
				// readDone is set only after the int arrives, so an exception here leaves exeCode
				// at 0 without a login-error callback.
				exeCode = inststream.readInt();
				readDone = true;
				
				try{
					inststream.close();
				}catch (Exception e) {}
				if(DEBUG_SRVUTIL_DATA) Logger.d("13-Params readed. (Executed: " + exeCode + ")");
			} catch (Exception e) {
				// Chiamata al gestore di eventi onServiceUtilExceptionMessage
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilExceptionMessage(e, "Http read data ");
				// Chiamata al gestore di eventi onServiceUtilRetriveCommandError
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilRetriveCommandError();
				Logger.e(e);
			}

			if(exeCode == RET_CODE_SRVUTIL_RECOVER_PWD_OK) {
				mActionOk = true;
			}else if(exeCode == RET_CODE_SRVUTIL_RECOVER_PWD_ERROR) {
				// Chiamata al gestore di eventi onServiceUtilMessageError
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilMessageError();
			}else if(readDone && exeCode == SRV_RET_CODE_LOGIN_ERROR) {
				// Chiamata al gestore di eventi onServiceUtilLoginError 
				if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilLoginError();
			}


		}

		// Chiamata al gestore di eventi onServiceUtilEndMessage
		if(mServiceUtilMessageL != null) mServiceUtilMessageL.onServiceUtilEndMessage(mActionOk);

		if(DEBUG_SRVUTIL_DATA) Logger.d("14-End sync.");
		closeAndFreeHttpConnection(conn, inststream, outstream);
		if(DEBUG_SRVUTIL_DATA) Logger.d("15-Closed conn.");
	}
}
