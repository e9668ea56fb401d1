/*
 * Presents a lookup question as either a list of selectable records or a Google map of records
 * from a lookup table, and keeps the chosen record keys as the answer. The constructor fixes the
 * mode and whether a search bar is shown. onAddComponents builds the views and calls refresh,
 * which loads the stored answer or the defaults into mListOfAnswerTgKey, then calls addRecord to
 * query the table into mVData and hand off to addRecordList or addRecordMap. Row clicks, marker
 * clicks and script callbacks all change that key list, and the script engine is told of each
 * click. In map mode, fillMap clears the map and runs a FillMapThread to add markers, and a
 * running thread is stopped before a new fill starts.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.location.LocationTracker;
import com.belsaro.android.lib.location.TrackerSettings;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode.KeyboardBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.OnLookupButtonListener;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.specs.QLookupListButton;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class is itself the map's click, marker, info window and camera idle listener, so onMapReady
 * and onLocationFound can register this instance. In list mode, the View.OnClickListener part
 * handles the search, barcode and KDC buttons as well as every radio button and check box row.
 */
public class PanelQuestionAnswerLookupClosedSearch extends PanelQuestion implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener {

	/**
	 * getMarkerIcon uses the custom marker drawable only when the bitmap is taller than this many
	 * pixels; otherwise it falls back to the coloured default marker.
	 */
	private static final int DUMMY_CUSTOM_MARKER_SIZE = 10;
	/**
	 * Applies only when FillMapThread has no centre position, for example after location
	 * permission is denied: records are counted in order and only the first 50 get a marker. With
	 * a centre, the distance limit is used instead.
	 */
	private static final int MAX_MARKER_ON_MAP = 50;

	private LinearLayout panelContentSearchBar = null;
	private LinearLayout panelContentSearchResultList = null;
	private LinearLayout panelContentSearchResultMaps = null;
	private LinearLayout listLayoutResult = null;
	private ImageButton btnSearch = null;
	private ImageButton btnSearchBarcode = null;
	private ImageButton btnSearchKdc = null;
	private EditText txtSearch = null;
	private RadioButton lastCheckedRadioButton = null;

	private GoogleMap mMapView = null;
	private LinearLayout llSelectedRecord = null;
	private TextView txtSelectedRecord = null;
	private TextView txtInfo = null;
	private EditText txtAddress = null;
	private ImageView btnSearchAddress = null;	
	/**
	 * Ordered keys of the selected records, which are the answer of the question. addTgToAnswer
	 * keeps keys unique, and getLastSelectedTg treats the last element as the most recent
	 * selection.
	 */
	private Vector<String> mListOfAnswerTgKey = null;
	/**
	 * Row views built by addRecordList, each tagged with a ViewTag so getRowPanel can find the row
	 * for a record key.
	 */
	private Vector<LinearLayout> vOfRowPanel = null;
	/**
	 * Selectable buttons of the current list, in row order: CheckBox for types 125 and 121,
	 * RadioButton for types 12 and 126. The list is cleared by every rebuild and by search.
	 */
	private Vector<CompoundButton> vOfCb = null;
	/**
	 * Definition of the lookup table, read in refresh. addRecord replaces it when the results come
	 * from the alternative table, so summaries and row buttons follow the table actually shown.
	 */
	private TabGenDef mTgDef = null;

	/**
	 * Fixed at construction: true shows the map layout and never builds the list or the search
	 * bar.
	 */
	private boolean mIsMap = false;
	private Geocoder mGeoCoder = null;
	/**
	 * Stays false for read-only questions even when the caller asks for a search bar.
	 */
	private boolean mShowSearchPanel = false;
	/**
	 * Set in onAddComponents for the KDC modes and the IP integrated barcode mode; onBarcodeData
	 * ignores scanned text while it is false.
	 */
	private boolean mCanUseBarcode = false;
	/**
	 * Records currently shown. addRecord replaces the vector on each load, and FillMapThread
	 * iterates a copy, so replacing it does not disturb a running marker loop.
	 */
	private Vector<TabGen> mVData = null;
	/**
	 * Background marker loader. fillMap starts a new one, or asks the running one to stop and
	 * starts again from its stop callback.
	 */
	private FillMapThread mFillMapThread = null;
	/**
	 * Stays 0 when no positive thumbnail size is configured, in which case info window images are
	 * loaded without resizing.
	 */
	private int mThumbSizeMapsInfoWindowInPixel = 0;

	/**
	 * Green marker for the current or chosen position. placeImHereMarker replaces it, and clearMap
	 * also removes it from the map.
	 */
	private Marker mImHereMarker = null;
	

	
	// *************************************************************
	// Constructor
	// *************************************************************
	
	public PanelQuestionAnswerLookupClosedSearch(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question theQuestion, boolean showsearchbar) {
		super(frmMdcApp, inflater, theQuestion);		
		
		// Check for mode
		mIsMap = theQuestion.isSingleLookupMapsPresentation();
		
		// Check for Search Bar (search bar or auto-search)
		mShowSearchPanel = showsearchbar;
		// If the field is to be read only, never draw the search bar
		if (theQuestion.isReadOnly()) {
			mShowSearchPanel = false;
		}
		// The vectors are created here, before onAddComponents runs, because refresh and the click
		// handlers use them without null checks.
		mVData = new Vector<>();
		mListOfAnswerTgKey = new Vector<>();
		vOfRowPanel = new Vector<>();
		vOfCb = new Vector<>();
		
		//Map
		if (mIsMap) {
			// Only map mode creates the Geocoder; the address search, getAddressName and
			// getLocationFromAddressName depend on it.
			mGeoCoder = new Geocoder(mFrmMdcApp);
			// Thumb size of the info window image
			try {
				// The configured thumbnail size is converted from dip to pixels. A zero or
				// negative value, or a failed read that is only logged, leaves
				// mThumbSizeMapsInfoWindowInPixel at 0.
				int thumbSize = AppParams.getInstance().getIntValue("guicustomlookupthumbsize");
				if (thumbSize > 0) {
					mThumbSizeMapsInfoWindowInPixel = GuiUtils.dipToPixel(frmMdcApp, thumbSize);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
			// mStoreMapCamera is static, so stored camera data outlives this panel. It is keyed by
			// question idd, so each map question gets back its own position and zoom when it is
			// shown again.
			if (mStoreMapCamera == null) {
				mStoreMapCamera = new StoreMapCamera();
			}
			
		}
		
	}
	
	
	// *************************************************************
	// Inherited and overriding methods
	// *************************************************************	
	
	@Override
	public PanelQuestionComponent onAddComponents() {
		
		// Map mode inflates only the map result layout. There is no search bar in this mode, and
		// the map fragment itself is added later by addRecordMap.
		if (mIsMap) {
			panelContentSearchResultMaps = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_maps_result,null);
			llSelectedRecord = (LinearLayout) panelContentSearchResultMaps.findViewById(R.id.llSelectedRecord);
			txtSelectedRecord = (TextView) panelContentSearchResultMaps.findViewById(R.id.txtSelectedRecord);
			txtSelectedRecord.setText(mFrmMdcApp.getResources().getString(R.string.noSelected));
			// The selected-record line stays hidden until a marker is clicked or addRecordMap
			// shows a record from the existing answer.
			hideSelectedRecord();
			txtInfo = (TextView) panelContentSearchResultMaps.findViewById(R.id.txtPositionInfo);
			txtAddress = (EditText) panelContentSearchResultMaps.findViewById(R.id.txtAddress);
			btnSearchAddress = (ImageButton) panelContentSearchResultMaps.findViewById(R.id.btnSearchAddress);
			// The address button geocodes the typed text to its first match, then refills the map
			// around that point and moves the camera there.
			btnSearchAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String address = StringUtils.trim(txtAddress.getText().toString());
					// mMapView is null until onMapReady runs, so clicks before then and clicks
					// with blank text do nothing.
					if (mMapView != null && !address.isEmpty()) {
						// The selection is dropped before geocoding. A new address search
						// therefore leaves the question unanswered until a marker is clicked, even
						// when the address finds no match.
						clearTgAnswer();
						hideSelectedRecord();
						try {
							// Geocoder errors are ignored here. When there is no result, the map
							// and camera stay where they were.
							List<Address> addresses = mGeoCoder.getFromLocationName(address, 1);
							if (!addresses.isEmpty()) {
								Address add = addresses.get(0);
								LatLng latLng = new LatLng(add.getLatitude(), add.getLongitude());
								fillMap(latLng);
								setCameraPosition(latLng);
							}
						} catch (Exception e) { }
					}
				}
			});
		} else {
			

			// RESULT panel (to show the data)
			panelContentSearchResultList = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_list_result,null);
			// listLayoutResult is the container that addRecordList empties and fills with one view
			// per record, or with one horizontal container per three records in theme B.
			listLayoutResult = (LinearLayout) panelContentSearchResultList.findViewById(R.id.listLayoutResult);
					
			
			// Get the current theme
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
				// Only the STANDARD theme puts a card behind the whole list; themes A and B put a
				// card behind each row in addRecordList.
				listLayoutResult.setBackgroundResource(R.drawable.bg_card);
			}
			
			// SEARCH panel (search bar)
			if (mShowSearchPanel) {
				panelContentSearchBar = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_search_bar,null);
				txtSearch = (EditText) panelContentSearchBar.findViewById(R.id.txtSearch);
				txtSearch.requestFocus();
				// Releasing Enter runs the same search as the search button. Returning false lets
				// the EditText still handle the key itself.
				txtSearch.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ( (event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
							onClick(btnSearch);											
						}
						return false;
					}
				});
					
				// Set filters and type of keyboard (numeric or default keyboard)
				InputFilter[] editFilters = new InputFilter[] {GuiUtils.getEmojiFilter()};
				// The text keyboard is the default. A signed numeric keyboard is used only for
				// numeric lookups when a mandatory integrated scanner is not configured.
				int typeOfKeyboard = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;	
				if (mCurrentQuestion.isLookupNumberInputType() && !mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()) {
					typeOfKeyboard = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
				}						
				txtSearch.setFilters(editFilters);
				txtSearch.setInputType(typeOfKeyboard);					
				
				// Search button
				btnSearch = (ImageButton) panelContentSearchBar.findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(this);
				
				
				// Barcode CAMERA button
				btnSearchBarcode = (ImageButton) panelContentSearchBar.findViewById(R.id.btnSearchBarcode);
				btnSearchBarcode.setOnClickListener(this);
				// The camera barcode button starts hidden. Mandatory mode shows only the barcode
				// button and blocks typing; optional mode shows both buttons.
				btnSearchBarcode.setVisibility(View.GONE); // Hide by default
				if (mCurrentQuestion.isCameraBarcodeAcquireMandatory()) {
					// Only barcode button
					btnSearch.setVisibility(View.GONE);
					btnSearchBarcode.setVisibility(View.VISIBLE);
					// Typing is blocked by hiding the cursor and consuming touches, so the field
					// is filled only by the barcode capture.
					setSearchFieldEditable(false);
				} else if (mCurrentQuestion.isCameraBarcodeAcquireOptional()) {
					// Both search and barcode button
					btnSearch.setVisibility(View.VISIBLE);
					btnSearchBarcode.setVisibility(View.VISIBLE);
				}
					
				
				// Barcode KDC button
				btnSearchKdc = (ImageButton) panelContentSearchBar.findViewById(R.id.btnSearchKdc);
				btnSearchKdc.setOnClickListener(this);
				// The KDC button also starts hidden. The branches below show it for the KDC modes
				// and for the mandatory integrated scanner.
				btnSearchKdc.setVisibility(View.GONE); // Hide by default
				
				if (mCurrentQuestion.isKdcBarcodeAcquireMandatory()) {
					// Only Kdc
					btnSearch.setVisibility(View.GONE);
					btnSearchKdc.setVisibility(View.VISIBLE);
					// Enables onBarcodeData, which writes scanned text into the field and
					// searches.
					mCanUseBarcode = true;
					setSearchFieldEditable(false);
				} else if (mCurrentQuestion.isKdcBarcodeAcquireOptional()) {
					// Both search and Kdc
					btnSearch.setVisibility(View.VISIBLE);
					btnSearchKdc.setVisibility(View.VISIBLE);
					mCanUseBarcode = true;
				} else if (mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()) {
					// Mandatory Integrated barcode reader
					btnSearch.setVisibility(View.GONE);
					btnSearchKdc.setVisibility(View.VISIBLE);
					setSearchFieldEditable(false);
					// With keyboard emulation, KeyboardBarcodeManager watches txtSearch and runs
					// an auto-selecting search on each scan. With IP delivery, scans instead
					// arrive through onBarcodeData, which mCanUseBarcode enables.
					if (BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()) {
						// Force setting only if emulation keyboard is enabled
						KeyboardBarcodeManager kbkBarcode = new KeyboardBarcodeManager(mFrmMdcApp, mCurrentQuestion, txtSearch);
						kbkBarcode.setBarcodeCallback(new KeyboardBarcodeManager.IntegratedBarcodeCallback() {
							@Override
							public void onBarcodeData(String barcode) {
								// search(null, true) first clears any single-choice answer and
								// later auto-clicks the radio button when exactly one record
								// matches.
								search(null,true);
							}
						});
					} else if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
						// Use IP port to send data
						mCanUseBarcode = true;
					}
				}
				
				
				// If masked mode, change type of text component
				if (mCurrentQuestion.isMasked()) {
					// Masked questions hide the search text the way a password field does.
					txtSearch.setTransformationMethod(new PasswordTransformationMethod());
				}
						
				// Open Barcode camera is autostart is enabled and if the field is empty
				if ( (mCurrentQuestion.isCameraBarcodeAcquireMandatory() || mCurrentQuestion.isCameraBarcodeAcquireOptional()) 
						&& mCurrentQuestion.isAcquireAutostart() && txtSearch.getText().length() <= 0) {
					// With autostart, barcode capture opens at once when the field is empty. When
					// it returns, setDataFromActivityResult runs the search.
					onClick(btnSearchBarcode);
				}
			}
			
		}
		

		
		
		// Refresh data
		refresh();		
		
		// Construct the component		
		PanelQuestionComponent questionComponent = null;
		// Map mode passes a null main panel and uses the map layout as fixed content. List mode
		// uses the result list as the main panel and, when a search bar exists, adds the bar as
		// fixed content.
		if (mIsMap) {
			questionComponent = new PanelQuestionComponent(null, false, false);
			questionComponent.setFixedPanelConent(panelContentSearchResultMaps);		
		} else {
			if (mShowSearchPanel) {				
				questionComponent = new PanelQuestionComponent(panelContentSearchResultList, true, true);
				questionComponent.setFixedPanelConent(panelContentSearchBar, true);
			} else {
				questionComponent = new PanelQuestionComponent(panelContentSearchResultList, true, true);
			}			
		}
		
		return questionComponent;
		
	}

	
	/**
	 * Rebuilds the answer keys and reloads the records. mListOfAnswerTgKey is not cleared first;
	 * addTgToAnswer only prevents the same key from being added twice.
	 */
	@Override
	public void refresh() {
		
		// Check current answer compatibility
    	if (mCurrentQuestion.getAnswer() != null) {
    		// A stored answer that no longer fits the current reference value is dropped, so the
    		// defaults below are loaded instead.
    		if (!isCurrentAnswerOfLookupIsCompatibleWithReference(mCurrentQuestion)) {
    			mCurrentQuestion.setAnswer(null);
    		}
    	}
    	
		// Get data 
		boolean dataFound = false;
		try {

			// Get current answer, if any exist
			if (mCurrentQuestion.getAnswer() != null) {
				// The stored value is converted so that it can be split on "|" into keys. Each
				// piece is converted back before it is used to read the record.
				String currentVal = AppDataCollection.replaceLookupSeparatorWithUtilSeparator(mCurrentQuestion.getAnswer().getVal());
				StringTokenizerUtils st = new StringTokenizerUtils(currentVal, "|");
				while (st.hasMoreElements()) {
					String userdatatgkey = AppDataCollection.replaceUtilSeparatorWithLookupSeparator(st.nextString());
					TabGen lookupTg = null;
					try {
						// A key whose record is missing gives null, which addTgToAnswer ignores; a
						// failed read is logged and the remaining keys are still processed.
						lookupTg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), userdatatgkey);
						// Add the record to the answer
						addTgToAnswer(lookupTg);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			} else {
				// Check if TabGenExt definition exist
				// Only for default purposes
				try {
					// Defaults are used only when there is no stored answer, or when the check
					// above dropped it.
					Vector<TabGen> vOfTgDefault = getDefault();
					for (TabGen tg : vOfTgDefault) {
						addTgToAnswer(tg);
					}
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			

			
			// Get the lookup table definition
			mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(mCurrentQuestion.getLookupTableName()); 
			// Add the preload data in case of empty answer
			if (mListOfAnswerTgKey.size() > 0) {
				// Existing selections are passed as keys. addRecord shows only those records when
				// the search bar is shown and explode-on-start is off; otherwise it runs a full
				// query.
				dataFound = addRecord(mListOfAnswerTgKey, false);
			} else {
				if (mCurrentQuestion.isLookupExplodeOnStart()) {
					// Explode-on-start loads the whole list, up to the 300-record limit, even when
					// a search bar is shown.
					dataFound = addRecord(null, false);
				} else {
	                // If the search bar is visible never refresh at startup
	                if (!mShowSearchPanel) {
	                    // Without a search bar, the list is always loaded. With a search bar and
	                    // no answer, nothing is loaded until the user searches.
	                    dataFound = addRecord(null, false);
					}
				}
			}
			
		} catch (Exception e) {
			Logger.e(e);
		}
		
		
		// Show the search box only if there are records to show
		if (!mIsMap) {
			// In list mode, the result panel is hidden when nothing was found, including when an
			// exception stopped the load. Map mode leaves visibility alone.
			if (dataFound) {
				panelContentSearchResultList.setVisibility(View.VISIBLE);			
			} else {
				panelContentSearchResultList.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Stops background marker loading with no restart callback. Marker runnables already posted
	 * check the stop flag, so none are added after removal.
	 */
	@Override
	public void onRemoved() {
		super.onRemoved();
		if (mFillMapThread != null) {
			mFillMapThread.stopFill(null);
		}
	}
	
	/**
	 * When not editable, the touch listener returns true, which consumes every touch so tapping
	 * does not reach the EditText's own handling.
	 */
	private void setSearchFieldEditable(final boolean editables){
		txtSearch.setCursorVisible(editables);
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return !editables;
			}
		});
	}

	/**
	 * After the user reorders records, refresh rebuilds the list from the stored answer before the
	 * caller's callback receives the sorted data.
	 */
	@Override
	public void onSortButtonClick(final OnSortCallback onSortCallback) {
		showLookupDragSort(mVData, new OnSortCallback() {
			@Override
			public void onSort(Vector<TabGen> vDataSorted, int currentQuestionReferenceIndex) {
				refresh();
				onSortCallback.onSort(vDataSorted, currentQuestionReferenceIndex);
			}
		});		
	}

	// *************************************************************
	// TabGen management methods
	// *************************************************************
	
	private void clearTgAnswer() {
		mListOfAnswerTgKey.clear();
	}
	
	/**
	 * The newest selection is the last key; the result is null when there are no keys or the read
	 * fails.
	 */
	private TabGen getLastSelectedTg() {
		TabGen lastSelectedTg = null;
		if (mListOfAnswerTgKey.size() > 0) {
			try {
				String key = mListOfAnswerTgKey.get(mListOfAnswerTgKey.size()-1);
				lastSelectedTg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), key, TabGenSegment.RecType.LIST);
			} catch (Exception e) { 
				Logger.e(e);
			}
		}
		return lastSelectedTg;
	}
	
	/**
	 * Turns the answer into the single key of tg. The previous last selection is read before the
	 * list is cleared, so callers can pass it to the script engine as the previous item. A null tg
	 * leaves the keys unchanged.
	 */
	private TabGen replaceTgIntoAnswer(TabGen tg, boolean returnPrevTg) {
		// Get the last tg added (not clear if singleanswer is false)
		TabGen lastSelectedTg = null;
		if (returnPrevTg) {
			lastSelectedTg = getLastSelectedTg();
		}

		// Replace
		if (tg != null) {
			String key = tg.getKey();
			mListOfAnswerTgKey.clear();
			mListOfAnswerTgKey.add(key);
		}
		
		return lastSelectedTg;
	}
	
	/**
	 * Null records and keys already present are ignored, which keeps mListOfAnswerTgKey free of
	 * duplicates.
	 */
	private void addTgToAnswer(TabGen tg) {
		if (tg != null) {
			String key = tg.getKey();
			if (!mListOfAnswerTgKey.contains(key)) {
				mListOfAnswerTgKey.add(key);
			}
		}
	}
	
	/**
	 * Does nothing for null or for a key that is not selected.
	 */
	private void removeTgFromAnswer(TabGen tg) {
		if (tg != null) {
			String key = tg.getKey();
			if (mListOfAnswerTgKey.contains(key)) {
				mListOfAnswerTgKey.remove(key);
			}
		}
	}
	
	/**
	 * Resolves each key to its LIST segment record, in key order. Keys whose records are missing
	 * or fail to load are skipped, so the result can be shorter than the key list.
	 */
	private Vector<TabGen> getListOfTgFromListOfTgKey() {
		Vector<TabGen> vOfTg = new Vector<>();
		
		for (String key : mListOfAnswerTgKey) {			
			try {
				TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), key, TabGenSegment.RecType.LIST);
				if (tg != null) {
					vOfTg.add(tg);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		return vOfTg;		
	}
	
	
	// *************************************************************
	// Answer methods (get access to the form field values)
	// *************************************************************		
	
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// After barcode capture returns, any text in the search field triggers an auto-selecting
		// search. The method returns false on every path.
		try {
			if (requestCode == FrmBarcode.REQUEST_CODE) {
				String val = txtSearch.getText().toString();
				if (val.length() > 0) {
					search(null,true);			
				}
			}
		} catch (Exception e) {
			Logger.d("Warning setDataFromActivityResult: " + e.getMessage());
		}
		return false;
	}

	@Override
	public String getCurrentAnswerValue() {
		// Types 130 and 1300 store an empty value. Other types join the keys with "|", for example
		// keys "K1" and "K2" give "K1|K2"; no keys give "".
		StringBuffer key = new StringBuffer();
		
		// Special case - no value for these types
		if (mCurrentQuestion.getTipo() == 130
				|| mCurrentQuestion.getTipo() == 1300) {
			key.append("");
		} else {
		
			int i = 0;
			for (String currentKey : mListOfAnswerTgKey) {
				if (i == 0) {
					key.append(currentKey);
				} else {
					key.append("|" + currentKey);
				}
				i++;
			}
		}
		
		return key.toString();
	}
	
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String kudd) {		
		// One extra row per resolvable key, numbered from 1 in key order. Each row's data is "|" +
		// table + "|-|" + key + "|", for example table "T" and key "K1" give "|T|-|K1|".
		Vector<AnswerExt> vOfExtra = new Vector<>(); 
		
		// SPECIAL CASE 
		if (mCurrentQuestion.getTipo() == 130
				|| mCurrentQuestion.getTipo() == 1300) {
			return vOfExtra;
		}		
		
		int i = 1;
		for (TabGen tg : getListOfTgFromListOfTgKey()) {
			String data = "|" + tg.getTabName() + "|-|" + tg.getKey() + "|";
			AnswerExt answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, i, data, "", "", "", "", "", "", "", "", "","", tg);
			vOfExtra.add(answerExt);
			i++;
		}
		
		return vOfExtra;
	}

	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {		
		// All selected records go into a single summary row. Each record adds a row to the
		// generator, with the table columns when mTgDef is known plus val01; no records gives an
		// empty vector.
		Vector<AppDataCollectionSummary.SummaryRow> vOfView = new Vector<> ();
		boolean hasData = false;
		
		AppDataCollectionSummary.SummaryRowGenerator sl = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		
		// Summary for each tg
		for (TabGen tg : getListOfTgFromListOfTgKey()) {
			if (tg != null) {
				hasData = true;
				try {
					if (mTgDef != null) {						
						sl.setValTable(mTgDef, tg);   						
					}
					sl.setVal1(tg.getVal01());
					sl.addRow();
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}
		
		// Return the view
		if (hasData) {
			vOfView.add(sl.getSummaryRow());
		}
		
		return vOfView;
	}

	/**
	 * Also forgets lastCheckedRadioButton, so the next radio click counts as a new selection
	 * rather than toggling one off.
	 */
	private void uncheckAllCb() {
		for (CompoundButton cb : vOfCb) {
			cb.setChecked(false);
		}
		lastCheckedRadioButton = null;
	}
	
	/**
	 * Only changes the views; setCheckedCbTgToAnswer must follow for the keys to match.
	 */
	private void checkAllCb() {
		for (CompoundButton cb : vOfCb) {
			cb.setChecked(true);
		}
	}
	
	/**
	 * Rebuilds the answer only from the buttons now checked, so keys of records not in the current
	 * list are dropped.
	 */
	private void setCheckedCbTgToAnswer() {

		clearTgAnswer();		
		for (CompoundButton cb : vOfCb) {
			if (cb.isChecked()) {
				addTgToAnswer((TabGen) ((ViewTag) cb.getTag()).getTg());
			}
		}
	}
	
	// *************************************************************
	// Inner Controllers of the Form
	// *************************************************************
	
	private void clickRadioButton(RadioButton rb, boolean tryToAutoNext) {
		
		// While the app is busy, the click is undone: the clicked radio is unchecked and the
		// previous one checked again, so the view matches the unchanged answer.
		if (AppStatus.isBusy("PanelQuestionAnswerLookupClosedSearch.clickRadioButton")) {
			if (rb == lastCheckedRadioButton) {
				return;
			} else {
				rb.setChecked(false);
				if (lastCheckedRadioButton != null) {
					lastCheckedRadioButton.setChecked(true);
				}
				return;
			}
		}
		
		// Add to answer the checked record
		TabGen tgClicked = null;
		TabGen tgPrevClicked = null;
		// Clicking the radio that is already checked toggles it off. Its key is removed, and the
		// script receives null as the clicked item and this record as the previous one.
		if (rb == lastCheckedRadioButton) {
			tgPrevClicked = (TabGen) ((ViewTag) rb.getTag()).getTg();
			rb.setChecked(false);
			removeTgFromAnswer(tgPrevClicked);
			lastCheckedRadioButton = null;
		} else {
			tgClicked = (TabGen) ((ViewTag) rb.getTag()).getTg();
			// A new selection replaces the answer with one key. The record it displaced is passed
			// to the script as the previous item.
			tgPrevClicked = replaceTgIntoAnswer(tgClicked, true);
			uncheckAllCb();
			rb.setChecked(true);
			lastCheckedRadioButton = rb;
			
			// Auto-next
			if (tryToAutoNext) {
				// Auto-next runs only on a new selection, not when a radio is toggled off, and
				// only when the question enables it.
				if (mCurrentQuestion.isAutoNext()) {
					mFrmMdcApp.asyncNextUI();
				}
			}
		}
		
		// Manage onItemClick on the script engine
		AppDataCollectionScript.getInstance().recordItemClick(mCurrentQuestion.getIdd(), tgClicked, tgPrevClicked, new JSReturnCallBack() {
			
			// The script's return is ignored here; only script errors are shown to the user, in a
			// dialog.
			@Override
			public void onReturn(int idd, boolean skipUISortAndCurrentQuestionUpdate) { }

			@Override
			public void onError(String msg2Log) {
				JSUtils.showJSErrorDialog(mFrmMdcApp, msg2Log);
			}
			
		});
		
    }
	
	/**
	 * Puts the box into the requested state, then brings the keys in line with it. The script
	 * receives the record as the clicked item when it is selected, or as the removed item when it
	 * is deselected, with the other argument null.
	 */
	private void clickCheckBox(CheckBox cb, boolean select) {
		
		// Add to answer the checked record
		if (cb.isChecked() != select) {
			cb.setChecked(select);
		}
		
		TabGen tgClicked = null;
		TabGen tgRemoved = null;
		// The record comes from the ViewTag that addRecordList set on the button.
		tgClicked = (TabGen) ((ViewTag) cb.getTag()).getTg();
		if (cb.isChecked()) {
			addTgToAnswer(tgClicked);
		} else {			
			removeTgFromAnswer(tgClicked);	
		}
		
		// Manage onItemClick and onItemRemoved on the script engine
		if (!select) {
			tgRemoved = tgClicked;
			tgClicked = null;
		}
		AppDataCollectionScript.getInstance().recordItemClick(mCurrentQuestion.getIdd(), tgClicked, tgRemoved, new JSReturnCallBack() {
			
			@Override
			public void onReturn(int idd, boolean skipUISortAndCurrentQuestionUpdate) { }

			@Override
			public void onError(String msg2Log) {
				JSUtils.showJSErrorDialog(mFrmMdcApp, msg2Log);
			}
			
		});
		
    }
	
	@Override
	public void onClick(View source) {
		if (source == btnSearch) {
			
			// SEARCH button pressed
			search(null, false);
			
		} else if (source == btnSearchBarcode) {
			
			// Barcode button pressed
			mFrmMdcApp.showBarcodeCaptureForm(txtSearch);
			
		} else if (source == btnSearchKdc) {
			
			// KDC button pressed
			if (mCurrentQuestion.useCameraIfKdcIsNotAvailable()) {
				// The KDC button acts only when camera fallback is configured. It then opens
				// camera capture only if the KDC device is not connected.
				KdcBarcodeManager kdcBarcode = KdcBarcodeManager.getInstance(mFrmMdcApp);
				if (!kdcBarcode.isConnected()) {
					// Open camera only if does not have kdc connected
					mFrmMdcApp.showBarcodeCaptureForm(txtSearch);
				}
			}
			
		} else if (source instanceof RadioButton) {

			// Selection by screen tapping; auto-next is performed if enabled
			clickRadioButton((RadioButton) source, true);
			
			
		} else if (source instanceof CheckBox) {
			
			// Apply the current state of the check box
			CheckBox cb = (CheckBox) source;
			// Android has already toggled the check box when onClick fires, so its current state
			// is passed as the target state.
			clickCheckBox(cb, cb.isChecked());
			
		}		
		
		
	}

	@Override
	public void onBarcodeData(String source) {
		// Scanned text replaces the search field and runs an auto-selecting search. The scan is
		// ignored unless a barcode mode set mCanUseBarcode.
		if (mCanUseBarcode) {
			txtSearch.setText(source);
			search(null,true);
		}
	}

	@Override
	public void onSelectAllCheckBox() {
		// Select-all applies only to the check box types 125 and 121; other types ignore it.
		if (mCurrentQuestion.getTipo() == 125 
				|| mCurrentQuestion.getTipo() == 121) {
			checkAllCb();
			setCheckedCbTgToAnswer();
		}
	}

	@Override
	public void onUnselectAllCheckBoxOrRadioButton() {
		// The check box types and the radio types are cleared in the same way: all buttons
		// unchecked and all keys removed.
		if (mCurrentQuestion.getTipo() == 125 
				|| mCurrentQuestion.getTipo() == 121) {
			uncheckAllCb();
			clearTgAnswer();
		} else if (mCurrentQuestion.getTipo() == 126 
				|| mCurrentQuestion.getTipo() == 12) {
			uncheckAllCb();
			clearTgAnswer();
		}
	}

	@Override
	public void onSelectCheckBoxOrRadioButton(String keys) {
		// Finds the first button whose record key matches the given text, ignoring case. Check box
		// types add that key to the answer; radio types make it the only key. With no match,
		// nothing changes.
		if (mCurrentQuestion.getTipo() == 125 
				|| mCurrentQuestion.getTipo() == 121) {
			for (CompoundButton cb : vOfCb) {
				TabGen tg = (TabGen) ((ViewTag) cb.getTag()).getTg();
				if (tg.getKey().equalsIgnoreCase(keys)) {
					cb.setChecked(true);
					addTgToAnswer(tg);
					break;
				}
			}
		} else if (mCurrentQuestion.getTipo() == 126 
				|| mCurrentQuestion.getTipo() == 12) {
			for (CompoundButton cb : vOfCb) {				
				TabGen tg = (TabGen) ((ViewTag) cb.getTag()).getTg();
				if (tg.getKey().equalsIgnoreCase(keys)) {
					uncheckAllCb();
					cb.setChecked(true);
					// The cast holds because types 12 and 126 build only RadioButtons in
					// addRecordList.
					lastCheckedRadioButton = (RadioButton) cb;
					clearTgAnswer();
					addTgToAnswer(tg);
					break;
				}
			}
		}
	}

	@Override
	public void onUnselectCheckBoxOrRadioButton(String keys) {
		// Unchecks the first button whose key matches, ignoring case, and removes that key; with
		// no match, nothing changes.
		if (mCurrentQuestion.getTipo() == 125 
				|| mCurrentQuestion.getTipo() == 121) {
			for (CompoundButton cb : vOfCb) {
				TabGen tg = (TabGen) ((ViewTag) cb.getTag()).getTg();
				if (tg.getKey().equalsIgnoreCase(keys)) {
					cb.setChecked(false);
					removeTgFromAnswer(tg);
					break;
				}
			}
		} else if (mCurrentQuestion.getTipo() == 126 
				|| mCurrentQuestion.getTipo() == 12) {
			for (CompoundButton cb : vOfCb) {
				TabGen tg = (TabGen) ((ViewTag) cb.getTag()).getTg();
				if (tg.getKey().equalsIgnoreCase(keys)) {
					cb.setChecked(false);
					// Forgetting the radio here makes the next click on it a selection rather than
					// a toggle-off.
					if (cb == lastCheckedRadioButton) {
						lastCheckedRadioButton = null;
					}
					removeTgFromAnswer(tg);
					break;
				}
			}
		}
	}
	

	// *************************************************************
	// MAPS specific methods
	// *************************************************************	

	private static StoreMapCamera mStoreMapCamera = null;
	
	/**
	 * Keeps the last location and zoom for each question idd. Either store method creates the
	 * entry, with the other field left at null or 0. getZoom returns 0 for an unknown idd, which
	 * setCameraPosition treats as a request for the default zoom.
	 */
	private class StoreMapCamera {
		
		private class CameraData {
			private float zoom = 0;
			private LatLng latlng = null;
		}
		
		private HashMap<Integer, CameraData> hsStoreMapCamera = null;
		
		public StoreMapCamera() {
			hsStoreMapCamera = new HashMap<>();
		}
		
		public void storeLocation(int idd, LatLng latLng) {
			try {
				if (hsStoreMapCamera.containsKey(idd)) {
					hsStoreMapCamera.get(idd).latlng = latLng;
				} else {
					CameraData cameraData = new CameraData();
					cameraData.latlng = latLng;
					hsStoreMapCamera.put(idd, cameraData);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		public void storeZoom(int idd, float zoom) {
			try {
				if (hsStoreMapCamera.containsKey(idd)) {
					hsStoreMapCamera.get(idd).zoom = zoom;
				} else {
					CameraData cameraData = new CameraData();
					cameraData.zoom = zoom;
					hsStoreMapCamera.put(idd, cameraData);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		public LatLng getLocation(int idd){
			return hsStoreMapCamera.containsKey(idd) ? hsStoreMapCamera .get(idd).latlng : null;
		}
		
		public float getZoom(int idd){
			return hsStoreMapCamera.containsKey(idd) ? hsStoreMapCamera.get(idd).zoom : 0;
		}
	}

	/**
	 * Only valid in map mode, where onAddComponents sets llSelectedRecord.
	 */
	private void hideSelectedRecord() {
		llSelectedRecord.setVisibility(View.GONE);
	}
	
	@UiThread
	private void showSelectedRecord(TabGen tg) {
		txtSelectedRecord.setText(mFrmMdcApp.getString(R.string.selected) + ": " + Html.fromHtml(tg.getVal01()) + " - " + tg.getAddress());
		llSelectedRecord.setVisibility(View.VISIBLE);
	}

	/**
	 * When the record has a list image, the info window opens only after the image is in the
	 * cache, through a message to showInfoHandler. The adapter's loadAndShowImage then finds it
	 * under the same key. If loading fails, no info window opens. Records without an image open it
	 * at once, and any exception is ignored.
	 */
	private void showInfoWindow(TabGen tg, final Marker marker) {
		try {
			if (tg != null) {
				TabGenSegment tgSegment = tg.getTabGenSegment(TabGenSegment.RecType.LIST);
				if (tgSegment != null && tgSegment.getImageNameForList().length() > 0) {
					// In order to notify image loaded we must
					// setup a Handler and send a message to it.
					final MdcHandler showInfoHandler = new MdcHandler() {
						@Override
						public void handleMessage(Message msg) {
							marker.showInfoWindow();
						}
					};
					// The cache key is rectype + "/" + val01; loadAndShowImage must build the same
					// key for the cached image to be reused.
					String imageToLoadCacheKey = tgSegment.getRectype() + "/" + tgSegment.getVal01();
					AppImage appImg = AppImage.with(mFrmMdcApp);
					appImg.loadDefault(imageToLoadCacheKey);						
					if (mThumbSizeMapsInfoWindowInPixel > 0) {
						appImg.resize(mThumbSizeMapsInfoWindowInPixel);
					}
					appImg.intoCache(new AppImage.Callback() {
						@Override
						public void onSuccess(AppImage.ResourceDataSource resourceDataSource) {
							// Send the callback on main thread
							showInfoHandler.sendEmptyMessage(0);
						}
						@Override
						public void onError() { }
					});
				} else {
					marker.showInfoWindow();
				}
			}
		} catch (Exception e) { }				
	}

	/**
	 * One inflated view is reused for every marker, so getInfoContents resets the image and the
	 * button each time. getInfoWindow returns null, so the map draws its default frame around
	 * getInfoContents.
	 */
	private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		private View rootView = null;
		private ImageView img = null;
		private TextView txt = null;
		private LinearLayout llItemButtons = null;
		private ImageView btnDetailStd = null;
		private Marker mLastShowInfoMarker = null;
		
		public MyInfoWindowAdapter() {
			rootView = mInflater.inflate(R.layout.panel_question_lookup_search_maps_info_window, null);
			
			img = (ImageView) rootView.findViewById(R.id.itemImage);
			txt = (TextView) rootView.findViewById(R.id.itemValue);
			llItemButtons = (LinearLayout) rootView.findViewById(R.id.llItemButtons);
			
			// Only the STD BUTTONS are displaied (the button ACTION is managed from onInfoWindowClick event)
			btnDetailStd = getLookupButton("\ue946", 0, 0, QLookupListButton.RowButtonStyle.ROUND, 0);
			
			llItemButtons.addView(btnDetailStd);
		}

		@Override
		public View getInfoContents(Marker marker) {
			
			// Reset items
			img.setVisibility(View.GONE);
			btnDetailStd.setVisibility(View.GONE);
			
			// Markers with no ViewTag, or a tag without a record, such as the green position
			// marker, show only a title line.
			ViewTag markerTag = (ViewTag) marker.getTag();
			if (markerTag != null) {
				TabGen tg = (TabGen) markerTag.getTg();
				if (tg != null) {
					
					TabGenSegment tgSegment = tg.getTabGenSegment(TabGenSegment.RecType.LIST);
					
					// Show Std button anyway (we have one or more field)
					if (mTgDef.hasMoreOneFields()) {
						btnDetailStd.setVisibility(View.VISIBLE);
					}
					
					txt.setText(Html.fromHtml(tg.getVal01()).toString());
					if (tgSegment != null) {
						if (tgSegment.getImageNameForList().length() > 0) {
							loadAndShowImage(tgSegment, img, marker);
						}
					}
				} else {
					setImHereMarker(marker);
				}
			} else {
				setImHereMarker(marker);
			}
			return rootView;
		}
		
		private void setImHereMarker(Marker marker) {
			String markerTitle = marker.getTitle();
			// placeImHereMarker sets an empty title, so the position marker shows the localised
			// "im here" text instead.
			String showTitle = markerTitle.isEmpty() ? mFrmMdcApp.getResources().getString(R.string.imHere) : markerTitle;
			txt.setText(Html.fromHtml(showTitle));
		}
		
		private void loadAndShowImage(TabGenSegment tgSegment, ImageView imgView, final Marker marker) {
			Logger.d("PanelQuestionAnswerLookupClosedSearch - MyInfoWindowAdapter.loadAndShowImage");
			if (tgSegment != null) {
				if (tgSegment.getImageNameForList().length() > 0) {
					String imageToLoadCacheKey = tgSegment.getRectype() + "/" + tgSegment.getVal01();
					AppImage appImg = AppImage.with(mFrmMdcApp);
					appImg.loadDefault(imageToLoadCacheKey);						
					if (mThumbSizeMapsInfoWindowInPixel > 0) {
						appImg.resize(mThumbSizeMapsInfoWindowInPixel);
					}
					// Loads the thumbnail into the reused ImageView, resized when a thumbnail size
					// is configured.
					appImg.into(imgView);
				}						
			}
		}

		@Override
		public View getInfoWindow(Marker arg0) {
			return null;
		}
	}

	/**
	 * Prefers the custom marker drawable, scaled to a square custom_maps_marker_size; in that case
	 * colorHex is ignored. Otherwise it uses the default marker, red unless colorHex parses: for
	 * example "#00FF00" gives hue 120, so the marker is green. An invalid colour is logged and
	 * leaves the marker red.
	 */
	private BitmapDescriptor getMarkerIcon(String colorHex) {
		
		boolean okDone = false;
		BitmapDescriptor markerImg = null;
		
		// Set default
    	try {
	    	int customMarkerWidthInPixel = (int) mFrmMdcApp.getResources().getDimension(R.dimen.custom_maps_marker_size);
	    	Drawable dw = mFrmMdcApp.getResources().getDrawable(R.drawable.mdc_maps_marker);
	    	// A drawable that is not a BitmapDrawable makes this cast throw; the catch then leaves
	    	// okDone false, so the default marker is used.
	    	Bitmap customMarkerImg = ((BitmapDrawable)dw).getBitmap();
    		if (customMarkerImg.getHeight() > DUMMY_CUSTOM_MARKER_SIZE) {
    			Bitmap customMarkerImgResized = Bitmap.createScaledBitmap(customMarkerImg, customMarkerWidthInPixel, customMarkerWidthInPixel, false);    			
    			markerImg = BitmapDescriptorFactory.fromBitmap(customMarkerImgResized);
    			okDone = true;
    		}
		} catch (Exception e) {
			Logger.e(e);
		}
    	
    	if (!okDone) {
	    	try {
	    		markerImg = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
	    		if (colorHex != null) {
		    		try {
			    		if (colorHex.length() > 0) {
			    			float[] hsv = new float[3];
			    			int color = Color.parseColor(colorHex);
			    			Color.colorToHSV(color, hsv);
			    			markerImg = BitmapDescriptorFactory.defaultMarker(hsv[0]);
			    		}	    			
		    		} catch (Exception e) {
		    			Logger.e(e);
		    		}
	    		}   		
			} catch (Exception e) {
				Logger.e(e);
			}
    	}
		return markerImg;
	}
	
	/**
	 * Uses the zoom stored for this question, or the default zoom resource when none is stored yet
	 * (getZoom returns 0). The camera animates to the target.
	 */
	private void setCameraPosition(LatLng latLng) {
		try {
			float mapZoom = mStoreMapCamera.getZoom(mCurrentQuestion.getIdd());
			if (mapZoom <= 0) {
				mapZoom = mFrmMdcApp.getResources().getInteger(R.integer.maps_default_zoom);
			} 
			CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(mapZoom).build();
			mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Only one position marker exists at a time. Its empty title is what makes the info window
	 * adapter show the "im here" text.
	 */
	private void placeImHereMarker(LatLng latLng) {
		try {
			if (mImHereMarker != null) {
				mImHereMarker.remove();
			}									
			MarkerOptions markerOptions = new MarkerOptions().position(latLng);
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			mImHereMarker = mMapView.addMarker(markerOptions);
			mImHereMarker.setTitle("");
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	
	
	/**
	 * Adds a record marker with a plain-text title and a colour from getMarkerIcon. The ViewTag
	 * lets the marker and info window listeners get the record back.
	 */
	private void placeMarker(String text, LatLng latLng, String hsv, ViewTag viewTag) {
		try {
			MarkerOptions markerOptions = new MarkerOptions().position(latLng);
			markerOptions.title(text);
			markerOptions.icon(getMarkerIcon(hsv));
			Marker marker = mMapView.addMarker(markerOptions);
			marker.setTag(viewTag);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	/**
	 * Joins the address lines of the first reverse-geocode result with ", ", skipping any line
	 * that contains "unnamed" in any case. For example "Main St 1", "Unnamed Road", "Town" gives
	 * "Main St 1, Town". Errors or no result give "".
	 */
	private String getAddressName(LatLng latLng) {
		String addressName = "";
		try {
			
			List<Address> resultAddress = mGeoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (resultAddress != null) {
				if (resultAddress.size() > 0) {
					Address address = resultAddress.get(0);
					int maxLines = address.getMaxAddressLineIndex();
					for (int i=0; i<=maxLines; i++) {
						
						String txtTemp = StringUtils.trim(address.getAddressLine(i));
						
						// Filter out the unnamed
						if (!txtTemp.toLowerCase().contains("unnamed")) {
							addressName += (addressName.length() > 0 ? ", " + txtTemp : txtTemp); 
						}
					}		
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return addressName;
	}
	
	/**
	 * Returns the first geocoded match. When there is no match or geocoding fails, latitude and
	 * longitude stay 0, so the record is measured from the point 0,0.
	 */
	private Location getLocationFromAddressName(String addressName) {
		Location location = new Location("");
		try {
			List<Address> addresses = mGeoCoder.getFromLocationName(addressName, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				location.setLatitude(address.getLatitude());
				location.setLongitude(address.getLongitude());
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return location;
	}
	
	/**
	 * Opens the record's detail with button position 0. PreventDblClick drops rapid repeat taps.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Prevent double click
	    if (!PreventDblClick.canClick("PanelQuestionAnswerLookupClosedSearch.onInfoWindowClick"))
	        return;
		try {
			ViewTag viewTag = (ViewTag) marker.getTag();
			if (viewTag != null) {
				TabGen vTg = (TabGen) viewTag.getTg();
				if (vTg != null) {
					mapsBtnDetailClick(vTg, 0);
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	/**
	 * When the app is busy, the click is consumed with no change. Clicks on markers without a
	 * record return false, so the map's default marker handling applies.
	 */
	@Override
	public boolean onMarkerClick(final Marker selectedMarker) {
		
		if (AppStatus.isBusy("PanelQuestionAnswerLookupClosedSearch.onMarkerClick")) {
			return true;
		}
		boolean recordSelected = false;
		try {
			ViewTag viewTag = (ViewTag) selectedMarker.getTag();
			if (viewTag != null) {
				TabGen vTg = (TabGen) viewTag.getTg();
				if (vTg != null) {
					if (!mCurrentQuestion.isReadOnly()) {
						// Read-only questions skip selection and the info window, but the script
						// is still notified and the click is still consumed.
						replaceTgIntoAnswer(vTg, true);
						// Show the selected record
						showSelectedRecord(vTg);
						// Show the info window, loading the image first if any
						showInfoWindow(vTg, selectedMarker);
					}
					// Manage onItemClick on the script engine
	            	AppDataCollectionScript.getInstance().recordItemClick(mCurrentQuestion.getIdd(), vTg, null, new JSReturnCallBack() {
						
						@Override
						public void onReturn(int idd, boolean skipUISortAndCurrentQuestionUpdate) { }

						@Override
						public void onError(String msg2Log) {
							JSUtils.showJSErrorDialog(mFrmMdcApp, msg2Log);
						}
	            		
	            	});
	            	// Click is consumed
	            	recordSelected = true;
	            	
				}
			}
			// The marker position is stored for every click, including clicks on the position
			// marker, so this question's map can return to that location.
			mStoreMapCamera.storeLocation(mCurrentQuestion.getIdd(), selectedMarker.getPosition());
		} catch (Exception e) {		
			Logger.e(e);
		}

		return recordSelected;
	}	
	
	@Override
	public void onMapClick(LatLng latLng) {
		// A tap on the map makes the tapped point the new centre: the markers are reloaded around
		// it, the camera moves there, and the point is stored.
		fillMap(latLng);
		setCameraPosition(latLng);
		mStoreMapCamera.storeLocation(mCurrentQuestion.getIdd(), latLng);
	}	
	
	@Override
	public void onCameraIdle() {
		// Zoom is stored each time the camera settles. This listener is registered only after the
		// first location fix in addRecordMap.
		CameraPosition cp = mMapView.getCameraPosition();
		mStoreMapCamera.storeZoom(mCurrentQuestion.getIdd(), cp.zoom);
	}	
	
	private void clearMap() {
		mMapView.clear();
	}
	
	/**
	 * Clears all markers, writes the reverse-geocoded address into the address field, places the
	 * position marker, then loads record markers in the background. A null latLng, given when
	 * permission is denied, leaves the loader without a centre, so it shows at most
	 * MAX_MARKER_ON_MAP records.
	 */
	private synchronized void fillMap(final LatLng latLng) {
		try {

			clearMap();
			
			String locationName = getAddressName(latLng);
			txtAddress.setText(locationName);

			placeImHereMarker(latLng);
			
			// Launch thread to manage records
			if (mFillMapThread != null) {
				// Holds the thread's monitor, which run() also takes to clear mWorking. A loader
				// therefore cannot finish between the isWorking check and stopFill, and a stop
				// request made here is always seen after the loop ends.
				synchronized (mFillMapThread) {
				
				if (mFillMapThread.isWorking()) {
					
					// In case of thread running, send the stop request
					// Pass a callback to be notified
					mFillMapThread.stopFill(new FillMapThreadStopFillCallback() {
						
						// The restart is posted to the UI thread because the callback runs on the
						// loader thread and fillMap touches views and the map.
						@Override
						public void onStopped() {
							
							// When thread is stopped (Thread-Task is canceled)
							// restart fillMap
							mFrmMdcApp.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fillMap(latLng);
								}
							});
						}
					});
					
				} else {
					// A loader that has already finished is replaced by a new one for this
					// position.
					mFillMapThread = new FillMapThread(latLng);
					mFillMapThread.start();
				}
				}
				
			} else {
				mFillMapThread = new FillMapThread(latLng);
				mFillMapThread.start();
			}
			
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	private interface FillMapThreadStopFillCallback {
		void onStopped();
	}
	
	/**
	 * Walks a copy of mVData and works out each record's position from its stored coordinates, or
	 * by geocoding its address text. Each record near enough to mLatLng gets a marker, added on
	 * the UI thread. stopFill stops the loop at the next record and blocks markers still queued;
	 * the callback fires after the loop. mWorking starts true, so isWorking is true even before
	 * run starts.
	 */
	private class FillMapThread extends Thread {

		private LatLng mLatLng = null;
		private FillMapThreadStopFillCallback mCallback = null;
		private AtomicBoolean mWorking = new AtomicBoolean(true);
		private AtomicBoolean mForceStop = new AtomicBoolean(false);
		
		public FillMapThread(LatLng latLng) {
			mLatLng = latLng;
		}
		
		public void stopFill(FillMapThreadStopFillCallback callback) {
			// The callback is set before the flag, so once run sees the stop flag it also sees the
			// callback.
			mCallback = callback;
			mForceStop.set(true);
		}
		
		public boolean isWorking() {
			return mWorking.get();
		}

		@Override
		public void run() {
			
			mWorking.set(true);
			int markersOnMap = 0; 
			for (final TabGen tg : new Vector<>(mVData)) {
				
				if (mForceStop.get()) {
					break;
				}
				
				markersOnMap++;
				try {
					final Location loc = new Location("");
					TabGen.TabGenAddress address = tg.getAddress();
					final String sColor = address.getPushpinColor();
					// A record with either coordinate at 0 is placed by geocoding its address text
					// instead.
					if (address.getLatitude() != 0 && address.getLongitude() != 0) {
						double latitude = address.getLatitude();
						double longitude = address.getLongitude();
						loc.setLatitude(latitude);
						loc.setLongitude(longitude);
					} else {
						Location searchLoc = getLocationFromAddressName(address.getAddress());
						double latitude = searchLoc.getLatitude();
						double longitude = searchLoc.getLongitude();
						loc.setLatitude(latitude);
						loc.setLongitude(longitude);
					}

					
					// Consider of display or not the record based on the current position
					boolean indicateRecordOnMap = false;
					if (mLatLng != null) {
						Location currentLocation = new Location("");
						currentLocation.setLatitude(mLatLng.latitude);
						currentLocation.setLongitude(mLatLng.longitude);
						// Location.distanceTo gives metres; for example a limit of 5000 keeps only
						// records within 5 km of the centre.
						indicateRecordOnMap = (loc.distanceTo(currentLocation) <= mCurrentQuestion.getMapsPresentationMaxDistanceMeters());
					} else {
						// The counter grows for each record processed before this check, so
						// without a centre only the first 50 records in mVData order get markers.
						indicateRecordOnMap = markersOnMap > MAX_MARKER_ON_MAP ? false : true;
					}
					
					if (indicateRecordOnMap) {
						mFrmMdcApp.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The flag is checked again when the runnable runs, so markers
								// queued before a stop are not added after the next fill has
								// cleared the map.
								if (!mForceStop.get()) {
									LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
									placeMarker(Html.fromHtml(tg.getVal01()).toString(), latLng, sColor, new ViewTag(tg));
								}
							}
						});
					}
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			
			synchronized (this) {
				mWorking.set(false);
			}
			
			// Check stop callback
			if (mForceStop.get()) {
				if (mCallback != null) {
					mCallback.onStopped();
				}
			}
		}

	}

	/**
	 * Runs after each data load in map mode. It shows the record already in the answer, then asks
	 * for location permission at once if the map exists. Otherwise it adds the map fragment and
	 * asks 500 ms after onMapReady. When permission is granted, the first location fix fills the
	 * map around that point; when denied, fillMap(null) runs. A timeout is only logged.
	 */
	private void addRecordMap() {
		try {
			
			// Disable gesture while loading
			setGestureDisabled(true);
			
			// Show the record already in the answer
			boolean hasAnswer = mCurrentQuestion.getAnswer() != null;
			if (hasAnswer) {
				// Here the answer value is used directly as one record key, not split on
				// separators as in refresh.
				String tgKey = mCurrentQuestion.getAnswer().getVal();
				TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mTgDef.getTabName(), tgKey);
				if (tg != null) {
					showSelectedRecord(tg);
				}
			}
			
			// The fix arrives in the tracker's callback, and fillMap is reached by sending a
			// message to this handler that carries the LatLng.
			final MdcHandler fillMapHandler = new MdcHandler() {
				@Override
				public void handleMessage(Message msg) {
					txtInfo.setVisibility(View.GONE);
					try {
						LatLng latLng = (LatLng) msg.obj;
						fillMap(latLng);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			};
			
			final MdcHandler askLocationPermissionAndFillMaps = new MdcHandler() {
				@Override
				public void handleMessage(Message msg) {
					
					// Display message
					txtInfo.setVisibility(View.VISIBLE);
					
					// Ask for permission
					mFrmMdcApp.getPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 0, new FrmModel.RequestPermessionCallback() {
						@Override
						public void onPermissionGranted(int requestCode) {
							
							try {
								txtInfo.setText(mFrmMdcApp.getResources().getString(R.string.updatePosition));
					
								// Make the location info visible
								txtInfo.bringToFront();
								
								// Set the location manager
								TrackerSettings settings =new TrackerSettings();
								settings.setUseGPS(true);
								settings.setUseNetwork(true);
								settings.setUsePassive(true);
								settings.setMetersBetweenUpdates(1);
								settings.setMinTimeBetweenUpdates(1);
								settings.setMaxTimeBetweenUpdates(-1);
								
								new LocationTracker(mFrmMdcApp, settings) {

									@Override
									public void onLocationFound(@NonNull LocationTracker tracker, @NonNull Location location,	boolean isInterpolatedLocation) {
										// Listening stops at the first fix, so each permission
										// grant triggers one fill.
										stopListen();
										LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
										Message msg = fillMapHandler.obtainMessage();
										msg.obj = latLng;
										fillMapHandler.sendMessage(msg);
										setCameraPosition(latLng);
										
										// Set a listener for this camera position
										mMapView.setOnCameraIdleListener(PanelQuestionAnswerLookupClosedSearch.this);
									}

									@Override
									public void onTimeout(@NonNull LocationTracker tracker) {
										Logger.d("Location timeout reached");
									}

								}.quickFix();
								
									
							} catch (SecurityException e) {}
						}
						@Override
						public void onPermissionDenied(int requestCode) {
							// Without permission, there is no centre, so up to MAX_MARKER_ON_MAP
							// records are shown.
							fillMap(null);
						}
					});
					
				}
			};
			
			
			if (mMapView != null) {
				askLocationPermissionAndFillMaps.sendEmptyMessage(0);
			} else {
				// Create new map
		        SupportMapFragment mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
		        FragmentTransaction fragmentTransaction = mFrmMdcApp.getSupportFragmentManager().beginTransaction();
		        // The map fragment goes into mapsLayoutContainer of the inflated map layout; the
		        // map is obtained asynchronously below.
		        fragmentTransaction.add(R.id.mapsLayoutContainer, mapFragment, "map_fragment");	        
		        fragmentTransaction.commit();
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap gMap) {
						
						mMapView = gMap;
						mMapView.setOnInfoWindowClickListener(PanelQuestionAnswerLookupClosedSearch.this);
						mMapView.setOnMapClickListener(PanelQuestionAnswerLookupClosedSearch.this);
						mMapView.setOnMarkerClickListener(PanelQuestionAnswerLookupClosedSearch.this);
						mMapView.getUiSettings().setMapToolbarEnabled(false);
						
						mMapView.setInfoWindowAdapter(new MyInfoWindowAdapter());
						
						// Ask permission
						askLocationPermissionAndFillMaps.sendEmptyMessageDelayed(0, 500);
						
					}
				});
			}
			
			
		} catch (Exception e) {				
			Logger.e(e);
		}
	}		
	

	// *************************************************************
	// LIST specific methods
	// *************************************************************		
	
	private void enableRecordListButton(boolean enable) {
		// Used to disable every row button of a read-only question after the list is built.
		if (vOfCb != null) {
			for (CompoundButton cb : vOfCb) {
				if (cb != null) {
					cb.setEnabled(enable);
				}
			}
		}
	}
	

	/**
	 * Rebuilds every row from mVData. Types 130 and 1300 show text rows and add every record to
	 * the answer; types 125 and 121 show check boxes; types 12 and 126 show radio buttons. Buttons
	 * whose keys are already selected start checked. Theme A stacks spaced cards, theme B lays
	 * cards out three per line, and other themes add rows as they are.
	 */
	private void addRecordList(boolean openClickWhenOnlyOne) {
		try {			
			
			vOfCb.clear();
			vOfRowPanel.clear();
			listLayoutResult.removeAllViews();
			
			QUiTheme uiTheme = mCurrentQuestion.getUiTheme();
			RadioButton singleRadioButton = null;
			
			boolean isOddRow = true;
			LinearLayout rowCardContainer = null;
			
			// Start Record retrieval
			int i = 0;
			for (TabGen tg : mVData) {
				
				TabGenSegment tgSegment = tg.getTabGenSegment(TabGenSegment.RecType.LIST);
				 
				
				LinearLayout rowCard = null;
				switch (mCurrentQuestion.getTipo()) {

				case 130:
				case 1300:
					
					// If there is no theme, don't show the card
					if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_textview, null);
					} else if(uiTheme.getUiThemeName() == QUiTheme.UiThemeName.A) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_textview_theme_a, null);
					} else if(uiTheme.getUiThemeName() == QUiTheme.UiThemeName.B) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_textview_theme_b, null);
					}
					
					String value = tg.getVal01();
					
					// Set the content					
					TextView itemValue = (TextView) rowCard.findViewById(R.id.itemValue);
					itemValue.setTag(new ViewTag(tg));
					itemValue.setText(Html.fromHtml(value));
					if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.A || uiTheme.getUiThemeName() == QUiTheme.UiThemeName.B) {
						// In themes A and B, an empty val01 hides the text view entirely rather
						// than leaving a blank line.
						if (value.length() == 0) {
							itemValue.setVisibility(View.GONE);
						}
					}
					// Add each record to the answer
					addTgToAnswer(tg);
					
					// Lookup Buttons
					setLookupRow(rowCard,mTgDef,tg,new OnLookupButtonListener() {
						@Override
						public void onButtonClicked(TabGenDef tgDef, TabGen tg, int buttonPosition) {
							btnLookupClicked(tg);
						}
					});
					
					break;
					
				case 125:
				case 121:
										
					// If there is no theme, don't show the card
					if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_check, null);
					} else if(uiTheme.getUiThemeName() == QUiTheme.UiThemeName.A || uiTheme.getUiThemeName() == QUiTheme.UiThemeName.B) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_check_theme_a, null);
					}					
					
					// Set the content
					CheckBox cb = (CheckBox) rowCard.findViewById(R.id.itemValue);
					cb.setTag(new ViewTag(tg));
					cb.setText(Html.fromHtml(tg.getVal01()));
					cb.setOnClickListener(this);
					cb.setEnabled(!mCurrentQuestion.isReadOnly());					
					if (mListOfAnswerTgKey != null) {
						if (mListOfAnswerTgKey.contains(tg.getKey())) {
							// Going through clickCheckBox for a preselected record also tells the
							// script engine about a click, each time the list is rebuilt.
							clickCheckBox(cb, true);
						}
					}
					
					if (tgSegment != null) {
						// Records that are not selectable show plain text and hide the box, but
						// the box stays in vOfCb, so select-all still checks it and adds its key.
						if (tgSegment.isNotSelectable()) {							
							// Set the description only text 
							TextView txt = (TextView) rowCard.findViewById(R.id.itemValueDescOnly);
							txt.setText(Html.fromHtml(tg.getVal01()));
							txt.setVisibility(View.VISIBLE);
							cb.setVisibility(View.GONE);
						}
					}
					
					// Lookup Buttons
					setLookupRow(rowCard,mTgDef,tg,new OnLookupButtonListener() {
						@Override
						public void onButtonClicked(TabGenDef tgDef, TabGen tg, int buttonPosition) {
							btnLookupClicked(tg);
						}
					});
					
					vOfCb.add(cb);
					break;

				case 12:
				case 126:

					// If there is no theme, don't show the card					
					if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_radiobutton, null);
					} else if(uiTheme.getUiThemeName() == QUiTheme.UiThemeName.A || uiTheme.getUiThemeName() == QUiTheme.UiThemeName.B) {
						rowCard = (LinearLayout) mInflater.inflate(R.layout.row_question_radiobutton_theme_a, null);
					}					
					
					// Set the content
					RadioButton rb = (RadioButton) rowCard.findViewById(R.id.itemValue);
					rb.setTag(new ViewTag(tg));
					rb.setText(Html.fromHtml(tg.getVal01()));
					rb.setOnClickListener(this);
					rb.setEnabled(!mCurrentQuestion.isReadOnly());
					if (mListOfAnswerTgKey != null) {
						if (mListOfAnswerTgKey.contains(tg.getKey())) {
							// Preselected radios are only checked and remembered; unlike check
							// boxes, no script notification is sent.
							rb.setChecked(true);
							lastCheckedRadioButton = rb;
						}
					}
					
					if (tgSegment != null) {
						if (tgSegment.isNotSelectable()) {							
							// Set the description only text
							TextView itemValueDescOnly = (TextView) rowCard.findViewById(R.id.itemValueDescOnly);
							itemValueDescOnly.setText(Html.fromHtml(tg.getVal01()));
							itemValueDescOnly.setVisibility(View.VISIBLE);
							rb.setVisibility(View.GONE);
						}
					}
					
					
					// Lookup Buttons
					setLookupRow(rowCard,mTgDef,tg,new OnLookupButtonListener() {
						@Override
						public void onButtonClicked(TabGenDef tgDef, TabGen tg, int buttonPosition) {
							btnLookupClicked(tg);
						}
					});
					
					// Keep the first radio button for the single record case
					if (singleRadioButton == null) {
						// The first radio button is kept so that a single-record result can be
						// auto-clicked after the loop.
						singleRadioButton = rb;
					}
					
					vOfCb.add(rb);
					break;
				}
				
				if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.A) {
					
					// Add the forms with margins
					LinearLayout.LayoutParams rowCardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Theme A: the first card has no top margin and each later card gets the
					// cards_spacing dimension above it.
					int topMargin = i == 0 ? 0 : (int) mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
					int bottomMargin = 0;
					rowCardParam.setMargins(0, topMargin, 0, bottomMargin);
					// Set padding
					
					
					int leftPadding = rowCard.getPaddingLeft();
					int topPadding = rowCard.getPaddingTop();
					int rightPadding = rowCard.getPaddingRight();
					int bottomPadding = rowCard.getPaddingBottom();

					// Get column color if exist
					Integer colorOfColumn = GuiUtils.getBackgroundColor(rowCard);
					
					// Set the card style
					rowCard.setBackgroundResource(R.drawable.bg_card);

					// Restore color if needed
					if (colorOfColumn != null) {
						rowCard.setBackgroundColor(colorOfColumn);
					}
					
					
					// Restore padding
					rowCard.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
					
					// Add the row to the layout
					listLayoutResult.addView(rowCard, rowCardParam);
					
				} else if (uiTheme.getUiThemeName() == QUiTheme.UiThemeName.B) {
					
					// Add the forms on row (3 forms for row)
					if (isOddRow) {
						// Theme B starts a new horizontal container at records 0, 3, 6 and so on.
						rowCardContainer = new LinearLayout(mFrmMdcApp);
						rowCardContainer.setOrientation(LinearLayout.HORIZONTAL);
						isOddRow = false;
					}

					// Add the forms with margins
					LinearLayout.LayoutParams rowCardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					rowCardParam.setMargins(20, 20, 20, 20);
					rowCardParam.weight = 1;
					// Set padding
					int leftPadding = rowCard.getPaddingLeft();
					int topPadding = rowCard.getPaddingTop();
					int rightPadding = rowCard.getPaddingRight();
					int bottomPadding = rowCard.getPaddingBottom();
					// Get column color if exist
					Integer colorOfColumn = GuiUtils.getBackgroundColor(rowCard);
					// Set the card style
					rowCard.setBackgroundResource(R.drawable.bg_card);
					// Restore color if needed
					if (colorOfColumn != null) {
						rowCard.setBackgroundColor(colorOfColumn);
					}
					// Restore padding
					rowCard.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
					
					// Add to the row container
					rowCardContainer.addView(rowCard, rowCardParam);
					
					// The container is added after every third card or after the last record, so 7
					// records give lines of 3, 3 and 1. With weight 1, each card gets an equal
					// share of its line.
					if ((i+1) % 3 == 0 || (i+1) == mVData.size()) {
						// Add the row to the container
						rowCardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						listLayoutResult.addView(rowCardContainer, rowCardParam);
						isOddRow = true;
					}
					
				} else {
					
					// Add the form to the layout
					listLayoutResult.addView(rowCard);
					
				}
				
				
				// Add data
				rowCard.setTag(new ViewTag(tg));
				// The row tag lets getRowPanel find the row again for a later refresh or removal.
				vOfRowPanel.add(rowCard);
				
				// Next record
				i++;
			}
			
			// After checking all records, click the radio button if only one record is available
			boolean tryToAutoNext = openClickWhenOnlyOne;
			if (singleRadioButton != null && tryToAutoNext) {
				// Auto-click happens only for a single radio record, and only when the caller
				// asked for it, as barcode searches do.
				if (mVData.size() == 1) {
					clickRadioButton(singleRadioButton,true);
				}
			}
			
			// Disable the form
			if (mCurrentQuestion.isReadOnly()) {
				enableRecordListButton(false);
			}
			
			
			
		} catch(Exception e) {
			Logger.e(e);
		}
    	
		// The accent colour is applied even when building stopped early on an exception.
		ColorHelper.applyAccentColor(listLayoutResult, AppGuiCustomization.getInstance().getAccentColor());
    }
	
	
	// *************************************************************
	// Generic methods
	// *************************************************************			

	private void mapsBtnDetailClick(TabGen tg, int buttonPosition) {
    	// Opens the record detail for the given button position; the other arguments are fixed
    	// values.
    	mFrmMdcApp.onLoockupRecordClick(mTgDef, tg, buttonPosition, -1, 0, null);
	}
	
	/**
	 * Attached as the tag of buttons, rows, text views and markers, so handlers can get the record
	 * back from a view.
	 */
	private class ViewTag implements Serializable {
		
		private static final long serialVersionUID = 1738920L;
		private TabGen tg = null;
		
		public ViewTag(TabGen tabGen) {
			tg = tabGen;
		}
		
		public TabGen getTg() {
			return tg;
		}
		
	}
	
	/**
	 * Without a search panel the filter is always "", so queries return the table unfiltered, up
	 * to the limit.
	 */
	private String getFindValue() {
		return mShowSearchPanel ? txtSearch.getText().toString() : "";
	}
	
	/**
	 * Reloads mVData, then builds the list or the map from it. Keys plus a shown search bar with
	 * explode-on-start off mean only the selected records are shown. Otherwise the primary table
	 * is queried, by reference value when there is one. An empty result falls back to the
	 * alternative table, first with the reference value and then without it. The result is true
	 * when any records remain after filtering.
	 */
	private synchronized boolean addRecord(Vector<String> vOfRecordKey, boolean openClickWhenOnlyOne) {

		boolean dataFound = false;
		
		try {
			
			// Get LIST data
			mVData.clear();
			
			// Special case - retrieve only records with answer on them, if they exists
			if (vOfRecordKey != null && mShowSearchPanel && !mCurrentQuestion.isLookupExplodeOnStart()) {
				for (TabGen tg : getListOfTgFromListOfTgKey()) {
					mVData.add(tg);
				}
			} else {
				String findValue = getFindValue();				
				String primaryTableName = mCurrentQuestion.getLookupTableName();
				String alternativeTableName = mCurrentQuestion.getLookupAlternativeTableName();
				String referenceValue = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
				int fieldToSearchIndex = mCurrentQuestion.getLookupSearchFieldIndex();
				int fieldOrderIndex = mCurrentQuestion.getLookupOrderFieldIndex();
				DAOTabGen.SearchOrderType orderType = (mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC ? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC);
				TabGenSegment.RecType recType = TabGenSegment.RecType.LIST;
				// Theme A lists load DETAIL segments, while maps and other themes load LIST
				// segments.
				if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A && !mIsMap) {
					recType = TabGenSegment.RecType.DETAIL;
				}
				// Lists are capped at 300 records; map mode passes 0 as the limit.
				int theMaxNumberOfRecordShown = mIsMap ? 0 : 300;
				
				// Push the primary data
				if (referenceValue.length() > 0) {						
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(primaryTableName, referenceValue, fieldToSearchIndex, findValue, fieldOrderIndex, orderType, theMaxNumberOfRecordShown, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				} else {
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(primaryTableName, fieldToSearchIndex, findValue, fieldOrderIndex, orderType, theMaxNumberOfRecordShown, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}
	
				
				// Push the secondary data
				if (mVData.size() == 0 && alternativeTableName.length() > 0) {
					if (referenceValue.length() > 0) {
						mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(alternativeTableName, referenceValue, fieldToSearchIndex, findValue, fieldOrderIndex, orderType, theMaxNumberOfRecordShown, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if (referenceValue.length() == 0 || mVData.size() == 0) {
						mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(alternativeTableName, fieldToSearchIndex, findValue, fieldOrderIndex, orderType, theMaxNumberOfRecordShown, recType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if (mVData.size() > 0) {
						// When the alternative table supplied the rows, its definition replaces
						// mTgDef, so the post-filter and the row buttons use the right table.
						mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(alternativeTableName);
					}					
				}
			}
			
	    	
	    	// Post-filter data
	    	if (mTgDef != null) {
	    		
	    		// For tables that forbid several answers on the same record, records whose keys
	    		// already appear in this question's answers are removed from the results.
	    		if (mTgDef.isNotAcceptMultiAnswerAtSameRecord()) {

	    			Vector<String> vOfTabGenKeyAnswered = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
	    			
	    	    	for (Iterator<TabGen> iter = mVData.listIterator(); iter.hasNext(); ) {
	    	    	    TabGen tg = iter.next();
	    	        	if (vOfTabGenKeyAnswered.contains(tg.getKey())) {
	    	            iter.remove();
	    	        	}
	    	    	}

	    		}
	    		
	    	}
	    	
	    	
	    	// Add Records
	    	int nOfResult = mVData.size();
	    	// The toast appears only when exactly 300 records remain after filtering, which means
	    	// the list cap was reached and nothing was filtered out.
	    	if (!mIsMap && nOfResult == 300) {
				mFrmMdcApp.showToast(String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), nOfResult));
			}
	    	if (mIsMap) {
	    		addRecordMap();
	    	} else {
		    	addRecordList(openClickWhenOnlyOne);
	    	}
	    	
	    	if (nOfResult > 0) {
	    		dataFound = true;
	    	}
			
		} catch(Exception e) {
			Logger.e(e);
		}
		
		return dataFound;
    }
	
	
	/**
	 * Shows a waiting dialog, hides the result list and resets the buttons, then runs addRecord
	 * from a handler message 300 ms later. The list is shown again only if records were found; the
	 * dialog is dismissed either way.
	 */
	private synchronized void search(final Vector<String> vOfRecordKey, final boolean openClickWhenOnlyOne) {
		
		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);
		
		// If filtering by barcode, clear any other previous answer (only for single selection)
		if (mCurrentQuestion.getTipo() == 12 ||
				mCurrentQuestion.getTipo() == 126) {
			// For single-choice types, an auto-selecting search, such as a barcode search, first
			// clears the previous answer so that the scanned record can replace it.
			if (openClickWhenOnlyOne) {
				clearTgAnswer();
			}
		}
		
		// The buttons are reset because addRecord rebuilds them and sets the checked radio again
		// from the answer keys.
		lastCheckedRadioButton = null;
		vOfCb.clear();			
		panelContentSearchResultList.setVisibility(View.GONE);
		
		// Searching data an response to user 
		new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (addRecord(vOfRecordKey, openClickWhenOnlyOne)) {					
					panelContentSearchResultList.setVisibility(View.VISIBLE);
				}
		    	ProgressDialog.dismissWaitingDialog();
		    }
		}.sendEmptyMessageDelayed(0, 300);
		
	}
		
	// *************************************************************
	// Advanced feature - retrieve the default record for this lookup
	// *************************************************************		
	
	
	private Vector<TabGen> getDefault() throws Exception {
		
		// Reads the default keys stored for this lookup table and question idd. When a reference
		// value exists, a record is read only for keys that start with it. Radio types 12 and 126
		// keep only the last record found; other types keep all of them.
		Vector<TabGen> vOfTg = new Vector<>();
		
		// Check if TabGenExt definition exist
		// Only for default purposes
		Vector<TabGenExt> vOfTgExt = AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(mCurrentQuestion.getLookupTableName(), mCurrentQuestion.getIdd());
		if (vOfTgExt.size() > 0) {
			TabGen tg = null;
			String refVal = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
			for (TabGenExt tgExt : vOfTgExt) {
				String key = tgExt.getKey();
				
				if (refVal.length() > 0) {
					if (key.startsWith(refVal)) {
						tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), key);
					}
				} else {
					tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(mCurrentQuestion.getLookupTableName(), key);
				}
				if (tg != null) {
					if (mCurrentQuestion.getTipo() == 12 || mCurrentQuestion.getTipo() == 126) {
						// Only the last record will be kept as default
						vOfTg.clear();
					}
					vOfTg.add(tg);
				}
			}
		}	

		return vOfTg;
	}
	
	
	
	

	// *************************************************************
	// Reference compatibility
	// *************************************************************	
	
	private boolean isCurrentAnswerOfLookupIsCompatibleWithReference(Question question) {
		// The check is a case-insensitive prefix test: reference "IT" with stored key "it-042" is
		// compatible, "FR-001" is not. Questions without a reference, or without an answer, always
		// pass.
		if (question.isReferenced()) {
			String referenceVal = AppDataCollection.getInstance().getReferenceValueOfLookup(question).toLowerCase();
			Answer answer = question.getAnswer();
			if (answer != null) {
				String value = answer.getVal().toLowerCase();
				if (!value.startsWith(referenceVal)) {
					// The key is not compatible with the reference value
					return false;
				}
			}
		}
		return true;
	}
	
	// *************************************************************
	// Row management methods
	// *************************************************************		
	
	private LinearLayout getRowPanel(TabGen tg) {
		// Matches record keys exactly, including case; the result is null when no row shows the
		// record.
		for (LinearLayout rowPanel : vOfRowPanel) {
			ViewTag viewTag = (ViewTag) rowPanel.getTag();
			TabGen tgV = (TabGen) viewTag.getTg();
			if (tg.getKey().equals(tgV.getKey())) {
				return rowPanel;
			}
		}
		return null;
	}
	
	private CompoundButton getCb(TabGen tg) {
		// Same exact key match over the buttons; the result is null when the record has no button,
		// for example for the text-only types.
		for (CompoundButton cb : vOfCb) {
			ViewTag viewTag = (ViewTag) cb.getTag();
			TabGen tgV = (TabGen) viewTag.getTg();
			if (tg.getKey().equals(tgV.getKey())) {
				return cb;
			}
		}
		return null;
	}	
	
	/**
	 * Errors are ignored, for example a null view or a view with no parent.
	 */
	private void selfRemoveView(View viewToRemove) {
		try {
			ViewGroup parent = ((ViewGroup) viewToRemove.getParent());
			parent.removeView(viewToRemove);
		} catch (Exception e) { }
	}
	
	/**
	 * Removes a record that no longer exists from the answer, from vOfCb and from the screen. A
	 * missing button is ignored, so the row is still removed.
	 */
	private void removeDataAndUIElements(TabGen tg) {
		try {
			
			removeTgFromAnswer(tg);

			try {
				CompoundButton cb = getCb(tg);
				selfRemoveView(cb);
				vOfCb.remove(cb);
			} catch (Exception e) { }
			
			LinearLayout rowPanel = getRowPanel(tg);					
			selfRemoveView(rowPanel);
			vOfRowPanel.remove(rowPanel);
		} catch (Exception e) { 
			Logger.e(e);
		}		
	}
	
	
	/**
	 * Prefers the itemDesc view and uses itemValue when the layout has none, then rebuilds the
	 * row's lookup buttons for the fresh record.
	 */
	private void setMainTgRow(LinearLayout rowPanel, TabGen tg) {
		try {
			TextView txtDesc = null;
			txtDesc = (TextView) rowPanel.findViewById(R.id.itemDesc);
			if (txtDesc == null) {
				txtDesc = (TextView) rowPanel.findViewById(R.id.itemValue);
			}
			txtDesc.setText(Html.fromHtml(tg.getVal01()));				
			setLookupRow(rowPanel,mTgDef,tg,new OnLookupButtonListener() {
				@Override
				public void onButtonClicked(TabGenDef tgDef, TabGen tg, int buttonPosition) {
					btnLookupClicked(tg);
				}
			});
			
		} catch (Exception e) {
			Logger.e(e);
		}		
	}
	

	
	// Lookup click
	private void btnLookupClicked(final TabGen tg) {
		// After a lookup button action, the record is read again in the segment matching the
		// theme. If it still exists, its row is refreshed; otherwise the record is removed from
		// the answer and from the list.
		try {				
			
			// SEARCH TAB-GEN
			// Depending on theme, the LIST or DETAIL segment is used
			TabGenSegment.RecType recType = TabGenSegment.RecType.LIST;
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
				recType = TabGenSegment.RecType.DETAIL;					
			}					
			LinearLayout rowPanel = getRowPanel(tg);
			TabGen vtg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tg.getTabName(), tg.getKey(), recType);
			if (vtg!=null) {
				setMainTgRow(rowPanel,vtg);
			} else {
				removeDataAndUIElements(tg);
			}
		} catch (Exception e) {
			Logger.e(e);
		}

	}
	
	// *************************************************************
	// On Validate method
	// *************************************************************		
	
		@Override
		public boolean onValidate() {
			// Always valid; any rules on required selection are not checked by this method.
			return true;
		}

}
