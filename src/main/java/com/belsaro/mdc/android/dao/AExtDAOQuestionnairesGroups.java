/*
 * Adds nothing to DAOQuestionnairesGroups; the constructor only passes the database handle up.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOQuestionnairesGroups extends DAOQuestionnairesGroups {

	AExtDAOQuestionnairesGroups(AppDb db) {
		super(db);
	}
	
}
