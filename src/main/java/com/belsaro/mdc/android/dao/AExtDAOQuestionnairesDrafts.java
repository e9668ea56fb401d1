/*
 * Reads questionnaire drafts: all draft rows of one questionnaire ordered by datetime, the total
 * number of drafts, and the number of drafts for one questionnaire.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import java.util.Vector;

public class AExtDAOQuestionnairesDrafts extends DAOQuestionnairesDrafts {
	
	AExtDAOQuestionnairesDrafts(AppDb db) {
		super(db);
	}
		
	public Vector getDraftsOfQuestionnaire(int idq) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns());
		sql.append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName());
		sql.append(" WHERE idq= ? ");
		// Ascending datetime puts the oldest draft first in the returned vector.
		sql.append(" ORDER BY datetime ASC");
		DAOStatement st = DAOStatement.prepareStatement(sql.toString());
		st.setInt(1, idq);
		return executeQuerySQL( st );
	}

	public int getCountDrafts() throws Exception {
		StringBuffer sql = new StringBuffer();
	    sql.append("SELECT COUNT(*) AS nreccount");
	    sql.append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName());
	    DAOStatement st = DAOStatement.prepareStatement(sql.toString());
	    DAOResultset rs = executeRawQuery(st);
	    int reccount = 0;
	    // COUNT(*) returns a single row; the loop keeps its value, and reccount stays 0 if nothing
	    // is read.
	    while(rs.next()){
	    	reccount = rs.getInt("nreccount");
	    }
	    rs.close();
	    return reccount;
	}
	
	/**
	 * Works like getCountDrafts but is restricted by the bound idq; for example, idq 3 counts only
	 * the drafts of questionnaire 3.
	 */
	public int getCountOfQuestionnaire(int idq) throws Exception {
		StringBuffer sql = new StringBuffer();
	    sql.append("SELECT COUNT(*) AS nreccount");
	    sql.append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName());
	    sql.append(" WHERE idq= ? ");
	    DAOStatement st = DAOStatement.prepareStatement(sql.toString());
	    st.setInt(1, idq);
	    DAOResultset rs = executeRawQuery(st);
	    int reccount = 0;
	    while(rs.next()){
	    	reccount = rs.getInt("nreccount");
	    }
	    rs.close();
	    return reccount;
	}
	
}
