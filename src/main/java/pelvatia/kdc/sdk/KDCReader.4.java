package pelvatia.kdc.sdk;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Public device API. Each getter sends one short command and converts the raw reply with
 * KDCConverter. Each setter returns the command's status flag.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener
{

    /**
     * Cached device info used to build barcode-option and symbology commands. It stays null until
     * a getter or another part of the class fills it.
     */
    private KDCDeviceInfo _kdcDeviceInfo;

    /**
     * Get sleep mode timeout.
     *
     * @return The specified sleep mode timeout.
     */
    public KDCConstants.SleepTimeout GetSleepTimeout()
    {
        KDCConstants.SleepTimeout sleepTimeout = null;

        KDCCommandResult sleepTimeoutRet = execCommand(new KDCCommand("GnTG"));

        // Most getters parse getRawResult without checking status. What a failed command yields
        // depends on KDCConverter and the enum lookup.
        sleepTimeout = KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(sleepTimeoutRet.getRawResult()));

        return sleepTimeout;
    }

    /**
     * Set sleep mode timeout.
     *
     * @return Status of the requested operation.
     */
    public boolean SetSleepTimeout(KDCConstants.SleepTimeout stMil)
    {
        return execCommand(new KDCCommand("GnTS", stMil.GetValue())).getStatus();
    }

    /**
     * Get the amount of time before the screen is locked.
     *
     * @return The specified amount of time.
     */
    public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime()
    {
        KDCConstants.HIDAutoLockTime autoLockTime = null;

        KDCCommandResult autoLockTimeRet = execCommand(new KDCCommand("GHTG"));

        autoLockTime = KDCConstants.HIDAutoLockTime.GetHIDAutoLockTime(KDCConverter.ToInt32(autoLockTimeRet.getRawResult()));

        return autoLockTime;
    }


    /**
     * Set the amount of time before the screen is locked.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime ltMil)
    {
        return execCommand(new KDCCommand("GHTS", ltMil.GetValue())).getStatus();
    }

    /**
     * Get language setting for keyboard emulation in HID mode.
     *
     * @return The requested language setting.
     */
    public KDCConstants.HIDKeyboard GetHIDKeyboard()
    {
        KDCConstants.HIDKeyboard hidKeyboard = null;

        KDCCommandResult hidKeyboardRet = execCommand(new KDCCommand("GHKG"));

        hidKeyboard = KDCConstants.HIDKeyboard.GetHIDKeyboard(KDCConverter.ToInt32(hidKeyboardRet.getRawResult()));

        return hidKeyboard;
    }

    /**
     * Set language setting for keyboard emulation in HID mode.
     *
     * @param kbd The requested language setting.
     * @return Status of the requested operation.
     */
    public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard kbd)
    {
        return execCommand(new KDCCommand("GHKS", kbd.GetValue())).getStatus();
    }

    /**
     * Get the delay between keyboard initialization and data transmission.
     *
     * @return The specified delay.
     */
    public KDCConstants.HIDInitialDelay GetHIDInitialDelay()
    {
        KDCConstants.HIDInitialDelay initialDelay = null;

        KDCCommandResult initialDelayRet = execCommand(new KDCCommand("GndBG"));

        initialDelay = KDCConstants.HIDInitialDelay.GetHIDInitialDelay(KDCConverter.ToInt32(initialDelayRet.getRawResult()));

        return initialDelay;
    }

    /**
     * Set the delay between keyboard initialization and data transmission.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay dltMil)
    {
        return execCommand(new KDCCommand("GndBS", dltMil.GetValue())).getStatus();
    }

    /**
     * Get the delay between key pressed emulations.
     *
     * @return The specified delay.
     */
    public KDCConstants.HIDInterDelay GetHIDInterDelay()
    {
        KDCConstants.HIDInterDelay interDelay = null;

        KDCCommandResult interDelayRet = execCommand(new KDCCommand("GndCG"));

        interDelay = KDCConstants.HIDInterDelay.GetHIDInterDelay(KDCConverter.ToInt32(interDelayRet.getRawResult()));

        return interDelay;
    }

    /**
     * Set the delay between key pressed emulations.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay dltMil)
    {
        return execCommand(new KDCCommand("GndCS", dltMil.GetValue())).getStatus();
    }


    /**
     * Prepend control character to data transfered via keyboard emulation for extra packet protocol requirements.
     *
     * @return The specified control character.
     */
    public KDCConstants.HIDControlCharacter GetHIDControlCharacter()
    {
        KDCConstants.HIDControlCharacter controlChar = null;

        KDCCommandResult controlCharRet = execCommand(new KDCCommand("GnCG"));

        controlChar = KDCConstants.HIDControlCharacter.GetHIDControlCharacter(KDCConverter.ToInt32(controlCharRet.getRawResult()));

        return controlChar;
    }

    /**
     * Prepend control character to data transfered via keyboard emulation for extra packet protocol requirements.
     *
     * @return Status of the requested operation.
     */
    public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter chrTyp)
    {
        // Sends the enum's ordinal, not GetValue() as the HID getters and setters above do.
        // Reordering the HIDControlCharacter constants changes what the device receives.
        return execCommand(new KDCCommand("GnCS", chrTyp.ordinal())).getStatus();
    }
    /**
     * Show/hide a small indicator on the screen when the device is connected to another device.
     *
     * @param bEnable [in] (bool) TRUE (indicator shown) / FALSE (indicator hidden)
     * @return Status of the requested operation.
     */
    public boolean EnableDisplayConnectionStatus(boolean bEnable)
    {
        return execCommand(new KDCCommand("GC", bEnable)).getStatus();
    }

    /**
     * Show/hide a small indicator on the screen when the device is connected to another device.
     *
     * @return TRUE (indicator ON) / FALSE (indicator OFF)
     * @see EnableDisplayConnectionStatus
     */
    public boolean IsDisplayConnectionStatusEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GC2"));
        // This getter passes the character '1' to ToBoolean, while most others use the
        // single-argument form. Keep the form that matches this command's reply.
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult(), '1');
        return bEnable;
    }

    /**
     * Lock/unlock the changes on date and time.
     *
     * @param bEnable [in] (bool) TRUE (setting lock) / FALSE (setting unlock)
     * @return Status of the requested operation.
     */
    public boolean LockDateTimeSetting(boolean bEnable)
    {
        return execCommand(new KDCCommand("GD", bEnable)).getStatus();
    }

    /**
     * Get current operation mode.
     *
     * @return current operation mode
     */
    public KDCConstants.OperationMode GetKDCMode()
    {
        KDCConstants.OperationMode mode = null;

        KDCCommandResult kdcModeRet = execCommand(new KDCCommand("GKG"));

        mode = KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(kdcModeRet.getRawResult()));

        return mode;
    }

    /**
     * Set operation mode of KDC device.
     *
     * @param mode [in] (KDC_MODE) operational mode of KDC device
     * @return Status of the requested operation.
     */
    public boolean SetKDCMode(KDCConstants.OperationMode mode)
    {
        return execCommand(new KDCCommand("GKS", mode.GetMode())).getStatus();
    }

    /**
     * Get the menu barcode reading enabled / disabled state.
     *
     * @return TRUE (menu barcode reading allowed) / FALSE (menu barcode reading disabled)
     */
    public boolean IsMenuBarcodeStateEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GnBG"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;

    }

    /**
     * Enable/disable menu barcode reading.
     *
     * @param bEnable [in] (bool) TRUE (menu barcode reading enabled) / FALSE (menu barcode reading disabled) [default: TRUE]
     * @return Status of the requested operation.
     */
    public boolean EnableMenuBarcodeState(boolean bEnable)
    {
        return execCommand(new KDCCommand("GnBS", bEnable)).getStatus();
    }

    /**
     * Get the current flash memory storage size used for storing operation results and system logs.
     *
     * @return (int) current memory size of DB
     */
    public int GetCurrentDBMemorySize()
    {
        int dbSize;

        KDCCommandResult dbSizeRet = execCommand(new KDCCommand("GFM"));
        dbSize = KDCConverter.ToInt32(dbSizeRet.getRawResult());
        return dbSize;

    }

    /**
     * Set enable/disable state of Enter key function of numeric keypad of KDC devices used in keyboard mode.
     *
     * @param bEnable [in] TRUE (send after inputting a number) / FALSE (send when pressing Enter key) [default : TRUE]
     * @return Status of the requested operation.
     */
    public boolean EnableEnterKeyFunction(boolean bEnable)
    {
        return execCommand(new KDCCommand("GESE", bEnable)).getStatus();
    }

    /**
     * Returns enable/disable state of Enter key function of numeric keypad of KDC devices used in keyboard mode.
     *
     * @return TRUE (send after inputting a number) / FALSE (send when pressing Enter key)
     */
    public boolean IsEnterKeyFunctionEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GEGE"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;
    }

    /**
     * Set Shift and Option keys are sent as separate key code or as a single key code.
     *
     * @param bEnable [in] TRUE (Shift and Option keys <b>NOT</b> as separate key stroke) / FALSE (Shift and Option Key as separate key stroke) [default: TRUE]
     * @return Status of the requested operation.
     */
    public boolean EnableExtendKeypad(boolean bEnable)
    {
        return execCommand(new KDCCommand("GESX", bEnable)).getStatus();
    }


    /**
     * Returns if Shift and Option keys according to HID spec establishes.
     *
     * @return TRUE (Shift and Option keys <b>NOT</b> as separate key stroke) / FALSE (Shift and Option key as separate key stroke)
     */
    public boolean IsExtendKeypadEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GEGX"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;
    }

    /**
     * Set KDC51XA to disable "KEY PRESS" input from CP2110.
     *
     * @param bEnable [in] TRUE (KDC51XA REJECTS keypress from CP2110) / FALSE (KDC51XA accepts keypress from CP2110)
     * @return Status of the requested operation.
     */
    public boolean EnableKeypad(boolean bEnable)
    {
        return execCommand(new KDCCommand("GkNS", bEnable)).getStatus();
    }


    /**
     * This function returns if KDC51XA is set to disable "KEY PRESS" input from CP2110.
     *
     * @return TRUE (KDC51XA REJECTS keypress from CP2110) / FALSE (KDC51XA accepts keypress from CP2110)
     */
    public boolean IsKeypadEnabled()
    {
        boolean bEnable;

        KDCCommandResult bEnableRet = execCommand(new KDCCommand("GkNG"));
        bEnable = KDCConverter.ToBoolean(bEnableRet.getRawResult());
        return bEnable;
    }


    /**
     * Enable or disable MFi mode for iOS or pair the CP2110 to Android device.
     * <p>
     * MFi mode for iOS refers to the variable of auto-power-on for iOS system.
     *
     * @param bEnable [in] TRUE (auto-power-on enabled) / FALSE (auto-power-on disabled)
     * @return Status of the requested operation.
     */
    public boolean EnableMFiMode(boolean bEnable)
    {

        return execCommand(new KDCCommand("GfS", bEnable)).getStatus();
    }

    /**
     * Enable or disable MFi mode for iOS or pair the CP2110 to Android device.
     * <p>
     * MFi mode for iOS refers to the variable of auto-power-on for iOS system.
     *
     * @return TRUE ( It's working as iOS device Or KDC device tried to pair with Android. ) / FALSE ( MFi Mode is disable (Android )
     * @see EnableMFiMode
     */
    public boolean IsMFiEnabled()
    {

        KDCCommandResult ret = execCommand(new KDCCommand("GfG"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    /**
     * Checks if Apple Authentication Chip is installed on KDC device.
     *
     * @return Apple Authentication Chip installed (TRUE / FALSE).
     */
    public boolean IsMFiAuthChipInstalled()
    {

        KDCCommandResult ret = execCommand(new KDCCommand("bTi"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }


    /**
     * Enable / disable the messages received from devices on the USB / RS232 / GPIO port.
     *
     * @param bEnable [in] (bool) TRUE (messages to be received) / FALSE (messages to be blocked). [default: FALSE].
     * @return Status of the requested operation.
     */
    public boolean EnablePortConnectionStatusMessage(boolean bEnable)
    {

        return execCommand(new KDCCommand("GC", bEnable)).getStatus();
    }

    /**
     * Returns the current memory configuration of the flash memory of the target KDC device.
     *
     * @return KDCC_MEMORY_CONFIGURATION of the KDC device selected.
     */
    public KDCConstants.MemoryConfiguration GetMemoryConfiguration()
    {
        KDCConstants.MemoryConfiguration memoryConfiguration = null;

        // Devices without flash support are never queried. They always report MEMORY_0P5M_3P5M.
        if (!IsFlashSupported()) {
            memoryConfiguration = KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;
        } else {

            KDCCommandResult memoryConfigurationRet = execCommand(new KDCCommand("GFCG"));

            memoryConfiguration = KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(memoryConfigurationRet.getRawResult()));
        }

        return memoryConfiguration;
    }

    /**
     * <p>
     * Set the memory configuration of the target KDC device.
     * This could be set only to the KDC51XA.
     * <p>
     * Care should be taken when using this option because,
     * it will lead to the internal internal database of the KDC device getting cleared.
     * Please call KCDReader::GetCurrentDBMemorySize() to check the current DB size.
     *
     * @param configuration New memory configuration
     * @return Status of the requested operation.
     */
    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration configuration)
    {

        // The checks short-circuit in this order. If flash is unsupported or configuration is
        // null, the GFCC confirmation is never sent. If the confirmation fails, GFCS is never
        // sent. In every one of these cases the method returns false. A successful GFCS clears the
        // device's internal database.
        if (IsFlashSupported() && (configuration != null) && confirmMemoryConfigurationChange())
        {
            // The configuration's own encoding is sent, not its ordinal.
            return execCommand(new KDCCommand("GFCS", configuration.GetMemoryConfiguration())).getStatus();
        }
        return false;
    }


    /**
     * Sends the GFCC confirmation command. GFCS is only sent after this returns true.
     */
    private boolean confirmMemoryConfigurationChange()
    {

        KDCCommandResult memoryConfigurationConfirm = execCommand(new KDCCommand("GFCC"));
        return memoryConfigurationConfirm.getStatus();
    }

    /**
     * Enable/disable message scrolling when the LCD screen is full.
     * @param bEnable [in] (bool) TRUE (scrolling enabled) / FALSE (scrolling disabled)
     * @return Status of the requested operation.
     */

    public boolean EnableDisplayScroll(boolean bEnable)
    {
        // The flag is encoded in the command name itself (GL1/GL0), not passed as an argument.
        return execCommand(new KDCCommand(bEnable ? "GL1" : "GL0")).getStatus();
    }


    /**
     * This function retuens the current scrolling mode of the LCD screen.
     * @return TRUE (scrolling enabled) / FALSE (scrolling disabled)
     */
    public boolean IsScrollingEnabled()
    {
        KDCCommandResult scrolling = execCommand(new KDCCommand("GL2"));
        // Reads with the '1' character form, like IsDisplayConnectionStatusEnabled.
        return KDCConverter.ToBoolean(scrolling.getRawResult(), '1');
    }


    /**
     * Sets the starting position for the next message to display on the LCD screen.
     * @param row [in] (int) Starting row for displaying text
     * @param column [in] (int) Starting column for displaying text
     * @return Status of the requested operation.
     */

    public boolean SetDisplayPosition(int row, int column)
    {
        return execCommand(new KDCCommand("GM", row, column)).getStatus();
    }

    /**
     * Clears LCD screen and sets the position to 0,0.
     * @return Status of the requested operation.
     */
    public boolean ClearDisplay()
    {
        return execCommand(new KDCCommand("GMC0")).getStatus();
    }


    /**
     * Show customized bitmap on the LCD screen.
     * Note that you need to upload the .bmp file to KDC with KDCTerminal first.
     * @param bitmap [in] (int) Bitmap number to display (0~9, 200~208)
     * @return Status of the requested operation.
     */
    public boolean DisplayBitmap(int bitmap)
    {
        return execCommand(new KDCCommand("GMd", bitmap)).getStatus();
    }

    /**
     * Make KDC51XA clear screen and show customized bitmap on the LCD screen.
     * Note that you need to upload the .bmp file to KDC with KDCTerminal first.
     * @param bitmap [in] (int) Bitmap number to display (0~9, 200~208)
     * @return Status of the requested operation.
     */

    public boolean DisplayBitmapWithClearScreen(int bitmap)
    {
        return execCommand(new KDCCommand("GMD", bitmap)).getStatus();
    }


    /**
     * Set font size of the message. A change of font size will clear the message and reset the start position to (0,0).
     * @param fontSize [in] New font size
     * @return Status of the requested operation.
     */
    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize)
    {
        // The ordinal is sent, so the declaration order of FontSize is part of the device
        // protocol.
        return execCommand(new KDCCommand("GMf", fontSize.ordinal())).getStatus();
    }

    /**
     * Set how long a message is displayed on the LCD screen.
     * @param scrollTime Display duration
     * @return Status of the requested operation.
     */
    public boolean SetDisplayMessageDuration(int scrollTime){
        return execCommand(new KDCCommand("GMS", scrollTime)).getStatus();
    }


    /**
     * Set the attribute (normal / reverse color) of the message text on the LCD of the connected KDC device.
     *
     * @param style [in] LCD style
     * @return Status of the requested operation.
     */
    public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute style) {
        // Only REVERSE_TEXT sends "1". Every other value, including null, sends "0" without
        // throwing.
        return execCommand(new KDCCommand("GMR", style == KDCConstants.MessageTextAttribute.REVERSE_TEXT ? "1" : "0")).getStatus();
    }

    /**
     * Display the set message on the LCD screen.
     *
     * @param msg [in] Message to display
     * @return Status of the requested operation.
     */
    public boolean SetDisplayMessage(String msg)
    {
        // The message goes through the terminator-free path, like prefix and suffix.
        return execCommandWoTerminator(new KDCCommand("GMT", msg)).getStatus();

    }
    /**
     * Display the set message on the LCD screen and get user confirmation within a time limit.
     * @param msg [in] Message to display
     * @return User response if any (Could be ESC, ENTER, UP_ARROW, DOWN_ARROW, RIGHT_ARROW or LEFT_ARROW)
     */


    public String SetDisplayMessageAndGetUserConfirmation(String msg)
    {

        // The reply text is returned, not a status. Callers compare it against the key names
        // listed above.
        KDCCommandResult res = execCommandWoTerminator(new KDCCommand("GMQ", msg, 60000));

        return res.getResult();
    }

    /**
     * Enable scan and display data on screen.
     * @param bEnable [in] True enable for display scan data or disable when do not display scan data.
     * @return Status of the requested operation.
     */


    public boolean EnablePartialDisplayMenuEntry(boolean bEnable)
    {
        return execCommand(new KDCCommand( (bEnable ? "Gpm1" : "Gpm0"))).getStatus();
    }

    /**
     * Set start position for display barcode data on screen.
     * @param startPosition Start position in the barcode data
     * @return Status of the requested operation.
     */

    public boolean SetPartialDataDisplayStartPosition(int startPosition)
    {
        return execCommand(new KDCCommand("Gps", startPosition)).getStatus();
    }

    /**
     * Set max length data for display on screen.
     * @param maxPartialDataSize Maximum length of the displayed data
     * @return Status of the requested operation.
     */


    public boolean SetPartialDataDisplayLength(int maxPartialDataSize)
    {
        return execCommand(new KDCCommand("Gpl", maxPartialDataSize)).getStatus();
    }

    /**
     * Get the Buzzer volume.
     *
     * @return Buzzer Volume
     */
    public KDCConstants.Volume GetBeepVolume()
    {
        // A disabled beep is reported as NONE without reading the level. This way GetBeepVolume
        // and SetBeepVolume round-trip for NONE.
        if( IsBeepSoundEnabled() ) {
            return getBeeperVolume();
        }else{
            return KDCConstants.Volume.NONE;
        }
    }

    /**
     * Set the Buzzer volume.
     *
     * @param volume New volume
     */
    public void SetBeepVolume(KDCConstants.Volume volume)
    {

        // NONE only turns the beep off. The stored level is left as it was, and a later non-NONE
        // call restores sound at whatever level is given.
        if(volume == KDCConstants.Volume.NONE ){
            EnableBeepSound(false);
        }else{
            // Beep is turned on before the level is written. setBeeperVolume's status is ignored,
            // and this method returns nothing to the caller.
            EnableBeepSound(true);
            setBeeperVolume(volume);
        }
    }

    private KDCConstants.Volume getBeeperVolume(){

        // Gb3 returns the raw level that is offset by one below.
        KDCCommandResult volume = execCommand(new KDCCommand("Gb3"));
        // The raw level is shifted up by one before the enum lookup, so the device's numbering and
        // the enum's numbering differ by one. For example, a raw 0 is looked up as 1. Drop the +1
        // and every reported volume moves one step.
        return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(volume.getRawResult()) +1 );
    }


    private boolean  setBeeperVolume(KDCConstants.Volume volume)
    {

        // Only LOW maps to GbV0. Every other value, HIGH included, sends GbV1, so this command
        // carries just two levels.
        return execCommand(new KDCCommand((volume == KDCConstants.Volume.LOW ? "GbV0"  : "GbV1" ))).getStatus();
    }

    /**
     * Enable or disable high volume of the beep sound.
     *
     * @param bEnable [in] TRUE (High Volume enabled) / FALSE (High Volume disabled).
     * @return Status of the requested operation.
     */

    public boolean EnableHighBeepVolume(boolean bEnable)
    {

        // Goes through the same two-command mapping as setBeeperVolume: true sends GbV1 and false
        // sends GbV0.
        return setBeeperVolume(bEnable ? KDCConstants.Volume.HIGH : KDCConstants.Volume.LOW );

    }

    /**
     * Checks if the high volume for the beep sound is enabled.
     *
     * @return TRUE (High Volume enabled) / FALSE (High Volume disabled).
     */
    public boolean IsHighBeepVolumeEnabled()
    {
        // This reads the level even when the beep itself is off. It can therefore return true
        // while GetBeepVolume returns NONE.
        return getBeeperVolume() == KDCConstants.Volume.HIGH;
    }


    /**
     * Enable or disable the Beep sound of the connected KDC device.
     *
     * @param bEnable [in] TRUE (Beep sound enabled) / FALSE (Beep sound disabled).
     * @return Status of the requested operation.
     */
    public boolean EnableBeepSound(boolean bEnable)
    {
        return execCommand(new KDCCommand((bEnable ? "Gb1" :"Gb0"))).getStatus();
    }

    /**
     * Checks if the Beep sound is enabled or not for the connected KDC device.
     *
     * @return  TRUE ( Beep Sound enabled )/ FALSE (Beep Sound disabled).
     */
    public boolean IsBeepSoundEnabled()
    {
        KDCCommandResult fws = execCommand(new KDCCommand("Gb2"));
        // Gb2 is also read by GetBeepVolume, so GetBeepVolume costs one extra round trip when beep
        // is on.
        return KDCConverter.ToBoolean(fws.getRawResult());
    }
    /**
     * Set the beep sound when when power is turned on.
     *
     * @param bEnable [in] TRUE (beep enabled) / FALSE (beep disabled)
     * @return Status of the requested operation.
     */
    public boolean EnablePowerOnBeep(boolean bEnable)
    {
        return execCommand(new KDCCommand("GbPS", bEnable)).getStatus();
    }

     /**
     * Returns if the beep sound is enabled when power turned on.
     *
     * @return TRUE (beep enabled) / FALSE (beep disabled)
     */
    public boolean IsPowerOnBeepEnabled()
    {
        KDCCommandResult power = execCommand(new KDCCommand("GbPG"));
        return KDCConverter.ToBoolean(power.getRawResult());
    }


    /**
     * Enable or disable buzzer sound when scanning is done (applicable for KDC51XA only).
     *
     * @param bEnable [in] TRUE (beeper sound enabled) / FALSE (beeper sound disabled).
     * @return Status of the requested operation.
     *
     */
    public boolean EnableBeepOnScan(boolean bEnable)
    {
        return execCommand(new KDCCommand("GbSS", bEnable)).getStatus();
    }

    /**
     * Checks if beep sound is enabled or not for the connected KDC device.
     *
     * @return TRUE (beeper sound enabled) / FALSE (beeper sound disabled).
     */
    public boolean IsBeepOnScanEnabled()
    {
        KDCCommandResult onScan = execCommand(new KDCCommand("GbSG"));
        return KDCConverter.ToBoolean(onScan.getRawResult());
    }

    /**
     * Set the beep sound when when device get connected with other device.
     *
     * @param bEnable [in] TRUE (beep enabled) / FALSE (beep disabled)
     * @return Status of the requested operation.
     */
    public boolean EnableBeepOnConnect(boolean bEnable)
    {
        return execCommand(new KDCCommand("GbCS", bEnable)).getStatus();
    }

    /**
     * Returns if the beep sound is enabled when device get connected with other device.
     *
     * @return TRUE (beep enabled) / FALSE (beep disabled)
     */
    public boolean IsBeepOnConnectEnabled()
    {
        KDCCommandResult connecting = execCommand(new KDCCommand("GbCG"));
        return KDCConverter.ToBoolean(connecting.getRawResult());
    }

    /**
     * Starts / stops the vibration.
     *
     * @param bEnable TRUE (vibration starts) / FALSE (vibration stops).
     * @return Status of the requested operation.
     */
    public boolean EnableVibrator(boolean bEnable)
    {
        return execCommand(new KDCCommand("GnVS",  bEnable)).getStatus();
    }

    /**
     * Enquires if vibration has been started.
     *
     * @return TRUE (vibration started) / FALSE (vibration stopped).
     */
    public boolean IsVibratorEnabled()
    {
        KDCCommandResult ret = execCommand(new KDCCommand("GnVG"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    /**
     * Enable / disable automatic connection of Bluetooth after a reader App starts or when Bluetooth reconnects because it was disconnected.
     *
     * @param bEnable [in] (bool) TRUE (connecting any paired device automatically allowed) / FALSE (connecting any paired device automatically prohibited).
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothAutoConnect(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT3",  bEnable)).getStatus();

    }

    /**
     * Checks if Bluetooth is connected automatically when the "auto connect" function is enabled.
     *
     * @return TRUE (auto connect enabled) / FALSE (auto connect disabled).
     */
    public boolean IsAutoConnectEnabled()
    {
        // Reads the bT0 status with selector 8. The same reply also serves the auto-power-on (16),
        // auto-power-off (32) and beep-warning (64) getters.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 8);
    }

    /**
     * Enable / disable automatic power on of Bluetooth when a reader App starts or when Bluetooth reconnects because it was disconnected.
     *
     * @param bEnable [in] (bool) TRUE (Bluetooth power on upon auto reconnection allowed) / FALSE (Bluetooth power on upon auto reconnection prohibited).
     *                Refer to the manual of the target item for "Automatic Bluetooth Connection Using Bluetooth App".
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothAutoPowerOn(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT4",  bEnable)).getStatus();
    }

    /**
     * Checks if automatic power-on of Bluetooth is allowed.
     *
     * @return TRUE (Bluetooth auto power on allowed) / FALSE (Bluetooth auto power on prohibited)
     */
    public boolean IsAutoPowerOnEnabled()
    {
        // Selector 16 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 16);
    }

    /**
     * Enable/disable auto power off of Bluetooth to save battery when the reader is not connected (applicable for KDC51XA only).
     *
     * @param bEnable [in] (bool) TRUE (Enabling Bluetooth power off) / FALSE (Disabling Bluetooth power off).
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothAutoPowerOff(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT5", bEnable)).getStatus();
    }

    /**
     * Checks if automatic power-off of Bluetooth is allowed (applicable for KDC51XA only).
     *
     * @return TRUE (Bluetooth power off allowed) / FALSE (Bluetooth power off prohibited)
     */
    public boolean IsBluetoothAutoPowerOffEnabled()
    {
        // Selector 32 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 32);
    }


    /**
     * Sets whether Bluetooth disconnection beep sound should be generated
     * if communication is lost for more than the beep time specified with the KCDC_BT_SETTING_DISCONNECTION_TIME transaction.
     * @param bEnable [in] TRUE (Generate beep) / FALSE (Do not generate beep)
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothBeepWarning(boolean bEnable)
    {
        return execCommand(new KDCCommand("bT6",  bEnable)).getStatus();
    }

    /**
     * Checks if the Bluetooth disconnection beep sound setting is on or off.
     * @return TRUE (Beep sound ON) / FALSE (Beep sound OFF)
     */
    public boolean IsBluetoothBeepWarningEnabled()
    {
        // Selector 64 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 64);
    }

    /**
     * Set CP2110 chip's Vendor Id and Product Id. (Only for KDC51XA)
     *
     * @param deviceProfile [in] Vendor Id and Product Id for outside profiles.
     * @return Status of the requested operation.
     */
    public boolean SetDeviceProfile(KDCConstants.DeviceProfile deviceProfile)
    {
        return execCommand(new KDCCommand("bTc", deviceProfile.GetValue())).getStatus();
    }

    /**
     * Returns if there are external Vendor IDs and Product IDs that are set on KDC51XA. (Only for KDC51XA)
     *
     * @return Current profile of VID and PID registry.
     */
    public KDCConstants.DeviceProfile GetDeviceProfile(){
        KDCConstants.DeviceProfile currentProfile = null;

        KDCCommandResult ret = execCommand(new KDCCommand("bTcG"));

        currentProfile = KDCConstants.DeviceProfile.GetDeviceProfile(KDCConverter.ToInt32(ret.getRawResult()));
        return currentProfile;
    }

    /**
     * Enquires the timeout of the automatic power-off of KDC51XA used when  the reader is not connected with KDC51XA and the KDC51XA is connected to a charger.  (Only for KDC51XA)
     *
     * @return (KDC_BT_AUTO_POWER_OFF) Power Off delay based in minutes.
     */
    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout(){
        KDCConstants.BluetoothAutoPowerOffDelay delay = null;
        KDCCommandResult ret = execCommand(new KDCCommand("bT70"));
        delay = KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(ret.getRawResult()));
        return delay;
    }

    /**
     * Sets the timeout of the automatic power-off of KDC51XA used when  the reader is not connected with KDC51XA and the KDC51XA is connected to a charger.  (Only for KDC51XA)
     *
     * @return Status of the requested operation.
     */
    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay mins)
    {

        // Minutes are sent as decimal text. For example, 30 goes out as "30".
        return execCommand(new KDCCommand("bT71", "" +  mins.GetMinutes())).getStatus();
    }


    /**
     * Enables or disables the setting for displaying the Bluetooth power-off message when KDC51XA turns off.  (Only for KDC51XA)
     *
     * @param bEnable [in] (bool) TRUE (Power off message displays upon power off) / FALSE (no power off message displays upon power off)
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothPowerOffMessage(boolean bEnable)
    {
        return execCommand(new KDCCommand((bEnable ? "bT81" : "bT80") )).getStatus();
    }

    /**
     * Enquires whether a power-off message displays or not when KDC51XA turns off due to discharge of the battery power, deactivation check timer, or key input.  (Only for KDC51XA)
     *
     * @return (bool) TRUE (A power-off message displays  upon power off) / FALSE (no power-off message displays upon power off).
     */
    public boolean IsPowerOffMessageEnabled(){

        // Selector 4 on the shared bT0 status.
        KDCCommandResult ret = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(ret.getRawResult(), 4);
    }

    /**
     * Get MAC address of Bluetooth  (Only for KDC51XA)
     *
     * @return  MAC address
     */
    public String GetBluetoothMACAddress(){

        KDCCommandResult ret = execCommand(new KDCCommand("bT9"));
        return ret.getResult();
    }

    /**
     * Returns the delay set for the automatic connection of Bluetooth. (Only for KDC51XA)
     *
     * @return  (KDC_BT_AUTO_POWER_ON_DELAY) Bluetooth auto connection delay
     */
    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(){
        KDCConstants.BluetoothAutoPowerOnDelay delay = null;
        KDCCommandResult result = execCommand(new KDCCommand("bTO0"));

        // This reply is converted with ToInt rather than ToInt32, unlike the other numeric getters
        // in this class.
        delay =  KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(result.getRawResult()));
        return delay;
    }


    /**
     * Set the delay for the automatic connection of Bluetooth. (Only for KDC51XA)
     *
     * @param delay [in] (KDC_BT_AUTO_POWER_ON_DELAY) Bluetooth auto reconnection delay
     * @return Status of the requested operation.
     */
    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay){
        // Sent as the decimal text of the ordinal, so the order of BluetoothAutoPowerOnDelay
        // constants must not change. For example, the third constant goes out as "2".
        return execCommand(new KDCCommand("bTO1", "" + delay.ordinal())).getStatus();
    }

    /**
     * Get current firmware version of Bluetooth.
     *
     * @return version number  ex. BT v01.18
     */
    public String GetBluetoothFirmwareVersion(){
        KDCCommandResult result = execCommand(new KDCCommand("bTV"));
        return result.getResult();
    }


    /**
     * Enable or Disable sending wakeup null bytes to establish connection with non KDC devices as a host.
     * @param bEnable  [in] (bool) TRUE (Enable sending wakeup null) / FALSE (Disable sending wakeup null)[Default : FALSE]
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothWakeupNull(boolean bEnable){
        return execCommand(new KDCCommand((bEnable ? "bTW1" : "bTW0") )).getStatus();
    }

    /** Checks whether it is set to send wakeup null byte or not.
     *
     * @return TRUE (Wake up null byte is set in the wakeup character, FALSE (Wakeup null byte is not included)
     */
    public boolean IsWakeupNullsEnabled(){

        // Selector 128 on the shared bT0 status.
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 128);

    }

    /**
     * Enable scanner to send code when user presses Bluetooth key + BT button.
     * @param bEnable  [in] (bool) TRUE (Enable sending key pressed when Bluetooth key + BT button is pressed) / FALSE (Disable sending key pressed)[Default : FALSE]
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothToggle(boolean bEnable){
        return execCommand(new KDCCommand("bTHA",  bEnable)).getStatus();
    }

    /** Checks whether it is set to send key press data when user presses Bluetooth key + BT button or not.
     *
     * @return TRUE (key press data is sent) / FALSE (key press data is not sent)
     */
    public boolean IsBluetoothToggleEnabled(){
        // bT0 returns one status value shared by several getters, and each getter asks for its own
        // round trip. The second argument, a distinct power of two (1, 4, 8, 16, 32, 64, 128),
        // picks which flag this getter reads.
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 1);
    }

    /**
     * Enable using Bluetooth disconnect button key.
     * @param bEnable [in] (bool) TRUE (disconnect Bluetooth using key press) / FALSE (disable disconnecting Bluetooth using key press).
     * @return Status of the requested operation.
     */
    public boolean EnableBluetoothDisconnectButton(boolean bEnable){
        return execCommand(new KDCCommand("bTdS",  bEnable)).getStatus();
    }

    /** Checks whether disconnect button key is enabled to disconnect Bluetooth connection.
     *
     * @return TRUE (disconnect button is enabled and can be used to disconnect Bluetooth), FALSE (disconnect button is not enabled and cannot be used for disconnecting Bluetooth)
     */
    public boolean IsBluetoothDisconnectButtonEnabled()
    {
        KDCCommandResult result = execCommand(new KDCCommand("bTdG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }




    /**
     * Get a minimum barcode data size.
     *
     * @return (int) minimum barcode data size.
     */
    public int GetMinimumBarcodeLength()
    {
        int iBarcodeLen;

        // Lowercase letters read a setting, and the matching uppercase letter (L here) writes it.
        KDCCommandResult barcodeMinLengthRet = execCommand(new KDCCommand("l"));
        iBarcodeLen = KDCConverter.ToInt32(barcodeMinLengthRet.getRawResult());

        return iBarcodeLen;
    }

    /**
     * Set a minimum barcode data size.
     *
     * @param barcodeLength Minimum barcode data size
     * @return Status of the requested operation.
     */
    public boolean SetMinimumBarcodeLength(int barcodeLength)
    {

        // The length is sent as given, with no range check in this method.
        return execCommand(new KDCCommand("L", barcodeLength)).getStatus();
    }

    /**
     * Get the number of barcode data stored in the database of KDCReader.
     *
     * @return (Integer) the number of barcode data.
     */
    public int GetNumberOfStoredBarcode()
    {
        int iBarcodeLen;

        // The count comes from the device each time and is not cached.
        KDCCommandResult barcodeBufferCountRet = execCommand(new KDCCommand("N"));
        iBarcodeLen = KDCConverter.ToInt32(barcodeBufferCountRet.getRawResult());

        return iBarcodeLen;
    }

    private GetStoredDataSingleThread getStoredDataThread;

    public void GetStoredDataSingle()
    {
        // Starts the same request with no progress listener.
        GetStoredDataSingle(null);
    }

    /**
     * Request to read one barcode data stored in the database of KDCReader.
     *
     */
    public void GetStoredDataSingle(KDCProgressListener callback)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");

        // Only one stored-data request is tracked at a time. A new call interrupts the previous
        // thread if it is still running, always cancels it, and then replaces it. Results from an
        // earlier call should not be expected after a later call.
        if(getStoredDataThread != null)
        {
            // interrupt is only called on a live thread. cancel is called in every case so the old
            // thread does not deliver later results.
            if (getStoredDataThread.isAlive())
            {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();

        }
        // The new thread holds a reference to this reader and the callback, and the callback may
        // be null.
        getStoredDataThread = new GetStoredDataSingleThread(this, callback);
        getStoredDataThread.start();
    }

    /**
     * Get all barcode options.
     *
     * @return KCDC_BARCODE_OPT object
     */
    public KDCBarcodeOption GetBarcodeOption()
    {
        KDCCommandResult res =  execCommand(new KDCCommand("o"));
        // The options object is built from the raw reply before device info is attached to it.
        KDCBarcodeOption options =  new KDCBarcodeOption(res.getRawResult());

        // The device info is built once from the serial number and then reused by later calls,
        // including the Enable/Disable-all helpers.
        if(_kdcDeviceInfo == null){
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        // Initialize must run after construction from the raw reply and before the options object
        // is returned.
        options.Initialize(_kdcDeviceInfo);
        return options;
    }

    /**
     * Set barcode option options. The setting will be applied to all barcode data transactions (i.e., KDCReader::ReadBarcode()).
     *
     * @param barcodeOption [in] ::KCDC_BARCODE_OPT object (Note: converting from/to an integer is strongly discouraged)
     * @param dwBarcodeoptDefault [in] Device information used to build the command
     * @return Status of the requested operation.
     */
    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo dwBarcodeoptDefault)
    {

        // The command payload is built from the device info passed in, not from the cached
        // _kdcDeviceInfo.
        return execCommand(new KDCCommand("O", barcodeOption.GetCommand(dwBarcodeoptDefault), 5000)).getStatus();
    }


    /**
     * Disable all barcode options.
     * Currently applied barcode option will not be affected and additional options can be enabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean DisableAllOptions()
    {
        boolean status = false;

        // Disabling uses an eight-byte all-zero buffer whatever the model, while enabling picks
        // four or eight bytes depending on IsModel2D.
        byte buf[] = new byte[8];
        Arrays.fill(buf, (byte)0);

        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(buf);
        // Nothing is sent while _kdcDeviceInfo is null, and the call returns false.
        // GetBarcodeOption and GetSymbology fill the field, so call one of them first.
        if(_kdcDeviceInfo != null){
            status = SetBarcodeOption(barcodeOption, _kdcDeviceInfo);
        }
        return status;
    }


    /**
     * Enable all barcode options.
     * Currently applied barcode option will not be affected and additional options can be disabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean EnableAllOptions()
    {
        boolean status = false;
        byte buf[];
        if (IsModel2D())
        {
            // The 2D layout is eight bytes: the first putInt fills bytes 0-3 and the indexed
            // putInt fills bytes 4-7, both big-endian (ByteBuffer's default order). The constants
            // are copied into the option object as they are, so changing either int changes which
            // options get enabled.
            buf = ByteBuffer.allocate(8).putInt(-2146435064).putInt(4, 71585379).array();
        }
        else
        {
            // Non-2D models get a four-byte layout from a single big-endian int. The buffer length
            // here must match what KDCBarcodeOption expects for that model class.
            buf = ByteBuffer.allocate(4).putInt(-53936639).array();
        }
        KDCBarcodeOption barcodeOption = new KDCBarcodeOption(buf);

        // Same rule as DisableAllOptions: with no cached device info, no command goes out and the
        // result is false.
        if(_kdcDeviceInfo != null){
            status = SetBarcodeOption(barcodeOption, _kdcDeviceInfo);
        }
        return status;
    }


    /**
     * Get all symbology settings.
     *
     * @return KCDC_SYMBOLOGY object
     */
    public KDCSymbology GetSymbology()
    {
        KDCCommandResult res =  execCommand(new KDCCommand("s"));
        // The symbology object wraps the raw reply, and Initialize must follow before use.
        KDCSymbology symbology =  new KDCSymbology(res.getRawResult());

        // Shares the cached device info with GetBarcodeOption; it is built from the serial number
        // only when still null.
        if(_kdcDeviceInfo == null){
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        symbology.Initialize(_kdcDeviceInfo);
        return symbology;

    }

    /**
     * Set barcode symbology requested to read. The setting will be applied to all barcode data transactions, i.e., KDCReader::ReadBarcode().
     *
     * @param symbology [in] ::KDCSymbology object (Note: converting from/to an integer is strongly discouraged)
     * @param dwSymbologyDefault [in] Device information used to build the command
     * @return Status of the requested operation.
     */
    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo dwSymbologyDefault)
    {

        // As with SetBarcodeOption, the caller's device info shapes the encoded symbology command.
        return execCommand(new KDCCommand("S", symbology.GetCommand(dwSymbologyDefault), 5000)).getStatus();

    }

    /**
     * Disable all symbologies. Currently applied symbology options will not be affected and additional symbologies can be enabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean DisableAllSymbologies()
    {
        byte buf[] = new byte[8];
        Arrays.fill(buf, (byte)0);

        boolean status = false;
        KDCSymbology symbology = new KDCSymbology(buf);

        // Returns false without sending anything until _kdcDeviceInfo has been filled, for example
        // by GetSymbology.
        if(_kdcDeviceInfo != null){
            status = SetSymbology(symbology, _kdcDeviceInfo);
        }
        return status;
    }

    /**
     * Enable all symbologies. Currently applied symbology options will not be affected and additional symbologies can be disabled later.
     *
     * @return Status of the requested operation.
     */
    public boolean EnableAllSymbologies()
    {

        boolean status = false;
        byte buf[];
        if (IsModel2D())
        {
            // Same eight-byte scheme as EnableAllOptions: one int for bytes 0-3 and one for bytes
            // 4-7, big-endian. Keep the two ints in this order.
            buf = ByteBuffer.allocate(8).putInt(33554431).putInt(4, 2095103).array();
        }
        else
        {
            // Non-2D models use the four-byte symbology layout from one int.
            buf = ByteBuffer.allocate(4).putInt(1048575).array();
        }

        KDCSymbology symbology = new KDCSymbology(buf);

        // Without cached device info, EnableAllSymbologies reports false and leaves the device
        // unchanged.
        if(_kdcDeviceInfo != null){
            status = SetSymbology(symbology, _kdcDeviceInfo);
        }
        return status;
    }

    /**
     * Gets the current barcode read timeout of KDCReader.
     * @return (int) current barcode scanning timeout in millisecond
     */
    public int GetScanTimeout()
    {
        int iTimeout;
        // The reply is in milliseconds, the same unit SetScanTimeout accepts.
        KDCCommandResult barcodeScanRet = execCommand(new KDCCommand("t"));
        iTimeout = KDCConverter.ToInt32(barcodeScanRet.getRawResult());
        return iTimeout;

    }

    /**
     * Sets the barcode scanning timeout of KDCReader.
     * A minimum of 100 millisecond and a maximum of 10000 millisecond is allowable .
     *
     * @param millis Scan Timeout in millisecond
     * @return Status of the requested operation.
     */
    public boolean SetScanTimeout(int millis)
    {
        // Out-of-range values are clamped rather than rejected. For example, 50 becomes 100, 20000
        // becomes 10000, and 2500 is sent unchanged.
        if( millis < 100){
            millis = 100;
        }else if(millis > 10000){
            millis = 10000;
        }
         // The clamped value is what reaches the device, so GetScanTimeout may differ from what
         // the caller passed.
         return execCommand(new KDCCommand("T", millis)).getStatus();
    }

    /**
     * Set the type of data that KDCReader should process when it scans a barcode.
     *
     * @param eType (DATA_PROCESS_PC | DATA_PROCESS_KEY | DATA_PROCESS_BT_PAIR_DISCONNECT)
     * @return Status of the requested operation.
     */
    public boolean SetDataProcessMode(KDCConstants.DataProcess eType)
    {
        // The DataProcess ordinal is sent as decimal text. Reordering the constants changes the
        // mode the device selects.
        return execCommand(new KDCCommand("U", "" + eType.ordinal())).getStatus();
    }

    /**
     * Gets the type of data that KDCReader should process when it scans a barcode.
     * @return KDCReader's current mode.
     */
    public KDCConstants.DataProcess GetDataProcessMode()
    {
        KDCConstants.DataProcess dataProcess;

        KDCCommandResult dataProcessRet = execCommand(new KDCCommand("u"));

        dataProcess = KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(dataProcessRet.getRawResult()));

        return dataProcess;


    }

    /**
     * Set the format of data (ASCII or HEX) which will be processed by the reader app, PC app, or by other apps via keyboard emulation (used only in Bluetooth mode).
     *
     * @param eType (ENUM_DATA = 0, ENUM_HEX = 1).
     * @return Status of the requested operation.
     */
    public boolean SetDataFormat(KDCConstants.DataFormat eType)
    {
        boolean status = false;

        // The DataFormat ordinal is sent, so ENUM_DATA and ENUM_HEX must stay first and second,
        // giving 0 and 1.
        KDCCommandResult dataFormatRet = execCommand(new KDCCommand("w",  eType.ordinal()));

        // The cached copy takes eType no matter what the device answers. Nothing is cached while
        // _kdcDeviceInfo is null.
        if(_kdcDeviceInfo != null){
            _kdcDeviceInfo.setDataFormat(eType);
        }

        // The status comes from the device command, not from whether the cache was updated.
        status = dataFormatRet.getStatus();

        return status;

    }


    /**
     * Enquires data format currently set in KDCReaders (ASCII or HEX)
     *
     * @return (ENUM_DATA | ENUM_HEX), or null if the operation failed
     */
    public KDCConstants.DataFormat GetDataFormat()
    {
        KDCConstants.DataFormat dataFormat = null;

        KDCCommandResult dataFormatRet = execCommand(new KDCCommand("GnF"));

        // Unlike most getters here, this one parses the reply only on success. Otherwise it
        // returns null, so callers must handle null.
        if(dataFormatRet.getStatus())
        {
            // Parsed only when the status is true, so a failed read never reaches the enum lookup.
            dataFormat = KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(dataFormatRet.getRawResult()));
        }

        return dataFormat;
    }

    /**
     * Sets the security level required for communication of KDCReader. If the level is set to 0 (zero), data will not be encrypted.
     *
     * @param level [in] (Integer) Encryption level with range (0 ~ 20).
     * @return Status of the requested operation.
     */
    public boolean SetSecurityLevel(int level)
    {
        // No range check is applied here. The value goes to the device as given.
        return execCommand(new KDCCommand("Z", level)).getStatus();
    }

    /**
     * Gets the current security level required for communication of KDCReader. If the level is set to 0 (zero), data will not be encrypted.
     *
     * @return (int) encryption level of KDCReader
     */
    public int GetSecurityLevel(){
        int level = -1;

        KDCCommandResult securityLevelRet = execCommand(new KDCCommand("z"));

        // The reply is parsed whatever its status, so the -1 above never survives to the return.
        level = KDCConverter.ToInt32(securityLevelRet.getRawResult());

        return level;
    }

    /**
     * Gets the data prefix which is added before any data coming from the data-processing interfaces of KDCReader.
     *
     * @return String prefix
     */
    public String GetDataPrefix(){
       return execCommand(new KDCCommand("GEGP")).getResult();
    }


    /**
     * Sets the data prefix which is added before any other data (including barcode data) coming from the data-processing interfaces of the KDCReader.
     * @param prefix [in] Prefix to be added.
     * @return Status of the requested operation.
     */
    public boolean SetDataPrefix(String prefix){
        // The length goes ahead of the text, and the terminator-free path is used, so the device
        // takes the count from the length field. An empty prefix sends length 0. A null prefix
        // throws before anything is sent.
        return execCommandWoTerminator(new KDCCommand("GESP", prefix.length(), prefix)).getStatus();
    }


    /**
     * Gets the data suffix  which is added after any other data (including barcode data) coming from the data-processing interfaces of the KDCReader.
     *
     * @return String Suffix
     */
    public String GetDataSuffix()
    {
        return execCommand(new KDCCommand("GEGS")).getResult();
    }

    /**
     * Sets the data suffix  which is added after any other data (including barcode data) coming from the data-processing interfaces of the KDCReader.
     * @param suffix [in] Suffix to be added.
     * @return Status of the requested operation.
     */
    public boolean SetDataSuffix(String suffix){
       // Same framing as SetDataPrefix: the length comes first, then the text, with no terminator.
       // A null suffix throws.
       return execCommandWoTerminator(new KDCCommand("GESS", suffix.length(), suffix)).getStatus();
    }

    /**
     * Enables age verification on the KDC devices which support this feature (applicable only on UK).
     *
     * @param bEnable [in] TRUE (enable age verification) / FALSE (disable age verification).
     * @return Status of the requested operation.
     */
    public boolean EnableAgeVerify(boolean bEnable)
    {
        return execCommand(new KDCCommand("GVAS", bEnable)).getStatus();
    }



}
