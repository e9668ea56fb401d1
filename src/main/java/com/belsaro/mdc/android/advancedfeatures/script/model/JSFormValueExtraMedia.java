/*
 * Holds a media answer's local path and additional data, converting from and back to
 * AnswerExtraMedia. It defines a JS constructor taking only localPath, with additionalData
 * starting empty.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.AnswerExtraMedia;

public class JSFormValueExtraMedia extends AJSModel {

	
	public String localPath = "";
	public String additionalData = "";
	

	/**
	 * Constructor
	 */
	public JSFormValueExtraMedia() {}

	
	/**
	 * Constructor
	 * @param answerExtraMedia
	 */
	public JSFormValueExtraMedia(AnswerExtraMedia answerExtraMedia) {
		this.localPath = answerExtraMedia.getLocalPath();
		this.additionalData 	= answerExtraMedia.getAdditionalData();
	}
	
	
	/**
	 * Builds a new AnswerExtraMedia from the two current fields, so edits made to this object show
	 * in the result.
	 */
	public AnswerExtraMedia getAnswerExtraMedia() {
		return new AnswerExtraMedia(this.localPath, this.additionalData);
	}
	
	
	@Override
	public String getScript() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("function JSFormValueExtraMedia(localPath) {\n");
		sb.append("     this.localPath = localPath;\n");
		sb.append("     this.additionalData = \"\";\n");
		sb.append("}\n\n");
		
		return sb.toString();
		
	}
	
	

	
	
}
