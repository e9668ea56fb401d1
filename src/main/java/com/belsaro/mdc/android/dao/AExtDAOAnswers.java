/*
 * Thin package-private subclass that builds DAOAnswers on the given AppDb and adds nothing.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOAnswers extends DAOAnswers {

	AExtDAOAnswers(AppDb appDb) {
		super(appDb);
	}


}
