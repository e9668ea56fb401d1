package com.belsaro.mdc.android.advancedfeatures.script.model;

/**
 * Holds a log level together with a question id. Both are fixed at construction and there are no
 * setters.
 */
public class AppLogLevel {
	
	private int loglevel = 0;
	private int idq = 0;
	
	public AppLogLevel(int loglevel, int idq) {
		this.loglevel = loglevel;
		this.idq = idq;
	}
		
	
	/**
	 * 
	 * @return	the log level
	 */
	public int getLogLevel() {
		return loglevel;
	}
	
	
	/**
	 * @return	the id of the question
	 */
	public int getIdq() {
		return idq;
	}
	
		
}
