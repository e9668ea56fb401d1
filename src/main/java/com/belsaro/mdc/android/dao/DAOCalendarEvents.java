/*
 * Maps CalendarEvent models to and from the calendar-events table, on top of the DAO2 base class.
 * A row is identified by the single string eventkey: the single-row read, update and delete match
 * on it, and getRecordKeyFromModelInterface returns it. Each write binds twenty-four model values
 * plus a modified flag stored as 1 or 0. Sixteen values go in as strings, among them idi,
 * startmillis and endmillis, and eight go in as integers. Reads rebuild the model from named
 * columns and leave the modified flag out.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.CalendarEvent;

import java.util.Vector;

class DAOCalendarEvents extends DAO2 {


	// ********************************************************************************
	// Constructors
	// ********************************************************************************

	/**
	 * Constructor
	 */
	DAOCalendarEvents(AppDb appDb) {
		// Hands the base class the SQLite handle and the table description whose getName() and
		// getColumns() every SQL string below uses.
		super(appDb.getSqliteDb(), AppDb.TABLE_CALENDAREVENTS);
	}
	

	// ********************************************************************************
	// Methods - CRUD
	// ********************************************************************************

	public CalendarEvent getRecord(String eventkey) throws Exception {
	    // Finds one event by its eventkey text. executeOneQuerySQL turns the row into a
	    // CalendarEvent through getRecordFromResultSet.
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_CALENDAREVENTS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_CALENDAREVENTS.getName());
	    sb.append(" WHERE eventkey= ? ");
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
	    pstmt.setString(1, eventkey);
	    return (CalendarEvent) executeOneQuerySQL(pstmt);
	}

	/**
	 * Returns every row with no filter, so events whose deleted value is nonzero are included, and
	 * with no ORDER BY the sequence is not defined.
	 */
	@Override
	public Vector getRecord() throws Exception {
	    
	    // Prepare SQL String
	    StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    sb.append("SELECT ");
	    sb.append(AppDb.TABLE_CALENDAREVENTS.getColumns());
	    sb.append(" FROM  ").append(AppDb.TABLE_CALENDAREVENTS.getName());
	    
	    // Execute Query
	    DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());
		return executeQuerySQL(pstmt);
	}

	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		CalendarEvent calendarEvent = (CalendarEvent) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("INSERT INTO ").append(AppDb.TABLE_CALENDAREVENTS.getName());
		sb.append(" ( ").append(AppDb.TABLE_CALENDAREVENTS.getColumns()).append(" ) ");
		// Twenty-five values are bound by position, so they must follow the column order of
		// getColumns(): the sixteen text columns from color to title, then the eight integer
		// columns from deleted to progressivo, then modified. A new column means changing the
		// list, this count and all three binding blocks.
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,calendarEvent.getColor()); 
		pstmt.setString(2,calendarEvent.getCustom1());
		pstmt.setString(3,calendarEvent.getCustom2());
		pstmt.setString(4,calendarEvent.getCustom3());
		pstmt.setString(5,calendarEvent.getCustom4());
		pstmt.setString(6,calendarEvent.getCustom5());
		pstmt.setString(7,calendarEvent.getDescription());
		pstmt.setString(8,calendarEvent.getEndmillis());
		pstmt.setString(9,calendarEvent.getEventkey());
		// idi is written as text through getIdisString and read back with getString, so the column
		// is handled as a string throughout.
		pstmt.setString(10,calendarEvent.getIdisString());
		pstmt.setString(11,calendarEvent.getReckey());
		pstmt.setString(12,calendarEvent.getSourcereckey());
		pstmt.setString(13,calendarEvent.getSourcetabname());
		pstmt.setString(14,calendarEvent.getStartmillis());
		pstmt.setString(15,calendarEvent.getTabname());
		pstmt.setString(16,calendarEvent.getTitle());
		pstmt.setInt(17,calendarEvent.getDeleted());
		pstmt.setInt(18,calendarEvent.getFlag1());
		pstmt.setInt(19,calendarEvent.getFlag2());
		pstmt.setInt(20,calendarEvent.getFlag3());
		pstmt.setInt(21,calendarEvent.getIdd());
		pstmt.setInt(22,calendarEvent.getIdq());
		pstmt.setInt(23,calendarEvent.getIdri());
		pstmt.setInt(24,calendarEvent.getProgressivo());
		// SQLite has no boolean type, so true becomes 1 and false becomes 0.
		pstmt.setInt(25, (modified ? 1 : 0));

		// Execute Query
		int pk = executeUpdateSQL(pstmt);
		return pk;
	}

	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface  modelInterface, boolean modified)  throws Exception {
		CalendarEvent calendarEvent = (CalendarEvent) modelInterface;
		
		// The statement is taken from the base class, and executeMassiveInsertOrReplaceSQL runs it
		// without arguments, so the bindings below must stay identical in order to insertRecord.
		DAOStatement pstmt = getMassiveInsertOrReplaceStatement();
		
		// Set params
		pstmt.setString(1,calendarEvent.getColor()); 
		pstmt.setString(2,calendarEvent.getCustom1());
		pstmt.setString(3,calendarEvent.getCustom2());
		pstmt.setString(4,calendarEvent.getCustom3());
		pstmt.setString(5,calendarEvent.getCustom4());
		pstmt.setString(6,calendarEvent.getCustom5());
		pstmt.setString(7,calendarEvent.getDescription());
		pstmt.setString(8,calendarEvent.getEndmillis());
		pstmt.setString(9,calendarEvent.getEventkey());
		pstmt.setString(10,calendarEvent.getIdisString());
		pstmt.setString(11,calendarEvent.getReckey());
		pstmt.setString(12,calendarEvent.getSourcereckey());
		pstmt.setString(13,calendarEvent.getSourcetabname());
		pstmt.setString(14,calendarEvent.getStartmillis());
		pstmt.setString(15,calendarEvent.getTabname());
		pstmt.setString(16,calendarEvent.getTitle());
		pstmt.setInt(17,calendarEvent.getDeleted());
		pstmt.setInt(18,calendarEvent.getFlag1());
		pstmt.setInt(19,calendarEvent.getFlag2());
		pstmt.setInt(20,calendarEvent.getFlag3());
		pstmt.setInt(21,calendarEvent.getIdd());
		pstmt.setInt(22,calendarEvent.getIdq());
		pstmt.setInt(23,calendarEvent.getIdri());
		pstmt.setInt(24,calendarEvent.getProgressivo());
		pstmt.setInt(25, (modified ? 1 : 0));
		
		return executeMassiveInsertOrReplaceSQL();
	}

	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		CalendarEvent calendarEvent = (CalendarEvent) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("UPDATE ").append(AppDb.TABLE_CALENDAREVENTS.getName());
		sb.append(" SET ");
		// Every column except eventkey is set, including idd, idq and idri, so the key string is
		// the only field an update cannot change.
		sb.append(" color = ? ");
		sb.append(",custom1 = ? ");
		sb.append(",custom2 = ? ");
		sb.append(",custom3 = ? ");
		sb.append(",custom4 = ? ");
		sb.append(",custom5 = ? ");
		sb.append(",description = ? ");
		sb.append(",endmillis = ? ");
		sb.append(",idi = ? ");
		sb.append(",reckey = ? ");
		sb.append(",sourcereckey = ? ");
		sb.append(",sourcetabname = ? ");
		sb.append(",startmillis = ? ");
		sb.append(",tabname = ? ");
		sb.append(",title = ? ");
		sb.append(",deleted = ? ");
		sb.append(",flag1 = ? ");
		sb.append(",flag2 = ? ");
		sb.append(",flag3 = ? ");
		sb.append(",idd = ? ");
		sb.append(",idq = ? ");
		sb.append(",idri = ? ");
		sb.append(",progressivo = ? ");
		sb.append(",modified = ? ");
		sb.append(" WHERE ");
		sb.append(" eventkey = ? ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,calendarEvent.getColor()); 
		pstmt.setString(2,calendarEvent.getCustom1());
		pstmt.setString(3,calendarEvent.getCustom2());
		pstmt.setString(4,calendarEvent.getCustom3());
		pstmt.setString(5,calendarEvent.getCustom4());
		pstmt.setString(6,calendarEvent.getCustom5());
		pstmt.setString(7,calendarEvent.getDescription());
		pstmt.setString(8,calendarEvent.getEndmillis());
		// From here on each position is one lower than in insertRecord, because eventkey is out of
		// the SET list. idi is 9 here but 10 on insert, and modified ends at 24 instead of 25.
		pstmt.setString(9,calendarEvent.getIdisString());
		pstmt.setString(10,calendarEvent.getReckey());
		pstmt.setString(11,calendarEvent.getSourcereckey());
		pstmt.setString(12,calendarEvent.getSourcetabname());
		pstmt.setString(13,calendarEvent.getStartmillis());
		pstmt.setString(14,calendarEvent.getTabname());
		pstmt.setString(15,calendarEvent.getTitle());
		pstmt.setInt(16,  calendarEvent.getDeleted());
		pstmt.setInt(17,  calendarEvent.getFlag1());
		pstmt.setInt(18,  calendarEvent.getFlag2());
		pstmt.setInt(19,  calendarEvent.getFlag3());
		pstmt.setInt(20,  calendarEvent.getIdd());
		pstmt.setInt(21,  calendarEvent.getIdq());
		pstmt.setInt(22,  calendarEvent.getIdri());
		pstmt.setInt(23,  calendarEvent.getProgressivo());
		pstmt.setInt(24, (modified ? 1 : 0));
		// eventkey binds last, at 25, to fill the WHERE placeholder.
		pstmt.setString(25,calendarEvent.getEventkey()); 

		// Execute Query
		int rowEffected = executeUpdateSQL(pstmt);
		return rowEffected;
	}

	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {
		CalendarEvent calendarEvent = (CalendarEvent) modelInterface;

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("DELETE FROM ").append(AppDb.TABLE_CALENDAREVENTS.getName());
		// Only getEventkey is read, so any event object carrying the same key deletes the row.
		sb.append(" WHERE eventkey= ? ");
		DAOStatement pstmt = DAOStatement.prepareStatement(sb.toString());

		// Set params
		pstmt.setString(1,  calendarEvent.getEventkey());

		// Execute Query
		int rowEffected = executeUpdateSQL(pstmt);
		return rowEffected;
	}
	

	// ********************************************************************************
	// Protected Methods
	// ********************************************************************************
	
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_CALENDAREVENTS.getName());
		// With INSERT OR REPLACE, SQLite removes any row that clashes on a unique or primary-key
		// constraint before inserting. A bulk load of an event already stored therefore replaces
		// it instead of failing.
		sb.append(" (  ").append(AppDb.TABLE_CALENDAREVENTS.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sb;
	}
	
	/**
	 * The cast throws ClassCastException for any model that is not a CalendarEvent. The returned
	 * key is the same eventkey matched by the update and delete statements.
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface m) {
		return ((CalendarEvent)m).getEventkey();
	}

	
	// ********************************************************************************
	// Protected Methods - Override methods
	// ********************************************************************************

	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Columns are read by name, so the order of getColumns() does not matter. The constructor
		// arguments follow the same order as the first twenty-four insert bindings, and modified
		// is not read back.
		CalendarEvent m = new CalendarEvent(
				resultset.getString("color"),
				resultset.getString("custom1"),
				resultset.getString("custom2"),
				resultset.getString("custom3"),
				resultset.getString("custom4"),
				resultset.getString("custom5"),
				resultset.getString("description"),
				resultset.getString("endmillis"),
				resultset.getString("eventkey"),
				resultset.getString("idi"),
				resultset.getString("reckey"),
				resultset.getString("sourcereckey"),
				resultset.getString("sourcetabname"),
				resultset.getString("startmillis"),
				resultset.getString("tabname"),
				resultset.getString("title"),
				resultset.getInt("deleted"),
				resultset.getInt("flag1"),
				resultset.getInt("flag2"),
				resultset.getInt("flag3"),
				resultset.getInt("idd"),
				resultset.getInt("idq"),
				resultset.getInt("idri"),
				resultset.getInt("progressivo")
				);
		return m;
	}

}
