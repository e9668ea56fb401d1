/*
 * Shows a photo file in a zoomable preview with Delete, Edit and Cancel buttons. Delete and Edit
 * call the listener registered through setOnLoockupAcqPhotoDialogListener, if one is set, and then
 * close the dialog; Cancel only closes it. The listener is read when a button is clicked, so it
 * can be set before or after show.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.helper.imageview.PhotoViewAttacher;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;

public class LoockupAcqPhotoDialog {
	
	private FrmModel frmModel = null;
	private LayoutInflater inflater = null;
	/**
	 * Holds the shown dialog; it stays null if building the dialog throws.
	 */
	private CustomDialog dialog = null;
	private LoockupAcqPhotoDialogListener mListener = null;
	
	public LoockupAcqPhotoDialog(FrmModel frmModel) {
		this.frmModel = frmModel;
		this.inflater = (LayoutInflater) frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnLoockupAcqPhotoDialogListener(LoockupAcqPhotoDialogListener listener) {
		this.mListener = listener;
	}
	
	public void show(File fPhoto) {

		View mainView = null;
		mainView = inflater.inflate(R.layout.dialog_photolookupacq, null);
		final ImageView img = (ImageView) mainView.findViewById(R.id.imgPreview);
		
		// The image is loaded before the attacher is created, so the attacher starts from the
		// loaded picture. update is called after the scale type changes so that the new type is
		// applied.
		img.setImageURI(Uri.fromFile(fPhoto));
		PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
		mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mAttacher.update();

		String title = frmModel.getString(R.string.lblImagePreview);

		// Dialog and listener setup
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(title);
			builder.setView(mainView);
			builder.setCancelable(true);
			builder.setNeutralButton(frmModel.getString(R.string.delete),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Without a listener, the button still closes the dialog.
					if(mListener != null) mListener.onDelete();
					dialog.cancel();
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(frmModel.getString(R.string.edit),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(mListener != null) mListener.onEdit();
					dialog.cancel();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(frmModel.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					dialog.dismiss();
				}
			});
			
			// If any builder step throws, the error is only logged and no dialog is shown.
			dialog = builder.show();
		} catch (Exception e) {
			Logger.e(e);
		}
	}
}
