package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One row of the configtable: an application parameter name (paramname) and its value
 * (paramvalue), both kept as text exactly as given.
 */
public class Config implements ModelInterface, Serializable {

	private static final long serialVersionUID = 6254125437412862914L;

	private String key;
	private String value;

	public Config(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/** The paramname column. */
	public String getKey() {
		return key;
	}

	/** The paramvalue column; may be null when the column is. */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Config [key=" + key + ", value=" + value + "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
