package com.belsaro.mdc.android.advancedfeatures.script.core;

/**
 * This interface is used as call back tu run a javascript function after load a page
 */
public interface JSReturnCallBack {

	/**
	 * Javascript function has execute correctly, and return the value passed 
	 */
	public void onReturn(int value, boolean finished);
	/**
	 * Some error occours running javascript function
	 */
	public void onError(String message);

}
