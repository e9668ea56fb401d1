package com.belsaro.mdc.android.sync;

/**
 * Interfaccia che definisce i metodi applicabili del listener che continene i metodi di callback
 * per la gestione della chiamata di una function
 */
interface SyncClientCallFunctionListener {

    /**
     * There is one start callback per phase: connect, sync, upload and download.
     */
    void onSCFLStartConnect();

    void onSCFLStartSync();

    void onSCFLStartUpload();

    void onSCFLStartDownload();

    /**
     * Each phase has its own error callback.
     */
    void onSCFLConnectError();

    void onSCFLLoginError();
    
    void onSCFLUploadError();

    void onSCFLDownloadError();

    void onSCFLExceptionMessage(Exception e, String message);

    /**
     * Final callback: errorCode and errorMessage report how the call ended.
     */
    void onSCFLEndSync(int errorCode, String errorMessage);

}
