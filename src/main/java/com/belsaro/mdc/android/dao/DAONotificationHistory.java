package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.NotificationHistory;

import java.util.Vector;

/**
 * Access to "NotificationHistory" table
 */
class DAONotificationHistory extends DAO2 {


	/**
	 * Constructor
	 * @param appDb
	 */
	DAONotificationHistory(AppDb appDb) {
		// Ties this DAO to the NotificationHistory table definition, whose column order fixes
		// every positional bind below.
		super(appDb.getSqliteDb(), AppDb.TABLE_NOTIFICATIONHISTORY);
	}


	/**
	 * Returns a single row from the table based on its primary key
	 * @param dttime
	 * @return single NotificationHistory object or null if row doesn't exist
	 * @throws Exception
	 */
	public NotificationHistory getRecord (String dttime) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(  AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()).append(  " FROM  ").append(  AppDb.TABLE_NOTIFICATIONHISTORY.getName()).append(" WHERE dttime= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		// dttime is the primary key and is bound as text. A lookup matches only the exact stored
		// string, so the same moment written in another format finds nothing and returns null.
		statement.setString (1, dttime);  
		return (NotificationHistory) executeOneQuerySQL(statement);
	}


	/**
	 * Returns all rows from the table, newest first.
	 * @return a Vector of records
	 * @throws Exception
	 */
	@Override
	public Vector getRecord () throws Exception {
		StringBuilder sql = new StringBuilder();
		// Rows are sorted on dttime as stored. For text values this compares characters, so
		// newest-first holds only while every dttime uses one fixed-width format with the most
		// significant field first.
		sql.append("SELECT ").append(  AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()).append(  " FROM  ").append(  AppDb.TABLE_NOTIFICATIONHISTORY.getName());sql.append(  " ORDER BY  dttime DESC");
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
		NotificationHistory record = (NotificationHistory) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(  	AppDb.TABLE_NOTIFICATIONHISTORY.getName()         ).append(  " ( ").append(          	AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()   ).append(  " ) ");
		// Eight placeholders, one per bound value below. This count, the bind list and the massive
		// statement must change together.
		sql.append(             " VALUES ( ?,?,?,?,?,?,?,? ) ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );


		// Set values
		int index = 1;                                                                                                                                                   
		// Positional order must follow getColumns(): custom1 to custom5, dttime, message,
		// modified. The modified flag is stored as 1 or 0.
		statement.setString (   index++,  record.getCustom1() );    
		statement.setString (   index++,  record.getCustom2() );    
		statement.setString (   index++,  record.getCustom3() );    
		statement.setString (   index++,  record.getCustom4() );    
		statement.setString (   index++,  record.getCustom5() );    
		statement.setString (   index++,  record.getDttime() );    
		statement.setString (   index++,  record.getMessage() );   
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
		NotificationHistory record = (NotificationHistory) modelInterface;

		// Create the statement if it doesn't exists
		DAOStatement statement = getMassiveInsertOrReplaceStatement();

		// Bind values
		int index = 1;                                                                                                                                                   
		// The reused massive statement is filled in the same order as insertRecord, and each call
		// overwrites all eight positions.
		statement.setString (   index++,  record.getCustom1() );    
		statement.setString (   index++,  record.getCustom2() );    
		statement.setString (   index++,  record.getCustom3() );    
		statement.setString (   index++,  record.getCustom4() );    
		statement.setString (   index++,  record.getCustom5() );    
		statement.setString (   index++,  record.getDttime() );    
		statement.setString (   index++,  record.getMessage() );   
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
		NotificationHistory record = (NotificationHistory) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(  	AppDb.TABLE_NOTIFICATIONHISTORY.getName()           ).append(  " SET ");
		// dttime is the key, so it is left out of SET and bound last, at position 8, after the
		// seven SET values.
		sql.append(             " custom1 = ? "                       ).append(  ",custom2 = ? "                      ).append(  ",custom3 = ? "                      ).append(  ",custom4 = ? "                      ).append(  ",custom5 = ? "                      ).append(  ",message = ? "                      ).append(  ",modified = ? "                     ).append(  " WHERE ");
		sql.append(             " dttime = ? "                        );
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );

		// Set values 
		int index = 1;    
		statement.setString (   index++,  record.getCustom1() );    
		statement.setString (   index++,  record.getCustom2() );    
		statement.setString (   index++,  record.getCustom3() );    
		statement.setString (   index++,  record.getCustom4() );    
		statement.setString (   index++,  record.getCustom5() );    
		statement.setString (   index++,  record.getMessage() );   
		statement.setInt (   index++,  (modified ?1:0) );    
		statement.setString (   index++,  record.getDttime() );   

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
		NotificationHistory record = (NotificationHistory) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(  AppDb.TABLE_NOTIFICATIONHISTORY.getName()).append(" WHERE dttime= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		// Only dttime selects the row. If no stored row has that exact string, nothing is deleted
		// and 0 comes back.
		statement.setString (1, record.getDttime());   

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
		// A second record with an existing dttime replaces the earlier row instead of failing, so
		// at most one row per dttime remains.
		sql.append("INSERT OR REPLACE INTO ").append(  	AppDb.TABLE_NOTIFICATIONHISTORY.getName() 	  ).append(  " (  ").append(          	AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()   ).append(  " ) ");
		sql.append( " VALUES ( ?,?,?,?,?,?,?,? ) ");
		return sql;
	}


	/**
	 * Gets the value of the primary key of a record 
	 * @param modelInterface
	 * @return row key
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {
		// Get record
		NotificationHistory record = (NotificationHistory) modelInterface;
		// The key is returned unchanged, with no conversion; a null dttime gives a null key.
		return  record.getDttime();
	}


	/** 
	 * Returns a row filled with data from the cursor
	 * @param resultset
	 * @return a NotificationHistory object
	 * @throws Exception
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {    
		// Columns are read by name. The modified column is not read back into the model.
		NotificationHistory record   = new NotificationHistory( resultset.getString("custom1")
				, resultset.getString("custom2")
				, resultset.getString("custom3")
				, resultset.getString("custom4")
				, resultset.getString("custom5")
				, resultset.getString("dttime")
				, resultset.getString("message")
		); 
		return record; 
	}

}
