package com.belsaro.mdc.android.model;

import java.util.Date;

/**
 * The paramtable row that keeps the last access time of a questionnaire: category
 * "questionnaire_last_access", name the idq as text, and the time as epoch milliseconds in both
 * custom6 and paramvalue.
 */
public class ParamTableQuestionnaireLastAccess extends ParamTable {

	private static final long serialVersionUID = 7781930215568347210L;

	private static final String PARAM_CATEGORY = "questionnaire_last_access";

	/** The row to store for questionnaire idq. */
	public ParamTableQuestionnaireLastAccess(int idq, Date lastAccessTime) {
		super(PARAM_CATEGORY, idq, lastAccessTime);
	}

	/** Wraps a row read from the paramtable. */
	public ParamTableQuestionnaireLastAccess(ParamTable record) {
		super(PARAM_CATEGORY, record);
	}

	/**
	 * The stored time; the epoch (time 0) when none was stored.
	 */
	public Date getLastAccessTime() {
		return new Date(getCustom6());
	}
}
