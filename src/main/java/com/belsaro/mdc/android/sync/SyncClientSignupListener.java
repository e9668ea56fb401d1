/*
 * Receives a signup run's events once Sync attaches it to a SyncClient: stage starts, connection
 * and signup errors, upload and download errors, exception reports, and a final call with the
 * result flag and extra data.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.server.SignupExtraData;

interface SyncClientSignupListener {

    public void onSCLSStartConnect();

    public void onSCLSStartSync();

    public void onSCLSStartUpload();

    public void onSCLSStartDownload();

    public void onSCLSConnectError();

    public void onSCLSSignupError();

    public void onSCLSUploadError();

    public void onSCLSDownloadError();

    public void onSCLSExceptionMessage(Exception ex, String errorMessage);

    void onSCLSEndSync(boolean result, SignupExtraData extraData);

}
