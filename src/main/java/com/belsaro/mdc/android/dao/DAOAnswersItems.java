/*
 * Maps AnswerItem models to and from the answers-items table, on top of the DAO2 base class. A row
 * is keyed by the pair idi and idri, which the single-row read, update and delete match on. Writes
 * bind the five model fields plus a modified flag stored as 1 or 0. Reads rebuild the model from
 * named columns without that flag. getAvailableAnswerItems lists all items that share one idri in
 * itemorder sequence, and bulk loading fills a base-class statement built from the INSERT OR
 * REPLACE text below.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerItem;

import java.util.Vector;

class DAOAnswersItems extends DAO2 {


	// ********************************************************************************
	// Constructors
	// ********************************************************************************

	/**
	 * Constructor
	 */
	DAOAnswersItems(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSITEMS);
	}
	
	
	// ********************************************************************************
	// Methods - CRUD
	// ********************************************************************************

	protected AnswerItem getRecord(int idi, int idri) throws Exception {
	    // Fetches the single item for one idi and idri pair through executeOneQuerySQL and casts
	    // it to AnswerItem. Being protected, it and the unfiltered getRecord() can be called only
	    // from this package or from subclasses.
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_ANSWERSITEMS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_ANSWERSITEMS.getName());
	    sb.append(" WHERE idi= ? AND idri= ? ");
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
	    pstmt.setInt(1, idi);
	    pstmt.setInt(2, idri);
	    return (AnswerItem) executeOneQuerySQL(pstmt);
	}

	@Override
	protected Vector getRecord() throws Exception {
	    
	    // Prepare SQL String
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_ANSWERSITEMS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_ANSWERSITEMS.getName());
	    
	    // Execute Query
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
		return executeQuerySQL(pstmt);
	}

	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		AnswerItem answerItem = (AnswerItem) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("INSERT INTO ").append(AppDb.TABLE_ANSWERSITEMS.getName());
		sb.append(" ( ").append(AppDb.TABLE_ANSWERSITEMS.getColumns()).append(" ) ");
		// The six values are bound by position (desc, varreturn, idi, idri, itemorder, modified),
		// so they must follow the order in which getColumns() lists the columns.
		sb.append(" VALUES ( ?,?,?,?,?,? ) ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,answerItem.getDesc()); 
		pstmt.setString(2,answerItem.getVarreturn());
		pstmt.setInt(3,answerItem.getIdi());
		pstmt.setInt(4,answerItem.getIdri());
		pstmt.setInt(5,answerItem.getItemorder());
		// SQLite has no boolean type, so the flag is written as 1 or 0.
		pstmt.setInt(6, (modified ? 1 : 0));

		// Execute Query
		int pk = executeUpdateSQL(pstmt);
		return pk;
	}

	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		AnswerItem answerItem = (AnswerItem) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("UPDATE ").append(AppDb.TABLE_ANSWERSITEMS.getName());
		sb.append(" SET ");
		// The model's desc value lives in the column named descrizione, the same name
		// getRecordFromResultSet reads. idi and idri appear only in the WHERE clause, so an update
		// never changes them.
		sb.append(" descrizione = ? ");
		sb.append(",varreturn = ? ");
		sb.append(",itemorder = ? ");
		sb.append(",modified = ? ");
		sb.append(" WHERE ");
		sb.append(" idi = ? ");
		sb.append(" AND idri = ? ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,answerItem.getDesc()); 
		pstmt.setString(2,answerItem.getVarreturn());
		pstmt.setInt(3,answerItem.getItemorder());
		pstmt.setInt(4, (modified ? 1 : 0));
		// The keys bind last, at 5 and 6, after the four SET values. The modified flag is at 4
		// here but at 6 in insertRecord.
		pstmt.setInt(5,answerItem.getIdi()); 
		pstmt.setInt(6,answerItem.getIdri()); 

		// Execute Query
		int rowEffected = executeUpdateSQL(pstmt);
		return rowEffected;
	}

	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {
		AnswerItem answerItem = (AnswerItem) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSITEMS.getName());
		sb.append(" WHERE idi= ? AND idri= ? ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setInt(1,  answerItem.getIdi());
		pstmt.setInt(2,  answerItem.getIdri());

		// Execute Query
		int rowEffected = executeUpdateSQL(pstmt);
		return rowEffected;
	}
	
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface  modelInterface, boolean modified)  throws Exception {
		AnswerItem answerItem = (AnswerItem) modelInterface;
		
		// The statement comes from the base class. executeMassiveInsertOrReplaceSQL takes no
		// argument and runs on it, so the bindings below must stay in the insertRecord order.
		DAOStatement pstmt = getMassiveInsertOrReplaceStatement();
		
		// Set params
		pstmt.setString(1,answerItem.getDesc());
		pstmt.setString(2,answerItem.getVarreturn());
		pstmt.setInt(3,answerItem.getIdi());
		pstmt.setInt(4,answerItem.getIdri());
		pstmt.setInt(5,answerItem.getItemorder());
		pstmt.setInt(6, (modified ? 1 : 0));
		
		return executeMassiveInsertOrReplaceSQL();
	}

	
	// ********************************************************************************
	// Protected Methods
	// ********************************************************************************

	protected Vector getAvailableAnswerItems(int idri)  throws Exception {
	    // Prepare SQL String
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_ANSWERSITEMS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_ANSWERSITEMS.getName());
	    // Filters on idri alone, so every item sharing that value is returned. ORDER BY itemorder
	    // sorts them ascending: items stored with itemorder 3, 1, 2 come back as 1, 2, 3. Ties
	    // have no defined order.
	    sb.append(" WHERE idri= ? ");
	    sb.append(" ORDER BY itemorder");

		// Set params
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
	    pstmt.setInt(1, idri);
	    
	    // Execute Query
		return executeQuerySQL(pstmt);
	}
	

	// ********************************************************************************
	// Protected Methods - Override methods
	// ********************************************************************************

	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Built from named columns, so the order of getColumns() does not matter here. The
		// modified column is not read back.
		AnswerItem m = new AnswerItem(
				resultset.getString("descrizione"),
				resultset.getString("varreturn"),
				resultset.getInt("idi"),
				resultset.getInt("idri"),
				resultset.getInt("itemorder")
				);
		return m;
	}
	
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		// With INSERT OR REPLACE, SQLite drops any row that conflicts on a unique or primary-key
		// constraint and then inserts, so repeated bulk loads overwrite instead of failing. The
		// six placeholders match massiveInsertOrReplaceRecord.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERSITEMS.getName());
		sb.append(" ( ").append(AppDb.TABLE_ANSWERSITEMS.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,? ) ");
		return sb;
	}

}
