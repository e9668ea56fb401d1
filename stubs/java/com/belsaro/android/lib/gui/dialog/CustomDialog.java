/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.CustomDialog (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

import android.os.Handler;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A material-dialogs dialog built by {@link CustomDialogBuilder}. Besides the Dialog API it can
 * press one of its buttons by itself after a timeout.
 */
public class CustomDialog extends MaterialDialog {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutTask;

    CustomDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    /**
     * After {@code timeoutMillis} the dialog presses {@code buttonOnTimeout}, as if the user had
     * tapped it (its listener runs). With a null button it is just dismissed. Dismissing the
     * dialog earlier cancels the timeout.
     */
    public void setTimeout(int timeoutMillis, DialogAction buttonOnTimeout) {
        cancelTimeout();
        if (timeoutMillis <= 0) return;
        timeoutTask = () -> {
            timeoutTask = null;
            if (!isShowing()) return;
            if (buttonOnTimeout == null) {
                dismiss();
            } else {
                onClick(getActionButton(buttonOnTimeout));
            }
        };
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    @Override
    public void dismiss() {
        cancelTimeout();
        super.dismiss();
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }
}
