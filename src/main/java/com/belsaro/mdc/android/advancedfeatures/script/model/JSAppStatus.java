/*
 * Holds three counts passed to the constructor and exposes them through getters; nothing in the
 * class changes them afterwards.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

public class JSAppStatus extends AJSModel {


	private int draftCount		= 0;
	private int fileToSend		= 0;
	private int dataToSend 		= 0;
	
	
	public JSAppStatus(int draftCount, int fileToSend, int dataToSend) {
		this.draftCount 	= draftCount;
		this.fileToSend		= fileToSend;
		this.dataToSend 	= dataToSend;
	}


	/**
	 * @return	the draftCount
	 */
	public int getDraftCount() {
		return draftCount;
	}

	/**
	 * @return	the fileToSend
	 */
	public int getFileToSend() {
		return fileToSend;
	}

	/**
	 * @return	the dataToSend
	 */
	public int getDataToSend() {
		return dataToSend;
	}



	/**
	 * Returns an empty string, so this model adds no JS code of its own.
	 */
	@Override
	public String getScript() {
		return "";
	}
	
		
}
