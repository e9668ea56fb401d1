/*
 * Deletes stored local sort orders for one list by matching both the list id and the IDD, using
 * the shared AppDb passed to the parent DAO.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOTabGenLocalSortOrder extends DAOTabGenLocalSortOrder {

	AExtDAOTabGenLocalSortOrder(AppDb db) {
		super(db);
	}

	
	/**
	 * Elimina gli ordinamenti locali di una lista (IDLQ, IDD)
	 * 
	 */
	public int deleteRecord(int idlq, int idd) throws Exception {
		DAOStatement delete = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("DELETE FROM ")
					.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName())
					.append(" WHERE ls_idq= ? AND ls_idd = ?")
					.toString()
		);
		// The list id binds to ls_idq and the IDD to ls_idd, in placeholder order.
		delete.setInt(1, idlq);
		delete.setInt(2, idd);
		return executeUpdateSQL(delete);
	}

}
