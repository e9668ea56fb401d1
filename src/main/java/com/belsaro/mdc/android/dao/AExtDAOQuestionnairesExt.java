/*
 * Adds nothing to DAOQuestionnairesExt; the constructor only passes the database handle up.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOQuestionnairesExt extends DAOQuestionnairesExt {

	AExtDAOQuestionnairesExt(AppDb db) {
		super(db);
	}
	
}
