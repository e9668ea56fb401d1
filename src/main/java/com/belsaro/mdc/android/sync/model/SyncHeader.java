/*
 * Builds the identification header sent with a sync command. At construction it captures the
 * command, area, app and OS version, protocol number, device id and locale. It then renders them
 * either as a dash-separated string or as JSON, depending on the chosen format.
 */
package com.belsaro.mdc.android.sync.model;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.log.Logger;

import java.io.Serializable;
import java.util.Locale;

public class SyncHeader implements Serializable  {

	// Dettaglio degli enumerator
	public static enum HeaderFormat { 
		NORMAL,
		JSON
	}
	
	/**
	 * Prefix that marks the protocol number inside the NORMAL header, giving SYV:3.
	 */
	private static final String SYNC_PROTOCOL_VERSION_PREFIX = "SYV:";
	private static final int SYNC_PROTOCOL_VERSION = 3;

	private String command;
    private String appversion;
    private int protocolversion;
    private String area;
    private boolean debugsync;
    private String deviceId;
    private String lang;

    /**
     * As a non-static field it is serialized by Gson, as mHeaderFormat is, so both appear in the
     * JSON header.
     */
    private final boolean DEBUG_SYNC = false;

    private HeaderFormat mHeaderFormat;


	public SyncHeader(Context context, String command, String area, HeaderFormat headerFormat) {
		this.command = command;
        this.mHeaderFormat = headerFormat;

		this.appversion = getAppVersion(); // App.version del device								
		this.protocolversion = SYNC_PROTOCOL_VERSION; // Release del protocollo con il server in modo da controllare lato BE 
		this.area = area;
		this.debugsync = DEBUG_SYNC;
		this.deviceId = App.getInstance().getDeviceId_2(); // Identificativo del dispositivo
		this.lang = getLangHelper(context); // lingua_paese del dispositivo
	}
	
	private String normalizeValue(String v) {
		String esito = v;
		esito = StringUtils.replace(esito, "-", "_");
		return esito;
	}
	
	/**
	 * Combines the app version string with the Android release and the device model, which is cut
	 * so it never exceeds 30 characters.
	 */
	private String getAppVersion() {
		String modelNameString = StringUtils.trim(android.os.Build.MODEL);
        if(modelNameString.length() > 30){
        	modelNameString = modelNameString.substring(0, 30);
        }
        String versionStr = App.getInstance().getVersionStr()+
        		" [Android '"+Build.VERSION.RELEASE+"',Device '"+modelNameString+"']";
        return versionStr;
	}
	
	private String getLangHelper(Context context) {
		String esito = "";
		try {
			Locale locale = context.getResources().getConfiguration().locale;
			String lang = locale.getLanguage();
			String country = locale.getCountry();
			// Yields language_country, such as it_IT. An empty country leaves a trailing
			// underscore, and any failure leaves an empty string.
			esito = lang+"_"+country;
		} catch (Exception e) {
			Logger.e(e);
		}
		return esito;
	}
	
	  //---- Methods

    public String getCommand() {
		return command;
	}


	public String getAppversion() {
		return appversion;
	}


	public int getProtocolversion() {
		return protocolversion;
	}

	public String getArea() {
		return area;
	}


	public boolean isDebugsync() {
		return debugsync;
	}


	public String getDeviceId() {
		return deviceId;
	}


	public String getLang() {
		return lang;
	}

	public String toJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

	public String getFormattedHeader() {
        // Stays empty when mHeaderFormat is null, since neither branch matches.
        String esito = "";
        if (mHeaderFormat == HeaderFormat.NORMAL) {
            // Fields are joined with '-', so dashes in the app version are first turned into
            // underscores. The other fields are not normalized and can still contain dashes.
            esito = getCommand() +"-"+
                    normalizeValue(getAppversion())+"-"+
                    SYNC_PROTOCOL_VERSION_PREFIX+getProtocolversion()+"-"+
                    getArea()+"-"+
                    isDebugsync()+"-"+
                    getDeviceId()+"-"+
                    getLang();
        } else if (mHeaderFormat == HeaderFormat.JSON){
            esito = toJson(); // GSON oggetto -> json
        }
        Logger.d("SyncHeader : "+esito);
        return esito;
    }
}
