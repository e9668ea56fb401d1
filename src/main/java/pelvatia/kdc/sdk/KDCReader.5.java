package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import java.util.Arrays;

import pelvatia.kdc.sdk.KDCConstants.AESBitLengths;
import pelvatia.kdc.sdk.KDCConstants.AIMIDStatus;
import pelvatia.kdc.sdk.KDCConstants.BrightnessLevel;
import pelvatia.kdc.sdk.KDCConstants.DataTerminator;
import pelvatia.kdc.sdk.KDCConstants.DisplayFormat;
import pelvatia.kdc.sdk.KDCConstants.GPSPowerMode;
import pelvatia.kdc.sdk.KDCConstants.LEDState;
import pelvatia.kdc.sdk.KDCConstants.Language;
import pelvatia.kdc.sdk.KDCConstants.MSRCardType;
import pelvatia.kdc.sdk.KDCConstants.MSRDataEncryption;
import pelvatia.kdc.sdk.KDCConstants.MSRDataType;
import pelvatia.kdc.sdk.KDCConstants.MSRTrackSeparator;
import pelvatia.kdc.sdk.KDCConstants.NFCDataFormat;
import pelvatia.kdc.sdk.KDCConstants.PartialDataAction;
import pelvatia.kdc.sdk.KDCConstants.RereadDelay;
import pelvatia.kdc.sdk.KDCConstantsPrivate.PasswordValue;

/**
 * This class implements the connection observer's state, data, scan and error listener interfaces.
 * Each setting method sends one short command string through execCommand. Setters return the
 * command status. Getters decode the raw answer bytes into a primitive or an enum.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {
    private KDCDeviceInfo _kdcDeviceInfo = null;
    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCConnectionListener _kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    /**
     * These two fields are set only by EnableDecryptMSRData. aesKey holds the zero-padded key
     * bytes sized by the chosen AES bit length.
     */
    private boolean isDecryptEnabled;
    private byte[] aesKey;


    //--------------------------------------------------------------------------------------------------//
    // AIM ID
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>IsAgeVerifyEnabled</h2>
     * <blockquote>
     * <pre>
     * Read AgeVerify setting from the reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsAgeVerifyEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GVAG")).getRawResult());
    }

    /**
     * <h2>SetAIMIDSetting</h2>
     * <blockquote>
     * <pre>
     * 설정된 AIM ID 값을 셋팅한다.
     * Set AIM ID value setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param status (ON/OFF)
     */
    public boolean SetAIMIDSetting(AIMIDStatus status) {
        // This setter sends the value from GetAIMIDStatus(), not the ordinal, so this enum's
        // constant order does not affect what is sent. SetDisplayFormat, SetGPSPowerMode,
        // SetBrightnessLevel and SetLanguage follow the same pattern.
        return execCommand(new KDCCommand("GESA", status.GetAIMIDStatus())).getStatus();
    }

    /**
     * <h2>GetAIMIDSetting</h2>
     * <blockquote>
     * <pre>
     * 설정된 AIM ID 값을 가져온다.
     * Get AIM ID value from this reader.
     * </pre>
     * </blockquote>
     */
    public AIMIDStatus GetAIMIDSetting() {
        return AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(execCommand(new KDCCommand("GEGA")).getRawResult()));
    }


    //--------------------------------------------------------------------------------------------------//
    // Partial Data
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>GetBarcodePartialDataOption</h2>
     * <blockquote>
     * <pre>
     * 설정된 Barcode Partial Data 옵션 구조체를 가져온다.
     * Read Barcode Partial Data option setting from this reader.
     * </pre>
     * </blockquote>
     */
    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        // This takes three separate round trips to the reader, one per field, so the combined
        // result is not read atomically.
        return new KDCPartialDataOptions(
                GetPartialDataStartPosition(),
                GetPartialDataLength(),
                GetPartialDataAction());
    }

    /**
     * <h2>SetBarcodePartialDataOption</h2>
     * <blockquote>
     * <pre>
     * Barcode Partial Data 옵션을 셋팅한다.
     * Set Barcode Partial Data option setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param options
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions options) {
        // The three settings go out as separate commands in this order, and each status is
        // discarded. If a later command fails, the earlier ones stay applied on the reader. A null
        // options object throws NullPointerException before anything is sent.
        SetPartialDataStartPosition(options.GetStartingPosition());
        SetPartialDataLength(options.GetLength());
        SetPartialDataAction(options.GetDataAction());
    }

    /**
     * <h2>SetPartialDataStartPosition</h2>
     * <blockquote>
     * <pre>
     * SetPartialDataStartPosition
     * </pre>
     * </blockquote>
     *
     * @param startingPosition
     */
    public boolean SetPartialDataStartPosition(int startingPosition) {
        return execCommand(new KDCCommand("GESO", startingPosition)).getStatus();
    }

    /**
     * <h2>GetPartialDataStartPosition</h2>
     * <blockquote>
     * <pre>
     * GetPartialDataStartPosition
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataStartPosition() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GEGO")).getRawResult());
    }

    /**
     * <h2>SetPartialDataLength</h2>
     * <blockquote>
     * <pre>
     * SetPartialDataLength
     * </pre>
     * </blockquote>
     *
     * @param length
     */
    public boolean SetPartialDataLength(int length) {
        return execCommand(new KDCCommand("GESL", length)).getStatus();
    }

    /**
     * <h2>GetPartialDataLength</h2>
     * <blockquote>
     * <pre>
     * GetPartialDataLength
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataLength() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GEGL")).getRawResult());
    }

    /**
     * <h2>SetPartialDataAction</h2>
     * <blockquote>
     * <pre>
     * SetPartialDataAction
     * </pre>
     * </blockquote>
     *
     * @param flag
     */
    public boolean SetPartialDataAction(PartialDataAction flag) {
        // Many setters send the enum's ordinal, so the declaration order of these enum constants
        // is part of what goes to the reader. Reordering or inserting constants changes the value
        // sent. The matching getters map the number back through the enum's own lookup.
        return execCommand(new KDCCommand("GEST", flag.ordinal())).getStatus();
    }

    /**
     * <h2>GetPartialDataAction</h2>
     * <blockquote>
     * <pre>
     * GetPartialDataAction
     * </pre>
     * </blockquote>
     */
    public PartialDataAction GetPartialDataAction() {
        return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("GEGT")).getRawResult()));
    }


    /**
     * <h2>IsDuplicateCheckEnabled</h2>
     * <blockquote>
     * <pre>
     * Duplicate Check의 활성화 여부를 얻는다.
     * Get Duplicate Check enable or disable.
     * </pre>
     * </blockquote>
     */
    public boolean IsDuplicateCheckEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnDG")).getRawResult());
    }

    /**
     * <h2>EnableDuplicateCheck</h2>
     * <blockquote>
     * <pre>
     * Duplicate Check를 Host에서 활성화 또는 비활성화 한다.
     * Set Duplicate Check enable or disable.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableDuplicateCheck(boolean enable) {
        // The flag is appended to the command text as the digit 1 or 0, not passed as a separate
        // argument. EnableAutoErase, EnableAutoTrigger, EnableAutoReconnect and
        // EnableWakeupLeadingNullBytes build their commands the same way.
        return execCommand(new KDCCommand("GnDS" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>IsAutoEraseEnabled</h2>
     * <blockquote>
     * <pre>
     * AutoErase의 활성화 여부를 얻는다.
     * Get AutoErase enable or disable.
     * </pre>
     * </blockquote>
     */
    public boolean IsAutoEraseEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnEG")).getRawResult());
    }

    /**
     * <h2>EnableAutoErase</h2>
     * <blockquote>
     * <pre>
     * AutoErase를 Host에서 활성화 또는 비활성화 한다.
     * Set AutoErase enable or disable.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoErase(boolean enable) {
        return execCommand(new KDCCommand("GnES" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>IsScanIfConnectedEnabled</h2>
     * <blockquote>
     * <pre>
     * Retrieve whether this reader sends scan or card reading data while connected.
     * </pre>
     * </blockquote>
     */
    public boolean IsScanIfConnectedEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnsG")).getRawResult());
    }

    /**
     * <h2>EnableScanIfConnected</h2>
     * <blockquote>
     * <pre>
     * Set whether this reader sends scan or card reading data while connected.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableScanIfConnected(boolean enable) {
        // Here the boolean goes to KDCCommand as an argument, so its encoding is left to
        // KDCCommand.
        return execCommand(new KDCCommand("GnsS", enable)).getStatus();
    }

    /**
     * <h2>IsMSRErrorBeepEnabled</h2>
     * <blockquote>
     * <pre>
     * MSR 판독이 실패했을 때 경고 비프음이 발생된다.
     * MSR error beep의 활성화 여부를 얻는다.
     * Get MSR error beep enabled state.
     * </pre>
     * </blockquote>
     */
    public boolean IsMSRErrorBeepEnabled() {
        // On a reader without MSR, this returns false without asking, so false covers both
        // "disabled" and "no MSR".
        if (!IsMSRSupported()) {
            return false;
        }
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnMBG")).getRawResult());
    }

    /**
     * <h2>EnableMSRErrorBeep</h2>
     * <blockquote>
     * <pre>
     * Host의 MSR 판독이 실패했을 때 경고 비프음 사용여부를 설정한다.
     * Set MSR error beep from reader side.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableMSRErrorBeep(boolean enable) {
        // On a reader without MSR, false is returned without sending the command.
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMBS", enable)).getStatus();
    }

    /**
     * <h2>GetMSRDataType</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 가져오는/전송될 MSR 데이터 포맷을 가져온다.
     * Get MSR data type from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRDataType GetMSRDataType() {
        return MSRDataType.GetMSRDataType(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMDG")).getRawResult()));
    }

    /**
     * <h2>SetMSRDataType</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 가져오는/전송될 MSR 데이터 포맷을 설정한다.
     * Set MSR data type on this reader.
     * </pre>
     * </blockquote>
     *
     * @param type
     */
    public boolean SetMSRDataType(MSRDataType type) {
        return execCommand(new KDCCommand("GnMDS", type.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRDataEncryption</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터를 Encryption 설정 값을 가져온다.
     * Get MSR Data Encryption setting from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRDataEncryption GetMSRDataEncryption() {
        return MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMEG")).getRawResult()));
    }

    /**
     * <h2>SetMSRDataEncryption</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터를 Encryption 셋팅한다.
     * Set MSR Data Encryption setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param encryption
     */
    public boolean SetMSRDataEncryption(MSRDataEncryption encryption) {
        return execCommand(new KDCCommand("GnMES", encryption.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRTrackSeparator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 구분자 값을 가져온다.
     * Get MSR Data Track Separator setting from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRTrackSeparator GetMSRTrackSeparator() {
        return MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMSG")).getRawResult()));
    }

    /**
     * <h2>SetMSRTrackSeparator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 구분자 값을 설정한다.
     * Set MSR Data Track Separator setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param separator
     */
    public boolean SetMSRTrackSeparator(MSRTrackSeparator separator) {
        return execCommand(new KDCCommand("GnMSS", separator.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRTrackSelection</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 선택 값을 가져온다.
     * Get MSR Data Track Selection setting from this reader.
     * </pre>
     * </blockquote>
     */
    public KDCMSRTrack GetMSRTrackSelection() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMTG"));

        return new KDCMSRTrack(result.getRawResult());
    }

    /**
     * <h2>SetMSRTrackSelection</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 MSR 인식된 카드 데이터의 트랙 선택 값을 설정한다.
     * Set MSR Data Track Selection setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param track
     */
    public boolean SetMSRTrackSelection(KDCMSRTrack track) {
        // The track selection is sent as a hex string built from the track bytes.
        // GetMSRTrackSelection builds the object back from the raw answer bytes.
        return execCommand(new KDCCommand("GnMTS", KDCConverter.ToHexString(track.GetTracks()))).getStatus();
    }

    /**
     * <h2>FinishSynchronization</h2>
     * <blockquote>
     * <pre>
     * Finish synchronization on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean FinishSynchronization() {
        return execCommand(new KDCCommand("GS0")).getStatus();
    }

    /**
     * <h2>StartSynchronization</h2>
     * <blockquote>
     * <pre>
     * Start synchronization on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean StartSynchronization() {
        return execCommand(new KDCCommand("GS1")).getStatus();
    }

    /**
     * <h2>SetDataTerminator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Barcode 또는 MSR 데이터 전송 시 Terminator Key 설정
     * Set Data Terminator key setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param terminator
     */
    public boolean SetDataTerminator(DataTerminator terminator) {
        return execCommand(new KDCCommand("GTS", terminator.ordinal())).getStatus();
    }

    /**
     * <h2>GetDataTerminator</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Barcode 또는 MSR 데이터 전송 시 Terminator Key 설정값을 가져온다.
     * Get Data Terminator key setting from this reader.
     * </pre>
     * </blockquote>
     */
    public DataTerminator GetDataTerminator() {
        // This getter passes the decoded string result to the enum lookup, not the raw bytes that
        // the other getters convert with ToInt32.
        return DataTerminator.GetDataTerminator(execCommand(new KDCCommand("GTG")).getResult());
    }

    /**
     * <h2>GetAutoTriggerRereadDelay</h2>
     * <blockquote>
     * <pre>
     * Barcode Auto read mode에서 Delay 값을 가져온다.
     * Get Barcode Auto read mode delay from this reader.
     * </pre>
     * </blockquote>
     */
    public RereadDelay GetAutoTriggerRereadDelay() {
        return RereadDelay.GetRereadDelay(KDCConverter.ToInt32(execCommand(new KDCCommand("GtGD")).getRawResult()));
    }

    /**
     * <h2>SetAutoTriggerRereadDelay</h2>
     * <blockquote>
     * <pre>
     * Barcode Auto read mode에서 Delay 값을 설정한다.
     * Set Barcode Auto read mode delay on this reader.
     * </pre>
     * </blockquote>
     *
     * @param delay
     */
    public boolean SetAutoTriggerRereadDelay(RereadDelay delay) {
        return execCommand(new KDCCommand("GtSD", delay.ordinal())).getStatus();
    }

    /**
     * <h2>IsAutoTriggerEnabled</h2>
     * <blockquote>
     * <pre>
     * Barcode read의 Auto Trigger의 활성화 여부를 가져온다.
     * Get Barcode read Auto Trigger enable or disable.
     * </pre>
     * </blockquote>
     *
     * @return -1 if the reader's answer is not 4 bytes long
     */
    public int IsAutoTriggerEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GtGM"));

        // Any answer that is not exactly 4 bytes maps to -1, so callers can tell a bad reply from
        // a real setting. Only a 4-byte answer is decoded.
        if (result.getRawResult().length != 4) {
            return -1;
        }

        return KDCConverter.ToInt(result.getRawResult());
    }

    /**
     * <h2>EnableAutoTrigger</h2>
     * <blockquote>
     * <pre>
     * Barcode read시 Auto Trigger 를 설정한다.
     * Set Barcode read Auto Trigger enable or disable setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoTrigger(boolean enable) {
        return execCommand(new KDCCommand("GtSM" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>SetMenuPassword</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 비밀번호 설정
     * (영어 대문자와 숫자 5자리로 구성)
     * </pre>
     * </blockquote>
     *
     * @param password
     */
    @SuppressLint("DefaultLocale")
    public boolean SetMenuPassword(String password) {

        // A null password or the text "0" turns the menu password off. The value is passed through
        // unchanged, even when it is null.
        if ((password == null) || password.equals("0")) {
            // disabled
            return execCommand(new KDCCommand("GW0", password)).getStatus();
        }

        // Any enabled password must be exactly 5 characters. Other lengths return false without
        // contacting the reader.
        if (password.length() != 5) {
            // password length is not allowed
            return false;
        }

        // The password is uppercased before validation, so lowercase input is accepted and sent in
        // uppercase. toUpperCase() here uses the default locale, which is what the DefaultLocale
        // lint suppression on this method covers.
        String tPassword = password.toUpperCase();

        // Every character has to be a known password value
        for (int i = 0; i < 5; i++) {
            // One character with no PasswordValue mapping rejects the whole password before
            // anything is sent.
            if (PasswordValue.GetPasswordValue(tPassword.charAt(i)) == null) {
                return false;
            }
        }

        // enabled
        return execCommand(new KDCCommand("GW1", tPassword)).getStatus();
    }

    /**
     * <h2>EnableAutoMenuExit</h2>
     * <blockquote>
     * <pre>
     * 메뉴 종료 시 세팅을 활성화 또는 비활성화 한다.
     * Set Menu Exit enable or disable setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoMenuExit(boolean enable) {
        return execCommand(new KDCCommand("GX", enable)).getStatus();
    }

    /**
     * <h2>IsAutoMenuExitEnabled</h2>
     * <blockquote>
     * <pre>
     * 메뉴 종료 후 세팅을 활성화 또는 비활성화 여부를 가져온다.
     * Get Menu Exit enable or disable setting on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsAutoMenuExitEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GX2")).getRawResult());
    }

    /**
     * <h2>SetDisplayFormat</h2>
     * <blockquote>
     * <pre>
     * Display format/type을 설정한다.
     * Set Display format/type on this reader.
     * </pre>
     * </blockquote>
     *
     * @param format
     */
    public boolean SetDisplayFormat(DisplayFormat format) {
        return execCommand(new KDCCommand("GY", format.GetValue())).getStatus();
    }

    /**
     * <h2>GetDisplayFormat</h2>
     * <blockquote>
     * <pre>
     * Display format/type을 가져온다.
     * Retrieve Display format/type on this reader.
     * </pre>
     * </blockquote>
     */
    public DisplayFormat GetDisplayFormat() {
        return DisplayFormat.GetDisplayFormat(KDCConverter.ToInt32(execCommand(new KDCCommand("GYG")).getRawResult()));
    }

    /**
     * <h2>EnableGPSModulePower</h2>
     * <blockquote>
     * <pre>
     * GPS 파워를 활성화 또는 비활성화 한다.
     * Set GPS power enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableGPSModulePower(boolean enable) {
        return execCommand(new KDCCommand("GG1", enable)).getStatus();
    }

    /**
     * <h2>EnableGPSBypassDataMode</h2>
     * <blockquote>
     * <pre>
     * GPS를 바이패스 모드로 활성화 또는 비활성화 한다.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableGPSBypassDataMode(boolean enable) {
        return execCommand(new KDCCommand("GG2", enable)).getStatus();
    }

    /**
     * <h2>ResetGPSModule</h2>
     * <blockquote>
     * <pre>
     * 리더기 GPS 모듈을 리셋한다.
     * Reset GPS Module on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean ResetGPSModule() {
        return execCommand(new KDCCommand("GG3")).getStatus();
    }

    /**
     * <h2>GPSAcquireTest</h2>
     * <blockquote>
     * <pre>
     * 리더기 GPS 모듈의 수신 테스트를 실행한다.
     * Run the GPS acquire test on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean GPSAcquireTest() {
        return execCommand(new KDCCommand("GG4")).getStatus();
    }

    /**
     * <h2>EnableGPSAutoPowerOff</h2>
     * <blockquote>
     * <pre>
     * GPS Auto Power Off를 활성화 또는 비활성화 한다.
     * Enable or disable GPS Auto Power Off setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableGPSAutoPowerOff(boolean enable) {
        return execCommand(new KDCCommand("GG5", enable)).getStatus();
    }

    /**
     * <h2>GetGPSPowerMode</h2>
     * <blockquote>
     * <pre>
     * GPS 파워 관리 모드를 가져온다.
     * Retrieve GPS power management mode on this reader.
     * </pre>
     * </blockquote>
     */
    public GPSPowerMode GetGPSPowerMode() {
        return GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(execCommand(new KDCCommand("GG6G")).getRawResult()));
    }

    /**
     * <h2>SetGPSPowerMode</h2>
     * <blockquote>
     * <pre>
     * GPS 파워 관리 모드를 설정한다.
     * Set GPS power management mode on this reader.
     * </pre>
     * </blockquote>
     *
     * @param mode
     */
    public boolean SetGPSPowerMode(GPSPowerMode mode) {
        return execCommand(new KDCCommand("GG6S", mode.GetGPSPowerMode())).getStatus();
    }

    /**
     * <h2>GetGPSAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 GPS Auto Power Off Timeout을 가져온다.
     * Get GPS Auto Power Off Timeout from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetGPSAutoPowerOffTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GG7G")).getRawResult());
    }

    /**
     * <h2>SetGPSAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 GPS Auto Power Off Timeout을 설정한다.
     * Set GPS Auto Power Off Timeout on this reader.
     * </pre>
     * </blockquote>
     *
     * @param timeoutValue
     */
    public boolean SetGPSAutoPowerOffTimeout(int timeoutValue) {
        return execCommand(new KDCCommand("GG7S", timeoutValue)).getStatus();
    }

    /**
     * <h2>GetAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Auto Power Off Timeout을 가져온다.
     * Get AutoPowerOff Timeout from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetAutoPowerOffTimeout() {
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GG7G")).getRawResult());
    }

    /**
     * <h2>SetAutoPowerOffTimeout</h2>
     * <blockquote>
     * <pre>
     * 리더기에서 Auto Power Off Timeout을 설정한다.
     * Set AutoPowerOff Timeout on this reader.
     * </pre>
     * </blockquote>
     *
     * @param timeoutValue
     */
    public boolean SetAutoPowerOffTimeout(int timeoutValue) {
        return execCommand(new KDCCommand("GG7S", timeoutValue)).getStatus();
    }

    /**
     * <h2>SetNFCDataFormat</h2>
     * <blockquote>
     * <pre>
     * NFC 데이터 포맷 타입을 설정한다.
     * Set NFC data form on this reader.
     * </pre>
     * </blockquote>
     *
     * @param dataFormat
     */
    public boolean SetNFCDataFormat(NFCDataFormat dataFormat) {
        // The ordinal is turned into decimal text before sending, for example ordinal 2 becomes
        // "2". SetMSRCardType sends its ordinal the same way.
        return execCommand(new KDCCommand("GRDS", "" + dataFormat.ordinal())).getStatus();
    }

    /**
     * <h2>GetNFCDataFormat</h2>
     * <blockquote>
     * <pre>
     * NFC 데이터 포맷 타입을 가져온다.
     * Get NFC data form on this reader.
     * </pre>
     * </blockquote>
     */
    public NFCDataFormat GetNFCDataFormat() {
        return NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(execCommand(new KDCCommand("GRDG")).getRawResult()));
    }

    /**
     * <h2>IsNFCPowerEnabled</h2>
     * <blockquote>
     * <pre>
     * NFC Power 활성화 여부를 가져온다.
     * Get NFC Power enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCPowerEnabled() {
        // On a reader without NFC support, this returns false without a query, so false covers
        // both "off" and "unsupported".
        if (!IsNFCSupported()) {
            return false;
        }
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRNG")).getRawResult());
    }

    /**
     * <h2>EnableNFCPower</h2>
     * <blockquote>
     * <pre>
     * NFC Power를 활성화 또는 비활성화 한다.
     * Set NFC Power enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableNFCPower(boolean enable) {
        if (!IsNFCSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GRNS", enable)).getStatus();
    }

    /**
     * <h2>IsNFCUIDOnlyEnabled</h2>
     * <blockquote>
     * <pre>
     * UID 값만 읽는 옵션을 활성화 여부를 가져온다.
     * Get UID only option enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCUIDOnlyEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRFG")).getRawResult());
    }

    /**
     * <h2>EnableNFCUIDOnly</h2>
     * <blockquote>
     * <pre>
     * UID 값만 읽는 옵션을 활성화 또는 비활성화 한다.
     * Set UID only option enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableNFCUIDOnly(boolean enable) {
        return execCommand(new KDCCommand("GRFS", enable)).getStatus();
    }

    /**
     * <h2>IsNFCExtendedFormatEnabled</h2>
     * <blockquote>
     * <pre>
     * NFC 확장된 전송 포맷 활성화 여부를 가져온다.
     * Get NFC extended send format enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCExtendedFormatEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRfG")).getRawResult());
    }

    /**
     * <h2>EnableNFCExtendedFormat</h2>
     * <blockquote>
     * <pre>
     * NFC 확장된 전송 포맷을 활성화 또는 비활성화 한다.
     * Set NFC extended send format enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableNFCExtendedFormat(boolean enable) {
        return execCommand(new KDCCommand("GRfS", enable)).getStatus();
    }

    /**
     * <h2>IsNFCInstalled</h2>
     * <blockquote>
     * <pre>
     * NFC 설치 여부를 가져온다.
     * Get NFC installed or not on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsNFCInstalled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GRQN")).getRawResult());
    }

    // Wraps the data as an NDEF TLV (type 0x03, length, value, terminator 0xFE) and writes it to the tag
    public boolean WriteNDEFDataToNFCTag(byte[] data) {
        // Nothing is written unless the reader reports NFC support.
        if (!IsNFCSupported()) {
            return false;
        }

        // An empty or null payload returns false without building a frame or sending anything.
        if ((data == null) || (data.length < 1)) {
            return false;
        }

        // The frame is one type byte, one length byte, the data, then a terminator byte. For 4
        // data bytes the buffer is 7 bytes: 0x03, 0x04, the four data bytes, then 0xFE.
        byte[] buffer = new byte[data.length + 2 + 1];
        buffer[0] = 0x03;
        // The length field is a single byte, so the cast keeps only the low 8 bits of data.length.
        buffer[1] = (byte) data.length;
        buffer[buffer.length - 1] = (byte) 0xFE;

        // The data goes between the two header bytes and the trailing 0xFE, filling index 2 up to
        // buffer.length - 2.
        System.arraycopy(data, 0, buffer, 2, data.length);

        // buffer.length is sent as the command's length argument, so the header and terminator
        // count toward it.
        execCommand(new KDCCommand("GRW", buffer.length, buffer));

        return true;
    }

    public boolean WriteBinaryDataToNFCTag(byte[] data, int dataLen) {
        if (!IsNFCSupported()) {
            return false;
        }

        // Only dataLen is checked here. It is passed to the command unchanged next to data, and
        // the two are not compared.
        if ((data == null) || (dataLen < 1)) {
            return false;
        }

        execCommand(new KDCCommand("GRW", dataLen, data));

        return true;
    }


    //--------------------------------------------------------------------------------------------------//
    // MSR
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>EnableDecryptMSRData</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 복호화를 활성화/비활성화한다.
     * Set MSR Decrypt enable or disable on this reader.
     * If the key is null, the key and its length are read from this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableDecryptMSRData(boolean enable, String key, AESBitLengths aesBitLength) {
        // On a reader without MSR, false is returned before any decryption state changes.
        if (!IsMSRSupported()) {
            return false;
        }

        // The flag is set before the key is checked, and line 988 undoes it on failure. Disabling
        // returns true at once and leaves the current aesKey bytes in place.
        isDecryptEnabled = enable;

        if (isDecryptEnabled) {
            // A null key makes both the key and its bit length come from the reader. A
            // caller-supplied bit length is then ignored. A caller who passes a key but a null
            // length gets false.
            if (key == null) {
                key = GetAESKey();
                aesBitLength = GetAESKeyLength();
            }

            // The key and the bit length must both be known to size and fill the buffer. If either
            // is missing, decryption is switched back off and false is returned, so the flag is
            // never left on without a key.
            if (key == null || aesBitLength == null) {
                isDecryptEnabled = false;
                return false;
            }

            // The key buffer always has exactly the length that aesBitLength gives, whatever the
            // key's size. If that length is 16, a key of 10 bytes fills the first 10 bytes and the
            // last 6 stay zero, and a key of 20 bytes is cut to its first 16.
            aesKey = new byte[aesBitLength.getKeyLength()];
            // A new array already starts as zeros in Java, so this fill only states that unused
            // tail bytes are zero padding.
            Arrays.fill(aesKey, (byte) 0);
            // getBytes() uses the platform default charset, so multi-byte characters take more
            // than one slot of the key buffer. Copying at most aesKey.length bytes keeps a long
            // key from overrunning the buffer.
            System.arraycopy(key.getBytes(), 0, aesKey, 0, Math.min(key.getBytes().length, aesKey.length));
        }

        return true;
    }

    /**
     * <h2>GetAESKey</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값을 가져온다.
     * Get MSR AES Key from this reader.
     * </pre>
     * </blockquote>
     */
    public String GetAESKey() {
        if (!IsMSRSupported()) {
            return null;
        }
        return execCommand(new KDCCommand("GnMKG")).getResult();
    }

    /**
     * <h2>SetAESKey</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값을 설정한다.
     * Set MSR AES Key for a new key.
     * </pre>
     * </blockquote>
     *
     * @param aesKey
     */
    public boolean SetAESKey(String aesKey) {
        if (!IsMSRSupported()) {
            return false;
        }

        if (aesKey != null) {
            // The key is sent as its character count in hex, then '#', then the key text. A
            // 16-character key is sent as its count 16 in hex, a '#', and the 16 characters. The
            // count is taken from length(), so it counts chars, not encoded bytes.
            return execCommand(new KDCCommand("GnMKS", KDCConverter.ToHexString((byte) aesKey.length()) + "#" + aesKey)).getStatus();
        }
        return false;
    }

    /**
     * <h2>GetAESKeyLength</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값의 비트길이를 가져온다.
     * Get MSR AES Key Bit length from this reader.
     * </pre>
     * </blockquote>
     */
    public AESBitLengths GetAESKeyLength() {
        return AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMkG")).getRawResult()));
    }

    /**
     * <h2>SetAESKeyLength</h2>
     * <blockquote>
     * <pre>
     * MSR AES Key 값 비트길이를 설정한다.
     * Set MSR AES Key Bit length on this reader.
     * </pre>
     * </blockquote>
     *
     * @param length
     */
    public boolean SetAESKeyLength(AESBitLengths length) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMkS", length.ordinal())).getStatus();
    }

    /**
     * <h2>GetMSRPartialDataOption</h2>
     * <blockquote>
     * <pre>
     * MSR 부분 데이터 옵션 설정 값을 가져온다.
     * Get MSR Data Partial option setting from this reader.
     * </pre>
     * </blockquote>
     */
    public KDCPartialDataOptions GetMSRPartialDataOption() {
        // null here means the reader reports no MSR support. Nothing is read from it in that case.
        if (!IsMSRSupported()) {
            return null;
        }

        return new KDCPartialDataOptions(
                GetPartialDataMSRStartPosition(),
                GetPartialDataMSRLength(),
                GetPartialDataMSRAction());
    }

    /**
     * <h2>SetMSRPartialDataOption</h2>
     * <blockquote>
     * <pre>
     * MSR 부분 데이터 옵션을 설정한다.
     * Set MSR Partial Data option setting on this reader.
     * </pre>
     * </blockquote>
     *
     * @param options
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions options) {
        if (!IsMSRSupported()) {
            return;
        }

        // The same three-step, status-discarding sequence as the barcode variant, using the MSR
        // commands. If MSR is unsupported, it returns silently without sending anything.
        SetPartialDataMSRStartPosition(options.GetStartingPosition());
        SetPartialDataMSRLength(options.GetLength());
        SetPartialDataMSRAction(options.GetDataAction());
    }

    /**
     * <h2>GetPartialDataMSRStartPosition</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시작 위치 설정 값을 가져온다.
     * Get Partial MSR Data Transmit start position value from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataMSRStartPosition() {
        // -1 marks an unsupported reader, so it cannot be mistaken for a position read from the
        // device. GetPartialDataMSRLength uses the same convention.
        if (!IsMSRSupported()) {
            return -1;
        }
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPOG")).getRawResult());
    }

    /**
     * <h2>SetPartialDataMSRStartPosition</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시작 위치를 설정한다.
     * Set Partial MSR Data Transmit start position on this reader.
     * </pre>
     * </blockquote>
     *
     * @param startPosition
     */
    public boolean SetPartialDataMSRStartPosition(int startPosition) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMPOS", startPosition)).getStatus();
    }

    /**
     * <h2>GetPartialDataMSRAction</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시 동작을 가져온다.
     * Get Partial MSR Data Transmit Action from this reader.
     * </pre>
     * </blockquote>
     */
    public PartialDataAction GetPartialDataMSRAction() {
        return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPTG")).getRawResult()));
    }

    /**
     * <h2>SetPartialDataMSRAction</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 시 동작을 설정한다.
     * Set Partial MSR Data Transmit Action on this reader.
     * </pre>
     * </blockquote>
     *
     * @param action
     */
    public boolean SetPartialDataMSRAction(PartialDataAction action) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMPTS", action.ordinal())).getStatus();
    }

    /**
     * <h2>GetPartialDataMSRLength</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 길이를 가져온다.
     * Get Partial MSR Data Transmit length from this reader.
     * </pre>
     * </blockquote>
     */
    public int GetPartialDataMSRLength() {
        if (!IsMSRSupported()) {
            return -1;
        }
        return KDCConverter.ToInt32(execCommand(new KDCCommand("GnMPLG")).getRawResult());
    }

    /**
     * <h2>SetPartialDataMSRLength</h2>
     * <blockquote>
     * <pre>
     * 부분 MSR 데이터 전송 길이를 설정한다.
     * Set Partial MSR Data Transmit length on this reader.
     * </pre>
     * </blockquote>
     *
     * @param length
     */
    public boolean SetPartialDataMSRLength(int length) {
        if (!IsMSRSupported()) {
            return false;
        }
        // The length is sent as a hex string, while the MSR start position and action are sent as
        // plain ints.
        return execCommand(new KDCCommand("GnMPLS", KDCConverter.ToHexString(length))).getStatus();
    }

    /**
     * <h2>GetMSRCardType</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 읽는 카드 타입을 가져온다.
     * Get MSR Data card type from this reader.
     * </pre>
     * </blockquote>
     */
    public MSRCardType GetMSRCardType() {
        return MSRCardType.GetMSRCardType(KDCConverter.ToInt32(execCommand(new KDCCommand("GnMYG")).getRawResult()));
    }

    /**
     * <h2>SetMSRCardType</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 읽는 카드 타입을 설정한다.
     * Set MSR Data card type on this reader.
     * </pre>
     * </blockquote>
     *
     * @param cardType
     */
    public boolean SetMSRCardType(MSRCardType cardType) {
        if (!IsMSRSupported()) {
            return false;
        }
        return execCommand(new KDCCommand("GnMYS", "" + cardType.ordinal())).getStatus();
    }

    /**
     * <h2>IsMSRSentinelEnabled</h2>
     * <blockquote>
     * <pre>
     * MSR 읽을 때 시작/종료 Sentinel 활성화 여부를 가져온다.
     * Get MSR First/Last sentinel enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsMSRSentinelEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("GnMIG")).getRawResult());
    }

    /**
     * <h2>EnableMSRSentinel</h2>
     * <blockquote>
     * <pre>
     * MSR 읽을 때 시작/종료 Sentinel을 활성화 또는 비활성화 한다.
     * Set MSR First/Last sentinel enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableMSRSentinel(boolean enable) {
        return execCommand(new KDCCommand("GnMIS", enable)).getStatus();
    }


    //--------------------------------------------------------------------------------------------------//
    // Beep, Vibration, LED, Brightness Level
    //--------------------------------------------------------------------------------------------------//

    /**
     * <h2>SetFailureAlertBeep</h2>
     * <blockquote>
     * <pre>
     * Set the failure alert beep on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean SetFailureAlertBeep() {
        return execCommand(new KDCCommand("GMB0")).getStatus();
    }

    /**
     * <h2>SetSuccessAlertBeep</h2>
     * <blockquote>
     * <pre>
     * Set the success alert beep on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean SetSuccessAlertBeep() {
        return execCommand(new KDCCommand("GMB1")).getStatus();
    }

    /**
     * <h2>SetCustomBeepTone</h2>
     * <blockquote>
     * <pre>
     * 비프 톤을 설정한다.
     * Set Beep Tone On Scanner.
     * </pre>
     * </blockquote>
     *
     * @param frequency
     * @param duration
     * @param volume
     */
    public boolean SetCustomBeepTone(int frequency, int duration, int volume) {
        return execCommand(new KDCCommand("GMBC", frequency, duration, volume)).getStatus();
    }

    /**
     * <h2>SetCustomVibration</h2>
     * <blockquote>
     * <pre>
     * 설정된 값으로 진동을 보내는 명령어이다.
     * (진동 세기 > 지속시간 > 반복횟수)
     * This is a command that sends a vibration with the given values.
     * (strength > duration > count)
     * </pre>
     * </blockquote>
     *
     * @param strength
     * @param duration
     * @param count
     */
    public boolean SetCustomVibration(int strength, int duration, int count) {
        return execCommand(new KDCCommand("GMVC", strength, duration, count)).getStatus();
    }

    /**
     * <h2>SetLEDState</h2>
     * <blockquote>
     * <pre>
     * LED 표시를 설정한다.
     * Set LED displays on this reader.
     * </pre>
     * </blockquote>
     *
     * @param state
     */
    public boolean SetLEDState(LEDState state) {
        return execCommand(new KDCCommand("GML", state.ordinal())).getStatus();
    }

    /**
     * <h2>SetBrightnessLevel</h2>
     * <blockquote>
     * <pre>
     * 리더기의 밝기 정도를 설정한다.
     * Set the brightness level of displays on this reader.
     * </pre>
     * </blockquote>
     *
     * @param level
     */
    public boolean SetBrightnessLevel(BrightnessLevel level) {
        return execCommand(new KDCCommand("GMOS", level.GetValue())).getStatus();
    }

    /**
     * <h2>GetBrightnessLevel</h2>
     * <blockquote>
     * <pre>
     * 리더기의 밝기 정도 값을 가져온다.
     * Retrieve the brightness level of this reader.
     * </pre>
     * </blockquote>
     */
    public BrightnessLevel GetBrightnessLevel() {
        return BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(execCommand(new KDCCommand("GMOG")).getRawResult()));
    }


    /**
     * <h2>SetLanguage</h2>
     * <blockquote>
     * <pre>
     * 화면 Text로 출력되는 언어를 변경한다.
     * Change display message language.
     * </pre>
     * </blockquote>
     *
     * @param language
     */
    public boolean SetLanguage(Language language) {
        return execCommand(new KDCCommand("GnOLS", language.GetValue())).getStatus();
    }

    /**
     * <h2>GetLanguage</h2>
     * <blockquote>
     * <pre>
     * Display에 출력되는 언어를 가져온다.
     * Get Display Language setting on this reader.
     * </pre>
     * </blockquote>
     */
    public Language GetLanguage() {
        return Language.GetLanguage(KDCConverter.ToInt32(execCommand(new KDCCommand("GnOLG")).getRawResult()));
    }

    /**
     * <h2>SetPartialDisplayActionFlag</h2>
     * <blockquote>
     * <pre>
     * SetPartialDisplayActionFlag
     * </pre>
     * </blockquote>
     *
     * @param action
     */
    public boolean SetPartialDisplayActionFlag(PartialDataAction action) {
        return execCommand(new KDCCommand("Gpt", action.ordinal())).getStatus();
    }

    /**
     * <h2>SetPartialDisplayAction</h2>
     * <blockquote>
     * <pre>
     * Set the action of partially displaying the barcode data received by this reader.
     * </pre>
     * </blockquote>
     *
     * @param action
     */
    public boolean SetPartialDisplayAction(PartialDataAction action) {
        // A null action returns false without sending. SetPartialDisplayActionFlag sends the same
        // command with no null check, so there a null action throws NullPointerException.
        if (action == null) {
            return false;
        }

        return execCommand(new KDCCommand("Gpt", action.ordinal())).getStatus();
    }

    /**
     * <h2>GetPartialDisplayAction</h2>
     * <blockquote>
     * <pre>
     * GetPartialDisplayAction
     * </pre>
     * </blockquote>
     */
    public PartialDataAction GetPartialDisplayAction() {
        return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(execCommand(new KDCCommand("Gpt2")).getRawResult()));
    }

    /**
     * <h2>EnableAutoReconnect</h2>
     * <blockquote>
     * <pre>
     * 블루투스 자동 재연결 활성화/비활성화 한다.
     * Set Bluetooth auto reconnect enable or disable on this reader.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableAutoReconnect(boolean enable) {
        return execCommand(new KDCCommand("bTRS" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>IsAutoReconnectEnabled</h2>
     * <blockquote>
     * <pre>
     * 블루투스 자동 재연결 활성화여부를 가져온다.
     * Get Bluetooth auto reconnect enable or disable on this reader.
     * </pre>
     * </blockquote>
     */
    public boolean IsAutoReconnectEnabled() {
        return KDCConverter.ToBoolean(execCommand(new KDCCommand("bTRG")).getRawResult());
    }

    /**
     * <h2>EnableWakeupLeadingNullBytes</h2>
     * <blockquote>
     * <pre>
     * Enable or disable the leading NULL bytes used to wake up the Bluetooth adapter.
     * </pre>
     * </blockquote>
     *
     * @param enable
     */
    public boolean EnableWakeupLeadingNullBytes(boolean enable) {
        return execCommand(new KDCCommand("bTW" + (enable ? "1" : "0"))).getStatus();
    }

    /**
     * <h2>GetCurrentDataFormat</h2>
     * <blockquote>
     * <pre>
     * 현재 디바이스 포맷을 가져온다.
     * Get current device format.
     * </pre>
     * </blockquote>
     */
    public KDCConstants.DataFormat GetCurrentDataFormat() {
        // This reads locally held device info and sends no command. Until that info is set, it
        // returns null, and IsModel2D and IsDisplay return false.
        if (_kdcDeviceInfo == null) {
            return null;
        }

        return _kdcDeviceInfo.GetDataFormat();
    }

    /**
     * <h2>IsModel2D</h2>
     * <blockquote>
     * <pre>
     * 현재 디바이스가 2D 모델인지 확인한다.
     * Check current device is 2D.
     * </pre>
     * </blockquote>
     */
    public boolean IsModel2D() {
        if (_kdcDeviceInfo == null) {
            return false;
        }

        return _kdcDeviceInfo.IsModel2D();
    }

    /**
     * <h2>IsDisplay</h2>
     * <blockquote>
     * <pre>
     * 현재 디바이스가 디스플레이 타입인지 확인한다.
     * Check current device is Display-type.
     * </pre>
     * </blockquote>
     */
    public boolean IsDisplay() {
        if (_kdcDeviceInfo == null) {
            return false;
        }

        return _kdcDeviceInfo.IsDisp();
    }

    /**
     * <h2>GetKDCConnectionListener</h2>
     * <blockquote>
     * <pre>
     * Connection Event Listener
     * </pre>
     * </blockquote>
     */
    public KDCConnectionListener GetKDCConnectionListener() {
        return _kdcConnectionListener;
    }

    /**
     * <h2>SetKDCConnectionListener</h2>
     * <blockquote>
     * <pre>
     * Connection Event Listener
     * </pre>
     * </blockquote>
     *
     * @param cl
     */
    public void SetKDCConnectionListener(KDCConnectionListener cl) {
        _kdcConnectionListener = cl;
    }

    /**
     * <h2>GetKDCConnectionListenerEx</h2>
     * <blockquote>
     * <pre>
     * Connection Status Event Listener
     * </pre>
     * </blockquote>
     */
    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    /**
     * <h2>SetKDCConnectionListenerEx</h2>
     * <blockquote>
     * <pre>
     * Connection Status Event Listener
     * </pre>
     * </blockquote>
     *
     * @param cl
     */
    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx cl) {
        kdcConnectionListenerEx = cl;
    }

    /**
     * <h2>GetBarcodeDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 바코드 스캔 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     */
    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return _barcodeDataReceivedListener;
    }

    /**
     * <h2>SetBarcodeDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 바코드 스캔 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     *
     * @param dl
     */
    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener dl) {
        _barcodeDataReceivedListener = dl;
    }

    /**
     * <h2>GetDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 커맨드 전송시 result값을 받는 Listener
     * </pre>
     * </blockquote>
     */
    public KDCDataReceivedListener GetDataReceivedListener() {
        return _dataReceivedListener;
    }

    /**
     * <h2>SetDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * 커맨드 전송시 result값을 받는 Listener
     * </pre>
     * </blockquote>
     *
     * @param dl
     */
    public void SetDataReceivedListener(KDCDataReceivedListener dl) {
        _dataReceivedListener = dl;
    }

    /**
     * <h2>GetMSRDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     */
    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return _msrDataReceivedListener;
    }

    /**
     * <h2>SetMSRDataReceivedListener</h2>
     * <blockquote>
     * <pre>
     * MSR 데이터 전송을 받는 Listener
     * </pre>
     * </blockquote>
     *
     * @param dl
     */
    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener dl) {
        _msrDataReceivedListener = dl;
    }
}
