package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenExt;

import java.util.Vector;

public class AExtDAOTabGenExt extends DAOTabGenExt {

	AExtDAOTabGenExt(AppDb db) {
		super(db);
	}
	
	/**
	 *
	 *  Ritorna il TABGENEXT dell'IDD richiesto oppure quello globale (IDD=-1)
	 *  	-> un TABGENEXT globale vale solo per gli IDD elencati in flag5 (formato |IDD|)
	 *  
	 */
	@Override
	public TabGenExt getRecord(String tabName, String recKey, int idd) throws Exception {
		// Matches the row for this idd, or a global row (idd -1) whose flag5 lists the idd between
		// pipes. For idd 12 the pattern is "%|12|%", which matches "|3|12|" but not "|112|".
		DAOStatement select = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("SELECT ")
					.append(AppDb.TABLE_TABGENEXT.getColumns())
					.append(" FROM  ")
					.append(AppDb.TABLE_TABGENEXT.getName())
					.append(" WHERE tabname=? AND reckey=? AND (idd=? OR (idd=-1 AND flag5 LIKE ?))")
					.append(" ORDER BY CASE WHEN idd=-1 THEN 1 ELSE 0 END")
					.toString()
		);
		select.setString(1, tabName);
		select.setString(2, recKey);
		select.setInt(3, idd);
		select.setString(4, "%"+"|"+idd+"|"+"%");
		return (TabGenExt) executeOneQuerySQL(select);
	}


	/**
	 *
	 *  Ritorna i TABGENEXT dell'IDD richiesto oppure quelli globali (IDD=-1)
	 *  	-> un TABGENEXT globale vale solo per gli IDD elencati in flag5 (formato |IDD|)
	 *  
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Vector getRecord(String tabName, int idd) throws Exception {
		// Returns both the rows for this idd and the global rows whose flag5 lists it, in one
		// result.
		DAOStatement select = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("SELECT ")
					.append(AppDb.TABLE_TABGENEXT.getColumns())
					.append(" FROM  ")
					.append(AppDb.TABLE_TABGENEXT.getName())
					.append(" WHERE tabname= ? AND (idd=? OR (idd=-1 AND flag5 LIKE ?))")
					.toString()
		);
		select.setString(1, tabName);
		select.setInt(2, idd);
		select.setString(3, "%"+"|"+idd+"|"+"%");
		return executeQuerySQL(select);
	}
}
