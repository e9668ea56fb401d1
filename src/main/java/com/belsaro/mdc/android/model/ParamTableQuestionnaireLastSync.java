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

	/**
	 * The row to store for questionnaire idq. A null time is stored as 0 (never).
	 */
	public ParamTableQuestionnaireLastSync(int idq, Date lastSyncTime) {
		super();
		long millis = lastSyncTime != null ? lastSyncTime.getTime() : 0;
		setParamcategory(PARAM_CATEGORY);
		setParamname(String.valueOf(idq));
		setParamvalue(String.valueOf(millis));
		setCustom6(millis);
	}

	/**
	 * Wraps a row read from the paramtable. A null row (nothing stored yet) gives time 0.
	 */
	public ParamTableQuestionnaireLastSync(ParamTable record) {
		super();
		setParamcategory(PARAM_CATEGORY);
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

	/**
	 * The stored time; the epoch (time 0) when none was stored.
	 */
	public Date getLastSyncTime() {
		return new Date(getCustom6());
	}
}
