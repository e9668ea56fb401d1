/*
 * Reads and writes translation rows. Each row is identified by lang, id, idt, idk and tipo, and
 * holds the translated text, five custom strings and a modified flag stored as 1 or 0. The lookup,
 * update and delete each prepare their own parameterised statement, and insert binds twelve values
 * positionally. massiveInsertOrReplaceRecord binds the same twelve values into the statement the
 * DAO2 base class provides from the INSERT OR REPLACE text here. getRecordKeyFromModelInterface
 * returns one string made from four of the identifying fields.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

class DAOTranslation extends DAO2 {

	/**
	 * Ties this DAO to the AppDb SQLite database and the translations table descriptor used for
	 * every statement's table name and column list.
	 */
	DAOTranslation(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_TRANSLATIONS);
	}

	/**
	 * Looks up one translation by all five identifying fields. langToGet comes first among the
	 * arguments but binds to the fourth placeholder, after id, idt and idk, with tipo last.
	 */
	public Translation getRecord(String langToGet, int id, int idt, String idk, int tipo) throws Exception {
		final String sqlStatement = "SELECT " + AppDb.TABLE_TRANSLATIONS.getColumns() +
			" FROM  " + AppDb.TABLE_TRANSLATIONS.getName() +
			" WHERE id= ? AND idt= ? AND idk = ? AND lang= ? AND tipo= ? ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setInt(1, id);
		stmt.setInt(2, idt);
		stmt.setString(3, idk);
		stmt.setString(4, langToGet);
		stmt.setInt(5, tipo);
		return (Translation) executeOneQuerySQL(stmt);
	}

	@Override
	public Vector getRecord() throws Exception {
		// Loads the whole table with no filter or ordering.
		final String sqlStatement = "SELECT " + AppDb.TABLE_TRANSLATIONS.getColumns() +
				" FROM  " + AppDb.TABLE_TRANSLATIONS.getName();
		return executeQuerySQL(DAOStatement.prepareStatement(sqlStatement));
	}

	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		Translation translation =(Translation) modelInterface;
		// Twelve positional values against getColumns: custom1 to custom5, lang, translation, id,
		// idt, idk, tipo, then modified as 1 or 0.
		final String sqlStatement = "INSERT INTO " + AppDb.TABLE_TRANSLATIONS.getName() + " ( " + AppDb.TABLE_TRANSLATIONS.getColumns() + " ) " +
		" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, translation.getCustom1());
		stmt.setString(2, translation.getCustom2());
		stmt.setString(3, translation.getCustom3());
		stmt.setString(4, translation.getCustom4());
		stmt.setString(5, translation.getCustom5());
		stmt.setString(6, translation.getLang());
		stmt.setString(7, translation.getTranslation());
		stmt.setInt(8, translation.getId());
		stmt.setInt(9, translation.getIdt());
		stmt.setString(10, translation.getIdk());
		stmt.setInt(11, translation.getTipo());
		stmt.setInt(12, modified ? 1 : 0);
		return  executeUpdateSQL(stmt);
	}
	
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		Translation translation = (Translation) modelInterface;
		// Same twelve positions as insertRecord. They are bound into the statement from
		// getMassiveInsertOrReplaceStatement, which executeMassiveInsertOrReplaceSQL then runs.
		DAOStatement stmt = getMassiveInsertOrReplaceStatement();
		stmt.setString(1, translation.getCustom1());
		stmt.setString(2, translation.getCustom2());
		stmt.setString(3, translation.getCustom3());
		stmt.setString(4, translation.getCustom4());
		stmt.setString(5, translation.getCustom5());
		stmt.setString(6, translation.getLang());
		stmt.setString(7, translation.getTranslation());
		stmt.setInt(8, translation.getId());
		stmt.setInt(9, translation.getIdt());
		stmt.setString(10, translation.getIdk());
		stmt.setInt(11, translation.getTipo());
		stmt.setInt(12, modified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}
	
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		Translation translation =(Translation) modelInterface;
		// Changes the five custom fields, the text and the modified flag. The five identifying
		// columns are only matched in WHERE, so an unknown combination changes nothing.
		final String sqlStatement = "UPDATE " + AppDb.TABLE_TRANSLATIONS.getName() + " SET " +
				" custom1 = ? " +
				",custom2 = ? " +
				",custom3 = ? " +
				",custom4 = ? " +
				",custom5 = ? " +
				",translation = ? " +
				",modified = ? " +
				" WHERE " + 
				" lang = ? " +
				" AND id = ? " +
				" AND idt = ? " +
				" AND idk = ? " +
				" AND tipo = ? ";	
		// Positions 1 to 7 feed SET and 8 to 12 the WHERE keys. These start with lang, unlike the
		// lookup, which binds id first.
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, translation.getCustom1());
		stmt.setString(2, translation.getCustom2());
		stmt.setString(3, translation.getCustom3());
		stmt.setString(4, translation.getCustom4());
		stmt.setString(5, translation.getCustom5());
		stmt.setString(6, translation.getTranslation());
		stmt.setInt(7, modified ? 1 : 0); 
		stmt.setString(8, translation.getLang());
		stmt.setInt(9, translation.getId());
		stmt.setInt(10, translation.getIdt());
		stmt.setString(11, translation.getIdk());
		stmt.setInt(12, translation.getTipo());
		return executeUpdateSQL(stmt);
	}

	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {
		Translation translation =(Translation) modelInterface;
		// Deletes only on a full five-field match; the custom fields and text of the model play no
		// part.
		final String sqlStatement = "DELETE FROM " + AppDb.TABLE_TRANSLATIONS.getName() + " WHERE lang= ? AND id= ? AND idt= ? AND idk= ? AND tipo= ? ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, translation.getLang());
		stmt.setInt(2, translation.getId());
		stmt.setInt(3, translation.getIdt());
		stmt.setString(4, translation.getIdk());
		stmt.setInt(5, translation.getTipo());
		return executeUpdateSQL(stmt);            
	}
	
	/** Compone lo statement sql per il massive insert or replace.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement.setLength(0);
		// The twelve placeholders must match the bindings in massiveInsertOrReplaceRecord. A row
		// that conflicts on a uniqueness constraint is replaced instead of raising an error.
		sqlStatement.append("INSERT OR REPLACE INTO ")
		.append(AppDb.TABLE_TRANSLATIONS.getName())
		.append(" (  ")
		.append(AppDb.TABLE_TRANSLATIONS.getColumns())
		.append(" ) ") 
		.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sqlStatement;
	}
	
	/** Restituisce la chiave del modello: lang, id, idt e tipo concatenati */
	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {
		Translation tab = (Translation) modelInterface;
		// The fields are joined with no separator. For example, lang it, id 5, idt 12 and tipo 3
		// give it5123. A null lang becomes the text null through string concatenation.
		String reckey = tab.getLang() + String.valueOf(tab.getId()) + String.valueOf(tab.getIdt()) + String.valueOf(tab.getTipo());
		return reckey;
	}

	/** Costruisce il modello con i valori del resultset.
	 * 
	 * @param resultset
	 * @return ModelInterface
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Eleven columns are read by name into the model. modified is not read back, so a loaded
		// translation carries no modified state.
		Translation translations = new Translation(
				resultset.getString("custom1"),
				resultset.getString("custom2"),
				resultset.getString("custom3"),
				resultset.getString("custom4"),
				resultset.getString("custom5"),
				resultset.getString("lang"),
				resultset.getString("translation"),
				resultset.getInt("id"),
				resultset.getInt("idt"),
				resultset.getString("idk"),
				resultset.getInt("tipo")
				);
		return translations;
	}


}
