/*
 * Thin package-private subclass that builds DAOActionLog on the given AppDb and adds nothing.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOActionLog extends DAOActionLog {

	AExtDAOActionLog(AppDb appDb) {
		super(appDb);
	}

}
