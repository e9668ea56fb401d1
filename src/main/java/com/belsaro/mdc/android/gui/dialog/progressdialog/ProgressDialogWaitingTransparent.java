/*
 * Shows a plain Dialog with no title and a transparent background, so only a spinner tinted with
 * the accent color is visible. Neither back nor an outside touch closes it. show builds it only
 * while mDialog is null, and dismiss clears mDialog after closing a showing dialog, so the same
 * instance can be shown again.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

@SuppressWarnings({"deprecation", "unused"})
class ProgressDialogWaitingTransparent implements AProgressDialog {

	private Dialog mDialog = null;
	private Context mContext = null;
	
	ProgressDialogWaitingTransparent(Context context){
		mContext = context;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

    @Override
	public void show() {
		if (mDialog==null){
			try{ 
		        mDialog = new Dialog(mContext);
		        int accentColor = AppGuiCustomization.getInstance().getAccentColor();
	            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            // The transparent background leaves only the progress bar visible over the screen.
	            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	            mDialog.setContentView(R.layout.dialog_progress_transparent);
	            
	            ProgressBar progress = (ProgressBar)mDialog.findViewById(R.id.progressBar);
	            progress.setVisibility(ProgressBar.VISIBLE);

	            // MDTintHelper from the material-dialogs library applies the accent color to the
	            // spinner.
	            MDTintHelper.setTint(progress, accentColor);

	            mDialog.setCancelable(false); 
	            mDialog.setCanceledOnTouchOutside(false);
	            mDialog.show();
			}
			catch(Exception e){
				Logger.e(e);
			}
		}
	}

	@Override
	public void dismiss(){
		// mDialog is cleared only when the dialog was showing.
		if (mDialog!=null && isShowing()){
			try { mDialog.dismiss(); } 
			catch (Exception e) {/*NOP*/}
			mDialog = null;
		}
	}
	
	public boolean isShowing(){
		return (mDialog!=null) ? mDialog.isShowing() : false;
	}
}
