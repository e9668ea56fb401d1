/*
 * Converts an AnswerExt to public fields that a script can read or set, and back again. The
 * constructor copies the progressive number, the key and ten values, plus a JSTabGen when the
 * answer has a tg. getAnswerExt rebuilds an AnswerExt from those same fields. getScript defines a
 * JS constructor that takes only progressivo and key.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.AnswerExt;

public class JSFormValueExt extends AJSModel {

	
	public int progressivo 	= 0;
	public String key 		= "";
	public String val01 	= "";
	public String val02 	= "";
	public String val03 	= "";
	public String val04 	= "";
	public String val05 	= "";
	public String val06 	= "";
	public String val07 	= "";
	public String val08 	= "";
	public String val09 	= "";
	public String val10 	= "";
	/**
	 * Stays null unless the source answer has a tg.
	 */
	public JSTabGen tabgen	= null;
	
	
	
	/**
	 * Constructor
	 */
	public JSFormValueExt() {}

	/**
	 * Constructor
	 */
	public JSFormValueExt(AnswerExt answerExt) {
		this.progressivo 	= answerExt.getProgressivo();
		this.key 			= answerExt.getKeyval();
		this.val01 			= answerExt.getVal01();
		this.val02 			= answerExt.getVal02();
		this.val03 			= answerExt.getVal03();
		this.val04 			= answerExt.getVal04();
		this.val05 			= answerExt.getVal05();
		this.val06 			= answerExt.getVal06();
		this.val07 			= answerExt.getVal07();
		this.val08 			= answerExt.getVal08();
		this.val09 			= answerExt.getVal09();
		this.val10 			= answerExt.getVal10();
		
		if (answerExt.getTg() != null) {
			this.tabgen = new JSTabGen(answerExt.getTg(), true);
		}
	}
	
	
	/**
	 * The first three AnswerExt constructor arguments are always 0. Only progressivo, key, the ten
	 * values and, through tabgen.getTabGen(), the tg come from this object, so edits made to these
	 * fields appear in the result.
	 */
	public AnswerExt getAnswerExt() {
		
		AnswerExt answerExt = new AnswerExt(0, 0, 0, this.progressivo, this.key, this.val01, this.val02, this.val03, this.val04, this.val05, this.val06, this.val07, this.val08, this.val09, this.val10);
		if (this.tabgen != null) {
			answerExt.setTg(this.tabgen.getTabGen());
		}

		return answerExt;
		
	}

	
	@Override
	public String getScript() {
		
		StringBuffer sb = new StringBuffer();
		
		// The JS constructor takes two arguments, so values and tabgen must be assigned
		// afterwards. Its empty strings and null tabgen match the Java defaults.
		sb.append("function JSFormValueExt(progressivo,key) {\n");
		sb.append("     this.progressivo = progressivo;\n");
		sb.append("     this.key = key;\n");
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
		sb.append("     this.tabgen = null;\n");
		sb.append("}\n\n");
		
		return sb.toString();
		
	}

	
	
}
