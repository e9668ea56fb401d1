/*
 * Lets the user draw a signature over an image of a PDF signature field and writes it into that
 * field. onCreate reads the PDF path, field name and background PNG from the intent. It scales the
 * background to the screen width and lays a transparent drawing pad of the same size over it.
 * Choosing the sign action checks that enough was drawn and scales the drawing back to the field's
 * original pixel size. It then hands the drawing to PdfMapper and returns RESULT_OK with the field
 * name, or RESULT_CANCELED if writing fails. The screen orientation is locked to the one in place
 * when the form opens.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.belsaro.android.lib.gui.widget.freehanddrawview.FreeHandDrawView;
import com.belsaro.android.lib.gui.widget.freehanddrawview.ImageSource;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfField;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfMapper;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;

public class FrmSignature extends FrmModel 
{
	public static final String KEY_EXTRA_PDF_FILE_NAME = "KEY_PDF";
	public static final String KEY_EXTRA_SIGN_FIELD_NAME = "KEY_SIGN_FIELD_NAME";
	public static final String KEY_EXTRA_SIGN_BACKGROUND_PNG_FILE_NAME = "KEY_BACKGROUND_PNG";

	// Request code to show signature
	public static final int REQUEST_CODE_SHOW_SIGNATURE = 6759; 

	// Return key of the signature file name
	public static String RETURN_SIGNED_FIELDNAME = "keyreturnfieldname"; 

	// Menu Item 
	private MenuItem mnuSign = null;

	/**
	 * Pixel size of the unscaled background; returnData scales the drawing back to these values so
	 * it fits the PDF field.
	 */
	private int mFieldWidth = 0;
	private int mFieldHeight = 0;
	private String mSignFieldName = "";
	private String mPdfFileName = "";


	private ImageView imgSignatureBackground;
	private FreeHandDrawView signatureCapure;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.frm_signature);

		// Set navigation on halp button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get views from GUI
		imgSignatureBackground = (ImageView) findViewById(R.id.imgSignatureBackground);
		signatureCapure = (FreeHandDrawView) findViewById(R.id.signatureCapure);

		String backgroundFileName = "";

		// Get extras
		Bundle extras = getIntent().getExtras();
		try
		{
			mPdfFileName = extras.getString(KEY_EXTRA_PDF_FILE_NAME);
			mSignFieldName = extras.getString(KEY_EXTRA_SIGN_FIELD_NAME);
			backgroundFileName = extras.getString(KEY_EXTRA_SIGN_BACKGROUND_PNG_FILE_NAME);

		} catch (Exception e) {
			Logger.e(e);
		}

		File pdfFile = new File(mPdfFileName);

		// Read image size
		Bitmap bmpBackground = pdfFile.exists() ? BitmapFactory.decodeFile(backgroundFileName) : null;

		// Create image
		if (bmpBackground != null)
		{

			mFieldWidth = bmpBackground.getWidth();
			mFieldHeight = bmpBackground.getHeight();

			// Resize backgorund and signature catpure pad
			double proportion = (double)GuiUtils.getDisplaySize(this).x / (double)mFieldWidth;    	
			int newWidth = (int)((double)mFieldWidth * proportion);
			int newHeight = (int)((double)mFieldHeight * proportion);

			Bitmap bmpScaledBackground = BitmapUtils.createScaledBitmap(bmpBackground, newWidth, newHeight, 2);
			imgSignatureBackground.setImageBitmap(bmpScaledBackground);

			// Apply signature custom width to signature capture pad
			int signatureCustomStrokeWidth = AppParams.getInstance().getIntValue("guicustomsignaturestrokewidth", 0);
			if (signatureCustomStrokeWidth > 0) signatureCapure.setStrokeWidth(signatureCustomStrokeWidth);
			signatureCapure.setPenColor(getResources().getColor(R.color.signature));
			// The pad image is the same size as the scaled background and filled with a zero ARGB
			// value, so it is fully transparent over it.
			signatureCapure.setImage(ImageSource.bitmap(createDefaultBitmap(0x0000000, newWidth, newHeight)));
			signatureCapure.setEnabled(true);
			signatureCapure.setDrawingEnabled(true);
			signatureCapure.setZoomEnabled(false);
		}

		// In wait dialog exist close it
		ProgressDialog.dismissWaitingDialog();

		// Force orientation
		final int configOrientation = getResources().getConfiguration().orientation;
		// Locking to the orientation at entry keeps the pad size computed above matching the
		// screen.
		if ((configOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

		mnuSign = menu.add(0, 1, 1, getString(R.string.lblSignature));
		mnuSign.setIcon(appGuiCustomization.getMenuIconSave());
		mnuSign.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 

		// Returns true directly, so the menu is shown without calling the superclass.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(item.getItemId() == mnuSign.getItemId()) 
		{
			returnData();
		}
		else if (item.getItemId() == android.R.id.home) 
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}


	// ======================================================================================
	// Methods
	// ======================================================================================

	/**
	 * Create a bitmap image filled with the given color
	 * @param initColor fill color
	 * @param width bitmap width
	 * @param height bitmap height
	 * @return the bitmap, or null if it could not be created
	 */
	private Bitmap createDefaultBitmap(int initColor, int width, int height)
	{
		// Stays null if creation throws, and that null is what the caller then receives.
		Bitmap b = null;

		try
		{
			b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			b.eraseColor(initColor);

		} catch (Exception e) {}

		return b;
	}
	
	private void returnData()
	{
		// Check if something has been signed
		if(signatureCapure.isDrawed(BuildConfig.VALID_SIGNATURE_MIN_DRAW_POINTS))
		{
			PdfMapper pdfMapper = new PdfMapper(this, mPdfFileName);
			
			try {
				// Scales the pad bitmap back down to the field's original size, e.g. 1080x400 back
				// to 540x200 in the earlier example.
				Bitmap signature = BitmapUtils.createScaledBitmap(signatureCapure.getBitmap(), mFieldWidth, mFieldHeight, 2);
				pdfMapper.setPdfField(new PdfField(mSignFieldName, signature, 3));
			} catch (Exception e) {
				Logger.e(e);
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			
			// The result is RESULT_OK with the field name only when writing the field succeeded;
			// a failure is logged and the activity ends with RESULT_CANCELED.
			Intent i = new Intent();
			i.putExtra(RETURN_SIGNED_FIELDNAME, mSignFieldName);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		else 
		{
			Toast.makeText(this, getString(R.string.msgInvalidSignature), Toast.LENGTH_SHORT).show();
		}
	}

}
