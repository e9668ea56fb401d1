/*
 * Runs the client side of a binary request and response protocol over HttpURLConnection for login,
 * signup, profile update, registration of an id (CMD_CM_REGISTER), remote function calls and data
 * sync. Every request except the media upload opens its own connection, writes a SyncHeader line,
 * the user and the password as writeUTF strings, closes the output to send it, checks for HTTP
 * 200, then reads int status codes and optional JSON or GZip-compressed payloads. Account, URL and
 * timeout values are copied once in the constructor from AppLogin and AppParams and reused by
 * every call, and each operation reports to its own optional listener. A data sync chains several
 * steps: it uploads rows from OutputWriter, loads the reply through InputReader, loops over
 * CMD_TABGEN batches when the server announces any, then uploads pending media files in segments.
 * InputReader and OutputWriter call back into this class, which keeps their flags and lists for
 * the single onSCLEndSync report.
 */
package com.belsaro.mdc.android.sync;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.belsaro.android.lib.http.HttpSplitMultipartRequest;
import com.belsaro.android.lib.http.HttpSplitMultipartRequestListener;
import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.android.lib.util.GZipUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.dao.AExtDAOFileToSend;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.FileToSend;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.sync.model.SyncHeader;
import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SignupExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

/**
 * Send data to the sync server
 */
class SyncClient implements AppParams.ParamsKeys, InputReaderListener, OutputWriterListener, HttpSplitMultipartRequestListener {

    /**
     * Result of one CMD_TABGEN round trip. mLastStep is true only when the server answered with
     * the last-batch status, and mDone is false after any connection, upload, status or load
     * failure. Both flags start false, so a fresh instance means neither last nor done.
     * syncTabGenData stops looping as soon as a step is not done or is the last one.
     */
    private class ReturnSyncTabGenStep{
        private boolean mLastStep = false;
        private boolean mDone = false;
        public boolean isLastStep() {
            return mLastStep;
        }
        public void setLastStep(boolean lastStep) {
            this.mLastStep = lastStep;
        }
        public boolean isDone() {
            return mDone;
        }
        public void setDone(boolean done) {
            this.mDone = done;
        }
    }

    private static final boolean DEBUG_SYNC_DATA = false;
    private static final boolean DEBUG_SYNC_MEDIA = false;
    private static final String DEBUG_SYNC_LOGTAG = "SYNC_CLIENT";

    //Server request: CMD_LOGIN
    private static final String CMD_LOGIN = "CMD_LOGIN";
    //Server response : result login (1 valued = login success)
    private static final int SRV_RET_CODE_LOGIN_OK = 1;
    private static final int SRV_RET_CODE_LOGIN_ERROR = 0;

    // Server request: CMD_SIGNUP
    private static final String CMD_SIGNUP = "CMD_SIGNUP";
    //Server response : result signup (50 valued = signup success)
    private static final int SRV_RET_CODE_SIGNEDUP_OK = 50;
    private static final int SRV_RET_CODE_SIGNEDUP_ERROR = 51;

    // Server request: CMD_UPDATE_USER_PROFILE
    private static final String CMD_UPDATE_USER_PROFILE = "CMD_UPDATE_USER_PROFILE";
    //Server response : result update user profile (60 valued = update user profile success)
    private static final int SRV_RET_CODE_UPDATEUSERPROFILE_OK = 60;
    private static final int SRV_RET_CODE_UPDATEUSERPROFILE_ERROR = 61;

    //Server request: CMD_CM_REGISTER
    private static final String CMD_CM_REGISTER = "CMD_CM_REGISTER";
    //Server request: CMD_SYNCDATA
    private static final String CMD_SYNCDATA = "CMD_SYNCDATA";
    //Server request: CMD_SYNCALLDATA
    private static final String CMD_SYNCALLDATA = "CMD_SYNCALLDATA";
    //Server response : result load data (10 valued = load data success)
    private static final int SRV_RET_CODE_LOADDATA_OK = 10;
    private static final int SRV_RET_CODE_LOADDATA_ERROR = 11;
    //Server response : result cm register id (40 valued = register id success)
    private static final int SRV_RET_CODE_CMREGISTERID_OK = 40;
    private static final int SRV_RET_CODE_CMREGISTERID_ERROR = 41;
    //Server response : result unload data  (20 valued = unload data succes)
    private static final int SRV_RET_CODE_UNLOADATA_OK = 20;
    private static final int SRV_RET_CODE_UNLOADDATA_ERROR = 21;

    //Server request: CMD TABGEN (used for CMD_SYNCDATA)
    private static final String CMD_TABGEN = "CMD_TABGEN";
    //Server response : result connection (30 valued = unload data succes, last request, complete data sended)
    private static final int SRV_RET_CODE_UNLOADTGDATA_OK_LAST = 30;
    //Server response : result connection (31 valued = unload data succes, more data to send)
    private static final int SRV_RET_CODE_UNLOADTGDATA_OK_MORE = 31;

    //Server request: CMD FUNCTION
    private static final String CMD_FUNCTION = "CMD_FUNCTION";

    //Escape new line used to rebuild line separator
    static final String NEW_LINE_REPLACEMENT = "$#!NL!#$";

    static final String SYNC_FIELD_VALUE_SEPARATOR = "|?|";
    static final int SYNC_DATAFILE_VERSION = 1;
    //new, update, delete sync operation code
    static final int SYNC_OPCODE_INSERT = 1;
    static final int SYNC_OPCODE_UPDATE = 2;
    static final int SYNC_OPCODE_DELETE = 3;

    private static final boolean SYNC_SEPARATE_TABGEN = true;
    private static final boolean SYNC_IMAGE_ANSWERS = true;

    //Listeners to notify the sync progress
    private SyncClientSyncDataListener mScL = null;
    /**
     * Each operation reports through its own listener, and every callback site checks for null. An
     * operation with no listener set still runs, but its result, such as the SyncUser returned by
     * login, reaches nobody and failures only show in the log.
     */
    private SyncClientCmRegisterListener mScRegisterL = null;
    private SyncClientSignupListener mScSignupL = null;
    private SyncClientUpdateUserProfileListener mScUpdateUserProfileL = null;
    private SyncClientLoginListener mScLoginL = null;
    private SyncClientCallFunctionListener mScFunctionL = null;

    //Account parameter used
    private String mUser = null;
    /**
     * The password is sent as a plain writeUTF string in every request, and as the pwdParam form
     * field of each media upload.
     */
    private String mPwd = null;
    private String mLastLoggedUser = null;
    private String mLastActivationCode = null;
    private String mSyncUrl = null;
    private String mMediaSyncUrl = null;
    private String mSyncArea = null;
    private String mNome = null;
    private String mCognome = null;
    private String mProfilePhoto = null;

    //flag telling whether the last sync was done, sent to the server
    private boolean mLastSyncDone;
    /**
     * These timeouts in milliseconds go to HttpURLConnectionHelper for every connection this class
     * opens. They are read from AppParams once, in the constructor.
     */
    private int mConnectionTimeoutMs = 0;
    private int mReadTimeoutMs = 0;
    /**
     * This is the media segment size in kilobytes. sendFile replaces a value of 0 with
     * AppGlobalConstant.DEF_MEDIA_SEGMENT_FILE_SIZE_KB and writes that default back into this
     * field.
     */
    private int mSegmentFileSizeKb = 0;

    //flag to determine when server send alarm (play sound)
    private boolean mPlayAlarm = false;

    //flag used to determine when server send the version of the application that need to be installed
    private boolean mIsRequiredToUpdateApp = false;

    //flag used to determine when server send the all delete records from the local db
    private boolean mIsInputReaderRecivedDeleteAllCommand = false;

    //Application download url
    private String mAppDownloadUrl = "";

    //Vector to store the list of table(name string) received by inputReader object
    private Vector<String> mListOfTableReceived = null;

    //Vector to store the list of IncludedFile to install
    private IncludedLibFile[]  mListOfGlobalScriptAndResources = null;

    //Vectors to store the id questionnaire and the id group relationship received by outputwriter object
    private Vector<Integer> mListOfIdqSended = null;
    private Vector<Integer> mListOfIdgrSended = null;

    /**
     * These hold the position and total of the media file being uploaded. syncMediaAnswers
     * refreshes them before each sendFile, so onSendProgress can add "file i di n" to its progress
     * text.
     */
    private int mMediaCount = 0;
    private int mMediaTot = 0;

    //Application context
    private Context mContext = null;

    private String mClientVersion = "";
    /**
     * Read from the "cmregisterid" app parameter, and written as the last field of the
     * CMD_CM_REGISTER request.
     */
    private String mRegisterId;

    /**
     * Takes a snapshot of everything the requests need: credentials, profile fields, server URL
     * and area from AppLogin, and timeouts, flags and segment size from AppParams. It also derives
     * the media upload URL. All of these are plain field copies, so a later change in those stores
     * is only seen by a new SyncClient.
     */
    SyncClient(final Context context){

        mContext = context;

        //Init eventually Vector
        mListOfTableReceived = new Vector<>();
        // The vectors start empty, so onSCLEndSync can report them even when no data was
        // exchanged. onEndProcessOutRecord later replaces the two id vectors with those from
        // OutputWriter.
        mListOfIdqSended = new Vector<>();
        mListOfIdgrSended = new Vector<>();

        //Read Client version
        String deviceModelStr = StringUtils.trim(android.os.Build.MODEL);

        // Only the first 10 characters of the trimmed model name are kept; for example, a
        // 14-character model name is cut to its first 10.
        if (deviceModelStr.length() > 10){
            deviceModelStr = deviceModelStr.substring(0, 10);
        }
        // Produces "<version> [Android '<release>',Device '<model>']". The next line then turns
        // every '-' into '_', so a version written with dashes comes out with underscores.
        mClientVersion = App.getInstance().getVersionStr() + " [Android '" + android.os.Build.VERSION.RELEASE + "',Device '" + deviceModelStr + "']";

        mClientVersion = StringUtils.replace(mClientVersion, "-", "_");

        //Store param of the logged user
        AppLogin appLogin = AppLogin.getInstance();
        // The last logged user and the activation code are sent only by login(), together with the
        // current credentials.
        AppLogin.UserParams userParams = appLogin.getUserParams();
        mLastLoggedUser = appLogin.getLastLoggedUser();
        mLastActivationCode = appLogin.getActivationCode();

        //Activation URL for the user device.
        String activationUrl = userParams.getServerUrl();
        String useArea = userParams.getServerArea();
        //Url used for the sync
        mSyncUrl = activationUrl;
        // The area is passed to SyncHeader for every request header, and is also sent as areaParam
        // with each media file.
        mSyncArea = useArea;
        mUser = userParams.getUser();
        mPwd = userParams.getPassword();
        mNome = userParams.getName();
        mCognome = userParams.getSurname();
        mProfilePhoto = userParams.getProfilePhotoB64();

        //Read sync parameters from app params
        AppParams appParams = AppParams.getInstance();
        mRegisterId = appParams.getStringValue("cmregisterid");
        // lastsyncdone is forwarded as the text "true" or "false" in each sync request. This class
        // only reads the flag and never writes it back.
        mLastSyncDone = appParams.getBooleanValue("lastsyncdone");
        mConnectionTimeoutMs = appParams.getIntValue("serverconnectiontimeoutms");
        mReadTimeoutMs = appParams.getIntValue("serverreadtimeoutms");
        mSegmentFileSizeKb = appParams.getIntValue("mediasegmentfilesizekb");


        //Compose the url used for the media sync
        int paramsPos = activationUrl.indexOf("?");
        // Finds where the URL parameters start. It looks for '?' first, then for ';' when '?' is
        // absent or at index 0. A final value of -1 means there are no parameters, so the suffix
        // is appended at the end.
        if (paramsPos <= 0){
            paramsPos = activationUrl.indexOf(";");
        }
        StringBuffer syncMediaURLbuffer = new StringBuffer();
        syncMediaURLbuffer.append(activationUrl);
        //inserisce nel url prima dei parametri.
        if (paramsPos >= 0) {
            // Inserts the suffix just before the parameters, so a URL ending in "sync?a=1" becomes
            // "syncmediamps?a=1". A URL with neither '?' nor ';' simply gets "mediamps" appended.
            syncMediaURLbuffer.insert(paramsPos, "mediamps");
        }
        else{
            syncMediaURLbuffer.append("mediamps");
        }

        mMediaSyncUrl = syncMediaURLbuffer.toString();
    }

    /**
     * This is the final cleanup in every request method, run after the listener has been told the
     * result. Any argument may be null, for example when the connection failed or a stream was
     * never opened. The resulting NullPointerException is caught like any other close error, so
     * cleanup never throws.
     */
    private void closeAndFreeHttpConnection(HttpURLConnection conn, DataInputStream din, DataOutputStream dos){
        try{
            conn.disconnect();
        }
        catch(Exception e){
            //silent close
        }
        silentClose(din);
        silentClose(dos);
    }

    /**
     * Closes and ignores any exception, including the NullPointerException thrown for a null
     * argument. Request methods also call it on the output stream before getResponseCode, to
     * finish the request body. They call it on the input stream right after reading, to free it
     * before heavy parsing.
     */
    private void silentClose(Closeable o){
        try{
            o.close();
        }
        catch(Exception e){
            //silent close
        }
    }

    //Reads up to len bytes, growing the buffer as data arrives; stops at the end of the stream
    private byte[] readData(DataInputStream dis, int len) throws IOException {
        // Returns at most len bytes. A shorter array means the stream ended or failed first, and
        // callers detect this by comparing the array length with len. For example, len 20000 with
        // only 12000 bytes available returns 12000 bytes. syncData and callFunction then throw
        // EOFException, while syncTabGenDataStep only logs a warning.
        if (len < 0) {
            throw new IOException("Invalid data length: " + len);
        }
        // The initial capacity is capped at 64 KB, so a large length value does not allocate a
        // huge buffer up front. The buffer grows only as real bytes arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 65536));
        byte[] buf = new byte[8192];
        int remaining = len;
        try {
            while (remaining > 0) {
                // Each read asks for at most 8192 bytes and never more than is still missing, so
                // no byte beyond len is consumed from the stream.
                int n = dis.read(buf, 0, Math.min(buf.length, remaining));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                remaining -= n;
            }
        }
        catch (IOException e) {
            //keep the bytes read so far
        }
        return out.toByteArray();
    }

    ////////////////////////////////////////////////////////////////////////
    // header
    ////////////////////////////////////////////////////////////////////////
    private String getHeader(String command) {

        final SyncHeader syncHeader;
        // The command constant is the only part of the header that differs between the requests of
        // this class; the context and sync area are the same for all of them.
        syncHeader =  new SyncHeader(mContext, command, mSyncArea, SyncHeader.HeaderFormat.NORMAL);

        return syncHeader.getFormattedHeader();
    }

    /**
     * Sends CMD_CM_REGISTER with user, password and mRegisterId, then reads one int status.
     * onSCLREndSync gets true only for status 40, and status 41 also fires onSCLRRegisterError. A
     * failed connection, upload or read leaves the status at 0, which matches neither code, so the
     * call ends with false and no register error.
     */
    void registerCmId() {

        //Warning channel
        if(mScRegisterL != null){
            mScRegisterL.onSCLRStartSync();
        }

        // bError gates each later step. Once a step fails, the remaining network steps are
        // skipped, and only the end event and cleanup still run.
        boolean bError = false;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        //Header
        String headerStr = null;
        //step 1: connection
        try {
            if(mScRegisterL != null){
                mScRegisterL.onSCLRStartConnect();
            }
            // Opens the connection with the timeouts read at construction. Any exception here is
            // reported as both an exception message and a connect error.
            connection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
        }
        catch (Exception e) {
            Logger.e(e);
            if(mScRegisterL != null){
                mScRegisterL.onSCLRExceptionMessage(e, "Connection");
            }
            if(mScRegisterL != null){
                mScRegisterL.onSCLRConnectError();
            }
            bError = true;
        }
        //step 2: header upload data
        if(!bError){
            try {
                if(mScRegisterL != null){
                    mScRegisterL.onSCLRStartUpload();
                }

                // writeUTF writes a 2-byte length followed by modified UTF-8. It throws on a null
                // string or on one longer than 65535 encoded bytes, and either case lands in the
                // catch below as an upload error.
                dos = new DataOutputStream(connection.getOutputStream());
                //Header of the server request
                headerStr = getHeader(CMD_CM_REGISTER);
                dos.writeUTF(headerStr);
                //Login and password
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);
                //cm registration id
                dos.writeUTF(mRegisterId);

                //Flush on the socket all data.
                silentClose(dos);

                // Closing the stream ends the request body. getResponseCode then waits for the
                // server, and any answer other than 200 stops the method before the input stream
                // is read.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    bError = true;
                    if(mScRegisterL != null){
                        mScRegisterL.onSCLRUploadError();
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScRegisterL != null){
                    mScRegisterL.onSCLRExceptionMessage(e, "Http post data");
                }
                if(mScRegisterL != null){
                    mScRegisterL.onSCLRUploadError();
                }
                bError = true;
            }
        }

        //Step 3: read response and recive data
        int errorCode = 0;
        if(!bError){
            try{
                if(mScRegisterL != null){
                    mScRegisterL.onSCLRStartDownload();
                }
                dis = new DataInputStream(connection.getInputStream());
                errorCode = dis.readInt();
                //close the stream
                silentClose(dis);
            }
            catch(Exception e){
                if(mScRegisterL != null){
                    mScRegisterL.onSCLRExceptionMessage(e, "Http read data ");
                }
                if(mScRegisterL != null){
                    mScRegisterL.onSCLRDownloadError();
                }
                Logger.e(e);
            }
        }
        //Login and cm id registration
        boolean bSetterUpdateUserProfileOK = false;
        if(errorCode == SRV_RET_CODE_CMREGISTERID_OK){
            //Login done and registration ok
            bSetterUpdateUserProfileOK = true;
        }
        else if(errorCode == SRV_RET_CODE_CMREGISTERID_ERROR){
            if(mScRegisterL != null){
                mScRegisterL.onSCLRRegisterError();
            }
        }
        //End of sync
        if(mScRegisterL != null){
            mScRegisterL.onSCLREndSync(bSetterUpdateUserProfileOK);
        }

        //Close & free connection
        closeAndFreeHttpConnection(connection, dis, dos);

    }

    /**
     * Sends CMD_SIGNUP with credentials, the sync URL, name, surname and profile photo, then reads
     * an int status and an optional JSON string. Success is status 50 only, and 51 also fires
     * onSCLSSignupError. Any other value, including the 0 left by a failed request, ends with
     * false.
     */
    void signup() {

        //Warning channel
        if(mScSignupL != null){
            mScSignupL.onSCLSStartSync();
        }

        boolean bError = false;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        //Header
        String headerStr = null;
        //step 1: connection
        try {
            if(mScSignupL != null){
                mScSignupL.onSCLSStartConnect();
            }
            connection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
        }
        catch (Exception e) {
            Logger.e(e);
            if(mScSignupL != null){
                mScSignupL.onSCLSExceptionMessage(e, "Connection");
            }
            if(mScSignupL != null){
                mScSignupL.onSCLSConnectError();
            }
            bError = true;
        }
        //step 2: header upload data
        if(!bError){
            try {
                if(mScSignupL != null){
                    mScSignupL.onSCLSStartUpload();
                }

                dos = new DataOutputStream(connection.getOutputStream());
                //Header of the server request
                headerStr = getHeader(CMD_SIGNUP);
                dos.writeUTF(headerStr);
                //Login and password
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);
                //Sync url
                dos.writeUTF(mSyncUrl);
                //Name surname
                dos.writeUTF(mNome);
                dos.writeUTF(mCognome);
                //Profile photo
                dos.writeUTF(mProfilePhoto);

                //Flush on the socket all data.
                silentClose(dos);

                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    bError = true;
                    if(mScSignupL != null){
                        mScSignupL.onSCLSUploadError();
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScSignupL != null){
                    mScSignupL.onSCLSExceptionMessage(e, "Http post data");
                }
                if(mScSignupL != null){
                    mScSignupL.onSCLSUploadError();
                }
                bError = true;
            }
        }
        //Step 3: read response and recive data
        int errorCode = 0;
        SignupExtraData signupExtraData = null;
        if(!bError){
            try{
                if(mScSignupL != null){
                    mScSignupL.onSCLSStartDownload();
                }
                dis = new DataInputStream(connection.getInputStream());
                errorCode = dis.readInt();
                //Signup extra data object
                try {
                    // The extra data is optional. A missing string or unparsable JSON leaves
                    // signupExtraData null, and the status already read stays as it was.
                    String signupExtraDataStr = dis.readUTF();
                    signupExtraData = new Gson().fromJson(signupExtraDataStr, SignupExtraData.class);
                }
                catch(Exception e)
                {
                    //Silent close
                }
                //close the stream
                silentClose(dis);
            }
            catch(Exception e){
                if(mScSignupL != null){
                    mScSignupL.onSCLSExceptionMessage(e, "Http read data ");
                }
                if(mScSignupL != null){
                    mScSignupL.onSCLSDownloadError();
                }
                Logger.e(e);
            }
        }
        //Signup result
        boolean bSetterUpdateUserProfileOK = false;
        if(errorCode == SRV_RET_CODE_SIGNEDUP_OK){
            //Login done and signup done
            bSetterUpdateUserProfileOK = true;
        }
        else if(errorCode == SRV_RET_CODE_SIGNEDUP_ERROR){
            if(mScSignupL != null){
                mScSignupL.onSCLSSignupError();
            }
        }
        //End of signup
        if(mScSignupL != null){
            mScSignupL.onSCLSEndSync(bSetterUpdateUserProfileOK, signupExtraData);
        }

        //Close & free connection
        closeAndFreeHttpConnection(connection, dis, dos);

    }

    ////////////////////////////////////////////////////////////////////////
    // updateUserProfile
    ////////////////////////////////////////////////////////////////////////
    void updateUserProfile() {

        //Warning channel
        if(mScUpdateUserProfileL != null){
            // Sends CMD_UPDATE_USER_PROFILE with credentials and the three profile fields. It then
            // reads two ints, a login status and an update status, followed by an optional
            // SyncUser JSON string.
            mScUpdateUserProfileL.onSCLUUPStartSync();
        }

        boolean bError = false;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        //Header
        String headerStr = null;
        //step 1: connection
        try {
            if(mScUpdateUserProfileL != null){
                mScUpdateUserProfileL.onSCLUUPStartConnect();
            }
            connection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
        }
        catch (Exception e) {
            Logger.e(e);
            if(mScUpdateUserProfileL != null){
                mScUpdateUserProfileL.onSCLUUPExceptionMessage(e, "Connection");
            }
            if(mScUpdateUserProfileL != null){
                mScUpdateUserProfileL.onSCLUUPConnectError();
            }
            bError = true;
        }
        //step 2: header upload data
        if(!bError){
            try {
                if(mScUpdateUserProfileL != null){
                    mScUpdateUserProfileL.onSCLUUPStartUpload();
                }

                dos = new DataOutputStream(connection.getOutputStream());
                //Header of the server request
                headerStr = getHeader(CMD_UPDATE_USER_PROFILE);
                dos.writeUTF(headerStr);
                //Login and password
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);
                //User profile data (name, surname, profile photo)
                dos.writeUTF(mNome);
                dos.writeUTF(mCognome);
                dos.writeUTF(mProfilePhoto);

                //Flush on the socket all data.
                silentClose(dos);

                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    bError = true;
                    if(mScUpdateUserProfileL != null){
                        mScUpdateUserProfileL.onSCLUUPUploadError();
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScUpdateUserProfileL != null){
                    mScUpdateUserProfileL.onSCLUUPExceptionMessage(e, "Http post data");
                }
                if(mScUpdateUserProfileL != null){
                    mScUpdateUserProfileL.onSCLUUPUploadError();
                }
                bError = true;
            }
        }
        //Step 3: read response and recive data
        //Login done
        int loginErrorCode = 0;
        //Update user profile done
        int updateUserProfileErrorCode = 0;
        SyncUser syncUser = null;
        if(!bError){
            try{
                if(mScUpdateUserProfileL != null){
                    mScUpdateUserProfileL.onSCLUUPStartDownload();
                }
                dis = new DataInputStream(connection.getInputStream());
                // Order matters here: the first int is the login status and the second is the
                // update status. Swapping the reads would make both checks below compare against
                // the wrong code.
                loginErrorCode = dis.readInt();
                updateUserProfileErrorCode = dis.readInt();
                //User profile data object
                try {
                    String syncUserStr = dis.readUTF();
                    // If parsing this optional JSON fails, syncUser stays null while both status
                    // codes remain valid.
                    syncUser = new Gson().fromJson(syncUserStr, SyncUser.class);
                }
                catch(Exception e){
                    //Silent close
                }
                //close the stream
                silentClose(dis);
            }
            catch(Exception e){
                if(mScUpdateUserProfileL != null){
                    mScUpdateUserProfileL.onSCLUUPExceptionMessage(e, "Http read data ");
                }
                if(mScUpdateUserProfileL != null){
                    mScUpdateUserProfileL.onSCLUUPDownloadError();
                }
                Logger.e(e);
                bError = true;
            }
        }

        //Login done
        boolean isUserLoggedIn = false;
        if(loginErrorCode == SRV_RET_CODE_LOGIN_OK){
            isUserLoggedIn = true;
        }
        //Update user profile done
        boolean isUserUpdateUserProfileDone = false;
        if(updateUserProfileErrorCode == SRV_RET_CODE_UPDATEUSERPROFILE_OK){
            isUserUpdateUserProfileDone = true;
        }
        // The specific error fires only when the response was read and at least one status is not
        // OK. For example, login 1 with update 61 gives onSCLUUPUpdateUserProfileError(true,
        // false). After a transport failure both flags stay false, and only the connect, upload or
        // download error already sent applies.
        if(!bError && (!isUserLoggedIn || !isUserUpdateUserProfileDone)){
            if(mScUpdateUserProfileL != null){
                mScUpdateUserProfileL.onSCLUUPUpdateUserProfileError(isUserLoggedIn, isUserUpdateUserProfileDone);
            }
        }
        if(mScUpdateUserProfileL != null){
            mScUpdateUserProfileL.onSCLUUPEndSync(isUserLoggedIn, isUserUpdateUserProfileDone, syncUser);
        }
        //Close & free connection
        closeAndFreeHttpConnection(connection, dis, dos);

    }

    ////////////////////////////////////////////////////////////////////////
    // loginData
    ////////////////////////////////////////////////////////////////////////
    public void login() {

        // Sends CMD_LOGIN with the current credentials, the last logged user and the activation
        // code. It then reads an int status, an optional SyncUser JSON and an optional
        // LoginExtraData JSON, in that order.
        if(mScLoginL != null){
            mScLoginL.onSCLLStartSync();
        }

        boolean bError = false;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        //Header
        String headerStr = null;
        //step 1: connection
        try {
            if(mScLoginL != null){
                mScLoginL.onSCLLStartConnect();
            }
            connection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
        }
        catch (Exception e) {
            Logger.e(e);
            if(mScLoginL != null){
                mScLoginL.onSCLLExceptionMessage(e, "Connection");
            }
            if(mScLoginL != null){
                mScLoginL.onSCLLConnectError();
            }
            bError = true;
        }
        //step 2: header upload data
        if(!bError){
            try {
                if(mScLoginL != null){
                    mScLoginL.onSCLLStartUpload();
                }

                dos = new DataOutputStream(connection.getOutputStream());
                //Header of the server request
                headerStr = getHeader(CMD_LOGIN);
                dos.writeUTF(headerStr);
                //Login and password
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);
                //Last logged user
                dos.writeUTF(mLastLoggedUser);
                //Last activation code
                dos.writeUTF(mLastActivationCode);

                //Flush on the socket all data.
                silentClose(dos);

                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    bError = true;
                    if(mScLoginL != null){
                        mScLoginL.onSCLLUploadError();
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScLoginL != null){
                    mScLoginL.onSCLLExceptionMessage(e, "Http post data");
                }
                if(mScLoginL != null){
                    mScLoginL.onSCLLUploadError();
                }
                bError = true;
            }
        }
        //Step 3: read response and recive data
        int errorCode = 0;
        SyncUser syncUser = null;
        LoginExtraData loginExtraData = null;
        if(!bError){
            try{
                if(mScLoginL != null){
                    mScLoginL.onSCLLStartDownload();
                }
                dis = new DataInputStream(connection.getInputStream());
                errorCode = dis.readInt();
                //User profile data object
                try {
                    // Each optional JSON has its own try block. If only the parse fails, the
                    // string has already been consumed and the next read still works. If the
                    // stream ends instead, both objects stay null while the status already read is
                    // kept.
                    String syncUserStr = dis.readUTF();
                    syncUser = new Gson().fromJson(syncUserStr, SyncUser.class);
                }
                catch(Exception e)
                {
                    //Silent close
                }
                //Login extra data
                try {
                    String loginExtraDataStr = dis.readUTF();
                    loginExtraData = new Gson().fromJson(loginExtraDataStr, LoginExtraData.class);
                }
                catch(Exception e)
                {
                    //Silent close
                }
                //close the stream
                silentClose(dis);
            }
            catch(Exception e){
                if(mScLoginL != null){
                    mScLoginL.onSCLLExceptionMessage(e, "Http read data ");
                }
                if(mScLoginL != null){
                    mScLoginL.onSCLLDownloadError();
                }
                Logger.e(e);
                bError = true;
            }
        }
        //Login result
        boolean bLoginOk = false;
        // Status 1 is success. errorCode starts at 0, the same value as the login-error code, so
        // the !bError guard stops a failed connection or read from being reported as a rejected
        // login.
        if(errorCode == SRV_RET_CODE_LOGIN_OK){
            //Login done
            bLoginOk = true;
        }
        else if(!bError && errorCode == SRV_RET_CODE_LOGIN_ERROR){
            if(mScLoginL != null){
                mScLoginL.onSCLLLoginError();
            }
        }
        //End of login
        if(mScLoginL != null){
            // syncUser and loginExtraData are passed even when login failed, and either may be
            // null.
            mScLoginL.onSCLLEndSync(bLoginOk, syncUser, loginExtraData);
        }
        //Close & free connection
        closeAndFreeHttpConnection(connection, dis, dos);

    }

    ////////////////////////////////////////////////////////////////////////
    // callFunction
    ////////////////////////////////////////////////////////////////////////
    void callFunction(String scriptId, String paramsString) {

        // Calls a server-side script. It sends CMD_FUNCTION with credentials, the script id and
        // its parameter string, then reads a status, an optional second status and an optional
        // GZip-compressed text reply. The end callback gets unloadDataStatus and dataStr, where
        // the defaults -1 and "" mark values the server did not send.
        if(mScFunctionL != null){
            mScFunctionL.onSCFLStartSync();
        }

        boolean bError = false;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        //Header
        String headerStr = null;
        //step 1: connection
        try {
            if(mScFunctionL != null){
                mScFunctionL.onSCFLStartConnect();
            }
            connection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
        }
        catch (Exception e) {
            Logger.e(e);
            if(mScFunctionL != null){
                mScFunctionL.onSCFLExceptionMessage(e, "Connection");
            }
            if(mScFunctionL != null){
                mScFunctionL.onSCFLConnectError();
            }
            bError = true;
        }
        //step 2: header upload data
        if(!bError){
            try {
                if(mScFunctionL != null){
                    mScFunctionL.onSCFLStartUpload();
                }

                dos = new DataOutputStream(connection.getOutputStream());
                //Header of the server request
                headerStr = getHeader(CMD_FUNCTION);
                dos.writeUTF(headerStr);

                //Login and password
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);
                //Function data
                dos.writeUTF(scriptId);
                // Both values go as writeUTF strings, so a paramsString above 65535 encoded bytes
                // throws here and is reported as an upload error.
                dos.writeUTF(paramsString);

                //Flush on the socket all data.
                silentClose(dos);

                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    bError = true;
                    if(mScFunctionL != null){
                        mScFunctionL.onSCFLUploadError();
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScFunctionL != null){
                    mScFunctionL.onSCFLExceptionMessage(e, "Http post data");
                }
                if(mScFunctionL != null){
                    mScFunctionL.onSCFLUploadError();
                }
                bError = true;
            }
        }
        // Step 3: read response and receive data (in compressed byte array with string data inside)
        int errorCode = SRV_RET_CODE_LOGIN_ERROR;
        // Stays -1 when the response has no second int, which tells "not sent" apart from any real
        // status.
        int unloadDataStatus = -1;
        String dataStr = "";
        if(!bError){
            try{
                if(mScFunctionL != null){
                    mScFunctionL.onSCFLStartDownload();
                }

                dis = new DataInputStream(connection.getInputStream());
                errorCode = dis.readInt();
                try {
                    unloadDataStatus = dis.readInt();
                } catch (Exception e) {
                    //silent (not necessary data).
                }

                //Read compressed data if any.
                try {
                    byte[] pzData;
                    // The payload is length-prefixed: an int byte count, then that many GZip
                    // bytes. A missing length, short data or a bad GZip stream all end in the
                    // inner catch and leave dataStr empty, without marking the call as failed.
                    int len  = dis.readInt();
                    pzData = readData(dis, len);
                    if (pzData.length != len) {
                        throw new EOFException();
                    }
                    //Unzip byte array
                    byte[] unzipData = GZipUtils.uncompress(pzData);
                    // Without a charset argument, new String decodes with the platform default
                    // charset, which on Android is UTF-8.
                    dataStr = new String(unzipData);

                }
                catch (Exception e) {
                    //silent (not necessary data).
                }

                //close the stream
                silentClose(dis);
            }
            catch(Exception e){
                if(mScFunctionL != null){
                    mScFunctionL.onSCFLExceptionMessage(e, "Http read data ");
                }
                if(mScFunctionL != null){
                    mScFunctionL.onSCFLDownloadError();
                }
                Logger.e(e);
                bError = true;
            }
        }

        //Login error
        if(!bError && errorCode == SRV_RET_CODE_LOGIN_ERROR){
            // Reached only when the response was read and its first int is 0. errorCode also
            // starts at that value, which is why the bError check is needed.
            if(mScFunctionL != null){
                mScFunctionL.onSCFLLoginError();
            }
        }

        //End of function call
        if(mScFunctionL != null){
            mScFunctionL.onSCFLEndSync(unloadDataStatus, dataStr);
        }

        //Close & free connection
        closeAndFreeHttpConnection(connection, dis, dos);
    }


    ////////////////////////////////////////////////////////////////////////
    // ShyncAllData
    ////////////////////////////////////////////////////////////////////////
    void syncAllData(){
        // Runs the same flow as syncData() with CMD_SYNCALLDATA in the header; every other step is
        // shared.
        syncData(true);
    }

    ////////////////////////////////////////////////////////////////////////
    // ShyncData
    ////////////////////////////////////////////////////////////////////////
    void syncData() {

        // Runs the incremental variant, which puts CMD_SYNCDATA in the header.
        syncData(false);
    }

    ////////////////////////////////////////////////////////////////////////
    // ShyncData
    ////////////////////////////////////////////////////////////////////////
    private void syncData(boolean bSyncAllData) {

        // Runs the full sync in phases, each gated by the one before. First it uploads local
        // changes and loads the reply over one connection. It then fetches extra table batches
        // with CMD_TABGEN when the reply announces any, and uploads pending media files. Finally
        // it reports everything once through onSCLEndSync, which is sent even when an earlier
        // phase failed.
        if(mScL != null){
            mScL.onSCLStartSync();
        }

        boolean bError = false;
        OutputWriter outputWriter = null;

        StringBuffer unloadedData = null;
        //Prepare data to unload
        try{
            if(mScL != null){
                mScL.onSCLStartUnloadData();
            }
            //step 1 : prepare data to unload (read from database)
            outputWriter = new OutputWriter(mContext);
            // Registering this object first lets OutputWriter report per-record progress. At the
            // end it also passes the sent questionnaire and group ids through the callbacks at the
            // bottom of this class.
            outputWriter.setOutputWriterListener(this);
            //Output as Stringbuffer
            unloadedData = outputWriter.unloadData();
        }
        catch(Exception e){
            Logger.e(e);
            if(mScL != null){
                mScL.onSCLExceptionMessage(e, "Prepare data to send");
            }
            if(mScL != null){
                mScL.onSCLUnloadDataError();
            }
            bError = true;
        }

        // The whole connection phase is skipped when preparing the data failed, so no request
        // reaches the server in that case.
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        // Holds the number of extra table batches announced by the server. It stays 0 when that
        // int cannot be read or an earlier step failed, and 0 skips the CMD_TABGEN phase.
        int countTabGen = 0;

        if(!bError){
            //step 2: connection
            try{
                if(mScL != null){
                    mScL.onSCLStartConnect();
                }
                conn = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScL != null){
                    mScL.onSCLExceptionMessage(e, "Connection");
                }
                if(mScL != null){
                    mScL.onSCLConnectError();
                }
                bError = true;
            }

            //step 3: header upload data
            if(!bError){
                //Header
                String headerStr = null;
                try {
                    if(mScL != null){
                        mScL.onSCLStartUpload();
                    }

                    dos = new DataOutputStream(conn.getOutputStream());
                    //Header of the server request
                    if(bSyncAllData){
                        headerStr = getHeader(CMD_SYNCALLDATA);
                    }
                    else{
                        headerStr = getHeader(CMD_SYNCDATA);
                    }
                    dos.writeUTF(headerStr);
                    //Login and password
                    dos.writeUTF(mUser);
                    dos.writeUTF(mPwd);
                    //Unload data flags
                    dos.writeUTF(String.valueOf(mLastSyncDone));

                    // The upload is split into chunks of 1024 characters, each written with its
                    // own writeUTF. A buffer of 2500 characters gives 2500/1024 = 2 with remainder
                    // 452, so 3 chunks: [0,1024), [1024,2048) and [2048,2500). A buffer of exactly
                    // 2048 characters gives 2 full chunks.
                    if (unloadedData.length() > 0)
                    {
                        int kb_1_stringbufffer = (unloadedData.length()/1024);
                        int mod_stringbufffer = (unloadedData.length()%1024);

                        int packetCount = 0;
                        if (mod_stringbufffer != 0)
                        {
                            packetCount = kb_1_stringbufffer+1;
                        }
                        else
                        {
                            packetCount = kb_1_stringbufffer;
                        }

                        String unloadedDataStr = unloadedData.toString();
                        for (int i = 0; i < packetCount; i++ )
                        {
                            // Every chunk but the last is a full 1024-character slice, while the
                            // last runs to the end of the buffer. One character encodes to at most
                            // 3 bytes, so 1024 characters stay far below the 65535-byte writeUTF
                            // limit.
                            if (i < packetCount-1)
                            {
                                //Invio pacchetti di 1024 (ultimo sarÃ  indipendente)
                                String subDataStr = unloadedDataStr.substring(i*1024, ((i+1)*1024));
                                dos.writeUTF(subDataStr);
                            }
                            else  //ultimo pacchetto
                            {
                                String subDataStr = unloadedDataStr.substring(i*1024, unloadedData.length());
                                //scrive comunque pacchetto di lunghezza <= 1024
                                dos.writeUTF(subDataStr);
                            }
                        }
                    }
                    else
                    {
                        //dati buffer vuoto
                        //Scrive stringa vuota
                        dos.writeUTF("");
                    }


                    //Flush on the socket all data.
                    silentClose(dos);

                    if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                        bError = true;
                        if(mScL != null){
                            mScL.onSCLUploadError();
                        }
                    }
                }
                catch (Exception e) {
                    Logger.e(e);
                    if(mScL != null){
                        mScL.onSCLExceptionMessage(e, "Http post data");
                    }
                    if(mScL != null){
                        mScL.onSCLUploadError();
                    }
                    bError = true;
                }
            }
            //Step 4: read response and recive data
            int errorCode = 0;
            // The reply starts with three statuses in fixed order: login, load data and unload
            // data. They are compared below with the codes 1, 10 and 20.
            int loadDataStatus = 0;
            int unloadDataStatus = 0;

            if(!bError){
                try{
                    if(mScL != null){
                        mScL.onSCLStartDownload();
                    }
                    dis = new DataInputStream(conn.getInputStream());
                    errorCode = dis.readInt();
                    loadDataStatus = dis.readInt();
                    unloadDataStatus = dis.readInt();
                    // The batch count is optional. A failed read is only logged and leaves
                    // countTabGen at 0, so the sync goes on without the CMD_TABGEN phase.
                    try{
                        countTabGen = dis.readInt();
                    }
                    catch(Exception e){
                        //silent exception
                        Logger.e(e);
                    }
                }
                catch(Exception e){
                    if(mScL != null){
                        mScL.onSCLExceptionMessage(e, "Http read data ");
                    }
                    if(mScL != null){
                        mScL.onSCLDownloadError();
                    }
                    Logger.e(e);
                    bError = true;
                }
            }

            //Step 5: inputReader
            if(!bError){
                try {
                    // Data is loaded only when all three codes report success.
                    if(errorCode == SRV_RET_CODE_LOGIN_OK &&
                            loadDataStatus == SRV_RET_CODE_LOADDATA_OK &&
                            unloadDataStatus == SRV_RET_CODE_UNLOADATA_OK){
                        //Read compressed data
                        byte[] pzData;
                        // The compressed reply is an int length followed by that many GZip bytes.
                        // Unlike the CMD_TABGEN steps, a short read here becomes an error through
                        // EOFException.
                        int len  = dis.readInt();
                        pzData = readData(dis, len);
                        if (pzData.length != len) {
                            throw new EOFException();
                        }
                        //close the stream first (release as soon as possible the
                        //resources, our Inputreader parse process need resources
                        //(mantain java object) to process huge quantità of data without resources
                        //exhausted error
                        silentClose(dis);
                        //Input data to array
                        byte[] unzipData = GZipUtils.uncompress(pzData);

                        //Read data from an unzip array
                        InputReader inputReader = new InputReader(mContext, mListOfTableReceived);
                        // InputReader gets this object as listener, so its progress, delete-all
                        // and end-of-data events arrive in the callbacks below. It also receives
                        // mListOfTableReceived, the same vector given to every CMD_TABGEN batch
                        // reader.
                        inputReader.setInputReaderListener(this);
                        //Load data into the local database
                        inputReader.loadData(unzipData);

                    }
                    else{
                        // When the statuses are not all OK, only the first failing one is
                        // reported, checked in the order login, load, unload. For example, 1, 10,
                        // 21 gives onSCLServerUnloadDataError, and a combination matching no error
                        // code is reported as a download error.
                        if(errorCode == SRV_RET_CODE_LOGIN_ERROR){
                            if(mScL != null){
                                mScL.onSCLLoginError();
                            }
                        }
                        else if(loadDataStatus == SRV_RET_CODE_LOADDATA_ERROR){
                            if(mScL != null){
                                mScL.onSCLServerLoadDataError();
                            }
                        }
                        else if(unloadDataStatus == SRV_RET_CODE_UNLOADDATA_ERROR){
                            if(mScL != null){
                                mScL.onSCLServerUnloadDataError();
                            }
                        }
                        else{
                            if(mScL != null){
                                mScL.onSCLDownloadError();
                            }
                        }
                        // Setting bError here skips both the CMD_TABGEN phase and the media
                        // upload.
                        bError = true;
                    }
                }
                catch (Throwable e) {
                    Logger.e(e);
                    if(mScL != null){
                        mScL.onSCLExceptionMessage(e, "Load recived data ");
                    }
                    if(mScL != null){
                        mScL.onSCLLoadDataError();
                    }
                    // Catching Throwable makes an OutOfMemoryError while unpacking or loading a
                    // large reply end as a load error. A garbage collection is then requested to
                    // release the partly built data.
                    System.gc();
                    //Error
                    bError = true;
                }
            }

            //close & free connection
            closeAndFreeHttpConnection(conn, dis, dos);
        }


        //Step 6: syncTabGenData
        boolean bTabGenSyncRet = !bError;
        // The CMD_TABGEN phase runs only when the main exchange succeeded and announced at least
        // one batch. Otherwise the phase result is simply the inverse of bError.
        if(countTabGen > 0 && bError == false){
            bTabGenSyncRet = syncTabGenData(countTabGen);
        }

        //Step 7: syncMedia
        int tobeDeletedMedia = 0;
        // Media files are uploaded only when all table data was exchanged without error. The
        // returned count is the number of files actually sent.
        if(bTabGenSyncRet == true){
            tobeDeletedMedia = syncMediaAnswers();
        }

        // This one report carries the overall result together with everything collected from the
        // InputReader and OutputWriter callbacks during the whole sync, including every CMD_TABGEN
        // batch.
        if(mScL != null){
            mScL.onSCLEndSync(bTabGenSyncRet, mPlayAlarm, mIsRequiredToUpdateApp, mAppDownloadUrl,
                    mIsInputReaderRecivedDeleteAllCommand, mListOfTableReceived,
                    mListOfIdqSended, mListOfIdgrSended, tobeDeletedMedia, mListOfGlobalScriptAndResources);
        }

    }


    ////////////////////////////////////////////////////////////////////////
    // syncTabGenData
    ////////////////////////////////////////////////////////////////////////
    private ReturnSyncTabGenStep syncTabGenDataStep(int tabGengCount, int step) {

        // Performs one CMD_TABGEN round trip for batch number step, which starts at 1, out of
        // tabGengCount. It sends credentials plus both ints, reads a login status and a batch
        // status, and on 30 or 31 loads the compressed batch through InputReader. It reuses the
        // sync listener's connect, upload, download and load events, so each batch shows as a
        // repeat of those phases.
        boolean bError = false;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;

        // Starts true and is cleared by any failure. bLastSend becomes true only on status 30, so
        // the caller's loop stops after a successful last batch or on the first failure.
        boolean bSyncTabGenDone = true;
        boolean bLastSend = false;
        //step 1: connection
        try{
            if(mScL != null){
                mScL.onSCLStartConnect();
            }

            connection = HttpURLConnectionHelper.getHttpURLConnection(mSyncUrl, mConnectionTimeoutMs, mReadTimeoutMs);
        }
        catch (Exception e) {
            Logger.e(e);
            if(mScL != null){
                mScL.onSCLExceptionMessage(e, "Connection");
            }
            if(mScL != null){
                mScL.onSCLConnectError();
            }
            bError = true;
        }
        //step 2: send CMD_TABGEN
        if(!bError)
        {
            try {
                if(mScL != null){
                    mScL.onSCLStartUpload();
                }

                dos = new DataOutputStream(connection.getOutputStream());

                //Send CMD TABGEN server request
                String headerStr = getHeader(CMD_TABGEN);
                dos.writeUTF(headerStr);
                //Login + pwd
                dos.writeUTF(mUser);
                dos.writeUTF(mPwd);
                //Invio tab gen steps
                dos.writeInt(tabGengCount);
                // Both counters go as raw 4-byte ints after the UTF strings, the count first and
                // then the step.
                dos.writeInt(step);

                //Flush on the socket all data.
                silentClose(dos);

                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    bError = true;
                    if(mScL != null){
                        mScL.onSCLUploadError();
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e);
                if(mScL != null){
                    mScL.onSCLExceptionMessage(e, "Http post data");
                }
                if(mScL != null){
                    mScL.onSCLUploadError();
                }
                bError = true;
            }
        }

        //Step 3: read response and recive data
        int errorCode = 0;
        int unloadDataStatus = 0;

        if(!bError){
            try{
                if(mScL != null){
                    mScL.onSCLStartDownload();
                }
                dis = new DataInputStream(connection.getInputStream());
                errorCode = dis.readInt();
                unloadDataStatus = dis.readInt();
            }
            catch(Exception e){
                if(mScL != null){
                    mScL.onSCLExceptionMessage(e, "Http read data ");
                }
                if(mScL != null){
                    mScL.onSCLDownloadError();
                }
                Logger.e(e);
                bError = true;
            }

            // This block also runs after a failed read. errorCode is then still 0, so control
            // falls to the else branch, which sees bError and sends no second error report.
            try
            {
                if(errorCode == SRV_RET_CODE_LOGIN_OK &&
                        (unloadDataStatus == SRV_RET_CODE_UNLOADTGDATA_OK_LAST ||
                                unloadDataStatus == SRV_RET_CODE_UNLOADTGDATA_OK_MORE)
                    )
                {
                    //Invio ultimo pacchetto quindi segnalo tabella, ossia termino il sync
                    bLastSend = false;
                    if(unloadDataStatus == SRV_RET_CODE_UNLOADTGDATA_OK_LAST) {
                        bLastSend = true;
                    }

                    byte[] pzData;
                    int len  = dis.readInt();

                    //A premature end of stream keeps the bytes read so far
                    pzData = readData(dis, len);
                    // Here a short payload is only logged, and whatever was read is still unzipped
                    // and loaded. If the truncated bytes cannot be uncompressed, the catch below
                    // turns that into a load error.
                    if (pzData.length < len) {
                        Logger.d("SYNC_CLIENT - WARN syncTabGenDataStep step "+ step + " unexpected end of data.");
                    }

                    //close the stream first (release as soon as possible the
                    //resources, our Inputreader parse process need resources
                    //(mantain java objects) to process huge quantità of data without resources
                    //exhausted error
                    silentClose(dis);
                    //Input data to array
                    byte[] unzipData = GZipUtils.uncompress(pzData);
                    //Read data from an unziped array
                    InputReader inputReader = new InputReader(mContext, mListOfTableReceived);
                    inputReader.setInputReaderListener(this);
                    //Load data into the local database
                    inputReader.loadData(unzipData);

                }
                else{
                    if(bError){
                        //download error already reported
                    }
                    else if(errorCode == SRV_RET_CODE_LOGIN_ERROR){
                        if(mScL != null){
                            mScL.onSCLLoginError();
                        }
                    }
                    else{
                        // Status 21 is reported as a server unload error. Login OK with any other
                        // status outside 30 and 31 counts as a download error.
                        if(unloadDataStatus == SRV_RET_CODE_UNLOADDATA_ERROR){
                            if(mScL != null){
                                mScL.onSCLServerUnloadDataError();
                            }
                        }
                        else{
                            if(mScL != null){
                                mScL.onSCLDownloadError();
                            }
                        }
                    }
                    bSyncTabGenDone = false;
                }
            }
            catch (Throwable e) {
                Logger.e(e);
                if(mScL != null){
                    mScL.onSCLExceptionMessage(e, "Load recived data ");
                }
                if(mScL != null){
                    mScL.onSCLLoadDataError();
                }

                //free memory
                System.gc();
                //Errore
                bSyncTabGenDone = false;
            }

            closeAndFreeHttpConnection(connection, dis, dos);
        }
        else{
            // The connection or upload failed before anything was read, so the step is neither
            // done nor last.
            bSyncTabGenDone = false;
            closeAndFreeHttpConnection(connection, dis, dos);
        }
        ReturnSyncTabGenStep result = new ReturnSyncTabGenStep();
        result.setLastStep(bLastSend);
        result.setDone(bSyncTabGenDone);
        return result;
    }




    ////////////////////////////////////////////////////////////////////////
    // syncTabGenData
    ////////////////////////////////////////////////////////////////////////
    private boolean syncTabGenData(int countTabGen) {

        // Requests batches 1, 2, 3 and so on until the server marks one as last or a step fails.
        // For example, statuses 31, 31, 30 mean three requests and a result of true. 31 followed
        // by a failed step stops after two requests with false.
        boolean lastSend = false;
        boolean syncDataOk = false;
        int step = 0;
        while(!lastSend){
            step++;
            ReturnSyncTabGenStep retStep = syncTabGenDataStep(countTabGen, step);
            lastSend = retStep.isLastStep();
            syncDataOk = retStep.isDone();
            //if an error occur exit from loop
            if(!syncDataOk){
                break;
            }
        }

        return syncDataOk;
    }

    ////////////
    //syncMediaAnswers
    private int syncMediaAnswers() {

        // Uploads each file record from getModifiedRecord, one at a time. A record is deleted from
        // the local database when its file was sent or no longer exists, while records whose
        // upload failed stay for the next sync. For example, 5 records with 3 sent, 1 missing and
        // 1 failed return 3 and leave 1 record.
        int ckErased = 0;

        int total  = 0;

        try{
            AExtDAOFileToSend daoFileToSend = AppDb.getInstance().getDAOFactory().getDAOFileToSend();
            // The whole list is loaded up front. An exception anywhere, for example from the DAO,
            // ends the loop and returns the count reached so far.
            Vector cursorFile = daoFileToSend.getModifiedRecord();
            total = cursorFile.size();

            int i = 0;
            FileToSend record;

            while (i < total){

                record = (FileToSend)cursorFile.elementAt(i);
                i++;

                // These are stored in fields because onSendProgress gets no file position of its
                // own. i has already been incremented, so the first file shows as 1 of total.
                mMediaCount = i;
                mMediaTot = total;

                int ret = sendFile(record);

                switch(ret)
                {
                    case -1: // no file presente
                        //delete record sul db locale
                        daoFileToSend.deleteRecord(record);
                        break;
                    case 0: //errore generico, non cancella niente
                        break;
                    case 1: //se inviato, cancella
                        //delete record sul db locale
                        daoFileToSend.deleteRecord(record);
                        ckErased++;
                        break;
                    default: break;
                }

            }

        }catch (Exception e) {
            Logger.e(e);
        }


        return ckErased;
    }

    /**
     * Uploads one file as a segmented multipart request to mMediaSyncUrl. It returns 1 when sent,
     * -1 when the file does not exist, and 0 when the upload failed or threw. The form fields
     * carry credentials, area and the record's idq, idgr, idd and progressivo values.
     */
    private int sendFile(FileToSend record) {

        int retCode = 0;
        String url = mMediaSyncUrl;

        //default segment size 30KB
        if (mSegmentFileSizeKb == 0) mSegmentFileSizeKb = AppGlobalConstant.DEF_MEDIA_SEGMENT_FILE_SIZE_KB;

        // Converts the segment size to bytes; for example, 64 KB gives 65536 bytes per part handed
        // to HttpSplitMultipartRequest.
        int sizesegmentbytes = mSegmentFileSizeKb*1024;

        try{
            String filepath = record.getFilepath();

            File fileToSend = new File(filepath);

            if(fileToSend.exists()){

                // The whole file is read into memory before it is split, so the largest file sets
                // the peak memory use of the upload.
                byte[] fileData =  FileUtils.readFileToByteArray(fileToSend);

                Logger.d("SYNC_CLIENT -  sending file '" +filepath +"' size: " + fileData.length + " ("+fileToSend.length() + ")");

                if (mScL != null) mScL.onSCLUploadFile(filepath);

                Hashtable<String, String> hParams = new Hashtable<String, String>();

                int idq = record.getIdq();
                int idgr = record.getIdgr();
                int idd = record.getIdd();
                int progressivo = record.getProgressivo();

                hParams.put("useParam", mUser);
                hParams.put("pwdParam", mPwd);
                hParams.put("areaParam", mSyncArea);
                hParams.put("idqParam", String.valueOf(idq));
                hParams.put("idgrParam", String.valueOf(idgr));
                hParams.put("iddParam", String.valueOf(idd));
                hParams.put("progressivoParam", String.valueOf(progressivo));

                // Sent with content type image/jpeg and the file's own name. This object is the
                // progress listener, which feeds onSendProgress below.
                final HttpSplitMultipartRequest httpMultipart = new HttpSplitMultipartRequest(fileData, fileToSend.getName(), url, "image/jpeg", hParams, sizesegmentbytes);
                //listener per progresso
                httpMultipart.setHttpSplitMultipartRequestListener(this);

                boolean uploadOk = httpMultipart.send();

                if (uploadOk){
                    String privateFilesDir = mContext.getFilesDir().getAbsolutePath();
                    // Only files under getFilesDir() are deleted after upload. Files elsewhere are
                    // left in place, though syncMediaAnswers still removes their record.
                    if(filepath.startsWith(privateFilesDir)) {
                        Logger.d("SYNC_CLIENT - Delete file: " + filepath);
                        FileUtils.forceDelete(new File(filepath));
                    }

                    retCode = 1;
                }

            }else{
                // -1 tells syncMediaAnswers to drop the record, since there is no file left to
                // send.
                retCode = -1;
            }

        }catch(Exception e) {
            Logger.e(e);
        }

        // 0 is returned both when send() reports failure and when an exception is caught, so the
        // record is kept for a later sync.
        return retCode;
    }

    //Set the service listener implementation
    public void setSyncClientSyncDataListener(SyncClientSyncDataListener scl){
        // This listener must be set before syncData or syncAllData to receive their progress and
        // the final onSCLEndSync report. That report is the only way the collected flags and lists
        // leave this class.
        mScL = scl;
    }

    //Set the login listener implementation
    public void setSyncClientLoginListener(SyncClientLoginListener scl){
        mScLoginL = scl;
    }

    //Set the service register listener implementation
    public void setSyncClientCmRegisterListener(SyncClientCmRegisterListener scl){
        mScRegisterL = scl;
    }

    //Set the  signup listener implementation
    public void setSyncClientSignupListener(SyncClientSignupListener scl){
        mScSignupL = scl;
    }

    //Set the update user profile listener implementation
    public void setSyncClientUpdateUserProfileListener(SyncClientUpdateUserProfileListener scl){
        mScUpdateUserProfileL = scl;
    }

    //Set the function listener implementation
    public void setSyncClientFunctionListener(SyncClientCallFunctionListener scl){
        mScFunctionL = scl;
    }


    //
    //Event of the input reader
    ////////////////////////////////////////////////////////////////////////
    @Override
    public void onProcessInputRecord(String tableName, int pos) {
        // Forwards the table name and position from InputReader as load progress on the sync
        // listener.
        if(mScL != null){
            mScL.onSCLLoadData(tableName, pos);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //Event of the output writer
    ////////////////////////////////////////////////////////////////////////
    @Override
    public void onProcessOutRecord(String tableName, int pos) {
        // Forwards the table name and position from OutputWriter as unload progress on the sync
        // listener.
        if(mScL != null){
            mScL.onSCLUnloadData(tableName, pos);
        }
    }

    //Event of the output writer
    @Override
    public void onEndProcessOutRecord(Vector<Integer> idqS, Vector<Integer> idgrS){

        //Save the lists sent by the output writer
            mListOfIdqSended = idqS;
            // Replaces, rather than merges, the vectors created in the constructor. Whatever
            // OutputWriter passes here is what onSCLEndSync reports.
            mListOfIdgrSended = idgrS;
    }

    //Event of the input reader
    @Override
    public void onStartProcessInputData() {
        // Forwarded so the listener can mark the start of the load phase, once for the main reply
        // and once per CMD_TABGEN batch.
        if(mScL != null){
            mScL.onSCLStartLoadData();
        }
    }

    //Event of the input data
    //Flag used to determine when server send the all delete records from the local db
    @Override
    public void onDeleteAllCommand(){
        // Once set, the flag stays true for the rest of this instance, so a delete-all seen in the
        // main reply or in any batch is reported.
        if(!mIsInputReaderRecivedDeleteAllCommand){
            mIsInputReaderRecivedDeleteAllCommand = true;
        }
    }

    //Event of the input data
    //flag to determine when server send alarm (play sound)
    //Url of the application to be installed
    //List of tables(name string) received by inputReader object
    //Included script and resources (file name) list
    @Override
    public void onEndProcessInputData(boolean playAlarm, boolean requiredToUpdateApp, String downloadUrl, Vector<String> tableNameReceived, IncludedLibFile[] globalScriptAndResources) {
        // InputReader runs once for the main reply and once per CMD_TABGEN batch, so this can be
        // called several times. Each boolean stays true once any call sets it; for example, an
        // alarm in batch 2 is still reported when batch 3 has none.
        if(!mPlayAlarm){
            mPlayAlarm = playAlarm;
        }
        if(!mIsRequiredToUpdateApp) {
            mIsRequiredToUpdateApp = requiredToUpdateApp;
        }
        // The first non-empty download URL is kept, and later ones are ignored.
        if(mAppDownloadUrl.length() == 0){
            mAppDownloadUrl = downloadUrl;
        }
        // mListOfTableReceived is created in the constructor and handed to each InputReader, so
        // tableNameReceived is stored only when that field is null.
        if(mListOfTableReceived == null){
            mListOfTableReceived = tableNameReceived;
        }
        // The first non-null array of global scripts and resources is kept; arrays from later
        // batches are not merged in.
        if(mListOfGlobalScriptAndResources == null){
            mListOfGlobalScriptAndResources = globalScriptAndResources;
        }
    }

    //HttpSplitMultipartRequestListener
    @Override
    public void onSendProgress(String tag, int sent, int total){

        // Builds one progress line from the HttpSplitMultipartRequest tag, bytes sent and the file
        // position. For example, 30720 of 102400 bytes for the second of four files gives "30720
        // di 102400 bytes." and "file 2 di 4".
        if (mScL != null) mScL.onSCLUploadFile(tag + "\n" +sent +" di " + total + " bytes.\n file " + mMediaCount + " di " +mMediaTot);

    }

}
