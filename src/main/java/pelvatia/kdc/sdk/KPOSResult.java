// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Result of a POS query. GetResultCode is 0 on success, the device's code on a device error,
 * 1 when no usable reply came, 3 when the reader was busy and 5 when it was not activated; the
 * other fields are set only for a successful reply to the query that fills them.
 */
public class KPOSResult {

    /**
     * Stays 0 until a setter runs, so a KPOSResult that no setter has touched reports success.
     */
    private int resultCode;

    // device status (GetDeviceStatus_POS)
    private String serialNumber;
    private String loaderVersion;
    private String firmwareVersion;
    private String applicationVersion;
    private String bluetoothVersion;
    private String btName;
    private short barcodeType;
    private short batteryStatus;
    private int numOfEMVBatchData;
    private short cardEnableStatus;
    private short keypadMenuEntryEnabled;

    // beep settings (GetBeepSound_POS)
    private short keytoneVolume;
    private short beepVolume;
    private short beepSoundFlag;
    private short beepOnPowerOnEvent;
    private short beepOnBarcodeScanEvent;
    private short beepOnConnectionEvent;

    private Date dateTime;

    // key management
    private byte[] rklSerialNumber;
    private byte[] rklSerialNumberSignature;
    private byte[] kdcPublicKey;
    private byte[] kdcPublicKeySignature;
    private byte[] randomNumber;
    private String ktcHWModelNumber;
    private byte[] kiccSessionKey;
    private KPOSKeyCheckValue[] keyCheckValues;
    private byte supportedLocales;

    KPOSResult() {
    }

    // ------------------------------------------------------------------ result code

    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /** Reads the 16-bit big-endian result code at offset. */
    void setResultCode(byte[] data, int offset) {
        // The mask on each byte stops sign extension: bytes 0x01 0x2C at offset give (1 << 8) | 44
        // = 300, and 0xFF 0xFF gives 65535, not -1. The caller must make sure offset + 1 lies
        // inside data, or the read throws ArrayIndexOutOfBoundsException.
        this.resultCode = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public int GetResultCode() {
        return resultCode;
    }

    // ------------------------------------------------------------------ helpers

    /** Text of a NUL-terminated field; the buffer may be reused by the caller. */
    private static String text(byte[] field) {
        // Scans up to the first NUL, or to the end of the field when it has none: {'A', 'B', 0,
        // 'C'} gives "AB", and an empty field gives "". The new String copies the bytes, so later
        // writes to the caller's buffer leave the stored text unchanged.
        int end = 0;
        while (end < field.length && field[end] != 0) end++;
        return new String(field, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * Keeps exactly the first length bytes, so extra bytes past length in the caller's buffer are
     * dropped. A negative length, or one larger than data.length, makes the copy throw.
     */
    private static byte[] copy(byte[] data, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    // ------------------------------------------------------------------ device status

    void setSerialNumber(byte[] field) { serialNumber = text(field); }
    void setLoaderVersion(byte[] field) { loaderVersion = text(field); }
    void setFirmwareVersion(byte[] field) { firmwareVersion = text(field); }
    void setApplicationVersion(byte[] field) { applicationVersion = text(field); }
    void setBluetoothVersion(byte[] field) { bluetoothVersion = text(field); }
    void setBTName(byte[] field) { btName = text(field); }
    void setBarcodeType(short barcodeType) { this.barcodeType = barcodeType; }
    void setBatteryStatus(short batteryStatus) { this.batteryStatus = batteryStatus; }

    /** Reads the 16-bit big-endian count at offset. */
    void setNumOfEMVBatchData(byte[] data, int offset) {
        // Decoded the same way as the result code, so the count ranges from 0 to 65535.
        numOfEMVBatchData = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    void setCardEnableStatus(short cardEnableStatus) { this.cardEnableStatus = cardEnableStatus; }
    void setKeypadMenuEntryEnabled(short enabled) { this.keypadMenuEntryEnabled = enabled; }

    public String GetSerialNumber() { return serialNumber; }
    public String GetLoaderVersion() { return loaderVersion; }
    public String GetFirmwareVersion() { return firmwareVersion; }
    public String GetApplicationVersion() { return applicationVersion; }
    public String GetBluetoothVersion() { return bluetoothVersion; }
    public String GetBTName() { return btName; }
    public short GetBarcodeType() { return barcodeType; }
    public short GetBatteryStatus() { return batteryStatus; }
    public int GetNumOfEMVBatchData() { return numOfEMVBatchData; }
    public short GetCardEnableStatus() { return cardEnableStatus; }
    /**
     * Any nonzero byte from the device counts as enabled, not only 1.
     */
    public boolean IsKeypadMenuEntryEnabled() { return keypadMenuEntryEnabled != 0; }

    // ------------------------------------------------------------------ beep settings

    void setKeytoneVolume(short v) { keytoneVolume = v; }
    void setBeepVolume(short v) { beepVolume = v; }
    void setBeepSoundFlag(short v) { beepSoundFlag = v; }
    void setBeepOnPowerOnEvent(short v) { beepOnPowerOnEvent = v; }
    void setBeepOnBarcodeScanEvent(short v) { beepOnBarcodeScanEvent = v; }
    void setBeepOnConnectionEvent(short v) { beepOnConnectionEvent = v; }

    public short GetKeytoneVolume() { return keytoneVolume; }
    public short GetBeepVolume() { return beepVolume; }
    /**
     * These flags follow the same rule: zero is off and every other value is on.
     */
    public boolean IsBeepSoundEnabled() { return beepSoundFlag != 0; }
    public boolean IsBeepOnPowerOnEnabled() { return beepOnPowerOnEvent != 0; }
    public boolean IsBeepOnBarcodeScanEnabled() { return beepOnBarcodeScanEvent != 0; }
    public boolean IsBeepOnConnectionEnabled() { return beepOnConnectionEvent != 0; }

    // ------------------------------------------------------------------ date and time

    /** Year as years since 2000, month 1 to 12. */
    void setDateTime(byte year, byte month, byte day, byte hour, byte minute, byte second) {
        // getInstance uses the default time zone and locale, so the stored Date is the device's
        // local time read in that zone.
        Calendar c = Calendar.getInstance();
        // Without clear, the milliseconds of the current time would stay in the result, and two
        // equal device times could give unequal Dates.
        c.clear();
        // Each byte is masked to 0..255 before use. The month has 1 subtracted because Calendar
        // months start at 0. The calendar is lenient by default, so an out-of-range value such as
        // day 0 rolls into the previous month instead of throwing.
        c.set(2000 + (year & 0xFF), (month & 0xFF) - 1, day & 0xFF, hour & 0xFF, minute & 0xFF, second & 0xFF);
        dateTime = c.getTime();
    }

    public Date GetDateTime() { return dateTime; }

    // ------------------------------------------------------------------ keys

    void setRKLSerialNumber(byte[] data, int length) { rklSerialNumber = copy(data, length); }
    /**
     * The signature setters keep the array they are given, while the setters that take a length
     * copy into a new array of that size.
     */
    void setRKLSerialNumberSignature(byte[] signature) { rklSerialNumberSignature = signature; }
    void setKDCPublicKey(byte[] key, int length) { kdcPublicKey = copy(key, length); }
    void setKDCPublicKeySignature(byte[] signature) { kdcPublicKeySignature = signature; }
    void setRandomNumber(byte[] data, int length) { randomNumber = copy(data, length); }

    /** The model number is the NUL-terminated text from offset to the end of the reply. */
    void setKTCHWModelNumber(byte[] data, int offset) {
        // Math.max keeps the size at zero when offset is at or past the end of the reply, so that
        // case yields "" instead of a negative array size. An offset past the end still reaches
        // arraycopy, which does not throw when the length is 0.
        byte[] field = new byte[Math.max(0, data.length - offset)];
        System.arraycopy(data, offset, field, 0, field.length);
        ktcHWModelNumber = text(field);
    }

    void setKICCSessionKeyBytes(byte[] key, int length) { kiccSessionKey = copy(key, length); }
    /**
     * The array is stored and later returned as the same reference.
     */
    void setKeyCheckValueList(KPOSKeyCheckValue[] values) { keyCheckValues = values; }

    public byte[] GetRKLSerialNumber() { return rklSerialNumber; }
    public byte[] GetRKLSerialNumberSignature() { return rklSerialNumberSignature; }
    public byte[] GetKDCPublicKey() { return kdcPublicKey; }
    public byte[] GetKDCPublicKeySignature() { return kdcPublicKeySignature; }
    public byte[] GetRandomNumber() { return randomNumber; }
    public String GetKTCHWModelNumber() { return ktcHWModelNumber; }
    public byte[] GetKICCSessionKeyBytes() { return kiccSessionKey; }
    public KPOSKeyCheckValue[] GetKeyCheckValueList() { return keyCheckValues; }

    // ------------------------------------------------------------------ locales

    /** Bit n set means the locale whose id is n is supported. */
    void setSupportedLocales(byte mask) { supportedLocales = mask; }

    /**
     * Builds a new list on each call; a mask of 0 gives an empty list. The order follows the
     * enum's declaration order, not the bit order.
     */
    public List<KPOSConstants.KPOSLocale> GetSupportedLocales() {
        List<KPOSConstants.KPOSLocale> list = new ArrayList<>();
        for (KPOSConstants.KPOSLocale locale : KPOSConstants.KPOSLocale.values()) {
            // A mask of 0b0101 selects ENGLISH (id 0) and JAPANESE (id 2). Only ids 0 to 3 exist,
            // so bits 4 to 7 are never checked. The byte is sign-extended when it is promoted to
            // int, but that does not change bits 0 to 3.
            if ((supportedLocales & (1 << locale.getId())) != 0) list.add(locale);
        }
        return list;
    }
}
