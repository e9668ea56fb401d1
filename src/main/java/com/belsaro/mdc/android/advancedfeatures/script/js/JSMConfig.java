/*
 * Lets page JavaScript store the sync and login types in the app params, and read the logged-in
 * user as pretty-printed JSON.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSUser;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;

public class JSMConfig extends AJSM implements AppParams.ParamsKeys {

	public JSMConfig(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);
	}

	@JavascriptInterface
	public void setSyncType(int type) {
		AppParams.getInstance().setValue("synctype", type);
	}

	@JavascriptInterface
	public void setLoginType(int type) {
		AppParams.getInstance().setValue("logintype", type);
	}

	/**
	 * Builds a JSUser from the login user params, the app language from AppLang, and the language
	 * and country of the device locale. The locale lookup is wrapped separately, so if it fails,
	 * lang and country stay "" and the JSON is still returned.
	 */
	@JavascriptInterface
	public String getLoggedUser() {
		AppLogin.UserParams params = AppLogin.getInstance().getUserParams();
		
		String username = params.getUser();
		String userid   = params.getUserId();
		String name 	= params.getName();
		String surname  = params.getSurname();
		String email	= params.getEmail();
		String mdclang  = AppLang.getInstance().getLang();
		String lang		= "";
		String country	= "";
		try {
			Configuration config		= App.getInstance().getResources().getConfiguration();
			lang	= config.locale.getLanguage();
			country	= config.locale.getCountry();
		} catch (Exception e) {
			Logger.e(e);
		}
		
		JSUser jsUserDtl = new JSUser(username, userid, name, surname, email, mdclang, lang, country);
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonUserDtl = gson.toJson(jsUserDtl);

		return jsonUserDtl;
	}

	public final static String getName() {
		return "JSMConfig";
	}
}
