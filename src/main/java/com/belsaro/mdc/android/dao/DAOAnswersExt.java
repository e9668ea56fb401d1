/*
 * Reads and writes rows of the extended answers table through the inherited DAO2 helpers, keyed on
 * idd, idgr, idq and progressivo. Rows that share idd, idgr and idq are told apart by progressivo.
 * Each row carries a keyval string, ten text slots val01 to val10 and a modified flag stored as 1
 * or 0. SQL is built from the name and column list in AppDb.TABLE_ANSWERSEXT, bound positionally
 * and passed to base-class execute methods, and getRecordFromResultSet turns rows back into
 * AnswerExt.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerExt;

import java.util.Vector;

class DAOAnswersExt extends DAO2 {

	DAOAnswersExt(AppDb appDb) {
		// Ties the base class to the app's SQLite handle and to the extended answers table
		// descriptor, whose name and column list every statement below reuses.
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSEXT);
	}
	
	/**
	 * Exact lookup on all four key columns. The argument order idd, idgr, idq, progressivo matches
	 * the WHERE clause and the binds.
	 */
	public AnswerExt getRecord(int idd, int idgr, int idq, int progressivo) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setInt(1, idd);
		statement.setInt(2, idgr);
		statement.setInt(3, idq);
		statement.setInt(4, progressivo);
		
		return (AnswerExt) executeOneQuerySQL(statement);
	}
	
	/**
	 * Returns all the record with the specified idq and idd
	 * 
	 * @param idq
	 * @param idd
	 * 
	 * @return Vector
	 * @throws Exception 
	 */
	public Vector getRecord(int idq, int idd) throws Exception {
		// Returns a raw Vector of every row matching idq and idd, across all idgr and progressivo
		// values. Binds follow the WHERE order, so idq is parameter 1.
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" WHERE idq= ? AND idd= ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setInt(1, idq);
		statement.setInt(2, idd);
		
		return executeQuerySQL(statement);
	}

	@Override
	public Vector getRecord() throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		// No WHERE or ORDER BY, so every row comes back in the order SQLite returns it.
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXT.getName());
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		return executeQuerySQL(statement);
	}
	
	
	@Override
	public int insertRecord(ModelInterface model, boolean modified) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Cast del modello
		AnswerExt record = (AnswerExt) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// Sixteen placeholders, one per column, are bound by position: keyval as 1, val01 to val10
		// as 2 to 11, idd, idgr, idq, progressivo as 12 to 15 and modified as 16. getColumns must
		// list the columns in that same order, otherwise values land in the wrong columns.
		sbSql.append("INSERT INTO ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" ( ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" ) ").append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setString(1, record.getKeyval());
		statement.setString(2, record.getVal01());
		statement.setString(3, record.getVal02());
		statement.setString(4, record.getVal03());
		statement.setString(5, record.getVal04());
		statement.setString(6, record.getVal05());
		statement.setString(7, record.getVal06());
		statement.setString(8, record.getVal07());
		statement.setString(9, record.getVal08());
		statement.setString(10, record.getVal09());
		statement.setString(11, record.getVal10());
		statement.setInt(12, record.getIdd());
		statement.setInt(13, record.getIdgr());
		statement.setInt(14, record.getIdq());
		statement.setInt(15, record.getProgressivo());
		statement.setInt(16, (modified)?1:0);
		
		return executeUpdateSQL(statement);
	}

	@Override
	public int updateRecord(ModelInterface model, boolean modified) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Cast del modello
		AnswerExt record = (AnswerExt) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// Unlike the insert, modified sits in the SET list, so it is parameter 12 and the four
		// keys follow as 13 to 16. The keys are never updated, only used to find the row.
		sbSql.append("UPDATE ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" SET ").append(" keyval = ? ");
		sbSql.append(",val01 = ? ");
		sbSql.append(",val02 = ? ");
		sbSql.append(",val03 = ? ");
		sbSql.append(",val04 = ? ");
		sbSql.append(",val05 = ? ");
		sbSql.append(",val06 = ? ");
		sbSql.append(",val07 = ? ");
		sbSql.append(",val08 = ? ");
		sbSql.append(",val09 = ? ");
		sbSql.append(",val10 = ? ");
		sbSql.append(",modified = ? ");
		sbSql.append(" WHERE ").append(" idd = ? ");
		sbSql.append(" AND idgr = ? ");
		sbSql.append(" AND idq = ? ");
		sbSql.append(" AND progressivo = ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setString(1, record.getKeyval());
		statement.setString(2, record.getVal01());
		statement.setString(3, record.getVal02());
		statement.setString(4, record.getVal03());
		statement.setString(5, record.getVal04());
		statement.setString(6, record.getVal05());
		statement.setString(7, record.getVal06());
		statement.setString(8, record.getVal07());
		statement.setString(9, record.getVal08());
		statement.setString(10, record.getVal09());
		statement.setString(11, record.getVal10());
		statement.setInt(12, (modified)?1:0);
		statement.setInt(13, record.getIdd());
		statement.setInt(14, record.getIdgr());
		statement.setInt(15, record.getIdq());
		statement.setInt(16, record.getProgressivo());
		
		return executeUpdateSQL(statement);
	}
	
	@Override
	public int deleteRecord(ModelInterface model) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Cast del modello
		AnswerExt record = (AnswerExt) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// Only the four key fields of the model are bound; keyval and the value slots are ignored.
		sbSql.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSEXT.getName()); 
		sbSql.append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setInt(1, record.getIdd());
		statement.setInt(2, record.getIdgr());
		statement.setInt(3, record.getIdq());
		statement.setInt(4, record.getProgressivo());
		
		return executeUpdateSQL(statement);
	}
	

	/**
	 * Uses the insertRecord bind order, 1 to 16, on the statement handed out by
	 * getMassiveInsertOrReplaceStatement. This is the same order as the placeholders built in
	 * getSqlStatementForMassiveInsertOrReplace.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface model, boolean modified) throws Exception {
		// Cast del modello
		AnswerExt record = (AnswerExt) model;

		// Get statement for massive insert or replace
		DAOStatement statement = getMassiveInsertOrReplaceStatement();
		
		// Valorizza parametri del PreparedStatement
		statement.setString(1, record.getKeyval());
		statement.setString(2, record.getVal01());
		statement.setString(3, record.getVal02());
		statement.setString(4, record.getVal03());
		statement.setString(5, record.getVal04());
		statement.setString(6, record.getVal05());
		statement.setString(7, record.getVal06());
		statement.setString(8, record.getVal07());
		statement.setString(9, record.getVal08());
		statement.setString(10, record.getVal09());
		statement.setString(11, record.getVal10());
		statement.setInt(12, (record.getIdd()));
		statement.setInt(13, (record.getIdgr()));
		statement.setInt(14, (record.getIdq()));
		statement.setInt(15, (record.getProgressivo()));
		statement.setInt(16, (modified)?1:0);

		// Execute query
		return executeMassiveInsertOrReplaceSQL();
	}
	
	
	/*
	 * GET data 
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Columns are read by name, so their order in getColumns does not matter here. The
		// AnswerExt constructor receives idq, idd, idgr, progressivo first, an order different
		// from the insert binds, followed by keyval and val01 to val10. The modified column is not
		// read.
		return new AnswerExt(rs.getInt("idq"), rs.getInt("idd"), rs.getInt("idgr"), rs.getInt("progressivo"), rs.getString("keyval"), rs.getString("val01"), rs.getString("val02"), rs.getString("val03"), rs.getString("val04"), rs.getString("val05"), rs.getString("val06"), rs.getString("val07"), rs.getString("val08"), rs.getString("val09"), rs.getString("val10"));
	}

	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sqlInsertStatement = new StringBuffer();
		StringBuffer sbSql = sqlInsertStatement;
		sbSql.setLength(0);
		// INSERT OR REPLACE lets SQLite replace a row that clashes on a unique or primary key.
		// Re-sending a row with the same key therefore overwrites its keyval and value slots
		// instead of failing.
		sbSql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" ( ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" ) ").append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sqlInsertStatement;
	}


}
