/*
 * Lets the user capture a drawing in a separate form and keeps the resulting image file path as
 * the answer, showing a preview once the file loads. onAddComponents restores any stored path and
 * swaps the draw button for the preview. Tapping either one calls captureDraw, and
 * setDataFromActivityResult receives the new path and reloads the preview. isValidSignature turns
 * true only after the image file has been opened and shown, and it gates the summary row and the
 * answer extension, while getCurrentAnswerValue returns the path as it is.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.gui.FrmDrawAndSignatureCapture;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * Draw question is internally handled like signature question.
 */
public class PanelQuestionAnswerDraw extends PanelQuestion {
	
	private ImageButton btnDraw = null;
	private ImageView imgPreview = null;
	
	/**
	 * Path of the drawing image; "" means no drawing yet.
	 */
	private String drawFilePath = "";
	/**
	 * Becomes true only after the file at drawFilePath was read and set on the preview; a failed
	 * load leaves it false.
	 */
	private boolean isValidSignature = false;
	
	public PanelQuestionAnswerDraw(FrmMdcApp frmMyApp, LayoutInflater inflater, Question question) {
		super(frmMyApp, inflater, question);
		drawFilePath = "";
		isValidSignature = false;
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		
		// Check if there is a drawing inserted
		if(mCurrentQuestion.getAnswer() != null) {
			drawFilePath = mCurrentQuestion.getAnswer().getVal();
		}
		
		// Get main container
		LinearLayout llContainer = (LinearLayout)mInflater.inflate(R.layout.panel_question_draw, null);
		
		// Get components
		btnDraw = (ImageButton)llContainer.findViewById(R.id.btnDraw);
		// Both the button and the preview open the capture form, so an existing drawing can be
		// redone by tapping it.
		btnDraw.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View arg0) {
					captureDraw();
				}
			});
		
		imgPreview = (ImageView)llContainer.findViewById(R.id.imgDrawPreview);
		imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgPreview.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View arg0) {
					captureDraw();
				}
			});
		
		
		// If the stored file cannot be opened, the error is logged, isValidSignature stays false
		// and both views keep their inflated visibility.
		if(drawFilePath.length() > 0) {
			FileInputStream fis;
			
			try {
				
				fis = new FileInputStream(drawFilePath);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				
				imgPreview.setImageBitmap(bitmap);
				imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
				
				// *** Layout components management
				imgPreview.setVisibility(View.VISIBLE);
				btnDraw.setVisibility(View.GONE);
				// ***
				
				isValidSignature = true;
				
			} catch (Exception e) { Logger.e(e); }
			
		} else {
			// *** Layout components management
			imgPreview.setVisibility(View.GONE);
			btnDraw.setVisibility(View.VISIBLE);
			// ***
			
		}
		
		return new PanelQuestionComponent(llContainer, false, false);
	}

	@Override
	public String getCurrentAnswerValue() {
		return drawFilePath;
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Other request codes and null data leave all state untouched, and the method still
		// returns true.
		if(requestCode == FrmDrawAndSignatureCapture.REQUEST_CODE_GET_DRAW_OR_SIGNATURE && data != null) {
			// Reset before loading so that a path which fails to open is not reported as a valid
			// drawing.
			isValidSignature = false;
			
			Bundle bundle = data.getExtras();
			drawFilePath = bundle.getString("signatureImagFilePath");
			
			FileInputStream fis;
			try {
				// An empty path from the capture form hides the preview and shows the button
				// again, leaving isValidSignature false.
				if(drawFilePath.length() > 0) {
					
					fis = new FileInputStream(drawFilePath);
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					fis.close();

					imgPreview.setImageBitmap(bitmap);
					imgPreview.setScaleType(ImageView.ScaleType.FIT_XY);
					
					// *** Layout components management
					imgPreview.setVisibility(View.VISIBLE);
					btnDraw.setVisibility(View.GONE);
					// ***
					
					isValidSignature = true;
					
				} else {
					// *** Layout components management
					imgPreview.setVisibility(View.GONE);
					btnDraw.setVisibility(View.VISIBLE);
					// ***
				}
				
			} catch (Exception e) { Logger.e(e); }
		}
		
		return true;
	}

	@Override
	public boolean onValidate() {
		// do nothing
		return true;
	}
	
	@Override
	public Vector<SummaryRow> getCurrentAnswerSummaryValue() {
		
		Vector<SummaryRow> vSummary = new Vector<SummaryRow>();
		
		// A summary row is built only for a drawing that loaded, and its value is the file path.
		if (isValidSignature) {
			String sSignatureFileName = "";
			try {
				sSignatureFileName = drawFilePath;
			} catch (Exception e) { }
			
			if (sSignatureFileName.length() > 0) {
				SummaryRowGenerator srg = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
				srg.setVal1(sSignatureFileName);
				srg.addRow();
				vSummary.add(srg.getSummaryRow());
			}
		}
		
		return vSummary;
	}
	
	/**
	 * Open the draw form to capture a drawing
	 */
	private void captureDraw() {
		
		// Get current idgr
		int currentIdgr = AppDataCollection.getInstance().getCurrentIdgr();
		
		// Prepare image name
		String signatureNamePrefix = mCurrentQuestion.getIdq()  + 
				"-" + mCurrentQuestion.getIdd()  + 
				"-" + currentIdgr;
		
		// Prepare args to pass into the new form
		Bundle bundleArgs = new Bundle();
		// The name prefix joins getIdq, getIdd and the current idgr with "-", so 12, 3 and 7 give
		// "12-3-7". The current path and drawType 1 are passed along as well.
		bundleArgs.putString("signatureImageNamePrefix", signatureNamePrefix);
		bundleArgs.putString("signatureImagFilePath", drawFilePath);
		bundleArgs.putInt("drawType", 1);
		
		// Show draw form
		mFrmMdcApp.showForm(FrmDrawAndSignatureCapture.class, FrmDrawAndSignatureCapture.REQUEST_CODE_GET_DRAW_OR_SIGNATURE, bundleArgs, true, false);
	}
	
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String appVersion) {
		
		Vector<AnswerExt> vExt = new Vector<AnswerExt>();
		
		// It's sufficient the name of the file created from the user drawing
		if (isValidSignature){
			// Create answer ext
			vExt.addElement(new AnswerExt(mCurrentQuestion.getIdq(), 
										mCurrentQuestion.getIdd(), 
										0, 
										1, 
										"", 
										drawFilePath, 
										"", 
										"", 
										"", 
										"", 
										"", 
										"", 
										"", 
										"", 
										"")
							);
		}
		
		return vExt;
	}

}
