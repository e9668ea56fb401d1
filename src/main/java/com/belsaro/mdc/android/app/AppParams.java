/*
 * Keeps the app's settings as string key/value pairs, stored in a configuration table reached
 * through AppDb and copied into an in-memory HashMap. getInstance builds the single instance on
 * its first call, and that call loads each ParamsKeys entry from the database into the map; reload
 * repeats the same load. The typed getters read only the map and parse the string, falling back to
 * a default when parsing fails. The setValue overloads turn their argument into a string and write
 * it to both the map and the database. The server password key is encrypted on write and decrypted
 * on read, so the map and the table hold its encrypted form, and setDefaultValuesIfAreBlanck fills
 * selected keys whose stored value is blank.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.util.Security;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Config;

import java.util.HashMap;

/**
 * Lazy singleton: the constructor is private, so getInstance is the only way to get an instance,
 * and every caller shares the same cache.
 */
public class AppParams {
	
	/**
	 * Shared instance, null until the first getInstance call creates it.
	 */
	private static AppParams me = null;
	
	/**
	 * Cache of raw stored strings keyed by ParamsKeys values; for the server password it holds the
	 * encrypted text. _init replaces it with a new map, and reload empties it and fills it again.
	 */
	private HashMap<String, String> hsValues = null;
	
	/**
	 * Constants in an interface are implicitly public static final. The string values, not the
	 * constant names, are the keys of the rows in the configuration table and of hsValues.
	 * Changing a value therefore leaves settings already stored under the old string unreachable,
	 * while renaming a constant has no effect on stored data.
	 */
	public interface ParamsKeys{
		
		String PARAM_KEY_LANG									="langapps";
		
		/**
		 * Server connection settings; PARAM_KEY_SERVER_URL is given an empty string by
		 * setDefaultValuesIfAreBlanck.
		 */
		String PARAM_KEY_SERVER_URL								="serverurl";
		String PARAM_KEY_SERVER_USER							="serveruser";
		/**
		 * The one key that _setValue encrypts and _getValue decrypts; read it through the getters
		 * to get plain text.
		 */
		String PARAM_KEY_SERVER_PWD								="serverpwd";
		String PARAM_KEY_SERVER_IDAGENTE						="serveridagente";
		String PARAM_KEY_SERVER_AREA							="serverarea";
		/**
		 * Defaulted to 60*1000, stored as "60000", and the read timeout below gets the same
		 * default.
		 */
		String PARAM_KEY_SERVER_CONNECTION_TIMEOUT_MS			="serverconnectiontimeoutms";
		String PARAM_KEY_SERVER_READ_TIMEOUT_MS					="serverreadtimeoutms";
		
		/**
		 * Defaulted to 5*1000 ("5000"); the read timeout below defaults to 3*1000 ("3000").
		 */
		String PARAM_KEY_NTP_CONNECTION_TIMEOUT_MS				="ntpconnectiontimeoutms";
		String PARAM_KEY_NTP_READ_TIMEOUT_MS					="ntpreadtimeoutms";

		/**
		 * Sync type and interval both default to 0 when blank.
		 */
		String PARAM_KEY_SYNC_TYPE								="synctype";
		String PARAM_KEY_SYNC_INTERVAL_SEC						="syncinterval";
		String PARAM_KEY_DATACOLLECTION_TIMEOUT_SEC				="interviewtimeout";
		String PARAM_KEY_SAVE_DATACOLLECTION_REQUEST_CONFIRM	="requestsaveinterviewconfirm";
		String PARAM_KEY_SPEAK_ALERTS							="speakalerts";
		/**
		 * Defaulted to 0, which getBooleanValue reads as false.
		 */
		String PARAM_KEY_USE_NTP_DATETIME						="usentpdatetime";
		String PARAM_KEY_NTP_DATETIME_REQUIRED					="ntpdatetimerequired";
		String PARAM_KEY_MEDIA_SEGMENT_FILE_SIZE_KB				="mediasegmentfilesizekb";
		String PARAM_KEY_MEDIA_CAPTURE_URI_SPECS				="mediacaptureurispecs";
		
		String PARAM_KEY_PRINTER_ID								="printerid";
		String PARAM_KEY_PRINTER_TYPE							="printertype";

		/**
		 * The keys in this group get no defaults in setDefaultValuesIfAreBlanck, so they read as
		 * blank until something writes them.
		 */
		String PARAM_KEY_LOCALFLAGS_CMREGISTERID				="cmregisterid";
		String PARAM_KEY_LOCALFLAGS_SENT_CMREGISTERID_FOR_USER	="cmregisteredforuser";
		String PARAM_KEY_LOCALFLAGS_QUESTIONNAIRE_VIEWED		="lastquestionnaire";
		
		/**
		 * User profile fields; reload loads them and no defaults are set for them.
		 */
		String PARAM_KEY_USER_NOME								="nome";
		String PARAM_KEY_USER_COGNOME							="cognome";
		String PARAM_KEY_USER_EMAIL								="email";
		String PARAM_KEY_USER_PROFILE_PHOTO						="profilephoto";
		
		/**
		 * Login type defaults to 3 and remote login to 1, which getBooleanValue reads as true.
		 */
		String PARAM_KEY_LGN_LOGIN_TYPE							="logintype";
		String PARAM_KEY_LGN_REMOTE_LOGIN						="remotelogin";
		String PARAM_KEY_LGN_REMEMBER_LAST_USER_AT_LOGIN		="guirememberlastuseratlogin";

		/**
		 * Of this group, only LOGIN_REMEMBERME gets a default in setDefaultValuesIfAreBlanck:
		 * true, stored as the text "true".
		 */
		String PARAM_KEY_LGN_LOCALFLAGS_LAST_LOGGED_USER		="serverlluser";
		String PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_STATUS		="activationstatus";
		String PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_TYPE			="activationtype";
		String PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_CODE			="activationcode";
		String PARAM_KEY_LGN_LOCALFLAGS_LOGIN_REMEMBERME		="loginrememberme";
		String PARAM_KEY_LGN_LOCALFLAGS_LAST_LOGIN_TS			="lastlogints";
		String PARAM_KEY_LGN_LOCALFLAGS_SESSION_LOGGED			="loginsessionlogged";
		String PARAM_KEY_LGN_LOCALFLAGS_SESSION_TIMEOUT_MS		="loginsessiontimeoutms";
		String PARAM_KEY_LGN_LOCALFLAGS_LOGIN_METHOD			="loginmethod";

		String PARAM_KEY_LOCALFLAGS_RECOVER_PASSWORD_COUNT		="recoverpasswordcount";
		String PARAM_KEY_LOCALFLAGS_SIGNUP_PIN					="signuppin";

		String PARAM_KEY_FORCE_UPDATE_FROM_GOOGLE_PLAY			="forceupdatefromstore";

		String PARAM_KEY_CAMERA_BARCODE_LIBRARY					="barcodelibrary";
		
		String PARAM_KEY_INTERNAL_BARCODE_TYPE					="internalbarcodetype";
		
		String PARAM_KEY_LOCALFLAGS_SYNC_COUNT					="synccount";
		String PARAM_KEY_LOCALFLAGS_SYNC_DONE					="lastsyncdone";
		String PARAM_KEY_LOCALFLAGS_LAST_SYNC_TIMESTAMP_DONE	="lastsyncdatedone";
		String PARAM_KEY_LOCALFLAGS_LAST_SYNC_TIMESTAMP			="lastsyncdatetime";
		String PARAM_KEY_LOCALFLAGS_LAST_SEND					="lastsend";
		String PARAM_KEY_LOCALFLAGS_LAST_RECEIVE				="lastrecive";
		
		String PARAM_KEY_LOCALFLAGS_LATEST_APPBAR_IDQ_SELECTED	="latestappbaridqselected"; 
		String PARAM_KEY_LOCALFLAGS_NOTIFICATION_APPBAR_IDQ_REQUIRED 
																="notificationappbaridqrequired"; 
		
		String PARAM_KEY_LOCALFLAGS_SYNC_REQUIRED_ON_RESUME		="synconresume";
		String PARAM_KEY_LOCALFLAGS_AUTOSTART_BEACONS			="autostartbeacons";
		/**
		 * The beacon switches have no defaults; while unset, getBooleanValue returns false for
		 * them.
		 */
		String PARAM_KEY_BEACONS_ENABLED						="enablebeacons";
		String PARAM_KEY_BEACONS_BACKGROUND_ENABLED				="enablebeaconsbackground";
		/**
		 * Written as false by every setDefaultValuesIfAreBlanck call, whatever it held before.
		 */
		String PARAM_KEY_LOCALFLAGS_BACKGROUND_STOP_BEACONS_SERVICE 
																="stoppedbeaconinbackground";
		String PARAM_KEY_LOCALFLAGS_LAST_BEACONS_REGION			="lastbeaconsregion";
		
		String PARAM_KEY_LOCALFLAGS_HIDE_INTRO					="hideintro";
		
		String PARAM_KEY_LOCALFLAGS_SYNC_AS_GUEST				="syncasguest";
		String PARAM_KEY_LOCALFLAGS_SYNC_USAGE_DATA				="syncusagedata";
		
		/**
		 * Location settings; only LOCATION_BACKGROUND (0) and LOCATION_SHOW_NOTIFICATION (1) get
		 * defaults.
		 */
		String PARAM_KEY_LOCATION_TYPE							="loctype"; 
		String PARAM_KEY_LOCATION_INTERVAL_SEC					="locints"; 
		String PARAM_KEY_LOCATION_SYNC_INTERVAL_SEC				="locsyncintervalsec"; 
		String PARAM_KEY_LOCATION_MODE							="locmode"; 
		String PARAM_KEY_LOCATION_POSITION_VALID_FOR_SEC		="locpositionvalidsec";
		String PARAM_KEY_LOCATION_LAST_POSITION_VALID_FOR_SEC	="loclastpositionvalidsec";
		String PARAM_KEY_LOCATION_POSISITION_ACCURACY_METERS	="locpositionaccuracymeters";
		String PARAM_KEY_LOCATION_MIN_METERS_TO_SAVE_RECORDS	="locmindistance";
		String PARAM_KEY_LOCATION_BACKGROUND					="locbackground"; 
		String PARAM_KEY_LOCATION_SHOW_NOTIFICATION				="locshownotification"; 
		
		/**
		 * Defaulted to the double 5d, stored as "5.0". Read it with getDoubleValue, because
		 * getIntValue cannot parse that text and would return its fallback.
		 */
		String PARAM_KEY_GUI_MIN_SCREEN_INCHES_SIZE_LANDSCAPE_SUMMARY 
																="guiminincheslandsummary"; 
		String PARAM_KEY_GUI_CUSTOM_SEPARATOR_BAR_COLOR			="guicustomseparatorbarcolor"; 
		String PARAM_KEY_GUI_CUSTOM_ACTION_BAR_COLOR			="guicustomactionbarcolor"; 
		String PARAM_KEY_GUI_CUSTOM_ACTION_BAR_DARK_ICON		="guicustomdarkactionbaricon"; 
		String PARAM_KEY_GUI_CUSTOM_ACTION_BAR_TITLE			="guicustomactionbartitle"; 
		String PARAM_KEY_GUI_CUSTOM_SPLASH_IMAGE				="guicustomsplashimage"; 
		String PARAM_KEY_GUI_CUSTOM_ICON_LOGO_IMAGE				="guicustomiconlogoimage"; 
		String PARAM_KEY_GUI_CUSTOM_SHOW_EXIT_MESSAGE			="guicustomshowexitmessage"; 
		String PARAM_KEY_GUI_CUSTOM_EXIT_MESSAGE				="guicustomexitmessage"; 
		/**
		 * This key and the two after it default to resource colours, written as #RRGGBB text.
		 */
		String PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BACKGROUND_COLOR 
																="guicustomsummarytitlebackgroundcolor"; 
		/**
		 * The constant name starts with PARAM_ twice; refer to it exactly as it is written.
		 */
		String PARAM_PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BORDER_COLOR	
																="guicustomsummarytitlebordercolor";
		String PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_TEXT_COLOR	="guicustomsummarytitletextcolor"; 
		String PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_LANDSCAPE 
																="guicustomdashboardcolumncountlandscape"; 
		String PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_PORTRAIT 
																="guicustomdashboardcolumncountportrait"; 
		String PARAM_KEY_GUI_CUSTOM_APP_ICON_SIZE				="guicustomappiconsize"; 
		/**
		 * Defaulted to -1 when blank.
		 */
		String PARAM_KEY_GUI_CUSTOM_APP_BAR_POSITION			="guicustomappbarposition"; 
		String PARAM_KEY_GUI_CUSTOM_LOOKUP_THUMB_SIZE			="guicustomlookupthumbsize"; 
		String PARAM_KEY_GUI_CUSTOM_SHOW_COLLECTION_CLOSED_MESSAGE 
																="guicustomshowcollectionsavedmessage"; 
		String PARAM_KEY_GUI_CUSTOM_ABORT_APP_MESSAGE			="guicustomabortappmessage"; 
		String PARAM_KEY_GUI_CUSTOM_ABORTORDRAFT_APP_MESSAGE	="guicustomabortordraftappmessage"; 
		String PARAM_KEY_GUI_CUSTOM_ENABLE_APP_BAR				="guicustomenableappbar"; 
		String PARAM_KEY_GUI_CUSTOM_SHOW_SYNC_REPORT			="guicustomshowsyncreport"; 
		/**
		 * The four sync report label keys default to string resources, read at the moment the
		 * default is written. Once written they keep that text, because later calls find the key
		 * no longer blank.
		 */
		String PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATASENT		="guicustomsyncreportlbldatasent"; 
		String PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATATOSEND 
																=	"guicustomsyncreportlbldatatosend"; 
		String PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILESENT 	=	"guicustomsyncreportlblfilesent"; 
		String PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILETOSEND 	=	"guicustomsyncreportlblfiletosend"; 
		String PARAM_KEY_GUI_CUSTOM_SIGNATURE_STROKE_WIDTH		=	"guicustomsignaturestrokewidth";
		String PARAM_KEY_GUI_CUSTOM_FREEHANDDRAW_STROKE_DEFAULT_COLOR
																=	"guicustofreehanddrawstrokedefaultcolor";
		String PARAM_KEY_GUI_CUSTOM_FREEHANDDRAW_STROKE_WIDTH	=	"guicustofreehanddrawstrokewidth";
		String PARAM_KEY_GUI_CUSTOM_FORCE_BARCODE_CAMERA_ORIENTATION 
																=	"guicustomforcebarcodecameraorientation";
		String PARAM_KEY_GUI_CUSTOM_COMPACT_ACTION				=	"guicustomcompactaction"; 
		String PARAM_KEY_GUI_CUSTOM_HIDE_HEADER_IN_LANDSCAPE	=	"guicustomhideheaderinlandscape"; 
		String PARAM_KEY_GUI_CUSTOM_DISABLE_SWIPE_NEXT_PREV		=	"guicustomdisableswipenextprev"; 
		String PARAM_KEY_GUI_CUSTOM_DASHBOARD_THEME				=	"guicustomdashboardtheme"; 
		String PARAM_KEY_GUI_CUSTOM_DASHBOARD_HEADER_IMAGE		=	"guicustomdashboardheaderimage"; 
		/**
		 * The stored key lacks the guicustom prefix its neighbours share; it defaults to false.
		 */
		String PARAM_KEY_GUI_CUSTOM_DISABLE_INCREMENTAL_SEARCH	=	"disableincrementalsearch"; 
		String PARAM_KEY_GUI_CUSTOM_CHANGE_MAIN_TITLE			=	"guicustomchangemaintitle";
		String PARAM_KEY_GUI_CUSTOM_FORCE_HIDE_LOGOUT_MENU		=	"guicustomforcehidelogoutmenu";
		String PARAM_KEY_GUI_CUSTOM_FORCE_FIRST_IDQ				=	"guicustomforcefirstidq";
		String PARAM_KEY_GUI_CUSTOM_DISPLAY_ALWAYS_ON			=	"guicustomdisplayalwayson";
		
		/**
		 * KDC settings get no defaults in setDefaultValuesIfAreBlanck and read as blank until set.
		 */
		String PARAM_KEY_KDC_AUTOCONNECT						=	"kdcautoconnect";
		String PARAM_KEY_KDC_ATTACHTIMESTAMP					= 	"kdcattachtimestamp";
		String PARAM_KEY_KDC_ATTACHTYPE							= 	"kdcattachbarcodetype";
		String PARAM_KEY_KDC_ATTACHSERIALNUMBER					= 	"kdcattachserialnumber";
		String PARAM_KEY_KDC_DATEDELIMITER						= 	"kdcdatedelimiter";
		String PARAM_KEY_KDC_RECORDDELIMITER					= 	"kdcrecorddelimiter";
		String PARAM_KEY_KDC_ATTACHLOCATION						= 	"kdcattachlocation";
		String PARAM_KEY_KDC_BT_ADDRESS							= 	"kdcbtaddress";
		String PARAM_KEY_KDC_BACKGROUND							= 	"kdcbackground";
		
		/**
		 * These constant names and their stored key strings use different prefixes; use the
		 * constants rather than string literals. None of them get defaults.
		 */
		String PARAM_KEY_DALNEDOR_USERNAME						=	"namirialusername";
		String PARAM_KEY_DALNEDOR_USERTEL						=	"namirialusertel";
		String PARAM_KEY_DALNEDOR_USER_RESIDENCE_COUNTRY		=	"namirialuserresidencecountry";
		String PARAM_KEY_DALNEDOR_USER_RESIDENCE_ZIPCODE		=	"namirialuserresidencezipcode";
		String PARAM_KEY_DALNEDOR_USER_COMPANY_NAME				=	"namirialusercompanyname";
		String PARAM_KEY_DALNEDOR_USER_MAIL_PEC_ADDRESS			=	"namirialusermailpecaddress";
		String PARAM_KEY_DALNEDOR_USER_PROMO_CODE_FROM_LICENSE_FILE_FROM_STRING
																= 	"namirialpromocodefromstring";

		/**
		 * ALARM_BEACON_ENABLED has no default, so it reads as false until set; the timeout and
		 * interval below default to 10 and 30.
		 */
		String PARAM_KEY_ALARM_BEACON_ENABLED					= 	"alarmbeaconenabled";
		String PARAM_KEY_ALARM_BEACON_CANCEL_ALARM_TIMEOUT		=	"alarmbeaconcancelalarmtimeout";
		String PARAM_KEY_ALARM_BEACON_UUID						=	"alarmbeaconuuid";
		String PARAM_KEY_ALARM_BEACON_MAJOR						=	"alarmbeaconmajor";
		String PARAM_KEY_ALARM_BEACON_MINOR						=	"alarmbeaconminor";
		String PARAM_KEY_ALARM_BEACON_ALARM_INTERVAL			=	"alarmbeaconalarminterval";
		
		/**
		 * Logging settings, loaded by reload without defaults.
		 */
		String PARAM_KEY_REMOTE_LOG_ENABLED						=	"remotelogenabled";
		String PARAM_KEY_APP_LOCAL_LOG_SPECS					=	"applocallogspecs";
		String PARAM_KEY_APP_REMOTE_LOG_SPECS					=	"appremotelogspecs";
		
		String PARAM_KEY_LAN_DB_DEBUG_PORT						=	"landbdebugport";
		
	};
	
	
		
	/**
	 * Private, so instances come only from getInstance; all loading is done by _init.
	 */
	private AppParams(){
		this._init(true);
	}
	
	/**
	 * Replaces the cache with an empty map, then fills it from the database through reload. The
	 * flag only changes the log text: true logs "Created" and false logs "Initialized"; the
	 * constructor passes true.
	 */
	private void _init(boolean pbReload){
		hsValues = new HashMap<String, String>();
		// hsValues must be assigned before this call, because reload clears it and then fills it.
		this.reload();
		Logger.d("AppParams - " + ( (pbReload) ? "Created" : "Initialized" ) + " succesfuly.");
	}
	
	
	/**
	 * Reads one row from the configuration table by key. It returns "" when no row exists, when
	 * the row's value is null, or when any exception occurs along the way; the exception is
	 * logged. Callers can therefore test for blank with equals("") without a null check.
	 */
	private String getDbValue(String psKey){
		String lsValue = "";
		try {
			// Goes through AppDb on every call; a database that is not ready, or a failure in the
			// DAO, ends up in the catch below.
			Config loConfig = AppDb.getInstance().getDAOFactory().getDAOConfig().getRecord(psKey);
			if (loConfig!=null){
				lsValue = loConfig.getValue();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return (lsValue==null) ? "" : lsValue;
	}
	
	/**
	 * Upsert by trial: it first tries to insert a new row, and if the insert throws any exception
	 * it updates the existing row instead. The insert failure is not logged, only an update
	 * failure is. When the update also fails, the database keeps its old value while hsValues
	 * already holds the new one, until the next reload.
	 */
	private void setDbValue(String psKey, String psValue){
		Config loConfig = new Config(psKey, psValue);
		try {
			// A key that already has a row reaches the update below only if this insert throws.
			AppDb.getInstance().getDAOFactory().getDAOConfig().insertRecord(loConfig, true);
		} catch (Exception eIns) {
			try {
				AppDb.getInstance().getDAOFactory().getDAOConfig().updateRecord(loConfig, true);
			} catch (Exception eEdit) {
				Logger.e(eEdit);
			}
		}
	}
	
	/**
	 * Returns the cached string after StringUtils.trim and never touches the database, so rows
	 * changed in the table by other code show up only after reload. For PARAM_KEY_SERVER_PWD the
	 * cached text is decrypted with the same constant string used in _setValue. If decryption
	 * throws, the exception is dropped and the trimmed stored text is returned unchanged.
	 */
	private String _getValue(String psKey){
		String lsValue = StringUtils.trim(hsValues.get(psKey));
		try {
			if (psKey.equals(ParamsKeys.PARAM_KEY_SERVER_PWD)){
				lsValue = Security.decryptMsg("com.belsaro.mdc.android.gui.smmob", lsValue);
			}
		} catch (Exception e) {}
		return lsValue;
	}
	
	/**
	 * Shared write path for every setValue overload. It encrypts the server password, then updates
	 * the cache before the database, so getters see the new value at once even if the database
	 * write fails.
	 */
	private void _setValue(String psKey, String psValue){
		// Skip if some null
		if (psKey==null||psValue==null) return;
		// Encrypt password if needed
		try {
			// Uses the same constant string as _getValue; if one is changed without the other,
			// stored passwords can no longer be decrypted.
			if (psKey.equals(ParamsKeys.PARAM_KEY_SERVER_PWD)){
				psValue = Security.encryptMsg("com.belsaro.mdc.android.gui.smmob", psValue);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		// Write value to Hash and to DB
		hsValues.put(psKey, psValue);
		this.setDbValue(psKey, psValue);
	}

	
	/**
	 * Creates the shared instance lazily on the first call. That call reads every ParamsKeys row
	 * from the database, so AppDb must be usable by then; if it is not, each key loads as blank.
	 */
	public static AppParams getInstance(){
		
		if (me==null){
			me = new AppParams();
		}
		
		return me;
	}
	
	/**
	 * Discards the cache and rebuilds it from the database with one getDbValue call per key, so
	 * afterwards the map matches the table for every key listed here, and a key with no row loads
	 * as "". A key added to ParamsKeys must also get a line here. Otherwise the cache has no entry
	 * for it until a setValue puts one there, and the next reload removes that entry again.
	 */
	public void reload(){
		
		try {
			hsValues.clear();
		} catch (Exception e) {}
		
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_URL										, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_URL											));
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_USER										, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_USER											));
		// Loaded in its stored, encrypted form; decryption happens on each read in _getValue.
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_PWD										, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_PWD											));
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_IDAGENTE									, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_IDAGENTE										));
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_AREA										, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_AREA											));
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_CONNECTION_TIMEOUT_MS						, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_CONNECTION_TIMEOUT_MS							));
		hsValues.put(ParamsKeys.PARAM_KEY_SERVER_READ_TIMEOUT_MS							, this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_READ_TIMEOUT_MS								));
		
		hsValues.put(ParamsKeys.PARAM_KEY_NTP_CONNECTION_TIMEOUT_MS							, this.getDbValue(ParamsKeys.PARAM_KEY_NTP_CONNECTION_TIMEOUT_MS							));
		hsValues.put(ParamsKeys.PARAM_KEY_NTP_READ_TIMEOUT_MS								, this.getDbValue(ParamsKeys.PARAM_KEY_NTP_READ_TIMEOUT_MS									));
		
		hsValues.put(ParamsKeys.PARAM_KEY_SYNC_TYPE											, this.getDbValue(ParamsKeys.PARAM_KEY_SYNC_TYPE											));
		hsValues.put(ParamsKeys.PARAM_KEY_SYNC_INTERVAL_SEC									, this.getDbValue(ParamsKeys.PARAM_KEY_SYNC_INTERVAL_SEC									));
		hsValues.put(ParamsKeys.PARAM_KEY_DATACOLLECTION_TIMEOUT_SEC						, this.getDbValue(ParamsKeys.PARAM_KEY_DATACOLLECTION_TIMEOUT_SEC							));
		// Each put here stands alone, so their order does not matter; the language key is placed
		// with the sync group although ParamsKeys declares it first.
		hsValues.put(ParamsKeys.PARAM_KEY_LANG												, this.getDbValue(ParamsKeys.PARAM_KEY_LANG													));
		
		hsValues.put(ParamsKeys.PARAM_KEY_SAVE_DATACOLLECTION_REQUEST_CONFIRM				, this.getDbValue(ParamsKeys.PARAM_KEY_SAVE_DATACOLLECTION_REQUEST_CONFIRM					));
		hsValues.put(ParamsKeys.PARAM_KEY_SPEAK_ALERTS										, this.getDbValue(ParamsKeys.PARAM_KEY_SPEAK_ALERTS											));
		
		hsValues.put(ParamsKeys.PARAM_KEY_USE_NTP_DATETIME									, this.getDbValue(ParamsKeys.PARAM_KEY_USE_NTP_DATETIME										));
		hsValues.put(ParamsKeys.PARAM_KEY_NTP_DATETIME_REQUIRED								, this.getDbValue(ParamsKeys.PARAM_KEY_NTP_DATETIME_REQUIRED								));
		hsValues.put(ParamsKeys.PARAM_KEY_MEDIA_SEGMENT_FILE_SIZE_KB						, this.getDbValue(ParamsKeys.PARAM_KEY_MEDIA_SEGMENT_FILE_SIZE_KB							));
		hsValues.put(ParamsKeys.PARAM_KEY_MEDIA_CAPTURE_URI_SPECS							, this.getDbValue(ParamsKeys.PARAM_KEY_MEDIA_CAPTURE_URI_SPECS								));
		
		hsValues.put(ParamsKeys.PARAM_KEY_PRINTER_ID										, this.getDbValue(ParamsKeys.PARAM_KEY_PRINTER_ID											));
		hsValues.put(ParamsKeys.PARAM_KEY_PRINTER_TYPE										, this.getDbValue(ParamsKeys.PARAM_KEY_PRINTER_TYPE											));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_CMREGISTERID							, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_CMREGISTERID								));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SENT_CMREGISTERID_FOR_USER				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SENT_CMREGISTERID_FOR_USER				));
		
		hsValues.put(ParamsKeys.PARAM_KEY_USER_NOME											, this.getDbValue(ParamsKeys.PARAM_KEY_USER_NOME											));
		hsValues.put(ParamsKeys.PARAM_KEY_USER_COGNOME										, this.getDbValue(ParamsKeys.PARAM_KEY_USER_COGNOME											));
		hsValues.put(ParamsKeys.PARAM_KEY_USER_EMAIL										, this.getDbValue(ParamsKeys.PARAM_KEY_USER_EMAIL											));
		hsValues.put(ParamsKeys.PARAM_KEY_USER_PROFILE_PHOTO								, this.getDbValue(ParamsKeys.PARAM_KEY_USER_PROFILE_PHOTO									));	
		
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_REMOTE_LOGIN									, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_REMOTE_LOGIN										));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOGIN_TYPE									, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOGIN_TYPE										));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_REMEMBER_LAST_USER_AT_LOGIN					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_REMEMBER_LAST_USER_AT_LOGIN						));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LAST_LOGGED_USER					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LAST_LOGGED_USER						));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_STATUS					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_STATUS						));
		hsValues.put (ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_TYPE					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_TYPE						));
		hsValues.put (ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_CODE					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_ACTIVATION_CODE						));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LOGIN_REMEMBERME					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LOGIN_REMEMBERME						));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LAST_LOGIN_TS						, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LAST_LOGIN_TS							));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_SESSION_LOGGED						, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_SESSION_LOGGED						));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_SESSION_TIMEOUT_MS					, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_SESSION_TIMEOUT_MS					));
		hsValues.put(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LOGIN_METHOD						, this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LOGIN_METHOD							));
		
		hsValues.put(ParamsKeys.PARAM_KEY_FORCE_UPDATE_FROM_GOOGLE_PLAY					, this.getDbValue(ParamsKeys.PARAM_KEY_FORCE_UPDATE_FROM_GOOGLE_PLAY						));

		hsValues.put(ParamsKeys.PARAM_KEY_CAMERA_BARCODE_LIBRARY							, this.getDbValue(ParamsKeys.PARAM_KEY_CAMERA_BARCODE_LIBRARY								));

		hsValues.put(ParamsKeys.PARAM_KEY_INTERNAL_BARCODE_TYPE								, this.getDbValue(ParamsKeys.PARAM_KEY_INTERNAL_BARCODE_TYPE								));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_QUESTIONNAIRE_VIEWED					, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_QUESTIONNAIRE_VIEWED						));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_COUNT								, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_COUNT								));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_DONE								, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_DONE								));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_SYNC_TIMESTAMP_DONE				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_SYNC_TIMESTAMP_DONE					));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_SYNC_TIMESTAMP					, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_SYNC_TIMESTAMP						));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_SEND								, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_SEND									));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_RECEIVE							, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_RECEIVE								));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_LATEST_APPBAR_IDQ_SELECTED				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_LATEST_APPBAR_IDQ_SELECTED				));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_NOTIFICATION_APPBAR_IDQ_REQUIRED		, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_NOTIFICATION_APPBAR_IDQ_REQUIRED			));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_REQUIRED_ON_RESUME				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_REQUIRED_ON_RESUME					));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_AUTOSTART_BEACONS						, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_AUTOSTART_BEACONS							));
		hsValues.put(ParamsKeys.PARAM_KEY_BEACONS_ENABLED									, this.getDbValue(ParamsKeys.PARAM_KEY_BEACONS_ENABLED										));
		hsValues.put(ParamsKeys.PARAM_KEY_BEACONS_BACKGROUND_ENABLED						, this.getDbValue(ParamsKeys.PARAM_KEY_BEACONS_BACKGROUND_ENABLED							));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_BACKGROUND_STOP_BEACONS_SERVICE		, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_BACKGROUND_STOP_BEACONS_SERVICE			));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_BEACONS_REGION					, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_LAST_BEACONS_REGION						));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_RECOVER_PASSWORD_COUNT 				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_RECOVER_PASSWORD_COUNT					));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SIGNUP_PIN 							, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SIGNUP_PIN								));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_USAGE_DATA 						, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_USAGE_DATA							));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_AS_GUEST 							, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_SYNC_AS_GUEST								));

		hsValues.put(ParamsKeys.PARAM_KEY_LOCALFLAGS_HIDE_INTRO								, this.getDbValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_HIDE_INTRO								));

		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_TYPE										, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_TYPE 										));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_INTERVAL_SEC								, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_INTERVAL_SEC 								));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_SYNC_INTERVAL_SEC						, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_SYNC_INTERVAL_SEC 							));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_MODE										, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_MODE 										));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_POSITION_VALID_FOR_SEC					, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_POSITION_VALID_FOR_SEC 						));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_LAST_POSITION_VALID_FOR_SEC				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_LAST_POSITION_VALID_FOR_SEC 				));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_POSISITION_ACCURACY_METERS				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_POSISITION_ACCURACY_METERS 					));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_MIN_METERS_TO_SAVE_RECORDS				, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_MIN_METERS_TO_SAVE_RECORDS					));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_BACKGROUND								, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_BACKGROUND 									));
		hsValues.put(ParamsKeys.PARAM_KEY_LOCATION_SHOW_NOTIFICATION						, this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_SHOW_NOTIFICATION 							));

		hsValues.put(ParamsKeys.PARAM_KEY_GUI_MIN_SCREEN_INCHES_SIZE_LANDSCAPE_SUMMARY		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_MIN_SCREEN_INCHES_SIZE_LANDSCAPE_SUMMARY 		));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SEPARATOR_BAR_COLOR 					, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SEPARATOR_BAR_COLOR 						));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ACTION_BAR_COLOR 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ACTION_BAR_COLOR 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ACTION_BAR_DARK_ICON 					, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ACTION_BAR_DARK_ICON 						));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ACTION_BAR_TITLE 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ACTION_BAR_TITLE 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SPLASH_IMAGE 							, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SPLASH_IMAGE 								));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ICON_LOGO_IMAGE 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ICON_LOGO_IMAGE 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_EXIT_MESSAGE 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_EXIT_MESSAGE 						));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_EXIT_MESSAGE 							, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_EXIT_MESSAGE 								));
		
		
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BACKGROUND_COLOR 		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BACKGROUND_COLOR 			));		
		hsValues.put(ParamsKeys.PARAM_PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BORDER_COLOR 		, this.getDbValue(ParamsKeys.PARAM_PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BORDER_COLOR 			));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_TEXT_COLOR 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_TEXT_COLOR 					));		
		
		
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_LANDSCAPE 		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_LANDSCAPE 			));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_PORTRAIT 		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_PORTRAIT 			));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_ICON_SIZE 							, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_ICON_SIZE 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_BAR_POSITION 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_BAR_POSITION 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_LOOKUP_THUMB_SIZE 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_LOOKUP_THUMB_SIZE 						));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_COLLECTION_CLOSED_MESSAGE 		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_COLLECTION_CLOSED_MESSAGE 			));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ABORT_APP_MESSAGE 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ABORT_APP_MESSAGE 						));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ABORTORDRAFT_APP_MESSAGE 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ABORTORDRAFT_APP_MESSAGE 				));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ENABLE_APP_BAR 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ENABLE_APP_BAR 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_SYNC_REPORT 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_SYNC_REPORT 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATASENT 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATASENT 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATATOSEND 			, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATATOSEND 				));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILESENT 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILESENT 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILETOSEND 			, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILETOSEND 				));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SIGNATURE_STROKE_WIDTH 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SIGNATURE_STROKE_WIDTH 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FREEHANDDRAW_STROKE_DEFAULT_COLOR 		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FREEHANDDRAW_STROKE_DEFAULT_COLOR 		));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FREEHANDDRAW_STROKE_WIDTH 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FREEHANDDRAW_STROKE_WIDTH 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FORCE_BARCODE_CAMERA_ORIENTATION 		, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FORCE_BARCODE_CAMERA_ORIENTATION 			));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_COMPACT_ACTION 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_COMPACT_ACTION 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_HIDE_HEADER_IN_LANDSCAPE 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_HIDE_HEADER_IN_LANDSCAPE 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISABLE_SWIPE_NEXT_PREV 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISABLE_SWIPE_NEXT_PREV 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_THEME 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_THEME 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_HEADER_IMAGE 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_HEADER_IMAGE 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISABLE_INCREMENTAL_SEARCH 			, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISABLE_INCREMENTAL_SEARCH 				));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_CHANGE_MAIN_TITLE 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_CHANGE_MAIN_TITLE 						));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FORCE_HIDE_LOGOUT_MENU 				, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FORCE_HIDE_LOGOUT_MENU 					));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FORCE_FIRST_IDQ 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_FORCE_FIRST_IDQ 							));
		hsValues.put(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISPLAY_ALWAYS_ON 						, this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISPLAY_ALWAYS_ON 						));
		
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_AUTOCONNECT									, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_AUTOCONNECT 										));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_ATTACHTIMESTAMP								, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_ATTACHTIMESTAMP 									));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_ATTACHTYPE									, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_ATTACHTYPE 										));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_ATTACHSERIALNUMBER							, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_ATTACHSERIALNUMBER 								));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_DATEDELIMITER									, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_DATEDELIMITER 									));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_RECORDDELIMITER								, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_RECORDDELIMITER 									));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_ATTACHLOCATION								, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_ATTACHLOCATION 									));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_BT_ADDRESS									, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_BT_ADDRESS 										));
		hsValues.put(ParamsKeys.PARAM_KEY_KDC_BACKGROUND									, this.getDbValue(ParamsKeys.PARAM_KEY_KDC_BACKGROUND 										));
		
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USERNAME									, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USERNAME 									));
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USERTEL									, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USERTEL 									));
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USER_RESIDENCE_COUNTRY					, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USER_RESIDENCE_COUNTRY 						));
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USER_RESIDENCE_ZIPCODE					, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USER_RESIDENCE_ZIPCODE 						));
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USER_COMPANY_NAME						, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USER_COMPANY_NAME 							));
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USER_MAIL_PEC_ADDRESS					, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USER_MAIL_PEC_ADDRESS 						));
		hsValues.put(ParamsKeys.PARAM_KEY_DALNEDOR_USER_PROMO_CODE_FROM_LICENSE_FILE_FROM_STRING
																							, this.getDbValue(ParamsKeys.PARAM_KEY_DALNEDOR_USER_PROMO_CODE_FROM_LICENSE_FILE_FROM_STRING));
		hsValues.put(ParamsKeys.PARAM_KEY_ALARM_BEACON_ENABLED								, this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_ENABLED 								));
		hsValues.put(ParamsKeys.PARAM_KEY_ALARM_BEACON_CANCEL_ALARM_TIMEOUT				, this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_CANCEL_ALARM_TIMEOUT 					));
		hsValues.put(ParamsKeys.PARAM_KEY_ALARM_BEACON_UUID									, this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_UUID 									));
		hsValues.put(ParamsKeys.PARAM_KEY_ALARM_BEACON_MAJOR								, this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_MAJOR 									));
		hsValues.put(ParamsKeys.PARAM_KEY_ALARM_BEACON_MINOR								, this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_MINOR 									));
		hsValues.put(ParamsKeys.PARAM_KEY_ALARM_BEACON_ALARM_INTERVAL						, this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_ALARM_INTERVAL 							));
		hsValues.put(ParamsKeys.PARAM_KEY_REMOTE_LOG_ENABLED								, this.getDbValue(ParamsKeys.PARAM_KEY_REMOTE_LOG_ENABLED 									));
		hsValues.put(ParamsKeys.PARAM_KEY_APP_LOCAL_LOG_SPECS								, this.getDbValue(ParamsKeys.PARAM_KEY_APP_LOCAL_LOG_SPECS 									));
		hsValues.put(ParamsKeys.PARAM_KEY_APP_REMOTE_LOG_SPECS								, this.getDbValue(ParamsKeys.PARAM_KEY_APP_REMOTE_LOG_SPECS 								));
		
		hsValues.put(ParamsKeys.PARAM_KEY_LAN_DB_DEBUG_PORT									, this.getDbValue(ParamsKeys.PARAM_KEY_LAN_DB_DEBUG_PORT 									));
	}

	/**
	 * Fills in defaults for selected keys whose database value is blank and leaves non-blank
	 * values alone, so repeated calls change only keys that are still blank, plus the beacons flag
	 * at the end. It checks the table through getDbValue, not the cache, and writes through
	 * setValue, which updates both. Blank is the "" from getDbValue, which also covers a missing
	 * row or a read error. Each default is stored as text, for example 60*1000 as "60000", 5d as
	 * "5.0" and true as "true".
	 */
	public void setDefaultValuesIfAreBlanck(){
		
		// Check parameter values
		if (this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_URL												).equals("")) this.setValue(ParamsKeys.PARAM_KEY_SERVER_URL												, "" );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_CONNECTION_TIMEOUT_MS							).equals("")) this.setValue(ParamsKeys.PARAM_KEY_SERVER_CONNECTION_TIMEOUT_MS							, 60*1000 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_SERVER_READ_TIMEOUT_MS									).equals("")) this.setValue(ParamsKeys.PARAM_KEY_SERVER_READ_TIMEOUT_MS									, 60*1000 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_NTP_CONNECTION_TIMEOUT_MS								).equals("")) this.setValue(ParamsKeys.PARAM_KEY_NTP_CONNECTION_TIMEOUT_MS								, 5*1000 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_NTP_READ_TIMEOUT_MS									).equals("")) this.setValue(ParamsKeys.PARAM_KEY_NTP_READ_TIMEOUT_MS									, 3*1000 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_MIN_SCREEN_INCHES_SIZE_LANDSCAPE_SUMMARY			).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_MIN_SCREEN_INCHES_SIZE_LANDSCAPE_SUMMARY			, 5d );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOGIN_TYPE											).equals("")) this.setValue(ParamsKeys.PARAM_KEY_LGN_LOGIN_TYPE											, 3 );
		// 1 reads as true through getBooleanValue, since any positive integer does.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_LGN_REMOTE_LOGIN										).equals("")) this.setValue(ParamsKeys.PARAM_KEY_LGN_REMOTE_LOGIN										, 1 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LOGIN_REMEMBERME						).equals("")) this.setValue(ParamsKeys.PARAM_KEY_LGN_LOCALFLAGS_LOGIN_REMEMBERME						, true );
		// Stored as "0", which reads as false through getBooleanValue and as 0 through
		// getIntValue.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_DATACOLLECTION_TIMEOUT_SEC								).equals("")) this.setValue(ParamsKeys.PARAM_KEY_DATACOLLECTION_TIMEOUT_SEC								, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_SYNC_TYPE												).equals("")) this.setValue(ParamsKeys.PARAM_KEY_SYNC_TYPE												, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_SYNC_INTERVAL_SEC										).equals("")) this.setValue(ParamsKeys.PARAM_KEY_SYNC_INTERVAL_SEC										, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_SAVE_DATACOLLECTION_REQUEST_CONFIRM					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_SAVE_DATACOLLECTION_REQUEST_CONFIRM					, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_BACKGROUND									).equals("")) this.setValue(ParamsKeys.PARAM_KEY_LOCATION_BACKGROUND									, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_LOCATION_SHOW_NOTIFICATION								).equals("")) this.setValue(ParamsKeys.PARAM_KEY_LOCATION_SHOW_NOTIFICATION								, 1 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_USE_NTP_DATETIME										).equals("")) this.setValue(ParamsKeys.PARAM_KEY_USE_NTP_DATETIME										, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_PRINTER_TYPE											).equals("")) this.setValue(ParamsKeys.PARAM_KEY_PRINTER_TYPE											, 1 );
		// getColor returns a packed ARGB int. Masking with 0xFFFFFF drops the alpha byte, and %06X
		// prints the rest as six uppercase hex digits, so 0xFF3F51B5 becomes "#3F51B5".
		// App.getInstance() must be able to supply resources at this point.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BACKGROUND_COLOR			).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BACKGROUND_COLOR				, String.format("#%06X", (0xFFFFFF & App.getInstance().getResources().getColor(R.color.def_summary_title_bg))  ) 	);
		// Same conversion, using the accent colour for the border.
		if (this.getDbValue(ParamsKeys.PARAM_PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BORDER_COLOR			).equals("")) this.setValue(ParamsKeys.PARAM_PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_BORDER_COLOR			, String.format("#%06X", (0xFFFFFF & App.getInstance().getResources().getColor(R.color.colorAccent))        ) 	);
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_TEXT_COLOR					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SUMMARY_TITLE_TEXT_COLOR					, String.format("#%06X", (0xFFFFFF & App.getInstance().getResources().getColor(R.color.def_summary_title_fg))  ) 	);
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_LANDSCAPE			).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_LANDSCAPE			, 1 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_PORTRAIT				).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DASHBOARD_COLUMN_COUNT_PORTRAIT			, 1 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_ICON_SIZE								).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_ICON_SIZE								, 0 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_COLLECTION_CLOSED_MESSAGE				).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_COLLECTION_CLOSED_MESSAGE				, 1 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ENABLE_APP_BAR								).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_ENABLE_APP_BAR								, 1 );
		// Stored as "-1"; getIntValue returns -1, while getBooleanValue would treat it as false.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_BAR_POSITION							).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_APP_BAR_POSITION	, -1 );		
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_SYNC_REPORT							).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_SYNC_REPORT							, 0 );			
		// The label text comes from the current string resources when the default is written, and
		// it is not refreshed later because the key is no longer blank.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATASENT					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATASENT					, App.getInstance().getResources().getString(R.string.lblSyncMessageDataSent			)  );  			
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATATOSEND					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_DATATOSEND				, App.getInstance().getResources().getString(R.string.lblSyncMessageDataToSend		)  );  			
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILESENT					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILESENT					, App.getInstance().getResources().getString(R.string.lblSyncMessageFileSent			)  );  			
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILETOSEND					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SYNC_REPORT_LBL_FILETOSEND				, App.getInstance().getResources().getString(R.string.lblSyncMessageFileToSend		)  );  			
		// false and true are stored as the words "false" and "true", which getIntValue cannot
		// parse; read these keys with getBooleanValue.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISABLE_INCREMENTAL_SEARCH					).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_DISABLE_INCREMENTAL_SEARCH					, false );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_EXIT_MESSAGE 							).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_SHOW_EXIT_MESSAGE							, true );		
		if (this.getDbValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_CHANGE_MAIN_TITLE 							).equals("")) this.setValue(ParamsKeys.PARAM_KEY_GUI_CUSTOM_CHANGE_MAIN_TITLE							, true );		
		
		// Plain integers, stored as "10" here and "30" below.
		if (this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_CANCEL_ALARM_TIMEOUT						).equals("")) this.setValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_CANCEL_ALARM_TIMEOUT						, 10 );
		if (this.getDbValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_ALARM_INTERVAL							).equals("")) this.setValue(ParamsKeys.PARAM_KEY_ALARM_BEACON_ALARM_INTERVAL							, 30 );
		
		// Always reset the "beacons service stopped in background" flag
		this.setValue(ParamsKeys.PARAM_KEY_LOCALFLAGS_BACKGROUND_STOP_BEACONS_SERVICE	, false );

		
	}
	
	/**
	 * Shorthand for getIntValue with 0 as the fallback, so a blank or non-numeric value looks the
	 * same as a stored "0".
	 */
	public int getIntValue(String psKey){
		return this.getIntValue(psKey, 0);
	}
	
	/**
	 * Parses the cached text, decrypted in the case of the password, with Integer.parseInt, and
	 * returns piDefaultValue on any failure without logging. For example "42" gives 42, while "",
	 * "5.0", "true" and a number beyond the int range each give the default.
	 */
	public int getIntValue(String psKey, int piDefaultValue){
		int liRet = piDefaultValue;
		try {
			liRet = Integer.parseInt(this._getValue(psKey));
		} catch (Exception e) {}
		return liRet;
	}

	/**
	 * Shorthand with "" as the fallback.
	 */
	public String getStringValue(String psKey){
		return this.getStringValue(psKey, "");
	}
	
	/**
	 * Returns psDefaultValue when the cached text is null or empty, so an empty string stored on
	 * purpose, such as the server URL default, cannot be told apart from an unset key.
	 */
	public String getStringValue(String psKey, String psDefaultValue){
		String lsValue = this._getValue(psKey);
		return ( (lsValue == null) || (lsValue.equals("")) ) ? psDefaultValue : lsValue; 
	}
	
	/**
	 * Like getIntValue, but uses Long.parseLong and a fixed fallback of 0 with no logging. It
	 * covers values beyond the int range: "10000000000" parses here but gives the fallback in
	 * getIntValue.
	 */
	public long getLongValue(String psKey){
		long llValue = 0;
		try{
			llValue = Long.parseLong(this._getValue(psKey));
		}catch (Exception e) {}
		return llValue;
	}

	/**
	 * Parses with Double.parseDouble and returns 0 on failure. Unlike the other getters it logs
	 * the exception, so each read of a blank key is logged. Integer text parses too: "60000" gives
	 * 60000.0.
	 */
	public double getDoubleValue(String psKey){
		double liRet = 0;
		try {
			liRet = Double.parseDouble( this._getValue(psKey) );
		} catch (Exception e) {
			Logger.e(e);
		}
		return liRet;
	}
	
	/**
	 * Accepts both encodings this class writes. It first tries the integer form, using -1 as the
	 * marker for text that did not parse: a value above 0 is true and 0 is false, so "1" gives
	 * true and "0" gives false. Otherwise it falls back to Boolean.parseBoolean, which is true
	 * only for "true" in any letter case; "false", "", "yes" and a stored negative number such as
	 * "-1" all give false.
	 */
	public boolean getBooleanValue(String psKey){
		boolean lbRet = false;
		int llRet = this.getIntValue(psKey, -1);
		if (llRet<0){
			try {
				lbRet = Boolean.parseBoolean(this._getValue(psKey));
			} catch (Exception e) {
				Logger.e(e);
			}
		}else{
			lbRet = (llRet>0);
		}
		return lbRet;
	}
	
	
	/**
	 * Passes the text through unchanged; a null value is ignored by _setValue, leaving both the
	 * cache and the database as they were.
	 */
	public void setValue(String psKey, String psValue){
		this._setValue(psKey, psValue);
	}
	
	/**
	 * Stores the decimal text, so 60000 becomes "60000".
	 */
	public void setValue(String psKey, int piValue){
		this._setValue(psKey, String.valueOf(piValue));
	}

	/**
	 * Same for long; the text reads back through getLongValue, and through getIntValue only while
	 * it is within the int range.
	 */
	public void setValue(String psKey, long plValue){
		this._setValue(psKey, String.valueOf(plValue));
	}
	
	/**
	 * String.valueOf on a double writes a decimal point or an exponent, so 5d becomes "5.0" and
	 * 1e10 becomes "1.0E10". getIntValue and getLongValue cannot parse either form, so read such
	 * keys with getDoubleValue.
	 */
	public void setValue(String psKey, double plValue){
		this._setValue(psKey, String.valueOf(plValue));
	}

	/**
	 * Stores "true" or "false", which getBooleanValue reads through its parseBoolean branch.
	 */
	public void setValue(String psKey, boolean pbValue){
		this._setValue(psKey, String.valueOf(pbValue));
	}
	
}
