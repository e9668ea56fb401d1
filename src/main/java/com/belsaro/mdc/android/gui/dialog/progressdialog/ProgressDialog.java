/*
 * Static entry point that shows and hides the app's progress dialogs. Each show or dismiss request
 * is posted through MdcHandler to the main looper, so callers need not be on the UI thread and the
 * dialog work happens later. Waiting dialogs are added, once shown, to a shared static list
 * guarded by synchronizing on it. A dismiss closes every dialog in the list and empties it. The
 * sync dialog is left out of the list and closes itself. A dismiss only affects dialogs whose
 * posted show has already run.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.Vector;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ProgressDialog {

    // Progress type
    private static final int PROGRESS_TYPE_WAITING = 1;
    /**
     * The plain waiting type and this one both produce the transparent spinner dialog.
     */
    private static final int PROGRESS_TYPE_WAITING_APP = 2;
    private static final int PROGRESS_TYPE_WAITING_MESSAGE = 3;
    private static final int PROGRESS_TYPE_WAITING_SYNC = 4;
    private static final int PROGRESS_TYPE_WAITING_GET_LOCATION = 5;

    // Minimum delay before dismissing the progressDialog
    private static final int MIN_DISMISS_DELAY_MS = 100;

    // List containing all current showed ProgressDialog
    private static Vector<AProgressDialog> mListOfDialogs = new Vector<AProgressDialog>();

    /**
     * Only the static methods are meant to be used, so no instances are made.
     */
    private ProgressDialog(){

    }

    public static void showSyncDialog(final Context context){
        showDialog(context, PROGRESS_TYPE_WAITING_SYNC, "");
    }

    public static void showWaitingDialog(final Context context){
        showDialog(context, PROGRESS_TYPE_WAITING, "");
    }

    public static void showWaitingDialogMessage(final Context context){
        showDialog(context, PROGRESS_TYPE_WAITING_MESSAGE, "");
    }

    public static void showWaitingDialogMessage(final Context context, final String message){
        showDialog(context, PROGRESS_TYPE_WAITING_MESSAGE, message);
    }

    /**
     * The int argument is ignored; only the message reaches the dialog.
     */
    public static void showWaitingDialogMessage(final Context context, int notUsed, final String message){
        showDialog(context, PROGRESS_TYPE_WAITING_MESSAGE, message);
    }

    public static void showWaitingDialogLoadingApp(final Context context){
        showDialog(context, PROGRESS_TYPE_WAITING_APP, "");
    }

    public static void showWaitingDialogGetLocation(final Context context){
        showDialog(context, PROGRESS_TYPE_WAITING_GET_LOCATION, "");
    }

    public static void dismissWaitingDialog(){
    // A delay of 0 posts the dismiss at once, without a delay.
    dismissWaitingDialogHelper(0);
  }

    public static void dismissWaitingDialog(int delay){
        dismissWaitingDialogHelper(delay);
    }

    /**
     * The delay is in milliseconds; a positive value uses postDelayed, otherwise post. In both
     * branches every listed dialog is dismissed, then the list is cleared so a later dismiss does
     * not act on them again. Errors inside the posted task are swallowed.
     */
    private static void dismissWaitingDialogHelper(int delay){
    try {
      if (delay > 0){
        MdcHandler handler = new MdcHandler(Looper.getMainLooper());
        handler.postDelayed(() -> {
          synchronized (mListOfDialogs){
            try{
              // Iterating while holding the lock keeps concurrent shows from changing the list
              // mid-loop; dismissDlg itself never changes the list.
              for (AProgressDialog dlg : mListOfDialogs) dismissDlg(dlg);
              mListOfDialogs.clear();
            }
            catch (Throwable e){ }
          }
        }, delay);
      }
      else {
        MdcHandler handler = new MdcHandler(Looper.getMainLooper());
        handler.post(() -> {
          try {
            synchronized (mListOfDialogs){
              for (AProgressDialog dlg : mListOfDialogs) dismissDlg(dlg);
              mListOfDialogs.clear();
            }
          }
          catch (Throwable e){ }
        });
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

    /**
     * The dialog's context must be an Activity: otherwise the cast throws, the catch skips the
     * dismiss, and the caller still removes the dialog from the list.
     */
    private static void dismissDlg(AProgressDialog dlg){
        try {
            Activity act = (Activity) dlg.getContext();
            // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices fall
            // back to isFinishing.
            if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
                if (!act.isFinishing()){
                    dlg.dismiss();
                }
            }
            else {
                if (!act.isDestroyed()){
                    dlg.dismiss();
                }
            }
        }
        catch (Throwable e){ }
    }

    /**
     * The type picks which dialog class is built; the message is used only by the message type.
     */
    private static void showDialog(final Context context, final int type, final String message){
        try {
            final MdcHandler handler = new MdcHandler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Add the waiting dialog into the list
                    synchronized (mListOfDialogs){

                        // A type not listed here posts a task that does nothing.
                        switch (type) {
                            // Waiting transparent
                            case PROGRESS_TYPE_WAITING:
                            case PROGRESS_TYPE_WAITING_APP:{
                                ProgressDialogWaitingTransparent dlg = new ProgressDialogWaitingTransparent(context);
                                dlg.show();
                                mListOfDialogs.add(dlg);
                                break;
                            }
                            case PROGRESS_TYPE_WAITING_MESSAGE: {
                                ProgressDialogWaiting dlg = new ProgressDialogWaiting(context);
                                dlg.show(message);
                                mListOfDialogs.add(dlg);
                                break;
                            }
                            case PROGRESS_TYPE_WAITING_SYNC: {
                                // The sync dialog closes itself on the sync end event, so it is not tracked in the list
                                ProgressDialogSync dlg = new ProgressDialogSync(context);
                                dlg.show();
                                break;
                            }
                            case PROGRESS_TYPE_WAITING_GET_LOCATION:{
                                ProgressDialogWaiting dlg = new ProgressDialogWaiting(context);
                                // The location dialog always shows the fixed updatePosition
                                // resource text and ignores the message argument.
                                dlg.show(context.getResources().getString(R.string.updatePosition));
                                mListOfDialogs.add(dlg);
                                break;
                            }
                        }
                    }
                }
            });
        }
        catch (Throwable e){
            e.printStackTrace();
        }
    }

}
