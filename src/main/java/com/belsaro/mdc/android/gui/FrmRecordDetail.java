/*
 * Shows one record's fields as a list of label/value rows, opened with a TabGenDef and a TabGen
 * passed as intent extras. onCreate reads both extras and looks up the record's DETAIL media
 * segment. It then builds the rows, which must happen after inflater, tgDef and tg are set, and
 * finally starts the media gallery. Link buttons on the rows carry a ViewTag, and onClick uses it
 * to pick a dialer, maps, mail, web, PDF or download action. vTgLabels and vTgData are filled
 * while building the rows and are read by printDetails, which prints through BtPrintManager. The
 * BtPrintListener callbacks re-enable the print button or show error dialogs on the UI thread.
 */
package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartPalette;
import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.ChartView;
import com.artfulbits.aiCharts.Types.ChartTypes;
import com.belsaro.android.lib.gui.widget.video.FullVideoView;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintListener;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintManager;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialogListener;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.helper.RecordDetailMediaGallery;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.io.File;
import java.util.Vector;

public class FrmRecordDetail extends FrmModel implements android.view.View.OnClickListener, BtPrintListener {

	/**
	 * Attached to each link button with setTag, so onClick can recover the record, the 1-based
	 * field index and which action to run. The type values match the link codes tested in
	 * addDetailsData: 1 to 5 and 8, plus 6 for web links that are attachments.
	 */
	private static class ViewTag {
		static final int TYPE_NAVIGATE = 1;
		static final int TYPE_MAPS = 2;
		static final int TYPE_PHONE = 3;
		static final int TYPE_EMAIL = 4;
		static final int TYPE_WEB = 5;
		static final int TYPE_WEB_WITH_ATTACHMENT = 6;
		static final int TYPE_SECURE_FILE_ATTACHMENT = 8;
		private TabGen tg = null;
		private int filedIdx = 0;
		private int type = 0;
		ViewTag(TabGen tg,int fieldIdx, int type) {
			this.tg = tg;
			this.filedIdx = fieldIdx;
			this.type = type;
		}
		TabGen getTg() {
			return tg;
		}
		int getFieldIdx() {
			return filedIdx;
		}
		int getType() {
			return type;
		}
	}

	private LayoutInflater inflater = null;

	private ViewFlipper viewFlip = null;

	private LinearLayout detailContainer = null;
	private LinearLayout chartContainer = null;

	private FrameLayout mainImgLayout = null;
	private LinearLayout thumbContainerLayout = null;

	private ImageButton btnZoom = null;
	private ImageButton btnPrintDetail = null;

	private ProgressBar progressBar  = null;
	private ImageView detailImage = null;
	private FrameLayout detailVideoContainer = null;
	private FullVideoView detailVideo = null;

	private TabGenDef tgDef = null;
	private TabGen tg = null;
	private TabGenSegment tgS1DetailImages = null;

	public static final String KEY_EXTRA_TABGENDEF = "tabgendef";
	public static final String KEY_EXTRA_TABGEN = "tabgen";

	//Constant: request code for recall form
	public final static int REQUEST_CODE_SHOW_RECORD_DETAIL = 657;

	/**
	 * Weight the layout XML gives the media area, read once in onCreate before any zoom toggle.
	 * onDetailImageZoomClick compares the current weight with this value to decide which way to
	 * toggle.
	 */
	private float mainImgLayoutDefWeight = 0;

	//Manages every kind of TABTYPE_DETAIL media type (place holder image/video and record assigned media images/videos)
	private RecordDetailMediaGallery rdm = null;

	/**
	 * Parallel lists, one entry per scanned field, filled by addDetailsData and passed unchanged
	 * to the printer. Index i holds field i+1.
	 */
	private Vector<String> vTgLabels = null;
	private Vector<String> vTgData = null;

	private MenuItem mnuSwitchChart = null;

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frm_record_detail);

		// Activity title
		setTitle(R.string.lblDetail);

		// Use app icon as [back] button
		try {
			// Any exception here, such as a missing action bar, is ignored so the form still opens
			// without the up arrow.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}

		Bundle aBundle = getIntent().getExtras();

		vTgLabels = new Vector<String>();
		vTgData = new Vector<String>();

		//Obtain TAB_DEFINITION
		// ************************************************************
		try {
			// A failure in any of these three steps is only logged, and the code below goes on
			// with whatever was set. A missing media segment is allowed, because showDetailImages
			// checks for null.
			tgDef = (TabGenDef) aBundle.get(KEY_EXTRA_TABGENDEF);
			tg = (TabGen) aBundle.get(KEY_EXTRA_TABGEN);
			tgS1DetailImages = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().getRecord(tg.getTabName(), tg.getKey(),TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
		} catch (Exception e) {
			Logger.e(e);
		}

		// Get Activity title
		if (!tgDef.getTabDetailDescription().isEmpty()) {
			setTitle(tgDef.getTabDetailDescription());
		}

		//Private members
		// *****************************************************************
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewFlip = (ViewFlipper)findViewById(R.id.mainViewFlipper);
		detailContainer = (LinearLayout)findViewById(R.id.detailLinearContainer);
		chartContainer = (LinearLayout)findViewById(R.id.chartLinearContainer);

		//Detail image layout
		mainImgLayout = (FrameLayout)findViewById(R.id.mainImgLayout);
		// Hidden until showDetailImages finds media for this record.
		mainImgLayout.setVisibility(View.GONE);
		mainImgLayoutDefWeight = ((LinearLayout.LayoutParams) mainImgLayout.getLayoutParams()).weight;
		thumbContainerLayout = (LinearLayout)findViewById(R.id.thumbContainer);
		// Clears any views the layout declares inside the thumbnail strip, so the gallery starts
		// from an empty container.
		thumbContainerLayout.removeAllViews();
		btnZoom = (ImageButton)findViewById(R.id.btnZoom);
		btnZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDetailImageZoomClick(v);
			}
		});
		detailImage = (ImageView)findViewById(R.id.detailPinchImage);
		detailVideoContainer = (FrameLayout)findViewById(R.id.detailVideoContainer);
		detailVideo = (FullVideoView)findViewById(R.id.detailVideo);
		// The true argument makes the controller show fast-forward and rewind buttons.
		detailVideo.setMediaController(new MediaController(this, true));

		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		btnPrintDetail = (ImageButton)findViewById(R.id.btnPrintDetail);
		btnPrintDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printDetails();
			}
		});

		// INVISIBLE rather than GONE, so the button keeps its space. It is hidden when no printer
		// id is configured or the definition has no print title.
		if( 				
			AppParams.getInstance().getStringValue("printerid").length() <= 0 || 
			tgDef.getPrintTitle().length() <= 0
		) {
			btnPrintDetail.setVisibility(View.INVISIBLE);
		}

		// The returned "all numeric" flag is not used here. This call also fills vTgLabels and
		// vTgData, which printDetails reads later.
		addDetailsData();

		//Load and show media image/video for current record
		showDetailImages();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem curItem) {

		// mnuSwitchChart is only matched when it is non-null. A checked item flips back to the
		// previous page of viewFlip and an unchecked one flips forward. Every item reports true,
		// so it counts as handled.
		if( mnuSwitchChart!=null && curItem.getItemId()== mnuSwitchChart.getItemId()) {
			if (curItem.isChecked())
				viewFlip.showPrevious();
			else
				viewFlip.showNext();
		}else {
			// The home item is the action-bar up arrow enabled in onCreate, and it closes the
			// form.
			if( curItem.getItemId() == android.R.id.home )
				backActionPerformed();
		}

		return true;
	}

	private void showDetailImages() {
		// The gallery is built only when the DETAIL segment exists and names at least one image.
		// Otherwise mainImgLayout stays GONE.
		if( tgS1DetailImages!=null && tgS1DetailImages.getImageNameForDetail().length() > 0 ) {
			//Enable the main image layout
			mainImgLayout.setVisibility(View.VISIBLE);
			rdm = new RecordDetailMediaGallery(this, thumbContainerLayout, progressBar, detailImage, detailVideoContainer, detailVideo, tgS1DetailImages);
			rdm.populateGallery();
		}
	}

	/**
	 * Trims the label, drops a leading symbol character and trims again. For example, " ★ Price "
	 * becomes "Price", while "Price" comes back unchanged.
	 */
	private String getLabelText(String labelText) {
		String ret = StringUtils.trim(labelText);
		if(isFirstCharSymbol(ret)) {
			ret = StringUtils.trim(ret.substring(1));
		}
		return ret;
	}

	/**
	 * A label counts as starting with a symbol when its first character code is above 255, which
	 * is outside Latin-1. 'é' (233) is not a symbol, while '★' (9733) is. An empty string gives
	 * false.
	 */
	private boolean isFirstCharSymbol(String labelText) {
		String ret = StringUtils.trim(labelText);
		if(ret.length() > 0) 
			return ((int)ret.substring(0, 1).charAt(0) > 255);
		return false;
	}

	/**
	 * Builds one row per field from 1 up to 20 and stops at the first field whose label is empty.
	 * It returns true only when at least two rows were shown and every value from field 2 onward
	 * is numeric.
	 */
	private boolean addDetailsData() {

		int rowCounter = 0;
		boolean allNumericValued = true;
		String labelTxt = "";
		String labelVal = "";

		vTgLabels.clear();
		vTgData.clear();

		for( int field = 1; field <= 20; field++ ) {

			// A row is inflated for every field scanned, including the one that ends the loop,
			// which is then never added.
			View view = inflater.inflate(R.layout.row_record_detail,null);
			// Get the description (label) and value from the field indicated.
			labelTxt = StringUtils.trim(tgDef.getDescIdxField(field));
			labelVal = StringUtils.trim(tg.getVal(field));

			Drawable drawableTxt = null;

			//we check the kind of the label: if it is text based or a char based chart symbol
			if(isFirstCharSymbol(labelTxt)) {

				//we get the icon as drawable, using the first char of label (the preferred color is determined by application accent color (from preferences or global palette)
				drawableTxt = GuiUtils.getFirstCharAsDrawable(this, labelTxt, (int) getResources().getDimension(R.dimen.lookup_row_button), AppGuiCustomization.getInstance().getAccentColor());
				if( drawableTxt != null ) {
					ImageView itemImage = (ImageView)view.findViewById(R.id.itemImage);
					itemImage.setImageDrawable(drawableTxt);
					itemImage.setVisibility(View.VISIBLE);
				}
				//we use the labeltext without the first char
				labelTxt = getLabelText(labelTxt);
			}

			// Added before the empty-label check, so when the loop ends early, the ending field's
			// empty label and its value are appended too.
			vTgLabels.add(labelTxt);
			vTgData.add(labelVal);

			if( labelTxt.length()>0 ) {
				rowCounter++;

				LinearLayout rowMainLayout = (LinearLayout)view.findViewById(R.id.rowMainLayout);
				TextView itemDesc = (TextView) view.findViewById(R.id.itemDesc);
				itemDesc.setText(labelTxt);
				TextView itemValue = (TextView) view.findViewById(R.id.itemValue);
				// The value is rendered as HTML, so tags in the stored value become formatting,
				// while the log gets the raw string.
				itemValue.setText(Html.fromHtml(labelVal), TextView.BufferType.SPANNABLE );
				Logger.d("DETAIL TEXT: " + labelVal);

				// rowCounter counts only shown rows, so the 2nd, 4th and later rows get the light
				// grey background.
				if ((rowCounter % 2) == 0)
					rowMainLayout.setBackgroundColor(0xFFF2F2F2);

				// All the link checks below share one button. When a field matches several of
				// codes 1 to 4, the last match sets the icon and tag. Code 5, when present,
				// overrides them all, and code 8 is considered only when code 5 is absent.
				if( tg.isHiperLink(field) ) {
					ImageButton iButton = (ImageButton)view.findViewById(R.id.itemButtonHiperlink);
					iButton.setVisibility(View.VISIBLE);
					if( tg.containsHiperlink(field, 1) ) {
						iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_grey ));
						iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_NAVIGATE));
						iButton.setOnClickListener(this);
					}
					if( tg.containsHiperlink(field, 2) ) {
						iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_google_maps_grey ));
						iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_MAPS));
						iButton.setOnClickListener(this);
					}
					if( tg.containsHiperlink(field, 3) ) {
						iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_phone_grey));
						iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_PHONE));
						iButton.setOnClickListener(this);
					}
					if( tg.containsHiperlink(field, 4) ) {
						iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_email_grey));
						iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_EMAIL));
						iButton.setOnClickListener(this);
					}
					if( tg.containsHiperlink(field, 5) ) {
						//For remote URL the value is in the form "link[description]": the text between the brackets is shown as label text
						String description = labelVal;
						int startLink = description.indexOf('[');
						int endLink   = description.indexOf(']');
						if( startLink >= 0 && endLink > startLink )
							description = description.substring(startLink +1, endLink);
						itemValue.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE );
						int iconType = tg.getWebHiperlinkAttachmentType(field);
						// Code 100 is a plain web link. Any other code is treated as an
						// attachment. Codes 110 to 140 pick a file icon, and other codes keep the
						// button's current icon.
						if( iconType == 100 ) {
							iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_link_grey));
							iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_WEB));
							iButton.setOnClickListener(this);
						}else {
							iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_WEB_WITH_ATTACHMENT));
							iButton.setOnClickListener(this);
							switch (iconType) {
								case 110 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_pdf_grey));
									break;
								case 120 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_word_grey));
									break;
								case 130 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_excel_grey));
									break;
								case 140 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_powerpoint_grey));
									break;
							}
						}
					}else if( tg.containsHiperlink(field, 8) ) {

						String description = labelVal;
						int startLink = description.indexOf('[');
						int endLink   = description.indexOf(']');
						if( startLink >= 0 && endLink > startLink )
							description = description.substring(startLink +1, endLink);
						itemValue.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE );

						// Secure files always get the attachment tag. Codes 1100 and 1300 show the
						// PDF icon and 1200 the document icon, and any other code keeps the
						// current icon.
						iButton.setTag(new ViewTag(tg,field,ViewTag.TYPE_SECURE_FILE_ATTACHMENT));
						iButton.setOnClickListener(this);
						int iconType = tg.getSecureFileHiperlinkAttachmentType(field);
						switch(iconType) {
							case 1100 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_pdf_grey));
								break;
							case 1200 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_document_grey));
								break;
							case 1300 :iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_pdf_grey));
								break;
						}					
					}
				}    
			}else
				break; //break the 1..20 loop

			//analyze if the field is numeric
			if( field > 1 && !StringUtils.isNumber(labelVal) )
				allNumericValued = false;

			detailContainer.addView(view);
		}

		// With a single row, the result is false even if its value is numeric.
		if( rowCounter > 1 )
			return allNumericValued;
		else
			return false;
	}

	/**
	 * Builds a pie chart from the same fields as the detail rows and stops at the first empty
	 * label. Field 1's value becomes the chart caption. Each later field becomes a point at x =
	 * field index, with its value parsed to a double and the label "label value". Symbol labels
	 * are not stripped here.
	 */
	private void addPieChart() {
		ChartView chart = new ChartView(this);
		chart.setPalette(ChartPalette.OpenOffice);

		ChartArea mainArea = chart.addArea();
		ChartSeries series = new ChartSeries("", ChartTypes.Pie);

		for (int field = 1; field <= 20; field++) {
			// Get the description (label) and value from the field indicated.
			String labelTxt = StringUtils.trim(tgDef.getDescIdxField(field));
			String val = StringUtils.trim(tg.getVal(field));

			// Stop at the first empty label description
			if (labelTxt.length() <= 0) {
				break;
			}

			// If this is the first row (header), then set chart textview with the value.
			if (field <= 1) {
				TextView chartText = (TextView)findViewById(R.id.itemChartText);
				chartText.setText(val);
			} else {
				if( labelTxt.length()>0 ) {
					ChartPoint point2 = new ChartPoint(field, NumberUtils.convertStringToDouble(val));
					point2.setLabel(labelTxt + " " + val);   	
					series.getPoints().add(point2);   	
				}
			}
		}

		// Add series to the chart
		series.setShowLabel(true);
		chart.getSeries().add(series);
		series.setArea(mainArea.getName());
		chartContainer.addView(chart);
	}

	private void backActionPerformed() {
		finish();
	}

	private void onDetailImageZoomClick(View v) {

		// mainImgLayoutDefWeight was copied from these same layout params, so the exact float
		// comparison matches until the first toggle changes the weight.
		float actualWeight =((LinearLayout.LayoutParams) mainImgLayout.getLayoutParams()).weight;

		LinearLayout.LayoutParams newLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// At the default weight, the area gets weight 0 and the exit icon; otherwise the default
		// weight and the fullscreen icon come back. Both cases replace the params with new
		// MATCH_PARENT ones.
		if( actualWeight == mainImgLayoutDefWeight ) {
			//We increase the size of layout
			newLayoutParam.weight = 0;
			btnZoom.setImageResource(R.drawable.ic_fullscreen_exit);
		}else {
			newLayoutParam.weight = mainImgLayoutDefWeight;
			btnZoom.setImageResource(R.drawable.ic_fullscreen);
		}
		mainImgLayout.setLayoutParams(newLayoutParam);
	}	

	/**
	 * Sends the current record to the configured Bluetooth printer, as a single-element list with
	 * a count of 1. The button stays disabled until onEndBtPrint runs. The listener is set before
	 * print is called, so every callback from this job reaches this form.
	 */
	private void printDetails() {

		// Disable the print button until printing ends
		btnPrintDetail.setEnabled(false);
		// Show start print toast 
		showToast( getString(R.string.msgBTStartPrint) );
		// Create record array with current record
		Vector<TabGen> records = new Vector<TabGen>();
		records.add(tg);
		// Get the manager and call the print method
		BtPrintManager printManager = BtPrintManager.getInstance();
		printManager.setBtPrintListener(this);
		printManager.print(
			AppParams.getInstance().getIntValue("printertype"),
			AppParams.getInstance().getStringValue("printerid"),
			tgDef.getPrintTitle(),
			tgDef.getPrintSubTitle(),
			vTgLabels,
			vTgData,
			records,
			1
		);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the up arrow and closes the form, and the key is consumed.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK	:{
				backActionPerformed();
			}return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// Repeated taps within PreventDblClick's window for this key are dropped, so one tap
		// cannot open two intents or downloads.
		if( !PreventDblClick.canClick("FrmRecordDetail.onClick") )
			return;

		// Only the link buttons built in addDetailsData use this listener, and each carries a
		// ViewTag. The zoom and print buttons have their own listeners.
		if(v instanceof ImageButton) {

			ImageButton ib = (ImageButton)v;

			ViewTag vt = (ViewTag)ib.getTag();

			// Shadows the field, but each tag was built with the form's own record.
			TabGen tg =vt.getTg();
			int fieldIdx = vt.getFieldIdx();
			int type = vt.getType();

			if(type == ViewTag.TYPE_NAVIGATE) {
				navigate(tg.getTgAddressFromValue(tg.getCompleteVal(fieldIdx)));
			}else if(type == ViewTag.TYPE_MAPS ) {
				maps(tg.getTgAddressFromValue(tg.getCompleteVal(fieldIdx)));
			}else if(type == ViewTag.TYPE_PHONE) {
				phonecall(tg.getVal(fieldIdx));
			}else if(type == ViewTag.TYPE_EMAIL) {
				mailTo(tg.getVal(fieldIdx));
			}else if(type == ViewTag.TYPE_WEB) {
				// The target is the text before '['. For example, "a.pdf[Manual]" gives "a.pdf",
				// and a value with no '[' is used whole.
				String localUrl = tg.getVal(fieldIdx);
				web(
					localUrl.indexOf('[') >= 0 ? localUrl.substring(0, localUrl.indexOf('[')) : localUrl ,
					false
				);
			}else if(type == ViewTag.TYPE_WEB_WITH_ATTACHMENT) {
				String localUrl = tg.getVal(fieldIdx);
				web(
					localUrl.indexOf('[') >= 0 ? localUrl.substring(0, localUrl.indexOf('[')) : localUrl ,
					true
				);
			}else if(type == ViewTag.TYPE_SECURE_FILE_ATTACHMENT) {
				String localUrl = tg.getVal(fieldIdx);
				secureFile(
					localUrl.indexOf('[') >= 0 ? localUrl.substring(0, localUrl.indexOf('[')) : localUrl
				);
			}
		}
	}

	private void phonecall(String s) {
		try {
			// Adds the "tel:" scheme only when it is missing, so "555123" becomes "tel:555123".
			// ACTION_DIAL opens the dialer without placing the call.
			s = s.startsWith("tel:") ? s : "tel:" + s;
			launchExternalCall(s);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void maps(TabGen.TabGenAddress tgA) {
		try {
			double latitude = tgA.getLatitude();
			double longitude = tgA.getLongitude();
			String a = StringUtils.trim(tgA.getAddress());
			String url = "";
			// Coordinates are used only when both are non-zero. For example, 45.1 and 9.2 give
			// "geo:45.1,9.2?q=45.1,9.2". Otherwise the encoded address is used as the query. With
			// neither available, the empty URL is still launched, and any exception is logged.
			if (latitude != 0 && longitude != 0) {
				url = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
			} else {
				if (a.length() > 0)
					url = "geo:0,0?q=" + Uri.encode(a);
			}
			launchExternalView(url);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void navigate(TabGen.TabGenAddress tgA) {
		try {
			double latitude = tgA.getLatitude();
			double longitude = tgA.getLongitude();
			String a = StringUtils.trim(tgA.getAddress());
			String url = "";
			// Same choice as in maps: a non-zero pair gives "google.navigation:q=45.1,9.2",
			// otherwise the encoded address is used.
			if (latitude != 0 && longitude != 0) {
				url = "google.navigation:q=" + latitude + "," + longitude;
			} else {
				if (a.length() > 0)
					url = "google.navigation:q=" + Uri.encode(a);
			}
			launchExternalView(url);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void mailTo(String s) {
		try {
			launchExternalMail(s);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void web(String localUrl, boolean urlIsAnAttachment) {
		try {
			showOrlaunchExternalDocViewer(localUrl, urlIsAnAttachment);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Starts the download and then opens the viewer at once with the same path, instead of waiting
	 * for a callback. onFileDownloadCompleted does nothing here. Errors only show a toast, if an
	 * older copy exists, or a dialog.
	 */
	private void secureFile(String thisFile) {
		FileDownloadDialog fdd = new FileDownloadDialog(FrmRecordDetail.this, thisFile, false);
		fdd.setFileDownloadDialogListener( new FileDownloadDialogListener() {
			@Override
			public void onFileDownloadError(String sURL, File file) {
				// Check if the file already exists;
				if( file.exists() ) {
					showToast(getString(R.string.msgUnableVerifyMoreRecentDoc));
				}else {
					showDialog(getString(R.string.msgUnableDownloadDoc), getString(R.string.ok)); 
				}
			}
			@Override
			public void onFileDownloadCreateFolderError(File file) {
				Logger.d("Downlaod onFileDownloadCreateFolderError");
			}
			@Override
			public void onFileDownloadCompleted(File file) {
			}
			@Override
			public void onFileDownloadAbort() {
			}
			@Override
			public boolean onFileDownloadAlreadyExist(File oldFile) {
				return false;
			}
		});
		fdd.startDownload(false);
		try {
			showSecureFileInViewer(thisFile);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void launchExternalView(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK makes the external app start in its own task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void launchExternalCall(String url) {
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void launchExternalMail(String mailText) {
		// Hands the address to any app that accepts ACTION_SEND, with no chooser title.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailText });
		startActivity(i);
	}

	private void showOrlaunchExternalDocViewer(String localUrl, boolean urlIsAnAttachment) {

		try {
			// Attachments ending in ".pdf" (any case) open in FrmPdfView. Other attachments go
			// through showFileWithExternalViewer, and non-attachment links open in FrmWebView.
			if( urlIsAnAttachment ) {
				// Load urls ending with .pdf into the pdf viewer, otherwise use external viewer 
				if( localUrl.toLowerCase().endsWith(".pdf") ) {
					Bundle param = new Bundle();
					param.putSerializable("pdffilepath", localUrl);
					showForm(FrmPdfView.class, 0, param, true, false);
				}else {
					showFileWithExternalViewer(localUrl);
				}
			}else {
				Bundle param = new Bundle();
				param.putSerializable("url", localUrl);
				showForm(FrmWebView.class, 0, param, true, false);
			}
		} catch (Exception e) {
			Logger.e(e);
		}

	}

	private void showSecureFileInViewer(String filePath) {
		try {
			// Load files ending with .pdf into the pdf viewer, otherwise use external viewer
			if( filePath.toLowerCase().endsWith(".pdf") ) {
				Bundle param = new Bundle();
				param.putSerializable("pdffilepath", filePath);
				showForm(FrmPdfView.class, 0, param, true, false);
			}else {
				showFileWithExternalViewer(filePath);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * The MIME type comes from the lower-cased extension and may be null for unknown extensions.
	 * The chooser starts only if the base intent resolves to some activity; otherwise nothing
	 * happens. NO_HISTORY keeps the viewer out of the back stack.
	 */
	private void showChooser(File file) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

		// Get resources
		String	title = getResources().getString(R.string.openWithMenu);

		// Get file extension
		String extension = FileNameUtils.getExtension(file.getAbsolutePath()).toLowerCase();
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		// Create intent
		intent.setDataAndType(Uri.fromFile(file), mimetype);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent chooserIntent = Intent.createChooser(intent, title);

		// Verify the intent will resolve to at least one activity.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(chooserIntent);
		}
	}

	private void showFileWithExternalViewer(String filePath) {

		FileDownloadDialog fdd = new FileDownloadDialog(FrmRecordDetail.this, filePath, false);
		fdd.setFileDownloadDialogListener( new FileDownloadDialogListener() {
			@Override
			public void onFileDownloadError(String sURL, File file) {
				// Check if the file already exists; in this case use the last version, otherwise the document is not available
				if( file.exists() ) {
					showToast(getString(R.string.msgUnableVerifyMoreRecentDoc));
					showChooser(file);
				}else {
					showDialog(getString(R.string.msgUnableDownloadDoc), getString(R.string.ok)); 
				}
			}
			@Override
			public void onFileDownloadCreateFolderError(File file) {
				Logger.d("Downlaod onFileDownloadCreateFolderError");
			}
			@Override
			public void onFileDownloadCompleted(File file) {
				showChooser(file);
			}
			@Override
			public void onFileDownloadAbort() {
			}
			@Override
			public boolean onFileDownloadAlreadyExist(File oldFile) {
				return false;
			}
		});
		// Paths starting with "http", which includes https, are downloaded first. The chooser then
		// opens on completion, or on error when an earlier local copy exists. Any other path is
		// opened directly as a local file.
		if( filePath.startsWith("http") )
			fdd.startDownload(false);
		else
			showChooser(new File(filePath));

	}

	private void showBtMessage(final String msg) {

		// Posts to the UI thread, so these print callbacks can show the dialog from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(msg, getString(R.string.ok));
			}
		});

	}

	@Override
	public void onStartBtPrint() {
	}

	@Override
	public void onEndBtPrint(int resultCode) {
		// The button is re-enabled whatever the result code, so a failed job still allows another
		// attempt.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Re-enable print button
				btnPrintDetail.setEnabled(true);
			}
		});
	}

	@Override
	public void onErrorBtUnsupported() {
		showBtMessage(getString(R.string.msgBTUnsupported)); 
	}

	@Override
	public void onErrorBtIsOff() {
		showBtMessage(getString(R.string.msgBTOff));
	}

	@Override
	public void onErrorBtPrinterNotFound(String printerName) {
		// The printer name replaces the "%s" placeholder in the localized message.
		String msg = StringUtils.replace( getString(R.string.msgBTPrinterNotFound), "%s", printerName );
		showBtMessage(msg);
	}

}
