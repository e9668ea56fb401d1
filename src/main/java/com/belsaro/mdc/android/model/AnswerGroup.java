package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * Holds the header of one group of answers: question and group ids, start and end times, location
 * and five free custom fields.
 */
public class AnswerGroup implements ModelInterface, Serializable {

	private static final long serialVersionUID = -5076252589798714798L;

	private String
			dttimestart,
			dtttimeend,
			location,
			custom1,
			custom2,
			custom3,
			custom4,
			custom5;

	private int
			idgr,
			idq;

	/**
	 * <p>Constructor</p>
	 * <p></p>
	 * @param idq (Question ID)
	 * @param idgr (Token Group ID)
	 * @param dttimestart (Start Time)
	 * @param dttimeend (End Time)
	 */
	public AnswerGroup (int idq, int idgr, String dttimestart, String dttimeend) {
		super();

		//Set the component member
		this.dttimestart = dttimestart;
		// The field, getter and setter are spelled dtttimeend with three t's, while the parameter
		// is dttimeend.
		this.dtttimeend = dttimeend;
		this.idgr = idgr;
		this.idq = idq;

		//Init optional data
		location = "";
		// Optional fields start as empty strings rather than null, so toString prints '' and
		// callers can concatenate them.
		custom1 = "";
		custom2 = "";
		custom3 = "";
		custom4 = "";
		custom5 = "";
	}

	/**
	 * <p>Constructor</p>
	 * <p></p>
	 * @param idq (Question ID)
	 * @param idgr (Token Group ID)
	 * @param dttimestart (Start Time)
	 * @param dttimeend (End Time)
	 * @param location (Location)
	 * @param custom1
	 * @param custom2
	 * @param custom3
	 * @param custom4
	 * @param custom5
	 */
	public AnswerGroup (int idq, int idgr, String dttimestart, String dttimeend,String location, String custom1, String custom2, String custom3, String custom4, String custom5) {
		super();

		//Set the component member
		this.dttimestart = dttimestart;
		this.dtttimeend = dttimeend;
		this.idgr = idgr;
		this.idq = idq;
		// This constructor stores the arguments as given, so null can reach these fields here,
		// unlike the short constructor.
		this.location = location;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
	}

	public String getDttimestart() {
		return dttimestart;
	}

	public String getDtttimeend() {
		return dtttimeend;
	}

	public int getIdgr() {
		return idgr;
	}

	public int getIdq() {
		return idq;
	}

	public String getLocation() {
		return location;
	}

	public String getCustom1() {
		return custom1;
	}

	public String getCustom2() {
		return custom2;
	}

	public String getCustom3() {
		return custom3;
	}

	public String getCustom4() {
		return custom4;
	}

	public String getCustom5() {
		return custom5;
	}

	public void setDttimestart(String dttimestart) {
		this.dttimestart = dttimestart;
	}

	public void setDtttimeend(String dtttimeend) {
		this.dtttimeend = dtttimeend;
	}

	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}

	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}

	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}

	public void setCustom5(String custom5) {
		this.custom5 = custom5;
	}

	/**
	 * <p>Set summary data, stored in the custom1 field</p>
	 * @param ac (answer count)
	 * @param aec (answer extended count)
	 * @param aemc (answer extended media count)
	 * @param aoc (answer extra count)
	 * @param aomc (answer extra media count)
	 */
	public void setSummary(int ac, int aec, int aemc, int aoc, int aomc){
		//{"answerCount":0,"answerExtCount":1,"answerExtMediaCount":0,"answerExtraCount":0,"answerExtraMediaCount":0}
		String data = "{" +
						"\"answerCount\":" + ac + "," +
						"\"answerExtCount\":" + aec + "," +
						"\"answerExtMediaCount\":" + aemc + "," +
						"\"answerExtraCount\":" + aoc + "," +
						"\"answerExtraMediaCount\":" + aomc +
						"}";
		// Overwrites whatever custom1 held before. Only ints are concatenated, so the text is
		// always well-formed JSON; e.g. (1,2,0,0,0) gives
		// {"answerCount":1,"answerExtCount":2,"answerExtMediaCount":0,"answerExtraCount":0,"answerExtraMediaCount":0}.
		setCustom1(data);
	}

	@Override
	public String toString() {
		return "AnswerGroup{" +
				"dttimestart='" + dttimestart + '\'' +
				", dtttimeend='" + dtttimeend + '\'' +
				", idgr=" + idgr +
				", idq=" + idq +
				", location='" + location + '\'' +
				", custom1='" + custom1 + '\'' +
				", custom2='" + custom2 + '\'' +
				", custom3='" + custom3 + '\'' +
				", custom4='" + custom4 + '\'' +
				", custom5='" + custom5 + '\'' +
				'}';
	}

	@Override
	public String toXML() {
		return "";
	}

}
