/*
 * Reads and writes rows of the TABGEN table, where each row is identified by the pair tabname and
 * reckey and carries twenty string values plus a modified flag. Every method builds its SQL from
 * the table name and column list that AppDb.TABLE_TABGEN supplies, prepares a DAOStatement, binds
 * parameters by position and hands it to an executor inherited from DAO2. Single-record writes
 * prepare a fresh statement on each call. The massive variants instead fill the statement returned
 * by getMassiveInsertOrReplaceStatement, whose INSERT OR REPLACE text matches the one
 * getSqlStatementForMassiveInsertOrReplace builds. getRecordFromResultSet turns result rows back
 * into TabGen objects.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGen;

import java.util.Vector;

public class DAOTabGen extends DAO2 {

	public enum SearchOrderType {
		ASC, DESC
	};

	/**
	 * Package-private, so only code in this package can create the DAO. It is tied to the SQLite
	 * database held by AppDb and to the TABGEN table descriptor.
	 */
	DAOTabGen(AppDb appDb){
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGEN);
	}

	/** Returns all records matching the tabName parameter **/
	public Vector<TabGen> getRecord(String tabName) throws Exception {
		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try{ 
			// Creates the prepared statement 
			strbuff.append("SELECT ");         
			// Column list from the table descriptor. getRecordFromResultSet reads columns by name,
			// so this list must include tabname, reckey and val01 to val20.
			strbuff.append( AppDb.TABLE_TABGEN.getColumns() );        
			strbuff.append(" FROM  ");
			strbuff.append( AppDb.TABLE_TABGEN.getName() );  
			// Filters on tabname alone, so every reckey stored under that table name is returned
			// in one Vector.
			strbuff.append(" WHERE tabname = ? ");

			ps = DAOStatement.prepareStatement(strbuff.toString());

			// Setups the statement parameters
			ps.setString(1, tabName);

			return executeQuerySQL(ps);

		} catch (Exception ex) {
			// Exceptions reach the caller unchanged; nothing is caught or translated here.
			throw ex;
		}
	}    

	/**
	 * Method: getRecord
	 * Return a TAB_GEN record by its primary key
	 * 
	 **/
	public TabGen getRecord(String tabName, String recKey) throws Exception {

		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try{
			// Creates the prepared statement 
			strbuff.append("SELECT ");         
			strbuff.append( AppDb.TABLE_TABGEN.getColumns() );        
			strbuff.append(" FROM  ");
			strbuff.append( AppDb.TABLE_TABGEN.getName() );  
			// Both parts of the key are given, so at most one row matches, which is why the
			// single-row executor is used.
			strbuff.append(" WHERE tabname = ? AND reckey = ? ");

			ps = DAOStatement.prepareStatement( strbuff.toString() );

			// Setups the statement parameters
			ps.setString(1, tabName);
			ps.setString(2, recKey);

			// The cast relies on getRecordFromResultSet producing TabGen instances.
			return (TabGen) executeOneQuerySQL(ps);

		} catch (Exception ex) {
			throw ex;
		}
	}


	/**
	 * Method: getRecord.
	 * Return all TAB_GEN records
	 **/
	public Vector<TabGen> getRecord() throws Exception {
		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try{ 
			// Creates the prepared statement 
			strbuff.append("SELECT ");         
			strbuff.append( AppDb.TABLE_TABGEN.getColumns() );        
			strbuff.append(" FROM  ");
			// No WHERE clause: the whole table is loaded into memory at once.
			strbuff.append( AppDb.TABLE_TABGEN.getName() ); 

			ps = DAOStatement.prepareStatement(strbuff.toString());

			return executeQuerySQL(ps);

		} catch (Exception ex) {
			throw ex;
		}

	}


	/**
	 * Method: insertRecord.
	 * Insert a new TAB_GEN record
	 **/
	public int insertRecord(ModelInterface deObj, boolean modified) throws Exception {

		DAOStatement ps=null;
		TabGen tabGen = (TabGen) deObj;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement 
			strbuff.append("INSERT INTO ");
			strbuff.append( AppDb.TABLE_TABGEN.getName() );
			strbuff.append(" ( ");    
			strbuff.append( AppDb.TABLE_TABGEN.getColumns() );        
			strbuff.append(" ) ");         
			// The 23 placeholders must equal the number of columns returned by getColumns() and
			// are filled in that same column order.
			strbuff.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

			// Binding order is reckey, tabname, val01 to val20, then modified. Reordering the
			// descriptor's columns without changing these indexes would store values in the wrong
			// columns.
			ps =DAOStatement.prepareStatement(strbuff.toString());

			// Setups the statement parameters
			ps.setString(1, tabGen.getKey());
			ps.setString(2, tabGen.getTabName());
			ps.setString(3, tabGen.getCompleteVal01());
			ps.setString(4, tabGen.getCompleteVal02());
			ps.setString(5, tabGen.getCompleteVal03());
			ps.setString(6, tabGen.getCompleteVal04());
			ps.setString(7, tabGen.getCompleteVal05());
			ps.setString(8, tabGen.getCompleteVal06());
			ps.setString(9, tabGen.getCompleteVal07());
			ps.setString(10, tabGen.getCompleteVal08());
			ps.setString(11, tabGen.getCompleteVal09());
			ps.setString(12, tabGen.getCompleteVal10());
			ps.setString(13, tabGen.getCompleteVal11());
			ps.setString(14, tabGen.getCompleteVal12());
			ps.setString(15, tabGen.getCompleteVal13());
			ps.setString(16, tabGen.getCompleteVal14());
			ps.setString(17, tabGen.getCompleteVal15());
			ps.setString(18, tabGen.getCompleteVal16());
			ps.setString(19, tabGen.getCompleteVal17());
			ps.setString(20, tabGen.getCompleteVal18());
			ps.setString(21, tabGen.getCompleteVal19());
			ps.setString(22, tabGen.getCompleteVal20());
			// The boolean is stored as an integer: true becomes 1 and false becomes 0.
			ps.setInt(23,modified?1:0);


			return executeUpdateSQL(ps);

		}catch(Exception ex) {
			throw ex;
		}
	}


	/**
	 * Method: updateRecord
	 * Update an existing TAB_GEN record
	 **/
	public int updateRecord(ModelInterface deObj, boolean modified) throws Exception {

		DAOStatement ps=null;
		TabGen tabGen = (TabGen) deObj;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement 
			strbuff.append("UPDATE ");
			strbuff.append( AppDb.TABLE_TABGEN.getName() );
			strbuff.append(" SET ");  
			// Only the twenty values and the flag are in SET. The key columns cannot change
			// through this method, so renaming a record means a delete followed by an insert.
			strbuff.append(" val01 = ? ");
			strbuff.append(",val02 = ? ");
			strbuff.append(",val03 = ? ");
			strbuff.append(",val04 = ? ");
			strbuff.append(",val05 = ? ");
			strbuff.append(",val06 = ? ");
			strbuff.append(",val07 = ? ");
			strbuff.append(",val08 = ? ");
			strbuff.append(",val09 = ? ");
			strbuff.append(",val10 = ? ");
			strbuff.append(",val11 = ? ");
			strbuff.append(",val12 = ? ");
			strbuff.append(",val13 = ? ");
			strbuff.append(",val14 = ? ");
			strbuff.append(",val15 = ? ");
			strbuff.append(",val16 = ? ");
			strbuff.append(",val17 = ? ");
			strbuff.append(",val18 = ? ");
			strbuff.append(",val19 = ? ");
			strbuff.append(",val20 = ? ");
			strbuff.append(",modified = ? ");
			strbuff.append(" WHERE ");
			// The key placeholders come after the 21 SET values, so reckey is parameter 22 and
			// tabname is parameter 23, in the order they appear here.
			strbuff.append(" reckey = ? ");
			strbuff.append(" AND tabname = ? ");

			ps = DAOStatement.prepareStatement(strbuff.toString());

			// Setups the statement parameters
			ps.setString(1, tabGen.getCompleteVal01());
			ps.setString(2, tabGen.getCompleteVal02());
			ps.setString(3, tabGen.getCompleteVal03());
			ps.setString(4, tabGen.getCompleteVal04());
			ps.setString(5, tabGen.getCompleteVal05());
			ps.setString(6, tabGen.getCompleteVal06());
			ps.setString(7, tabGen.getCompleteVal07());
			ps.setString(8, tabGen.getCompleteVal08());
			ps.setString(9, tabGen.getCompleteVal09());
			ps.setString(10, tabGen.getCompleteVal10());
			ps.setString(11, tabGen.getCompleteVal11());
			ps.setString(12, tabGen.getCompleteVal12());
			ps.setString(13, tabGen.getCompleteVal13());
			ps.setString(14, tabGen.getCompleteVal14());
			ps.setString(15, tabGen.getCompleteVal15());
			ps.setString(16, tabGen.getCompleteVal16());
			ps.setString(17, tabGen.getCompleteVal17());
			ps.setString(18, tabGen.getCompleteVal18());
			ps.setString(19, tabGen.getCompleteVal19());
			ps.setString(20, tabGen.getCompleteVal20());
			ps.setInt(21, modified?1:0);
			ps.setString(22, tabGen.getKey());
			ps.setString(23, tabGen.getTabName());

			return executeUpdateSQL(ps);

		}catch(Exception ex) {
			throw ex;
		}
	}



	/**
	 * Method: deleteRecord.
	 * Delete a TAB_GEN record
	 **/
	public int deleteRecord(ModelInterface deObj) throws Exception {
		DAOStatement ps=null;
		TabGen tabGen = (TabGen) deObj;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement
			strbuff.append("DELETE FROM ");
			strbuff.append( AppDb.TABLE_TABGEN.getName() );
			// Matches on both key parts, so at most one row is removed. The returned count is 0
			// when the record does not exist.
			strbuff.append(" WHERE reckey= ? AND tabname= ? ");

			ps = DAOStatement.prepareStatement(strbuff.toString());

			// Setups the statement parameters
			ps.setString(1, tabGen.getKey());
			ps.setString(2, tabGen.getTabName());

			return executeUpdateSQL(ps);

		}catch(Exception ex) {
			throw ex;
		}
	}


	/**
	 * Method: deleteTable.
	 * Delete all TAB_GEN records corresponding to the tabName parameter
	 **/
	public int deleteTable(String tabName) throws Exception {
		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement 
			strbuff.append("DELETE FROM ");
			strbuff.append( AppDb.TABLE_TABGEN.getName() );
			// Removes every record stored under tabName and returns how many were deleted.
			strbuff.append(" WHERE tabname= ? ");

			ps = DAOStatement.prepareStatement(strbuff.toString());

			// Setups the statement parameters
			ps.setString(1, tabName);

			return executeUpdateSQL(ps);

		} catch (Exception ex) {
			throw ex;
		}
	}



	/**
	 * Method: massiveInsertOrReplaceRecord.
	 * 
	 * Binds one tabGen record to the shared massive insert-or-replace statement and executes it
	 *  
	 */
	public int massiveInsertOrReplaceRecord(ModelInterface deObj, boolean modified) throws Exception {

		TabGen tabGen = (TabGen) deObj;
		// The statement is shared across calls. All 23 parameters are overwritten below before it
		// runs, so no value from the previous record is carried over.
		DAOStatement ps = getMassiveInsertOrReplaceStatement();

		// Setups the statement parameters
		ps.setString(1, tabGen.getKey());
		ps.setString(2, tabGen.getTabName());
		ps.setString(3, tabGen.getCompleteVal01());
		ps.setString(4, tabGen.getCompleteVal02());
		ps.setString(5, tabGen.getCompleteVal03());
		ps.setString(6, tabGen.getCompleteVal04());
		ps.setString(7, tabGen.getCompleteVal05());
		ps.setString(8, tabGen.getCompleteVal06());
		ps.setString(9, tabGen.getCompleteVal07());
		ps.setString(10, tabGen.getCompleteVal08());
		ps.setString(11, tabGen.getCompleteVal09());
		ps.setString(12, tabGen.getCompleteVal10());
		ps.setString(13, tabGen.getCompleteVal11());
		ps.setString(14, tabGen.getCompleteVal12());
		ps.setString(15, tabGen.getCompleteVal13());
		ps.setString(16, tabGen.getCompleteVal14());
		ps.setString(17, tabGen.getCompleteVal15());
		ps.setString(18, tabGen.getCompleteVal16());
		ps.setString(19, tabGen.getCompleteVal17());
		ps.setString(20, tabGen.getCompleteVal18());
		ps.setString(21, tabGen.getCompleteVal19());
		ps.setString(22, tabGen.getCompleteVal20());
		ps.setInt(23,modified?1:0);

		return executeMassiveInsertOrReplaceSQL();

	}

	/**
	 * Method: massiveInsertOrReplaceRecord.
	 * 
	 * Inserts or replaces every record of the array; always returns -1
	 *  
	 */
	public int massiveInsertOrReplaceRecord(ModelInterface[] deObj, boolean modified) throws Exception {

		// A null array throws NullPointerException here. An empty array skips the loop and still
		// returns -1.
		int rows = deObj.length;

		if (rows>0) {
			for (int i=0; i<rows; i++) {
				TabGen tabGen = (TabGen) deObj[i];
				// The count from each single-record call is discarded. An exception from one
				// element ends the loop and propagates, after the elements before it have already
				// been passed on.
				massiveInsertOrReplaceRecord(tabGen, modified);
			}
		}
		// Always -1, whatever the number of elements, so callers cannot learn a row count from
		// this overload.
		return -1;

	}



	/** Method: getRecordFromResultSet.
	 *  Builds a tabGen object from a data row
	 **/
	protected ModelInterface getRecordFromResultSet(DAOResultset rsx) throws Exception {

		// The TabGen constructor takes tabname before reckey, the reverse of the insert binding
		// order where reckey comes first.
		return new TabGen(rsx.getString("tabname"), rsx.getString("reckey"), rsx.getString("val01"),
				rsx.getString("val02"), rsx.getString("val03"), rsx.getString("val04"),
				rsx.getString("val05"), rsx.getString("val06"), rsx.getString("val07"),
				rsx.getString("val08"), rsx.getString("val09"), rsx.getString("val10"),
				rsx.getString("val11"), rsx.getString("val12"), rsx.getString("val13"),
				rsx.getString("val14"), rsx.getString("val15"), rsx.getString("val16"),
				rsx.getString("val17"), rsx.getString("val18"), rsx.getString("val19"),
				rsx.getString("val20"));

	}



	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {

		StringBuffer strbuff = new StringBuffer();

		strbuff.setLength(0);
		// Creates the prepared statement 
		strbuff.append("INSERT OR REPLACE INTO ");
		strbuff.append( AppDb.TABLE_TABGEN.getName() );
		strbuff.append(" ( ");    
		strbuff.append( AppDb.TABLE_TABGEN.getColumns() );        
		strbuff.append(" ) ");         
		// Same column list and 23 placeholders as insertRecord. With INSERT OR REPLACE, SQLite
		// deletes any existing row that conflicts on a unique or primary key and inserts the new
		// one instead of failing.
		strbuff.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");    

		return strbuff;
	}

}
