/*
 * Exposes IoT and Bluetooth helpers to page JavaScript. One helper turns a JSON message
 * description into an IOTMessage and hands it to an IOTClient. The other sends a relay pulse
 * command to an IOTMdcBoard after a location permission request and a Bluetooth-on check. A
 * waiting dialog is shown during the pulse, and each outcome can show a dialog or a toast. The
 * pulse arguments are stored in fields before anything else, so that if Bluetooth is off and the
 * enable prompt is shown, runLastCommand can replay the same command later. The enable prompt is
 * started with ACTIVITY_REQUEST_CODE_JSMIOT_ENABLE_BLUETOOTH.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.belsaro.appupdater.R;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTClient;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTClientMessageListener;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTMdcBoard;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTMessage;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSIoTMessage;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

public class JSMIoT extends AJSM {

    public static final String getName() {
        return "JSMIoT";
    }

    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth prompt. The activity
     * result comes back under this value.
     */
    public static final int ACTIVITY_REQUEST_CODE_JSMIOT_ENABLE_BLUETOOTH = 43296;

    // ----------------------------- Variables section ----------------------------- //

    private static final int COMMAND_PULSE = 1;
    /**
     * Milliseconds runLastCommand waits before replaying the stored command.
     */
    private static final int RUN_LAST_COMMAND_DELAY = 1000;

    /**
     * This field and those below hold the arguments of the latest mdcBoardPulseCommand call for
     * runLastCommand to replay. Each call overwrites all of them.
     */
    private int mLastCommand = 0; // 0: no command set; 1: pulse
    private int mLastRelayId = 0;
    private int mLastPulseMillis = 0;
    private int mLastMaxRssi = 0;
    private String mLastFilterDeviceAddress = "";
    private int mLastTimeout = 0;
    private int mLastMsgShowType = 0;
    private String mLastMsgDone = "";
    private String mLastMsgDeviceFoundButSoFar = "";
    private String mLastMsgDeviceNotFound = "";
    private String mLastMsgTimeout = "";

    // ------------------------------- Cotr ---------------------------------- //

    public JSMIoT(FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(frmMdcApp, jsmEventListener);
    }

    // ----------------------------- Public helpers methods ----------------------------- //

    @JavascriptInterface
    public boolean sendMessage(String jsonJSIoTMessageObj) {
        try {
            // Parses the JSON into JSIoTMessage and copies its destination and payload fields into
            // an IOTMessage. Invalid JSON lands in the catch and returns false.
            JSIoTMessage jsIoTMessage = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSIoTMessageObj, JSIoTMessage.class);
            IOTMessage iotMessage = new IOTMessage(
                    jsIoTMessage.destinationClientId,
                    new IOTMessage.IOTPayload(
                            jsIoTMessage.command,
                            jsIoTMessage.pin,
                            jsIoTMessage.value,
                            jsIoTMessage.interval
                    )
            );
            IOTClient iotClient = new IOTClient();
            // Every callback is empty, so nothing about the client's progress or errors is passed
            // back to the script.
            iotClient.setIOTClientMessageListener(new IOTClientMessageListener() {
                @Override
                public void onIOTStartConnect() {

                }

                @Override
                public void onIOTConnectError() {

                }

                @Override
                public void onIOTLoginError() {

                }

                @Override
                public void onIOTRetriveCommandError() {

                }

                @Override
                public void onIOTExceptionMessage(Exception ex, String stringMessage) {

                }

                @Override
                public void onIOTSendCommandError() {

                }

                @Override
                public void onIOTStartMessage() {

                }

                @Override
                public void onIOTMEssageError() {

                }

                @Override
                public void onIOTEndMessage(boolean dataIsSend) {

                }
            });
            iotClient.sentMessage(iotMessage);
        } catch (Exception e) {
            printJsExceprion(this.getClass().getName(), "sendMessage(String jsonJSIoTMessage)", e);
            Logger.e(e);
            return false;
        }
        // True means only that parsing and starting the send threw no exception.
        return true;
    }

    // ----------------------------- Private methods ----------------------------- //

    private void hideWaitingDialog() {
        ProgressDialog.dismissWaitingDialog();
    }

    private void showWaitingDialog() {
        ProgressDialog.showWaitingDialog(getFrmMdcApp());
    }
    private void showMessage(int msgShowType, String message) {
        // msgShowType 1 shows a modal dialog with an OK button and 2 shows a toast. Any other
        // value, such as 0, shows nothing.
        if (msgShowType == 1) {
            GuiUtils.showDialog(getFrmMdcApp(), "", message, getResources().getString(R.string.ok), "", "", 0, 0, null);
        } else if (msgShowType == 2) {
            try {
                getFrmMdcApp().showToast(message);
            } catch (Exception e) {
                // Nothing to do
            }
        }
    }

    public void runLastCommand() {
        // Only COMMAND_PULSE replays, and with mLastCommand 0 nothing happens. The waiting dialog
        // appears at once. After RUN_LAST_COMMAND_DELAY a new handler calls mdcBoardPulseCommand
        // with the stored arguments, which then pass the permission and Bluetooth checks again.
        switch (mLastCommand) {
            case COMMAND_PULSE :
                showWaitingDialog();
                MdcHandler handler = new MdcHandler();
                handler.postDelayed(() -> mdcBoardPulseCommand(
                        mLastRelayId,
                        mLastPulseMillis,
                        mLastMaxRssi,
                        mLastFilterDeviceAddress,
                        mLastTimeout,
                        mLastMsgShowType,
                        mLastMsgDone,
                        mLastMsgDeviceFoundButSoFar,
                        mLastMsgDeviceNotFound,
                        mLastMsgTimeout),
                        RUN_LAST_COMMAND_DELAY);
            default:
                // Nothing to do
        }
    }

    private boolean isBluetoothEnable() {
        boolean isEnable = false;
        try {
            // False when the device has no adapter or reading its state throws.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                isEnable = bluetoothAdapter.isEnabled();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return isEnable;
    }

    private void requestEnableBluetooth() {
        try {
            // Opens the system prompt asking the user to turn Bluetooth on. Nothing here waits for
            // the answer or retries the command.
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getFrmMdcApp().startActivityForResult(enableBluetooth, ACTIVITY_REQUEST_CODE_JSMIOT_ENABLE_BLUETOOTH);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    // --------------------------------- JSM methods ----------------------------------- //

    @JavascriptInterface
    public boolean isBluetoothAvailable() {
        boolean isBluetoothAvailable = false;
        try {
            // Only checks that an adapter exists, not whether it is switched on, unlike
            // isBluetoothEnable.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                isBluetoothAvailable = true;
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return isBluetoothAvailable;
    }


    @JavascriptInterface
    public boolean isBLEAvailable() {
        boolean isBLEAvailable = false;
        try {
            // Delegates the BLE check to a new IOTMdcBoard. An exception counts as unavailable.
            IOTMdcBoard iotMdcBoard = new IOTMdcBoard(getFrmMdcApp());
            isBLEAvailable = iotMdcBoard.isBLEAvailable();
        } catch (Exception e) {
            Logger.e(e);
        }
        return isBLEAvailable;
    }

    @JavascriptInterface
    public void mdcBoardPulseCommand(final int relayId, final int pulseMillis, final int maxRssi, final String filterDeviceAddress, int timeout, final int msgShowType, final String msgDone,
                                     final String msgDeviceFoundButSoFar, final String msgDeviceNotFound, final String msgTimeout) {
        // Every argument is stored before the permission request, so runLastCommand can repeat
        // this exact command after the user turns Bluetooth on.
        mLastCommand = 1;
        mLastRelayId = relayId;
        mLastPulseMillis = pulseMillis;
        mLastMaxRssi = maxRssi;
        mLastFilterDeviceAddress = filterDeviceAddress;
        mLastTimeout = timeout;
        mLastMsgShowType = msgShowType;
        mLastMsgDone = msgDone;
        mLastMsgDeviceFoundButSoFar = msgDeviceFoundButSoFar;
        mLastMsgDeviceNotFound = msgDeviceNotFound;
        mLastMsgTimeout = msgTimeout;

        getFrmMdcApp().getPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, new FrmModel.RequestPermessionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // With Bluetooth off, the command stops here after opening the enable prompt. It
                // can only resume through runLastCommand.
                if(!isBluetoothEnable()) {
                    requestEnableBluetooth();
                    return;
                }
                showWaitingDialog();
                try {
                    // Init IOTMdcBoard and send pulse command
                    IOTMdcBoard iotMdcBoard = new IOTMdcBoard(getFrmMdcApp());
                    IOTMdcBoard.RelayId relayIdEnum = IOTMdcBoard.RelayId.RELAY_1;
                    // Any relayId other than 2 selects relay 1. For example, 0, 1 and 3 all map to
                    // RELAY_1.
                    if(relayId == 2) {
                        relayIdEnum = IOTMdcBoard.RelayId.RELAY_2;
                    }
                    // timeout comes in seconds and is passed in milliseconds, so 10 becomes 10000.
                    iotMdcBoard.pulseRelay(relayIdEnum, pulseMillis, maxRssi, filterDeviceAddress, timeout * 1000, new IOTMdcBoard.PulseRelayCallback() {
                        @Override
                        public void onDeviceFoundSoFar() {
                            // Every outcome closes the waiting dialog and shows its message only
                            // when non-empty. An empty string therefore silences that outcome.
                            hideWaitingDialog();
                            if (!msgDeviceFoundButSoFar.isEmpty()) {
                                showMessage(msgShowType, msgDeviceFoundButSoFar);
                            }
                        }

                        @Override
                        public void onDeviceNotFound() {
                            hideWaitingDialog();
                            if (!msgDeviceNotFound.isEmpty()) {
                                showMessage(msgShowType, msgDeviceNotFound);
                            }
                        }

                        @Override
                        public void onTimeout() {
                            hideWaitingDialog();
                            if (!msgTimeout.isEmpty()) {
                                showMessage(msgShowType, msgTimeout);
                            }
                        }

                        @Override
                        public void onDone() {
                            hideWaitingDialog();
                            if (!msgDone.isEmpty()) {
                                showMessage(msgShowType, msgDone);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Closes the dialog opened above when board setup or the send throws.
                    ProgressDialog.dismissWaitingDialog();
                    printJsExceprion(this.getClass().getName(), "sendPulseCommandToMdcBoard(int relayId, int pulseMillis, int maxRssi, String filterDeviceAddress, int timeout, final int msgShowType, final String msgDone, final String msgDeviceFoundButSoFar, final String msgDeviceNotFound, final String msgTimeout)", e);
                    Logger.e(e);
                }
            }

            // A denied permission ends the command without any message. The stored arguments
            // remain for runLastCommand.
            @Override
            public void onPermissionDenied(int requestCode) {
                // No need of anything if ACCESS_FINE_LOCATION is denied
            }
        });
    }
}
