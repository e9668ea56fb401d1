package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One row of the paramtable: a value (paramvalue) stored under a category (paramcategory) and a
 * name (paramname), which together form the key. custom1..custom5 are text, custom6..custom8
 * whole numbers and custom9..custom10 decimals, free for the category's own use.
 */
public class ParamTable implements ModelInterface, Serializable {

	private static final long serialVersionUID = -1264826004657306128L;

	private String custom1 = "";
	private String custom2 = "";
	private String custom3 = "";
	private String custom4 = "";
	private String custom5 = "";
	private String paramcategory = "";
	private String paramname = "";
	private String paramvalue = "";
	private long custom6 = 0;
	private long custom7 = 0;
	private long custom8 = 0;
	private double custom10 = 0;
	private double custom9 = 0;

	/**
	 * An empty row: texts "" and numbers 0. Key and value are filled through the setters.
	 */
	/**
	 * A time row of a questionnaire (category, name the idq as text, the time as epoch
	 * milliseconds in both custom6 and paramvalue). A null time is stored as 0 (never).
	 */
	protected ParamTable(String category, int idq, java.util.Date time) {
		long millis = time != null ? time.getTime() : 0;
		setParamcategory(category);
		setParamname(String.valueOf(idq));
		setParamvalue(String.valueOf(millis));
		setCustom6(millis);
	}

	/**
	 * Wraps a time row read from the paramtable. A null row (nothing stored yet) gives time 0.
	 */
	protected ParamTable(String category, ParamTable record) {
		setParamcategory(category);
		if (record != null) {
			setParamname(record.getParamname());
			setParamvalue(record.getParamvalue());
			long millis = record.getCustom6();
			if (millis <= 0) {
				// Rows written with the time only in paramvalue
				try {
					millis = Long.parseLong(record.getParamvalue().trim());
				} catch (Exception e) {
					millis = 0;
				}
			}
			setCustom6(millis);
		}
	}

	public ParamTable() {
	}

	/**
	 * custom10 comes before custom9, as in the column list of TABLE_PARAMTABLE.
	 */
	public ParamTable(String custom1, String custom2, String custom3, String custom4, String custom5,
			String paramcategory, String paramname, String paramvalue, long custom6, long custom7, long custom8,
			double custom10, double custom9) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.paramcategory = paramcategory;
		this.paramname = paramname;
		this.paramvalue = paramvalue;
		this.custom6 = custom6;
		this.custom7 = custom7;
		this.custom8 = custom8;
		this.custom10 = custom10;
		this.custom9 = custom9;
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

	public String getParamcategory() {
		return paramcategory;
	}

	public String getParamname() {
		return paramname;
	}

	public String getParamvalue() {
		return paramvalue;
	}

	public long getCustom6() {
		return custom6;
	}

	public long getCustom7() {
		return custom7;
	}

	public long getCustom8() {
		return custom8;
	}

	public double getCustom9() {
		return custom9;
	}

	public double getCustom10() {
		return custom10;
	}

	public void setParamcategory(String paramcategory) {
		this.paramcategory = paramcategory;
	}

	public void setParamname(String paramname) {
		this.paramname = paramname;
	}

	public void setParamvalue(String paramvalue) {
		this.paramvalue = paramvalue;
	}

	/** For the subclasses that keep a number in custom6. */
	protected void setCustom6(long custom6) {
		this.custom6 = custom6;
	}

	@Override
	public String toString() {
		return "ParamTable [paramcategory=" + paramcategory + ", paramname=" + paramname + ", paramvalue="
				+ paramvalue + ", custom1=" + custom1 + ", custom2=" + custom2 + ", custom3=" + custom3
				+ ", custom4=" + custom4 + ", custom5=" + custom5 + ", custom6=" + custom6 + ", custom7=" + custom7
				+ ", custom8=" + custom8 + ", custom9=" + custom9 + ", custom10=" + custom10 + "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
