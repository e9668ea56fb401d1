/*
 * Show, dismiss and owner context shared by every tracked progress dialog.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.content.Context;

public interface AProgressDialog {

    void show();

    void dismiss();

    Context getContext();
}
