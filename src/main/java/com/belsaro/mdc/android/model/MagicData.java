/*
 * Holds a data string and a memo tied to question, group and document ids, plus a progressive id.
 * The progressive id is a long while the other ids are ints.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

public class MagicData implements ModelInterface, Serializable{
	
	private String
			data,
			memo;

	/**
	 * Kept as a long, so values beyond int range can be stored and returned unchanged.
	 */
	private long
			idprogr;

	private int
			idd,
			idgr,
			idq;

	public MagicData(String data, String memo, long idprogr, int idd, int idgr, int idq) {
		super();
		this.data = data;
		this.memo = memo;
		this.idprogr = idprogr;
		this.idd = idd;
		this.idgr = idgr;
		this.idq = idq;
	}

	public String getData() {
		return data;
	}

	public String getMemo() {
		return memo;
	}

	public long getIdprogr() {
		return idprogr;
	}

	public int getIdd() {
		return idd;
	}

	public int getIdgr() {
		return idgr;
	}

	public int getIdq() {
		return idq;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setIdprogr(long idprogr) {
		this.idprogr = idprogr;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	/**
	 * Returns an empty string, so logs show none of the fields.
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
