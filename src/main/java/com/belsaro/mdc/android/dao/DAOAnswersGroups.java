/*
 * Maps AnswerGroup models to and from the answers-groups table of the app's SQLite database, on
 * top of the DAO2 base class. A row is identified by the pair idgr and idq, which the single-row
 * read, update and delete all match in their WHERE clause. Writes bind eleven values: the ten
 * model fields plus a modified flag. Reads rebuild the model from named columns and do not read
 * that flag back. Bulk loading fills a statement held by the base class, built from the INSERT OR
 * REPLACE text this class supplies.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerGroup;

import java.util.Vector;

class DAOAnswersGroups extends DAO2 {


	// ********************************************************************************
	// Constructors
	// ********************************************************************************

	/**
	 * Constructor
	 */
	DAOAnswersGroups(AppDb appDb) {
		// Gives the base class the SQLite handle and the table description; getName() and
		// getColumns() of that same description drive every SQL string below.
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSGROUPS);
	}
	
	
	// ********************************************************************************
	// Methods - CRUD
	// ********************************************************************************

	public AnswerGroup getRecord(int idgr, int idq) throws Exception {
	    // Fetches one row by its two-part key, with idgr bound to the first placeholder and idq to
	    // the second. executeOneQuerySQL turns the row into an AnswerGroup through
	    // getRecordFromResultSet.
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_ANSWERSGROUPS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
	    sb.append(" WHERE idgr= ? AND idq= ? ");
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
	    pstmt.setInt(1, idgr);
	    pstmt.setInt(2, idq);
	    return (AnswerGroup) executeOneQuerySQL(pstmt);
	}

	@Override
	public Vector getRecord() throws Exception {
	    
	    // Prepare SQL String
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_ANSWERSGROUPS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
	    
	    // Execute Query
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
		return executeQuerySQL(pstmt);
	}

	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		AnswerGroup answerGroup = (AnswerGroup) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("INSERT INTO ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sb.append(" ( ").append(AppDb.TABLE_ANSWERSGROUPS.getColumns()).append(" ) ");
		// Values are bound by position, so their order must follow the column order of
		// getColumns(): dttimeend, dttimestart, idgr, idq, location, custom1 to custom5, modified.
		// Adding a column means changing that list, this placeholder count and the bindings
		// together.
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,? ) ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,answerGroup.getDtttimeend()); 
		pstmt.setString(2,answerGroup.getDttimestart());
		pstmt.setInt(3,answerGroup.getIdgr());
		pstmt.setInt(4,answerGroup.getIdq());
		pstmt.setString(5,answerGroup.getLocation());
		pstmt.setString(6,answerGroup.getCustom1());
		pstmt.setString(7,answerGroup.getCustom2());
		pstmt.setString(8,answerGroup.getCustom3());
		pstmt.setString(9,answerGroup.getCustom4());
		pstmt.setString(10,answerGroup.getCustom5());
		// SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
		pstmt.setInt(11, (modified ? 1 : 0));

		// Execute Query
		int pk = executeUpdateSQL(pstmt);
		return pk;
	}

	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		AnswerGroup answerGroup = (AnswerGroup) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("UPDATE ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sb.append(" SET ");
		// idgr and idq are absent from the SET list, so an update can change every field except
		// the row's key.
		sb.append(" dttimeend = ? ");
		sb.append(",dttimestart = ? ");
		sb.append(",location = ? ");
		sb.append(",custom1 = ? ");
		sb.append(",custom2 = ? ");
		sb.append(",custom3 = ? ");
		sb.append(",custom4 = ? ");
		sb.append(",custom5 = ? ");
		sb.append(",modified = ? ");
		sb.append(" WHERE ");
		sb.append(" idgr = ? ");
		sb.append(" AND idq = ? ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,answerGroup.getDtttimeend()); 
		pstmt.setString(2,answerGroup.getDttimestart());
		pstmt.setString(3,answerGroup.getLocation());
		pstmt.setString(4,answerGroup.getCustom1());
		pstmt.setString(5,answerGroup.getCustom2());
		pstmt.setString(6,answerGroup.getCustom3());
		pstmt.setString(7,answerGroup.getCustom4());
		pstmt.setString(8,answerGroup.getCustom5());
		pstmt.setInt(9, (modified ? 1 : 0));
		// The key binds last, at positions 10 and 11, after the nine SET values. The modified flag
		// is at 9 here but at 11 in insertRecord.
		pstmt.setInt(10,answerGroup.getIdgr()); 
		pstmt.setInt(11,answerGroup.getIdq()); 

		// Execute Query
		int rowEffected = executeUpdateSQL(pstmt);
		return rowEffected;
	}

	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {
		AnswerGroup answerGroup = (AnswerGroup) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sb.append(" WHERE idgr= ? AND idq= ? ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setInt(1,  answerGroup.getIdgr());
		pstmt.setInt(2,  answerGroup.getIdq());

		// Execute Query
		int rowEffected = executeUpdateSQL(pstmt);
		return rowEffected;
	}
	
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface  modelInterface, boolean modified)  throws Exception {
		AnswerGroup answerGroup = (AnswerGroup) modelInterface;
		
		// The statement is not prepared here but taken from the base class.
		// executeMassiveInsertOrReplaceSQL takes no argument, so the values bound below reach it
		// only through that statement. The binding order is the same as in insertRecord.
		DAOStatement pstmt = getMassiveInsertOrReplaceStatement();
		
		// Set params
		pstmt.setString(1,answerGroup.getDtttimeend()); 
		pstmt.setString(2,answerGroup.getDttimestart());
		pstmt.setInt(3,answerGroup.getIdgr());
		pstmt.setInt(4,answerGroup.getIdq());
		pstmt.setString(5,answerGroup.getLocation());
		pstmt.setString(6,answerGroup.getCustom1());
		pstmt.setString(7,answerGroup.getCustom2());
		pstmt.setString(8,answerGroup.getCustom3());
		pstmt.setString(9,answerGroup.getCustom4());
		pstmt.setString(10,answerGroup.getCustom5());
		pstmt.setInt(11, (modified ? 1 : 0));
		
		return executeMassiveInsertOrReplaceSQL();
	}

	
	// ********************************************************************************
	// Protected Methods - Override methods
	// ********************************************************************************

	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Columns are read by name, so this does not depend on the order of getColumns(). The
		// constructor takes idq before idgr and dttimestart before dttimeend, unlike the insert
		// order.
		AnswerGroup m = new AnswerGroup(
				resultset.getInt("idq"),
				resultset.getInt("idgr"),
				resultset.getString("dttimestart"),
				resultset.getString("dttimeend"),
				resultset.getString("location"),
				resultset.getString("custom1"),
				resultset.getString("custom2"),
				resultset.getString("custom3"),
				resultset.getString("custom4"),
				resultset.getString("custom5")
				);
		return m;
	}
	
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		// With INSERT OR REPLACE, SQLite deletes any row that clashes on a unique or primary-key
		// constraint and then inserts, so reloading the same data overwrites it instead of
		// failing.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sb.append(" ( ").append(AppDb.TABLE_ANSWERSGROUPS.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,? ) ");
		return sb;
	}

}
