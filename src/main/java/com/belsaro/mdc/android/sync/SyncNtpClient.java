/*
 * Asks a server for its current date and time over HTTP and turns the reply into a Date. The
 * constructor derives the endpoint once from a sync URL. getDateTime then opens a POST connection,
 * writes a fixed key, reads one string back and parses it. Each stage runs only if the one before
 * it succeeded, and every failure is logged and ends in a null result rather than an exception.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class SyncNtpClient implements AppParams.ParamsKeys {
	private final static boolean DEBUG = false; 
	private final static String KEY = "NTP_KEY_PLACEHOLDER";
	
	/**
	 * Endpoint derived in the constructor and reused by every getDateTime call.
	 */
	private String mdcNtpSyncUrl;
	
	/**
	 * Costruttore da specifico url
	 */
	public SyncNtpClient(String url) {
		// Sostituzione di '--' con '='
		String baseUrl = StringUtils.replace(url, "--","=");
		// Eventuali parametri GET
		int pos = baseUrl.indexOf("?");
		// Index 0 counts as no query part, so a URL that begins with '?' falls back to ';'. When
		// neither character is found, pos stays -1 and 'ntp' is appended.
		if (pos <= 0)
			pos = baseUrl.indexOf(";");
		StringBuffer urlTMP = new StringBuffer();
		urlTMP.append(baseUrl);
		if (pos >= 0) {
			// 'ntp' goes in front of the parameters: app/?a--1 first becomes app/?a=1 and then
			// app/ntp?a=1.
			urlTMP.insert(pos, "ntp");
		} else {
			urlTMP.append("ntp");
		}
		this.mdcNtpSyncUrl = urlTMP.toString();
		Logger.d("Conn url = "+mdcNtpSyncUrl);
	}
	
	/**
	 * Closes while swallowing any exception, so cleanup can never abort the caller.
	 */
	private void silentClose(Closeable s) {
		try { s.close(); } catch (Exception e) {}
	}
	
	/**
	 * Null arguments are skipped, so this can be called whichever stage failed.
	 */
	private void closeAndFreeHttpConnection(HttpURLConnection httpConn, DataInputStream dIs, DataOutputStream dOs) {
		if (dIs != null)
			silentClose(dIs);
		if (dOs != null)
			silentClose(dOs);
		if (httpConn != null) {
			try { httpConn.disconnect(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Recupera data e ora dal server
	 */
	public Date getDateTime() {		
		String dateStr = "";
		Date esito = null;
		HttpURLConnection httpConn = null;

		// 1. Apertura connessione
		boolean connFlag = false;
		try {
			// 0. Recupero dei valori di configurazione
			final int httpConnTimeout = AppParams.getInstance().getIntValue("ntpconnectiontimeoutms");
			// Both timeouts are read from the app params on every call, so a changed setting
			// applies to the next request.
			final int httpReadTimeout = AppParams.getInstance().getIntValue("ntpreadtimeoutms");
			URL url = new URL(mdcNtpSyncUrl);
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setConnectTimeout(httpConnTimeout);
			httpConn.setReadTimeout(httpReadTimeout);
			httpConn.setRequestMethod("POST");
			String httpUserAgent = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
			String keepAlive = "stop";
			httpConn.setRequestProperty("User-Agent", httpUserAgent);
			httpConn.setRequestProperty("Connection", keepAlive);
			connFlag = true;
		} catch (Exception e) {
			Logger.e(e);
		}
		
		// 2. Invio contenuto
		boolean sendFlag = false;
		DataOutputStream dOs = null;
		if (connFlag) {
			try {
				 dOs = new DataOutputStream(httpConn.getOutputStream());
				 // writeUTF sends a two-byte length and then modified UTF-8 bytes, the same format
				 // readUTF expects for the reply below.
				 dOs.writeUTF(KEY);
				 silentClose(dOs);
				 int responseCode = httpConn.getResponseCode();
				 // Only HTTP 200 lets step 3 read a reply. Any other code leaves dateStr empty and
				 // the result null.
				 sendFlag = (responseCode == HttpURLConnection.HTTP_OK);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		// 3. Leggo il risultato della chiamata
		DataInputStream dIs = null;
		if (sendFlag) {
			try {
				dIs = new DataInputStream(httpConn.getInputStream());
				dateStr = dIs.readUTF();
				silentClose(dIs);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		// 4. Chiudo la connessione
		closeAndFreeHttpConnection(httpConn, dIs, dOs);
		
		// 5 Analisi dell'esito
		if (dateStr != null && dateStr.length() == 14) {
			// A 14-character reply is split into a yyyyMMdd part and an HHmmss part. Any other
			// length, including the empty default, yields null.
			String dateStrSub = dateStr.substring(0, 8);
			String timeStrSub = dateStr.substring(8);
			esito = AppDateTime.convertStringToDate(dateStrSub, AppDateTime.DATETYPE_YYYYMMDD, null);
			// Time parsing runs only on a valid day and takes that Date as its base.
			if (esito != null)
				esito = AppDateTime.convertStringToTime(timeStrSub, AppDateTime.TIMETYPE_HHMMSS, esito, null);
		}
		return esito;
	}
}
