/*
 * Holds the app's fixed settings: network timeouts, size and character limits, folder names,
 * intent keys, date patterns, and integer codes for printer, sync, activation and guest modes.
 * Almost every field is a literal or a constant expression. The two root download folders are the
 * exception: they are computed once, when the class is first loaded, from the public Downloads
 * directory and from the application's private files directory.
 */
package com.belsaro.mdc.android.app;

import android.os.Environment;

public class AppGlobalConstant {
	
	public static final String    DEF_SYNC_SERVER_URL             = "";

	/**
	 * 60 * 1000 ms gives 60 seconds for both connecting and reading; the NTP pair below is 5 s to
	 * connect and 3 s to read.
	 */
	public static final int       DEF_SYNC_SERVER_CONNECTION_TIMEOUT_MS = 60 * 1000;
	public static final int       DEF_SYNC_SERVER_READ_TIMEOUT_MS       = 60 * 1000;
	
	public static final int       DEF_NTP_CONNECTION_TIMEOUT_MS   = 5 * 1000;
	public static final int       DEF_NTP_READ_TIMEOUT_MS         = 3 * 1000;

	public static final int       JS_API_LEVEL = 10;
	
	public static final int       DEF_CAPTURE_PHOTO_WIDTH  = 800;
	public static final int       DEF_CAPTURE_PHOTO_HEIGHT = 600;
	
	public static final String    ANDROID_ASSET_MDCSCRIPT_FOLDER_NAME = "/android_asset/mdcscript/";
	
	public static final int       DEF_MEDIA_SEGMENT_FILE_SIZE_KB = 30;

	public static final String    LOG_TAG = "MDC";
	
	public static final String    INTENT_FILTER_COMMAND_LOGIN           = "login";
	public static final String    INTENT_FILTER_COMMAND_OPEN            = "open";
	
	public static final String    INTENT_FILTER_PARAMS_USERNAME         = "username";
	public static final String    INTENT_FILTER_PARAMS_PASSWORD         = "password";
	public static final String    INTENT_FILTER_PARAMS_IDQ              = "idq";
	
	public static final String    INTENT_EXTRA_USER                     = "mdcintentextrauser"; 
	public static final String    INTENT_EXTRA_PWD                      = "mdcintentextrapwd";
	public static final String    INTENT_EXTRA_IDQ                      = "mdcintentidq";
	public static final String    INTENT_EXTRA_SESSION_TIMEOUT          = "mdcintentextratimeout";
	
	public final static String    HTML_PANEL_DEBUG_FILE_NAME            = "htmlpanel.html";
	
	public final static String    TMP_SUBFOLDER_NAME                    = "tmp";
	public final static String    REMOTE_RESOURCE_BASE_FOLDER_NAME      = "resources";
	public final static String    APPSDATA_SUBFOLDER_NAME               = "appsdata";
	
	/**
	 * Fixed for the whole process during static initialisation. It names an "mdc" folder inside
	 * the public Downloads directory, and AppGuiCustomization joins configured image paths onto
	 * it.
	 */
	public static final String    PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME      = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/mdc";
	/**
	 * Calls App.getInstance() while this class is being initialised, so AppGlobalConstant must not
	 * be touched before the App instance exists. A null there makes the whole class fail to load,
	 * not just this field.
	 */
	public static final String    PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME     = App.getInstance().getFilesDir().getAbsolutePath() + "/download";
	
	public static final double    DEF_MIN_SCREEN_INCHES_SIZE_LANDSCAPE_SUMMARY = 5.0;
	
	public static final int    MAX_RECOVER_PASSWORD_REQUEST_PER_DAY = 3;
	
	/**
	 * Maximum input lengths in characters; the grid-item limits repeat the plain-answer limits
	 * (20, 20, 250, 500).
	 */
	public static final int    MAX_CHAR_OF_NAME_AND_SURNAME         = 40;
	public static final int    MAX_CHAR_OF_INTEGER_ANSWER           = 20;
	public static final int    MAX_CHAR_OF_DECIMAL_ANSWER           = 20;
	public static final int    MAX_CHAR_OF_TEXT_ANSWER              = 250;
	public static final int    MAX_CHAR_OF_MULTILINE_TEXT_ANSWER    = 500;
	public static final int    MAX_CHAR_OF_GRID_ITEM_INTEGER_ANSWER = 20;
	public static final int    MAX_CHAR_OF_GRID_ITEM_DECIMAL_ANSWER = 20;
	public static final int    MAX_CHAR_OF_GRID_ITEM_TEXT_ANSWER    = 250;
	public static final int    MAX_CHAR_OF_GRID_ITEM_MEMO_ANSWER    = 500;
	
	/**
	 * Codes are distinct only within their own group and repeat across groups: 1 is both an
	 * activation type and a printer type. A code therefore means something only together with the
	 * group it belongs to.
	 */
	public final static int    ACTIVATION_CODE_TYPE_CODE                      = 1;
	public final static int    ACTIVATION_CODE_TYPE_EMAIL_AND_PASSWORD        = 2;
	public final static int    ACTIVATION_CODE_TYPE_EMAIL_AND_ACTIVATIONPRODUCT = 3;
	
	public final static int    DEF_MAX_DISTANCE_METERS_OF_SHOW_RECORD_IN_MAPS = 10 * 1000; /*10km*/

	public static final int    B2C_GUEST_TYPE_DISABLED        = 0;
	public static final int    B2C_GUEST_TYPE_GUEST_ONLY      = 1;
	public static final int    B2C_GUEST_TYPE_BECOME_A_USER   = 2;
	
	public static final int    PROFILE_PHOTO_SIZE = 300;		
	
	public static final int    LIMIT_SEARCH_RECORD = 300;
	public static final int    MAX_SYNC_USAGE_LIST_SIZE = 20;
	
	/**
	 * Read as SimpleDateFormat patterns, HH is the 0–23 hour clock and MMM a short month name, so
	 * only the last pattern depends on the locale.
	 */
	public static final String TIME_FORMAT_HHMM_PATTERN = "HH:mm";
	public static final String DATE_FORMAT_PATTERN      = "dd/MM/yyyy";
	public static final String TIME_FORMAT_PATTERN      = "HH:mm:ss";
	public static final String DATE_TIME_FORMAT_PATTERN = "dd/MM/yyyy HH:mm:ss";	
	public static final String DATE_TIME_FORMAT_DD_MMM_TIME_HHMM = "dd MMM HH:mm";
	
	public static final int    PRINTER_TYPE_CUSTOM_SPRINT  = 1;
	public static final int    PRINTER_TYPE_ZEBRA_CPCL     = 2;
	public static final int    PRINTER_TYPE_CUSTOM_MYPRINT = 3;
	public static final int    PRINTER_TYPE_TSC            = 4;
	public static final int    PRINTER_TYPE_INTERMEC_CPCL  = 5;
		
	public static final int    SYNC_MODE_MANUAL = 0;
	public static final int    SYNC_MODE_AUTO_END_COLLECTION_YES = 1;
	public static final int    SYNC_MODE_AUTO_END_COLLECTION_NO = 2;
		
}
