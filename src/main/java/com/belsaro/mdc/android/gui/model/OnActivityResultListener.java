package com.belsaro.mdc.android.gui.model;

import android.content.Intent;

/**
 * Receives the results that reach a FrmModel, either once (showForm) or until removed
 * (addActivityResultListener).
 */
public interface OnActivityResultListener {

    /**
     * Same arguments as Activity.onActivityResult. data may be null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

}
