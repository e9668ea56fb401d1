/*
 * Sends one LocationData to a sync server over HTTP on a background thread, retrying until the
 * server confirms it. asyncSendBeaconAlarm starts a thread that loops on sendBeaconAlarm. That
 * method builds a line-based text payload with createGpsTrackerData, then opens a connection. It
 * writes the header, user, password and the payload in chunks as writeUTF strings. It then checks
 * the HTTP status and reads two ints that must both match the success codes. The URL, area,
 * credentials and the two timeouts are fixed at construction and shared by every send.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.sync;

import android.content.Context;

import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.LocationData;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.sync.model.SyncHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

public class SyncBeaconAlarmClient implements AppParams.ParamsKeys {

    // Debug
    private final static boolean DEBUG = false;

    // General
    private final static int RETRY_SEND_TIMEOUT = 2000;
    private final static String SYNC_PROTOCOL_VERSION = "SYV:2";

    // Command
    private final static String CMD_SYNCLOCATIONDATA = "CMD_SYNCLOCATIONDATA";

    // Server return code
    private final static int SRV_RET_CODE_LOGIN_ERROR = 0;
    /**
     * The response must carry SRV_RET_CODE_LOGIN_OK and then SRV_RET_CODE_LOADDATA_OK. The locals
     * that hold them start at 0, the login-error value, so a failed read counts as a failure.
     */
    private final static int SRV_RET_CODE_LOGIN_OK = 1;
    private final static int SRV_RET_CODE_LOADDATA_OK = 10;
    private final static int SRV_RET_CODE_LOADDATA_ERROR = 11;

    // sync
    private static final String SYNC_FIELD_VALUE_SEPARATOR = "|?|";
    /**
     * Written as the VERSION=1 line at the top of every payload.
     */
    private static final int SYNC_DATAFILE_VERSION = 1;

    private Context mContext = null;
    private String mSyncUrl = null;
    private String mSyncArea = null;
    private String mUser = null;
    private String mPwd = null;
    /**
     * Both timeouts are 0 until the constructor loads them from AppParams and are then passed to
     * every connection.
     */
    private int mConnectionTimeoutMs = 0;
    private int mReadTimeoutMs = 0;

    // This class is used to send the tracker location, i.e. track
    public SyncBeaconAlarmClient(Context context, String syncUrl, String syncArea, String user, String pwd) {
        // Init
        mContext = context;
        mSyncUrl = syncUrl;
        mSyncArea= syncArea;
        mUser = user;
        mPwd = pwd;
        // Get the application parameters
        AppParams p = AppParams.getInstance();
        // Requires the AppParams singleton to be available when the client is built; the values
        // are read once here, not per send.
        mConnectionTimeoutMs = p.getIntValue("serverconnectiontimeoutms");
        mReadTimeoutMs = p.getIntValue("serverreadtimeoutms");
    }

    /**
     * Each close is in its own try, so a failure or a null argument (its NullPointerException is
     * swallowed) does not skip the remaining closes; callers may pass any of the three still null.
     */
    private void closeAndFreeHttpConnection(HttpURLConnection httpUrlConnection, DataInputStream dis, DataOutputStream dos) {
        try {
            httpUrlConnection.disconnect();
        }
        catch (Exception e) {
        }
        try {
            dis.close();
        }
        catch (Exception e) {
        }
        try {
            dos.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * A new SyncHeader is built on each call, so each send gets a freshly formatted header for the
     * given command and area.
     */
    private String getHeader(String cmd) {
        SyncHeader sh = new SyncHeader(mContext, cmd, mSyncArea, SyncHeader.HeaderFormat.NORMAL);
        return sh.getFormattedHeader();
    }

    /**
     * Returns at once; each call starts its own thread, and nothing limits how many run at the
     * same time for the same data.
     */
    public void asyncSendBeaconAlarm(final LocationData locationData) {
        Logger.d("SyncBeaconAlarmClient.asyncSendBeaconAlarm start");

        // Start thread to send data till when sending is OK (if case)
        new Thread() {
            public void run() {
                boolean sentOk = false;
                // Retries every RETRY_SEND_TIMEOUT (2000 ms) with no attempt limit until
                // sendBeaconAlarm reports success.
                while (!sentOk) {
                    // Try to send track
                    sentOk = sendBeaconAlarm(locationData);

                    // If errors are present, delay for retrying
                    if (!sentOk) {
                        // Delay the resending
                        try {
                            Thread.sleep(RETRY_SEND_TIMEOUT);
                            Logger.d("SyncBeaconAlarmClient.asyncSendBeaconAlarm retry");
                        }
                        catch(Exception e) {
                            // An exception from sleep, such as an interrupt, sets sentOk and ends
                            // the loop, so the thread stops without the data having been sent.
                            sentOk = true;
                        }
                    }
                }
                Logger.d("SyncBeaconAlarmClient.asyncSendBeaconAlarm sent");
            }
        }.start();
    }

    /**
     * bDelete carries success from stage to stage (build, connect, write, HTTP status); once it is
     * false, later stages are skipped and the method returns false after freeing the connection.
     */
    private boolean sendBeaconAlarm(LocationData locationData) {

        String dataToSync = null;

        boolean bDelete = false;
        HttpURLConnection httpURLConnection = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;

        try {
            // Create data to sync
            dataToSync = createGpsTrackerData(locationData);
            bDelete = true;
        }
        catch (Exception e) {
            // On failure dataToSync stays null and bDelete stays false, so no connection is
            // opened.
            Logger.e(e);
        }

        if (bDelete) {
            // Prepare the connection and open it
            try {
                httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
                bDelete = true;
            }
            catch (Exception e) {
                httpURLConnection = null;
                Logger.e(e);
                bDelete = false;
            }
        }

        if (bDelete) {
            // Send
            try {
                dos = null;
                // The writes go in order: header, user, password, then the payload. Each writeUTF
                // prefixes its string with a two-byte length, so every string is limited to 65535
                // encoded bytes.
                dos = new DataOutputStream(httpURLConnection.getOutputStream());

                // Write header, user, password
                dos.writeUTF(getHeader(CMD_SYNCLOCATIONDATA));
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);

                // Send data
                int MAX_BUFFER_SIZE = 1024;
                // Counts characters, not records, despite the name.
                int nRecords = dataToSync.length();																		// Get the number of characters to send
                if (nRecords > 0) {

                    // Send back the data to synchronize in steps to be sure to not exceed the limit
                    int nTimes = (int)(nRecords / MAX_BUFFER_SIZE);
                    // Ceiling division: for 2500 characters, 2500/1024 gives 2 and the remainder
                    // 452 adds 1, so nTimes is 3.
                    if ((nRecords % MAX_BUFFER_SIZE) != 0) {
                        nTimes += 1;
                    }

                    // Send back the data to synchronize in steps to be sure to not exceed the limit
                    String s = dataToSync.toString();
                    for (int z = 0; z < nTimes; z++) {
                        // Get the string to send
                        if (z < (nTimes - 1)) {
                            // All chunks except the last are exactly 1024 characters; with 2500
                            // characters they cover 0–1024 and 1024–2048, and the last chunk is
                            // 2048–2500. Even at three encoded bytes per character, a chunk stays
                            // under the writeUTF limit.
                            dos.writeUTF(s.substring(z * MAX_BUFFER_SIZE, (z + 1) * MAX_BUFFER_SIZE));
                        }
                        else {
                            dos.writeUTF(s.substring(z * MAX_BUFFER_SIZE, nRecords));
                        }
                    }
                }
                else {
                    // An empty payload still sends one empty string, so the stream always has a
                    // data part after the credentials.
                    dos.writeUTF("");
                }

                // Close stream
                try {
                    // Closing the output finishes the request body before getResponseCode asks for
                    // the reply.
                    dos.close();
                }
                catch (Exception e) {
                }

                // Check response
                int respCode = httpURLConnection.getResponseCode();
                // Only HTTP 200 goes on to read the two result ints.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    bDelete = true;
                }
                else {
                    bDelete = false;
                }
            }
            catch (java.lang.Exception e) {
                Logger.e(e);
                bDelete = false;
            }
        }

        if (bDelete) {

            // Read response
            int passwordOk = 0;
            int uploadResultCode = 0;
            try {
                // If either readInt fails, its value stays 0 and the check below fails.
                dis = new DataInputStream(httpURLConnection.getInputStream());
                passwordOk = dis.readInt();
                uploadResultCode = dis.readInt();
            }
            catch (Exception e) {
                Logger.e(e);
            }

            // Both codes must match; a correct login with a load error (11) still returns false,
            // so the caller retries.
            if ((passwordOk == SRV_RET_CODE_LOGIN_OK) && (uploadResultCode == SRV_RET_CODE_LOADDATA_OK)) {
                closeAndFreeHttpConnection(httpURLConnection, dis, dos);
                return true;
            }
            else {
                closeAndFreeHttpConnection(httpURLConnection, dis, dos);
                return false;
            }
        }
        else {
            closeAndFreeHttpConnection(httpURLConnection, dis, dos);
            return false;
        }
    }

    /**
     * Builds newline-separated KEY=value lines describing one "gpstracker" table with ten fields,
     * its key field millis, and a single value row. Fields and values are joined by "|?|".
     */
    private String createGpsTrackerData(LocationData locationData) {
        String DATA_NAME = "gpstracker";
        String SCR = "\n";

        // Create the data to sync
        StringBuilder _dataToSync = new StringBuilder();
        StringBuilder _keysToSync = new StringBuilder();

        // Create and insert data
        String separator = SYNC_FIELD_VALUE_SEPARATOR;
        //Field names
        String fieldNames = "millis|?|timezone|?|latitude|?|longitude|?|altitude|?|speed|?|direction|?|distance|?|loctype|?|extra";
        //Field types
        String fieldLengths = "3|?|3|?|2|?|2|?|2|?|2|?|2|?|2|?|1|?|3";
        //Field keys
        String fieldKeys =  "millis";
        //Field key types
        String fieldKeyLengths = "3";
        //Field natures
        String fieldNatures = "0";

        // The order of the lines is fixed: VERSION, TH, T, TF, TFT, TKF, TKT, RO, then V and VK.
        _dataToSync.append("VERSION");
        _dataToSync.append("=");
        _dataToSync.append(SYNC_DATAFILE_VERSION);
        _dataToSync.append(SCR);

        // TH pairs the table name with the constant 1, giving "TH=gpstracker|?|1".
        _dataToSync.append("TH");
        _dataToSync.append("=");
        _dataToSync.append(DATA_NAME);
        _dataToSync.append(separator);
        _dataToSync.append(1);
        _dataToSync.append(SCR);

        _dataToSync.append("T");
        _dataToSync.append("=");
        _dataToSync.append(DATA_NAME);
        _dataToSync.append(SCR);

        // TF lists the ten column names in the same order as the values in the V row, so any new
        // column must be added to TF, TFT and the V row together.
        _dataToSync.append("TF");
        _dataToSync.append("=");
        _dataToSync.append(fieldNames);
        _dataToSync.append(SCR);

        _dataToSync.append("TFT");
        _dataToSync.append("=");
        _dataToSync.append(fieldLengths);
        _dataToSync.append(SCR);

        _dataToSync.append("TKF");
        _dataToSync.append("=");
        _dataToSync.append(fieldKeys);
        _dataToSync.append(SCR);

        _dataToSync.append("TKT");
        _dataToSync.append("=");
        _dataToSync.append(fieldKeyLengths);
        _dataToSync.append(SCR);

        _dataToSync.append("RO");
        _dataToSync.append("=");
        _dataToSync.append(fieldNatures);
        _dataToSync.append(SCR);

        //Data values
        String dataRow = locationData.getMillis() + separator +
                locationData.getTimeZone() + separator +
                locationData.getLatitude() + separator +
                locationData.getLongitude() + separator +
                locationData.getAltitude() + separator +
                locationData.getSpeed() + separator +
                "0" + separator +
                "0" + separator +
                locationData.getLocationType() + separator +
                locationData.getExtra() + SCR;

        //Key values
        String dataKey = locationData.getMillis() + SCR;

        //Append to data
        _dataToSync.append("V");
        // The V row follows the TF order, with direction and distance always "0". For example,
        // millis 1000, time zone UTC, latitude 45, longitude 9, zero altitude and speed, and no
        // extras give "1000|?|UTC|?|45.0|?|9.0|?|0.0|?|0.0|?|0|?|0|?|40|?|".
        _dataToSync.append("=");
        _dataToSync.append(dataRow);
        _keysToSync.append("VK");
        _keysToSync.append("=");
        _keysToSync.append(dataKey);

        // The VK line, holding only the millis key, comes after the V row, so it is the last line
        // of the payload.
        _dataToSync.append(_keysToSync);

        return _dataToSync.toString();
    }
}
