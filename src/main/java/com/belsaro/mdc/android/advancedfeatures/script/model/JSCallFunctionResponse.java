/*
 * Carries a numeric response code and response text as public fields; getScript adds no JS
 * definition.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

public class JSCallFunctionResponse extends AJSModel {
	
	
	public int responseCode;
	public String responseData;

	
	public JSCallFunctionResponse() {}
	
	public JSCallFunctionResponse(int responseCode, String responseData) {
		this.responseCode = responseCode;
		this.responseData = responseData;
	}

	
	@Override
	public String getScript() {
		return "";
	}
	
}
