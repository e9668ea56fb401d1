/*
 * Non-cancelable progress dialog shown during a sync, with title and message from resources. Each
 * instance registers with the default EventBus when it is constructed and unregisters in dismiss,
 * so it listens for the end of a single sync. show and dismiss are synchronized and use isShow, so
 * a second show while shown does nothing.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.content.Context;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.eventbus.SyncEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

// Uses the event bus to know when the sync terminates and close the dialog.
// This is the only one which uses this feature instead of dismissWaitingDialog.
public class ProgressDialogSync implements AProgressDialog {

    private boolean isShow = false;
    private Context mContext = null;
    private CustomDialog mDialog = null;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
	private TextView txtSyncMessage = null;
	
    ProgressDialogSync(Context context) {
        mContext = context;
        // EventBus register throws if the subscriber is already registered, so this is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    /**
     * With the default thread mode, this runs on the thread that posted the event; dismiss is
     * synchronized against show.
     */
    @Subscribe
    public void onSyncEvent(SyncEvent event){
        // Any event code other than 2 is ignored.
        if (event==null) return;
        // event code 2: sync ended
        if (event.getEventCode()==2){
            dismiss();
        }
    }

    public boolean isShowing(){
        return isShow;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public synchronized void show() {
        if (!isShow) {
            try {
                final String title = mContext.getString(R.string.titleSyncDialog);
                final String msg = mContext.getResources().getString(R.string.msgSyncInCorso);
                CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
                builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
                // An empty title string leaves the dialog without a title.
                if (!title.isEmpty()) builder.setTitle(title);
                builder.setProgress(true, 0);
                builder.setContent(msg);
                builder.setCancelable(false);
                mDialog = builder.show();
                // Set only after a successful build, so a failed show leaves isShow false and a
                // later show tries again.
                isShow = true;
            }
            catch (Throwable e){
                Logger.e(e);
            }
        }
    }

    @Override
    public synchronized void dismiss() {
        // Unregisters before closing so no later sync event reaches this instance, even if the
        // dialog never appeared.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (mDialog!=null){
            try { mDialog.dismiss(); } catch (Throwable ignored) { }
            mDialog = null;
        }
        isShow = false;
    }
}
