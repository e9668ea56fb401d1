/*
 * Stores action events as ActionLog records. addActionLog stamps the current time in milliseconds,
 * copies the given values into numbered slots and posts the record to an MdcHandler. The handler's
 * handleMessage inserts the record through the DAO later, so the caller does not wait on the
 * database. A failed insert is only printed.
 */
package com.belsaro.mdc.android.app;

import android.os.Message;

import com.belsaro.mdc.android.model.ActionLog;
import com.belsaro.mdc.android.os.MdcHandler;

public class AppActionLog {

	public enum Action {
		LOCATION_PROVIDERS_CHANGED, REQUEST_PERMISSION
	}

	private static AppActionLog me = null;
		
	private MdcHandler mInserRecordHandler = null;
	
	private AppActionLog() {
		
		mInserRecordHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					ActionLog actionLog = (ActionLog)msg.obj;
					AppDb.getInstance().getDAOFactory().getDAOActionLog().insertRecord(actionLog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	public static AppActionLog getInstance() {
		if(me==null) me = new AppActionLog();
		return me;
	}
		
	public void addActionLog(Action action, String[] values) {
		try {
			String actionString = getActionString(action);
			String timestamp = String.valueOf(System.currentTimeMillis());
			ActionLog actionLog = new ActionLog(actionString, timestamp);
			if(values != null) {
				int index = 0;
				for (String value : values) {
					index++;
					// Slots run from 1 to 10 and later values are dropped, so 12 values fill slots
					// 1 to 10. A null array gives a record with no values.
					if(index>10) break;
					actionLog.setVal(index, value);
				}
			}
			
			Message m = mInserRecordHandler.obtainMessage();
			m.obj = actionLog;
			mInserRecordHandler.sendMessage(m);
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getActionString(Action action) {
		String type = "";
		
		switch (action) {
		case LOCATION_PROVIDERS_CHANGED:
			type = "LOCATION_PROVIDERS_CHANGED";
			break;
		case REQUEST_PERMISSION:
			type = "REQUEST_PERMISSION";
			break;
		}
		
		return type;
	}
}
