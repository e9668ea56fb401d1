/*
 * Copies an AnswerItem's idri, idi, item order, varreturn and desc into public fields; varreturn
 * is stored in code and desc in descr.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.AnswerItem;

public class JSItem extends AJSModel {
	
	
	public int idri;
	public int idi;
	public int itemorder;
	public String code;
	public String descr;
	
	
	/**
	 * Constructor
	 */
	public JSItem() {
	}
	
	public JSItem(AnswerItem answerItem) {
		this.idri 		= answerItem.getIdri();
		this.idi 		= answerItem.getIdi();
		this.itemorder 	= answerItem.getItemorder();
		this.code 		= answerItem.getVarreturn();
		this.descr 		= answerItem.getDesc();
	}
	
	
	/**
	 * Returns the contents of a fresh, empty StringBuffer, so no JS definition is added.
	 */
	@Override
	public String getScript() {

		StringBuffer sb = new StringBuffer();
		
		return sb.toString();
	}
		
	
	
	
}
