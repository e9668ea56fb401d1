/*
 * Thin package-private subclass that builds DAOAnswersExt on the given AppDb and adds nothing.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOAnswersExt extends DAOAnswersExt {
	
	AExtDAOAnswersExt(AppDb appDb) {
		super(appDb);
	}
	

}
