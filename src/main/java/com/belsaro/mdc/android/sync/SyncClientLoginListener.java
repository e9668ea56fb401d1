package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

/**
 * Interfaccia che definisce i metodi applicabili del listener che continene i metodi di callback
 * per la gestione del login
 */
interface SyncClientLoginListener {

    /**
     * There are start callbacks for the connect, sync, upload and download phases, and a matching
     * error callback for each phase.
     */
    public void onSCLLStartConnect();
    
    public void onSCLLStartSync();
    
    public void onSCLLStartUpload();
    
    public void onSCLLStartDownload();
    
    public void onSCLLConnectError();
    
    public void onSCLLLoginError();
    
    public void onSCLLUploadError();
    
    public void onSCLLDownloadError();
    
    /**
     * Reports an exception together with a message text.
     */
    public void onSCLLExceptionMessage(Exception ex, String errorMessage);
    
    /**
     * Final callback: it carries the updateNeeded flag, the SyncUser and any extra login data from
     * the backend.
     */
    public void onSCLLEndSync(boolean updateNeeded, SyncUser syncUser, LoginExtraData extraBackendResponse);

}
