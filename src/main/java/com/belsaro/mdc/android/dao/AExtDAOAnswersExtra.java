/*
 * Thin package-private subclass that builds DAOAnswersExtra on the given AppDb and adds nothing.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOAnswersExtra extends DAOAnswersExtra {
	
	AExtDAOAnswersExtra(AppDb appDb) {
		super(appDb);
	}

}
