/*
 * Adds nothing to DAOQuestionsExt; the constructor only passes the database handle up.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOQuestionsExt extends DAOQuestionsExt {

	AExtDAOQuestionsExt(AppDb db) {
		super(db);
	}
	
}
