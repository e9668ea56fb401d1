/*
 * Thin package-private subclass that builds DAOConfig on the given AppDb and adds nothing.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOConfig extends DAOConfig {

	AExtDAOConfig(AppDb appDb) {
		super(appDb);
	}

}
