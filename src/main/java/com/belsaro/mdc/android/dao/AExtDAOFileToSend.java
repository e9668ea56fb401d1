/*
 * Counts the file-to-send rows that belong to one questionnaire, using a COUNT query with idq as a
 * bound parameter, and returns the count as an int.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOFileToSend extends DAOFileToSend {

	AExtDAOFileToSend(AppDb db) {
		super(db);
	}
	
	public int getCountOfQuestionnaire(int idq) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) AS nreccount");
		sql.append(" FROM  ").append(AppDb.TABLE_FILETOSEND.getName());
		sql.append(" WHERE idq= ? ");
		DAOStatement st = DAOStatement.prepareStatement(sql.toString());
		st.setInt(1, idq);
		DAOResultset rs = executeRawQuery( st );
		int reccount = 0;
		// COUNT(*) yields a single row, so the loop keeps that row's value; reccount stays 0 if no
		// row is read.
		while(rs.next()){
			reccount = rs.getInt("nreccount");
		}
		rs.close();
		return reccount;
	}
	
}
