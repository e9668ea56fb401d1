/*
 * Non-cancelable progress dialog with a message, used for plain waits and location updates. A
 * blank message is replaced by the default waiting text from resources. show builds the dialog
 * only while mDialog is null. showDelayed schedules a show that is skipped if dismiss ran first,
 * and the mIsDismissed flag is shared between the two paths.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.os.MdcHandler;

class ProgressDialogWaiting implements AProgressDialog {

    private CustomDialog mDialog = null;
    private Context mContext = null;
    /**
     * Set by dismiss and read by the delayed show, so a dismiss that arrives before the delay
     * expires prevents the show.
     */
    private boolean mIsDismissed = false;

    ProgressDialogWaiting(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void show() {
        show("");
    }

    public void show(String text){
        if (mDialog == null){
            try {
                // After trimming, whitespace-only text counts as empty and gets the default text.
                text = StringUtils.trim(text);
                if (text.isEmpty()) text = mContext.getResources().getString(R.string.msgWaiting);
                CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
                builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
                builder.setProgress(true, 0);
                builder.setCancelable(false);
                builder.setContent(text);
                // Remains null if building failed, because the exception is ignored.
                mDialog = builder.show();
            }
            catch (Throwable ignored){ }
        }
    }

    public void showDelayed(final int delay){
        showDelayed(delay, "");
    }

    /**
     * Example: with a delay of 500 ms and a dismiss at 200 ms, handleMessage finds mIsDismissed
     * set and shows nothing.
     */
    public void showDelayed(final int delay, final String text){
        @SuppressLint("HandlerLeak") MdcHandler hdlr = new MdcHandler(){
            @Override
            public void handleMessage(Message msg) {
                if (!mIsDismissed) show(text);
            }
        };
        hdlr.sendEmptyMessageDelayed(0, delay);
    }

    @Override
    public void dismiss(){
        // Set even when nothing is shown yet, which cancels any pending delayed show. mDialog is
        // not cleared, so a later show on this instance does nothing.
        mIsDismissed = true;
        if (mDialog != null && isShowing()){
            try { mDialog.dismiss();
            } catch (Exception e) {/*NOP*/}
        }
    }

    /**
     * False when the dialog was never built.
     */
    public boolean isShowing(){
        return (mDialog != null) ? mDialog.isShowing() : false;
    }

}
