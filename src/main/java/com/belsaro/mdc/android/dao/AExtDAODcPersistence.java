package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

public class AExtDAODcPersistence extends DAODcPersistence {

	AExtDAODcPersistence(AppDb appDb) {
		super(appDb);
	}

	//--------------------------------------------------------------------------------------------------------------
	//			D E L E T E    R E C O R D S
	//--------------------------------------------------------------------------------------------------------------
 	public int deleteRecord(String intKey, String typeKey) throws Exception {
		// Removes only rows matching both pkey and ptype. Returns the number deleted, or 0 if none
		// match.
		DAOStatement st = DAOStatement.prepareStatement("DELETE FROM "+AppDb.TABLE_DCPERSISTENCE.getName()+
            " WHERE pkey= ? AND ptype= ? ");
		st.setString(1, intKey);
		st.setString(2, typeKey);
		return executeUpdateSQL(st);
 	}
 	// delete record using only PKey as filter
 	public int deleteRecord(String intKey) throws Exception {
		// Removes the given pkey across every ptype.
		DAOStatement st = DAOStatement.prepareStatement("DELETE FROM "+AppDb.TABLE_DCPERSISTENCE.getName()+
				" WHERE pkey= ?");
		st.setString(1, intKey);
		return executeUpdateSQL(st);
	}
 	// delete records using a partial PKey as filter
 	public int deleteRecordByPartialPKey(String partialIntKey) throws Exception {
		DAOStatement st = DAOStatement.prepareStatement("DELETE FROM "+AppDb.TABLE_DCPERSISTENCE.getName()+
            " WHERE pkey LIKE ?");
		// This is a prefix match. Any % or _ inside partialIntKey also acts as a wildcard, and an
		// empty prefix deletes every row.
		st.setString(1, partialIntKey + "%");
		return executeUpdateSQL(st);
	}
	 
}
