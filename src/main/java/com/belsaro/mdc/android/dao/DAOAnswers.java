/*
 * Reads and writes rows of the answers table through the inherited DAO2 helpers, with idd, idgr
 * and idq as the key columns in every keyed WHERE clause. Each method builds SQL from the table
 * name and column list in AppDb.TABLE_ANSWERS, prepares a DAOStatement, binds positional
 * parameters and passes it to a base-class execute method. Writes also store the caller's modified
 * flag as 1 or 0, and getRecordFromResultSet does not read it back. massiveInsertOrReplaceRecord
 * binds onto a statement obtained from the base class instead of preparing its own.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Answer;

import java.util.Vector;

class DAOAnswers extends DAO2 {

	DAOAnswers(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERS);
	}
	
	/**
	 * Single-row lookup by the full key. The arguments come as idd, idgr, idq, unlike the
	 * two-argument overload, which takes idq first.
	 */
	public Answer getRecord(int idd, int idgr, int idq) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERS.getName()).append(" WHERE idd= ? AND idgr= ? AND idq= ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setInt(1, idd);
		statement.setInt(2, idgr);
		statement.setInt(3, idq);
		
		return (Answer) executeOneQuerySQL(statement);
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
	public Vector<Answer> getRecord(int idq, int idd) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Prepare sql
		sbSql.setLength(0);
		// Filters on idq and idd only, so rows for every idgr value match. The binds follow the
		// WHERE order, with idq as 1 and idd as 2.
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERS.getName()).append(" WHERE idq= ? AND idd= ? ");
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
		sbSql.append("SELECT ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERS.getName());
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
		Answer record = (Answer) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// Placeholders are bound by position against getColumns, so that list must name dttime,
		// val, idd, idgr, idq and modified in exactly this order. Adding a column means changing
		// the placeholder count and every bind below.
		sbSql.append("INSERT INTO ").append(AppDb.TABLE_ANSWERS.getName()).append(" ( ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" ) ").append(" VALUES ( ?,?,?,?,?,? ) ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setString(1, record.getDttime());
		statement.setString(2, record.getVal());
		statement.setInt(3, record.getIdd());
		statement.setInt(4, record.getIdgr());
		statement.setInt(5, record.getIdq());
		statement.setInt(6, (modified)?1:0);
		
		return executeUpdateSQL(statement);
	}

	@Override
	public int updateRecord(ModelInterface model, boolean modified) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Cast del modello
		Answer record = (Answer) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// The SET columns come before the WHERE keys, so modified is parameter 3 and idd, idgr,
		// idq are 4 to 6. Reordering these appends means renumbering the binds.
		sbSql.append("UPDATE ").append(AppDb.TABLE_ANSWERS.getName()).append(" SET ").append(" dttime = ? ");
		sbSql.append(",val = ? ");
		sbSql.append(",modified = ? ");
		sbSql.append(" WHERE ").append(" idd = ? ");
		sbSql.append(" AND idgr = ? ");
		sbSql.append(" AND idq = ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setString(1, record.getDttime());
		statement.setString(2, record.getVal());
		statement.setInt(3, (modified)?1:0);
		statement.setInt(4, record.getIdd());
		statement.setInt(5, record.getIdgr());
		statement.setInt(6, record.getIdq());
		
		return executeUpdateSQL(statement);
	}
	
	@Override
	public int deleteRecord(ModelInterface model) throws Exception {
		String sql;
		StringBuffer sbSql = new StringBuffer();
		
		// Cast del modello
		Answer record = (Answer) model;
		
		// Prepare sql
		sbSql.setLength(0);
		// Only the model's key fields are bound; dttime and val are ignored.
		sbSql.append("DELETE FROM ").append(AppDb.TABLE_ANSWERS.getName()); 
		sbSql.append(" WHERE idd= ? AND idgr= ? AND idq= ? ");
		sql = sbSql.toString();
		
		// Prepara statement
		DAOStatement statement = DAOStatement.prepareStatement(sql);
		
		// Valorizza parametri del PreparedStatement
		statement.setInt(1, record.getIdd());
		statement.setInt(2, record.getIdgr());
		statement.setInt(3, record.getIdq());
		
		return executeUpdateSQL(statement);
	}
	

	/**
	 * Same bind order as insertRecord, but the binds go on the statement returned by
	 * getMassiveInsertOrReplaceStatement rather than one prepared here. The no-argument execute
	 * call then runs it.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface model, boolean modified) throws Exception {
		// Cast del modello
		Answer record = (Answer) model;

		// Get statement for massive insert or replace
		DAOStatement statement = getMassiveInsertOrReplaceStatement();
		
		// Valorizza parametri del PreparedStatement
		statement.setString(1, record.getDttime());
		statement.setString(2, record.getVal());
		statement.setInt(3, (record.getIdd()));
		statement.setInt(4, (record.getIdgr()));
		statement.setInt(5, (record.getIdq()));
		statement.setInt(6, (modified)?1:0);

		// Execute query
		return executeMassiveInsertOrReplaceSQL();
	}
	
	
	/*
	 * GET data 
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Columns are read by name, so their place in getColumns does not matter here. The Answer
		// constructor takes idq, idgr, idd, val, dttime in that order.
		return new Answer(rs.getInt("idq"), rs.getInt("idgr"), rs.getInt("idd"), rs.getString("val"), rs.getString("dttime"));
	}

	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sqlInsertStatement = new StringBuffer();
		StringBuffer sbSql = sqlInsertStatement;
		sbSql.setLength(0);
		// INSERT OR REPLACE makes SQLite delete any row that conflicts on a unique or primary key
		// before inserting. Sending the same record again therefore overwrites it instead of
		// failing.
		sbSql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERS.getName()).append(" ( ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" ) ").append(" VALUES ( ?,?,?,?,?,? ) ");
		return sqlInsertStatement;
	}


}
