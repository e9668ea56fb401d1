/*
 * Carries an HTTP response code and response body text as public fields; getScript returns an
 * empty string, so no JS definition is added.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

public class JSHttpRequestResponse extends AJSModel {

	
	public int httpResponseCode;
	public String responseData;


	
	
	public JSHttpRequestResponse() { }
	
	
	public JSHttpRequestResponse(int httpResponseCode, String responseData) {
		this.httpResponseCode = httpResponseCode;
		this.responseData = responseData;
	}



	
	@Override
	public String getScript() {
		return "";
	}
	

}
