/*
 * Stores script key/value strings in the param table under two kinds of category. Global values
 * use "JS_GLOBAL_VAR". Local values use "JS_LOCAL_VAR_" plus the current idgr from
 * AppDataCollection, so each idgr has its own set. Getters return the stored value after
 * StringUtils.trim, or "" when the name is missing or the lookup throws. The static clear methods
 * delete a whole category, and their errors are only logged.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ParamTable;

public class JSMCache extends AJSM {

	private final static String PARAM_CATEGORY_GLOBAL_VAR = "JS_GLOBAL_VAR";
	private final static String PARAM_CATEGORY_LOCAL_VAR = "JS_LOCAL_VAR";

	public JSMCache(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);
	}

	/**
	 * Builds a module with no activity or listener: resource and context lookups then return null
	 * and fired events are dropped. The static clear methods do not need an instance at all.
	 */
	public JSMCache() {
		super(null, null);
	}

	public static void clearLocalCache(int pIdgr) {
		try {
			// For idgr 7 this gives "JS_LOCAL_VAR_7". It must match the category built in setValue
			// and getValue, or the clear will miss the values.
			String category = PARAM_CATEGORY_LOCAL_VAR + "_" + pIdgr;
			AppDb.getInstance().getDAOFactory().getDAOParamTable().deleteRecord(category);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	public static void clearGlobalCache() {
		try {
			AppDb.getInstance().getDAOFactory().getDAOParamTable().deleteRecord(PARAM_CATEGORY_GLOBAL_VAR);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@JavascriptInterface
	public void setGlobalValue(String pName, String pValue) {
		try {
			ParamTable param = new ParamTable();
			param.setParamcategory(PARAM_CATEGORY_GLOBAL_VAR);
			param.setParamname(pName);
			param.setParamvalue(pValue);
			AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord(param, true);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "setGlobalValue(String name, String value)", e);
			Logger.e(e);
		}
	}

	@JavascriptInterface
	public String getGlobalValue(String pName) {
		// Starting at "" means a failed lookup also returns "", so a script cannot tell a missing
		// value from an error.
		String paramValue = "";
		try {
			ParamTable param = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord(PARAM_CATEGORY_GLOBAL_VAR, pName);
			if(param != null) {
				// The value is stored as given by the setters and goes through StringUtils.trim
				// only here, on read.
				paramValue = StringUtils.trim(param.getParamvalue());
			} else {
				paramValue = "";
			}
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getGlobalValue(String name)", e);
			Logger.e(e);
		}
		return paramValue;
	}

	@JavascriptInterface
	public void setValue(String pName, String pValue) {
		try {
			// The category depends on the idgr current at call time. A value set under one idgr is
			// not visible to getValue under another.
			int idgr = AppDataCollection.getInstance().getCurrentIdgr();
			String category = PARAM_CATEGORY_LOCAL_VAR + "_" + idgr;
			ParamTable param = new ParamTable();
			param.setParamcategory(category);
			param.setParamname(pName);
			param.setParamvalue(pValue);
			AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord(param, true);
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "setValue(String name, String value)", e);
			Logger.e(e);
		}
	}

	@JavascriptInterface
	public String getValue(String pName) {
		String paramValue = "";
		try {
			int idgr = AppDataCollection.getInstance().getCurrentIdgr();
			String category = PARAM_CATEGORY_LOCAL_VAR + "_" + idgr;
			ParamTable param = AppDb.getInstance().getDAOFactory().getDAOParamTable().getRecord(category, pName);
			if(param != null) {
				paramValue = StringUtils.trim(param.getParamvalue());
			} else {
				paramValue = "";
			}
		} catch (Exception e) {
			printJsExceprion(getClass().getName(), "getValue(String name)", e);
			Logger.e(e);
		}
		return paramValue;
	}

	public final static String getName() {
		return "JSMCache";
	}
}
