/*
 * Starts each server operation on a fresh SyncClient, either in the caller's thread or on a new
 * thread. Every operation (login, syncAllData, syncData, registerCmId, signup, updateUserProfile,
 * callFunction) has a blocking method that returns only when the client call returns. It also has
 * an async method that makes the same call on a named thread at minimum priority and returns at
 * once. Each method attaches only the listener for its own operation, so results arrive only
 * through that listener, and for the async methods they arrive on the worker thread. The context
 * is the only state these methods share, and nothing limits how many operations run at the same
 * time.
 */
package com.belsaro.mdc.android.sync;

import android.content.Context;

/**
 * Classe per la gestione della sincronizzazione dei dati
 */
class Sync {

    private Context mContext = null;

    Sync(Context context) {
        // The context is stored exactly as given and handed to every SyncClient this object
        // creates.
        mContext = context;
    }

    void asyncLogin(SyncClientLoginListener listener) {
        // Declared final so the anonymous Thread subclass below can use it. A new client per call
        // means two concurrent operations never share a client.
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientLoginListener(listener);
        // No reference to the thread is kept, so callers cannot join or interrupt it, and they
        // learn of completion only through the listener.
        Thread thread = new Thread() {
            public void run() {
                sc.login();
            }
        };
        thread.setName("THR_asyncLogin");
        // Minimum priority lets the thread scheduler favour other work over this background sync.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Blocks the calling thread until the client's login returns, and the listener callbacks run
     * on that same thread.
     */
    void login(SyncClientLoginListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientLoginListener(listener);
        sc.login();
    }

    void asyncSyncAllData(SyncClientSyncDataListener listener) {
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientSyncDataListener(listener);
        Thread thread = new Thread() {
            public void run() {
                sc.syncAllData();
            }
        };
        thread.setName("THR_asyncSyncAllData");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void syncAllData(SyncClientSyncDataListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientSyncDataListener(listener);
        sc.syncAllData();
    }

    void asyncSyncData(SyncClientSyncDataListener listener) {
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientSyncDataListener(listener);
        Thread thread = new Thread() {
            public void run() {
                sc.syncData();
            }
        };
        thread.setName("THR_asyncSyncData");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void syncData(SyncClientSyncDataListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientSyncDataListener(listener);
        sc.syncData();
    }

    void asyncRegisterCmId(SyncClientCmRegisterListener listener) {
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientCmRegisterListener(listener);
        Thread thread = new Thread() {
            public void run() {
                sc.registerCmId();
            }
        };
        thread.setName("THR_asyncRegisterCmId");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void registerCmId(SyncClientCmRegisterListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientCmRegisterListener(listener);
        sc.registerCmId();
    }

    void asyncSignup(SyncClientSignupListener listener) {
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientSignupListener(listener);
        Thread thread = new Thread() {
            public void run() {
                sc.signup();
            }
        };
        thread.setName("THR_asyncSignup");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void signup(SyncClientSignupListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientSignupListener(listener);
        sc.signup();
    }

    void asyncUpdateUserProfile(SyncClientUpdateUserProfileListener listener) {
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientUpdateUserProfileListener(listener);
        Thread thread = new Thread() {
            public void run() {
                sc.updateUserProfile();
            }
        };
        thread.setName("THR_asyncUpdateUserProfile");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void updateUserProfile(SyncClientUpdateUserProfileListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientUpdateUserProfileListener(listener);
        sc.updateUserProfile();
    }

    /**
     * The parameters are final so the worker thread can pass them to callFunction after this
     * method has returned.
     */
    void asyncCallFunction(final String functionName, final String jsonFunctionArgs, final SyncClientCallFunctionListener listener) {
        final SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientFunctionListener(listener);
        Thread thread = new Thread() {
            public void run() {
                sc.callFunction(functionName, jsonFunctionArgs);
            }
        };
        thread.setName("THR_asyncCallFunction");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Blocking form of asyncCallFunction, which passes the same function name and JSON argument
     * string, but on the caller's thread.
     */
    void callFunction(String functionName, String jsonFunctionArgs, SyncClientCallFunctionListener listener) {
        SyncClient sc = new SyncClient(mContext);
        sc.setSyncClientFunctionListener(listener);
        sc.callFunction(functionName, jsonFunctionArgs);
    }

}
