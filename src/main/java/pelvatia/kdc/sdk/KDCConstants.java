// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Public enumerations of the reader API.
 * <p>
 * Two kinds of enum are used on the wire. Enums whose setter sends {@code ordinal()} are looked up
 * by ordinal, so their declaration order is part of the device protocol and must not change.
 * Enums that carry their own value (GetValue/getValue and similar) are sent and looked up by that
 * value. Every lookup returns null for an unknown number.
 */
public class KDCConstants {

    private KDCConstants() {
    }

    /** Ordinal lookup shared by the ordinal-coded enums; null when out of range. */
    static <E> E byOrdinal(E[] values, int ordinal) {
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
    }

    // ---------------------------------------------------------------- connection

    /** Transport used by KDCReader to reach the scanner. */
    public enum ConnectionMode {
        NONE, BLUETOOTH_CLASSIC, BLUETOOTH_SMART, USB_HOST, EZVSP
    }

    /** Host link the scanner itself uses ("GhCG"/"GhCS"), sent by value. */
    public enum KDCConnectionMode {
        AUTO(0), BLUETOOTH(1), USB(2);

        private final int value;

        KDCConnectionMode(int value) { this.value = value; }

        public int getValue() { return value; }

        public static KDCConnectionMode getMode(int value) {
            for (KDCConnectionMode e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Battery level at which the scanner stops charging the phone ("GhTG"/"GhTS"), in percent. */
    public enum ChargingThreshold {
        PERCENT_20(20), PERCENT_30(30), PERCENT_50(50), PERCENT_70(70), PERCENT_100(100);

        private final int value;

        ChargingThreshold(int value) { this.value = value; }

        public int getValue() { return value; }

        public static ChargingThreshold getThreshold(int value) {
            for (ChargingThreshold e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Log categories switched on with KDCReader.EnableDebug. */
    public enum DebugCategory {
        KDC_READER, KDC_READER_LOCK, KDC_READER_READ, KDC_READER_WRITE,
        KDC_DEVICE, KDC_BLUETOOTH, KDC_LE_SMART, KDC_SERVICE,
        KDC_USB, KDC_USB_CDC, KDC_USB_READ, KDC_USB_WRITE
    }

    // ---------------------------------------------------------------- data and records

    /** Kind of data a received packet carries. */
    public enum DataType {
        BARCODE, NFC, MSR, GPS, KEY_EVENT, UHF_LIST, UNKNOWN
    }

    /**
     * Format in which the scanner sends its data; sent by ordinal. PLAIN_DATA is the bare text,
     * PACKET_DATA the framed binary packet the reader parses.
     */
    public enum DataFormat {
        PLAIN_DATA, PACKET_DATA;

        public static DataFormat GetDataFormat(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Where the scanner delivers scanned data; sent by ordinal. */
    public enum DataProcess {
        PC, KEY, BT_PAIR_DISCONNECT;

        public static DataProcess GetDataProcess(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Separator between the parts of a record built by KDCReader. */
    public enum DataDelimiter {
        NONE, TAB, SPACE, COMMA, SEMICOLON
    }

    /** Terminator appended to each record built by KDCReader. */
    public enum RecordDelimiter {
        NONE, LF, CR, CRnLF, TAB
    }

    /** Key the scanner sends after barcode or MSR data; sent by ordinal. */
    public enum DataTerminator {
        NONE(""), CR("\r"), LF("\n"), CR_LF("\r\n"), TAB("\t");

        private final String terminator;

        DataTerminator(String terminator) { this.terminator = terminator; }

        /**
         * The reply is the ordinal as decimal text; a reply that is not a number is matched against
         * the terminator characters themselves.
         */
        public static DataTerminator GetDataTerminator(String reply) {
            if (reply == null) return null;
            try {
                return byOrdinal(values(), Integer.parseInt(reply.trim()));
            } catch (NumberFormatException e) {
                for (DataTerminator t : values()) if (t.terminator.equals(reply)) return t;
                return null;
            }
        }
    }

    /** Application data appended by display models; KDCData reads it from the symbology code. */
    public enum AppDataType {
        UNKNOWN(-1), QUANTITY(0x69);

        private final int code;

        AppDataType(int code) { this.code = code; }

        static AppDataType fromCode(int code) {
            for (AppDataType e : values()) if (e.code == code) return e;
            return UNKNOWN;
        }
    }

    /** What the scanner does with the part selected by the partial data options; by ordinal. */
    public enum PartialDataAction {
        DISABLED, TRANSMIT, ERASE;

        public static PartialDataAction GetActionFlag(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** AIM identifier prefix, sent by value. */
    public enum AIMIDStatus {
        DISABLED(0), ENABLED(1);

        private final int value;

        AIMIDStatus(int value) { this.value = value; }

        public int GetAIMIDStatus() { return value; }

        public static AIMIDStatus GetAIMIDStatus(int value) {
            for (AIMIDStatus e : values()) if (e.value == value) return e;
            return null;
        }
    }

    // ---------------------------------------------------------------- device settings

    public enum ButtonLockType {
        UP_DOWN_SCAN, SCAN_BUTTON_ONLY, ALL_BUTTONS
    }

    /** Idle time before the scanner sleeps, in seconds. */
    public enum SleepTimeout {
        DISABLED(0), SECONDS_30(30), MINUTES_1(60), MINUTES_2(120), MINUTES_5(300), MINUTES_10(600);

        private final int value;

        SleepTimeout(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static SleepTimeout GetSleepTimeout(int value) {
            for (SleepTimeout e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Operation mode of the scanner ("GKG"/"GKS"), sent by value. */
    public enum OperationMode {
        NORMAL(0), INVENTORY(1);

        private final int mode;

        OperationMode(int mode) { this.mode = mode; }

        public int GetMode() { return mode; }

        public static OperationMode GetOperationMode(int mode) {
            for (OperationMode e : values()) if (e.mode == mode) return e;
            return null;
        }
    }

    /** Split of the 4 MB flash between database and storage, sent by its own code. */
    public enum MemoryConfiguration {
        MEMORY_0P5M_3P5M(0), MEMORY_1M_3M(1), MEMORY_2M_2M(2), MEMORY_3M_1M(3);

        private final int code;

        MemoryConfiguration(int code) { this.code = code; }

        public int GetMemoryConfiguration() { return code; }

        public static MemoryConfiguration GetMemoryConfiguration(int code) {
            for (MemoryConfiguration e : values()) if (e.code == code) return e;
            return null;
        }
    }

    /** Beeper volume. The reader looks it up with the device level plus one, so NONE is 0. */
    public enum Volume {
        NONE(0), LOW(1), HIGH(2);

        private final int value;

        Volume(int value) { this.value = value; }

        public static Volume GetVolume(int value) {
            for (Volume e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Vendor/product ID profile of the scanner's USB-HID bridge, sent by value. */
    public enum DeviceProfile {
        DEFAULT(0), PROFILE_1(1), PROFILE_2(2);

        private final int value;

        DeviceProfile(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static DeviceProfile GetDeviceProfile(int value) {
            for (DeviceProfile e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Bluetooth power-off timeout while charging; sent as decimal minutes. */
    public enum BluetoothAutoPowerOffDelay {
        MINUTES_10(10), MINUTES_20(20), MINUTES_30(30), MINUTES_60(60), MINUTES_120(120);

        private final int minutes;

        BluetoothAutoPowerOffDelay(int minutes) { this.minutes = minutes; }

        public int GetMinutes() { return minutes; }

        public static BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffDelay(int minutes) {
            for (BluetoothAutoPowerOffDelay e : values()) if (e.minutes == minutes) return e;
            return null;
        }
    }

    /** Delay before Bluetooth reconnects automatically; sent by ordinal. */
    public enum BluetoothAutoPowerOnDelay {
        NO_DELAY, SECONDS_1, SECONDS_2, SECONDS_3, SECONDS_4, SECONDS_5;

        public static BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    /** Idle time before a HID connection locks, in seconds. */
    public enum HIDAutoLockTime {
        DISABLED(0), SECONDS_10(10), SECONDS_30(30), MINUTES_1(60), MINUTES_5(300);

        private final int value;

        HIDAutoLockTime(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static HIDAutoLockTime GetHIDAutoLockTime(int value) {
            for (HIDAutoLockTime e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Keyboard layout emulated in HID mode, sent by value. */
    public enum HIDKeyboard {
        US_ENGLISH(0), UK_ENGLISH(1), GERMAN(2), FRENCH(3), ITALIAN(4), SPANISH(5), JAPANESE(6);

        private final int value;

        HIDKeyboard(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static HIDKeyboard GetHIDKeyboard(int value) {
            for (HIDKeyboard e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Delay between keyboard start and the first key, in milliseconds. */
    public enum HIDInitialDelay {
        DELAY_0MS(0), DELAY_100MS(100), DELAY_200MS(200), DELAY_500MS(500), DELAY_1000MS(1000);

        private final int value;

        HIDInitialDelay(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static HIDInitialDelay GetHIDInitialDelay(int value) {
            for (HIDInitialDelay e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Delay between emulated key presses, in milliseconds. */
    public enum HIDInterDelay {
        DELAY_0MS(0), DELAY_5MS(5), DELAY_10MS(10), DELAY_20MS(20), DELAY_50MS(50);

        private final int value;

        HIDInterDelay(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static HIDInterDelay GetHIDInterDelay(int value) {
            for (HIDInterDelay e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Control character prepended to keyboard-emulated data; sent by ordinal. */
    public enum HIDControlCharacter {
        NONE, STX, SOH;

        public static HIDControlCharacter GetHIDControlCharacter(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    // ---------------------------------------------------------------- display, LED, sound

    /** LCD font size; sent by ordinal. */
    public enum FontSize {
        SMALL, NORMAL, LARGE
    }

    public enum MessageTextAttribute {
        NORMAL_TEXT, REVERSE_TEXT
    }

    /** What the display shows after a scan, sent by value. */
    public enum DisplayFormat {
        DATA(0), TYPE_AND_DATA(1), COUNT(2);

        private final int value;

        DisplayFormat(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static DisplayFormat GetDisplayFormat(int value) {
            for (DisplayFormat e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** LED colour; sent by ordinal. */
    public enum LEDState {
        OFF, RED, GREEN, ORANGE
    }

    /** Display brightness, sent by value. */
    public enum BrightnessLevel {
        LOW(1), MEDIUM(2), HIGH(3);

        private final int value;

        BrightnessLevel(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static BrightnessLevel GetBrightnessLevel(int value) {
            for (BrightnessLevel e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Language of the scanner's display texts, sent by value. */
    public enum Language {
        ENGLISH(0), KOREAN(1), JAPANESE(2), CHINESE(3), FRENCH(4), GERMAN(5), SPANISH(6);

        private final int value;

        Language(int value) { this.value = value; }

        public int GetValue() { return value; }

        public static Language GetLanguage(int value) {
            for (Language e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Delay before the auto trigger reads again; sent by ordinal. */
    public enum RereadDelay {
        SHORT, MEDIUM, LONG, EXTRA_LONG;

        public static RereadDelay GetRereadDelay(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Size of the block returned by the read test ("GoBG"/"GoBS"); sent by ordinal. */
    public enum TestDataSize {
        SIZE_64, SIZE_256, SIZE_1024, SIZE_4096;

        public static TestDataSize getTestDataSize(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    // ---------------------------------------------------------------- GPS, Wi-Fi

    /** GPS power management, sent by value. */
    public enum GPSPowerMode {
        CONTINUOUS(0), POWER_SAVING(1);

        private final int value;

        GPSPowerMode(int value) { this.value = value; }

        public int GetGPSPowerMode() { return value; }

        public static GPSPowerMode GetGPSPowerMode(int value) {
            for (GPSPowerMode e : values()) if (e.value == value) return e;
            return null;
        }
    }

    /** Protocol used to reach the Wi-Fi server; sent by ordinal. */
    public enum WiFiProtocol {
        UDP, TCP, HTTP
    }

    // ---------------------------------------------------------------- MSR

    /** Magnetic stripe tracks. The ordinal is the track's bit in the selection byte. */
    public enum MSRTrack {
        TRACK1, TRACK2, TRACK3
    }

    /** Form in which MSR data is sent; sent by ordinal. */
    public enum MSRDataType {
        PACKET, PLAIN;

        public static MSRDataType GetMSRDataType(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Encryption of MSR data; sent by ordinal. */
    public enum MSRDataEncryption {
        NONE, AES;

        public static MSRDataEncryption GetMSRDataEncryption(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Separator between MSR tracks; sent by ordinal. */
    public enum MSRTrackSeparator {
        NONE, SPACE, COMMA, SEMICOLON, TAB, CR, LF, CR_LF;

        public static MSRTrackSeparator GetMSRTrackSeparator(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Card formats the MSR accepts; sent by ordinal. */
    public enum MSRCardType {
        ISO_ABA, AAMVA, ANY;

        public static MSRCardType GetMSRCardType(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** AES key size for MSR encryption; sent by ordinal. getKeyLength is the key size in bytes. */
    public enum AESBitLengths {
        AES_128(16), AES_192(24), AES_256(32);

        private final int keyLength;

        AESBitLengths(int keyLength) { this.keyLength = keyLength; }

        public int getKeyLength() { return keyLength; }

        public static AESBitLengths GetAESBitLengths(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    // ---------------------------------------------------------------- NFC

    /** Format of NFC data; sent by ordinal. */
    public enum NFCDataFormat {
        NDEF, RAW;

        public static NFCDataFormat GetNFCDataFormat(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Tag technology of an NFC read; RFID marks UHF tag lists. */
    public enum NFCTag {
        ISO14443A, ISO14443B, FELICA, ISO15693, MIFARE_CLASSIC, MIFARE_ULTRALIGHT, RFID
    }

    // ---------------------------------------------------------------- UHF

    /** Tag IDs as raw bytes (BINARY) or as hex characters (HEX_DECIMAL); sent by ordinal. */
    public enum UHFDataFormat {
        BINARY, HEX_DECIMAL;

        public static UHFDataFormat getDataFormat(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Content of each UHF tag entry; the RSSI forms carry a signal level per tag. By ordinal. */
    public enum UHFDataType {
        EPC, PC_EPC, RSSI_EPC, RSSI_PC_EPC;

        public static UHFDataType getDataType(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Gen2 memory banks; the ordinal is the bank number. */
    public enum UHFMemoryBank {
        RESERVED, EPC, TID, USER;

        public static UHFMemoryBank getMemoryBank(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** RF output level; sent by ordinal. */
    public enum UHFPowerLevel {
        LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5;

        public static UHFPowerLevel getPowerLevel(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** RF on and off times of the duty cycle; sent by ordinal. */
    public enum UHFPowerTime {
        TIME_100MS, TIME_200MS, TIME_300MS, TIME_500MS, TIME_1000MS;

        public static UHFPowerTime getPowerTime(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    /** Trigger behaviour of UHF reading; sent by ordinal. */
    public enum UHFReadMode {
        TRIGGER, CONTINUOUS;

        public static UHFReadMode getReadMode(int ordinal) { return byOrdinal(values(), ordinal); }
    }

    public enum UHFReadTagMode {
        SINGLE, MULTIPLE, ACTIVE
    }

    /** Frequency regulation region, sent by value. */
    public enum UHFRegion {
        KOREA(0), USA(1), EUROPE(2), JAPAN(3), CHINA(4), AUSTRALIA(5);

        private final int value;

        UHFRegion(int value) { this.value = value; }

        public int getValue() { return value; }

        public static UHFRegion getRegion(int value) {
            for (UHFRegion e : values()) if (e.value == value) return e;
            return null;
        }
    }
}
