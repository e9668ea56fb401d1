/*
 * Converts an AnswerExtra into a key and ten value strings held in public fields, and rebuilds an
 * AnswerExtra from them. getScript defines a one-argument JS constructor taking keyval. It starts
 * the ten values as empty strings, the same as the Java defaults.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.AnswerExtra;

public class JSFormValueExtra extends AJSModel {

	
	public String keyval = "";
	public String val01 = "";
	public String val02 = "";
	public String val03 = "";
	public String val04 = "";
	public String val05 = "";
	public String val06 = "";
	public String val07 = "";
	public String val08 = "";
	public String val09 = "";
	public String val10 = "";
	

	/**
	 * Constructor
	 */
	public JSFormValueExtra() {}

	
	/**
	 * Constructor
	 * @param answerExtra
	 */
	public JSFormValueExtra(AnswerExtra answerExtra) {
		// Copies the key and all ten values as given; a null answerExtra throws
		// NullPointerException.
		this.keyval = answerExtra.getKeyval();
		this.val01 	= answerExtra.getVal01();
		this.val02 	= answerExtra.getVal02();
		this.val03 	= answerExtra.getVal03();
		this.val04 	= answerExtra.getVal04();
		this.val05 	= answerExtra.getVal05();
		this.val06 	= answerExtra.getVal06();
		this.val07 	= answerExtra.getVal07();
		this.val08 	= answerExtra.getVal08();
		this.val09 	= answerExtra.getVal09();
		this.val10 	= answerExtra.getVal10();
	}
	
	
	/**
	 * The last four AnswerExtra constructor arguments are always 0, so only the key and the ten
	 * values come from this object. A round trip through the AnswerExtra constructor and this
	 * method keeps those eleven strings and nothing else.
	 */
	public AnswerExtra getAnswerExtra() {
		return new AnswerExtra(this.keyval, this.val01, this.val02, this.val03, this.val04, this.val05, this.val06, this.val07, this.val08, this.val09, this.val10, 0, 0, 0, 0);
	}
	
	
	@Override
	public String getScript() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("function JSFormValueExtra(keyval) {\n");
		sb.append("     this.keyval = keyval;\n");
		sb.append("     this.val01 = \"\";\n");
		sb.append("     this.val02 = \"\";\n");
		sb.append("     this.val03 = \"\";\n");
		sb.append("     this.val04 = \"\";\n");
		sb.append("     this.val05 = \"\";\n");
		sb.append("     this.val06 = \"\";\n");
		sb.append("     this.val07 = \"\";\n");
		sb.append("     this.val08 = \"\";\n");
		sb.append("     this.val09 = \"\";\n");
		sb.append("     this.val10 = \"\";\n");
		sb.append("}\n\n");
		
		return sb.toString();
		
	}
	
	

	
	
}
