/*
 * Holds what the SDK knows about a scanner: serial number, firmware and Bluetooth identity
 * strings, data format, and the ModelConfig entry picked from the serial number. The package
 * constructor derives the model from the serial, setters fill the rest, and most Is* queries
 * forward to ModelConfig capability flags. Parceling uses a hand-written layout: a presence byte
 * before each string, then a UHF flag byte and two enum ordinals. The Parcel constructor must read
 * these in exactly that order.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import pelvatia.kdc.sdk.KDCConstantsPrivate.ModelConfig;

public class KDCDeviceInfo implements Parcelable {
    private static final String TAG = "KDCDeviceInfo";

    private static final String STR_EMPTY = "";

    /**
     * Presence markers written before each string field. NOT_NULL also serves as the true value
     * when the UHF flag byte is read back.
     */
    private static final byte NOT_NULL = 0x01;
    private static final byte NULL = 0x00;

    private boolean _isUHFAttached;
    private String _serialNumber;
    private String _firmwareVersion;
    private String _btName;
    private String _btAddress;
    private String _btFirmware;
    private String _modelByte;
    private KDCConstants.DataFormat _dataFormat;
    private ModelConfig _connectKDC;

    /**
     * Fields start from the initialize() defaults, so an invalid serial leaves the serial number
     * empty and the model UNKNOWN. A valid serial is exactly 10 characters. Its third character
     * (index 2) is compared with each ModelConfig model number, and the first entry that matches
     * wins. For example, with "ABXdddddddd" the entry whose GetModelNumber() is "X" is chosen.
     */
    KDCDeviceInfo(String serialNumber) {
        initialize();

        if (serialNumber == null || serialNumber.length() != 10) {
            Log.d(TAG, "KDCDeviceInfo:Invalid Serial Number: " + serialNumber);
            return;
        }
        _serialNumber = serialNumber;
        _modelByte = _serialNumber.substring(2, 3);
        for (ModelConfig e : ModelConfig.values()) {
            if (e.GetModelNumber().equals(_modelByte)) {
                _connectKDC = e;
                Log.d(TAG,"KDCDeviceInfo:Found model "+_connectKDC.GetModelName());
                return;
            }
        }
        // This is reached only when no entry matched, so _connectKDC is still UNKNOWN from
        // initialize().
        Log.d(TAG, "KDCDeviceInfo:Found model " + _connectKDC.GetModelName());
    }

    /**
     * Gives every string field an empty, non-null value and sets the PACKET_DATA and UNKNOWN
     * defaults. Both constructors call it first, so fields are null only if a setter stores null.
     */
    private void initialize() {
        _serialNumber = STR_EMPTY;
        _firmwareVersion = STR_EMPTY;
        _btName = STR_EMPTY;
        _btAddress = STR_EMPTY;
        _btFirmware = STR_EMPTY;
        _modelByte = STR_EMPTY;

        _dataFormat = KDCConstants.DataFormat.PACKET_DATA;
        _connectKDC = ModelConfig.UNKNOWN;

        _isUHFAttached = false;
    }

    public String GetModelName() {
        return _connectKDC.GetModelName();
    }
    ModelConfig getModelConfig() {
        return _connectKDC;
    }
    public String GetFirmwareVersion() {
        return this._firmwareVersion;
    }
    public String GetSerialNumber() {
        return this._serialNumber;
    }
    public String GetBluetoothName() {
        return this._btName;
    }
    public String GetBluetoothAddress() { return this._btAddress; }
    public String GetBluetoothFirmware() {
        return this._btFirmware;
    }
    public KDCConstants.DataFormat GetDataFormat() {return this._dataFormat;}

    void setFirmwareVersion(String firmwareVersion) { _firmwareVersion = firmwareVersion; }
    void setSerialNumber(String serialNumber) { _serialNumber = serialNumber; }
    void setBluetoothName(String bluetoothName) { _btName = bluetoothName; }
    void setBluetoothAddress(String bluetoothAddress) { _btAddress = bluetoothAddress; }
    void setBluetoothFirmware(String bluetoothFirmware) { _btFirmware = bluetoothFirmware; }
    void setDataFormat(KDCConstants.DataFormat dataFormat) {_dataFormat = dataFormat;}
    void setUHFAttached(boolean uhfAttached) {
        _isUHFAttached = uhfAttached;
    }

    boolean isUHFAttached() {
        return _isUHFAttached;
    }

    /**
     * True when the firmware version starts with "3"; a null version gives false.
     */
    public boolean IsFlash() {
        return (_firmwareVersion != null && _firmwareVersion.startsWith("3")) ? true : false;
    }
    /**
     * Every model except KBMXP67 counts as Bluetooth, including UNKNOWN.
     */
    public boolean IsBluetooth() {
        return (_connectKDC == ModelConfig.KBMXP67)? false:true;
    }
    public boolean IsModel2D() {
        return _connectKDC.Is2DModel();
    }
    public boolean IsMSR() { return  _connectKDC.IsMSR(); }
    public boolean IsNFC() {
        return _connectKDC.IsNFC();
    }
    public boolean IsGPS() {
        return _connectKDC.IsGPS();
    }
    public boolean IsUHF() {
        return _connectKDC.IsUHF();
    }
    public boolean IsCDMA() {
        return _connectKDC.IsCDMA();}
    public boolean IsWiFi() {
        return _connectKDC.IsWiFi();}
    public boolean IsKeypad() {
        return _connectKDC.IsKeypad();}
    public boolean IsVib() {
        return _connectKDC.IsVib();}
    public boolean IsDisp() {
        return _connectKDC.IsDisp();}
    public boolean IsBarcode() {
        return _connectKDC.IsBarcode();}
    public boolean IsPOS() {
        return _connectKDC.IsPOS();}
    public boolean IsPassportReader() {
        return _connectKDC.IsPassport();}
    public boolean IsFingerPrint() {
        return _connectKDC.IsFingerPrint();}

    /**
     * Compares single characters of the firmware version with String.compareTo. When the second
     * character is "2", the tenth must sort at or after "S". When the second is "3", the fourth
     * must sort at or after "6".
     */
    public boolean IsFirmwareVersionS() {
        if((_firmwareVersion.substring(1,2)).equals("2") && (_firmwareVersion.substring(9,10)).compareTo("S") >= 0)
            return true;
        if((_firmwareVersion.substring(1,2)).equals("3") && (_firmwareVersion.substring(3,4)).compareTo("6") >= 0)
            return true;
        return false;
    }
    //
    // Parcelable
    //
    @Override
    public int describeContents() { return 0; }

    /**
     * A null field writes only the NULL byte and no string, so the reader must check each presence
     * byte before calling readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (_serialNumber != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_serialNumber);
        } else {
            dest.writeByte(NULL);
        }
        if (_firmwareVersion != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_firmwareVersion);
        } else {
            dest.writeByte(NULL);
        }
        if (_btName != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_btName);
        } else {
            dest.writeByte(NULL);
        }
        if (_btAddress != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_btAddress);
        } else {
            dest.writeByte(NULL);
        }
        if (_btFirmware != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_btFirmware);
        } else {
            dest.writeByte(NULL);
        }
        if (_modelByte != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(_modelByte);
        } else {
            dest.writeByte(NULL);
        }
        // The flag goes out as 1 or 0, and the reader treats only 1 (NOT_NULL) as true.
        dest.writeByte((byte) (_isUHFAttached ? 1 : 0));

        // Enums travel as ordinals, so reordering DataFormat or ModelConfig changes what an
        // already-written parcel decodes to.
        dest.writeInt(_dataFormat.ordinal());
        dest.writeInt(_connectKDC.ordinal());
    }

    public static final Creator<KDCDeviceInfo> CREATOR
            = new Creator<KDCDeviceInfo>() {
        public KDCDeviceInfo createFromParcel(Parcel in) {
            return new KDCDeviceInfo(in);
        }

        public KDCDeviceInfo[] newArray(int size) {
            return new KDCDeviceInfo[size];
        }
    };

    /**
     * Starts from initialize(), so a field whose presence byte is NULL stays an empty string
     * instead of null. The reads mirror the order used in writeToParcel.
     */
    protected KDCDeviceInfo(Parcel in) {
        initialize();

        byte t1 = in.readByte();
        if (t1 == NOT_NULL) {
            _serialNumber = in.readString();
        }
        t1 = in.readByte();
        if (t1 == NOT_NULL) {
            _firmwareVersion = in.readString();
        }
        t1 = in.readByte();
        if (t1 == NOT_NULL) {
            _btName = in.readString();
        }
        t1 = in.readByte();
        if (t1 == NOT_NULL) {
            _btAddress = in.readString();
        }
        t1 = in.readByte();
        if (t1 == NOT_NULL) {
            _btFirmware = in.readString();
        }
        t1 = in.readByte();
        if (t1 == NOT_NULL) {
            _modelByte = in.readString();
        }
        t1 = in.readByte();
        _isUHFAttached = (t1 == NOT_NULL);

        _dataFormat = KDCConstants.DataFormat.values()[in.readInt()];
        _connectKDC = ModelConfig.values()[in.readInt()];
    }

}
