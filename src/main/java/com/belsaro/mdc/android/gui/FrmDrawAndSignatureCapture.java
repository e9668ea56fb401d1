package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.gui.widget.freehanddrawview.FreeHandDrawView;
import com.belsaro.android.lib.gui.widget.freehanddrawview.ImageSource;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.dialog.ColorPickerDialog;
import com.belsaro.mdc.android.gui.dialog.SliderDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.FileOutputStream;

/**
 * Screen that returns an image file path for a freehand drawing or a signature. It reads the
 * extras listed below and answers under KEY_EXTRA_IMAGE_PATH.
 */
public class FrmDrawAndSignatureCapture extends FrmModel implements ColorPickerDialog.OnColorChangedListener, SliderDialog.SliderDialogListener {

	public static final int REQUEST_CODE_GET_DRAW_OR_SIGNATURE 	= 434;

	public static final int TYPE_DRAW 		= 1;
	public static final int TYPE_SIGNATURE 	= 2;

	public static final String KEY_EXTRA_IMAGE_PREFIX_FILE_NAME	= "signatureImageNamePrefix";
	public static final String KEY_EXTRA_IMAGE_PATH 			= "signatureImagFilePath";
	public static final String KEY_EXTRA_DRAW_TYPE 				= "drawType";

	private LinearLayout drawToolbar 		= null;
	private LinearLayout freeHandContent 	= null;
	private FreeHandDrawView freeHandDrawView = null;
	private ImageButton btnTbMoveSizeDraw 	= null;
	private LinearLayout selectedColor 		= null; 
	private LinearLayout bottomBar 			= null;
	private TextView penSize 				= null;
	private TextView txtState 				= null;

	private int mType 					= TYPE_SIGNATURE;
	private String prefix 				= null;
	private String imgFilePath 			= null;
	private boolean imageExist 			= false;
	private boolean mMoveZoomEnabled 	= false;
	private boolean hasPrevoiusImage	= false;

	private static final int RESULT_PICK_IMAGE = 5372;

	private MenuItem mnuSave 	= null;
	private MenuItem mnuClear 	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_draw_and_signature_capture);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the params
		Bundle _bundle = getIntent().getExtras();
		if (_bundle != null) {
			imgFilePath = (String) _bundle.get(KEY_EXTRA_IMAGE_PATH);
			prefix 		= (String) _bundle.get(KEY_EXTRA_IMAGE_PREFIX_FILE_NAME);
			// Any caller that passes extras must include KEY_EXTRA_DRAW_TYPE, because a missing
			// value unboxes null and throws.
			mType 		= (Integer) _bundle.get(KEY_EXTRA_DRAW_TYPE);
		}
		// Check params
		if (prefix == null) {
			showToast("Invalid activity params.");
			// The activity then stays open with the bare layout: no listeners, pen settings or
			// background are set.
			return;
		}
		if (mType == TYPE_DRAW)
			setTitle(getString(R.string.lblDraw));
		else 
			setTitle(getString(R.string.lblSignature));

		// Get the objects
		drawToolbar = (LinearLayout) findViewById(R.id.drawToolbar);
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		penSize = (TextView) findViewById(R.id.penSize);
		txtState = (TextView) findViewById(R.id.state);

		freeHandContent = (LinearLayout) findViewById(R.id.freeHandContent);
		freeHandDrawView = (FreeHandDrawView) findViewById(R.id.freehandView);

		freeHandDrawView.setBackgroundColor(Color.WHITE);

		// Set the minimum scale type
		freeHandDrawView.setMinimumScaleType(2);
		freeHandDrawView.setDrawingEnabled(true);
		// The view stays disabled until an image is set below: the given file, or the white
		// background bitmap of the delayed handler.
		freeHandDrawView.setEnabled(false);

		// Set the padding
		if (mType == TYPE_DRAW) {
			// read the stroke width
			int _h = AppParams.getInstance().getIntValue("guicustofreehanddrawstrokewidth", 0); 
			String _defCol = StringUtils.trim(AppParams.getInstance().getStringValue("guicustofreehanddrawstrokedefaultcolor"));
			int pxPadding = (int) getResources().getDimension(R.dimen.freedraw_draw_padding); 
			drawToolbar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			freeHandContent.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
			// Set the color
			freeHandDrawView.setMaxScale(10.0f);
			selectedColor = (LinearLayout) findViewById(R.id.selectedColor);
			setColor(Color.BLACK);
			if (!_defCol.isEmpty()){
				// The setting is expected as six hex digits with no '#'. Subtracting 0x1000000
				// makes the colour opaque, e.g. "FF0000" = 16711680 - 16777216 = -65536 =
				// 0xFFFF0000.
				int col = Integer.parseInt(_defCol, 16)-16777216;
				setColor(col);
			}

			// Set the line size
			setStrokeSize((int) getResources().getDimension(R.dimen.freedraw_draw_stroke_size));
			// A configured width of 0 or less keeps the dimension-based default.
			if (_h>0){
				setStrokeSize(_h);
			}
			// Set the move/size button
			btnTbMoveSizeDraw = (ImageButton) findViewById(R.id.btnTbMoveSizeDraw);
			btnTbMoveSizeDraw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeZoomMove();
				}
			});
			// Set the load picture button
			ImageButton btnLoadImage = (ImageButton) findViewById(R.id.btnLoadImage);
			btnLoadImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pickAPicture();
				}
			});
			// Set the edit line size
			ImageButton btnTbLineSize = (ImageButton) findViewById(R.id.btnTbLineSize);
			btnTbLineSize.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					SliderDialog dialog = new SliderDialog(FrmDrawAndSignatureCapture.this, (String) getResources().getString(R.string.fhdPenSizeDialogTitle), FrmDrawAndSignatureCapture.this);
					dialog.setMin(1);
					dialog.setMax(10);
					// The stroke width is truncated to int, and the dialog only offers 1 to 10
					// even if the configured width is larger.
					dialog.setValue((int) freeHandDrawView.getStrokeWidth() );
					dialog.show();					
				}
			});
			// Set the edit Color 
			ImageButton btnTbColor = (ImageButton) findViewById(R.id.btnTbColor);
			btnTbColor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					final int initialColor = freeHandDrawView.getPenColor();
					new ColorPickerDialog(FrmDrawAndSignatureCapture.this, FrmDrawAndSignatureCapture.this, initialColor).show();
				}
			});
			// Set the undo button
			ImageButton btnTbUndo = (ImageButton) findViewById(R.id.btnTbUndo);
			btnTbUndo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					freeHandDrawView.undo();
				}
			});
			// Set the redo button
			ImageButton btnTbRedo = (ImageButton) findViewById(R.id.btnTbRedo);
			btnTbRedo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					freeHandDrawView.redo();
				}
			});
			// Set the erase button
			ImageButton btnTbEraser = (ImageButton) findViewById(R.id.btnTbEraser);
			btnTbEraser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ask if want clear
					showDialog(	getResources().getString(R.string.msgConfirmDrawClear),
							getResources().getString(R.string.ok),
							getResources().getString(R.string.cancel), 
							new DialogCallback() {
						@Override
						public void onPositiveButton(String response) {
							// This button exists only in draw mode, so the argument is always
							// false here and no white background is put back.
							clear(mType == TYPE_SIGNATURE);
						}
						@Override
						public void onNegativeButton() {
						}
						@Override
						public void onNeutralButton() {						
						}
					});
				}
			});
		} else {  
			int _h = AppParams.getInstance().getIntValue("guicustomsignaturestrokewidth", 0); 
			// Get the padding
			int pxPadding = (int) getResources().getDimension(R.dimen.freedraw_signature_padding); 
			// Hide the toolbars
			drawToolbar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);			
			freeHandContent.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
			// Set the default color
			setColor(getResources().getColor(R.color.signature));

			// No zoom or move on signature
			freeHandDrawView.setZoomEnabled(false);
			// Set the line size
			setStrokeSize((int) getResources().getDimension(R.dimen.freedraw_signature_stroke_size));
			if (_h>0){
				setStrokeSize(_h);
			}
		}

		// Handler background
		MdcHandler createDefaultBackroundHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Add the background bitmap
				try {
					// This runs 500 ms after onCreate so the view has been laid out. Before layout
					// its width and height are 0, createBitmap fails, and the view would stay
					// disabled.
					freeHandDrawView.setImage(ImageSource.bitmap(createDefaultBitmap()));
					freeHandDrawView.setEnabled(true);
				}catch (Exception ex){
					Logger.d("FrmDrawAndSignatureCapture.onCreate createDefaultBackroundHandler background image is null");
				}
			}
		};

		// Loading the given file may throw; the catch only logs and sets the flag, and the view
		// stays disabled.
		try {
			if (mType == TYPE_DRAW) {
				// Check that not exist and error
				if((imgFilePath != null) && (imgFilePath.length()>0)){
					// Load the image
					freeHandDrawView.setImage(ImageSource.file(imgFilePath));
					freeHandDrawView.setEnabled(true);
					hasPrevoiusImage = true;
				}else{
					// Load default bitmap
					createDefaultBackroundHandler.sendEmptyMessageDelayed(0, 500);
				}
			} else {
				// Load default bitmap
				createDefaultBackroundHandler.sendEmptyMessageDelayed(0, 500);
			}
		}catch (Exception e){
			if (imgFilePath!=null){
				Logger.d("Signature/Draw file " + imgFilePath + " not found");
				imageExist = true;
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/*
	 * Add the button to Action Bar
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// get the resources for the icons
		AppGuiCustomization _res = AppGuiCustomization.getInstance();
		// Add the erase button
		mnuClear = menu.add(Menu.NONE, 1, 1, R.string.clear).setIcon(_res.getMenuIconSignatureErase());
		// Ids 1 and 6 are matched in onOptionsItemSelected through these fields.
		mnuClear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Hide the clear on draw activity
		if (mType == TYPE_DRAW)
			mnuClear.setVisible(false);
		// Add the save button
		mnuSave = menu.add(Menu.NONE, 6, 6, R.string.save).setIcon(_res.getMenuIconSave());
		mnuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Return super method
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save the image
		if (item.getItemId() == mnuSave.getItemId()){
			save();
			// Clear the signature
		} else if (item.getItemId() == mnuClear.getItemId()){
			clear(mType == TYPE_SIGNATURE);
			// Home button
		} else if (item.getItemId() == android.R.id.home) {
			// Finishing without setResult gives the caller RESULT_CANCELED.
			finish(); 
		}		
		return true;
	}	
	/*
	 * Handlers for colour and size
	 */
	private void setColor(int newColor){
		freeHandDrawView.setPenColor(newColor);
		if (selectedColor != null)
			selectedColor.setBackgroundColor(newColor);
	}
	private void setStrokeSize(int newStrokeSize){
		freeHandDrawView.setStrokeWidth(newStrokeSize);
		penSize.setText(String.valueOf(newStrokeSize));
	}
	/**
	 * Clear the image/zoom/move/etc
	 */
	private void clear(boolean setDefaultBackground){
		try{
			freeHandDrawView.clear();
			hasPrevoiusImage = false;
			if (setDefaultBackground)
				freeHandDrawView.setImage(ImageSource.bitmap(createDefaultBitmap()));
		}catch (Exception e){
			Logger.e(e);
		}
	}
	/**
	 * Create the default background image
	 */
	private Bitmap createDefaultBitmap() {
		Bitmap res = null;
		try{
			// On failure, e.g. width or height 0 before layout, null is returned.
			res =  Bitmap.createBitmap(freeHandDrawView.getWidth(), freeHandDrawView.getHeight(), Bitmap.Config.ARGB_8888);
			res.eraseColor(0xFFFFFFFF);
		}catch (Exception ex){
		}
		return res;
	}
	/**
	 * Change the mode between "write" and "zoom&move"
	 */
	private void changeZoomMove(){
		// Change the state
		mMoveZoomEnabled = !mMoveZoomEnabled; 
		// Set the change
		if (mMoveZoomEnabled){
			btnTbMoveSizeDraw.setBackground(getResources().getDrawable(R.drawable.ab_fhd_draw)); 
			freeHandDrawView.setDrawingEnabled(false);
			freeHandDrawView.setZoomEnabled(true);
			txtState.setText(R.string.fhdStateMoveZoom);
		}else{
			btnTbMoveSizeDraw.setBackground(getResources().getDrawable(R.drawable.ab_fhd_move_zoom));
			freeHandDrawView.setDrawingEnabled(true);
			freeHandDrawView.setZoomEnabled(false);
			txtState.setText(R.string.fhdStateDraw);
		}
	}
	/**
	 * Load picture
	 */
	private void pickAPicture(){
		// Load Picture
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto , RESULT_PICK_IMAGE);
	}
	/**
	 * Check that all is ok
	 */
	private void save(){
		if (mType == TYPE_SIGNATURE){
			// check if is blanck
			if (freeHandDrawView.isBlanck()){
				// A blank signature still returns RESULT_OK, with an empty path instead of a file.
				finish("");
			}else{
				// Save the file
				resultImage();
			}
		}else{
			// Save the file
			resultImage();
		}
	}
	/**
	 * Ask for exit to parent
	 */
	private void resultImage(){
		ProgressDialog.showWaitingDialogMessage(this);
		// Handler background
		MdcHandler createDefaultBackroundHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				String filePath 			= "";
				boolean createImage 		= true;
				// Check image create
				if (mType == TYPE_SIGNATURE) {
					// For the signature I should to check that exist previous image or
					// a custom image to prevent if the image is not modified
					// this check with be done only in Signature mode, 
					// on Draw mode all is allowed
					if (hasPrevoiusImage){
						// Signature mode only reaches here after hasPrevoiusImage was set, which
						// the shown code only does in draw mode.
						createImage = true;
					}else{
						createImage = freeHandDrawView.isDrawed();
					}
				}
				// Check for image save
				if (createImage ){
					// Create the new file
					filePath = new java.io.File(getFilesDir(), prefix + (mType == TYPE_SIGNATURE? "-sign.jpg" : "-draw.jpg")).getPath();
					// Save the bitmap
					filePath = saveBitmap(freeHandDrawView.getBitmap(), filePath);
					// saveBitmap returns "" on any failure, which is treated as no image.
					createImage = filePath.length()>0;
				}
				// The toast is shown and the activity stays open, so the user can retry.
				if (!createImage){
					if (mType == TYPE_SIGNATURE) {
						showToast(getString(R.string.msgInvalidSignature));
					}else
						showToast(getString(R.string.msgInvalidDraw));
				}else{
					finish(filePath);
				}
				// Clear the progress message
				ProgressDialog.dismissWaitingDialog();
			}
		};
		// Save the image after the progress dialog is shown
		createDefaultBackroundHandler.sendEmptyMessageDelayed(0, 500);
	}
	/**
	 * Finish
	 * @param filePath
	 */
	private void finish(String filePath){
		Intent returnIntent = new Intent();
		returnIntent.putExtra(KEY_EXTRA_IMAGE_PATH , filePath);
		setResult(RESULT_OK, returnIntent);        
		finish();
	}
	/**
	 * Save the bitmap to a file
	 */
	private String saveBitmap(Bitmap bmp, String filePath) {
		Bitmap backgroundBmp = null;
		FileOutputStream outStream = null;

		try {
			// create a bitmap with the background colour
			backgroundBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			// JPEG keeps no alpha, so transparent pixels are painted onto white first; otherwise
			// they would not come out white.
			Canvas canvas = new Canvas(backgroundBmp);

			// fill the background
			canvas.drawColor(Color.WHITE);
			// draw the original bitmap on the background
			canvas.drawBitmap(bmp, 0, 0, null);

			// Save the bitmap
			outStream = new FileOutputStream(filePath);
			// Quality 80 of 100.
			backgroundBmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			outStream.flush();
			outStream.close();
		} catch(Exception e) {
			filePath = "";
			e.printStackTrace();
			if (outStream != null) {
				try { outStream.close(); } catch (Exception ex) { }
			}
			return filePath;
		}
		try {
			// free the resources
			backgroundBmp.recycle();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}
	/**
	 * Get the path from the "Data" object
	 */
	private String getPath(Uri uri) {
		if (uri == null)
			return null;

		// The DATA column holds a file path that BitmapFactory.decodeFile can read.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {      
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		}
		// Used when the resolver returns no cursor.
		return uri.getPath();      
	}
	/**
	 *  getting attached intent data
	 */
	@Override
	protected void onActivityResultEvent(int requestCode, int resultCode, Intent intent) {
		// Picture has been loaded
		if (requestCode == RESULT_PICK_IMAGE) {
			if((resultCode == RESULT_OK) && (intent != null)){
				// Get the file
				String _path = getPath(intent.getData());
				if (_path != null){
					// Strokes are cleared first so they are not kept over the newly loaded
					// picture.
					freeHandDrawView.clear();
					// decodeFile returns null for an unreadable file, and that null is passed on
					// as given.
					freeHandDrawView.setImage(ImageSource.bitmap(BitmapFactory.decodeFile(_path)));
				}else
					showToast(getString(R.string.msgLoadPictureError));
			}
		}
	}
	/*
	 * Enable the "Back Button"
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishing without a result gives the caller RESULT_CANCELED; the key is still passed
			// to super.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void colorChanged(int color) {
		setColor(color);
	}
	@Override
	public void onSlideChanged(int value) {
		setStrokeSize(value);
	}
	/**
	 * Disable auto sync
	 */
	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
