package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * Plain holder for a data string with its pkey and ptype. Nothing is checked, so any of the three
 * may be null.
 */
public class DcPersistence implements ModelInterface, Serializable{

	private String
			data,
			pkey,
			ptype;

	public DcPersistence(String data, String pkey, String ptype) {
		super();
		this.data = data;
		this.pkey = pkey;
		this.ptype = ptype;
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @return the pkey
	 */
	public String getPkey() {
		return pkey;
	}

	/**
	 * @return the ptype
	 */
	public String getPtype() {
		return ptype;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @param pkey the pkey to set
	 */
	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	/**
	 * @param ptype the ptype to set
	 */
	public void setPtype(String ptype) {
		this.ptype = ptype;
	}

	/**
	 * Returns an empty string, so instances print blank in logs.
	 */
	@Override
	public String toString() {
		return "";
	}

	@Override
	public String toXML() {
		return "";
	}
}
