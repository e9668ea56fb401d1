package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.ParamTable;

import java.util.Vector;

/**
 * Access to "ParamTable" table
 */
class DAOParamTable extends DAO2 {


	/**
	 * Constructor
	 * @param appDb
	 */
	DAOParamTable(AppDb appDb) {
		// Ties this DAO to the ParamTable definition; its column order governs the fourteen
		// positional binds below.
		super(appDb.getSqliteDb(), AppDb.TABLE_PARAMTABLE);
	}


	/**
	 * Returns a single row from the table based on its primary key
	 * @param paramcategory
	 * @param paramname
	 * @return single ParamTable object or null if row doesn't exist
	 * @throws Exception
	 */
	public ParamTable getRecord (String paramcategory, String paramname) throws Exception {
		StringBuilder sql = new StringBuilder();
		// The key has two parts, and both must match. Position 1 is the category and position 2 is
		// the name, following the WHERE clause.
		sql.append("SELECT ").append(  AppDb.TABLE_PARAMTABLE.getColumns()).append(  " FROM  ").append(  AppDb.TABLE_PARAMTABLE.getName()).append(" WHERE paramcategory= ? AND paramname= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		statement.setString (1, paramcategory);  
		statement.setString (2, paramname);  
		return (ParamTable) executeOneQuerySQL(statement);
	}


	/**
	 * Returns all rows from the table. 
	 * To get data sorted specify field in the sql.
	 * @return a Vector of records
	 * @throws Exception
	 */
	@Override
	public Vector getRecord () throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(  AppDb.TABLE_PARAMTABLE.getColumns()).append(  " FROM  ").append(  AppDb.TABLE_PARAMTABLE.getName());
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		return executeQuerySQL(  statement );	
	}


	/**
	 * Insert a record into the table
	 * @param modelInterface to be inserted
	 * @param modified flag
	 * @return number of rows inserted
	 */
	@Override
	public int insertRecord (ModelInterface modelInterface, boolean modified) throws Exception {

		// Get record
		ParamTable record = (ParamTable) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(  	AppDb.TABLE_PARAMTABLE.getName()         ).append(  " ( ").append(          	AppDb.TABLE_PARAMTABLE.getColumns()   ).append(  " ) ");
		// Fourteen placeholders, one per bound value below. This count, the bind list, the update
		// and the massive statement must change together.
		sql.append(             " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );


		// Set values
		int index = 1;                                                                                                                                                                                                                                                                                                                         
		// Binds follow getColumns() order: custom1 to custom5, paramcategory, paramname,
		// paramvalue, custom6 to custom8 as longs, then custom10 before custom9 as doubles, then
		// modified. Swapping custom9 and custom10 here alone would store each value in the other's
		// column.
		statement.setString (   index++,  record.getCustom1() );    
		statement.setString (   index++,  record.getCustom2() );    
		statement.setString (   index++,  record.getCustom3() );    
		statement.setString (   index++,  record.getCustom4() );    
		statement.setString (   index++,  record.getCustom5() );    
		statement.setString (   index++,  record.getParamcategory() );    
		statement.setString (   index++,  record.getParamname() );    
		statement.setString (   index++,  record.getParamvalue() );    
		statement.setLong (   index++,  record.getCustom6() );    
		statement.setLong (   index++,  record.getCustom7() );    
		statement.setLong (   index++,  record.getCustom8() );    
		statement.setDouble (   index++,  record.getCustom10() );    
		statement.setDouble (   index++,  record.getCustom9() );   
		statement.setInt (   index++,  (modified ?1:0) );    

		// Execute INSERT
		return  executeUpdateSQL(   statement  );
	}


	/**
	 * Insert a record into the table (If the primary key already exists, the previous row is deleted).
	 * To commit inserts use commitMassiveInsertOrReplace method, to release resources after commits use endMassiveInsertOrReplace method
	 * @param modelInterface to be inserted
	 * @param modified flag
	 * @return number of rows inserted or 0 if fails
	 * @throws Exception
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Get record
		ParamTable record = (ParamTable) modelInterface;

		// Create the statement if it doesn't exists
		DAOStatement statement = getMassiveInsertOrReplaceStatement();

		// Bind values
		int index = 1;                                                                                                                                                                                                                                                                                                                         
		// The reused massive statement needs exactly insertRecord's order, including custom10
		// ahead of custom9. Each call overwrites all fourteen positions.
		statement.setString (   index++,  record.getCustom1() );    
		statement.setString (   index++,  record.getCustom2() );    
		statement.setString (   index++,  record.getCustom3() );    
		statement.setString (   index++,  record.getCustom4() );    
		statement.setString (   index++,  record.getCustom5() );    
		statement.setString (   index++,  record.getParamcategory() );    
		statement.setString (   index++,  record.getParamname() );    
		statement.setString (   index++,  record.getParamvalue() );    
		statement.setLong (   index++,  record.getCustom6() );    
		statement.setLong (   index++,  record.getCustom7() );    
		statement.setLong (   index++,  record.getCustom8() );    
		statement.setDouble (   index++,  record.getCustom10() );    
		statement.setDouble (   index++,  record.getCustom9() );   
		statement.setInt (   index++,  (modified ?1:0) );    

		// Return
		return  executeMassiveInsertOrReplaceSQL();
	}


	/**
	 * Update a record into the table.
	 * @param modelInterface to be updated
	 * @param modified flag
	 * @return number of row updated  or 0 if fails
	 */
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Get record
		ParamTable record = (ParamTable) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(  	AppDb.TABLE_PARAMTABLE.getName()           ).append(  " SET ");
		// paramcategory and paramname form the key, so they are kept out of SET. They fill the
		// last two positions, 13 and 14, after the twelve SET values.
		sql.append(             " custom1 = ? "                       ).append(  ",custom2 = ? "                      ).append(  ",custom3 = ? "                      ).append(  ",custom4 = ? "                      ).append(  ",custom5 = ? "                      ).append(  ",paramvalue = ? "                   ).append(  ",custom6 = ? "                      ).append(  ",custom7 = ? "                      ).append(  ",custom8 = ? "                      ).append(  ",custom10 = ? "                     ).append(  ",custom9 = ? "                      ).append(  ",modified = ? "                     ).append(  " WHERE ");
		sql.append(             " paramcategory = ? "                 ).append(  " AND paramname = ? "                 );
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );

		// Set values 
		int index = 1;    
		// SET order differs from the insert order: paramvalue moves up to position 6 once the two
		// key columns are removed.
		statement.setString (   index++,  record.getCustom1() );    
		statement.setString (   index++,  record.getCustom2() );    
		statement.setString (   index++,  record.getCustom3() );    
		statement.setString (   index++,  record.getCustom4() );    
		statement.setString (   index++,  record.getCustom5() );    
		statement.setString (   index++,  record.getParamvalue() );    
		statement.setLong (   index++,  record.getCustom6() );    
		statement.setLong (   index++,  record.getCustom7() );    
		statement.setLong (   index++,  record.getCustom8() );    
		statement.setDouble (   index++,  record.getCustom10() );    
		statement.setDouble (   index++,  record.getCustom9() );   
		statement.setInt (   index++,  (modified ?1:0) );    
		statement.setString (   index++,  record.getParamcategory() );   
		statement.setString (   index++,  record.getParamname() );   

		// Execute update
		return executeUpdateSQL(  statement );
	}


	/**
	 * Delete a record from the table.
	 * @param modelInterface to be deleted
	 * @return  number of row deleted  or 0 if fails
	 */
	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {	

		// Get record
		ParamTable record = (ParamTable) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(  AppDb.TABLE_PARAMTABLE.getName()).append(" WHERE paramcategory= ? AND paramname= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		// Both key parts come from the record, so only the single matching row is removed.
		statement.setString (1, record.getParamcategory());   
		statement.setString (2, record.getParamname());   

		// Delete record
		return executeUpdateSQL(  statement  );
	}
	
	/**
	 * Delete all records of a category from the table
	 * @param paramcategory category of the records to be deleted
	 * @return  number of row deleted  or 0 if fails
	 */
	public int deleteRecord(String paramcategory) throws Exception {	

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(  AppDb.TABLE_PARAMTABLE.getName()).append(" WHERE paramcategory= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		statement.setString (1, paramcategory);   

		// Delete record
		return executeUpdateSQL(  statement  );
	}


	/**
	 * Returns the String to be used by the PreparedStatement for massive insert or replace operation
	 * @return string
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sql = new StringBuffer();
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO ").append(  	AppDb.TABLE_PARAMTABLE.getName() 	  ).append(  " (  ").append(          	AppDb.TABLE_PARAMTABLE.getColumns()   ).append(  " ) ");
		// Must keep the same fourteen placeholders as insertRecord, because
		// massiveInsertOrReplaceRecord binds fourteen values into it.
		sql.append( " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sql;
	}


	/**
	 * Gets the value of the primary key of a record 
	 * @param modelInterface
	 * @return row key
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {
		// Get record
		ParamTable record = (ParamTable) modelInterface; 
		// The two key parts are joined with no separator: category "ui" and name "color" give
		// "uicolor". A null part becomes the text "null" under Java string concatenation.
		return  record.getParamcategory() + record.getParamname();
	}


	/** 
	 * Returns a row filled with data from the cursor
	 * @param resultset
	 * @return a ParamTable object
	 * @throws Exception
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {    
		// Columns are read by name. custom10 is read before custom9 to fit the constructor's
		// parameter order, and modified is not read back.
		ParamTable record   = new ParamTable( resultset.getString("custom1")
				, resultset.getString("custom2")
				, resultset.getString("custom3")
				, resultset.getString("custom4")
				, resultset.getString("custom5")
				, resultset.getString("paramcategory")
				, resultset.getString("paramname")
				, resultset.getString("paramvalue")
				, resultset.getLong("custom6")
				, resultset.getLong("custom7")
				, resultset.getLong("custom8")
				, resultset.getDouble("custom10")
				, resultset.getDouble("custom9")
		); 
		return record; 
	}

}
