/*
 * Reads and writes action log rows keyed by the pair action and millis, each holding ten string
 * values and a modified flag. Every statement takes its table name and column list from AppDb.
 * Insert and the massive insert-or-replace bind thirteen parameters by position, so the column
 * list must give action, millis, val01 to val10 and modified in that order. The massive path binds
 * into a statement the parent DAO2 builds from getSqlStatementForMassiveInsertOrReplace.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.ActionLog;

import java.util.Vector;

/**
 * Interazione con il db per la registrazione delle azioni eseguite
 *
 */
class DAOActionLog extends DAO2 {


	/**
	 * Opens on the SQLite database of the given AppDb and binds this DAO to the action log table.
	 */
	DAOActionLog(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_ACTIONLOG);
	}

	
	/**
	 * Ritorna i dettagli di una specifica azione
	 * 
	 * @throws Exception 
	 */
	public ActionLog getRecord(String action, String millis) throws Exception{
		// Both key columns are matched, so a row with the same action but a different millis is
		// not returned.
		DAOStatement select = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("SELECT ")
					.append(AppDb.TABLE_ACTIONLOG.getColumns())
					.append(" FROM  ")
					.append(AppDb.TABLE_ACTIONLOG.getName())
					.append(" WHERE action= ? AND millis= ? ")
					.toString()
		);
		select.setString(1, action);
		select.setString(2, millis);
		return (ActionLog) executeOneQuerySQL(select);
	}
	
	
	@SuppressWarnings("rawtypes")
	@Override
	public Vector getRecord() throws Exception {
		// Selects every row of the table, with no filter and no ordering.
		DAOStatement select = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("SELECT ")
					.append(AppDb.TABLE_ACTIONLOG.getColumns())
					.append(" FROM  ")
					.append(AppDb.TABLE_ACTIONLOG.getName())
					.toString()
		);
		return executeQuerySQL(select);
	}
	
	@Override
	public int insertRecord(ModelInterface o, boolean modified) throws Exception {
					
		ActionLog log = (ActionLog)o; 
				
		DAOStatement insert = DAOStatement.prepareStatement( 
				new StringBuffer()
					.append("INSERT INTO ")
					.append(AppDb.TABLE_ACTIONLOG.getName())
					.append(" ( ")
					.append(AppDb.TABLE_ACTIONLOG.getColumns())
					.append(" ) ")
					.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,? ) ")
					.toString()
		);	

		// Positions 1 and 2 are the keys, 3 to 12 are val01 to val10, and 13 is the modified flag
		// stored as 1 or 0.
		insert.setString(1, 	log.getAction()); 	
		insert.setString(2, 	log.getMillis()); 		
		insert.setString(3, 	log.getVal01()); 
		insert.setString(4, 	log.getVal02()); 
		insert.setString(5, 	log.getVal03()); 
		insert.setString(6, 	log.getVal04()); 		
		insert.setString(7, 	log.getVal05()); 
		insert.setString(8, 	log.getVal06()); 
		insert.setString(9, 	log.getVal07()); 
		insert.setString(10, 	log.getVal08()); 		
		insert.setString(11, 	log.getVal09()); 
		insert.setString(12, 	log.getVal10()); 
		insert.setInt(13, 		(modified) ? 1 : 0 );  // Flag modified
		
		return executeUpdateSQL(insert);
	}
	
	
	
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface o, boolean modified) throws Exception {
		ActionLog log = (ActionLog)o; 
		
		// Only the parameters are bound here; the parent prepares and runs the statement. INSERT
		// OR REPLACE overwrites a row that collides on a unique constraint instead of failing.
		DAOStatement massiveInsert = getMassiveInsertOrReplaceStatement();
		massiveInsert.setString(1, log.getAction()); 	
		massiveInsert.setString(2, log.getMillis()); 		
		massiveInsert.setString(3, log.getVal01()); 
		massiveInsert.setString(4, log.getVal02()); 
		massiveInsert.setString(5, log.getVal03()); 
		massiveInsert.setString(6, log.getVal04()); 		
		massiveInsert.setString(7, log.getVal05());
		massiveInsert.setString(8, log.getVal06());
		massiveInsert.setString(9, log.getVal07());
		massiveInsert.setString(10, log.getVal08());
		massiveInsert.setString(11, log.getVal09());
		massiveInsert.setString(12, log.getVal10());
		massiveInsert.setInt(13, (modified) ? 1 : 0 );  // Flag modified
		
		return executeMassiveInsertOrReplaceSQL();	
	}
	
	
	/**
	 * Aggiorna i campi di un record
	 * 
	 */
	@Override
	public int updateRecord(ModelInterface o, boolean modified) throws Exception {
		
		ActionLog log = (ActionLog)o;
		
		// Only the ten values and the modified flag are set; action and millis appear only in
		// WHERE, so this method cannot change a record's keys.
		DAOStatement update = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("UPDATE ")
					.append(AppDb.TABLE_ACTIONLOG.getName())
					.append(" SET ")
					.append(" val01 = ? ")	 	
					.append(",val02 = ? ")
					.append(",val03 = ? ")		 	
					.append(",val04 = ? ")
					.append(",val05 = ? ")		 	
					.append(",val06 = ? ")
					.append(",val07 = ? ")		 	
					.append(",val08 = ? ")
					.append(",val09 = ? ")		 	
					.append(",val10 = ? ")
					.append(",modified = ? ")
					.append(" WHERE ")
					.append(" action = ? ")
					.append(" AND millis = ? ")
					.toString()
		);

		update.setString(1, log.getVal01());
		update.setString(2, log.getVal02());
		update.setString(3, log.getVal03());
		update.setString(4, log.getVal04());
		update.setString(5, log.getVal05());
		update.setString(6, log.getVal06());
		update.setString(7, log.getVal07());
		update.setString(8, log.getVal08());
		update.setString(9, log.getVal09());
		update.setString(10, log.getVal10());
		update.setInt(11, (modified) ? 1 : 0 );  // Flag modified
		
		// The WHERE keys take positions 12 and 13, after the eleven SET values.
		update.setString(12, log.getAction());
		update.setString(13, log.getMillis());
		
		return executeUpdateSQL(update);
	}
	
	
	/**
	 * Cancella un'azione
	 * 
	 */
	@Override
	public int deleteRecord(ModelInterface o) throws Exception {
		
		ActionLog log = (ActionLog)o;
		
		// The row to delete is found only by the model's action and millis; its values are
		// ignored.
		DAOStatement delete = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("DELETE FROM ")
					.append(AppDb.TABLE_ACTIONLOG.getName())
					.append(" WHERE action= ? AND millis= ? ")
					.toString()
		);
		delete.setString(1, log.getAction());
		delete.setString(2, log.getMillis());
		return (int) executeUpdateSQL(delete);
	}

	
	/**
	 * The key is action and millis joined with no separator; for example, action "SAVE" with
	 * millis "1700" gives "SAVE1700".
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface o) {
		ActionLog log = (ActionLog) o;
		return log.getAction() + log.getMillis();
	}
	
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Columns are read by name, so this does not depend on column order; the modified column
		// is not read into the model.
		return new ActionLog(rs.getString("action"), rs.getString("millis"), 
				rs.getString("val01"), rs.getString("val02"), rs.getString("val03"),
				rs.getString("val04"), rs.getString("val05"),
				rs.getString("val06"), rs.getString("val07"), rs.getString("val08"),
				rs.getString("val09"), rs.getString("val10"));
	}

	
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sql = new StringBuffer();
		sql.setLength(0);
		// The thirteen placeholders must match the thirteen parameters bound in
		// massiveInsertOrReplaceRecord.
		sql.append("INSERT OR REPLACE INTO ")
				.append(AppDb.TABLE_ACTIONLOG.getName())
				.append(" (  ")
				.append(AppDb.TABLE_ACTIONLOG.getColumns())
				.append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sql;
	}
}
