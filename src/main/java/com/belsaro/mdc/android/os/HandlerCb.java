/*
 * Handler subclass that passes every incoming message to a callback given at construction, running
 * it on the given looper's thread or, without a looper argument, on the creating thread's looper.
 */
package com.belsaro.mdc.android.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

class HandlerCb extends Handler {

    public interface HandleCallback {
        void handleMessage(Message message);
    }

    private HandleCallback mHandleCalback;

    HandlerCb(@NonNull HandleCallback callback) {
        super();
        mHandleCalback = callback;
    }

    HandlerCb(Looper looper, @NonNull HandleCallback callback) {
        super(looper);
        mHandleCalback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        mHandleCalback.handleMessage(message);
    }
}
