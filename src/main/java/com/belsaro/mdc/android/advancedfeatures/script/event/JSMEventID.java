/*
 * Holds the integer event ids, grouped by range: UI ids in the 1000s, data-collection ids in the
 * 2000s, location in the 3000s, utility in the 4000s and intent at 5000.
 * JSMEventListener.onJSMEvent takes the id as a plain int, so handlers can only tell events apart
 * by value. Each id must therefore stay unique across every group.
 */
package com.belsaro.mdc.android.advancedfeatures.script.event;

public final class JSMEventID {

	// MDC EVENT ID
	public static final int	EVENT_ID_JSMDC_ABORT_COLLECTION						= 2000;
	/**
	 * Data-collection ids step by ten from 2000, so a new id in this group fits between existing
	 * ones without renumbering.
	 */
	public static final int	EVENT_ID_JSMDC_SET_TITLE							= 2010;

	// UI EVENT ID
	public static final int	EVENT_ID_JSMUI_SHOW_TOAST 							= 1000;
	public static final int	EVENT_ID_JSMUI_SHOW_MESSAGE 						= 1010;
	public static final int	EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK 				= 1020;
	public static final int	EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK_TIMEOUT 		= 1030;
	public static final int	EVENT_ID_JSMUI_HIDE_JSPANEL 						= 1070;
	/**
	 * Declared out of numeric order: 1050 comes after 1070 here. Check a new id against every
	 * constant, not just the one declared above it.
	 */
	public static final int	EVENT_ID_JSMUI_SHOW_JSPANEL 						= 1050;
	public static final int	EVENT_ID_JSMUI_SHOW_JSPANEL_PERC					= 1060;
	public static final int	EVENT_ID_JSMUI_SELECT_ALL_CHECKBOX 					= 1090;
	public static final int	EVENT_ID_JSMUI_WRITE_JSPANEL 						= 1080;
	public static final int	EVENT_ID_JSMUI_UNSELECT_ALL_CHECKBOX_OR_RADIOBUTTON	= 1100;
	public static final int	EVENT_ID_JSMUI_SELECT_CHECKBOX_OR_RADIOBUTTON 		= 1110;
	public static final int	EVENT_ID_JSMUI_UNSELECT_CHECKBOX_OR_RADIOBUTTON 	= 1120;
	public static final int	EVENT_ID_JSMUI_SHOW_APP 							= 1130;
	public static final int	EVENT_ID_JSMUI_SHOW_TG_DETAIL 						= 1140;
	public static final int	EVENT_ID_JSMUI_REFRESH 								= 1150;
	public static final int	EVENT_ID_JSMUI_NEXT 								= 1160;
	public static final int	EVENT_ID_JSMUI_PREV 								= 1170;
	public static final int	EVENT_ID_JSMUI_UPDATE_BADGE_COUNTER 				= 1180;
	public static final int	EVENT_ID_JSMUI_CAPTURE_CAMERA_BARCODE 				= 1190;
	/**
	 * 1195 sits between 1190 and 1200, so the gap of ten is not kept throughout. The next free
	 * slot in the UI group is therefore not always a multiple of ten.
	 */
	public static final int	EVENT_ID_JSMUI_CLOSE_CAPTURE_CAMERA_BARCODE 		= 1195;
	public static final int	EVENT_ID_JSMUI_RESTORE_SCROLL_POSITION 				= 1200;
	public static final int	EVENT_ID_JSMUI_LOGOUT 								= 1210;
	public static final int	EVENT_ID_JSMUI_SHOW_FORM_AS_DIALOG 					= 1220;
	public static final int	EVENT_ID_JSMUI_SHARE_CONTENT 						= 1230;
	public static final int	EVENT_ID_JSMUI_OPEN_CONTENT 						= 1240;

	// UTIL EVENT ID
	public static final int	EVENT_ID_JSMUTIL_START_SYNC 						= 4000;
	/**
	 * Utility ids also step by ten.
	 */
	public static final int EVENT_ID_JSMUTIL_FIRE_HTML_PANEL_EVENT				= 4010;
	
	// LOCATION
	public static final int	EVENT_ID_JSMLOCATION_ON_LOCATION 					= 3000;
	public static final int EVENT_ID_JSMLOCATION_ON_TIMEOUT						= 3010;
	/**
	 * Location ids run 3000, 3010, 3020.
	 */
	public static final int EVENT_ID_JSMLOCATION_SHOW_DEVICE_LOCATION_SETTINGS	= 3020;
	
	// INTENT
	public static final int EVENT_ID_JSMINTENT_BROADCASTRECEIVER				= 5000;

	/**
	 * Together with the final class, this makes the class a pure holder of constants that can be
	 * neither instantiated nor subclassed.
	 */
	private JSMEventID() {
		// private constructor
	}
}
