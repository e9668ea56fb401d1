package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

/**
 * One row of tabgen_local_sortorder: the position (ls_sortorder, 1 = first) the user gave by drag
 * and drop to lookup record ls_reckey of table ls_tabname in question ls_idd of questionnaire
 * ls_idq.
 */
public class TabGenLocalSortOrder implements ModelInterface, Serializable {

	private static final long serialVersionUID = -2984370916640917342L;

	private String ls_reckey;
	private String ls_tabname;
	private int ls_idd;
	private int ls_idq;
	private int ls_sortorder;

	public TabGenLocalSortOrder(String ls_reckey, String ls_tabname, int ls_idd, int ls_idq, int ls_sortorder) {
		this.ls_reckey = ls_reckey;
		this.ls_tabname = ls_tabname;
		this.ls_idd = ls_idd;
		this.ls_idq = ls_idq;
		this.ls_sortorder = ls_sortorder;
	}

	public String getLs_reckey() {
		return ls_reckey;
	}

	public String getLs_tabname() {
		return ls_tabname;
	}

	public int getLs_idd() {
		return ls_idd;
	}

	public int getLs_idq() {
		return ls_idq;
	}

	public int getLs_sortorder() {
		return ls_sortorder;
	}

	@Override
	public String toString() {
		return "TabGenLocalSortOrder [ls_reckey=" + ls_reckey + ", ls_tabname=" + ls_tabname + ", ls_idd=" + ls_idd
				+ ", ls_idq=" + ls_idq + ", ls_sortorder=" + ls_sortorder + "]";
	}

	@Override
	public String toXML() {
		return "";
	}
}
