/*
 * Adds nothing to DAOGpsData; the constructor only passes the database handle up.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOGpsData extends DAOGpsData {

	AExtDAOGpsData(AppDb db) {
		super(db);
	}
	
}
