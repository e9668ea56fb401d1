package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.MagicData;

import java.util.Vector;

/**
 * Access to "MagicData" table
 */
class DAOMagicData extends DAO2 {


	/**
	 * Constructor
	 * @param appDb
	 */
	DAOMagicData(AppDb appDb) {
		// Ties this DAO to the MagicData table definition in AppDb. Every bind sequence below is
		// positional and must follow the column order that getColumns() yields.
		super(appDb.getSqliteDb(), AppDb.TABLE_MAGICDATA);
	}


	/**
	 * Returns a single row from the table based on its primary key
	 * @param idprogr
	 * @return single MagicData object or null if row doesn't exist
	 * @throws Exception
	 */
	public MagicData getRecord (long idprogr) throws Exception {
		StringBuilder sql = new StringBuilder();
		// The key is bound as a parameter rather than spliced into the text. When no row matches,
		// the cast result is null, not an exception.
		sql.append("SELECT ").append(  AppDb.TABLE_MAGICDATA.getColumns()).append(  " FROM  ").append(  AppDb.TABLE_MAGICDATA.getName()).append(" WHERE idprogr= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		statement.setLong (1, idprogr);  
		return (MagicData) executeOneQuerySQL(statement);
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
		sql.append("SELECT ").append(  AppDb.TABLE_MAGICDATA.getColumns()).append(  " FROM  ").append(  AppDb.TABLE_MAGICDATA.getName());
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
		MagicData record = (MagicData) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(  	AppDb.TABLE_MAGICDATA.getName()         ).append(  " ( ").append(          	AppDb.TABLE_MAGICDATA.getColumns()   ).append(  " ) ");
		// Seven placeholders, matching the seven values bound below. A new column means changing
		// this count, the bind list, the update and getSqlStatementForMassiveInsertOrReplace
		// together.
		sql.append(             " VALUES ( ?,?,?,?,?,?,? ) ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );


		// Set values
		int index = 1;                                                                                                                                                                                                                            
		// Values are bound by position, not by name, so this order must match the column order of
		// getColumns(): data, memo, idprogr, idd, idgr, idq, modified.
		statement.setString (   index++,  record.getData() );    
		statement.setString (   index++,  record.getMemo() );    
		statement.setLong (   index++,  record.getIdprogr() );    
		statement.setInt (   index++,  record.getIdd() );    
		statement.setInt (   index++,  record.getIdgr() );    
		statement.setInt (   index++,  record.getIdq() );   
		// The modified flag is stored as an integer: 1 for true, 0 for false.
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
		MagicData record = (MagicData) modelInterface;

		// Create the statement if it doesn't exists
		DAOStatement statement = getMassiveInsertOrReplaceStatement();

		// Bind values
		int index = 1;                                                                                                                                                                                                                            
		// The statement comes from getSqlStatementForMassiveInsertOrReplace and is reused between
		// calls. This bind order must stay identical to insertRecord's, and each call overwrites
		// all seven positions.
		statement.setString (   index++,  record.getData() );    
		statement.setString (   index++,  record.getMemo() );    
		statement.setLong (   index++,  record.getIdprogr() );    
		statement.setInt (   index++,  record.getIdd() );    
		statement.setInt (   index++,  record.getIdgr() );    
		statement.setInt (   index++,  record.getIdq() );   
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
		MagicData record = (MagicData) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(  	AppDb.TABLE_MAGICDATA.getName()           ).append(  " SET ");
		// idprogr is kept out of SET because it identifies the row. Its placeholder follows the
		// six SET placeholders, so it is bound last, at position 7.
		sql.append(             " data = ? "                          ).append(  ",memo = ? "                         ).append(  ",idd = ? "                          ).append(  ",idgr = ? "                         ).append(  ",idq = ? "                          ).append(  ",modified = ? "                     ).append(  " WHERE ");
		sql.append(             " idprogr = ? "                       );
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );

		// Set values 
		int index = 1;    
		// These positions follow the SET clause, not the insert order: idprogr moves from position
		// 3 to the end.
		statement.setString (   index++,  record.getData() );    
		statement.setString (   index++,  record.getMemo() );    
		statement.setInt (   index++,  record.getIdd() );    
		statement.setInt (   index++,  record.getIdgr() );    
		statement.setInt (   index++,  record.getIdq() );   
		statement.setInt (   index++,  (modified ?1:0) );    
		statement.setLong (   index++,  record.getIdprogr() );   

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
		MagicData record = (MagicData) modelInterface;

		// prepare statement
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(  AppDb.TABLE_MAGICDATA.getName()).append(" WHERE idprogr= ? ");
		DAOStatement statement = DAOStatement.prepareStatement(  sql.toString()  );
		// Only the key of the passed record is used; its other fields have no effect on which row
		// goes.
		statement.setLong (1, record.getIdprogr() );   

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
		// With INSERT OR REPLACE, SQLite removes a row holding the same key before inserting. A
		// repeated idprogr therefore leaves one row with the latest values.
		sql.append("INSERT OR REPLACE INTO ").append(  	AppDb.TABLE_MAGICDATA.getName() 	  ).append(  " (  ").append(          	AppDb.TABLE_MAGICDATA.getColumns()   ).append(  " ) ");
		sql.append( " VALUES ( ?,?,?,?,?,?,? ) ");
		return sql;
	}


	/**
	 * Gets the value of the primary key of a record 
	 * @param modelInterface
	 * @return row key
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {
		// Get record
		MagicData record = (MagicData) modelInterface;
		// The numeric key is turned into text, so 42 becomes "42".
		return  String.valueOf( record.getIdprogr() );
	}


	/** 
	 * Returns a row filled with data from the cursor
	 * @param resultset
	 * @return a MagicData object
	 * @throws Exception
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {    
		// Columns are read by name, so their position in the result set does not matter. The
		// modified column is not read back into the model.
		MagicData record   = new MagicData( resultset.getString("data")
				, resultset.getString("memo")
				, resultset.getLong("idprogr")
				, resultset.getInt("idd")
				, resultset.getInt("idgr")
				, resultset.getInt("idq")
		); 
		return record; 
	}

}
