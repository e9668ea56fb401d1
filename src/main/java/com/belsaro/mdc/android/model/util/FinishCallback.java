/*
 * Single-method callback that reports whether an operation succeeded.
 */
package com.belsaro.mdc.android.model.util;

public interface FinishCallback {
    public void onFinish(boolean success);
}
