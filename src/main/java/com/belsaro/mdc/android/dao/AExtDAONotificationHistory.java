/*
 * Adds nothing to DAONotificationHistory; the constructor only passes the database handle up.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAONotificationHistory extends DAONotificationHistory {

	AExtDAONotificationHistory(AppDb db) {
		super(db);
	}
	
}
