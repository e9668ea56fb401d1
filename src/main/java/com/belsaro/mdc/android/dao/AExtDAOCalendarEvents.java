package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class AExtDAOCalendarEvents extends DAOCalendarEvents {

	AExtDAOCalendarEvents(AppDb appDb) {
		super(appDb);
	}
	
	
	//--------------------------------------------------------------------------------------------------------------
	//			A P P   C U S T O M   M E T H O D S
	//--------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Get all the records of a given day
	 * @param dateYYYYMMDD e.g. 20141231
	 */
	public Vector getRecordOfDay(String dateYYYYMMDD) throws Exception {
		DAOStatement st = null;

		// Calculate range of Millis for the selected day
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// The day starts at local midnight of dateYYYYMMDD in the default time zone. The parser is
		// lenient, so 20141232 rolls over to 20150101, and unparsable text throws ParseException.
		Calendar calS = Calendar.getInstance();
		calS.setTime(fmt.parse(dateYYYYMMDD));
		Calendar calE = Calendar.getInstance();
		calE.setTimeInMillis(calS.getTimeInMillis());
		// Adding one calendar day, not 86400000 ms, keeps the end at the next local midnight on 23
		// or 25 hour daylight-saving days.
		calE.add(Calendar.DATE, 1);
		
		// Matches every non-deleted event that overlaps the day, not only those starting in it.
		// Both bounds are inclusive, so an event starting exactly at the next midnight is
		// included.
		st = DAOStatement.prepareStatement("SELECT "+
				AppDb.TABLE_CALENDAREVENTS.getColumns()+
				" FROM  "   + AppDb.TABLE_CALENDAREVENTS.getName()+
				" WHERE (startmillis <= ?) AND (endmillis >= ?) AND deleted= ? ");
		st.setString(1, Long.toString(calE.getTimeInMillis()));
		st.setString(2, Long.toString(calS.getTimeInMillis()));
		st.setInt(3, 0);
		return executeQuerySQL(st);
	}
	
	
	public Vector getRecordOfDay(String dateYYYYMMDD, int idq, int idd) throws Exception {
		DAOStatement st = null;

		// Calculate range of Millis for the selected day
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// Uses the same day range and overlap rule as getRecordOfDay(String), further filtered by
		// idq and idd.
		Calendar startDay = Calendar.getInstance();
		startDay.setTime(fmt.parse(dateYYYYMMDD));
		Calendar endDay = Calendar.getInstance();
		endDay.setTimeInMillis(startDay.getTimeInMillis());
		endDay.add(Calendar.DATE, 1);
		
		st = DAOStatement.prepareStatement("SELECT "+
				AppDb.TABLE_CALENDAREVENTS.getColumns()+
				" FROM  "   + AppDb.TABLE_CALENDAREVENTS.getName()+
				" WHERE (startmillis <= ?) AND (endmillis >= ?) AND idq = ? AND idd = ? AND deleted = ? ");
		st.setString(1, Long.toString(endDay.getTimeInMillis()));
		st.setString(2, Long.toString(startDay.getTimeInMillis()));
		st.setInt(3, idq);
		st.setInt(4, idd);
		st.setInt(5, 0);
		return executeQuerySQL(st);
	}

	
	/**
	 * Set all the records 'modified' as given value
	 */
	public int setAllModified(int newValue) throws Exception {
		// With no WHERE clause, every row, deleted or not, gets the value. Returns the number of
		// rows updated.
		DAOStatement st = DAOStatement.prepareStatement("UPDATE "+AppDb.TABLE_CALENDAREVENTS.getName()+
						" SET modified = ? ");
		st.setInt(1, newValue);
		return executeUpdateSQL(st);
	}
	

}
