package com.belsaro.mdc.android.model;

import java.util.Date;

/**
 * The paramtable row that keeps the last sync time of a questionnaire: category
 * "questionnaire_last_sync", name the idq as text, and the time as epoch milliseconds in both
 * custom6 and paramvalue.
 */
public class ParamTableQuestionnaireLastSync extends ParamTable {

	private static final long serialVersionUID = -3370816652340095611L;

	private static final String PARAM_CATEGORY = "questionnaire_last_sync";

	/** The row to store for questionnaire idq. */
	public ParamTableQuestionnaireLastSync(int idq, Date lastSyncTime) {
		super(PARAM_CATEGORY, idq, lastSyncTime);
	}

	/** Wraps a row read from the paramtable. */
	public ParamTableQuestionnaireLastSync(ParamTable record) {
		super(PARAM_CATEGORY, record);
	}

	/**
	 * The stored time; the epoch (time 0) when none was stored.
	 */
	public Date getLastSyncTime() {
		return new Date(getCustom6());
	}
}
