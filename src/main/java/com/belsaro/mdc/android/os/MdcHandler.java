/*
 * Wraps an Android Handler so subclasses receive messages by overriding handleMessage instead of
 * extending Handler. The inner HandlerCb forwards each message to this object's handleMessage, and
 * the send, post, remove and obtain methods delegate to that same handler, so messages sent here
 * come back to handleMessage on its looper's thread.
 */
package com.belsaro.mdc.android.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MdcHandler {

    private Handler mHandler;

    /**
     * Binds to the calling thread's looper, so it must be constructed on a thread that has one.
     */
    public MdcHandler() {
        super();
        mHandler = new HandlerCb(message -> handleMessage(message));
    }

    public MdcHandler(Looper looper) {
        super();
        mHandler = new HandlerCb(looper, message -> handleMessage(message));
    }

    /**
     * Does nothing by default, so messages are dropped unless a subclass overrides this.
     */
    public void handleMessage(Message msg) {
        //to be overridden
    }

    public void sendMessage(Message message) {
        mHandler.sendMessage(message);
    }

    public void sendMessageDelayed(Message message, long delayMillis) {
        mHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Sends a message whose what is 0.
     */
    public void sendEmptyMessage() {
        mHandler.sendEmptyMessage(0);
    }

    public void sendEmptyMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public void removeCallbacksAndMessages(Object token) {
        mHandler.removeCallbacksAndMessages(token);
    }

    public Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    public Message obtainMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    /**
     * Leaves what at 0 and only sets obj.
     */
    public Message obtainMessage(Object obj) {
        Message message = obtainMessage();
        message.obj = obj;
        return message;
    }

    public final Message obtainMessage(int what, Object obj) {
        return mHandler.obtainMessage(what, obj);
    }

    public final Message obtainMessage(int what, int arg1, int arg2) {
        return mHandler.obtainMessage(what, arg1, arg2);
    }

    public final Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        return mHandler.obtainMessage(what, arg1, arg2, obj);
    }
}
