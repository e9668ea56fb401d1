/*
 * Mirrors an answer's value and timestamp text as public fields and defines the matching
 * two-argument JS constructor.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.Answer;

public class JSFormValue extends AJSModel {

	
	public String value = "";
	public String dttime = "";
	
	
	/**
	 * Default constructor
	 */
	public JSFormValue() {}

	/**
	 * Copies both strings from the answer; a null answer throws NullPointerException.
	 */
	public JSFormValue(Answer answer) {
		this.value = answer.getVal();
		this.dttime = answer.getDttime();
	}
	
	@Override
	public String getScript() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("function JSFormValue(value,dttime) {\n");
		sb.append("     this.value = value;\n");
		sb.append("     this.dttime = dttime;\n");
		sb.append("}\n\n");
		
		return sb.toString();
	}

	
}
