package com.belsaro.mdc.android.advancedfeatures.script.model;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects an intent name, extras and flags. The name stays null until setIntentName is called.
 */
public class JSBroadcastSpecs extends AJSModel {

	
	private String intentName;
	/**
	 * Hashtable rejects null keys and values, so addIntentExtra throws NullPointerException if
	 * either is null.
	 */
	private Hashtable<String, Object> intentExtras = new Hashtable<String, Object>();
	private Vector<Integer> intentFlags = new Vector<Integer>();


	/**
	 * @return the intentName
	 */
	public String getIntentName() {
		return intentName;
	}


	/**
	 * @return the intentExtras
	 */
	public Hashtable<String, Object> getIntentExtras() {
		// Returns the live table, not a copy, so callers can change the stored extras directly.
		return intentExtras;
	}


	/**
	 * @return the intentFlags
	 */
	public Vector<Integer> getIntentFlags() {
		return intentFlags;
	}

	
	/**
	 * 
	 * @param intentName	the value to set
	 */
	public void setIntentName(String intentName) {
		this.intentName = intentName;
	}

	
	/**
	 * 
	 * @param extraKey		the key of the extra to add and set
	 * @param extraValue	the value of the extra added
	 */
	public void addIntentExtra(String extraKey, Object extraValue) {
		// A repeated key replaces the earlier value.
		intentExtras.put(extraKey, extraValue);
	}

	
	/**
	 * 
	 * @param flag			the new flag to add
	 */
	public void addIntentFlag(int flag) {
		// Duplicates are kept: adding the same flag twice stores it twice.
		intentFlags.add(flag);
	}

	
	

	@Override
	public String getScript() {
		return "";
	}

	
	
}
