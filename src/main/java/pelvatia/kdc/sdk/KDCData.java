// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One read delivered by the scanner in a data packet, as parsed by KDCReader.
 * <p>
 * The packet's symbology byte tells the kind of data:
 * <ul>
 * <li>0 .. n-1: a barcode, n being the size of the model's symbology table (laser or 2D);</li>
 * <li>n (the first code after the table): GPS data;</li>
 * <li>100: MSR data, 101: AES-encrypted MSR data, 102: a key event;</li>
 * <li>112 and up: NFC data, one code per tag technology in {@link #_nfcTagType};</li>
 * <li>0x69 on display models: application data with a 2-byte quantity.</li>
 * </ul>
 * A barcode may carry GPS data after the marker {@value #GPS_MARK}.
 */
public class KDCData {

    static final int MSR_CODE = 100;
    static final int MSR_ENCRYPTED_CODE = 101;
    static final int KEY_EVENT_CODE = 102;
    static final int NFC_FIRST_CODE = 112;
    static final String GPS_MARK = "<G|P/S]";

    /** Symbologies of laser models, indexed by symbology code. */
    static final String[] _laserSymbologyMap = {
            "UPCA", "UPCE", "EAN13", "EAN8", "CODE39", "CODE93", "CODE128", "I2OF5", "CODABAR", "MSI",
            "CODE11", "EAN128", "CODE32", "TRIOPTIC", "GS1_DATABAR", "GS1_DATABAR_LIMITED",
            "GS1_DATABAR_EXPANDED", "UPCE1", "S2OF5", "CHINA_POST"
    };

    /** Symbologies of 2D (imager) models, indexed by symbology code. */
    static final String[] _cameraSymbologyMap = {
            "UPCA", "UPCE", "EAN13", "EAN8", "CODE39", "CODE93", "CODE128", "I2OF5", "CODABAR", "MSI",
            "CODE11", "EAN128", "CODE32", "TRIOPTIC", "GS1_DATABAR", "GS1_DATABAR_LIMITED",
            "GS1_DATABAR_EXPANDED", "UPCE1", "S2OF5", "CHINA_POST",
            "PDF417", "MICRO_PDF417", "QR_CODE", "MICRO_QR", "DATAMATRIX", "AZTEC", "MAXICODE",
            "HANXIN", "DOTCODE", "COMPOSITE", "POSTNET", "PLANET", "KOREA_POST", "AUSTRALIA_POST",
            "JAPAN_POST", "ROYAL_MAIL", "INTELLIGENT_MAIL"
    };

    /** NFC tag technologies, indexed by symbology code minus 112. */
    static final KDCConstants.NFCTag[] _nfcTagType = {
            KDCConstants.NFCTag.ISO14443A, KDCConstants.NFCTag.ISO14443B, KDCConstants.NFCTag.FELICA,
            KDCConstants.NFCTag.ISO15693, KDCConstants.NFCTag.MIFARE_CLASSIC,
            KDCConstants.NFCTag.MIFARE_ULTRALIGHT
    };

    // Filled by KDCReader while it parses the packet
    KDCConstants.DataType _dataType = KDCConstants.DataType.UNKNOWN;
    KDCConstants.NFCTag _nfcTag;
    String _barcodeSymbology;
    boolean _isEncrypted;
    int _dataLength;
    byte[] _rawData;
    String _data;
    Date _timestamp;
    String _gpsData;
    String _nfcData;
    String _record;

    private KDCConstants.AppDataType _appDataType = KDCConstants.AppDataType.UNKNOWN;
    private int _appQuantity;
    private String _msrData;
    private String _nfcUIDReversed;
    private KDCConstants.UHFDataType _uhfDataType;
    private final ArrayList<String> _uhfList = new ArrayList<>();
    private final ArrayList<Integer> _uhfRssiList = new ArrayList<>();

    KDCData() {
    }

    // ------------------------------------------------------------------ classification

    boolean IsBarcodeData(boolean is2D, int symbology) {
        String[] map = is2D ? _cameraSymbologyMap : _laserSymbologyMap;
        return symbology >= 0 && symbology < map.length;
    }

    boolean IsNFCData(int symbology) {
        return symbology >= NFC_FIRST_CODE && symbology < NFC_FIRST_CODE + _nfcTagType.length;
    }

    boolean IsMSRNonEncrypted(int symbology) {
        return symbology == MSR_CODE;
    }

    boolean IsMSREncrypted(int symbology) {
        return symbology == MSR_ENCRYPTED_CODE;
    }

    /** GPS packets use the first code after the model's symbology table. */
    boolean IsGPSData(boolean is2D, int symbology) {
        return symbology == (is2D ? _cameraSymbologyMap.length : _laserSymbologyMap.length);
    }

    boolean isKeyEvent(int symbology) {
        return symbology == KEY_EVENT_CODE;
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Application data of display models: the symbology code names the kind, the field holds the
     * big-endian quantity in its first length bytes. An unknown code leaves the type UNKNOWN.
     */
    void parseApplicationData(boolean is2D, int symbology, byte[] field, int length) {
        _appDataType = KDCConstants.AppDataType.fromCode(symbology);
        if (_appDataType != KDCConstants.AppDataType.UNKNOWN && field != null) {
            int n = Math.min(length, field.length);
            byte[] quantity = new byte[n];
            System.arraycopy(field, 0, quantity, 0, n);
            _appQuantity = KDCConverter.ToInt(quantity);
        }
    }

    /**
     * MSR payload: the track text as the scanner formats it. Encrypted payloads are decrypted with
     * AES (ECB, no padding, trailing NULs dropped) when decryption is enabled with a key;
     * otherwise, or when decryption fails, the MSR data is the payload in hex.
     */
    void parseMSRData(boolean decryptEnabled, byte[] aesKey) {
        if (_dataType != KDCConstants.DataType.MSR || _rawData == null) return;

        byte[] plain = _rawData;
        if (_isEncrypted) {
            plain = (decryptEnabled && aesKey != null) ? decrypt(_rawData, aesKey) : null;
        }
        _msrData = (plain != null) ? trimNul(plain) : KDCConverter.ToHexString(_rawData);
        _data = _msrData;
    }

    private static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0 || data.length % 16 != 0) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String trimNul(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) end--;
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * NFC payload in packet format: UID length, UID, then the tag data. The UID is kept in hex in
     * reversed byte order and the data in hex. Without packet format the payload is the data.
     */
    void parseNFCData(KDCDeviceInfo info) {
        if (_dataType != KDCConstants.DataType.NFC || _rawData == null) return;

        if (info != null && info.GetDataFormat() != KDCConstants.DataFormat.PACKET_DATA) {
            _nfcData = _data;
            return;
        }
        if (_rawData.length < 1) return;
        int uidLength = Math.min(_rawData[0] & 0xFF, _rawData.length - 1);
        byte[] uid = new byte[uidLength];
        System.arraycopy(_rawData, 1, uid, 0, uidLength);
        KDCConverter.Reverse(uid);
        _nfcUIDReversed = KDCConverter.ToHexString(uid);

        int dataLength = _rawData.length - 1 - uidLength;
        if (dataLength > 0) {
            byte[] tagData = new byte[dataLength];
            System.arraycopy(_rawData, 1 + uidLength, tagData, 0, dataLength);
            _nfcData = KDCConverter.ToHexString(tagData);
        }
        _data = (_nfcData != null) ? _nfcData : _nfcUIDReversed;
    }

    /** GPS packets are all GPS text; other data keeps what follows the GPS marker as GPS data. */
    void parseGPSData() {
        if (_data == null) return;
        if (_dataType == KDCConstants.DataType.GPS) {
            _gpsData = _data;
            return;
        }
        int mark = _data.indexOf(GPS_MARK);
        if (mark >= 0) {
            _gpsData = _data.substring(mark + GPS_MARK.length());
            _data = _data.substring(0, mark);
        }
    }

    /** A key event carries the key code in its first byte; the data becomes the decimal code. */
    void parseKeyEvent() {
        if (_dataType == KDCConstants.DataType.KEY_EVENT && _rawData != null && _rawData.length > 0) {
            _data = Integer.toString(_rawData[0] & 0xFF);
        }
    }

    /**
     * UHF tag list: the UHFDataType ordinal, then ASCII entries separated by ';'. RSSI types send
     * each entry as "rssi,tag". The data becomes the tag text.
     */
    void parseUHFList() {
        _uhfList.clear();
        _uhfRssiList.clear();
        if (_rawData == null || _rawData.length < 1) return;

        _uhfDataType = KDCConstants.UHFDataType.getDataType(_rawData[0] & 0xFF);
        boolean withRssi = _uhfDataType == KDCConstants.UHFDataType.RSSI_EPC
                || _uhfDataType == KDCConstants.UHFDataType.RSSI_PC_EPC;
        String text = new String(_rawData, 1, _rawData.length - 1, StandardCharsets.US_ASCII);
        for (String entry : text.split(";")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            if (withRssi) {
                int comma = entry.indexOf(',');
                int rssi = 0;
                try {
                    rssi = Integer.parseInt(entry.substring(0, Math.max(comma, 0)).trim());
                } catch (NumberFormatException e) {
                    // no usable level; keep 0
                }
                _uhfRssiList.add(rssi);
                entry = entry.substring(comma + 1);
            }
            _uhfList.add(entry);
        }
        _data = String.join(";", _uhfList);
    }

    // ------------------------------------------------------------------ getters

    public KDCConstants.DataType GetDataType() {
        return _dataType;
    }

    /** The payload as text (barcode data, MSR text, NFC data, GPS text or key code). */
    public String GetData() {
        return _data;
    }

    /** The record built by KDCReader with the attached parts and delimiters. */
    public String GetRecord() {
        return _record;
    }

    public String GetMSRData() {
        return _msrData;
    }

    /** NFC UID in hex, bytes in reversed order. */
    public String GetNFCUIDReversed() {
        return _nfcUIDReversed;
    }

    public String GetNFCData() {
        return _nfcData;
    }

    public KDCConstants.AppDataType GetAppDataType() {
        return _appDataType;
    }

    public int GetAppQuantity() {
        return _appQuantity;
    }

    public ArrayList<String> GetUHFList() {
        return _uhfList;
    }

    public KDCConstants.UHFDataType GetUHFListDataType() {
        return _uhfDataType;
    }

    /** Signal levels, one per entry of GetUHFList, for the RSSI data types. */
    public ArrayList<Integer> GetUHFRssiList() {
        return _uhfRssiList;
    }
}
