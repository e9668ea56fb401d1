/*
 * Adds nothing to DAOMagicData; the constructor only passes the database handle up.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOMagicData extends DAOMagicData {

	AExtDAOMagicData(AppDb db) {
		super(db);
	}
	
}
