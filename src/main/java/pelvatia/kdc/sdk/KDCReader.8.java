package pelvatia.kdc.sdk;

/**
 * Reader facade whose feature queries all depend on _kdcDeviceInfo. While that is null, every
 * Is*Supported method returns false and the gated UHF and Wi-Fi calls return false or null without
 * sending anything.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener {
    /**
     * Null means no device info is held yet. Every capability check treats that as "not
     * supported".
     */
    private KDCDeviceInfo _kdcDeviceInfo = null;

    public boolean IsGPSSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsGPS() : false;
    }

    public boolean IsUHFSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsUHF() : false;
    }

    public boolean IsNFCSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsNFC() : false;
    }

    public boolean IsVibratorSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsVib() : false;
    }

    public boolean IsFlashSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsFlash() : false;
    }

    public boolean IsKeyPadSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsKeypad() : false;
    }

    public boolean IsBarcodeSupported() {
        return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsBarcode() : false;
    }

    public boolean IsWiFiSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsWiFi() : false; }

    public boolean IsPOSSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsPOS() : false; }

    public boolean IsPassportReaderSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsPassportReader() : false; }

    public boolean IsFingerPrintSupported() { return null != _kdcDeviceInfo ? _kdcDeviceInfo.IsFingerPrint() : false; }

    /**
     * Returns false without sending a command when the device lacks Wi-Fi. The other Wi-Fi getters
     * and setters below send their commands regardless.
     */
    public boolean IsWiFiInstalled() {
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GwQ"));
        boolean status = KDCConverter.ToBoolean(result.getRawResult());
        return status;
    }

    public boolean EnableWiFiPower(boolean enable) {
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GwPS", enable));
        return result.getStatus();
    }

    public boolean IsWiFiPowerEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GwPG"));
        boolean isPowerOn = KDCConverter.ToBoolean(result.getRawResult());
        return isPowerOn;
    }

    public boolean EnableWiFiAutoConnect(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GwCS", enable));
        return result.getStatus();
    }

    public boolean IsWiFiAutoConnectEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GwCG"));
        boolean isAutoConnect = KDCConverter.ToBoolean(result.getRawResult());
        return isAutoConnect;
    }

    public boolean SetWiFiServerIPAddress(String address) {
        // Use 0.0.0.0 if address is null
        if(null == address)
        {
            address = "0.0.0.0";
        }

        // String setters end their command with a carriage-return terminator. The numeric and
        // boolean setters keep the command's default.
        KDCCommand cmd = new KDCCommand("GwSIS", address);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiServerIPAddress() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSIG"));
        return result.getResult();
    }

    public boolean SetWiFiServerURLAddress(String url) {
        // Use an empty string if url is null
        if(null == url)
        {
            url = "";
        }

        KDCCommand cmd = new KDCCommand("GwSUS", url);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiServerURLAddress() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSUG"));
        return result.getResult();
    }

    public boolean SetWiFiServerPortNumber(int port) {
        KDCCommandResult result = execCommand(new KDCCommand("GwSNS", port));
        return result.getStatus();
    }

    public int GetWiFiServerPortNumber() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSNG"));
        int port = KDCConverter.ToInt32(result.getRawResult());
        return port;
    }

    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        if(null == protocol) {
            return false;
        }

        // The protocol travels by ordinal, so reordering the WiFiProtocol constants changes both
        // what is sent here and how replies are mapped back.
        KDCCommandResult result = execCommand(new KDCCommand("GwSLS", protocol.ordinal()));
        return result.getStatus();
    }

    /**
     * The reply is matched against enum ordinals. Any index with no matching constant falls back
     * to UDP rather than null, so a failed query and a genuine UDP setting look the same.
     */
    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSLG"));
        // UDP doubles as the fallback result.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;
        int index = KDCConverter.ToInt32(result.getRawResult());
        for (KDCConstants.WiFiProtocol proto : KDCConstants.WiFiProtocol.values()) {
            if (index == proto.ordinal()) {
                protocol = proto;
                break;
            }
        }
        return protocol;
    }

    public boolean EnableWiFiSSL(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GwSSS", enable));
        return result.getStatus();
    }

    public boolean IsWiFiSSLEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSSG"));
        boolean enabled = KDCConverter.ToBoolean(result.getRawResult());
        return enabled;
    }

    public boolean SetWiFiServerPage(String page) {

        // Use an empty string if page is null
        if(null == page)
        {
            page = "";
        }

        KDCCommand cmd = new KDCCommand("GwSPS", page);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiServerPage() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSPG"));
        return result.getResult();
    }

    public boolean SetWiFiCertification(byte[] data) {

        if(null == data) {
            return false;
        }

        // The byte count is sent ahead of the data itself. An empty array sends a count of 0,
        // while null returns false and sends nothing.
        KDCCommandResult result = execCommand(new KDCCommand("GwSCS", data.length, data));
        return result.getStatus();
    }

    /**
     * Returns null when the command fails or carries no raw data. Otherwise the result is two
     * bytes shorter than the raw response; a 10-byte response gives an 8-byte certificate.
     */
    public byte[] GetWiFiCertification() {
        KDCCommandResult result = execCommand(new KDCCommand("GwSCG"));
        byte[] resultData = null;
        if (result.getStatus()) {
            if (result.getRawResult() != null) {
                // Skip the two leading bytes of the raw response
                resultData = new byte[result.getRawResult().length - 2];
                System.arraycopy(result.getRawResult(), 2, resultData, 0, result.getRawResult().length - 2);
            }
        }
        return resultData;
    }

    public boolean SetWiFiApSSID(String name) {

        // Use an empty string if name is null
        if(null == name)
        {
            name = "";
        }

        KDCCommand cmd = new KDCCommand("GwASS", name);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiApSSID() {
        KDCCommandResult result = execCommand(new KDCCommand("GwASG"));
        return result.getResult();
    }

    public boolean SetWiFiApPasscode(String passcode) {
        // Use an empty string if passcode is null
        if(null == passcode)
        {
            passcode = "";
        }

        KDCCommand cmd = new KDCCommand("GwAPS", passcode);
        cmd.setTerminator("\r");

        KDCCommandResult result = execCommand(cmd);
        return result.getStatus();
    }

    public String GetWiFiApPasscode() {
        KDCCommandResult result = execCommand(new KDCCommand("GwAPG"));
        return result.getResult();
    }

    public KDCConstants.KDCConnectionMode GetKDCConnectionMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GhCG"));
        KDCConstants.KDCConnectionMode connectionMode = KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(result.getRawResult()));
        return connectionMode;
    }

    public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode connectionMode) {
        if(null == connectionMode)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GhCS", connectionMode.getValue()));
        return result.getStatus();
    }

    public boolean GetChargingStatus() {
        KDCCommandResult result = execCommand(new KDCCommand("GhPG"));
        boolean chargingStatus = KDCConverter.ToBoolean(result.getRawResult());
        return chargingStatus;
    }

    public boolean SetChargingStatus(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GhPS", enable));
        return result.getStatus();
    }

    public KDCConstants.ChargingThreshold GetChargingThreshold() {
        KDCCommandResult result = execCommand(new KDCCommand("GhTG"));
        KDCConstants.ChargingThreshold temp = KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(result.getRawResult()));
        return temp;
    }

    public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold) {
        if(null == threshold)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GhTS", threshold.getValue()));
        return result.getStatus();
    }

    public boolean IsUHFPowerEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUPG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFPower(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUPS", enable));
        return result.getStatus();
    }

    /**
     * Returns null when UHF is unsupported or the command fails, so callers must check before use.
     * The same holds for the power-off time, data format and power level getters.
     */
    public KDCConstants.UHFPowerTime GetUHFPowerOnTime() {
        KDCConstants.UHFPowerTime time = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUOG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                time = KDCConstants.UHFPowerTime.getPowerTime(index);
            }
        }
        return time;
    }

    public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime time) {
        if (!IsUHFSupported() || null == time)
            return false;

        // UHF power time, data format, power level, read mode and data type are all sent by
        // ordinal(), so their enum order must stay in step with the device. Connection mode,
        // charging threshold and region use getValue() instead.
        KDCCommandResult result = execCommand(new KDCCommand("GRUOS", time.ordinal()));
        return result.getStatus();
    }

    public KDCConstants.UHFPowerTime GetUHFPowerOffTime() {
        KDCConstants.UHFPowerTime time = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUFG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                time = KDCConstants.UHFPowerTime.getPowerTime(index);
            }
        }
        return time;
    }

    public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime time) {
        if (!IsUHFSupported() || null == time)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUFS", time.ordinal()));
        return result.getStatus();
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        KDCConstants.UHFDataFormat format = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUDG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                format = KDCConstants.UHFDataFormat.getDataFormat(index);
            }
        }
        return format;
    }

    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat format) {
        if (!IsUHFSupported() || null == format)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUDS", format.ordinal()));
        return result.getStatus();
    }

    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        KDCConstants.UHFPowerLevel level = null;

        if (IsUHFSupported()) {
            KDCCommandResult commandResult = execCommand(new KDCCommand("GRUAG"));
            if (commandResult.getStatus()) {
                int index = KDCConverter.ToInt32(commandResult.getRawResult());
                level = KDCConstants.UHFPowerLevel.getPowerLevel(index);
            }
        }
        return level;
    }

    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
        if (!IsUHFSupported() || null == level)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUAS", level.ordinal()));
        return result.getStatus();
    }

    public boolean IsUHFSingleReadEnabled() {
        KDCCommandResult result;
        // The -1 default means that with no UHF module attached, or a failed query, the method
        // reports false. Only a reported value of exactly 0 counts as single read.
        int UHFMultipleReadEnabled = -1;
        // UHF calls gate in one of two ways. Some check IsUHFSupported(), which is the device
        // capability. Others check isUHFAttached() on the device info. Keep each method's gate as
        // it is when adding or moving calls.
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus()) {
                UHFMultipleReadEnabled = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return UHFMultipleReadEnabled != 0 ? false : true;
    }

    public boolean EnableUHFSingleRead() {
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            //0 Single Read
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 0));
            return result.getStatus();
        }
        return false;
    }

    public boolean IsUHFMultipleReadEnabled() {
        KDCCommandResult result;
        // As with single read, -1 yields false when no UHF module is attached. Only a value of
        // exactly 1 counts as multiple, so any value other than 0 or 1 reads as neither single nor
        // multiple.
        int UHFMultipleReadEnabled = -1;
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            result = execCommand(new KDCCommand("GROG"));
            // The value is parsed without checking the command status, unlike
            // IsUHFSingleReadEnabled.
            UHFMultipleReadEnabled = KDCConverter.ToInt32(result.getRawResult());
        }
        return UHFMultipleReadEnabled == 1;
    }

    public boolean EnableUHFMultipleRead() {
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            // 1 Multiple Read
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 1));
            return result.getStatus();
        }
        return false;
    }

    public KDCConstants.UHFReadMode GetUHFReadMode() {
        KDCConstants.UHFReadMode mode = null;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
            if (result.getStatus()) {
                int index = KDCConverter.ToInt32(result.getRawResult());
                mode = KDCConstants.UHFReadMode.getReadMode(index);
            }
        }
        return mode;
    }

    public boolean SetUHFReadMode(KDCConstants.UHFReadMode mode) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached() || null == mode)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRRS", mode.ordinal()));
        boolean status = result.getStatus();
        return status;
    }

    public KDCConstants.UHFDataType GetUHFDataType() {
        KDCConstants.UHFDataType type = null;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
            if (result.getStatus()) {
                int index = KDCConverter.ToInt32(result.getRawResult());
                type = KDCConstants.UHFDataType.getDataType(index);
            }
        }
        return type;
    }

    public boolean SetUHFDataType(KDCConstants.UHFDataType type) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached() || null == type)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUMS", type.ordinal()));
        boolean status = result.getStatus();
        return status;
    }

    public boolean IsUHFDuplicateCheckEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUdG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFDuplicateCheck(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUdS", enable));
        return result.getStatus();
    }

    public String GetUHFId() {
        String id = null;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUq"));
            if (result.getStatus()) {
                id = result.getResult();
            }
        }
        return id;
    }

    /**
     * -1 marks a failed query. The setter never sends a negative value, so -1 cannot be confused
     * with a stored timeout.
     */
    public int GetUHFReadingTimeout() {
        KDCCommandResult result;
        result = execCommand(new KDCCommand("GRUtG"));
        if(result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        else
            return -1;
    }

    /**
     * The value is clamped into 0..65535 rather than rejected; -5 is sent as 0 and 70000 as 65535.
     */
    public boolean SetUHFReadingTimeout(final int timeout) {
        int settingVal = timeout;

        if (settingVal < 0) {
            settingVal = 0;
        } else if (settingVal > 65535) {
            settingVal = 65535;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRUtS", settingVal));
        return result.getStatus();
    }

    public boolean StartUHFUserReadWriteMode() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        // Start and finish send the same GRUUS command, with true to enter user read/write mode
        // and false to leave it. Callers should pair the two calls.
        KDCCommand cmd = new KDCCommand("GRUUS", true);
        KDCCommandResult result = execCommand( cmd);
        boolean status = result.getStatus();

        return status;
    }

    public boolean FinishUHFUserReadWriteMode() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommand cmd = new KDCCommand("GRUUS", false);
        KDCCommandResult result = execCommand( cmd);
        boolean status = result.getStatus();

        return status;
    }

    /**
     * Two queries decide the mode. A nonzero GRUsG value means ACTIVE and GROG is not asked. Only
     * a zero value leads on to GROG, where nonzero means MULTIPLE and zero means SINGLE. Null is
     * returned when no UHF module is attached or either query fails.
     */
    public KDCConstants.UHFReadTagMode GetUHFReadTagMode() {
        KDCConstants.UHFReadTagMode readTagMode = null;
        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));
            if (result.getStatus()) {
                int ReadModeSelect = KDCConverter.ToInt32(result.getRawResult());
                if (ReadModeSelect != 0)
                    readTagMode = KDCConstants.UHFReadTagMode.ACTIVE;
                else {
                    result = execCommand(new KDCCommand("GROG"));
                    if (result.getStatus()) {
                        ReadModeSelect = KDCConverter.ToInt32(result.getRawResult());
                        if (ReadModeSelect != 0)
                            readTagMode = KDCConstants.UHFReadTagMode.MULTIPLE;
                        else
                            readTagMode = KDCConstants.UHFReadTagMode.SINGLE;
                    }
                }
            }
        }
        return readTagMode;
    }

    /**
     * The device keeps two settings. GRUsS is sent first and is true only for ACTIVE. GROS is sent
     * only for SINGLE or MULTIPLE, so choosing ACTIVE leaves the stored single/multiple choice
     * untouched. If the first command fails, the second is never sent and false is returned.
     */
    public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode readTagMode) {
        boolean status = false;

        if (null != _kdcDeviceInfo && _kdcDeviceInfo.isUHFAttached() && null != readTagMode) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUsS", readTagMode == KDCConstants.UHFReadTagMode.ACTIVE));
            status = result.getStatus();
            if (status) {
                if (readTagMode != KDCConstants.UHFReadTagMode.ACTIVE) {
                    result = execCommand(new KDCCommand("GROS", readTagMode == KDCConstants.UHFReadTagMode.MULTIPLE));
                    status = result.getStatus();
                }
            }
        }

        return status;
    }

    public boolean IsUHFStopActiveReadEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUoG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFStopActiveRead(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUoS", enable));
        return result.getStatus();
    }

    /**
     * -1 marks a failed query, distinct from every count the setter can store.
     */
    public int GetUHFBeepCount() {
        KDCCommandResult result;
        result = execCommand(new KDCCommand("GRUcG"));
        if(result.getStatus()) {
            return KDCConverter.ToInt32(result.getRawResult());
        }
        else
            return -1;
    }

    /**
     * The value is clamped into 0..50 rather than rejected; 80 is sent as 50 and -3 as 0.
     */
    public boolean SetUHFBeepCount(int count) {
        int settingVal = count;

        if (settingVal < 0) {
            settingVal = 0;
        } else if (settingVal > 50) {
            settingVal = 50;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GRUcS", settingVal));
        return result.getStatus();
    }

    public boolean IsUHFStoreDataEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUrG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFStoreData(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUrS", enable));
        return result.getStatus();
    }

    public boolean IsUHFChargingEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUpG"));
        boolean status = KDCConverter.ToBoolean(commandResult.getRawResult());
        return status;
    }

    public boolean EnableUHFCharging(boolean enable) {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUpS", enable));
        return result.getStatus();
    }

    public boolean EnableUHFBurstMode() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommand cmd = new KDCCommand("GRUf");
        KDCCommandResult result = execCommand(cmd);
        boolean status = result.getStatus();
        return status;
    }

    public boolean IsUHFModuleAttached() {
        if (!IsUHFSupported())
            return false;

        KDCCommandResult commandResult = execCommand(new KDCCommand("GRUQ"));
        return commandResult.getStatus();
    }

    public KDCConstants.UHFRegion GetUHFRegion() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return null;

        KDCCommandResult result = execCommand(new KDCCommand("GRUCG"));
        KDCConstants.UHFRegion region = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
        return region;
    }

    public boolean SetUHFRegion(KDCConstants.UHFRegion region) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached() || null == region)
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUCS", region.getValue()));
        return result.getStatus();
    }

    public boolean ExecuteUHFSmartHopping() {
        if (!IsUHFSupported())
            return false;

        // setWaitTime returns the command, so the longer wait is applied before execCommand runs.
        // Smart hopping is the only call here that overrides the wait.
        KDCCommandResult result = execCommand(new KDCCommand("GRUH").setWaitTime(10000));
        return result.getStatus();
    }

    public boolean IsUHFSmartHoppingEnabled() {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhG"));
        boolean smartHopping = KDCConverter.ToBoolean(result.getRawResult());
        return smartHopping;
    }

    public boolean EnableUHFSmartHopping(boolean enable) {
        if (null == _kdcDeviceInfo || !_kdcDeviceInfo.isUHFAttached())
            return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhS", enable));
        return result.getStatus();
    }

    /**
     * Sent without waiting for a reply, so it can be issued while a reading is still in progress.
     */
    public void CancelUHFReading() {
        execCommandNoWait(new KDCCommand("a"), false);
    }
}
