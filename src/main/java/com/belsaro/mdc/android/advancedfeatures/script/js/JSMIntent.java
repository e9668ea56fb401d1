/*
 * Lets page JavaScript send an Android broadcast with string extras. It can also wait for one
 * reply broadcast on another action, and report that reply or a timeout back as a JSM event. A
 * busy flag admits one request at a time. sendBroadcast claims the flag. It is released right
 * after sending when no reply is awaited, or otherwise by the reply receiver or the timeout
 * thread. One receiver instance is reused across requests, and each request swaps in its own
 * listener before registering it. A per-request AtomicBoolean settles the race between reply and
 * timeout, so each request fires at most one result event.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventID;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSIntentExtra;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class JSMIntent extends AJSM {

    public static final String getName() {
        return "JSMIntent";
    }

    /**
     * Codes returned to the script by sendBroadcast: OK when the intent went out, BUSY while
     * another request holds the busy flag, ERROR when sending failed, and TIMEOUT_ERROR when a
     * reply is asked for without a positive timeout.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BUSY = 1;
    public static final int RESULT_ERROR = 3;
    public static final int RESULT_TIMEOUT_ERROR = 4;

    /**
     * The shared receiver forwards each received intent here. sendBroadcast supplies a new
     * implementation per request, so it captures that request's filter action, idRef and race
     * flag.
     */
    private interface JSMBroadcastReceiverListener {
        public void onReceive(Intent intent);
    }

    /**
     * Created lazily on first registration and kept afterwards. Unregistering does not clear it,
     * so the same instance is registered again by later requests.
     */
    private JSMBroadcastReceiver mJsmBroadcastReceiver = null;
    /**
     * Thread of the latest startTimeout call. Interrupting it cancels its pending timeout message.
     */
    private Thread mTimeoutThread = null;
    /**
     * True while a request is in flight. It is changed only through ifFreeSetBusy and setFree.
     */
    private AtomicBoolean mIsBusy = new AtomicBoolean(false);

    public JSMIntent(FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(frmMdcApp, jsmEventListener);
    }

    // ----------------------------- Private utility methods ----------------------------- //

    private void registerJsmBroadcastReceiver(final String filterAction, final JSMBroadcastReceiverListener jsmBroadcastReceiverListener) {
        // The listener is replaced before registering, so the receiver always reports to the
        // newest request. Exceptions are logged and not rethrown, so sendBroadcast goes on to send
        // either way.
        Logger.d("JSMIntent.registerBroadcastReceiver: " + filterAction);
        try {
            if (mJsmBroadcastReceiver == null) {
                mJsmBroadcastReceiver = new JSMBroadcastReceiver();
            }
            mJsmBroadcastReceiver.setListener(jsmBroadcastReceiverListener);
            IntentFilter intentFilter = new IntentFilter(filterAction);
            getApplicationContext().registerReceiver(mJsmBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void unregisterJsmBroadcastReceiver(){
        Logger.d("JSMIntent.unregisterBroadcastReceiver");
        if (mJsmBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Swallowing it lets the reply, timeout and failure paths all call
                // this without tracking the registration state.
                getApplicationContext().unregisterReceiver(mJsmBroadcastReceiver);
            } catch (Exception e) {
                // Nothing to do, just catch eventually exception
            }
        }
    }

    private void interruptTimeoutThread() {
        try {
            if (mTimeoutThread != null) {
                // Interrupting makes the pending Thread.sleep throw, so the timeout message is
                // never sent. On a thread that has already finished, it has no effect.
                mTimeoutThread.interrupt();
            }
        } catch (Exception e) {
            // Nothing to do, just catch eventually exception
        }
    }

    private void startTimeout(final int timeoutMs, final MdcHandler mdcHandler) {
        try {
            // Sleeps on a plain background thread, then sends message 0 to the handler, whose
            // handleMessage performs the timeout cleanup. For example, timeoutMs 5000 sends it
            // about five seconds after start unless the thread is interrupted first.
            mTimeoutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeoutMs);
                        mdcHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        // Nothing to do, just catch the interruption exception on Thread.sleep
                    }
                }
            };
            mTimeoutThread.start();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void setFree(){
        mIsBusy.set(false);
    }

    private boolean ifFreeSetBusy(){
        // Atomic test-and-set: it returns true and marks busy only if the flag was false, so two
        // concurrent calls cannot both proceed.
        return mIsBusy.compareAndSet(false, true);
    }

    private void onBroadcastResult(final String filterAction, final Vector<JSIntentExtra> vectorOfExtras, int idRef, boolean isTimeout) {
        Logger.d("JSMIntent.onBroadcastResult: " + filterAction);
        // Passes filter action, extras, idRef and the timeout flag to the event listener. The
        // timeout path passes an empty vector.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMINTENT_BROADCASTRECEIVER, null, filterAction, vectorOfExtras, idRef, isTimeout);
    }

    private Vector<JSIntentExtra> getListOfJSIntentExtra(Intent intent) {
        // Flattens every extra into a name/value string pair via toString. A null value becomes an
        // empty string, and an intent without extras yields an empty vector.
        Vector<JSIntentExtra> vectorOfExtras = new Vector<JSIntentExtra>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keySet = bundle.keySet();
            Object objValue = null;
            for (String intentExtraName : keySet) {
                objValue = bundle.get(intentExtraName);
                String intentExtraValue = objValue != null ? objValue.toString() : "";
                JSIntentExtra jsIntentExtra = new JSIntentExtra(intentExtraName, intentExtraValue);
                vectorOfExtras.add(jsIntentExtra);
            }
        }
        return vectorOfExtras;
    }

    // The intentToSend should have already set a Action
    /*
    * Sends the intent explicitly to every receiver resolved for it (used from SDK 26 on)
    * */
    private void sendImplicitBroadcast(Context context, Intent intentToSend) {
        // From Android 8.0, implicit broadcasts no longer reach most manifest-declared receivers.
        // So the intent is copied once per resolved receiver and addressed to it by package and
        // class name. With nothing resolved, nothing is sent and no error is raised.
        List<ResolveInfo> broadcastReceiversList = context.getPackageManager().queryBroadcastReceivers(intentToSend, 0);
        for (ResolveInfo resolveInfo : broadcastReceiversList) {
            Intent explicitIntent = new Intent(intentToSend);
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicitIntent.setComponent(componentName);
            context.sendBroadcast(explicitIntent);
        }
    }

    private boolean sendBroadcastHelper(final String intentAction, final String jsonListOfJSIntentExtra){
        // True only means the send call returned without an exception. It says nothing about
        // whether any receiver got the intent.
        boolean isBroadcastSent = false;
        try {
            JSIntentExtra[] arrayOfJSIntentExtra = null;
            Intent intentToSend = new Intent();
            intentToSend.setAction(intentAction);
            // Get the intent extras (if any)
            try {
                // An empty string means no extras. A null string or malformed JSON ends the whole
                // send with false before anything is broadcast.
                if (!jsonListOfJSIntentExtra.isEmpty()) {
                    arrayOfJSIntentExtra = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonListOfJSIntentExtra, JSIntentExtra[].class);
                }
            } catch (Exception e) {
                Logger.e(e);
                return false;
            }
            if (arrayOfJSIntentExtra != null) {
                // Add the intent extras
                for (JSIntentExtra jsIntentExtra : arrayOfJSIntentExtra) {
                    // putExtra with a name already present overwrites it, so for duplicate names
                    // the last entry in the array wins.
                    intentToSend.putExtra(jsIntentExtra.getName(), jsIntentExtra.getValue());
                }
            }
            // Send
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sendImplicitBroadcast(getApplicationContext(), intentToSend);
            } else {
                getApplicationContext().sendBroadcast(intentToSend);
            }
            isBroadcastSent = true;
        } catch (Exception e) {
            Logger.e(e);
        }
        return isBroadcastSent;
    }

    // ----------------------------- BroadcastReceiver class ----------------------------- //

    private class JSMBroadcastReceiver extends BroadcastReceiver {

        private JSMBroadcastReceiverListener mListener = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents arriving before any listener is set are dropped.
            if(mListener != null){
                mListener.onReceive(intent);
            }
        }

        public void setListener(JSMBroadcastReceiverListener listener) {
            mListener = listener;
        }
    }

    // --------------------------------- JSM methods ----------------------------------- //

    @JavascriptInterface
    public int sendBroadcast(final String intentAction, final String jsonListOfJSIntentExtra) {
        // Empty filter action and zero timeout: no reply is awaited, and the busy flag is released
        // right after sending.
        return sendBroadcast(intentAction, jsonListOfJSIntentExtra, "", 0, 0);
    }

    @JavascriptInterface
    public int sendBroadcast(final String intentAction, final String jsonListOfJSIntentExtra, final String filterAction, int timeoutMs) {
        // idRef defaults to 0 in the event this request fires.
        return sendBroadcast(intentAction, jsonListOfJSIntentExtra, filterAction, 0, timeoutMs);
    }

    @JavascriptInterface
    public int sendBroadcast(final String intentAction, final String jsonListOfJSIntentExtra, final String filterAction, final int idRef, int timeoutMs) {
        // Returns at once while an earlier request holds the flag. No other state is touched on
        // this path.
        if (!ifFreeSetBusy()) {
            return RESULT_BUSY;
        }
        // Check if it's the case to wait for feedback and check coherence with the timeout
        boolean waitingResponse = filterAction != null && !filterAction.isEmpty();
        if(waitingResponse && timeoutMs <= 0){
            setFree();
            return RESULT_TIMEOUT_ERROR;
        }
        // Init flags and variables
        int result = RESULT_ERROR;
        // Cancels any timeout thread left from an earlier request before a new one may start.
        interruptTimeoutThread();
        try {
            if(waitingResponse) {
                // Set a flag to check if a response has been received between the timeout time
                final AtomicBoolean timeoutReached = new AtomicBoolean(false);
                // Define handle method that will be call when the time out event occurs
                final MdcHandler mdcHandler = new MdcHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Timeout side of the race. It proceeds only if no reply claimed the flag
                        // first, then unregisters, frees and reports an empty timeout result.
                        if (!timeoutReached.compareAndSet(false, true)) {
                            return;
                        }
                        unregisterJsmBroadcastReceiver();
                        setFree();
                        onBroadcastResult(filterAction, new Vector<JSIntentExtra>(), idRef, true);
                    }
                };
                // Register broadcast to receive response
                JSMBroadcastReceiverListener listener = new JSMBroadcastReceiverListener() {
                    @Override
                    public void onReceive(Intent intent) {
                        // Reply side. It unregisters and stops the timer first, so no further
                        // reply or timeout can follow. The event fires only if this side wins the
                        // flag, but busy is released either way.
                        unregisterJsmBroadcastReceiver();
                        interruptTimeoutThread();
                        if(timeoutReached.compareAndSet(false, true)) {
                            Vector<JSIntentExtra> vectorOfExtras = getListOfJSIntentExtra(intent);
                            onBroadcastResult(filterAction, vectorOfExtras, idRef, false);
                        }
                        setFree();
                    }
                };
                // Registered before sending, so a reply sent straight back is not missed.
                registerJsmBroadcastReceiver(filterAction, listener);
                // Start timeout thread
                if(timeoutMs > 0) {
                    // Always reached when waiting, because a non-positive timeout already returned
                    // above.
                    startTimeout(timeoutMs, mdcHandler);
                }
            }
            // Send the intent
            boolean isBroadcastSent = sendBroadcastHelper(intentAction, jsonListOfJSIntentExtra);
            if(isBroadcastSent) {
                result = RESULT_OK;
            } else if(waitingResponse) {
                unregisterJsmBroadcastReceiver();
                interruptTimeoutThread();
                setFree();
            }
            // Without a reply to wait for, the request ends here whether or not sending succeeded.
            // With one, the flag stays set until the reply or the timeout arrives.
            if(!waitingResponse){
                setFree();
            }
        } catch (Exception e) {
            // Undoes all setup on an unexpected failure, so later calls do not keep getting
            // RESULT_BUSY.
            unregisterJsmBroadcastReceiver();
            interruptTimeoutThread();
            setFree();
            printJsExceprion(this.getClass().getName(), "sendBroadcast(String intentAction, String jsonListOfJSIntentExtra, boolean waitingResponse, String filterAction, int timeoutMs)", e);
            Logger.e(e);
        }
        return result;
    }
}
