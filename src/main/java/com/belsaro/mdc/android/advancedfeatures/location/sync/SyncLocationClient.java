package com.belsaro.mdc.android.advancedfeatures.location.sync;

import android.content.Context;

import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;
import com.belsaro.mdc.android.advancedfeatures.location.store.LocationStore;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.sync.model.SyncHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Sends the positions of the LocationStore to the sync server as "gpstracker" records, in the
 * same protocol as SyncBeaconAlarmClient (which sends one beacon alarm position) and the same
 * data format as the answers upload (OutputWriter).
 * <p>
 * Request: HTTP POST to the given URL (LocationService uses the server URL + "?gpstracker"). The
 * body is a sequence of strings, each written with DataOutputStream.writeUTF (2-byte big-endian
 * length, then modified UTF-8):
 * <ol>
 * <li>the sync header (SyncHeader, NORMAL format) for command "CMD_SYNCLOCATIONDATA":
 * "CMD_SYNCLOCATIONDATA-&lt;appversion&gt;-SYV:3-&lt;area&gt;-false-&lt;deviceId&gt;-&lt;lang&gt;"</li>
 * <li>the user</li>
 * <li>the password</li>
 * <li>the data text, cut into pieces of at most 1024 characters (one empty string if there is
 * no data), up to the end of the body; the server joins the pieces.</li>
 * </ol>
 * Data text, lines "KEY=value" each ended by "\n", fields inside a line joined by "|?|":
 * <pre>
 * VERSION=1
 * TH=gpstracker|?|&lt;number of positions&gt;
 * T=gpstracker
 * TF=millis|?|timezone|?|latitude|?|longitude|?|altitude|?|speed|?|direction|?|distance|?|loctype|?|extra
 * TFT=3|?|3|?|2|?|2|?|2|?|2|?|2|?|2|?|1|?|3
 * TKF=millis
 * TKT=3
 * then for each position, oldest first:
 * RO=0
 * V=&lt;millis&gt;|?|&lt;timezone&gt;|?|&lt;latitude&gt;|?|&lt;longitude&gt;|?|&lt;altitude&gt;|?|&lt;speed&gt;|?|0|?|&lt;distance&gt;|?|&lt;loctype&gt;|?|&lt;extra&gt;
 * VK=&lt;millis&gt;
 * </pre>
 * Numbers are Java's Double/Long toString (e.g. "45.4642", "1.0E-4"); direction is always 0;
 * distance is the meters from the previous saved position; loctype is 1 gps, 2 network, 0 other
 * provider; extra is {accuracy:"&lt;meters&gt;", provider:"&lt;name&gt;", info:"&lt;info&gt;"} with
 * extra:"&lt;text&gt;" added when the position has one. In text values "|?|", line breaks and
 * double quotes are replaced by a space, a space and a single quote.
 * <p>
 * Response: HTTP 200 and a body of two ints (DataInputStream.readInt, 4 bytes big-endian): the
 * login result (1 ok, 0 wrong user or password) and the load result (10 loaded, 11 error). Only
 * 1 followed by 10 counts as sent.
 */
public class SyncLocationClient implements AppParams.ParamsKeys {

	// Command
	private final static String CMD_SYNCLOCATIONDATA = "CMD_SYNCLOCATIONDATA";

	// Server return code
	private final static int SRV_RET_CODE_LOGIN_OK = 1;
	private final static int SRV_RET_CODE_LOADDATA_OK = 10;

	// sync
	private static final String DATA_NAME = "gpstracker";
	private static final String SYNC_FIELD_VALUE_SEPARATOR = "|?|";
	private static final String SCR = "\n";
	private static final int SYNC_DATAFILE_VERSION = 1;
	private static final int MAX_BUFFER_SIZE = 1024;

	private Context mContext = null;
	private String mSyncUrl = null;
	private String mSyncArea = null;
	private String mUser = null;
	private String mPwd = null;
	private int mConnectionTimeoutMs = 0;
	private int mReadTimeoutMs = 0;

	private SimpleSyncLocationClientListener mListener = null;

	public SyncLocationClient(Context context, String syncUrl, String syncArea, String user, String pwd) {
		mContext = context;
		mSyncUrl = syncUrl;
		mSyncArea = syncArea;
		mUser = user;
		mPwd = pwd;
		// Get the application parameters
		AppParams p = AppParams.getInstance();
		mConnectionTimeoutMs = p.getIntValue("serverconnectiontimeoutms");
		mReadTimeoutMs = p.getIntValue("serverreadtimeoutms");
	}

	public void setSyncLocationClientListener(SimpleSyncLocationClientListener listener) {
		mListener = listener;
	}

	/**
	 * Sends the stored positions, on the calling thread (not the main one: it does network I/O),
	 * then reports the outcome to the listener. With no stored position nothing is sent and the
	 * outcome is done. The positions are not removed here: the listener clears the store on
	 * success.
	 */
	public void sendLocationData() {
		Logger.d("SyncLocationClient.sendLocationData start");

		boolean done;
		List<LocationData> locations = LocationStore.getInstance().getLocations();
		if (locations.isEmpty()) {
			Logger.d("SyncLocationClient.sendLocationData nothing to send");
			done = true;
		} else {
			done = send(createGpsTrackerData(locations));
		}

		Logger.d("SyncLocationClient.sendLocationData end (positions: " + locations.size() + ", done: " + done + ")");
		if (mListener != null) {
			mListener.onSimpleSCLEndSync(done);
		}
	}

	private String getHeader(String cmd) {
		SyncHeader sh = new SyncHeader(mContext, cmd, mSyncArea, SyncHeader.HeaderFormat.NORMAL);
		return sh.getFormattedHeader();
	}

	/**
	 * Posts the data text. True only for HTTP 200 with login ok and data loaded.
	 */
	private boolean send(String dataToSync) {
		HttpURLConnection httpURLConnection = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		try {
			httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);

			dos = new DataOutputStream(httpURLConnection.getOutputStream());

			// Write header, user, password
			dos.writeUTF(getHeader(CMD_SYNCLOCATIONDATA));
			dos.writeUTF(mUser == null ? "" : mUser);
			dos.writeUTF(mPwd == null ? "" : mPwd);

			// Send data in pieces, to stay within the writeUTF limit
			int nChars = dataToSync.length();
			if (nChars > 0) {
				for (int start = 0; start < nChars; start += MAX_BUFFER_SIZE) {
					dos.writeUTF(dataToSync.substring(start, Math.min(nChars, start + MAX_BUFFER_SIZE)));
				}
			} else {
				dos.writeUTF("");
			}
			dos.close();
			dos = null;

			// Check response
			int respCode = httpURLConnection.getResponseCode();
			if (respCode != HttpURLConnection.HTTP_OK) {
				Logger.d("SyncLocationClient.send HTTP response: " + respCode);
				return false;
			}

			dis = new DataInputStream(httpURLConnection.getInputStream());
			int passwordOk = dis.readInt();
			int uploadResultCode = dis.readInt();
			Logger.d("SyncLocationClient.send login: " + passwordOk + ", upload: " + uploadResultCode);

			return (passwordOk == SRV_RET_CODE_LOGIN_OK) && (uploadResultCode == SRV_RET_CODE_LOADDATA_OK);
		}
		catch (Exception e) {
			Logger.e(e);
			return false;
		}
		finally {
			closeAndFreeHttpConnection(httpURLConnection, dis, dos);
		}
	}

	/**
	 * Each close has its own try, so a null or failing argument does not stop the others.
	 */
	private void closeAndFreeHttpConnection(HttpURLConnection httpUrlConnection, DataInputStream dis, DataOutputStream dos) {
		try {
			dos.close();
		}
		catch (Exception e) {
		}
		try {
			dis.close();
		}
		catch (Exception e) {
		}
		try {
			httpUrlConnection.disconnect();
		}
		catch (Exception e) {
		}
	}

	/**
	 * The data text (see the class comment).
	 */
	private String createGpsTrackerData(List<LocationData> locations) {
		String separator = SYNC_FIELD_VALUE_SEPARATOR;

		StringBuilder sb = new StringBuilder();
		sb.append("VERSION=").append(SYNC_DATAFILE_VERSION).append(SCR);
		sb.append("TH=").append(DATA_NAME).append(separator).append(locations.size()).append(SCR);
		sb.append("T=").append(DATA_NAME).append(SCR);
		sb.append("TF=millis|?|timezone|?|latitude|?|longitude|?|altitude|?|speed|?|direction|?|distance|?|loctype|?|extra").append(SCR);
		sb.append("TFT=3|?|3|?|2|?|2|?|2|?|2|?|2|?|2|?|1|?|3").append(SCR);
		sb.append("TKF=millis").append(SCR);
		sb.append("TKT=3").append(SCR);

		for (LocationData location : locations) {
			sb.append("RO=0").append(SCR);
			sb.append("V=")
					.append(location.getMillis()).append(separator)
					.append(clean(location.getTimeZone())).append(separator)
					.append(location.getLatitude()).append(separator)
					.append(location.getLongitude()).append(separator)
					.append(location.getAltitude()).append(separator)
					.append(location.getSpeed()).append(separator)
					.append("0").append(separator)
					.append(location.getDistance()).append(separator)
					.append(location.getLocationType()).append(separator)
					.append(getExtra(location)).append(SCR);
			sb.append("VK=").append(location.getMillis()).append(SCR);
		}
		return sb.toString();
	}

	/**
	 * The extra field: {accuracy:"..", provider:"..", info:".."[, extra:".."]}.
	 */
	private static String getExtra(LocationData location) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("accuracy:\"").append(location.getAccuracy()).append("\"");
		sb.append(", provider:\"").append(clean(location.getProvider())).append("\"");
		sb.append(", info:\"").append(clean(location.getInfo())).append("\"");
		if (!location.getExtra().isEmpty()) {
			sb.append(", extra:\"").append(clean(location.getExtra())).append("\"");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Keeps a text value from splitting the record: "|?|" and line breaks become a space, double
	 * quotes a single quote.
	 */
	private static String clean(String s) {
		if (s == null) return "";
		return s.replace(SYNC_FIELD_VALUE_SEPARATOR, " ")
				.replace("\r", " ")
				.replace("\n", " ")
				.replace("\"", "'");
	}
}
