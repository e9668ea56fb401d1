/*
 * Receives events by integer id, with an optional callback and varargs payload.
 */
package com.belsaro.mdc.android.advancedfeatures.script.event;

public interface JSMEventListener {
	
	public void onJSMEvent(int evId, JSMEventCallback callback, Object...args);
}
