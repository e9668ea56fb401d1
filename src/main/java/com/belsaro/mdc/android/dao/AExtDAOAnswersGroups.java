/*
 * Extends the answers-groups DAO with a count of the rows for one questionnaire id, run as a
 * prepared COUNT(*) query.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOAnswersGroups extends DAOAnswersGroups {

	AExtDAOAnswersGroups(AppDb appDb) {
		super(appDb);
	}
	
	//--------------------------------------------------------------------------------------------------------------
	//			A P P   C U S T O M   M E T H O D S
	//--------------------------------------------------------------------------------------------------------------

	public int getCountOfQuestionnaire(int idq) throws Exception {
		DAOResultset dr = null;
		DAOStatement st = DAOStatement.prepareStatement("SELECT COUNT(*) AS nreccount"+
                " FROM  "   + AppDb.TABLE_ANSWERSGROUPS.getName()+
                " WHERE idq= ? ");
		// Binding idq as a parameter keeps the value out of the SQL text.
		st.setInt(1, idq);		
		dr = executeRawQuery(st);
		int count=0;
		// COUNT(*) returns a single row, so the loop reads it once; count stays 0 only when no row
		// comes back.
		while (dr.next()) {
			count = dr.getInt("nreccount");
		}
		dr.close();
		return count;
	}	

}
