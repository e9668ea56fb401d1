/*
 * Lets an event handler pass back an integer value and signal completion.
 */
package com.belsaro.mdc.android.advancedfeatures.script.event;

public interface JSMEventCallback {

	public void setUIValue(int value);

	public void uiDone();
}
