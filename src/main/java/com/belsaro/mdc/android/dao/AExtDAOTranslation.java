/*
 * Looks up one translation by id, idt, language and type, with or without an idk key. Each of the
 * two SELECT statements is prepared on its first use and kept in a field, so later calls only
 * rebind parameters. close shuts the parent DAO first and then both cached statements.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Translation;

public class AExtDAOTranslation extends DAOTranslation {

	private DAOStatement mStmtSelectRecord = null;
	private DAOStatement mStmtSelectRecordNoIdk = null;
	
	AExtDAOTranslation(AppDb db) {
		super(db);
	}
	
	@Override
	public Translation getRecord(String lang, int id, int idt, String idk, int tipo) throws Exception {
		
		StringBuffer sql = new StringBuffer()
							.append("SELECT ")
							.append(AppDb.TABLE_TRANSLATIONS.getColumns())
							.append(" FROM  ")
							.append(AppDb.TABLE_TRANSLATIONS.getName())
							.append(" WHERE id= ? AND idt= ? AND lang= ? AND idk= ? AND tipo= ? ");
		
		// Se è già stato preparato in precedenza lo riutilizzo
		if(mStmtSelectRecord == null)	
			this.mStmtSelectRecord = DAOStatement.prepareStatement( sql.toString() );
		
		// The statement is reused across calls, so every placeholder is rebound before each
		// execution, in WHERE order: id, idt, lang, idk, tipo.
		mStmtSelectRecord.setInt(1, id);
		mStmtSelectRecord.setInt(2, idt);
		mStmtSelectRecord.setString(3, lang);
		mStmtSelectRecord.setString(4, idk);
		mStmtSelectRecord.setInt(5, tipo);
		
		// Selezioni il record e lo ritorni...
		return (Translation) executeOneQuerySQL( this.mStmtSelectRecord );
	}
	
	
	
	/**
	 * Cerca un record
	 */
	public Translation getRecord(String lang, int id, int idt, int tipo) throws Exception {
		
		StringBuffer sql = new StringBuffer()
								.append("SELECT ")
								.append(AppDb.TABLE_TRANSLATIONS.getColumns())
								.append(" FROM  ")
								.append(AppDb.TABLE_TRANSLATIONS.getName())
								.append(" WHERE id= ? AND idt= ? AND lang= ? AND tipo= ? ");
		
		// Se è già stato preparato in precedenza lo riutilizzo
		if(mStmtSelectRecordNoIdk == null)	
			this.mStmtSelectRecordNoIdk = DAOStatement.prepareStatement( sql.toString() );
		
		mStmtSelectRecordNoIdk.setInt(1, id);
		mStmtSelectRecordNoIdk.setInt(2, idt);
		mStmtSelectRecordNoIdk.setString(3, lang);
		mStmtSelectRecordNoIdk.setInt(4, tipo);
		
		// Selezioni il record e lo ritorni...
		return (Translation) executeOneQuerySQL( this.mStmtSelectRecordNoIdk );
	}

	/**
	 * Chiude il DAO e gli statement di selezione
	 */
	@Override
	public void close() {		
		super.close();
		// A cached statement is still null if its lookup was never called; the surrounding catch
		// lets close go on to the other statement anyway.
		try {this.mStmtSelectRecord.close();} catch(Exception e){};
		try {this.mStmtSelectRecordNoIdk.close();} catch(Exception e){};
	}

}
