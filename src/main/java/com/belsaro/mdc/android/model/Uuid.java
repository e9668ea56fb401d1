/*
 * Pairs a name with an integer id, and both can be read and replaced through getters and setters.
 * toString and toXML both return an empty string, so printing an instance shows nothing of its
 * content.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

public class Uuid implements ModelInterface, Serializable {

	private static final long serialVersionUID = -4847239579224728676L;

	private String uidName;
	private int uid;
	
	public Uuid(String uidName, int uid) {
		this.uidName = uidName;
		this.uid = uid;
	}

	public String getUidName() {
		return uidName;
	}

	public int getUid() {
		return uid;
	}

	public void setUidName(String uidName) {
		this.uidName = uidName;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {

		return "";
	}

	@Override
	public String toXML() {

		return "";
	}
}
