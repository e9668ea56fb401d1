package com.belsaro.mdc.android.sync;

/**
 * Listener delle callback sulla gestione della registrazione dell'id push (CM) sul server.
 * Same phase callbacks as the login listener, with onSCLRRegisterError in place of the login
 * error.
 */
interface SyncClientCmRegisterListener {

    void onSCLRStartSync();

    void onSCLRStartConnect();

    void onSCLRStartUpload();

    void onSCLRStartDownload();

    void onSCLRConnectError();

    /**
     * The server answered with the registration error code.
     */
    void onSCLRRegisterError();

    void onSCLRUploadError();

    void onSCLRDownloadError();

    void onSCLRExceptionMessage(Exception e, String message);

    /**
     * Final callback: true only when the server confirmed the registration.
     */
    void onSCLREndSync(boolean registerOk);

}
