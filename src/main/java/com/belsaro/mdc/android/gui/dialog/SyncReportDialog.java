/*
 * Shows a summary after a sync with four counts: answer groups and files already sent, passed in
 * by the caller, and those still waiting to be sent, counted from the database. The waiting counts
 * are read once in the constructor, so they reflect the database at construction, not at show.
 * Labels come from app parameters, the numbers use the accent color, and the title is the action
 * bar title. OK notifies the optional listener and closes the dialog; dismiss closes it from
 * outside.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.util.Vector;

@SuppressWarnings({"ConstantConditions"})
public class SyncReportDialog implements AppParams.ParamsKeys {

	private LayoutInflater inflater = null;
	private CustomDialog mDialog;
	private Context context = null;
    // The to-send counts stay 0 when their query returns null or fails.
    private int mSentIdgrCount = 0;
    private int mToSendIdgrCount = 0;
    private int mSentFileCount = 0;
    private int mToSendFileCount = 0;
    private SyncReportDialogListener mListener = null;
	
	// Runs both database reads on the calling thread. If the first read throws, the second is
	// skipped and the file count stays 0.
	public SyncReportDialog(Context context, int sentIdgrCount, int sentFileCount){
		this.context = context;
        this.mSentIdgrCount = sentIdgrCount;
        this.mSentFileCount = sentFileCount;
        
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// leggiamo i dati da inviare
        try {
            // Get the number of answers to send
            Vector results = AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getRecord();
            // The number of records returned is used as the count of answer groups still to send.
            if (results!=null) mToSendIdgrCount = results.size();

            // Get the number of files to send
            results = AppDb.getInstance().getDAOFactory().getDAOFileToSend().getRecord();
            if (results!=null) mToSendFileCount = results.size();
        }
        catch (Exception e) { Logger.e(e); }
	}
	
	public void setSyncReportDialogListener(SyncReportDialogListener lst){
		mListener = lst;
	}
	
	public void show() {
		// inflate the layout
		View layout = inflater.inflate(R.layout.dialog_sync_report, null);

		// DATASENT TEXTVIEW
		TextView txtDesc = (TextView) layout.findViewById(R.id.txtDescDataSent);
		// Each label text is looked up in app parameters by key, so the wording comes from
		// configuration.
		txtDesc.setText(AppParams.getInstance().getStringValue("guicustomsyncreportlbldatasent"));
		TextView txtDataSent = (TextView) layout.findViewById(R.id.txtDataSent);
		txtDataSent.setTextColor(AppGuiCustomization.getInstance().getAccentColor());
		// Concatenating with an empty string turns the int into its decimal text.
		txtDataSent.setText(mSentIdgrCount+"");

		// DATATOSEND TEXTVIEW
		txtDesc = (TextView) layout.findViewById(R.id.txtDescDataToSend);
		txtDesc.setText(AppParams.getInstance().getStringValue("guicustomsyncreportlbldatatosend"));
		TextView txtDataToSend = (TextView) layout.findViewById(R.id.txtDataToSend);
		txtDataToSend.setTextColor(AppGuiCustomization.getInstance().getAccentColor());
		txtDataToSend.setText(mToSendIdgrCount+"");
		
		// FILESENT TEXTVIEW
		txtDesc = (TextView) layout.findViewById(R.id.txtDescFileSent);
		txtDesc.setText(AppParams.getInstance().getStringValue("guicustomsyncreportlblfilesent"));
		TextView txtFileSent = (TextView) layout.findViewById(R.id.txtFileSent);
		txtFileSent.setTextColor(AppGuiCustomization.getInstance().getAccentColor());
		txtFileSent.setText(mSentFileCount+"");
		
		// FILETOSEND TEXTVIEW
		txtDesc = (TextView) layout.findViewById(R.id.txtDescFiletoSend);
		txtDesc.setText(AppParams.getInstance().getStringValue("guicustomsyncreportlblfiletosend"));
		TextView txtFileToSend = (TextView) layout.findViewById(R.id.txtFiletoSend);
		txtFileToSend.setTextColor(AppGuiCustomization.getInstance().getAccentColor());
		txtFileToSend.setText(mToSendFileCount+"");

        // ActionBar title
        String actionBarTitle = "";
        // If the title can't be read, the empty default is kept and the dialog still shows.
        try {
            // get the ActionBar title if available
            actionBarTitle = AppGuiCustomization.getInstance().getActionBarTitle();
        }
        catch (Exception e)  { }

        // show dialog
        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(context);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(actionBarTitle);
            builder.setView(layout);
            builder.setCancelable(true);
            // Add buttons
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //user clicked OK
                    onBtnOkClick();
                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            // show dialog
            mDialog = builder.show();
        }
        catch (Exception e) { Logger.e(e); }
	}
	
	// Does nothing if show was never called or failed.
	public void dismiss(){
		if (mDialog!=null) mDialog.dismiss();
	}
	
	// Runs before the dialog is cancelled and dismissed, so the listener is called while the
	// dialog is still open.
	private void onBtnOkClick(){
		if (mListener != null) mListener.onOk();
	}
	
}
