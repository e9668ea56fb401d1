/*
 * Shows a signature question as a sign button or a preview image and records the signature image's
 * file path as the answer. onAddComponents restores a path from the stored answer, and captureSign
 * opens the drawing form. That form's result comes back through setDataFromActivityResult, which
 * loads the image and sets the validity flag. The answer, extension and summary methods then read
 * the shared signFileName and isValidSignature, so they reflect only the last successful load.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.FrmDrawAndSignatureCapture;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.FileInputStream;
import java.util.Vector;

public class PanelQuestionAnswerSignature extends PanelQuestion {

	private ImageButton btnSign = null;
	private ImageView imgPreview = null;
	
	/**
	 * Path of the signature image; an empty string means no signature has been captured or
	 * restored yet.
	 */
	private String signFileName = "";
	/**
	 * Becomes true only after the image at signFileName has been decoded and shown without an
	 * exception.
	 */
	private boolean isValidSignature = false;

	public PanelQuestionAnswerSignature(FrmMdcApp frmMdcApp, LayoutInflater layoutInflater, Question question) {
		super(frmMdcApp, layoutInflater, question);
		signFileName = "";
		isValidSignature = false;
	}

	@Override
	public PanelQuestionComponent onAddComponents() {

		// Load the existing signature
		if (mCurrentQuestion.getAnswer() != null) {
			String signatureNameList = mCurrentQuestion.getAnswer().getVal();
			StringTokenizerUtils strTokenizer = new StringTokenizerUtils(signatureNameList,"|");
			// Only a stored answer that splits into exactly three "|" tokens supplies a path. This
			// matches the three-part value built by getCurrentAnswerValue; any other shape leaves
			// signFileName empty.
			if(strTokenizer.size()==3){
				signFileName = strTokenizer.getString(3);
			}
		}

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(40);
		
		// Inflate panel layout
		LinearLayout rootLayout = (LinearLayout)  mInflater.inflate(R.layout.panel_question_signature, null);

		// Build the sign button
		btnSign = (ImageButton) rootLayout.findViewById(R.id.btnSign);
		btnSign.setOnClickListener((View.OnClickListener) v -> {
			captureSign();
		});

		// Build the signature preview image view
		imgPreview = (ImageView) rootLayout.findViewById(R.id.imgSignPreview);
		imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgPreview.setOnClickListener((View.OnClickListener) v -> {
			captureSign();
		});
		
		// A stored path whose file cannot be opened is only logged, and isValidSignature stays
		// false.
		if(signFileName.length()>0){
			FileInputStream fis=null;
			Bitmap bitmap =null;
			try {
				fis = new FileInputStream(signFileName);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				imgPreview.setImageBitmap(bitmap);
				imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
				imgPreview.setVisibility(View.VISIBLE);
				btnSign.setVisibility(View.GONE);
				isValidSignature = true;
			} catch (Exception ex) {
				Logger.e(ex);
			}
		} else{
			imgPreview.setVisibility(View.GONE);
			btnSign.setVisibility(View.VISIBLE);
			// If it is required to acquire a signature as soon as the panel is shown, start the signature form  
			if(mCurrentQuestion.isAcquireAutostart()){
				captureSign();
			}
		}


		// Return the layout with the component
		return new PanelQuestionComponent(rootLayout, false, false);

	}

	
	@Override
	public boolean setDataFromActivityResult( int requestCode, int resultCode, Intent data) {
		
		// Results carrying another request code, or no data, leave the state unchanged and just
		// return the current flag.
		if(requestCode == FrmDrawAndSignatureCapture.REQUEST_CODE_GET_DRAW_OR_SIGNATURE){
			if(data!=null){
				// Cleared before loading so that an empty path or a failed decode leaves the
				// signature marked invalid.
				isValidSignature = false;
				signFileName = data.getExtras().getString("signatureImagFilePath");
				FileInputStream fis=null;
				Bitmap bitmap =null;
				try {
					if(signFileName.length()>0){
						fis = new FileInputStream(signFileName);
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
						imgPreview.setImageBitmap(bitmap);
						imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
						imgPreview.setVisibility(View.VISIBLE);
						btnSign.setVisibility(View.GONE);
						isValidSignature = true;
					} else {
						// An empty returned path brings back the sign button so the user can try
						// again.
						imgPreview.setVisibility(View.GONE);
						btnSign.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					Logger.e(ex);
				}
			}
		}
		return isValidSignature;
	}

	@Override
	public boolean onValidate() {
		return true;
	}

	/**
	 * Builds three "|"-separated parts with the path last. For example, "/files/sig.png" gives " |
	 * |/files/sig.png", which onAddComponents later splits back into three tokens.
	 */
	@Override
	public String getCurrentAnswerValue() {
		// return signature file name
		return "" + " | " + "" + "|" + signFileName;
	}

	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String uuidgr) {
		int npv = 0;
		Vector<AnswerExt> vAnswerExts = new Vector<AnswerExt>();
		 // At most one extension row is produced, with sequence number 1, and only for a
		 // successfully loaded signature.
		 if(isValidSignature){
		     vAnswerExts.addElement(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++npv, "", signFileName, "", "", "", "", "", "", "", "", ""));
		}
		return vAnswerExts;
	}

	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<AppDataCollectionSummary.SummaryRow> vSummaryRows = new Vector<AppDataCollectionSummary.SummaryRow>();
		// Generate the summary row
		if(isValidSignature){

			String fullAbsPath="";

			try{

				fullAbsPath = signFileName;

			}catch(Exception e){

			};

			Logger.d("absoluteFileName : "+fullAbsPath);

			// A valid signature with an empty path adds no summary row, so the returned vector can
			// be empty.
			if(fullAbsPath.length()>0){


				AppDataCollectionSummary.SummaryRowGenerator summaryRowGenerator = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
				summaryRowGenerator.setVal1(fullAbsPath);
				summaryRowGenerator.addRow();
				// Add the summary row
				vSummaryRows.add(summaryRowGenerator.getSummaryRow());  
			}


		}

		// Return vector with summary row
		return vSummaryRows;

	}

	

	/**
	 * Opens the draw-and-signature form and returns at once. The result arrives later in
	 * setDataFromActivityResult under REQUEST_CODE_GET_DRAW_OR_SIGNATURE. The file name prefix is
	 * idq-idd-idgr, so idq 5, idd 2 and idgr 9 give "5-2-9". The current path is passed along
	 * under the same key that the result is read back from.
	 */
	private void captureSign(){
		AppDataCollection adc = AppDataCollection.getInstance();
		
		// Build the signature file prefix name
		String signatureNameDef = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd() + "-" + adc.getCurrentIdgr();
		
		// Build the Form parameters
		Bundle bundle = new Bundle();
		bundle.putString("signatureImageNamePrefix", signatureNameDef);
		bundle.putString("signatureImagFilePath", signFileName);
		bundle.putInt("drawType", 2);
		
		// Call the signature form and wait for the result
		FrmMdcApp scfo = mFrmMdcApp;
		scfo.showForm(FrmDrawAndSignatureCapture.class, FrmDrawAndSignatureCapture.REQUEST_CODE_GET_DRAW_OR_SIGNATURE, bundle, true, false );

	}

}
