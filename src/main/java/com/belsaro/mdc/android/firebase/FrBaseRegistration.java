package com.belsaro.mdc.android.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.sync.SyncProcessCmRegisterListener;

/**
 * Gestisce la registrazione del dispositivo al servizio di push notification
 */
public class FrBaseRegistration implements AppParams.ParamsKeys {

    private static final String UNDEFINED_USER = "-*UNDEFINED*-";
    private static final int THREAD_PERIOD_MS = 30000; // 30 secondi

    private static FrBaseRegistration me;
    private volatile Thread mRegistrationThread;
    private volatile boolean mIsRunning = false;
    // Contesto
    private Context mContext = null;


    /**
     * Istanzia un oggetto FrBaseRegistration
     */
    private FrBaseRegistration(Context context) {
        mRegistrationThread = null;
        mContext = context;
    }




    /**
     * Returns the FrBaseRegistration instance
     *
     * @param context: current conxtext
     * @return FrBaseRegistration instance
     */
    public static FrBaseRegistration getInstance(Context context) {
        if (me == null) {
            me = new FrBaseRegistration(context);
        }
        return me;
    }


    /**
     * Start the Firebase registration process
     *
     */
    public void startRegistration() {
        startRegistrationHelper();
        Logger.d("FrBaseRegistration.startRegistration");
    }


    /**
     * Stop the Firebase registration process
     *
     */
    public void stopRegistration() {
        try {
            mIsRunning = false;
            mRegistrationThread.interrupt();
        } catch (Exception e) {
        }
        Logger.d("FrBaseRegistration.stopRegistration");
    }


    /**
     * Run the registration process inside a thread
     */
    private void startRegistrationHelper() {
        AppParams params = AppParams.getInstance();
        // Set registration "unregistered" at Application startup
        params.setValue("cmregisteredforuser", UNDEFINED_USER);
        // Thread
        if (mRegistrationThread != null) {
            mRegistrationThread.interrupt();
        }
        mIsRunning = true;
        mRegistrationThread = new Thread() {
            @Override
            public void run() {
                Logger.d("FrBaseRegistration.startRegistrationHelper Thread started.");
                while (mIsRunning && mRegistrationThread == this) {

                    // If user is defined and it's different from already registered user or the user is not registered yet, then call the register method
                    String username = params.getStringValue("cmregisteredforuser");
                    AppLogin login = AppLogin.getInstance();
                    if ( login.isUserDefined() ) {
                        if (username.equals(UNDEFINED_USER) || !username.equals(login.getUserParams().getUser())) {
                            // New user to register
                            register();
                        } else {
                            // The defined user is already registered
                            Logger.d("FrBaseRegistration.startRegistrationHelper skip registration because user already registered.");
                        }
                    } else {
                        // The user is not defined yet, we cannot register to CM
                        Logger.d("FrBaseRegistration.startRegistrationHelper skip registration because user is undefined.");
                    }
                    // Sleep for a while
                    try {
                        Thread.sleep(THREAD_PERIOD_MS);
                    } catch (InterruptedException e) {
                    }
                }
                Logger.d("FrBaseRegistration.startRegistrationHelper Thread finished.");
            }
        };
        mRegistrationThread.start();
    }


    /**
     * Register the current device to FCM if the server url of the user is defined
     */
    private void register() {
        try {
            AppParams params = AppParams.getInstance();
            // Token retrieval
            AppLogin appLogin = AppLogin.getInstance();
            String urlServer = appLogin.getUserParams().getServerUrl();
            // Check if we stored info needed to communicate with a central monitoring server
            if ( !urlServer.isEmpty() ) {
                // Get the token and save it inside params
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                                String token = instanceIdResult.getToken();
                                params.setValue("cmregisterid", token);
                                Logger.d("FrBaseRegistration.register Token: " + token);
                                if(!token.isEmpty()) {
                                    sendRegistrationToServer();
                                }
                        });
            }
        } catch (Exception e) {Logger.e(e);}
    }


    /**
     * Invia la registrazione al server
     *
     */
    private void sendRegistrationToServer() {
        Logger.d("FrBaseRegistration.sendRegistrationToServer");
        AppSync.getInstance().asyncCmRegister(mContext, new SyncProcessCmRegisterListener() {
            @Override
            public void onSyncProcessEndRegister(boolean registrationEsitoOk) {
                Logger.d("FrBaseRegistration.sendRegistrationToServer registered: " + registrationEsitoOk);
                // Save the registered user name only if registration completed without errore
                if (registrationEsitoOk) {
                    AppLogin appLogin = AppLogin.getInstance();
                    AppParams.getInstance().setValue("cmregisteredforuser", appLogin.getUserParams().getUser());
                }
            }
            @Override
            public void onSyncProcessStartSync() {
            }
            @Override
            public void onSyncProcessShowMessage(String msg) {
            }
        });
    }
}
