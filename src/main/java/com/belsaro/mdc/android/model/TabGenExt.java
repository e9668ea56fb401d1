package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One row of the tabgenext table: the default value (defvalue) that lookup record reckey of table
 * tabname gives to question idd. The flag1..flag5 columns are held as custom1..custom5.
 */
public class TabGenExt implements ModelInterface, Serializable {

	private static final long serialVersionUID = 1838120365517370921L;

	private String tabname;
	private String reckey;
	private int idd;
	private String defvalue;
	private int custom1;
	private int custom2;
	private int custom3;
	private String custom4;
	private String custom5;

	public TabGenExt(String tabname, String reckey, int idd, String defvalue, int custom1, int custom2, int custom3,
			String custom4, String custom5) {
		this.tabname = tabname;
		this.reckey = reckey;
		this.idd = idd;
		this.defvalue = defvalue;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
	}

	public String getTabName() {
		return tabname;
	}

	/** The reckey column. */
	public String getKey() {
		return reckey;
	}

	public int getIdd() {
		return idd;
	}

	/** Never null: a missing default value reads as "". */
	public String getDefValue() {
		return defvalue == null ? "" : defvalue;
	}

	/** The flag1 column. */
	public int getCustom1() {
		return custom1;
	}

	/** The flag2 column. */
	public int getCustom2() {
		return custom2;
	}

	/** The flag3 column. */
	public int getCustom3() {
		return custom3;
	}

	/** The flag4 column. */
	public String getCustom4() {
		return custom4;
	}

	/** The flag5 column. */
	public String getCustom5() {
		return custom5;
	}

	@Override
	public String toString() {
		return "TabGenExt [tabname=" + tabname + ", reckey=" + reckey + ", idd=" + idd + ", defvalue=" + defvalue
				+ ", custom1=" + custom1 + ", custom2=" + custom2 + ", custom3=" + custom3 + ", custom4=" + custom4
				+ ", custom5=" + custom5 + "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
