/*
 * Persists AnswerExtra rows, keyed on idd, idgr, idq and progressivo, in the table described by
 * AppDb.TABLE_ANSWERSEXTRA, using the inherited DAO2 helpers for execution. Each row holds keyval,
 * ten text slots val01 to val10, the four keys and a modified flag written as 1 or 0. Inserts,
 * updates and deletes build SQL from the table's name and column list and bind parameters
 * positionally, and bulk loads bind onto a statement obtained from the base class. Reads are
 * offered only by full key or for the whole table, and getRecordKeyFromModelInterface derives a
 * text key from the four key fields.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerExtra;

import java.util.Vector;

class DAOAnswersExtra extends DAO2 {
	
	DAOAnswersExtra(AppDb appDb) {
		// Hands the base class the app's SQLite handle and this table's descriptor.
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSEXTRA);
	}
	
	
	/**
	 * Exact lookup on all four key columns. The cast matches the AnswerExtra objects built by
	 * getRecordFromResultSet, and the argument order idd, idgr, idq, progressivo matches the
	 * binds.
	 */
	public AnswerExtra getRecord(int idd, int idgr, int idq, int progressivo) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERSEXTRA.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXTRA.getName()).append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setInt(1, idd);
		statement.setInt(2, idgr);
		statement.setInt(3, idq);
		statement.setInt(4, progressivo);
		
		return (AnswerExtra) executeOneQuerySQL(statement);
	}
	
	@Override
	public Vector getRecord() throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		// Full-table read with no filter or ORDER BY.
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERSEXTRA.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXTRA.getName());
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
		AnswerExtra record = (AnswerExtra) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// Parameters are bound by position: keyval as 1, val01 to val10 as 2 to 11, idd, idgr,
		// idq, progressivo as 12 to 15 and modified as 16. getColumns must therefore list the
		// columns in exactly that order, and a new column needs another placeholder and renumbered
		// binds.
		sbSql.append("INSERT INTO ").append(AppDb.TABLE_ANSWERSEXTRA.getName()).append(" ( ").append(AppDb.TABLE_ANSWERSEXTRA.getColumns()).append(" ) ").append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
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

	/**
	 * Binds in the same 1 to 16 order as insertRecord, but on the statement from
	 * getMassiveInsertOrReplaceStatement. It executes that statement through the no-argument base
	 * call rather than executeUpdateSQL.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface model, boolean modified) throws Exception {
		// Cast del modello
		AnswerExtra record = (AnswerExtra) model;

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
	
	@Override
	public int updateRecord(ModelInterface model, boolean modified) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Cast del modello
		AnswerExtra record = (AnswerExtra) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// In the UPDATE the SET list ends with modified, making it parameter 12 and shifting the
		// keys to 13 to 16, one place later than in the insert. The keys only locate the row and
		// are never changed.
		sbSql.append("UPDATE ").append(AppDb.TABLE_ANSWERSEXTRA.getName()).append(" SET ").append(" keyval = ? ");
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
		AnswerExtra record = (AnswerExtra) model;
		
		// Prepare sql
		sbSql.setLength(0);
		sbSql.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSEXTRA.getName()); 
		// Only the four key fields of the model are bound; keyval and the value slots are ignored.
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
	
	
	
	
	/*
	 * GET data 
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Columns are read by name, so their order in getColumns does not matter. The AnswerExtra
		// constructor takes keyval, val01 to val10, then idd, idgr, idq, progressivo, the same
		// order as the insert binds. modified is not read.
		return new AnswerExtra(rs.getString("keyval"), rs.getString("val01"), rs.getString("val02"), rs.getString("val03"), rs.getString("val04"), rs.getString("val05"), rs.getString("val06"), rs.getString("val07"), rs.getString("val08"), rs.getString("val09"), rs.getString("val10"), rs.getInt("idd"), rs.getInt("idgr"), rs.getInt("idq"), rs.getInt("progressivo"));
	}

	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sqlInsertStatement = new StringBuffer();
		StringBuffer sbSql = sqlInsertStatement;
		sbSql.setLength(0);
		// INSERT OR REPLACE lets SQLite replace a row that conflicts on a unique or primary key.
		// Repeating a bulk load therefore overwrites rows with matching keys instead of failing on
		// them.
		sbSql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERSEXTRA.getName()).append(" (  ").append(AppDb.TABLE_ANSWERSEXTRA.getColumns()).append(" ) ");
		sbSql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sqlInsertStatement;
	}
	
	/*
	 * Record key built from idd, idgr, idq and progressivo
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface model) {
		// Joins the decimal digits of idd, idgr, idq and progressivo with a "|" separator. For idd 7,
		// idgr 12, idq 3, progressivo 0 the key is "7|12|3|0".
		AnswerExtra record = (AnswerExtra) model;
		// The separator keeps keys distinct where bare digits would clash. idd 1 with idgr 23, idq
		// 3, progressivo 0 gives "1|23|3|0", while idd 12 with idgr 3 gives "12|3|3|0".
		return String.valueOf(record.getIdd()) + "|" + String.valueOf(record.getIdgr()) + "|" + String.valueOf(record.getIdq()) + "|" + String.valueOf(record.getProgressivo());
	}




}
