/*
 * Reads and writes rows of the TABGENACQ table, each identified by the integer pair idacq and
 * idgracq and carrying ten custom strings, a description and several integer fields. Like the
 * TABGEN DAO, each method builds SQL from the AppDb table descriptor, binds parameters by position
 * and runs it through a DAO2 executor. Massive inserts fill the shared statement matching
 * getSqlStatementForMassiveInsertOrReplace. getRecordFromResultSet maps rows back to TabGenAcq.
 * getRecordKeyFromModelInterface derives a single string key from the two ids.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenAcq;

import java.util.Vector;

class DAOTabGenAcq extends DAO2 {

	/**
	 * Package-private constructor, bound to AppDb's SQLite database and the TABGENACQ descriptor.
	 */
	DAOTabGenAcq(AppDb appDb){
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGENACQ);
	}

	protected TabGenAcq getRecord( int idAcq, int idGrAcq ) throws Exception {

		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try{ 
			// Creates the prepared statement 
			strbuff.append("SELECT ");         
			strbuff.append( AppDb.TABLE_TABGENACQ.getColumns() );        
			strbuff.append(" FROM  ");
			strbuff.append( AppDb.TABLE_TABGENACQ.getName() );  
			// Both id parts are given, so at most one row matches.
			strbuff.append(" WHERE idacq= ? AND idgracq= ? ");

			ps =  DAOStatement.prepareStatement( strbuff.toString() );

			// Setups the statement parameters
			ps.setInt(1, idAcq);
			ps.setInt(2, idGrAcq);

			return (TabGenAcq) executeOneQuerySQL(ps);

		} catch (Exception ex) {
			throw ex;
		}    
	}    


	/**
	 * Returns an untyped Vector holding every row of the table.
	 */
	protected Vector getRecord() throws Exception {

		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try{ 
			// Creates the prepared statement 
			strbuff.append("SELECT ");         
			strbuff.append( AppDb.TABLE_TABGENACQ.getColumns() );        
			strbuff.append(" FROM  ");
			strbuff.append( AppDb.TABLE_TABGENACQ.getName() ); 

			ps = DAOStatement.prepareStatement( strbuff.toString() );

			return executeQuerySQL(ps) ;

		} catch (Exception ex) {
			throw ex;
		}

	}


	public int insertRecord(ModelInterface deObj, boolean modified) throws Exception {

		DAOStatement ps=null;
		TabGenAcq tabGenAcq = (TabGenAcq) deObj;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement 
			strbuff.append("INSERT INTO ");
			strbuff.append( AppDb.TABLE_TABGENACQ.getName() );
			strbuff.append(" ( ");    
			strbuff.append( AppDb.TABLE_TABGENACQ.getColumns() );        
			strbuff.append(" ) ");         
			// The 17 placeholders must match the column count and order of getColumns().
			strbuff.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");    

			// Binding follows the column list order custom1, custom10, then custom2 to custom9,
			// followed by descrizione, the five integer fields and modified. Positions here must
			// stay in step with the descriptor.
			ps = DAOStatement.prepareStatement( strbuff.toString() );

			// Setups the statement parameters
			ps.setString(1, tabGenAcq.getCustom1());
			ps.setString(2, tabGenAcq.getCustom10());
			ps.setString(3, tabGenAcq.getCustom2());
			ps.setString(4, tabGenAcq.getCustom3());
			ps.setString(5, tabGenAcq.getCustom4());
			ps.setString(6, tabGenAcq.getCustom5());
			ps.setString(7, tabGenAcq.getCustom6());
			ps.setString(8, tabGenAcq.getCustom7());
			ps.setString(9, tabGenAcq.getCustom8());
			ps.setString(10, tabGenAcq.getCustom9());
			ps.setString(11, tabGenAcq.getDescrizione());
			ps.setInt(12, tabGenAcq.getAcqorder());
			ps.setInt(13, tabGenAcq.getIdacq());
			ps.setInt(14, tabGenAcq.getIdgracq());
			ps.setInt(15, tabGenAcq.getReadonly());
			ps.setInt(16, tabGenAcq.getTipo());
			// The modified flag is stored as 1 for true and 0 for false.
			ps.setInt(17, modified?1:0);

			return executeUpdateSQL(ps);

		}catch(Exception ex) {
			throw ex;
		}
	}


	public int massiveInsertOrReplaceRecord(ModelInterface deObj, boolean modified) throws Exception {

		TabGenAcq tabGenAcq = (TabGenAcq) deObj;
		// Shared statement. All 17 parameters are rebound below before
		// executeMassiveInsertOrReplaceSQL runs it, so values from the previous record are
		// replaced.
		DAOStatement ps = getMassiveInsertOrReplaceStatement();

		// Setups the statement parameters
		ps.setString(1, tabGenAcq.getCustom1());
		ps.setString(2, tabGenAcq.getCustom10());
		ps.setString(3, tabGenAcq.getCustom2());
		ps.setString(4, tabGenAcq.getCustom3());
		ps.setString(5, tabGenAcq.getCustom4());
		ps.setString(6, tabGenAcq.getCustom5());
		ps.setString(7, tabGenAcq.getCustom6());
		ps.setString(8, tabGenAcq.getCustom7());
		ps.setString(9, tabGenAcq.getCustom8());
		ps.setString(10, tabGenAcq.getCustom9());
		ps.setString(11, tabGenAcq.getDescrizione());
		ps.setInt(12, tabGenAcq.getAcqorder());
		ps.setInt(13, tabGenAcq.getIdacq());
		ps.setInt(14, tabGenAcq.getIdgracq());
		ps.setInt(15, tabGenAcq.getReadonly());
		ps.setInt(16, tabGenAcq.getTipo());
		ps.setInt(17, modified?1:0);

		return executeMassiveInsertOrReplaceSQL();

	}


	public int updateRecord(ModelInterface deObj, boolean modified) throws Exception {

		DAOStatement ps=null;
		TabGenAcq tabGenAcq = (TabGenAcq) deObj;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement 
			strbuff.append("UPDATE ");
			strbuff.append( AppDb.TABLE_TABGENACQ.getName() );
			strbuff.append(" SET ");  
			strbuff.append(" custom1 = ? ");
			strbuff.append(",custom10 = ? ");
			strbuff.append(",custom2 = ? ");
			strbuff.append(",custom3 = ? ");
			strbuff.append(",custom4 = ? ");
			strbuff.append(",custom5 = ? ");
			strbuff.append(",custom6 = ? ");
			strbuff.append(",custom7 = ? ");
			strbuff.append(",custom8 = ? ");
			strbuff.append(",custom9 = ? ");
			strbuff.append(",descrizione = ? ");
			strbuff.append(",acqorder = ? ");
			// idacq and idgracq are left out of SET because they form the WHERE key. As a result,
			// readonly and tipo move to positions 13 and 14 here, unlike in insertRecord.
			strbuff.append(",readonly = ? ");
			strbuff.append(",tipo = ? ");
			strbuff.append(",modified = ? ");
			strbuff.append(" WHERE ");
			strbuff.append(" idacq = ? ");
			strbuff.append(" AND idgracq = ? ");

			ps = DAOStatement.prepareStatement( strbuff.toString() );

			// Setups the statement parameters
			ps.setString(1, tabGenAcq.getCustom1());
			ps.setString(2, tabGenAcq.getCustom10());
			ps.setString(3, tabGenAcq.getCustom2());
			ps.setString(4, tabGenAcq.getCustom3());
			ps.setString(5, tabGenAcq.getCustom4());
			ps.setString(6, tabGenAcq.getCustom5());
			ps.setString(7, tabGenAcq.getCustom6());
			ps.setString(8, tabGenAcq.getCustom7());
			ps.setString(9, tabGenAcq.getCustom8());
			ps.setString(10, tabGenAcq.getCustom9());
			ps.setString(11, tabGenAcq.getDescrizione());
			ps.setInt(12, tabGenAcq.getAcqorder());
			ps.setInt(13, tabGenAcq.getReadonly());
			ps.setInt(14, tabGenAcq.getTipo());
			ps.setInt(15, modified?1:0);
			// The key ids come last, as parameters 16 and 17, matching the WHERE clause order.
			ps.setInt(16, tabGenAcq.getIdacq());
			ps.setInt(17, tabGenAcq.getIdgracq());

			return executeUpdateSQL(ps);

		}catch(Exception ex) {
			throw ex;
		}
	}


	public int deleteRecord(ModelInterface deObj) throws Exception {

		DAOStatement ps=null;
		TabGenAcq tabGenAcq = (TabGenAcq) deObj;
		StringBuffer strbuff = new StringBuffer();

		try {

			// Creates the prepared statement
			strbuff.append("DELETE FROM ");
			strbuff.append( AppDb.TABLE_TABGENACQ.getName() );
			// Deletes at most one row, the one whose two ids both match.
			strbuff.append(" WHERE idacq= ? AND idgracq= ? ");

			ps = DAOStatement.prepareStatement( strbuff.toString() );

			// Setups the statement parameters
			ps.setInt(1, tabGenAcq.getIdacq());
			ps.setInt(2, tabGenAcq.getIdgracq());

			return executeUpdateSQL(ps);

		}catch(Exception ex) {
			throw ex;
		}
	}



	/** Method: getRecordFromResultSet
	 * builds a tabgenacq object from a data row
	 **/
	protected ModelInterface getRecordFromResultSet(DAOResultset rsx) throws Exception {

		// Columns are read by name, so their order in the SELECT does not matter here. The integer
		// fields use getInt.
		return new TabGenAcq(rsx.getString("custom1"), rsx.getString("custom10"),
				rsx.getString("custom2"), rsx.getString("custom3"), rsx.getString("custom4"),
				rsx.getString("custom5"), rsx.getString("custom6"), rsx.getString("custom7"),
				rsx.getString("custom8"), rsx.getString("custom9"), rsx.getString("descrizione"),
				rsx.getInt("acqorder"), rsx.getInt("idacq"), rsx.getInt("idgracq"),
				rsx.getInt("readonly"), rsx.getInt("tipo"));

	}



	/**
	 * Returns the records of the given acquisition group, ordered by acqorder
	 **/
	protected Vector getAvailableTabGenAcq(int idGrAcq) throws Exception {

		DAOStatement ps=null;
		StringBuffer strbuff = new StringBuffer();

		try{
			// Creates the prepared statement
			strbuff.append("SELECT ");         
			strbuff.append( AppDb.TABLE_TABGENACQ.getColumns() );        
			strbuff.append(" FROM  ");
			strbuff.append( AppDb.TABLE_TABGENACQ.getName() );  
			strbuff.append(" WHERE idgracq= ? ");
			// The trailing space on the previous fragment keeps the SQL valid. With no direction
			// given, rows come back in ascending acqorder.
			strbuff.append("ORDER BY acqorder");

			ps = DAOStatement.prepareStatement(strbuff.toString());

			// Setups the statement parameters
			ps.setInt(1, idGrAcq);

			return executeQuerySQL(ps);

		} catch (Exception ex) {
			throw ex;
		}    
	}


	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {

		StringBuffer strbuff = new StringBuffer();

		strbuff.setLength(0);

		strbuff.append("INSERT OR REPLACE INTO ");
		strbuff.append( AppDb.TABLE_TABGENACQ.getName() );
		strbuff.append(" (  ");    
		strbuff.append( AppDb.TABLE_TABGENACQ.getColumns() );        
		strbuff.append(" ) ");         
		// Same 17 placeholders and column order as insertRecord, so one binding sequence serves
		// both statements. SQLite replaces a row that conflicts on a unique or primary key.
		strbuff.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");    

		return strbuff;
	}

	/** 
	 * Record key: idacq followed by idgracq
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface deObj) {

		// The cast throws ClassCastException if any other model type is passed.
		TabGenAcq tabGenAcq = (TabGenAcq) deObj;

		// Both ids are turned into decimal strings and joined with a "_" separator, so idacq 12
		// and idgracq 3 give the key "12_3".
		return String.valueOf(tabGenAcq.getIdacq()) + "_" + String.valueOf(tabGenAcq.getIdgracq());
	}

}
