/*
 * Queries the scripts table with bound parameters: publicly by questionnaire id, and privately by
 * questionnaire id, question id and script type together.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import java.util.Vector;

public class AExtDAOScripts extends DAOScripts {

	AExtDAOScripts(AppDb db) {
		super(db);
	}

	/**
	 * A row must match all three values. Each fragment ends with a space, so the appended AND
	 * clauses stay separated in the final SQL.
	 */
	private Vector getRecord(int idq, int idd, int type) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ").append(AppDb.TABLE_SCRIPTS.getColumns());
		sql.append(" FROM  ").append(AppDb.TABLE_SCRIPTS.getName());
		sql.append(" WHERE idq= ? ");
		sql.append("AND idd= ? ");
		sql.append("AND type= ? ");
		DAOStatement st = DAOStatement.prepareStatement(sql.toString());
		st.setInt(1, idq);
		st.setInt(2, idd);
		st.setInt(3, type);
		return executeQuerySQL( st );
	}
	
	public Vector getRecord(int idq) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ").append(AppDb.TABLE_SCRIPTS.getColumns());
		sql.append(" FROM  ").append(AppDb.TABLE_SCRIPTS.getName());
		sql.append(" WHERE idq= ?");
		DAOStatement st = DAOStatement.prepareStatement(sql.toString());
		st.setInt(1, idq);
		return executeQuerySQL( st );
	}	
	
}
