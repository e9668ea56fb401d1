package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import java.util.Vector;

public class AExtDAOParamTable extends DAOParamTable {

	AExtDAOParamTable(AppDb db) {
		super(db);
	}
	
	/**
	 * Query on paramtable for all records of the given category.
	 * 
	 * @return Vector with <b>ParamTable</b> objects
	 * @throws Exception
	 */
	public Vector getRecord(String paramname) throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ").append(AppDb.TABLE_PARAMTABLE.getColumns());
		sql.append(" FROM  ").append(AppDb.TABLE_PARAMTABLE.getName());
		// The argument is matched against paramcategory, not a name column, so callers pass the
		// category value. It is bound as a parameter, not concatenated.
		sql.append(" WHERE paramcategory= ?");
		DAOStatement st = DAOStatement.prepareStatement(sql.toString());
		st.setString(1, paramname);

		Vector result = executeQuerySQL( st );
		return result;
	}
	
}
