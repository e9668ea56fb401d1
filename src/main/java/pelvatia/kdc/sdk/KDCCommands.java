/*
 * Collects fixed string codes, named as get, set, query and action commands, along with a few raw
 * byte values, two terminators, on/off markers and a nested set of single-bit flags. Nothing here
 * sends or parses anything, and every member is static, so there is no shared instance state and
 * no call order to respect. Most readable codes come in get/set pairs that differ in one
 * character: a trailing G versus S for multi-letter codes, or lower versus upper case for
 * one-letter codes. Enable and disable variants are usually a stem followed by the same 1 or 0
 * that CMD_ON and CMD_OFF hold.
 */
package pelvatia.kdc.sdk;

/**
 * Package-private, so these names can only be used from classes in pelvatia.kdc.sdk even though
 * each field is declared public.
 */
class KDCCommands {

    /**
     * Holds the same text as SET_BLUETOOTH_ACTIVATE_CONNECTION further down; equal String literals
     * refer to one interned object, so the two names are fully interchangeable and cannot both
     * appear as case labels in a single switch.
     */
    public static final String ACTIVATE_BLUETOOTH_CONNECTION = "bTC";
    public static final String AUTH_UHF_TAG = "GRUN";
    public static final String CONFIRM_MEMORY_CONFIGURATION_CHANGE = "GFCC";
    /**
     * The trailing digit matches CMD_OFF here and CMD_ON on the next line, so "GuS" + CMD_OFF
     * equals DISABLE_ALL_BUTTONS.
     */
    public static final String DISABLE_ALL_BUTTONS = "GuS0";
    public static final String ENABLE_ALL_BUTTONS = "GuS1";
    /**
     * Pairs with IS_CURRENT_MFI_MODE_ENABLED ("GfG"): the same stem with S to set and G to read.
     */
    public static final String ENABLE_CURRENT_MFI_MODE = "GfS";
    public static final String ENABLE_ENTER_KEY_FUNCTION = "GESE";
    public static final String ENABLE_EXTEND_KEYPAD = "GESX";
    public static final String ENABLE_KEYPAD = "GkNS";
    public static final String EXEC_UHF_SMART_HOPPING = "GRUH";
    /**
     * Differs from GET_AES_KEY_LENGTH only in the case of one letter (K versus k), so every
     * comparison of these codes must be case-sensitive; equalsIgnoreCase would treat the two as
     * one command.
     */
    public static final String GET_AES_KEY = "GnMKG";
    public static final String GET_AES_KEY_LENGTH = "GnMkG";
    public static final String GET_AGE_VERIFY = "GVAG";
    public static final String GET_AIM_ID_SETTING = "GEGA";
    public static final String GET_AUTO_ERASE_SETTING = "GnEG";
    public static final String GET_AUTO_MENU_EXIT = "GX2";
    public static final String GET_AUTO_RECONNECT = "bTRG";
    public static final String GET_AUTO_TRIGGER_MODE = "GtGM";
    public static final String GET_AUTO_TRIGGER_REREAD_DELAY = "GtGD";
    /**
     * One-letter getters here use a lower-case letter and the matching setter uses its upper-case
     * form, as in "o" versus SET_BARCODE_OPTION "O", "c" versus "C", "l" versus "L" and "t" versus
     * "T".
     */
    public static final String GET_BARCODE_OPTION = "o";
    public static final String GET_BATTERY_LEVEL = "B";
    public static final String GET_BEEPER_ON_CONNECT = "GbCG";
    public static final String GET_BEEPER_ON_SCAN = "GbSG";
    /**
     * Unlike most getters, this one and GET_BEEPER_VOLUME_SETTING end in the digits 2 and 3 rather
     * than G, next to the 0/1 setters Gb0, Gb1, GbV0 and GbV1.
     */
    public static final String GET_BEEPER_SETTING = "Gb2";
    public static final String GET_BEEPER_VOLUME_SETTING = "Gb3";
    /**
     * Read and write use trailing 0 and 1 here: "bT70" reads the timeout and
     * SET_BLUETOOTH_AUTO_POWER_OFF_TIMEOUT "bT71" sets it. The next constant's "bTO" stem uses the
     * letter O, not the digit 7, so the two families look alike but never collide.
     */
    public static final String GET_BLUETOOTH_AUTO_POWER_OFF_TIMEOUT = "bT70";
    public static final String GET_BLUETOOTH_AUTO_POWER_ON_DELAY = "bTO0";
    public static final String GET_BLUETOOTH_DISCONNECT_BUTTON = "bTdG";
    public static final String GET_BLUETOOTH_FIRMWARE_VERSION = "bTV";
    public static final String GET_BLUETOOTH_MAC_ADDRESS = "bT9";
    public static final String GET_BLUETOOTH_OPTION = "bT0";
    public static final String GET_BLUETOOTH_PROFILE = "bTcG";
    public static final String GET_BRIGHTNESS_LEVEL = "GMOG";
    public static final String GET_CHARGING_PHONE_STATUS = "GhPG";
    public static final String GET_CHARGING_PHONE_THRESHOLD = "GhTG";
    public static final String GET_CONNECTION_MODE = "GhCG";
    public static final String GET_CURRENT_DB_MEMORY_SIZE = "GFM";
    public static final String GET_CURRENT_KDC_BUTTON_STATUS = "GuG";
    public static final String GET_DATA_FORMAT = "GnF";
    public static final String GET_DATA_PREFIX = "GEGP";
    public static final String GET_DATA_PROCESS_MODE = "u";
    public static final String GET_DATA_SUFFIX = "GEGS";
    public static final String GET_DATE_TIME = "c";
    public static final String GET_DISPLAY_FORMAT = "GYG";
    public static final String GET_DISPLAY_PARTIAL_DATA_ACTION = "Gpt2";
    public static final String GET_DISPLAY_PORT_CONNECTION_STATUS = "GC2";
    public static final String GET_DISPLAY_SCROLL_ENABLE = "GL2";
    /**
     * "GnDG" differs from the HID delay getters "GndBG" and "GndCG" by the case of d and by
     * length, so a lookup keyed on the exact string keeps them apart.
     */
    public static final String GET_DUPLICATE_CHECK = "GnDG";
    public static final String GET_EXTENDED_BATTERY_LEVEL = "Gx";
    public static final String GET_FIRMWARE_BUILD = "Iv";
    public static final String GET_FIRMWARE_VERSION = "V";
    public static final String GET_GPS_AUTO_POWER_OFF_TIMEOUT = "GG7G";
    public static final String GET_GPS_POWER_MODE = "GG6G";
    public static final String GET_HANDSHAKE_MODE = "h";
    public static final String GET_HHP_MENU_BARCODE_STATE = "GnBG";
    public static final String GET_HID_AUTO_LOCK_TIME = "GHTG";
    public static final String GET_HID_CONTROL_CHARATER_MODE = "GnCG";
    public static final String GET_HID_INITIAL_DELAY = "GndBG";
    public static final String GET_HID_INTER_CHARATER_DELAY = "GndCG";
    public static final String GET_HID_KEYBOARD_LAYOUT = "GHKG";
    public static final String GET_HID_REPLACEMENT_CHAR_OF_CONTROL_CHAR = "GHRG";
    public static final String GET_IMAGE_CAPTURE_SETTING = "GIMG";
    public static final String GET_IMAGE_FORMAT = "GIFG";
    public static final String GET_IMAGE_PIXEL_DEPTH = "GIDG";
    public static final String GET_IOS_AUTHENTICACTION_CHIP_INSTALLED_OR_NOT = "Gi";
    public static final String GET_KDC_MODE = "GKG";
    public static final String GET_LANGUAGE = "GnOLG";
    public static final String GET_MEMORY_COFIGURATION = "GFCG";
    /**
     * Ends in the digit 1 rather than G, so it does not follow the G/S getter pattern used by its
     * Gn neighbours.
     */
    public static final String GET_MEMORY_LEFT = "GnS1";
    public static final String GET_MINIMUM_BARCODE_LENGTH = "l";
    public static final String GET_MSR_CARD_TYPE = "GnMYG";
    public static final String GET_MSR_DATA_ENCRYPT_MODE = "GnMEG";
    public static final String GET_MSR_DATA_TYPE = "GnMDG";
    public static final String GET_MSR_ERROR_BEEP = "GnMBG";
    public static final String GET_MSR_PARTIAL_DATA_ACTION = "GnMPTG";
    public static final String GET_MSR_PARTIAL_DATA_LENGTH = "GnMPLG";
    public static final String GET_MSR_PARTIAL_DATA_START_POSITION = "GnMPOG";
    public static final String GET_MSR_SENTINEL_ENABLE = "GnMIG";
    public static final String GET_MSR_TRACK_SELECTION = "GnMTG";
    public static final String GET_MSR_TRACK_SEPARATOR = "GnMSG";
    public static final String GET_NFC_DATA_FORMAT = "GRDG";
    /**
     * Differs from GET_NFC_UID_ONLY_ENABLE ("GRFG") only in the case of the f, so these two NFC
     * getters must be matched case-sensitively.
     */
    public static final String GET_NFC_EXTENDED_FORMAT = "GRfG";
    public static final String GET_NFC_INSTALLED = "GRQN";
    public static final String GET_NFC_POWER_ENABLE = "GRNG";
    public static final String GET_NFC_UID_ONLY_ENABLE = "GRFG";
    public static final String GET_NUMBER_STORED_BARCODE = "N";
    public static final String GET_PARTIAL_DATA_ACTION = "GEGT";
    public static final String GET_PARTIAL_DATA_LENGTH = "GEGL";
    public static final String GET_PARTIAL_DATA_START_POSITION = "GEGO";
    public static final String GET_POWER_ON_BEEP = "GbPG";
    public static final String GET_SCAN_IF_CONNECTED = "GnsG";
    public static final String GET_SCAN_TIMEOUT = "t";
    public static final String GET_SECURITY_LEVEL = "z";
    public static final String GET_SERIAL_NUMBER = "M";
    public static final String GET_SLEEP_TIMEOUT = "GnTG";
    /**
     * Lower-case "p" reads a stored barcode while upper-case "P" on the next line reads all of
     * them; the case alone selects the command.
     */
    public static final String GET_STORED_BARCODE = "p";
    public static final String GET_STORED_BARCODE_ALL = "P";
    public static final String GET_SYMBOLOGY = "s";
    public static final String GET_TERMINATION_CHARACTER = "GTG";
    public static final String GET_TEST_DATA_SIZE = "GoBG";
    /**
     * Many UHF codes share the "GRU" stem and are told apart only by the case of the following
     * letter: "GRUsG" here versus SET_UHF_UNTRACEABLE "GRUS", "GRUdG" versus "GRUDG", "GRUpG"
     * versus "GRUPG", and "GRUhG" versus EXEC_UHF_SMART_HOPPING "GRUH".
     */
    public static final String GET_UHF_ACTIVE_READ_MODE = "GRUsG";
    public static final String GET_UHF_BEEP_COUNT = "GRUcG";
    public static final String GET_UHF_CHARGING_PHONE = "GRUpG";
    public static final String GET_UHF_DATA_FORMAT = "GRUDG";
    public static final String GET_UHF_DATA_TYPE = "GRUMG";
    public static final String GET_UHF_DUPLICATE_CHECK = "GRUdG";
    public static final String GET_UHF_MODULE_ID = "GRUq";
    public static final String GET_UHF_OPERATION_MODE = "GROG";
    public static final String GET_UHF_POWER = "GRUPG";
    public static final String GET_UHF_POWER_LEVEL = "GRUAG";
    public static final String GET_UHF_POWER_OFF_TIME = "GRUFG";
    public static final String GET_UHF_POWER_ON_TIME = "GRUOG";
    public static final String GET_UHF_QUERY_PARAM = "GRUYG";
    public static final String GET_UHF_READ_MODE = "GRRG";
    public static final String GET_UHF_READ_TIMEOUT = "GRUtG";
    public static final String GET_UHF_REGION = "GRUCG";
    public static final String GET_UHF_SELECT_PARAM = "GRUEG";
    public static final String GET_UHF_SMART_HOPPING_ENABLE = "GRUhG";
    public static final String GET_UHF_STOP_ACTIVE_READ_MODE = "GRUoG";
    public static final String GET_UHF_STORE_DATA = "GRUrG";
    public static final String GET_UHF_TAG_LIST = "GRUK";
    public static final String GET_VIBRATOR = "GnVG";
    public static final String GET_WIFI_AP_PASSCODE = "GwAPG";
    public static final String GET_WIFI_AP_SSID = "GwASG";
    public static final String GET_WIFI_AUTO_CONNECT = "GwCG";
    public static final String GET_WIFI_CERTIFICATION = "GwSCG";
    public static final String GET_WIFI_INSTALLATION_STATUS = "GwQ";
    public static final String GET_WIFI_POWER = "GwPG";
    public static final String GET_WIFI_PROTOCOL = "GwSLG";
    public static final String GET_WIFI_SERVER_IP_ADDRESS = "GwSIG";
    public static final String GET_WIFI_SERVER_PAGE = "GwSPG";
    public static final String GET_WIFI_SERVER_PORT_NUMBER = "GwSNG";
    public static final String GET_WIFI_SERVER_URL_ADDRESS = "GwSUG";
    public static final String GET_WIFI_SSL = "GwSSG";
    /**
     * These four byte constants fit the signed byte range of -128 to 127, so the int literals need
     * no cast. Within this class they serve as the elements of HEX_LOCK and HEX_UNLOCK.
     */
    public static final byte HEX_ETX = 2;
    public static final byte HEX_F = 15;
    public static final byte HEX_K = 75;
    public static final byte HEX_STX = 3;
    /**
     * The IS_ queries end in G like the getters and share a stem with an enable code elsewhere in
     * the class: "GfG" with "GfS", "GEGE" with "GESE", "GEGX" with "GESX" and "GkNG" with "GkNS".
     */
    public static final String IS_CURRENT_MFI_MODE_ENABLED = "GfG";
    public static final String IS_ENTER_KEY_FUNCTION_ENABLED = "GEGE";
    public static final String IS_EXTEND_KEYPAD_ENABLED = "GEGX";
    public static final String IS_KEYPAD_ENABLED = "GkNG";
    public static final String IS_MFI_AUTH_CHIP_INSTALLED = "bTi";
    public static final String IS_UHF_MODULE_ATTACHED = "GRUQ";
    public static final String KILL_UHF_TAG = "GRUZ";
    public static final String READ_TEST_DATA = "GoBP";
    public static final String READ_UHF_TAG_MEMORY = "GRUR";
    public static final String SELECT_UHF_TAG = "GRUT";
    public static final String SET_AES_KEY = "GnMKS";
    public static final String SET_AES_KEY_LENGTH = "GnMkS";
    public static final String SET_AGE_VERIFY = "GVAS";
    public static final String SET_AIM_ID_SETTING = "GESA";
    /**
     * Paired with GET_AUTO_ERASE_SETTING "GnEG": the stem "GnES" takes a 0 or 1 suffix to switch,
     * the same shape as the auto-trigger and duplicate-check pairs below.
     */
    public static final String SET_AUTO_ERASE_DISABLE = "GnES0";
    public static final String SET_AUTO_ERASE_ENABLE = "GnES1";
    public static final String SET_AUTO_MENU_EXIT = "GX";
    public static final String SET_AUTO_RECONNECT = "bTRS";
    public static final String SET_AUTO_TRIGGER_MODE_DISABLE = "GtSM0";
    public static final String SET_AUTO_TRIGGER_MODE_ENABLE = "GtSM1";
    public static final String SET_AUTO_TRIGGER_REREAD_DELAY = "GtSD";
    public static final String SET_BARCODE_OPTION = "O";
    /**
     * The beeper switch uses 0 and 1 after "Gb", while the volume codes insert V, with 0 for low
     * and 1 for high, so the suffix digit does not always mean off and on.
     */
    public static final String SET_BEEPER_OFF = "Gb0";
    public static final String SET_BEEPER_ON = "Gb1";
    public static final String SET_BEEPER_ON_CONNECT = "GbCS";
    public static final String SET_BEEPER_ON_SCAN = "GbSS";
    public static final String SET_BEEPER_VOLUME_HIGH = "GbV1";
    public static final String SET_BEEPER_VOLUME_LOW = "GbV0";
    /**
     * Same text as ACTIVATE_BLUETOOTH_CONNECTION near the top of the class; both names yield one
     * interned String.
     */
    public static final String SET_BLUETOOTH_ACTIVATE_CONNECTION = "bTC";
    public static final String SET_BLUETOOTH_AUTO_CONNECT = "bT3";
    public static final String SET_BLUETOOTH_AUTO_POWER_OFF = "bT5";
    public static final String SET_BLUETOOTH_AUTO_POWER_OFF_TIMEOUT = "bT71";
    public static final String SET_BLUETOOTH_AUTO_POWER_ON = "bT4";
    public static final String SET_BLUETOOTH_AUTO_POWER_ON_DELAY = "bTO1";
    public static final String SET_BLUETOOTH_BEEP_WARNING = "bT6";
    public static final String SET_BLUETOOTH_DISCONNECT_BUTTON = "bTdS";
    public static final String SET_BLUETOOTH_MAC_ADDRESS = "bTD";
    /**
     * Master and slave share the "bTA" stem and are chosen by the final 1 or 0.
     */
    public static final String SET_BLUETOOTH_MASTER_MODE = "bTA1";
    public static final String SET_BLUETOOTH_PAIRING = "bT2";
    public static final String SET_BLUETOOTH_PIN = "bTE";
    public static final String SET_BLUETOOTH_PIN2 = "bTP";
    public static final String SET_BLUETOOTH_POWER = "bT1";
    /**
     * "bT80" and "bT81" differ from the timeout codes "bT70" and "bT71" only in the third
     * character, so they belong to a separate setting despite the same suffix scheme.
     */
    public static final String SET_BLUETOOTH_POWER_OFF_MESSAGE_DISABLE = "bT80";
    public static final String SET_BLUETOOTH_POWER_OFF_MESSAGE_ENABLE = "bT81";
    public static final String SET_BLUETOOTH_PROFILE = "bTc";
    public static final String SET_BLUETOOTH_SLAVE_MODE = "bTA0";
    public static final String SET_BLUETOOTH_TOGGLE = "bTHA";
    /**
     * These two wakeup codes hold exactly the same text as SET_LEADING_NULL_BYTES_DISABLE and
     * SET_LEADING_NULL_BYTES_ENABLE, so either pair of names sends identical codes.
     */
    public static final String SET_BLUETOOTH_WAKEUP_NULL_DISABLE = "bTW0";
    public static final String SET_BLUETOOTH_WAKEUP_NULL_ENABLE = "bTW1";
    public static final String SET_BRIGHTNESS_LEVEL = "GMOS";
    /**
     * Upper-case "GB" stem, distinct from the lower-case "Gb" beeper codes above; 1 is lock and 0
     * is unlock.
     */
    public static final String SET_BUTTON_LOCK = "GB1";
    public static final String SET_BUTTON_UNLOCK = "GB0";
    public static final String SET_CHARGING_PHONE_STATUS = "GhPS";
    public static final String SET_CHARGING_PHONE_THRESHOLD = "GhTS";
    public static final String SET_CONFIRM_TO_SEND_DISABLE = "bTS0";
    public static final String SET_CONFIRM_TO_SEND_ENABLE = "bTS1";
    public static final String SET_CONNECTION_MODE = "GhCS";
    public static final String SET_CUSTOM_BEEP_TONE = "GMBC";
    public static final String SET_CUSTOM_VIBRATION = "GMVC";
    public static final String SET_DATA_FORMAT = "w";
    public static final String SET_DATA_PREFIX = "GESP";
    public static final String SET_DATA_PROCESS_MODE = "U";
    public static final String SET_DATA_SUFFIX = "GESS";
    public static final String SET_DATE_TIME = "C";
    public static final String SET_DISCONNECT_NOTIFICATION = "bTX";
    /**
     * "GMd" and "GMD" differ only in case, so the plain bitmap code and the clear-then-bitmap code
     * are separated by that one letter.
     */
    public static final String SET_DISPLAY_BITMAP = "GMd";
    public static final String SET_DISPLAY_BITMAP_AFTER_CLEAR = "GMD";
    public static final String SET_DISPLAY_CLEAR = "GMC0";
    public static final String SET_DISPLAY_FORMAT = "GY";
    public static final String SET_DISPLAY_MESSAGE = "GMT";
    public static final String SET_DISPLAY_MESSAGE_AND_GET_CONFIRM = "GMQ";
    public static final String SET_DISPLAY_MESSAGE_DURATION = "GMS";
    public static final String SET_DISPLAY_MESSAGE_FONT_SIZE = "GMf";
    public static final String SET_DISPLAY_MESSAGE_TEXT_ATTRIBUTE = "GMR";
    public static final String SET_DISPLAY_PARTIAL_DATA_ACTION = "Gpt";
    public static final String SET_DISPLAY_PARTIAL_DATA_LENGTH = "Gpl";
    public static final String SET_DISPLAY_PARTIAL_DATA_START_POSITION = "Gps";
    public static final String SET_DISPLAY_PORT_CONNECTION_STATUS = "GC";
    /**
     * "GM" is also the start of every other GM code in this class, as "GX", "GY" and "GC" are of
     * their getters, so telling these apart needs a comparison of the whole string, not a prefix
     * test.
     */
    public static final String SET_DISPLAY_POSITION = "GM";
    public static final String SET_DISPLAY_SCROLL_DISABLE = "GL0";
    public static final String SET_DISPLAY_SCROLL_ENABLE = "GL1";
    public static final String SET_DUPLICATE_CHECK_DISABLE = "GnDS0";
    public static final String SET_DUPLICATE_CHECK_ENABLE = "GnDS1";
    /**
     * Lower-case "e" erases only the last stored entry while upper-case "E" on the next line
     * erases memory, so the case alone chooses how much is removed.
     */
    public static final String SET_ERASE_LAST_STORED_DATA = "e";
    public static final String SET_ERASE_MEMORY = "E";
    public static final String SET_FACTORY_DEFAULT = "F";
    public static final String SET_FAILURE_ALERT_BEEP = "GMB0";
    /**
     * Finish and start of synchronization share the "GS" stem and are chosen by 0 and 1, the
     * second appearing further down as SET_START_SYNCHRONIZATION.
     */
    public static final String SET_FINISH_SYNCHRONIZATION = "GS0";
    public static final String SET_GPS_AUTO_POWER_OFF = "GG5";
    public static final String SET_GPS_AUTO_POWER_OFF_TIMEOUT = "GG7S";
    public static final String SET_GPS_BYPASS_DATA_MODE = "GG2";
    public static final String SET_GPS_MODULE_POWER = "GG1";
    public static final String SET_GPS_MODULE_RESET = "GG3";
    public static final String SET_GPS_POWER_MODE = "GG6S";
    public static final String SET_GPS_SIGNAL_ACQUIRING_TEST = "GG4";
    public static final String SET_HANDSHAKE_MODE = "H";
    public static final String SET_HHP_MENU_BARCODE_STATE = "GnBS";
    public static final String SET_HID_AUTO_LOCK_TIME = "GHTS";
    public static final String SET_HID_CONTROL_CHARATER_MODE = "GnCS";
    public static final String SET_HID_INITIAL_DELAY = "GndBS";
    public static final String SET_HID_INTER_CHARATER_DELAY = "GndCS";
    public static final String SET_HID_KEYBOARD_LAYOUT = "GHKS";
    public static final String SET_HID_REPLACEMENT_CHAR_OF_CONTROL_CHAR = "GHRS";
    public static final String SET_IMAGE_CAPTURE_DISABLE = "GIMS0";
    public static final String SET_IMAGE_CAPTURE_ENABLE = "GIMS1";
    public static final String SET_IMAGE_FORMAT = "GIFS";
    public static final String SET_IMAGE_PIXEL_DEPTH = "GIDS";
    public static final String SET_IMAGE_SNAP_SHIP = "GINH";
    public static final String SET_KDC_MODE = "GKS";
    public static final String SET_LANGUAGE = "GnOLS";
    /**
     * Duplicates the text of SET_BLUETOOTH_WAKEUP_NULL_DISABLE and
     * SET_BLUETOOTH_WAKEUP_NULL_ENABLE; both pairs resolve to the same interned strings.
     */
    public static final String SET_LEADING_NULL_BYTES_DISABLE = "bTW0";
    public static final String SET_LEADING_NULL_BYTES_ENABLE = "bTW1";
    public static final String SET_LED_STATE = "GML";
    public static final String SET_LOCK_DATE_TIME_CHANGE = "GD";
    /**
     * Lock takes suffix 1 and the matching unlock, SET_UNLOCK_PARTIAL_DISPLAY_MENU_ENTRY, takes 0
     * on the same "Gpm" stem.
     */
    public static final String SET_LOCK_PARTIAL_DISPLAY_MENU_ENTRY = "Gpm1";
    public static final String SET_MEMORY_COFIGURATION = "GFCS";
    /**
     * Suffix 1 sets a menu password and the following "GW0" sets none.
     */
    public static final String SET_MENU_PASSWORD = "GW1";
    public static final String SET_MENU_PASSWORD_NONE = "GW0";
    public static final String SET_MINIMUM_BARCODE_LENGTH = "L";
    public static final String SET_MSR_CARD_TYPE = "GnMYS";
    public static final String SET_MSR_DATA_ENCRYPT_MODE = "GnMES";
    public static final String SET_MSR_DATA_TYPE = "GnMDS";
    public static final String SET_MSR_ERROR_BEEP = "GnMBS";
    public static final String SET_MSR_PARTIAL_DATA_ACTION = "GnMPTS";
    public static final String SET_MSR_PARTIAL_DATA_LENGTH = "GnMPLS";
    public static final String SET_MSR_PARTIAL_DATA_START_POSITION = "GnMPOS";
    public static final String SET_MSR_SENTINEL_ENABLE = "GnMIS";
    public static final String SET_MSR_TRACK_SELECTION = "GnMTS";
    public static final String SET_MSR_TRACK_SEPARATOR = "GnMSS";
    public static final String SET_NFC_DATA_FORMAT = "GRDS";
    public static final String SET_NFC_DATA_INTO_TAG = "GRW";
    public static final String SET_NFC_EXTENDED_FORMAT = "GRfS";
    public static final String SET_NFC_POWER_ENABLE = "GRNS";
    public static final String SET_NFC_UID_ONLY = "GRFS";
    public static final String SET_PARTIAL_DATA_ACTION = "GEST";
    public static final String SET_PARTIAL_DATA_LENGTH = "GESL";
    public static final String SET_PARTIAL_DATA_START_POSITION = "GESO";
    public static final String SET_POWER_ON_BEEP = "GbPS";
    public static final String SET_SCAN_BUTTON_LOCK = "GNS";
    public static final String SET_SCAN_IF_CONNECTED = "GnsS";
    public static final String SET_SCAN_TIMEOUT = "T";
    public static final String SET_SECURITY_LEVEL = "Z";
    public static final String SET_SLEEP_TIMEOUT = "GnTS";
    public static final String SET_SOFTWARE_TRIGGER = "D";
    public static final String SET_START_SYNCHRONIZATION = "GS1";
    public static final String SET_SUCCESS_ALERT_BEEP = "GMB1";
    public static final String SET_SYMBOLOGY = "S";
    public static final String SET_TERMINATION_CHARACTER = "GTS";
    public static final String SET_TEST_DATA_SIZE = "GoBS";
    public static final String SET_UHF_ACTIVE_READ_MODE = "GRUsS";
    public static final String SET_UHF_BEEP_COUNT = "GRUcS";
    public static final String SET_UHF_BURST_MODE = "GRUf";
    /**
     * A one-letter code in the middle of the UHF set; it shares no stem with the other UHF codes,
     * which all begin "GR".
     */
    public static final String SET_UHF_CANCEL_READING = "a";
    public static final String SET_UHF_CHARGING_PHONE = "GRUpS";
    public static final String SET_UHF_DATA_FORMAT = "GRUDS";
    public static final String SET_UHF_DATA_TYPE = "GRUMS";
    public static final String SET_UHF_DUPLICATE_CHECK = "GRUdS";
    public static final String SET_UHF_OPERATION_MODE = "GROS";
    public static final String SET_UHF_POWER = "GRUPS";
    public static final String SET_UHF_POWER_LEVEL = "GRUAS";
    public static final String SET_UHF_POWER_OFF_TIME = "GRUFS";
    public static final String SET_UHF_POWER_ON_TIME = "GRUOS";
    public static final String SET_UHF_QUERY_PARAM = "GRUYS";
    public static final String SET_UHF_READ_MODE = "GRRS";
    public static final String SET_UHF_READ_TIMEOUT = "GRUtS";
    public static final String SET_UHF_REGION = "GRUCS";
    public static final String SET_UHF_SELECT_PARAM = "GRUES";
    public static final String SET_UHF_SMART_HOPPING_ENABLE = "GRUhS";
    public static final String SET_UHF_STOP_ACTIVE_READ_MODE = "GRUoS";
    public static final String SET_UHF_STORE_DATA = "GRUrS";
    public static final String SET_UHF_TAG_LOCK = "GRUL";
    public static final String SET_UHF_UNTRACEABLE = "GRUS";
    public static final String SET_UHF_USER_READ_WRITE_MODE = "GRUUS";
    public static final String SET_UNLOCK_PARTIAL_DISPLAY_MENU_ENTRY = "Gpm0";
    public static final String SET_VIBRATOR = "GnVS";
    public static final String SET_WIFI_AP_PASSCODE = "GwAPS";
    public static final String SET_WIFI_AP_SSID = "GwASS";
    public static final String SET_WIFI_AUTO_CONNECT = "GwCS";
    public static final String SET_WIFI_CERTIFICATION = "GwSCS";
    public static final String SET_WIFI_POWER = "GwPS";
    public static final String SET_WIFI_PROTOCOL = "GwSLS";
    public static final String SET_WIFI_SERVER_IP_ADDRESS = "GwSIS";
    public static final String SET_WIFI_SERVER_PAGE = "GwSPS";
    public static final String SET_WIFI_SERVER_PORT_NUMBER = "GwSNS";
    public static final String SET_WIFI_SERVER_URL_ADDRESS = "GwSUS";
    public static final String SET_WIFI_SSL = "GwSSS";
    public static final String WAKEUP = "W";
    public static final String WRITE_UHF_TAG_MEMORY = "GRUW";
    /**
     * Two terminators are defined: the character # and a carriage return, a single character with
     * code 13. Which one a given command is followed by is not decided in this class.
     */
    public static final String CMD_TERMINATOR = "#";
    public static final String CMD_STR_TERMINATOR = "\r";
    /**
     * Text markers, the characters '1' and '0'; CMD_ON_HEX and CMD_OFF_HEX below instead hold the
     * raw byte values 1 and 0, so the two pairs are not interchangeable when building bytes.
     */
    public static final String CMD_ON = "1";
    public static final String CMD_OFF = "0";
    /**
     * The two sequences are three bytes each and differ only in their last element, HEX_STX versus
     * HEX_ETX. They are read once to build SET_COMMAND_LOCK and SET_COMMAND_UNLOCK.
     */
    public static final byte[] HEX_LOCK = {HEX_F, HEX_K, HEX_STX};
    public static final byte[] HEX_UNLOCK = {HEX_F, HEX_K, HEX_ETX};
    public static final byte CMD_ON_HEX = 1;
    public static final byte CMD_OFF_HEX = 0;
    /**
     * Must stay below HEX_LOCK and HEX_UNLOCK: static fields initialize in textual order, and a
     * simple-name use before the declaration is rejected as an illegal forward reference. new
     * String(byte[]) decodes with the platform's default charset and produces a fresh object that
     * is not a constant expression, so this value cannot be a switch case label and must be
     * compared with equals, not ==.
     */
    public static final String SET_COMMAND_LOCK = new String(HEX_LOCK);
    public static final String SET_COMMAND_UNLOCK = new String(HEX_UNLOCK);

    /**
     * Bit flags: each value is a distinct power of two from 1 to 128, occupying one bit of a byte.
     * For example BLUETOOTH_AUTO_CONNECT | BLUETOOTH_AUTO_POWER_ON gives 8 | 16 = 24, and 24 & 16
     * is non-zero, which shows the auto-power-on bit is set. All eight together give 255.
     */
    static class Options {
        static final int BLUETOOTH_AUTO_CONNECT = 8;
        static final int BLUETOOTH_AUTO_POWER_OFF = 32;
        static final int BLUETOOTH_AUTO_POWER_ON = 16;
        static final int BLUETOOTH_BEEP_WARNING = 64;
        static final int BLUETOOTH_POWER = 2;
        static final int BLUETOOTH_POWER_MESSAGE = 4;
        static final int BLUETOOTH_TOGGLE = 1;
        static final int BLUETOOTH_WAKEUP_NULLS = 128;

        /**
         * Holds no state; every member of Options is a static constant, so an instance carries
         * nothing.
         */
        Options() {
        }
    }

    /**
     * Package-private and empty; since all members are static, no instance is needed to read any
     * code.
     */
    KDCCommands() {
    }
}
