/*
 * Shows a lookup question as a grid of cards, one per generic-table record (TabGen) found for the
 * current search term and the question's reference filter. Each card carries one input whose kind
 * (single-line text, memo, integer, decimal, date or time) depends on the question tipo. refresh()
 * is the central path: it queries the database, fills mVData and the parallel view vectors, and
 * restores previous answers. The answer getters then read those same vectors back, so their
 * content and order define what is saved. onAddComponents must run first, since it creates
 * mLayoutResult and the search field that refresh reads.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode.KeyboardBarcodeManager;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.EditTextAsDateTime;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.OnLookupButtonListener;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.specs.QUiTheme;
import com.belsaro.mdc.android.os.MdcHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements TextWatcher so that this single instance can be added as a listener to every value
 * field it builds. Of the three callbacks, only afterTextChanged does any work.
 */
public class PanelQuestionAnswerLookupGrid extends PanelQuestion implements TextWatcher {


	// PRIVATE CONSTANTS ///////////////////////////////////////
	private static final int DEFAULT_LINE_NUMBER_OF_MEMO_TEXT = 6;

	// PRIVATE VARIABLES ///////////////////////////////////////
	private Vector<TabGen> mVData = null;
	/**
	 * Holds the cards in build order, one per shown record. Each card's tag is a ViewTag holding
	 * its record, and getRowPanel finds a card through that tag by key.
	 */
	private Vector<LinearLayout> mVOfRowPanel = null;
	/**
	 * Holds the text, memo, integer and decimal fields. The tipo is fixed for the question, so a
	 * given refresh fills only one of mVOfTxt, mVOfTm and mVOfDt.
	 */
	private Vector<EditText> mVOfTxt = null;
	/**
	 * Holds the time fields of tipo 132/1320 rows, each tagged with its record.
	 */
	private Vector<EditText> mVOfTm = null;
	/**
	 * Holds the date fields of tipo 131/1310 rows, each tagged with its record.
	 */
	private Vector<EditText> mVOfDt = null;

	/**
	 * Inflated only when mShowSearchPanel is true; otherwise it stays null.
	 */
	private LinearLayout panelContentSearchBar = null;
	private LinearLayout mLayoutResult = null;
	private TextView mTxtSum = null;
	/**
	 * Stays null without a search panel. getFindValue checks mShowSearchPanel before reading it.
	 */
	private EditText txtSearch = null;

	/**
	 * Definition of the table whose records are shown. refresh swaps in the alternative table's
	 * definition only when the fallback search returns records.
	 */
	private TabGenDef mTgDef = null;

	private boolean mShowSearchPanel = false;
	private boolean mCanUseBarcode = false;
	/**
	 * Only refresh sets this to true, for tipo 128 or 129 with an amount field, and this private
	 * field is never set back to false. From then on afterTextChanged recomputes the total on
	 * every edit.
	 */
	private boolean mCalcAmountRequired = false;



	/**
	 * Only creates the view vectors. mVData and mTgDef stay null and no query runs until refresh
	 * is called.
	 */
	public PanelQuestionAnswerLookupGrid(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion, boolean showSearchPanel) {
		super(frmMdcApp, inflater, currentQuestion);
		mVOfRowPanel = new Vector<LinearLayout>(); 
		mVOfTxt = new Vector<EditText>(); 
		mVOfTm = new Vector<EditText>(); 
		mVOfDt = new Vector<EditText>(); 
		mShowSearchPanel = showSearchPanel;
	}



	/**
	 * Builds the result layout and, when requested, the search bar with its manual and barcode
	 * buttons. Without a search panel, results are loaded at once. With one, they are loaded at
	 * start only when explode-on-start is set. The returned component puts the search bar in the
	 * fixed area when it exists; otherwise the result list itself becomes the fixed content.
	 */
	@SuppressLint("NewApi")
	@Override
	public PanelQuestionComponent onAddComponents() {

		// Inflata layout per risultati lookup
		LinearLayout pnlContentResultList = (LinearLayout)mInflater.inflate(R.layout.panel_question_lookup_grid, null);


		// Layout dei risultati
		mLayoutResult = (LinearLayout)pnlContentResultList.findViewById(R.id.listLayoutResult);
		// refresh makes this total label visible only when an amount total is needed.
		mTxtSum = (TextView)pnlContentResultList.findViewById(R.id.txtSum);


		// Inflata layout ricerca solo se richiesta
		if (mShowSearchPanel) {

			// Inflata layout per il pulsante di ricerca manuale/barcode
			panelContentSearchBar = (LinearLayout)mInflater.inflate(R.layout.panel_question_lookup_search_bar, null);



			// Editext per parametro di filtro
			txtSearch = (EditText)panelContentSearchBar.findViewById(R.id.txtSearch);
			txtSearch.requestFocus();
			// Search runs on the key-up of Enter, so one press triggers one search instead of also
			// firing on key-down. Returning false leaves the key for the field's own handling.
			txtSearch.setOnKeyListener(
					new View.OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
									PanelQuestionAnswerLookupGrid.this.search();
								}
							}
							return false ;
						}
					}
					);
			// Only the emoji filter is set here, with no length filter, so the search term is not
			// capped by the question's max chars.
			InputFilter[] filters = new InputFilter[] { GuiUtils.getEmojiFilter() };  
			txtSearch.setFilters(filters);
			// Lookups that expect a number get a signed numeric keyboard on the search field.
			if (mCurrentQuestion.isLookupNumberInputType())
				txtSearch.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED );



			// Pulsante di ricerca manuale
			ImageButton btnSearch = (ImageButton)panelContentSearchBar.findViewById(R.id.btnSearch);
			// Every search button, manual or barcode, calls the same search(). That method reads
			// whatever text is currently in txtSearch.
			btnSearch.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							PanelQuestionAnswerLookupGrid.this.search();	
						}
					}
					); 



			// Pulsante di ricerca barcode
			ImageButton btnSearchBarcode = (ImageButton)panelContentSearchBar.findViewById(R.id.btnSearchBarcode);
			// The camera barcode button only triggers search() here; the query uses the text
			// already present in the search field.
			btnSearchBarcode.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							PanelQuestionAnswerLookupGrid.this.search();	
						}
					}
					); 

			// Gestione comparsa pulsanti manuale e barcode
			btnSearchBarcode.setVisibility(View.GONE);
			// The camera barcode button starts hidden. In mandatory mode it replaces the manual
			// button; in optional mode the two are shown side by side.
			if (mCurrentQuestion.isCameraBarcodeAcquireMandatory()) { // Solo barcode
				btnSearch.setVisibility(View.GONE);
				btnSearchBarcode.setVisibility(View.VISIBLE);
			} else if(mCurrentQuestion.isCameraBarcodeAcquireOptional()) { // Barcode + ricerca manuale
				btnSearch.setVisibility(View.VISIBLE);
				btnSearchBarcode.setVisibility(View.VISIBLE);
			}


			// Pulsante di ricerca KDC / Integrated Barcode
			ImageButton btnSearchKdc = (ImageButton)panelContentSearchBar.findViewById(R.id.btnSearchKdc);
			// The KDC / integrated barcode button also calls search() on the current search text.
			btnSearchKdc.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							PanelQuestionAnswerLookupGrid.this.search();	
						}
					}
					);


			// Gestione comparsa pulsanti manuale e KDC / Integrated Barcode
			btnSearchKdc.setVisibility(View.GONE);
			// These branches run after the camera ones, so they can override btnSearch visibility.
			// For example, camera optional plus KDC mandatory ends with btnSearch hidden.
			if(mCurrentQuestion.isKdcBarcodeAcquireMandatory()) { // Ricerca KDC barcode
				btnSearch.setVisibility(View.GONE);
				btnSearchKdc.setVisibility(View.VISIBLE);
				mCanUseBarcode = true;
				// In mandatory mode, touches on the field are consumed and the cursor is hidden,
				// so the field cannot be tapped to type into.
				setSearchFieldEditable(false);
			} else if(mCurrentQuestion.isKdcBarcodeAcquireOptional()) { // Ricerca KDC barcode e ricerca manuale
				btnSearch.setVisibility(View.VISIBLE);
				btnSearchKdc.setVisibility(View.VISIBLE);
				mCanUseBarcode = true;
			} else if(mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()) { // Integrated Barcode
				btnSearch.setVisibility(View.GONE);
				btnSearchKdc.setVisibility(View.VISIBLE);
				setSearchFieldEditable(false);
				if (BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()) {
					new KeyboardBarcodeManager(mFrmMdcApp, mCurrentQuestion, txtSearch)
					.setBarcodeCallback(new KeyboardBarcodeManager.IntegratedBarcodeCallback() {
						@Override
						public void onBarcodeData(String barcode) {
							// On each barcode the callback runs search(), which reads the term
							// from txtSearch, the field the manager was given.
							PanelQuestionAnswerLookupGrid.this.search();	
						}
					});
				} else if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
					mCanUseBarcode = true;
				}
			}

			
			// Masked input
			if (mCurrentQuestion.isMasked())
				txtSearch.setTransformationMethod(new PasswordTransformationMethod());

			
			// Esecuzione ricerca con barcode
			if (
					(
					mCurrentQuestion.isCameraBarcodeAcquireMandatory() || mCurrentQuestion.isCameraBarcodeAcquireOptional()
					)
					&&
					mCurrentQuestion.isAcquireAutostart()
					) {
				// Autostart searches only when the field is empty, so a term that is already
				// present does not trigger a search on its own.
				if (txtSearch.getText().length() <= 0) {
					search();	
				}
			}



			// Calcolo dei risultati in funzione del parametro di ricerca attuale
			if (mCurrentQuestion.isLookupExplodeOnStart()) {
				// With a search panel and no explode-on-start, the list stays empty until the
				// first search.
				refresh(); // recupera i risultati della ricerca con filtro attuale
			}

		} else {
			
			// Calcolo dei risultati in funzione del parametro di ricerca attuale
			refresh(); // recupera i risultati della ricerca con filtro attuale
			
		}

		// Recover del componente
		PanelQuestionComponent panelQuestionComponent;
		// With the search bar, the bar is the fixed content and the result list goes in the main
		// area. Without it, the result list is passed as the fixed content and the main content is
		// null.
		if (mShowSearchPanel) {
			panelQuestionComponent = new PanelQuestionComponent(pnlContentResultList, true, true);
			panelQuestionComponent.setFixedPanelConent(panelContentSearchBar, true);
		} else {
			panelQuestionComponent = new PanelQuestionComponent(null, true, true);
			panelQuestionComponent.setFixedPanelConent(pnlContentResultList);
		}
		return panelQuestionComponent;
	}


	

	/**
	 * Ignores every activity result and always reports success.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}




	/**
	 * Refresha elenco elementi correlati
	 */
	@Override
	public void refresh() {


		/* Pulisce layout risultato */
		mVOfRowPanel.clear();
		// All four vectors and the layout are emptied together. That way the key lookups and the
		// answer getters see only the rows built in this pass.
		mVOfTxt.clear();
		mVOfTm.clear();
		mVOfDt.clear();
		mLayoutResult.removeAllViews();
		// Without a search panel this is "", so the query is narrowed only by the reference
		// filter.
		String findValue = getFindValue();


		/* definizioni */
		String lookupTabGen = mCurrentQuestion.getLookupTableName();
		String lookupTabGenAlternative = mCurrentQuestion.getLookupAlternativeTableName();
		// Reference value taken from another answer. An empty value selects the search overload
		// that takes no filter.
		String autoFilter = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		int searchField = mCurrentQuestion.getLookupSearchFieldIndex();
		int orderField = mCurrentQuestion.getLookupOrderFieldIndex();
		// Any order type other than ASC maps to DESC.
		DAOTabGen.SearchOrderType orderType = mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC ? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;

		// Filters
		int maxLength1 = mCurrentQuestion.getMaxChars() > 0 ? mCurrentQuestion.getMaxChars() : 250;
		int maxLength2 = mCurrentQuestion.getMaxChars() > 0 ? mCurrentQuestion.getMaxChars() : 500;
		InputFilter[] filters = new InputFilter[] { GuiUtils.getEmojiFilter(), new InputFilter.LengthFilter(maxLength1) }; 
		InputFilter[] filtersMemo = new InputFilter[] { GuiUtils.getEmojiFilter(), new InputFilter.LengthFilter(maxLength2) };
		// Integer and decimal fields are capped at 20 characters whatever the question's max chars
		// is.
		InputFilter[] filtersInteger = new InputFilter[] { new InputFilter.LengthFilter(20) };
		InputFilter[] filtersDecimal = new InputFilter[] { new InputFilter.LengthFilter(20) };

		try {

			/* Recupera tipo lookup (modalità con o senza detail) */
			mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupTabGen);
			// Theme A loads DETAIL records and every other theme LIST. btnLookupClicked repeats
			// the same choice, so reloaded rows keep the same kind.
			TabGenSegment.RecType recType = TabGenSegment.RecType.LIST;
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
				recType = TabGenSegment.RecType.DETAIL; 
			}


			/* Recupero records */
			if (autoFilter.length() > 0) {

				// 300 is the record limit passed to the query. The same number is checked after
				// filtering to decide on the "found more than" toast.
				mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
						lookupTabGen, 
						autoFilter, 
						searchField, 
						findValue, 
						orderField, 
						orderType, 
						300, 
						recType,
						mCurrentQuestion.getIdq(),
						mCurrentQuestion.getIdd()
						);

			} else {

				mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
						lookupTabGen, 
						searchField, 
						findValue, 
						orderField, 
						orderType, 
						300, 
						recType,
						mCurrentQuestion.getIdq(),
						mCurrentQuestion.getIdd()
						);

			}


			/* Se la ricerca non produce risultati, ritenta la ricerca sulla tabgen secondaria */
			if (mVData.size() == 0 && lookupTabGenAlternative.length() > 0) {

				if (autoFilter.length() > 0) {
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
							lookupTabGenAlternative, 
							autoFilter, 
							searchField, 
							findValue, 
							orderField, 
							orderType, 
							300, 
							recType,
							mCurrentQuestion.getIdq(),
							mCurrentQuestion.getIdd()
							);
				} 

				if (autoFilter.length() == 0 || mVData.size() == 0) {
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(
							lookupTabGenAlternative, 
							searchField, 
							findValue, 
							orderField, 
							orderType, 
							300, 
							recType,
							mCurrentQuestion.getIdq(),
							mCurrentQuestion.getIdd()
							);
				} 

				// The definition switches only when the alternative table produced records. An
				// empty result keeps the primary table's definition.
				if (mVData.size() > 0) {
					mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupTabGenAlternative);
				}

			} /* FINE tentativo ricerca con tabgen alternativa */



			/* Operazioni al fine di eliminare dall'elenco le voci riferite a tavole/tabkey per le quali è già stata detta una risposta (solo per flag isNotAcceptMultiAnswerAtSameRecord attivo) */
			if (mTgDef != null) {
				// Drops records whose key already appears in this question's answers. It removes
				// through the iterator because removing from the Vector directly while looping
				// would throw ConcurrentModificationException.
				if (mTgDef.isNotAcceptMultiAnswerAtSameRecord()) { // Non accetta di essere responsa due volte

					Vector<String> tabGenKeys = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
					Iterator<TabGen> iterator = mVData.listIterator();
					while(iterator.hasNext()) {
						TabGen currentTabGen = iterator.next();
						if(tabGenKeys.contains(currentTabGen.getKey())){
							iterator.remove();
						}
					}

				}
			}



			/* Avviso se raggiunto il numero massimo di records */
			int i = mVData.size();
			if (i == 300) {
				mFrmMdcApp.showToast(String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), i) );
			}




			/* Values from answer (Pipe separated values in case of multi answer) */
			Vector<String> valAnsw = new Vector<String>(mVData.size()); // pregressive idx answer
			// Extended answers keyed by table and record key. getPrevAnswerVal prefers these over
			// position-based tokens.
			Vector<AnswerExt> valAnswExt = mCurrentQuestion.getListOfAnswersExt(); // answer by listview row
			if (valAnswExt == null) valAnswExt = new Vector<AnswerExt>();
			if (mCurrentQuestion.getAnswer() != null) {
				String val = mCurrentQuestion.getAnswer().getVal();
				StringTokenizerUtils st = new StringTokenizerUtils(val, "|");
				while(st.hasMoreElements()) {
					valAnsw.addElement(st.nextString());
				}


				// Valutare la necessità di "svuotare" la lista delle risposte (es. quando l'utente ritorna nella domanda precendente
				// e modifica il valore della domanda lookup sia deve cancellare la memoria delle risposte precedenti)
				if(mCurrentQuestion.getLastRefereceValueUsed() != null &
						!autoFilter.equalsIgnoreCase(mCurrentQuestion.getLastRefereceValueUsed())) {		
					valAnsw.clear();
					valAnswExt.clear();
				}
			}






			/* Popolo il layout dinamico delle risposte */
			if (i > 0) {

				// Builds one card per record. The tipo picks one branch for every row, and a tipo
				// matching no branch adds no card.
				int idx = mVData.size(); for(int z=0; z<idx; z++ ) {

					TabGen curTg = mVData.get(z);

					/* Valore di default da tavola */
					String valDefFromTable = mCurrentQuestion.getValdef();							
					try {

						TabGenExt tabGenExt = AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(curTg.getTabName(), curTg.getKey(), mCurrentQuestion.getIdd());
						if (tabGenExt != null) {
							if (tabGenExt.getDefValue().length() > 0) {
								valDefFromTable = tabGenExt.getDefValue();
							}
						}

					} catch (Exception e) {
						Logger.e(e);
					}


					/* Template di selezione layout */
					LinearLayout v = null;
					// Tipo 127/1270 builds a single-line text field. The layout is chosen by
					// theme, STANDARD or A.
					if (mCurrentQuestion.getTipo() == 127 || mCurrentQuestion.getTipo() == 1270) {


						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null);
						} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						} 


						// Sfondo card mantenendo il padding originale
						int paddingLeft0 = v.getPaddingLeft();
						int paddingTop0 = v.getPaddingTop();
						int paddingRight0 = v.getPaddingRight();
						int paddingBottom0 = v.getPaddingBottom();
						{
							v.setBackgroundResource(R.drawable.bg_card);
						}
						v.setPadding(paddingLeft0, paddingTop0, paddingRight0, paddingBottom0); // Padding originale


						// Tag
						v.setTag(new ViewTag(curTg));

						// Element func. for edittext
						((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(curTg.getVal01()));
						((TextView)v.findViewById(R.id.itemSpacer)).setVisibility(View.GONE);

						EditText edtItemValue = ((EditText)v.findViewById(R.id.itemValue));	
						edtItemValue.setEnabled(!mCurrentQuestion.isReadOnly());
						edtItemValue.setTag(new ViewTag(curTg));
						edtItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
						edtItemValue.setFilters(filters);
						edtItemValue.setGravity(Gravity.NO_GRAVITY);
						// This panel is the watcher; afterTextChanged recomputes the total when
						// one is needed.
						edtItemValue.addTextChangedListener(this);

						// Valore precedente o di default
						String value = getPrevAnswerVal(valAnsw, z, valAnswExt, curTg);
						if (value.isEmpty() == false) {
							edtItemValue.setText(value);
						} else {
							edtItemValue.setText(valDefFromTable);
						}

						// Element func. for lookup button
						setLookupRow(v, mTgDef, curTg, new OnLookupButtonListener() {

							@Override
							public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
								PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
							}

						});

						// Indexing
						mVOfTxt.add(edtItemValue);
						mVOfRowPanel.add(v);

						// Add view to layout
						{
							// Nessun margine superiore per la prima riga
							int topMargin = z==0 ? 0 : (int)mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, topMargin, 0, 0);
							mLayoutResult.addView(v, lp);
						}




					} else if (mCurrentQuestion.getTipo() == 133 || mCurrentQuestion.getTipo() == 1330) {


						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null);
						} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						} 


						// Sfondo card mantenendo il padding originale
						int paddingLeft0 = v.getPaddingLeft();
						int paddingTop0 = v.getPaddingTop();
						int paddingRight0 = v.getPaddingRight();
						int paddingBottom0 = v.getPaddingBottom();
						{
							v.setBackgroundResource(R.drawable.bg_card);
						}
						v.setPadding(paddingLeft0, paddingTop0, paddingRight0, paddingBottom0); // Padding originale


						// Tag
						v.setTag(new ViewTag(curTg));

						// Element func. for edittext
						((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(curTg.getVal01()));
						((TextView)v.findViewById(R.id.itemSpacer)).setVisibility(View.GONE);

						EditText edtItemValue = ((EditText)v.findViewById(R.id.itemValue));	
						edtItemValue.setEnabled(!mCurrentQuestion.isReadOnly());
						edtItemValue.setTag(new ViewTag(curTg));
						edtItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
						edtItemValue.setLines(DEFAULT_LINE_NUMBER_OF_MEMO_TEXT); 
						edtItemValue.setFilters(filtersMemo);
						edtItemValue.setGravity(Gravity.TOP);
						edtItemValue.addTextChangedListener(this);

						// Valore precedente o di default
						String value = getPrevAnswerVal(valAnsw, z, valAnswExt, curTg);
						if (value.isEmpty() == false) {
							edtItemValue.setText(value);
						} else {
							edtItemValue.setText(valDefFromTable);
						}

						// Element func. for lookup button
						setLookupRow(v, mTgDef, curTg, new OnLookupButtonListener() {

							@Override
							public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
								PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
							}

						});

						// Indexing
						mVOfTxt.add(edtItemValue);
						mVOfRowPanel.add(v);

						// Add view to layout
						{
							// Nessun margine superiore per la prima riga
							int topMargin = z==0 ? 0 : (int)mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, topMargin, 0, 0);
							mLayoutResult.addView(v, lp);
						}




					} else if(mCurrentQuestion.getTipo() == 128
							|| mCurrentQuestion.getTipo() == 1280) {


						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null);
						} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						} 


						// Sfondo card mantenendo il padding originale
						int paddingLeft0 = v.getPaddingLeft();
						int paddingTop0 = v.getPaddingTop();
						int paddingRight0 = v.getPaddingRight();
						int paddingBottom0 = v.getPaddingBottom();
						{
							v.setBackgroundResource(R.drawable.bg_card);
						}
						v.setPadding(paddingLeft0, paddingTop0, paddingRight0, paddingBottom0); // Padding originale


						// Tag
						v.setTag(new ViewTag(curTg));

						// Element func. for edittext
						((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(curTg.getVal01()));
						((TextView)v.findViewById(R.id.itemSpacer)).setVisibility(View.VISIBLE);

						EditText edtItemValue = ((EditText)v.findViewById(R.id.itemValue));	
						edtItemValue.setEnabled(!mCurrentQuestion.isReadOnly());
						edtItemValue.setTag(new ViewTag(curTg));
						edtItemValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
						edtItemValue.setFilters(filtersInteger);
						edtItemValue.setGravity(Gravity.RIGHT);
						edtItemValue.setHint("0");
						edtItemValue.addTextChangedListener(this);


						// Abilitazione numerico smart
						EditTextAsNumeric.watchText(edtItemValue, false);

						String value = getPrevAnswerVal(valAnsw, z, valAnswExt, curTg);
						if (value.isEmpty() == false) {
							edtItemValue.setText(value);
						} else {
							edtItemValue.setText(valDefFromTable);
						}


						// Element func. for lookup button
						setLookupRow(v, mTgDef, curTg, new OnLookupButtonListener() {

							@Override
							public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
								PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
							}

						});



						// Abilitazione spinner numerico
						{
							// Each button parses the current text as an integer and writes it back
							// one higher or lower, for example "7" becomes "8". Clearing the error
							// removes any stale range message set by onValidate.
							ImageButton btnInc = (ImageButton)v.findViewById(R.id.btnInc);
							btnInc.setVisibility(View.VISIBLE);
							btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
							btnInc.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Lettura valore e in/decremento
									int value =  NumberUtils.convertStringToInteger(edtItemValue.getText().toString());
									// setText fires afterTextChanged, so the total follows each
									// button press.
									edtItemValue.setText(String.valueOf(value + 1));
									edtItemValue.setError(null);

								}

							});

							ImageButton btnDec = (ImageButton)v.findViewById(R.id.btnDec);
							btnDec.setVisibility(View.VISIBLE);
							btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
							btnDec.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Lettura valore e in/decremento
									int value =  NumberUtils.convertStringToInteger(edtItemValue.getText().toString());
									edtItemValue.setText(String.valueOf(value - 1));
									edtItemValue.setError(null);


								}

							});

						}



						// Indexing
						mVOfTxt.add(edtItemValue);
						mVOfRowPanel.add(v);

						// Add view to layout
						{
							// Nessun margine superiore per la prima riga
							int topMargin = z==0 ? 0 : (int)mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, topMargin, 0, 0);
							mLayoutResult.addView(v, lp);
						}




					} else if(mCurrentQuestion.getTipo() == 129
							|| mCurrentQuestion.getTipo() == 1290) {



						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null);
						} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext_theme_a, null);
						} 


						// Sfondo card mantenendo il padding originale
						int paddingLeft0 = v.getPaddingLeft();
						int paddingTop0 = v.getPaddingTop();
						int paddingRight0 = v.getPaddingRight();
						int paddingBottom0 = v.getPaddingBottom();
						{
							v.setBackgroundResource(R.drawable.bg_card);
						}
						v.setPadding(paddingLeft0, paddingTop0, paddingRight0, paddingBottom0); // Padding originale


						// Tag
						v.setTag(new ViewTag(curTg));

						// Element func. for edittext
						((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(curTg.getVal01()));
						((TextView)v.findViewById(R.id.itemSpacer)).setVisibility(View.VISIBLE);

						EditText edtItemValue = ((EditText)v.findViewById(R.id.itemValue));	
						edtItemValue.setEnabled(!mCurrentQuestion.isReadOnly());
						edtItemValue.setTag(new ViewTag(curTg));
						edtItemValue.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
						edtItemValue.setFilters(filtersDecimal);
						edtItemValue.setGravity(Gravity.RIGHT);
						// Hint "0" + separator + "00" mirrors the two-decimal format the
						// increment/decrement buttons write.
						edtItemValue.setHint("0" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "00");
						edtItemValue.addTextChangedListener(this);


						// Abilitazione numerico smart
						EditTextAsNumeric.watchText(edtItemValue, true);

						String value = getPrevAnswerVal(valAnsw, z, valAnswExt, curTg);
						if (value.isEmpty() == false) {
							edtItemValue.setText(value);
						} else {
							edtItemValue.setText(valDefFromTable);
						}


						// Element func. for lookup button
						setLookupRow(v, mTgDef, curTg, new OnLookupButtonListener() {

							@Override
							public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
								PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
							}

						});



						// Abilitazione spinner numerico
						{

							ImageButton btnInc = (ImageButton)v.findViewById(R.id.btnInc);
							btnInc.setVisibility(View.VISIBLE);
							btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
							btnInc.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Lettura valore e in/decremento
									double value =  NumberUtils.convertStringToDouble(edtItemValue.getText().toString());
									// Adds one and formats with two decimals in the default
									// locale. For example, 2.5 becomes "3.50", or "3,50" where the
									// comma is the decimal separator.
									String doubleString = new DecimalFormat("0.00").format(value+1);
									edtItemValue.setText(String.valueOf(doubleString));
									edtItemValue.setError(null);


								}

							});

							ImageButton btnDec = (ImageButton)v.findViewById(R.id.btnDec);
							btnDec.setVisibility(View.VISIBLE);
							btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
							btnDec.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// Lettura valore e in/decremento
									double value =  NumberUtils.convertStringToDouble(edtItemValue.getText().toString());
									// Same as the increment, one lower: 2.5 becomes "1.50" under
									// the "0.00" pattern.
									String doubeleString = new DecimalFormat("0.00").format(value-1);
									edtItemValue.setText(String.valueOf(doubeleString));
									edtItemValue.setError(null);


								}

							});

						}



						// Indexing
						mVOfTxt.add(edtItemValue);
						mVOfRowPanel.add(v);

						// Add view to layout
						{
							// Nessun margine superiore per la prima riga
							int topMargin = z==0 ? 0 : (int)mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, topMargin, 0, 0);
							mLayoutResult.addView(v, lp);
						}




					} else if(mCurrentQuestion.getTipo() == 131 || mCurrentQuestion.getTipo() == 1310) {

						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_datetime, null);
						} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_datetime_theme_a, null);
						} 

						
						// Sfondo card mantenendo il padding originale
						int paddingLeft0 = v.getPaddingLeft();
						int paddingTop0 = v.getPaddingTop();
						int paddingRight0 = v.getPaddingRight();
						int paddingBottom0 = v.getPaddingBottom();
						{
							v.setBackgroundResource(R.drawable.bg_card);
						}
						v.setPadding(paddingLeft0, paddingTop0, paddingRight0, paddingBottom0); // Padding originale


						// Tag
						v.setTag(new ViewTag(curTg));

						// Element func. for edittext
						((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(curTg.getVal01()));

						EditText edtItemDateTime = ((EditText)v.findViewById(R.id.itemValueDateTime));
						edtItemDateTime.setClickable(!mCurrentQuestion.isReadOnly());
						edtItemDateTime.setEnabled(!mCurrentQuestion.isReadOnly());
						edtItemDateTime.setTag(new ViewTag(curTg));

						EditTextAsDateTime editTextAsDateTime = new EditTextAsDateTime(edtItemDateTime, EditTextAsDateTime.FieldType.DATE, null);
						String value = getPrevAnswerVal(valAnsw, z, valAnswExt, curTg);
						if (value.isEmpty() == false) {
							// Saved and default values go through the same parse. The Calendar
							// hands setDateTime the same instant that was parsed.
							Calendar c = Calendar.getInstance();
							Date date = AppDateTime.convertStringToDate(value, 2);
							c.setTime(date);
							editTextAsDateTime.setDateTime(c.getTime());
						} else {
							Calendar c = Calendar.getInstance();
							Date date = AppDateTime.convertStringToDate(valDefFromTable, 2);
							c.setTime(date);
							editTextAsDateTime.setDateTime(c.getTime());
						}



						// Element func. for lookup button
						setLookupRow(v, mTgDef, curTg, new OnLookupButtonListener() {

							@Override
							public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
								PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
							}

						});


						// Indexing
						mVOfDt.add(edtItemDateTime);
						mVOfRowPanel.add(v);

						// Add view to layout
						{
							// Nessun margine superiore per la prima riga
							int topMargin = z==0 ? 0 : (int)mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, topMargin, 0, 0);
							mLayoutResult.addView(v, lp);
						}



					} else if(mCurrentQuestion.getTipo() == 132 || mCurrentQuestion.getTipo() == 1320) {

						if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_datetime, null);
						} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
							v = (LinearLayout)mInflater.inflate(R.layout.row_question_datetime_theme_a, null);
						} 

						// Sfondo card mantenendo il padding originale
						int paddingLeft0 = v.getPaddingLeft();
						int paddingTop0 = v.getPaddingTop();
						int paddingRight0 = v.getPaddingRight();
						int paddingBottom0 = v.getPaddingBottom();
						{
							v.setBackgroundResource(R.drawable.bg_card);
						}
						v.setPadding(paddingLeft0, paddingTop0, paddingRight0, paddingBottom0); // Padding originale


						// Tag
						v.setTag(new ViewTag(curTg));


						// Element func. for edittext
						((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(curTg.getVal01()));

						EditText edtItemDateTime = ((EditText)v.findViewById(R.id.itemValueDateTime));
						edtItemDateTime.setClickable(!mCurrentQuestion.isReadOnly());
						edtItemDateTime.setEnabled(!mCurrentQuestion.isReadOnly());
						edtItemDateTime.setTag(new ViewTag(curTg));

						EditTextAsDateTime editTextAsDateTime = new EditTextAsDateTime(edtItemDateTime, EditTextAsDateTime.FieldType.TIME, null);
						String value = getPrevAnswerVal(valAnsw, z, valAnswExt, curTg);
						if (value.isEmpty() == false) {
							Calendar c = Calendar.getInstance();
							Date date = AppDateTime.convertStringToTime(value, 21);
							c.setTime(date);
							editTextAsDateTime.setDateTime(c.getTime());
						} else {
							Calendar c = Calendar.getInstance();
							Date date = AppDateTime.convertStringToTime(valDefFromTable, 21);
							c.setTime(date);
							editTextAsDateTime.setDateTime(c.getTime());
						}



						// Element func. for lookup button
						setLookupRow(v, mTgDef, curTg, new OnLookupButtonListener() {

							@Override
							public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
								PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
							}

						});



						// Indexing
						mVOfTm.add(edtItemDateTime);
						mVOfRowPanel.add(v);

						// Add view to layout
						{
							// Nessun margine superiore per la prima riga
							int topMargin = z==0 ? 0 : (int)mFrmMdcApp.getResources().getDimension(R.dimen.cards_spacing);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, topMargin, 0, 0);
							mLayoutResult.addView(v, lp);
						}

					} 

				}


				/* Focus, totale e spaziatore finale */
				{
					// Focus is requested in the order text, date, time. Only one of these vectors
					// is filled per question, so the first field of that kind gets focus.
					if (mVOfTxt.size() > 0) {
						mVOfTxt.get(0).requestFocus();
					}

					if (mVOfDt.size() > 0) {
						mVOfDt.get(0).requestFocus();
					}

					if (mVOfTm.size() > 0) {
						mVOfTm.get(0).requestFocus();
					}

					// Eventuale calcolo amount
					if (mCurrentQuestion.isAmountFieldPresent()
							&& (
									mCurrentQuestion.getTipo() == 128
									||
									mCurrentQuestion.getTipo() == 129
									) 
							) 
					{
						mCalcAmountRequired = true;
						mTxtSum.setVisibility(View.VISIBLE);
						setAmount();
					}


					// Footer spaziatore
					LinearLayout v = new LinearLayout(mFrmMdcApp);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)mFrmMdcApp.getResources().getDimension(R.dimen.frm_question_scroll_bottom_margin));
					mLayoutResult.addView(v, lp);
				}

			}


		} catch (Exception e) {
			// A failure is logged and the list keeps whatever rows had been built up to that
			// point.
			Logger.e(e);
		}


	}



	/**
	 * Ricerca dal DB
	 */
	private void search() {

		// Shows the waiting dialog, then runs refresh from the handler after the delay. The dialog
		// is dismissed only after refresh returns.
		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);


		MdcHandler handler = new MdcHandler() {
			@Override
			public void handleMessage(final Message msg)  {

				PanelQuestionAnswerLookupGrid.this.refresh();

				ProgressDialog.dismissWaitingDialog();
			}
		};

		handler.sendEmptyMessageDelayed(0, 500); // 500mS per far si che dialog compaia prima di rispetto all'esecuzione del lookup


	}



	/**
	 * Returns the search text as typed, not trimmed, and "" when there is no search panel.
	 */
	private String getFindValue() {

		if (mShowSearchPanel) {
			String findValue = txtSearch.getText().toString();
			return findValue;
		} else {
			return "";
		}

	}




	/**
	 * The touch listener captures isEditable. Passing true lets touches through again, while false
	 * consumes every touch on the field.
	 */
	private void setSearchFieldEditable(boolean isEditable) {
		// Cursore visibile solo se il campo è editabile
		txtSearch.setCursorVisible(isEditable);
		
		
		
		// Se non editabile, il touch viene consumato per impedire la scrittura manuale nel campo
		txtSearch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (isEditable) {
					return false;
				} else {
					return true; // override del touch event
				}
			}
		});
		
		
	}






	// PRIVATE METHODS /////////////////////////////////////////

	/**
	 * Ritorna la risposta precedentemente data (Get previous answer value)
	 */
	private String getPrevAnswerVal(Vector<String> valAnsw, int idx, Vector<AnswerExt> valAnswExt, TabGen curTg) {

		/* Values in extended answer (if present has priority against pipe separated values) */
		String value = "";
		boolean exists = false;
		if (valAnswExt != null && valAnswExt.size()>0) {
			Iterator<AnswerExt> i = valAnswExt.iterator();
			while (i.hasNext()) {
				AnswerExt answerExt = i.next();
				// The key has the form "|TABLE|-|KEY|" and must equal the keyval built in
				// getCurrentAnswerExtValue. For example, table "ART" and key "42" give
				// "|ART|-|42|".
				String keyval = "|" + curTg.getTabName() + "|-|" + curTg.getKey() + "|"; 
				if (answerExt.getKeyval().equals(keyval)) {
					value = answerExt.getVal01();
					exists = true;
					break;
				}
			}
		} 


		// The position-based fallback is used only when no extended answer matched. An index
		// outside the token list leaves the value as "".
		if (exists == false && valAnsw != null && valAnsw.size()>0) {
			if (idx < valAnsw.size() && idx >= 0) {
				if (idx >= 0 && idx < valAnsw.size() ) 
					value = valAnsw.get(idx);
			}
		}

		return value;
	}


	/**
	 * Trova il panel associato alla riga del lookup attuale (find row panel by item tag)
	 */
	private LinearLayout getRowPanel(TabGen targetTabGen) {

		// Returns the first card whose record key matches, or null. Only the key is compared, not
		// the table name.
		LinearLayout targetRow = null;

		for (LinearLayout currentRow : mVOfRowPanel) {

			ViewTag currentViewTag = (ViewTag)currentRow.getTag();
			if (targetTabGen.getKey().equals(currentViewTag.getTg().getKey())) {
				targetRow = currentRow;	
				break;
			}

		} 

		return targetRow;

	}

	/**
	 * Trova il edittext associato alla riga del lookup attuale (find edit text by item tag expecting a single tab gen item)
	 */
	private EditText getTxt(TabGen targetTabGen) {

		// Returns the first text field whose record key matches, or null, as for date and time
		// tipos where mVOfTxt is empty.
		EditText targetEditText = null;

		for (EditText currentRow : mVOfTxt) {

			ViewTag currentViewTag = (ViewTag)currentRow.getTag();
			if (targetTabGen.getKey().equals(currentViewTag.getTg().getKey())) {
				targetEditText = currentRow;	
				break;
			}

		} 

		return targetEditText;


	}

	/**
	 * Trova il campo ora associato alla riga del lookup attuale (find time field by item tag expecting a single tab gen item)
	 */
	private EditText getTm(TabGen targetTabGen) {

		// Same key match over the time fields; null when none matches.
		EditText targetTimePicker = null;

		for (EditText currentRow : mVOfTm) {

			ViewTag currentViewTag = (ViewTag)currentRow.getTag();
			if (targetTabGen.getKey().equals(currentViewTag.getTg().getKey())) {
				targetTimePicker = currentRow;	
				break;
			}

		} 

		return targetTimePicker;


	}

	/**
	 * Trova il campo data associato alla riga del lookup attuale (find date field by item tag expecting a single tab gen item)
	 */
	private EditText getDt(TabGen targetTabGen) {

		// Same key match over the date fields; null when none matches.
		EditText targetDatePicker = null;

		for (EditText currentRow : mVOfDt) {

			ViewTag currentViewTag = (ViewTag)currentRow.getTag();
			if (targetTabGen.getKey().equals(currentViewTag.getTg().getKey())) {
				targetDatePicker = currentRow;	
				break;
			}

		} 

		return targetDatePicker;


	}


	/**
	 * Self removal of an Android UI Element
	 */
	private void selfRemoveView(View view) {

		// A null view or one without a parent makes the cast or removal throw, which is swallowed.
		// So removing a field that isn't there does nothing.
		try {
			ViewGroup parentView = (ViewGroup)view.getParent();
			parentView.removeView(view);
		} catch (Exception e) { }

	}

	/**
	 * Remove the TAB GEN data from the data container and elements from the UI
	 */
	private void removeDataAndUIElements(TabGen tabgen) {

		// Removes the record from mVData using TabGen's equals, then every field tied to its key,
		// then its card. Each field step has its own catch, so a missing field type does not stop
		// the card from being removed.
		try {

			/* Remove the TAB GEN data from the data container */
			mVData.remove(tabgen);


			/* Remove the UI Elements */

			// Edit text (question and grid lookup)
			try {
				// The field sits inside the card, so it is detached from the card first. The card
				// is then detached from mLayoutResult in the row-panel step.
				EditText item = this.getTxt(tabgen);
				selfRemoveView(item);
				mVOfTxt.remove(item);
			} catch (Exception e) { }

			// Time field (question and grid lookup)
			try {
				EditText item = this.getTm(tabgen);
				selfRemoveView(item);
				mVOfTm.remove(item);
			} catch (Exception e) { }

			// Date field (question and grid lookup)
			try {
				EditText item = this.getDt(tabgen);
				selfRemoveView(item);
				mVOfDt.remove(item);
			} catch (Exception e) { }

			// Row panel 
			{
				LinearLayout rowPanel = getRowPanel(tabgen);
				selfRemoveView(rowPanel);
				mVOfRowPanel.remove(rowPanel);
			}

		} catch (Exception e) {
			Logger.e(e);
		}


	}





	/**
	 * Binding
	 */
	private void setMainTgRow(LinearLayout v, TabGen tgMain) {

		// Rebinds only the description and the lookup button to the fresh record. The value field
		// is left alone, so any entered value stays, and the card's tag still holds the earlier
		// record object with the same key.
		try {

			/* Set dei valori */
			((TextView)v.findViewById(R.id.itemDesc)).setText(Html.fromHtml(tgMain.getVal01()));

			setLookupRow(v, mTgDef, tgMain, new OnLookupButtonListener() {

				@Override
				public void onButtonClicked(TabGenDef tabGenDef, TabGen tabgen, int itemPosition) {
					PanelQuestionAnswerLookupGrid.this.btnLookupClicked(tabgen);
				}

			});

		} catch (Exception e) {
			Logger.e(e);
		}

	}



	/**
	 * Richiede il refresh dell'entità TABGEN
	 */
	private void btnLookupClicked(TabGen tabgen) {

		try {

			// Uses the same theme-to-record-type rule as refresh, so the reloaded record has the
			// same shape as the one shown.
			TabGenSegment.RecType recType = TabGenSegment.RecType.LIST;
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
				recType = TabGenSegment.RecType.DETAIL; 
			}


			LinearLayout rowPanel = getRowPanel(tabgen);
			// Reloads by table and key. A null result means the record no longer exists, so its
			// data and views are removed.
			TabGen updatedTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabgen.getTabName(), tabgen.getKey(), recType);
			if (updatedTabGen != null) {
				setMainTgRow(rowPanel, updatedTabGen);
			} else {

				/*
				 * Il tabgen non è più disponibile  nella tavola di origine
				 * 
				 * L'item viene rimosso dei dati a disposizione (serve ad evitare altri refresh che potrebbero
				 * mostrare un item che effettivamente non esiste più) e dall'interfaccia utente 
				 */
				removeDataAndUIElements(tabgen);

			}


		} catch (Exception e) {
			Logger.e(e);
		}

	}





	/**
	 * Amount calculation
	 */
	private void setAmount() {


		try {

			// Normalizzo risultati
			DecimalFormat neat =  null;
			// Only tipo 129 shows two decimals. For example, fields "1.25" and "2" give "3.25",
			// while tipo 128 with "3" and "4" gives "7".
			if (mCurrentQuestion.getTipo() == 129)
				neat = new DecimalFormat("0.00");
			else 
				neat = new DecimalFormat("0");


			double dtmp = 0;
			// Sums every text field, empty ones included; how an empty string converts is decided
			// by NumberUtils.
			int idx = mVOfTxt.size(); 
			for(int z=0; z<idx; z++) {

				String sValue = mVOfTxt.get(z).getText().toString();


				double dResult = NumberUtils.convertStringToDouble(sValue);


				dtmp+= dResult;			
			}





			// Impostazione valore
			mTxtSum.setText("Totale: " + neat.format(dtmp));


		} catch (Exception e) {
			Logger.e(e);
		}


	}




	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs for every field this panel watches, including setText calls made while refresh
		// builds rows. On later refreshes the flag is already true, so each such setText re-sums
		// the fields collected so far.
		if (mCalcAmountRequired) {
			setAmount();
		}

	}





	


	/**
	 * Checks ranges only for tipo 128 and 129; every other tipo passes. Empty fields are skipped.
	 * The first field outside the range gets the message and stops validation with false.
	 */
	@Override
	public boolean onValidate() {
		
		// Range check (se presente)
		if (
				mCurrentQuestion.getTipo() == 128
				||
				mCurrentQuestion.getTipo() == 129
				) {
			
			String rangeMessage = "";
			// -Double.MAX_VALUE and Double.MAX_VALUE mark an unset bound. For example, min 0 and
			// max 10 give "min: 0.0 max: 10.0", while only max 10 gives " max: 10.0", which trim
			// turns into "max: 10.0".
			if (mCurrentQuestion.getRangeMin() != -Double.MAX_VALUE) {
				rangeMessage += "min: " + mCurrentQuestion.getRangeMin();
			}
			if (mCurrentQuestion.getRangeMax() != Double.MAX_VALUE) {
				rangeMessage += " max: " + mCurrentQuestion.getRangeMax();
			}
			rangeMessage = rangeMessage.trim();
			
			// Controllo numerico in caso di numerici
			for (EditText currentEditText : mVOfTxt) {
				String value = StringUtils.trimAndRemoveNewLine(currentEditText.getText().toString());
				if (value.isEmpty()) {
					// Determina che questi controlli sono SOLO in presenza di un valore
					continue;
				}
				double doubleValue = NumberUtils.convertStringToDouble(value);
				if (doubleValue < mCurrentQuestion.getRangeMin()) {
					currentEditText.setError(rangeMessage);
					return false;
				} else if (doubleValue > mCurrentQuestion.getRangeMax()) {
					currentEditText.setError(rangeMessage);
					return false;
				}
			}
			
		}
		
		// Se tutto è ok
		return true;
	}

	
	


	@Override
	public String getCurrentAnswerValue() {
		
		/**	Salvataggio valori da UI ///////////////////////////////////////////// */
		String value = "";
		// Joins the field values with "|" in vector order and strips the trailing separator. For
		// example, "3", "" and "5" give "3||5". Empty values keep their slot so positions still
		// match rows when refresh reads the answer back.
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);


		// Only tipos 131/1310 read the date fields and only 132/1320 the time fields. Every other
		// tipo joins the text fields.
		if (mCurrentQuestion.getTipo() == 131 || mCurrentQuestion.getTipo() == 1310) {

			for(EditText dt : mVOfDt) {
				sb.append(dt.getText().toString()); 
				sb.append("|");
			}

		} else if (mCurrentQuestion.getTipo() == 132 || mCurrentQuestion.getTipo() == 1320) {

			for(EditText tm : mVOfTm) {
				sb.append(tm.getText().toString()); 
				sb.append("|");
			}


		} else {

			for(EditText txt : mVOfTxt) {
				value = StringUtils.trimAndRemoveNewLine(txt.getText().toString());
				
				
				// Caso particolare per i numerici
				if (
						(
						mCurrentQuestion.getTipo() == 128
						|| mCurrentQuestion.getTipo() == 129
						)
						&& 
						value.equals("-")
						) {
					// For tipo 128/129, a lone "-" is cleared both in the saved value and on
					// screen.
					value = ""; // reimposto il risultato
					txt.setText("");
				}
				
				
				sb.append(value); 
				sb.append("|");
			}

		}
		// The builder is empty only when there are no fields, and the answer is then "".
		if (sb.length() > 0) {
			value = sb.toString();
			value = value.substring(0, value.length()-1); // Rimuove di fatto l'ultimo separatore
			sb.setLength(0);;
			sb.append(value);
		} 	



		/**	Restituzione risposta */
		value = sb.toString();
		return value;
	}

	

	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String answerContextKey) {

		// Builds one AnswerExt per non-empty field. Ordinals count from 1 over the kept fields
		// only, so "3", "" and "5" give ordinals 1 and 2. The keyval uses the same format that
		// getPrevAnswerVal matches.
		Vector<AnswerExt> vAns = new Vector<AnswerExt>();
		/**	Salvataggio valori da UI ///////////////////////////////////////////// */
		int ordinal = 1;

		String keyval = "";
		String val = "";
		if (mCurrentQuestion.getTipo() == 131 || mCurrentQuestion.getTipo() == 1310) {

			Calendar cal = Calendar.getInstance(); 
			for(EditText itemValue : mVOfDt) {

				val = itemValue.getText().toString();
				if (val.length() > 0) {

					ViewTag viewTag = (ViewTag)itemValue.getTag();
					keyval = "|"+ viewTag.getTg().getTabName() +"|"+"-"+"|"+ viewTag.getTg().getKey()+"|"; 
					AnswerExt answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ordinal, keyval, val, "", "", "", "", "", "", "", "", "", viewTag.getTg());
					vAns.add(answerExt);

					// Incremento ordine
					++ordinal;
				}

			}

		} else if (mCurrentQuestion.getTipo() == 132 || mCurrentQuestion.getTipo() == 1320) {

			for(EditText itemValue : mVOfTm) {

				val = itemValue.getText().toString();
				if (val.length() > 0) {

					ViewTag viewTag = (ViewTag)itemValue.getTag();
					keyval = "|"+ viewTag.getTg().getTabName() +"|"+"-"+"|"+ viewTag.getTg().getKey()+"|"; 
					AnswerExt answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ordinal, keyval, val, "", "", "", "", "", "", "", "", "", viewTag.getTg());
					vAns.add(answerExt);

					// Incremento ordine
					++ordinal;
				}

			}


		} else {

			for(EditText itemValue : mVOfTxt) {

				// Text values are trimmed and stripped of newlines before the empty check; date
				// and time values are taken as they are.
				val = StringUtils.trimAndRemoveNewLine(itemValue.getText().toString());
				if (val.length() > 0) {

					ViewTag viewTag = (ViewTag)itemValue.getTag();
					keyval = "|"+ viewTag.getTg().getTabName() +"|"+"-"+"|"+ viewTag.getTg().getKey()+"|"; 
					AnswerExt answerExt = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ordinal, keyval, val, "", "", "", "", "", "", "", "", "", viewTag.getTg());
					vAns.add(answerExt);

					// Incremento ordine
					++ordinal;
				}


			}

		}


		Logger.d("getCurrentAnswerExtValue: " + vAns);
		return vAns;
	}






	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		
		/**
		 * Summary: una riga con i valori non vuoti del pannello, aggiunta solo se presente almeno un valore
		 */

		// Creo riga della modalità attuale
		AppDataCollectionSummary.SummaryRowGenerator summary = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		// The generator gathers one addRow per non-empty field into a single SummaryRow. The
		// result therefore holds at most one element, and none when every field is empty.
		Vector<AppDataCollectionSummary.SummaryRow> result = new Vector<AppDataCollectionSummary.SummaryRow>();

		boolean isAddable = false;
		if (mCurrentQuestion.getTipo() == 131 || mCurrentQuestion.getTipo() == 1310) {

			for(EditText itemValue : mVOfDt) {

				String value = itemValue.getText().toString();
				if (value.length() > 0) {

					ViewTag viewTag = (ViewTag)itemValue.getTag();

					// Set dell'origine/definizione
					if (mTgDef != null) {
						// The source table is attached only when a definition was loaded.
						summary.setValTable(mTgDef, viewTag.getTg());
					}

					// Set del valore
					summary.setVal1(viewTag.getTg().getVal01());
					summary.setVal2(value);
					summary.addRow();

					// Flag indicante presenza di almeno un elemento nelle summary
					isAddable = true;
				}	
			}

		} else if (mCurrentQuestion.getTipo() == 132 || mCurrentQuestion.getTipo() == 1320) {

			for(EditText itemValue : mVOfTm) {

				String value = itemValue.getText().toString();
				if (value.length() > 0) {

					ViewTag viewTag = (ViewTag)itemValue.getTag();

					// Set dell'origine/definizione
					if (mTgDef != null) {
						summary.setValTable(mTgDef, viewTag.getTg());
					}

					// Set del valore
					summary.setVal1(viewTag.getTg().getVal01());
					summary.setVal2(value);
					summary.addRow();

					// Flag indicante presenza di almeno un elemento nelle summary
					isAddable = true;
				}	


			}


		} else {

			for(EditText itemValue : mVOfTxt) {

				String value = StringUtils.trimAndRemoveNewLine(itemValue.getText().toString());
				if (value.length() > 0) {

					ViewTag viewTag = (ViewTag)itemValue.getTag();

					// Set dell'origine/definizione
					if (mTgDef != null) {
						summary.setValTable(mTgDef, viewTag.getTg());
					}

					// Set del valore
					summary.setVal1(viewTag.getTg().getVal01());
					summary.setVal2(value);
					summary.addRow();

					// Flag indicante presenza di almeno un elemento nelle summary
					isAddable = true;
				}	


			}

		}

		// Se la riga è valida la aggiungo al vettore
		if (isAddable) {
			result.add(summary.getSummaryRow());
		}


		return result;


	}






	@Override
	public void onSortButtonClick(final OnSortCallback sortCallback) {
		
		// After the drag sort, refresh rebuilds the rows first and then the caller's callback
		// runs, so the caller sees the rebuilt panel.
		showLookupDragSort(mVData, new OnSortCallback() {

			@Override
			public void onSort(Vector<TabGen> vData, int lineOfMemoBox) {
				
				PanelQuestionAnswerLookupGrid.this.refresh();
				sortCallback.onSort(vData, lineOfMemoBox);
				
			}
			
		});


	}









	/**
	 * Ties a view to its record. Every lookup in this panel compares only the record key held
	 * here.
	 */
	private class ViewTag {

		private TabGen tg = null;

		public ViewTag(TabGen tgItem) {
			this.tg = tgItem;
		}

		public TabGen getTg() {
			return this.tg;
		}

	}


}
