/*
 * Maps TabGenDef model objects to rows of the SQLite table described by AppDb.TABLE_TABGENDEF.
 * Each method builds its SQL text when called, binds values by position through DAOStatement, and
 * passes the statement to the DAO2 execute helpers. Rows are identified by the tabname column
 * alone: update, delete and the single-row lookup all filter on it. Every write binds the same 28
 * model values plus the modified flag, so the SQL text and the setString/setInt positions must be
 * kept in step whenever a column is added or moved.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenDef;

import java.util.Vector;

/**
 * TabGenDef DAO for the application
 */
class DAOTabGenDef extends DAO2 {

	/**
	 * Hands the SQLite handle and the table descriptor to DAO2; the descriptor's name and column
	 * list are read again by each SQL builder below.
	 */
	DAOTabGenDef(AppDb appDatabase) {
		super(appDatabase.getSqliteDb(), AppDb.TABLE_TABGENDEF);
	}

	/**
	 * Returns every row of the table with no WHERE and no ORDER BY, so the order of the rows is
	 * whatever SQLite yields.
	 */
	@Override
	protected Vector<ModelInterface> getRecord() throws Exception {

		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "SELECT " ).append( AppDb.TABLE_TABGENDEF.getColumns() ).append( " FROM  ").append( AppDb.TABLE_TABGENDEF.getName() );

		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );

		// Execute the SQL statement
		return executeQuerySQL( stmtSql );
	}

	/**
	 * Values are bound by position against the column list from getColumns. They land in the right
	 * columns only if that list names descval01 to descval20, flag4, flag5, tabdesc, tabname,
	 * flag1 to flag3, idxvalkey and modified in exactly this order, with 29 entries to match the
	 * placeholders.
	 */
	@Override
	public int insertRecord(ModelInterface obj, boolean modified) throws Exception {
		TabGenDef record = (TabGenDef) obj;

		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "INSERT INTO " ).append( AppDb.TABLE_TABGENDEF.getName() );
		buffSql.append( " ( " ).append( AppDb.TABLE_TABGENDEF.getColumns() ).append( " ) ");
		// There are 29 placeholders: 20 description values, two string flags, the description, the
		// name, three int flags, the index value and the modified marker.
		buffSql.append( " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) " );

		// Prepare the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString(  1, record.getDescVal01() );
		stmtSql.setString(  2, record.getDescVal02() );
		stmtSql.setString(  3, record.getDescVal03() );
		stmtSql.setString(  4, record.getDescVal04() );
		stmtSql.setString(  5, record.getDescVal05() );
		stmtSql.setString(  6, record.getDescVal06() );
		stmtSql.setString(  7, record.getDescVal07() );
		stmtSql.setString(  8, record.getDescVal08() );
		stmtSql.setString(  9, record.getDescVal09() );
		stmtSql.setString( 10, record.getDescVal10() );
		stmtSql.setString( 11, record.getDescVal11() );
		stmtSql.setString( 12, record.getDescVal12() );
		stmtSql.setString( 13, record.getDescVal13() );
		stmtSql.setString( 14, record.getDescVal14() );
		stmtSql.setString( 15, record.getDescVal15() );
		stmtSql.setString( 16, record.getDescVal16() );
		stmtSql.setString( 17, record.getDescVal17() );
		stmtSql.setString( 18, record.getDescVal18() );
		stmtSql.setString( 19, record.getDescVal19() );
		stmtSql.setString( 20, record.getDescVal20() );
		stmtSql.setString( 21, record.getCustom4() );
		stmtSql.setString( 22, record.getCustom5() );
		stmtSql.setString( 23, record.getTabDesc() );
		stmtSql.setString( 24, record.getTabName() );
		stmtSql.setInt(    25, record.getCustom1() );
		stmtSql.setInt(    26, record.getCustom2() );
		stmtSql.setInt(    27, record.getCustom3() );
		stmtSql.setInt(    28, record.getIdxVal() );
		// The boolean is stored as an integer, so modified=true writes 1 and false writes 0.
		stmtSql.setInt(    29, modified ? 1 : 0 );

		// Execute the SQL statement
		return executeUpdateSQL( stmtSql );
	}

	/**
	 * Binds the same 29 values in the same order as insertRecord onto the statement obtained from
	 * DAO2. The positions must match the INSERT OR REPLACE text built in
	 * getSqlStatementForMassiveInsertOrReplace, which uses insertRecord's column list and
	 * placeholder count, so any change to one binding list must be repeated in the other.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface obj, boolean modified) throws Exception {
		TabGenDef record = (TabGenDef) obj;

		// Get the Massive insert SQL statement
		DAOStatement stmtSql = getMassiveInsertOrReplaceStatement();
		stmtSql.setString(  1, record.getDescVal01() );
		stmtSql.setString(  2, record.getDescVal02() );
		stmtSql.setString(  3, record.getDescVal03() );
		stmtSql.setString(  4, record.getDescVal04() );
		stmtSql.setString(  5, record.getDescVal05() );
		stmtSql.setString(  6, record.getDescVal06() );
		stmtSql.setString(  7, record.getDescVal07() );
		stmtSql.setString(  8, record.getDescVal08() );
		stmtSql.setString(  9, record.getDescVal09() );
		stmtSql.setString( 10, record.getDescVal10() );
		stmtSql.setString( 11, record.getDescVal11() );
		stmtSql.setString( 12, record.getDescVal12() );
		stmtSql.setString( 13, record.getDescVal13() );
		stmtSql.setString( 14, record.getDescVal14() );
		stmtSql.setString( 15, record.getDescVal15() );
		stmtSql.setString( 16, record.getDescVal16() );
		stmtSql.setString( 17, record.getDescVal17() );
		stmtSql.setString( 18, record.getDescVal18() );
		stmtSql.setString( 19, record.getDescVal19() );
		stmtSql.setString( 20, record.getDescVal20() );
		stmtSql.setString( 21, record.getCustom4() );
		stmtSql.setString( 22, record.getCustom5() );
		stmtSql.setString( 23, record.getTabDesc() );
		stmtSql.setString( 24, record.getTabName() );
		stmtSql.setInt(    25, record.getCustom1() );
		stmtSql.setInt(    26, record.getCustom2() );
		stmtSql.setInt(    27, record.getCustom3() );
		stmtSql.setInt(    28, record.getIdxVal() );
		stmtSql.setInt(    29, modified ? 1 : 0 );

		// Execute the massive insert statement
		return executeMassiveInsertOrReplaceSQL();
	}

	/**
	 * Rewrites every column except tabname for the row whose tabname matches the record. If that
	 * name is not stored, no row changes. A name change cannot be done here; it needs deleteRecord
	 * followed by insertRecord.
	 */
	@Override
	public int updateRecord(ModelInterface obj, boolean modified) throws Exception {
		TabGenDef record = (TabGenDef) obj;

		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "UPDATE " ).append( AppDb.TABLE_TABGENDEF.getName() ).append( " SET " );
		buffSql.append( " descval01 = ? " );
		buffSql.append( ",descval02 = ? " );
		buffSql.append( ",descval03 = ? " );
		buffSql.append( ",descval04 = ? " );
		buffSql.append( ",descval05 = ? " );
		buffSql.append( ",descval06 = ? " );
		buffSql.append( ",descval07 = ? " );
		buffSql.append( ",descval08 = ? " );
		buffSql.append( ",descval09 = ? " );
		buffSql.append( ",descval10 = ? " );
		buffSql.append( ",descval11 = ? " );
		buffSql.append( ",descval12 = ? " );
		buffSql.append( ",descval13 = ? " );
		buffSql.append( ",descval14 = ? " );
		buffSql.append( ",descval15 = ? " );
		buffSql.append( ",descval16 = ? " );
		buffSql.append( ",descval17 = ? " );
		buffSql.append( ",descval18 = ? " );
		buffSql.append( ",descval19 = ? " );
		buffSql.append( ",descval20 = ? " );
		// The model's custom4 and custom5 values go to the flag4 and flag5 columns, and custom1 to
		// custom3 below go to flag1 to flag3.
		buffSql.append( ",flag4 = ? " );
		buffSql.append( ",flag5 = ? " );
		buffSql.append( ",tabdesc = ? " );
		buffSql.append( ",flag1 = ? " );
		buffSql.append( ",flag2 = ? " );
		buffSql.append( ",flag3 = ? " );
		buffSql.append( ",idxvalkey = ? " );
		buffSql.append( ",modified = ? " );
		buffSql.append( " WHERE " );
		// The key is the last placeholder, so the name is bound at position 29 after the 28 SET
		// values, whereas insertRecord binds it at 24.
		buffSql.append( " tabname = ? ");

		// Preparing the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, record.getDescVal01() );
		stmtSql.setString( 2, record.getDescVal02() );
		stmtSql.setString( 3, record.getDescVal03() );
		stmtSql.setString( 4, record.getDescVal04() );
		stmtSql.setString( 5, record.getDescVal05() );
		stmtSql.setString( 6, record.getDescVal06() );
		stmtSql.setString( 7, record.getDescVal07() );
		stmtSql.setString( 8, record.getDescVal08() );
		stmtSql.setString( 9, record.getDescVal09() );
		stmtSql.setString( 10, record.getDescVal10() );
		stmtSql.setString( 11, record.getDescVal11() );
		stmtSql.setString( 12, record.getDescVal12() );
		stmtSql.setString( 13, record.getDescVal13() );
		stmtSql.setString( 14, record.getDescVal14() );
		stmtSql.setString( 15, record.getDescVal15() );
		stmtSql.setString( 16, record.getDescVal16() );
		stmtSql.setString( 17, record.getDescVal17() );
		stmtSql.setString( 18, record.getDescVal18() );
		stmtSql.setString( 19, record.getDescVal19() );
		stmtSql.setString( 20, record.getDescVal20() );
		stmtSql.setString( 21, record.getCustom4() );
		stmtSql.setString( 22, record.getCustom5() );
		stmtSql.setString( 23, record.getTabDesc() );
		stmtSql.setInt( 24, record.getCustom1() );
		stmtSql.setInt( 25, record.getCustom2() );
		stmtSql.setInt( 26, record.getCustom3() );
		stmtSql.setInt( 27, record.getIdxVal() );
		stmtSql.setInt( 28, modified ? 1 : 0 );
		stmtSql.setString( 29, record.getTabName() );

		// Execute the SQL statement
		return executeUpdateSQL( stmtSql );
	}

	/**
	 * Deletes by tabname only; every other field of the passed record is ignored.
	 */
	@Override
	public int deleteRecord(ModelInterface obj) throws Exception {
		TabGenDef record = (TabGenDef) obj;

		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "DELETE FROM " ).append( AppDb.TABLE_TABGENDEF.getName() ).append( " WHERE tabname= ? " );
		// Preparing the SQL statement
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, record.getTabName() );
		// Execute the SQL statement
		return executeUpdateSQL( stmtSql );
	}

	/**
	 * Columns are read by name, so their order in the SELECT does not matter here. The argument
	 * order must match the TabGenDef constructor: name and description first, then flag1 to flag5,
	 * idxvalkey and the 20 description values.
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {
		return new TabGenDef( 
			rs.getString("tabname"), rs.getString("tabdesc"), 
			rs.getInt("flag1"), rs.getInt("flag2"), rs.getInt("flag3"), rs.getString("flag4"), 
			rs.getString("flag5"), rs.getInt("idxvalkey"), 
			rs.getString("descval01"), rs.getString("descval02"), rs.getString("descval03"), 
			rs.getString("descval04"), rs.getString("descval05"), rs.getString("descval06"), 
			rs.getString("descval07"), rs.getString("descval08"), rs.getString("descval09"), 
			rs.getString("descval10"), rs.getString("descval11"), rs.getString("descval12"), 
			rs.getString("descval13"), rs.getString("descval14"), rs.getString("descval15"), 
			rs.getString("descval16"), rs.getString("descval17"), rs.getString("descval18"), 
			rs.getString("descval19"), rs.getString("descval20") 
		);  
	}

	/**
	 * Looks up one definition by its tabname, passed as field0, using the same column list as the
	 * full read.
	 */
	protected TabGenDef getRecord(String field0) throws Exception {
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "SELECT " ).append( AppDb.TABLE_TABGENDEF.getColumns() ).append( " FROM  ").append( AppDb.TABLE_TABGENDEF.getName() );
		buffSql.append( " WHERE tabname= ? " );
		DAOStatement stmtSql = DAOStatement.prepareStatement( buffSql.toString() );
		stmtSql.setString( 1, field0 );
		// Execute the SQL statement
		return (TabGenDef) executeOneQuerySQL( stmtSql  );
	}

	/**
	 * Supplies the SQL for the bulk path, with the same column list and 29 placeholders as
	 * insertRecord. It uses INSERT OR REPLACE, so a row that would break a uniqueness constraint
	 * replaces the conflicting stored row instead of failing.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer buffSql = new StringBuffer();
		buffSql.setLength(0);
		buffSql.append( "INSERT OR REPLACE INTO " ).append( AppDb.TABLE_TABGENDEF.getName() );
		buffSql.append( " ( " ).append( AppDb.TABLE_TABGENDEF.getColumns() ).append( " ) ");
		buffSql.append( " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) " );
		return buffSql;
	}

}
