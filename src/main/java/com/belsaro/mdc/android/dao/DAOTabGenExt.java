/*
 * Maps TabGenExt model objects to rows of the table described by AppDb.TABLE_TABGENEXT, using the
 * same pattern: build the SQL, bind by position, then delegate to the DAO2 execute helpers. A row
 * is identified by the pair tabname and reckey, since update and delete filter on both. Two
 * lookups narrow further by idd, and one returns every row that shares a tabname and idd. Each
 * write binds nine model values plus the modified flag, so the SQL text and the bind positions
 * must change together.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenExt;

import java.util.Vector;

/**
 * TabGenExt DAO for the application
 */
class DAOTabGenExt extends DAO2 {

	/**
	 * Gives DAO2 the SQLite handle and this table's descriptor, whose name and columns every
	 * builder below reads.
	 */
	DAOTabGenExt(AppDb appDatabase) {
		super(appDatabase.getSqliteDb(), AppDb.TABLE_TABGENEXT);
	}

	/**
	 * Returns all rows with no filter or ordering; unlike the TabGenDef DAO, this override is
	 * public.
	 */
	@Override
	public Vector<ModelInterface> getRecord() throws Exception {
		
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "SELECT " ).append( AppDb.TABLE_TABGENEXT.getColumns() ).append( " FROM  ").append( AppDb.TABLE_TABGENEXT.getName() );

		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		
		// Execute the SQL statement
		return executeQuerySQL( stmtSql );
	}

	/**
	 * Positional binding assumes getColumns lists defvalue, flag4, flag5, reckey, tabname, flag1
	 * to flag3, idd and modified in this order. The model's key goes to reckey, and custom1 to
	 * custom5 go to the flag columns.
	 */
	@Override
	public int insertRecord(ModelInterface obj, boolean modified) throws Exception {
		TabGenExt record = (TabGenExt) obj;
		
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "INSERT INTO " ).append( AppDb.TABLE_TABGENEXT.getName() );
		buffSql.append( " ( " ).append( AppDb.TABLE_TABGENEXT.getColumns() ).append( " ) ");
		buffSql.append( " VALUES ( ?,?,?,?,?,?,?,?,?,? ) " );
		
		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, record.getDefValue() );
		stmtSql.setString( 2, record.getCustom4() );
		stmtSql.setString( 3, record.getCustom5() );
		stmtSql.setString( 4, record.getKey() );
		stmtSql.setString( 5, record.getTabName() );
		stmtSql.setInt( 6, record.getCustom1() );
		stmtSql.setInt( 7, record.getCustom2() );
		stmtSql.setInt( 8, record.getCustom3() );
		stmtSql.setInt( 9, record.getIdd() );
		// The modified flag is written as 1 or 0.
		stmtSql.setInt(10, modified ? 1 : 0 );
		// Execute the SQL statement
		return executeUpdateSQL( stmtSql );
	}
	
	/**
	 * Must bind in exactly insertRecord's order, because the positions are matched against the
	 * INSERT OR REPLACE text from getSqlStatementForMassiveInsertOrReplace, which has the same ten
	 * placeholders.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface obj, boolean modified) throws Exception {
		TabGenExt record = (TabGenExt) obj;
		
		// Get the Massive insert SQL statement
		DAOStatement stmtSql = getMassiveInsertOrReplaceStatement();
		stmtSql.setString( 1, record.getDefValue() );
		stmtSql.setString( 2, record.getCustom4() );
		stmtSql.setString( 3, record.getCustom5() );
		stmtSql.setString( 4, record.getKey() );
		stmtSql.setString( 5, record.getTabName() );
		stmtSql.setInt( 6, record.getCustom1() );
		stmtSql.setInt( 7, record.getCustom2() );
		stmtSql.setInt( 8, record.getCustom3() );
		stmtSql.setInt( 9, record.getIdd() );
		stmtSql.setInt(10, modified ? 1 : 0 );
		
		// Execute the massive insert statement
		return executeMassiveInsertOrReplaceSQL();
	}
	

	/**
	 * Changes every non-key column of the row matching both reckey and tabname. Neither key column
	 * appears in SET, so moving a record to another key needs a delete and an insert.
	 */
	@Override
	public int updateRecord(ModelInterface obj, boolean modified) throws Exception {
		TabGenExt record = (TabGenExt) obj;
		
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "UPDATE " ).append( AppDb.TABLE_TABGENEXT.getName() ).append( " SET " );
		buffSql.append( " defvalue = ? " );
		buffSql.append( ",flag4 = ? " );
		buffSql.append( ",flag5 = ? " );
		buffSql.append( ",flag1 = ? " );
		buffSql.append( ",flag2 = ? " );
		buffSql.append( ",flag3 = ? " );
		buffSql.append( ",idd = ? " );
		buffSql.append( ",modified = ? " );
		buffSql.append( " WHERE " );
		buffSql.append( " reckey = ? " );
		buffSql.append( " AND tabname = ? ");

		// Preparing the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, record.getDefValue() );
		stmtSql.setString( 2, record.getCustom4() );
		stmtSql.setString( 3, record.getCustom5() );
		stmtSql.setInt( 4, record.getCustom1() );
		stmtSql.setInt( 5, record.getCustom2() );
		stmtSql.setInt( 6, record.getCustom3() );
		stmtSql.setInt( 7, record.getIdd() );
		stmtSql.setInt( 8, modified ? 1 : 0 );
		// The key values come last, reckey before tabname to follow the WHERE clause; the
		// getRecord lookups take them in the opposite order, tabname first.
		stmtSql.setString( 9, record.getKey() );
		stmtSql.setString( 10, record.getTabName() );
		
		// Execute the SQL statement
		return executeUpdateSQL( stmtSql );
	}

	/**
	 * Removes only the row whose reckey and tabname both match; idd and the other fields are not
	 * checked.
	 */
	@Override
	public int deleteRecord(ModelInterface obj) throws Exception {
		TabGenExt record = (TabGenExt) obj;
		
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "DELETE FROM " ).append( AppDb.TABLE_TABGENEXT.getName() );
		buffSql.append( " WHERE " );
		buffSql.append( " reckey= ? " );
		buffSql.append( " AND tabname= ? " );
		
		// Preparing the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, record.getKey() );
		stmtSql.setString( 2, record.getTabName() );
		
		// Execute the SQL statement
		return executeUpdateSQL( stmtSql );
	}

	/**
	 * The constructor order is tabname, reckey, idd, defvalue, then flag1 to flag5; the getters
	 * used when writing call these key and custom.
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {
		return new TabGenExt( 
			rs.getString("tabname"), rs.getString("reckey"), 
			rs.getInt("idd"), rs.getString("defvalue"), 
			rs.getInt("flag1"), rs.getInt("flag2"), rs.getInt("flag3"), 
			rs.getString("flag4"), rs.getString("flag5") 
		);
	}
	
	/**
	 * Looks up by field0 as tabname and field1 as reckey, the same pair that update and delete
	 * treat as a row's identity.
	 */
	public TabGenExt getRecord(String field0, String field1) throws Exception {
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "SELECT " ).append( AppDb.TABLE_TABGENEXT.getColumns() ).append( " FROM  ").append( AppDb.TABLE_TABGENEXT.getName() );
		buffSql.append( " WHERE tabname=? AND reckey=?" );
		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, field0 );
		stmtSql.setString( 2, field1 );
		// Execute the SQL statement
		return (TabGenExt) executeOneQuerySQL( stmtSql  );
	}
	
	/**
	 * Adds idd to the tabname and reckey filter; for example, tabname "A", reckey "K" and idd 2
	 * match only a row stored with all three values.
	 */
	public TabGenExt getRecord(String field0, String field1, int field2) throws Exception {
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "SELECT " ).append( AppDb.TABLE_TABGENEXT.getColumns() ).append( " FROM  ").append( AppDb.TABLE_TABGENEXT.getName() );
		buffSql.append( " WHERE tabname=? AND reckey=? AND idd=?" );
		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, field0 );
		stmtSql.setString( 2, field1 );
		stmtSql.setInt( 3, field2 );
		// Execute the SQL statement
		return (TabGenExt) executeOneQuerySQL( stmtSql  );
	}
	
	/**
	 * Returns every row of one tabname with the given idd as a list rather than a single record,
	 * because reckey is left unconstrained.
	 */
	public Vector<ModelInterface> getRecord(String tabName, int idd) throws Exception {
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "SELECT " ).append( AppDb.TABLE_TABGENEXT.getColumns() ).append( " FROM  ").append( AppDb.TABLE_TABGENEXT.getName() );
		buffSql.append( " WHERE tabname= ? AND idd = ?" );
		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, tabName );
		stmtSql.setInt( 2, idd );
		// Execute the SQL statement
		return executeQuerySQL( stmtSql  );
	}

	/**
	 * Bulk-path SQL with insertRecord's column list and ten placeholders, using SQLite's INSERT OR
	 * REPLACE so that a uniqueness conflict replaces the stored row.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "INSERT OR REPLACE INTO " ).append( AppDb.TABLE_TABGENEXT.getName() );
		buffSql.append( " ( " ).append( AppDb.TABLE_TABGENEXT.getColumns() ).append( " ) ");
		buffSql.append( " VALUES ( ?,?,?,?,?,?,?,?,?,? ) " );
		return buffSql;
	}
	
}
