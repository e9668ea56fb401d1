package com.belsaro.mdc.android.advancedfeatures.iot;

import android.os.Looper;

import com.google.gson.Gson;
import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mdc.android.sync.model.SyncHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

/**
 * Sends an IOTMessage to the sync server, which hands it to the destination client (the board).
 * Same transport as the other sync commands: an HTTP POST to the server URL (param serverurl)
 * whose body is DataOutputStream UTF strings: the sync header of CMD_IOTMESSAGE, user, password
 * (params serveruser, serverpwd, serverarea) and the message as Gson JSON. The server answers two
 * ints: the login code (1 ok, 0 refused), then the message code (70 accepted, 71 refused).
 * Timeouts are the params serverconnectiontimeoutms and serverreadtimeoutms.
 * <p>
 * The message goes on its own thread; the listener is called on the main thread.
 */
public class IOTClient implements AppParams.ParamsKeys {

	// Command
	private final static String CMD_IOTMESSAGE = "CMD_IOTMESSAGE";

	// Server return code
	private final static int SRV_RET_CODE_LOGIN_OK = 1;
	private final static int SRV_RET_CODE_IOTMESSAGE_OK = 70;

	private IOTClientMessageListener mListener = null;

	private final MdcHandler mMainHandler = new MdcHandler(Looper.getMainLooper());

	public IOTClient() {
	}

	public void setIOTClientMessageListener(IOTClientMessageListener listener) {
		mListener = listener;
	}

	/**
	 * Sends the message on a new thread. The outcome comes to the listener, onIOTEndMessage last.
	 */
	public void sentMessage(final IOTMessage iotMessage) {
		new Thread() {
			public void run() {
				boolean sent = false;
				try {
					sent = sendMessageHelper(iotMessage);
				} catch (Exception e) {
					Logger.e(e);
					notifyException(e, "sentMessage");
				}
				final boolean dataIsSend = sent;
				Logger.d("IOTClient.sentMessage end, sent: " + dataIsSend);
				notifyListener(l -> l.onIOTEndMessage(dataIsSend));
			}
		}.start();
	}

	// -----------------------------------------------------------
	//  Private helpers
	// -----------------------------------------------------------

	private boolean sendMessageHelper(IOTMessage iotMessage) {
		AppParams p = AppParams.getInstance();
		String serverUrl = p.getStringValue(PARAM_KEY_SERVER_URL);
		String area = p.getStringValue(PARAM_KEY_SERVER_AREA);
		String user = p.getStringValue(PARAM_KEY_SERVER_USER);
		String pwd = p.getStringValue(PARAM_KEY_SERVER_PWD);
		int connectionTimeoutMs = p.getIntValue(PARAM_KEY_SERVER_CONNECTION_TIMEOUT_MS);
		int readTimeoutMs = p.getIntValue(PARAM_KEY_SERVER_READ_TIMEOUT_MS);

		notifyListener(l -> l.onIOTStartMessage());

		String jsonMessage = new Gson().toJson(iotMessage);
		Logger.d("IOTClient.sentMessage: " + jsonMessage);

		HttpURLConnection httpURLConnection = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			// Connect
			notifyListener(l -> l.onIOTStartConnect());
			try {
				if (serverUrl.isEmpty()) throw new IllegalStateException("IOTClient: no server url");
				httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(serverUrl, connectionTimeoutMs, readTimeoutMs);
				dos = new DataOutputStream(httpURLConnection.getOutputStream());
			} catch (Exception e) {
				Logger.e(e);
				notifyException(e, "connect");
				notifyListener(l -> l.onIOTConnectError());
				return false;
			}

			// Send the command: header, user, password, message
			try {
				SyncHeader sh = new SyncHeader(App.getInstance(), CMD_IOTMESSAGE, area, SyncHeader.HeaderFormat.NORMAL);
				dos.writeUTF(sh.getFormattedHeader());
				dos.writeUTF(user);
				dos.writeUTF(pwd);
				dos.writeUTF(jsonMessage);
				dos.close();
				int respCode = httpURLConnection.getResponseCode();
				if (respCode != HttpURLConnection.HTTP_OK) {
					Logger.d("IOTClient.sentMessage HTTP status: " + respCode);
					notifyListener(l -> l.onIOTSendCommandError());
					return false;
				}
			} catch (Exception e) {
				Logger.e(e);
				notifyException(e, "send command");
				notifyListener(l -> l.onIOTSendCommandError());
				return false;
			}

			// Read the answer
			int loginCode;
			int messageCode;
			try {
				dis = new DataInputStream(httpURLConnection.getInputStream());
				loginCode = dis.readInt();
				messageCode = (loginCode == SRV_RET_CODE_LOGIN_OK) ? dis.readInt() : 0;
			} catch (Exception e) {
				Logger.e(e);
				notifyException(e, "retrieve command answer");
				notifyListener(l -> l.onIOTRetriveCommandError());
				return false;
			}

			if (loginCode != SRV_RET_CODE_LOGIN_OK) {
				notifyListener(l -> l.onIOTLoginError());
				return false;
			}
			if (messageCode != SRV_RET_CODE_IOTMESSAGE_OK) {
				Logger.d("IOTClient.sentMessage message code: " + messageCode);
				notifyListener(l -> l.onIOTMEssageError());
				return false;
			}
			return true;

		} finally {
			closeAndFreeHttpConnection(httpURLConnection, dis, dos);
		}
	}

	private interface ListenerCall {
		void call(IOTClientMessageListener listener);
	}

	private void notifyListener(final ListenerCall listenerCall) {
		final IOTClientMessageListener listener = mListener;
		if (listener == null) return;
		mMainHandler.post(() -> {
			try {
				listenerCall.call(listener);
			} catch (Exception e) {
				Logger.e(e);
			}
		});
	}

	private void notifyException(final Exception ex, final String step) {
		notifyListener(l -> l.onIOTExceptionMessage(ex, step));
	}

	/**
	 * Each close has its own try, so a null or failing argument does not stop the others.
	 */
	private void closeAndFreeHttpConnection(HttpURLConnection httpUrlConnection, DataInputStream dis, DataOutputStream dos) {
		try {
			dos.close();
		} catch (Exception e) {
		}
		try {
			dis.close();
		} catch (Exception e) {
		}
		try {
			httpUrlConnection.disconnect();
		} catch (Exception e) {
		}
	}
}
