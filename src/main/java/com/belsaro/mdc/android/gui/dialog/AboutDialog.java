/*
 * Builds and shows the About dialog with the version and build count, the device ID, the logged-in
 * user, a privacy panel and an optional reactivation link. Tapping the device ID five times stops
 * the debug database server and asks for a port to restart it on, then toasts its address. The
 * reactivation link closes this dialog and opens an ActivationDialog. It needs mDialog, so its
 * click handler is wired only after the dialog has been shown.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.BuildConfig;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

public class AboutDialog {

    private FrmModel frmModel = null;
    private LayoutInflater inflater = null;
    private CustomDialog mDialog = null;
    /**
     * Read only inside show(), so setReActivationLinkVisible must be called before show() to have
     * any effect on the link.
     */
    private boolean mActivationButtonVisible = true;

    private static final int CLICK_COUNT_TO_ENABLE_DEBUG_DB = 5;
    /**
     * Counts device ID taps while the dialog is open and is reset to 0 when it reaches
     * CLICK_COUNT_TO_ENABLE_DEBUG_DB, so taps 5, 10, 15 and so on each open the port prompt.
     */
    private int mAndroidIdClickCountToEnableDebugDb = 0;

    public AboutDialog(FrmModel frmModel) {
        this.frmModel = frmModel;
        // The inflater comes from the FrmModel context, which is also passed to the dialog builder
        // and the debug server later.
        this.inflater = (LayoutInflater) frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setReActivationLinkVisible(boolean visible) {
        mActivationButtonVisible = visible;
    }

    public void show() {

        View layout = inflater.inflate(R.layout.dialog_about, null);

        TextView txtVer = (TextView) layout.findViewById(R.id.txtVersion);
        txtVer.setText("Ver. " + App.getInstance().getVersionStr() + " (" + BuildConfig.BUILD_COUNT + ") - API Level 10");

        TextView txtDeviceId = (TextView) layout.findViewById(R.id.txtDeviceId);
        txtDeviceId.setText("Device ID: " + App.getInstance().getDeviceId_2());
        txtDeviceId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAndroidIdClickCountToEnableDebugDb ++;
                if(mAndroidIdClickCountToEnableDebugDb >= CLICK_COUNT_TO_ENABLE_DEBUG_DB) {
                    mAndroidIdClickCountToEnableDebugDb = 0;
                    // Any running debug server is stopped before the prompt appears, so cancelling
                    // or entering a non-positive port leaves it stopped.
                    DebugDB.shutDown();
                    frmModel.showInputDialog(
                            "Enable Debug DB on Port:", false, frmModel.getString(R.string.ok), frmModel.getString(R.string.cancel),
                            new FrmModel.DialogCallback() {
                                @Override
                                public void onPositiveButton(String result) {
                                    // Only a port above 0 starts the server; e.g. "8080" starts it
                                    // and toasts its address, while "0" or "-1" does nothing more.
                                    int port = NumberUtils.convertStringToInteger(result, 0);
                                    if(port > 0) {
                                        DebugDB.start(frmModel, port);
                                        showLocalIpAddress();
                                    }
                                }
                                @Override
                                public void onNegativeButton() {}
                                @Override
                                public void onNeutralButton() {}
                            }
                    );
                }
            }
        });

        TextView txtBuild = (TextView) layout.findViewById(R.id.txtBuild);
        txtBuild.setText("");

        TextView txtUser = (TextView) layout.findViewById(R.id.txtUsername);
        txtUser.setText(AppLogin.getInstance().getUserParams().getUser());

        TextView txtReactivate = (TextView) layout.findViewById(R.id.txtLinkReactivate);
        txtReactivate.setVisibility(mActivationButtonVisible ? View.VISIBLE : View.GONE);
        PrivacyAndTerms.setPrivacyAndTermsPanel(frmModel, layout, PrivacyAndTerms.Type.ABOUT, null);

        // A failure while building or showing the dialog is only logged, and mDialog is then left
        // unassigned.
        try {
            // Get actionbar title
            String actionBarTitle = "";
            // A failing title lookup falls back to the empty string instead of aborting the whole
            // dialog.
            try {
                actionBarTitle = AppGuiCustomization.getInstance().getActionBarTitle();
            } catch (Exception ex) {

            }

            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(frmModel);
            dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());

            dialogBuilder.setTitle(actionBarTitle);
            dialogBuilder.setView(layout);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(frmModel.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            mDialog = dialogBuilder.show();
        } catch (Exception e) {
            Logger.e(e);
        }

        // Wired after the dialog is shown so that mDialog is already set; if building failed and
        // mDialog is null, a tap does nothing.
        txtReactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialog != null) {
                    mDialog.dismiss();
                    new ActivationDialog(frmModel).show();
                }
            }
        });

    }

    public void showLocalIpAddress() {
        Toast.makeText(frmModel, DebugDB.getAddressLog(), Toast.LENGTH_SHORT).show();
    }
}
