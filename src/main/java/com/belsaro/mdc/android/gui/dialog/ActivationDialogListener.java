/*
 * Callbacks an ActivationDialog owner receives on cancel or completed activation.
 */
package com.belsaro.mdc.android.gui.dialog;

public abstract interface ActivationDialogListener {
    public void onCancel();
    public void onActivated();
}
