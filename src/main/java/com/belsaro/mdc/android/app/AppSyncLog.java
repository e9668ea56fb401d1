/*
 * Keeps a history of sync outcomes in an app-private text file, one LogSync record per line.
 * addSyncLog appends a record's toString() form, getLogs reads the file back into LogSync objects
 * with the newest first, and getHtmlLogLines turns that list into HTML fragments for display.
 * Reading also enforces the size limit: once the file holds MAX_LOG_COUNT lines or more, it is
 * deleted.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Vector;

public class AppSyncLog {

	/*******************************************
	 * Statics
	 *******************************************/
	private final static String LOG_SYNC_FILENAME = "mdclogsync.log"; // The 'LogSync' file name
	/**
	 * Checked in getLogs with >=, so reading a file of 2000 lines returns all 2000 and deletes the
	 * file; writing alone never trims it.
	 */
	private final static int MAX_LOG_COUNT = 2000; // The max log count
	
	/*******************************************
	 * Components
	 *******************************************/
	private static AppSyncLog me = null;
	
	/*******************************************
	 * Constructor & Initialization
	 *******************************************/
	private AppSyncLog() {
		_init(true);
	}
	
	private void _init(boolean created) {		
		Logger.d("LogSyncUtil - " + (created ? "Created" : "Initialized") + " succesfuly.");
	}
	
	public static AppSyncLog getInstance() {
		if (me == null) {
			me = new AppSyncLog();
		}
		return me;
	}
	
	/*******************************************
	 * Base methods
	 *******************************************/
	
	/**
	 * Add a sync log
	 * 
	 * @param logSync the sync log
	 */
	public void addSyncLog(LogSync logSync) {
		// LogSync is an inner, non-static class, so callers build one through an AppSyncLog
		// instance, e.g. getInstance().new LogSync(true, "ok", "").
		writeLog(logSync.toString());
	}
	
	/**
	 * Return all logs as HTML lines **to reverse order**
	 * 
	 * @return sorted sync logs to reverse order
	 */
	public Vector<String> getHtmlLogLines() {
		Vector<String> lines = new Vector<String>();
		Vector<LogSync> logs = getLogs();
		
		// Order is taken unchanged from getLogs, so the first HTML line is the newest record.
		for (int i = 0, size = logs.size(); i < size; i++) {
			LogSync item = logs.get(i);
			lines.add(item.toHtmlString());
		}
		
		return lines;
	}
	
	/**
	 * Return all logs **to reverse order**
	 * 
	 * @return sorted sync logs to reverse order
	 */
	public Vector<LogSync> getLogs() {
		Vector<LogSync> logs = new Vector<LogSync>();
		
		FileInputStream fis = null;
		BufferedReader rd = null;
		String str = "";
		
		try {
			fis = App.getInstance().openFileInput(LOG_SYNC_FILENAME);
			rd = new BufferedReader(new InputStreamReader(fis));
			
			while( (str = rd.readLine()) != null) {
				LogSync item = new LogSync(str);
				// Inserting at index 0 reverses file order: lines A, B, C are returned as C, B, A.
				logs.insertElementAt(item, 0);
			}

		} catch (Exception e) {
			Logger.e(e);
		} finally {
			
			try { 
				// If openFileInput threw, rd is still null and rd.close() throws into the empty
				// catch.
				rd.close();
				fis.close();
			} catch (Exception e2) {	}
			
		}

		// Clear the log if exceeded limit
		if (logs.size() >= MAX_LOG_COUNT) {
			// The file is deleted but the records already read are still returned, so the caller
			// sees the full list one last time.
			clear();
		}
		
		return logs;
		
	}
	
	/**
	 * Clear all sync logs. 
	 */
	public void clear() {
		try {
			App.getInstance().deleteFile(LOG_SYNC_FILENAME);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	/*******************************************
	 * Supports methods
	 *******************************************/
	private void writeLog(String logLine) {
					
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try {
			// MODE_APPEND keeps earlier records; the newline that ends each line comes from
			// LogSync.toString(), not from this method.
			fos = App.getInstance().openFileOutput(LOG_SYNC_FILENAME, Context.MODE_APPEND);
			osw = new OutputStreamWriter(fos);
			
			osw.write(logLine);
			osw.flush();

		} catch (Exception e) {
			Logger.e(e);
		} finally {
			
			try { 
				osw.close();
				fos.close();
			} catch (Exception e2) {	}
			
		}
	}
	
	/*******************************************
	 * Inner classes
	 *******************************************/
	public class LogSync {
		
		/* Delimiter */
		private static final String FIELD_DELIMITER = "||";
		
		/* Attributes */
		private Date dateTime;
		private boolean syncDone;
		private String message;
		private String error;
		private String sDateTime;
		
		/**
		 * Instantiates a new log sync.
		 *
		 * @param syncDone
		 * @param message
		 * @param error
		 */
		public LogSync(boolean syncDone, String message, String error) {
			super();
			this.dateTime = new Date();
			this.syncDone = syncDone;
			this.message = message;
			this.error = error;
		}
		
		public LogSync(String logLine) { 
			StringTokenizerUtils st = new StringTokenizerUtils(logLine, FIELD_DELIMITER);
			
			sDateTime = st.getString(1);
			// The second field is "1" or "0" as written by toString(); any value above zero reads
			// as done.
			syncDone = (NumberUtils.convertStringToInteger(st.getString(2)) > 0) ? true : false;
			message = st.getString(3);
			error = st.getString(4);
			
		}
		
		public String getStringDateTime() {
			return sDateTime;
		}
		
		public boolean isSyncDone() {
			return syncDone;
		}
		
		public String getMessage() {
			return message;
		}
		
		public String getError() {
			return error;
		}
			
		@Override
		public String toString() {
			String ret = "";
			
			// Produces date, a space, time, then the flag, message and error separated by "||",
			// ending in a newline, e.g. LogSync(false, "msg", "err") writes the date and time
			// followed by "||0||msg||err".
			ret  = AppDateTime.convertDateToString(dateTime, 2);
			ret += " " + AppDateTime.convertTimeToString(dateTime, 20);
			ret += FIELD_DELIMITER;
			ret += (syncDone ? "1" : "0") + FIELD_DELIMITER;
			ret += message + FIELD_DELIMITER;
			ret += error + "\n";
			
			return ret;
		}

		public String toHtmlString() {
			String fontColor = "black";
			// Records whose sync did not complete are shown in red, completed ones in black.
			if (!isSyncDone()) { 
				fontColor = "red";
			}

			String htmlLine = "<font color=\"" + fontColor + "\">";
			htmlLine += "<b>" + sDateTime + "</b>";
			htmlLine += "&nbsp;" + message;
			htmlLine += "&nbsp;" + error;
			htmlLine += "</font><br/><br/>";
			
			return htmlLine;
			
		}
	
	}
	
}
