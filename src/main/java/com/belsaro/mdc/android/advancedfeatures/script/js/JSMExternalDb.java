package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSExternalDbDefinition;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSMExternalDb extends AJSM {

	public JSMExternalDb(final FrmMdcApp appContext, final JSMEventListener jsmEventListener) {
		super(appContext, jsmEventListener);
	}

	private SQLiteDatabase openDb(final String path, final boolean readOnly, final boolean createIfNecessary) {
		SQLiteDatabase db = null;
		try {
			// Refuse to open the internal database
			String internalDbName = AppDb.getInstance().getDatabaseName();
			if (path.toLowerCase().indexOf(internalDbName.toLowerCase()) >= 0)
				throw new Exception("Invalid database name, You can't open internal database.");

			// Open db...
			int flags = 0;
			if (readOnly)
				flags = flags | SQLiteDatabase.OPEN_READONLY;
			if (createIfNecessary)
				flags = flags | SQLiteDatabase.CREATE_IF_NECESSARY;
			db = SQLiteDatabase.openDatabase(path, null, flags);
		} catch (Exception ex) {
			printJsExceprion(getClass().getName(), "openDb(String path, boolean readOnly, boolean createIfNecessary)", ex);
			Logger.e(ex);
		}
		return db;
	}

	@JavascriptInterface
	public String getDbDefinition(String path, boolean readOnly, boolean createIfNecessary) {
		JSExternalDbDefinition jsExternalDbDefinition = new JSExternalDbDefinition(false, "", false, false);
		try {
			// If != null => db exists and can be opened!!!
			SQLiteDatabase db = openDb(path, readOnly, createIfNecessary);
			if (db != null) {
				db.close();
				jsExternalDbDefinition = new JSExternalDbDefinition(true, path, readOnly, createIfNecessary);
			}
		} catch (Exception ex) {
			printJsExceprion(getClass().getName(), "getDbDefinition(String path, boolean readOnly, boolean createIfNecessary)", ex);
			Logger.e(ex);
		}
		// Convert response in json
		String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(jsExternalDbDefinition);
		return jsonString;
	}

	@JavascriptInterface
	public String select(String jsExternalDbDefinitionStr, String selectQuery) {

		// The result to be returned is array of json object
		JSONArray resultSet = new JSONArray();

		Cursor cursor = null; // Cursor methods to be closed!!!!
		SQLiteDatabase db = null; // database to be closed!!!!
		try {
			// Convert ....
			JSExternalDbDefinition jsExternalDbDefinition = new GsonBuilder().setPrettyPrinting().create().fromJson(jsExternalDbDefinitionStr, JSExternalDbDefinition.class);

			// Open DB....
			db = openDb(jsExternalDbDefinition.getPath(), jsExternalDbDefinition.isReadOnly(), jsExternalDbDefinition.isCreateIfNecessary());

			if (db != null) {

				// Db is open. Now execute the given sql.....
				cursor = db.rawQuery(selectQuery, null);

				cursor.moveToFirst();
				// Cicle on each record (row)
				while (cursor.isAfterLast() == false) {

					// Set number of columns
					int numColumns = cursor.getColumnCount();
					// Create a new json object related to a new record
					JSONObject rowObject = new JSONObject();
					// Cicle on each column (filed)
					for (int i = 0; i < numColumns; i++) {
						if (cursor.getColumnName(i) != null) {
							try {
								// Get column value...
								if (cursor.getString(i) != null) {
									// Add the detected column to json object
									rowObject.put(cursor.getColumnName(i), cursor.getString(i));
								} else {
									rowObject.put(cursor.getColumnName(i), "");
								}
							} catch (Exception e) {
								// Just log it. Please use logcat
								e.printStackTrace();
							}
						}
					}
					// Add the new row object to the result set
					resultSet.put(rowObject);

					cursor.moveToNext();
				}

				// Close cursor
				cursor.close();
			}

		} catch (Exception ex) {
			printJsExceprion(getClass().getName(), "select(String jsonJSExternalDbDefinition, String selectQuery)", ex);
			Logger.e(ex);
		}
		try {
			cursor.close();
		} catch (Exception ex) {
		}
		try {
			db.close();
		} catch (Exception ex) {
		}
		return resultSet.toString();
	}

	@JavascriptInterface
	public boolean execSQL(String jsExternalDbDefinitionStr, String sql) {
		boolean status = false;
		SQLiteDatabase db = null;
		try {
			JSExternalDbDefinition jsExternalDbDefinition = new GsonBuilder().setPrettyPrinting().create().fromJson(jsExternalDbDefinitionStr, JSExternalDbDefinition.class);
			db = openDb(jsExternalDbDefinition.getPath(), jsExternalDbDefinition.isReadOnly(), jsExternalDbDefinition.isCreateIfNecessary());
			if (db != null) {
				// Execution of generic sql
				db.execSQL(sql);
				status = true;
			}
		} catch (Exception ex) {
			printJsExceprion(getClass().getName(), "execSQL(String jsonJSExternalDbDefinition, String sql)", ex);
			Logger.e(ex);
		}
		try {
			db.close();
		} catch (Exception ex) {
		}
		return status;
	}

	public static final String getName() {
		return "JSMExternalDb";
	}

}
