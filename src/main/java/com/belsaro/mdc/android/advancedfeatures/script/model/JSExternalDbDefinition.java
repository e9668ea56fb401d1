/*
 * Describes an external database as a validity flag, a path and two open options. The constructor
 * sets all four and the getters expose them. No setters exist, and getScript adds no JS code.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

public class JSExternalDbDefinition extends AJSModel {


	private boolean isValid = false;
	/**
	 * The empty default is always overwritten by the constructor, with whatever value is passed,
	 * including null.
	 */
	private String path	= "";
	private boolean readOnly = false;
	private boolean createIfNecessary = false;
	
	
	public JSExternalDbDefinition(boolean isValid, String path, boolean readOnly, boolean createIfNecessary) {
		this.isValid = isValid;
		this.path = path;
		this.readOnly = readOnly;
		this.createIfNecessary = createIfNecessary;
	}
	
	
	/**
	 * @return	the isValid
	 */
	public boolean isValid() {
		return isValid;
	}

	
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}


	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}


	/**
	 * @return the createIfNecessary
	 */
	public boolean isCreateIfNecessary() {
		return createIfNecessary;
	}


	@Override
	public String getScript() {
		return "";
	}

	
	
	
}
