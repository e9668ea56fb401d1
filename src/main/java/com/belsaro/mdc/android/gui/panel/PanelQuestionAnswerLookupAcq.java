/*
 * Builds a question panel that lists records of a generic table and, under each record, a row of
 * acquisition widgets: text and number fields, nested lookups, photos, file choosers, date and
 * time fields, and radio or check items. refresh loads the records, inflates one row per record
 * and registers each row's widgets in mAcqStructure under the record key. Validation, the stored
 * answer string, the extended answers and the summary all walk those same widget lists in the same
 * order. ViewAcqAnswer parses and rebuilds the answer string, in which a record's fields are
 * joined by "|" and records are tagged by key and separated by "/^0^/". A field change stores the
 * answer, runs a script and then pushes the resulting values back into the widgets;
 * onAddComponents has to run before refresh, because refresh fills the container that
 * onAddComponents inflates.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.Gson;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.dao.DAOTabGen.SearchOrderType;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileChooserDialog;
import com.belsaro.mdc.android.gui.dialog.FileChooserDialogListener;
import com.belsaro.mdc.android.gui.dialog.LoockupAcqPhotoDialog;
import com.belsaro.mdc.android.gui.dialog.LoockupAcqPhotoDialogListener;
import com.belsaro.mdc.android.gui.dialog.LookupTabGenDialog;
import com.belsaro.mdc.android.gui.dialog.LookupTabGenDialogListener;
import com.belsaro.mdc.android.gui.helper.EditTextAsDateTime;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.helper.EditTextValueWatcher;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.OnLookupButtonListener;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.widget.LookupEditText;
import com.belsaro.mdc.android.gui.widget.LookupEditText.LookupItem;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.TabGenSegment.RecType;
import com.belsaro.mdc.android.model.TabGenSegmentAcqItemSpec;
import com.belsaro.mdc.android.model.TabGenSegmentAcqSpec;
import com.belsaro.mdc.android.model.specs.QUiTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Position is the contract between building and reading a record. Its widgets are listed with all
 * acquisition fields first, in the order of getAvailableTabGenAcq, and all answer items after
 * them. The field at index i is stored at position i + 1 of the record's "|"-joined value, and the
 * item at index i at position i + 1 plus the field count.
 */
public class PanelQuestionAnswerLookupAcq extends PanelQuestion implements AppParams.ParamsKeys, FrmModel.TakeOrPickPhotoCallback {
	private static final String TAG = PanelQuestionAnswerLookupAcq.class.getSimpleName();
	/**
	 * Joins the paths of several photos inside one field's value, because "|" already separates
	 * the fields of a record.
	 */
	private static final String PHOTO_FILE_SEP_VALUE = ";";

	/**
	 * The views in these vectors each carry a ViewTag holding their record. getMainTgRowPanel,
	 * getRowPanel, getBtnUp, getBtnDown and getImgStarred find a record's view by comparing that
	 * record's key. Entries are added in refresh and removed in removeDataAndUIElements, together
	 * with the record in mVData.
	 */
	private Vector<LinearLayout> mVOfMainTgRowPanel = null;
	private Vector<LinearLayout> mVOfRowPanel = null;
	private Vector<ImageButton> mVOfBtnUp = null;
	private Vector<ImageButton> mVOfBtnDown = null;
	private Vector<ImageView> mVOfImgStarred = null;
	/**
	 * Records shown, in display order. Every walker of the answer iterates this vector:
	 * validation, value serialization, extended answers and summary.
	 */
	private Vector<TabGen> mVData = null;
	/**
	 * Last radio button turned on through acqItemsRadioButtonOnClick, shared across all rows.
	 * Tapping that same button again turns it off.
	 */
	private RadioButton mLastChecked = null;

	private LinearLayout mPanelContent = null;
	/**
	 * Definition of the table the rows came from. It switches to the alternative table's
	 * definition only when that table supplied the rows, and stays null for the synthetic record.
	 */
	private TabGenDef mTgDef = null;
	/**
	 * Widgets of each built row, keyed by record key. A row enters it only when
	 * setAcqRowPanelComponet builds it.
	 */
	private ViewAcqStructure mAcqStructure = null;
	/**
	 * Answer parsed from the stored answer at refresh. The public getCurrentAnswerValue removes
	 * from it every record it re-reads, so afterwards it holds only the records no longer shown.
	 */
	private ViewAcqAnswer mPrevAcqAnswer = null;
	/**
	 * Supplies default field values for records that have no previous value.
	 */
	private ViewAcqDefaultValue mAcqDefaultValue = null;

	/**
	 * Extended answers of the question, loaded at refresh. getCurrentAnswerExtValue drops the
	 * entries of the shown records from it in place and renumbers the rest.
	 */
	private Vector<AnswerExt> mVOfAcqPrevAnswerExt = null;
	/**
	 * Summary rows stored earlier, possibly null. removeSummaryRow trims it in place when a record
	 * loses all its values or is removed.
	 */
	private Vector<SummaryRow> mVOfPrevSummaryRow = null;

	/**
	 * Filters shared by every field of one kind. They are applied in
	 * createAcqRowPanelEditTextComponent according to the field type.
	 */
	private InputFilter[] mFilterArrayText = null;
	private InputFilter[] mFilterArrayInteger = null;
	private InputFilter[] mFilterArrayDecimal = null;

	/**
	 * Text color of an untouched RadioButton. markErrorView uses it to restore a compound button
	 * after its red error state.
	 */
	private int mDefaultCompoundButtonTextColor = 0;

	/**
	 * Photo target remembered between a click and onPhoto: the thumb container for an add, the
	 * selected thumb for an edit, and which of the two is pending.
	 */
	private LinearLayout mLastSelectedLlThumbContainer = null;
	private ImageView mLastSelectedImgThumb = null;
	private PhotoAction mLastPhotoAction = null;

	/**
	 * False only for question type 20. The panel then shows one synthetic record instead of
	 * querying a table, and hides the record's lookup area.
	 */
	private boolean mImLookup = false;
	/**
	 * Snapshot of a record's answer value, taken when showAcqPanel opens its panel.
	 */
	private String mLastFormAcqOpenPanelValue = "";

	/**
	 * Round marker shown beside a row whose widgets currently produce a value.
	 */
	private Drawable mStarredDrawable = null;

	/**
	 * Tells onPhoto whether the captured image becomes a new thumb or replaces the selected one.
	 */
	private enum PhotoAction {
		ADD, EDIT
	}

	/**
	 * Kind of value a registered widget carries. updateTgRowValueOnFieldDataChange uses BOOLEAN to
	 * pick out the item widgets.
	 */
	private enum ValueType {
		TEXT, DATE, TIME, BOOLEAN, LOOKUP, PHOTO, FILE_UPLOAD
	}

	/**
	 * Creates the tracking vectors and the shared input filters. Text fields take at most 250
	 * characters and pass through the emoji filter, and number fields take at most 20 characters.
	 * The fresh RadioButton is created only to read the platform's default text color.
	 */
	public PanelQuestionAnswerLookupAcq(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question question) {
		super(frmMdcApp, inflater, question);

		mVOfMainTgRowPanel = new Vector<LinearLayout>();
		mVOfRowPanel = new Vector<LinearLayout>();
		mVOfBtnUp = new Vector<ImageButton>();
		mVOfBtnDown = new Vector<ImageButton>();
		mVOfImgStarred = new Vector<ImageView>();

		mFilterArrayText = new InputFilter[] { GuiUtils.getEmojiFilter(), new InputFilter.LengthFilter(250) };
		mFilterArrayInteger = new InputFilter[] { new InputFilter.LengthFilter(20) };
		mFilterArrayDecimal = new InputFilter[] { new InputFilter.LengthFilter(20) };

		RadioButton rbDefault = new RadioButton(frmMdcApp);
		mDefaultCompoundButtonTextColor = rbDefault.getCurrentTextColor();

		mImLookup = question.getTipo() != 20;

		// The filled-row marker is a round drawable in the accent color with a blank label. It is
		// sized by lookup_acq_form_filled_marker in both width and height.
		TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
		builder.width((int) frmMdcApp.getResources().getDimension(R.dimen.lookup_acq_form_filled_marker));
		builder.height((int) frmMdcApp.getResources().getDimension(R.dimen.lookup_acq_form_filled_marker));
		mStarredDrawable = builder.endConfig().buildRound(" ", AppGuiCustomization.getInstance().getAccentColor());
	}

	/**
	 * Inflates the container and fills it through refresh. refresh needs mPanelContent to be set
	 * first.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {
		mPanelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_acq, null);
		refresh();
		return new PanelQuestionComponent(mPanelContent, true, true);
	}

	/**
	 * Rebuilds the panel from scratch. It clears every tracked view list and the container,
	 * re-reads the previous answer, the extended answers and the summary rows from the question,
	 * then loads the records and builds one row per record. Any exception is logged and leaves the
	 * panel with the rows built so far.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void refresh() {
		mVOfMainTgRowPanel.clear();
		mVOfRowPanel.clear();
		mVOfBtnUp.clear();
		mVOfBtnDown.clear();
		mVOfImgStarred.clear();
		mPanelContent.removeAllViews();

		String tableName = mCurrentQuestion.getLookupTableName();
		String alternativeTableName = mCurrentQuestion.getLookupAlternativeTableName();
		String referenceValue = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		int searchFI = mCurrentQuestion.getLookupSearchFieldIndex();
		int orderFI = mCurrentQuestion.getLookupOrderFieldIndex();
		SearchOrderType searchOrderType = mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC ? SearchOrderType.ASC : SearchOrderType.DESC;
		final int LIMIT_ROWS = 300;
		// When the question has no answer, the previous answer is empty and no row is pre-filled
		// from it.
		String value = mCurrentQuestion.getAnswer() != null ? mCurrentQuestion.getAnswer().getVal() : "";
		mVOfAcqPrevAnswerExt = mCurrentQuestion.getListOfAnswersExt();
		if (mVOfAcqPrevAnswerExt == null) {
			mVOfAcqPrevAnswerExt = new Vector<AnswerExt>();
		}
		mVOfPrevSummaryRow = mCurrentQuestion.getSummaryRow();
		// New structure and parsers are created on every call, so widgets from an earlier refresh
		// are no longer reachable through mAcqStructure.
		mAcqStructure = new ViewAcqStructure();
		mPrevAcqAnswer = new ViewAcqAnswer(value);
		mAcqDefaultValue = new ViewAcqDefaultValue(mCurrentQuestion.getIdd());

		try {

			// ///////////////////////////////////////////////////////////////////////////////////////////////////
			// Recupero VData
			// ///////////////////////////////////////////////////////////////////////////////////////////////////
			if (!mImLookup) {
				// The synthetic record's key is idq-idd, so idq 12 and idd 3 give "12-3", and its
				// table name is empty. It carries a LIST segment and a DETAIL segment under that
				// key.
				String tabName = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd();
				TabGenSegment tgs1 = new TabGenSegment();
				tgs1.setReckey(tabName);
				tgs1.setRectype(TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				TabGenSegment tgs2 = new TabGenSegment();
				tgs2.setReckey(tabName);
				tgs2.setRectype(TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));

				TabGen tg = new TabGen();
				tg.setTabName("");
				tg.setKey(tabName);
				tg.setTabGenFirstSegment(tgs1);
				tg.setTabGenSecondSegment(tgs2);

				mVData = new Vector<TabGen>();
				mVData.add(tg);
			} else {
				// Theme A reads each row's DETAIL segment instead of its LIST segment.
				// btnLookupClicked and fireOnFieldChangedEvent repeat the same choice when they
				// reload a row.
				mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tableName);
				RecType rowRecordType = RecType.LIST;
				boolean isTableWithTwoRecType = false;
				if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
					isTableWithTwoRecType = true;
				}

				if (isTableWithTwoRecType) {
					rowRecordType = RecType.DETAIL;
				}

				// A non-empty reference value narrows the search; otherwise the whole table is
				// searched. Both searches are capped at LIMIT_ROWS and sorted on the question's
				// order field.
				if (referenceValue.length() > 0) {
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tableName, referenceValue, searchFI, "", orderFI, searchOrderType, LIMIT_ROWS, rowRecordType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				} else {
					mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tableName, searchFI, "", orderFI, searchOrderType, LIMIT_ROWS, rowRecordType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}

				// Falls back to the alternative table only when the main table gave no rows. With
				// a reference value it first searches that table by reference, then searches it
				// without the reference if that still finds nothing.
				if ((mVData.size() == 0) && (!alternativeTableName.isEmpty())) {
					if (referenceValue.length() > 0) {
						mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(alternativeTableName, referenceValue, searchFI, "", orderFI, searchOrderType, LIMIT_ROWS, rowRecordType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if ((referenceValue.length() == 0) || (mVData.size() == 0)) {
						mVData = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(alternativeTableName, searchFI, "", orderFI, searchOrderType, LIMIT_ROWS, rowRecordType, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
					}
					if (mVData.size() > 0) {
						mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(alternativeTableName);
					}
				}

				// When the table definition forbids several answers on one record, records already
				// used by other answers of this question are dropped. The iterator's remove keeps
				// the traversal valid while the vector shrinks.
				if (mTgDef != null && mTgDef.isNotAcceptMultiAnswerAtSameRecord()) {
					Vector<String> vOfTgKeySelected = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);
					Iterator<TabGen> it = mVData.listIterator();
					while (it.hasNext()) {
						if (vOfTgKeySelected.contains(it.next().getKey())) {
							it.remove();
						}
					}
				}
			}
			// ///////////////////////////////////////////////////////////////////////////////////////////////////

			// Check max
			int size = mVData.size();
			// Exactly LIMIT_ROWS results means the list may be cut short, so a toast reports the
			// count.
			if (size == LIMIT_ROWS) {
				String msg = String.format(mFrmMdcApp.getString(R.string.msgFoundMoreThan), size);
				mFrmMdcApp.showToast(msg);
			}

			// Build Panel
			if (size > 0) {
				boolean isFirst = true;
				for (TabGen tg : mVData) {
					LinearLayout llMainTgRowPanel = null;
					// Only the STANDARD and A themes have a row layout here.
					if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.STANDARD) {
						llMainTgRowPanel = (LinearLayout) mInflater.inflate(R.layout.row_panel_question_lookup_acq, null);
					} else if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
						llMainTgRowPanel = (LinearLayout) mInflater.inflate(R.layout.row_panel_question_lookup_acq_theme_a, null);
					}
					ViewTag llMainTgRowPanelTag = new ViewTag(tg, ViewTag.VIEWTAG_TYPE_MAIN_TG_ROW);
					llMainTgRowPanel.setTag(llMainTgRowPanelTag);

					// //////////////////////////////////
					// Handle main row record
					// //////////////////////////////////

					LinearLayout llRecordAcq = (LinearLayout) llMainTgRowPanel.findViewById(R.id.layoutRecordAcq);
					// The record's lookup area appears only for real table rows, never for the
					// synthetic record.
					llRecordAcq.setVisibility(mImLookup ? View.VISIBLE : View.GONE);

					ImageView imgMarkAsStarred = (ImageView) llMainTgRowPanel.findViewById(R.id.imgMarkAsStarred);
					imgMarkAsStarred.setImageDrawable(mStarredDrawable);
					imgMarkAsStarred.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_IMG_STARRED));
					mVOfImgStarred.add(imgMarkAsStarred);

					// The row's lookup button reloads the record through btnLookupClicked, which
					// removes the row if the record no longer exists.
					setLookupRow(llMainTgRowPanel, mTgDef, tg, new OnLookupButtonListener() {
						@Override
						public void onButtonClicked(TabGenDef tgDef, TabGen tabgen, int lookupPos) {
							btnLookupClicked(tabgen);
						}
					});

					LinearLayout llPanelAcq = (LinearLayout) llMainTgRowPanel.findViewById(R.id.layoutPanelAcq);
					llPanelAcq.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_PANEL_ACQ));
					mVOfRowPanel.add(llPanelAcq);

					// Types 16 and 20 build and show every row's widgets at once. Type 161 builds
					// them as well, but adds a clickable title and open/close buttons that
					// showAcqPanel uses to keep one panel open. Other types build no widgets, so
					// their rows have no entry in mAcqStructure.
					if ((mCurrentQuestion.getTipo() == 16) || (mCurrentQuestion.getTipo() == 20)) {
						// Show all components
						setAcqRowPanelComponet(tg, llPanelAcq);
						llPanelAcq.setVisibility(View.VISIBLE);
					} else if (mCurrentQuestion.getTipo() == 161) {

						// //////////////////////////////////
						// Handle acq row record
						// //////////////////////////////////

						// with inline acquisition create and visualize component
						TextView txt = (TextView) llMainTgRowPanel.findViewById(R.id.itemValue);
						txt.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_LABEL_ITEMDESC));
						txt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acqRowFrmTextViewTitleOnClick((TextView) v);
							}
						});
						// Shows the title in bold while pressed and in normal weight on release or
						// cancel. Returning false lets the click listener still fire.
						txt.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int eventAction = event.getAction();
								switch (eventAction) {
									case MotionEvent.ACTION_DOWN:
										((TextView) v).setTypeface(null, Typeface.BOLD);
										break;
									case MotionEvent.ACTION_MOVE:
										break;
									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL:
										((TextView) v).setTypeface(null, Typeface.NORMAL);
										break;
								}
								return false;
							}
						});

						// The up button closes the row's panel and the down button opens it. Both
						// go through acqRowFrmImageButtonOnClick, which reads the button type from
						// its ViewTag.
						ImageButton btnUp = ((ImageButton) llMainTgRowPanel.findViewById(R.id.itemButtonUp));
						btnUp.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_BUTTON_UP));
						btnUp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acqRowFrmImageButtonOnClick((ImageButton) v);
							}
						});
						btnUp.setImageDrawable(GuiUtils.getColorizedDrawable(mFrmMdcApp, R.drawable.panel_btn_acq_close, AppGuiCustomization.getInstance().getAccentColor()));
						mVOfBtnUp.add(btnUp);

						ImageButton btnDwn = ((ImageButton) llMainTgRowPanel.findViewById(R.id.itemButtonDown));
						btnDwn.setVisibility(View.VISIBLE);
						btnDwn.setTag(new ViewTag(tg, ViewTag.VIEWTAG_TYPE_BUTTON_DOWN));
						btnDwn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								acqRowFrmImageButtonOnClick((ImageButton) v);
							}
						});
						btnDwn.setImageDrawable(GuiUtils.getColorizedDrawable(mFrmMdcApp, R.drawable.panel_btn_acq_open, AppGuiCustomization.getInstance().getAccentColor()));
						mVOfBtnDown.add(btnDwn);

						setAcqRowPanelComponet(tg, llPanelAcq);

						// The marker shows when the row's current widget values serialize to a
						// non-empty value.
						boolean hasValorized = new ViewAcqAnswer(getCurrentAnswerValue(tg)).hasValorized(tg.getKey());
						if (hasValorized) {
							imgMarkAsStarred.setVisibility(View.VISIBLE);
						} else {
							imgMarkAsStarred.setVisibility(View.GONE);
						}
					}

					mVOfMainTgRowPanel.add(llMainTgRowPanel);

					LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// Rows after the first are placed 10dp apart.
					int topMargin = isFirst ? 0 : GuiUtils.dipToPixel(mFrmMdcApp, 10f);
					lp.setMargins(0, topMargin, 0, 0);

					mPanelContent.addView(llMainTgRowPanel, lp);
					isFirst = false;
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Walks records in display order and each record's widgets in registration order, stopping at
	 * the first record that fails; the failing widget's panel is opened and the widget is marked.
	 * Lookups, text fields, photo panels and plain text views stop the walk at once. A failing
	 * radio or check item lets the rest of its record be scanned first.
	 */
	@Override
	public boolean onValidate() {
		boolean isValid = true;
		Iterator<TabGen> it = mVData.iterator();
		loop_iteration_data_record:
		while (it.hasNext()) {
			TabGen tg = it.next();
			// Holds one entry per radio or check item, true when the item is visible. After the
			// widget loop it tells whether the record shows any item at all.
			Vector<Boolean> vOfViewDataRecordAndVisibilityItemChk = new Vector<Boolean>();
			boolean isAtLeastOneItemVisibleChecked = false;
			RadioButton rb = null;
			CheckBox chk = null;

			// Rows without built widgets give a null list and are skipped.
			Vector<ViewAcqPanelWidget> vOfWidgest = mAcqStructure.get(tg.getKey()).getvOfWidgetAndValue();
			if (vOfWidgest != null) {
				for (ViewAcqPanelWidget vAcqPnlWidget : vOfWidgest) {
					View v = vAcqPnlWidget.getView();
					// The order of these tests matters. EditText, RadioButton and CheckBox are all
					// TextView subclasses in Android, and the photo panel is a LinearLayout, so
					// the TextView branch must stay last. LookupEditText is tested before EditText
					// so lookup widgets take the lookup branch.
					if (v instanceof LookupEditText) {
						
						LookupEditText lkp = (LookupEditText) v;
						ViewTag viewTag = (ViewTag) lkp.getTag();
						TabGenAcq tga = viewTag.getTga();
						TabGenSegmentAcqSpec tgs1AcqSpec = viewTag.getTgS1AcqSpec();
						// A segment spec, when present, replaces the field's own required flag
						// instead of adding to it. The same override is used in the other
						// branches.
						boolean isMandatory = tga.isRequired();
						if (tgs1AcqSpec != null) {
							isMandatory = tgs1AcqSpec.isRequired();
						}
						
						if (isMandatory) {
							
							boolean isValorized = false;
							// A lookup counts as filled only when its item holds a record with a
							// non-empty key. A missing item throws here and leaves the lookup
							// counted as empty.
							try {
								TabGen lkpTg = (lkp.getItem()).getTg();
								if ((lkpTg != null) && (lkpTg.getKey() != null) && (!lkpTg.getKey().isEmpty())) {
									isValorized = true;
								}
							} catch (Exception e) {
							}
							
							if (!isValorized) {
								showAcqPanel(viewTag);
								markErrorView(lkp, tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								isValid = false;
							}
						}
						
						if (!isValid) {
							break loop_iteration_data_record;
						}
						
					} else if (v instanceof EditText) {
						
						EditText txtEd = (EditText) v;
						String currVaText = StringUtils.trim(txtEd.getText().toString());
						ViewTag viewTag = (ViewTag) txtEd.getTag();
						TabGenAcq tga = viewTag.getTga();
						TabGenSegmentAcqSpec tgs1AcqSpec = viewTag.getTgS1AcqSpec();
						boolean isMandatory = tga.isRequired();
						if (tgs1AcqSpec != null) {
							isMandatory = tgs1AcqSpec.isRequired();
						}
						boolean isDisabled = false;

						if (isMandatory) {
							// A text field must be non-blank after trimming. A required date or
							// time field fails while it is disabled, because a disabled date or
							// time contributes no value.
							if (tga.getMacroTipo() == TabGenAcq.TGA_MACRO_TYPE_TEXT) {
								if (currVaText.length() <= 0) {
									showAcqPanel(viewTag);
									markErrorView(txtEd, tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
									isValid = false;
								}
							} else if ((tga.getMacroTipo() == TabGenAcq.TGA_MACRO_TYPE_DATE) || (tga.getMacroTipo() == TabGenAcq.TGA_MACRO_TYPE_TIME)) {
								isDisabled = !txtEd.isEnabled();
								if (isDisabled) {
									showAcqPanel(viewTag);
									markErrorView(txtEd, tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
									isValid = false;
								}
							}
						}

						// Range checks run only on non-empty text, and only while nothing has
						// failed yet.
						if (isValid && currVaText.length() > 0) {
							switch (tga.getTipo()) {
								case TabGenAcq.TGA_TYPE_INTEGER: {
									// Segment spec min and max replace the field's own limits.
									// With min 1 and max 10, "12" is rejected.
									int min = tga.getMinIntegerValueLimit();
									int max = tga.getMaxIntegerValueLimit();
									if (tgs1AcqSpec != null) {
										min = (int) tgs1AcqSpec.getMin();
										max = (int) tgs1AcqSpec.getMax();
									}
									int value = NumberUtils.convertStringToInteger(currVaText, 0);
									if ((value < min) || (value > max)) {
										showAcqPanel(viewTag);
										markErrorView(txtEd, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
										isValid = false;
									}
									break;
								}
								case TabGenAcq.TGA_TYPE_DECIMAL: {
									double min = tga.getMinDoubleValueLimit();
									double max = tga.getMaxDoubleValueLimit();
									if (tgs1AcqSpec != null) {
										min = tgs1AcqSpec.getMin();
										max = tgs1AcqSpec.getMax();
									}
									double value = NumberUtils.convertStringToDouble(currVaText, 0);
									if ((value < min) || (value > max)) {
										showAcqPanel(viewTag);
										markErrorView(txtEd, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
										isValid = false;
									}
									break;
								}
								// For text the limits are lengths, and 0 turns a bound off. With
								// min 3 and max 0, "ab" fails and any longer text passes.
								case TabGenAcq.TGA_TYPE_TEXT: {
									int min = tga.getMinCharsLenght();
									int max = tga.getMaxCharsLenght();
									if (tgs1AcqSpec != null) {
										min = (int) tgs1AcqSpec.getMin();
										max = (int) tgs1AcqSpec.getMax();
									}
									if ((max > 0 && currVaText.length() > max) || (min > 0 && currVaText.length() < min)) {
										showAcqPanel(viewTag);
										markErrorView(txtEd, mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + "\n min: " + min + " max: " + max);
										isValid = false;
									}
									break;
								}
								default:
									break;
							}
						}

						if (!isValid) {
							break loop_iteration_data_record;
						}
					} else if (v instanceof RadioButton) {
						
						RadioButton rtb = (RadioButton) v;
						ViewTag viewTag = (ViewTag) rtb.getTag();
						TabGenSegmentAcqItemSpec tgS1AcqItemSpec = viewTag.getTgS1AcqItemSpec();
						// The first radio button seen is kept as the widget to mark if the record
						// needs at least one item checked.
						if (rb == null) {
							rb = rtb;
						}
						if (rtb.isChecked() && !isAtLeastOneItemVisibleChecked) {
							isAtLeastOneItemVisibleChecked = true;
						}
						vOfViewDataRecordAndVisibilityItemChk.add(true);
						if (tgS1AcqItemSpec != null) {
							// A hidden item is recorded as false, so a record whose items are all
							// hidden skips the at-least-one check.
							if (!tgS1AcqItemSpec.isVisible()) {
								vOfViewDataRecordAndVisibilityItemChk.set(vOfViewDataRecordAndVisibilityItemChk.size() - 1, false);
							}
							if (tgS1AcqItemSpec.isRequired() && tgS1AcqItemSpec.isVisible()) {
								if (!rtb.isChecked()) {
									showAcqPanel(viewTag);
									rtb.requestFocus();
									markErrorView(rtb, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
									isValid = false;
								}
							}
						}
						
					} else if (v instanceof CheckBox) {

						CheckBox chkb = (CheckBox) v;
						ViewTag viewTag = (ViewTag) chkb.getTag();
						TabGenSegmentAcqItemSpec tgS1AcqItemSpec = viewTag.getTgS1AcqItemSpec();
						if (chk == null) {
							chk = chkb;
						}
						if (chkb.isChecked() && !isAtLeastOneItemVisibleChecked) {
							isAtLeastOneItemVisibleChecked = true;
						}
						vOfViewDataRecordAndVisibilityItemChk.add(true);
						if (tgS1AcqItemSpec != null) {
							if (!tgS1AcqItemSpec.isVisible()) {
								vOfViewDataRecordAndVisibilityItemChk.set(vOfViewDataRecordAndVisibilityItemChk.size() - 1, false);
							}
							if (tgS1AcqItemSpec.isRequired() && tgS1AcqItemSpec.isVisible()) {
								if (!chkb.isChecked()) {
									showAcqPanel(viewTag);
									chkb.requestFocus();
									markErrorView(chkb, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
									isValid = false;
								}
							}
						}
						
					} else if (v instanceof LinearLayout) {
						ViewTag viewTag = (ViewTag) ((LinearLayout) v).getTag();
						TabGenAcq tga = viewTag.getTga();
						TabGenSegmentAcqSpec tgs1AcqSpec = viewTag.getTgS1AcqSpec();
						boolean isMandatory = tga.isRequired();
						if (tgs1AcqSpec != null) {
							isMandatory = tgs1AcqSpec.isRequired();
						}
						if (isMandatory) {
							// A required photo panel fails when it holds no thumb. The error goes
							// on the panel's error text view, which is stored in the ViewTag
							// extras.
							Vector<ImageView> vOfThumbs = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
							int totThumb = (vOfThumbs != null ? vOfThumbs.size() : 0);
							if (totThumb == 0) {
								showAcqPanel(viewTag);
								markErrorView((TextView) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON_TEXT_ERROR), tga.getDescrizione() + ", " + mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								isValid = false;
							}
							if (!isValid) {
								break loop_iteration_data_record;
							}
						}
					} else if (v instanceof TextView) {
						TextView txtView = ((TextView) v);
						ViewTag viewTag = (ViewTag) txtView.getTag();
						TabGenAcq tga = viewTag.getTga();
						TabGenSegmentAcqSpec tgS1AcqSpec = viewTag.getTgS1AcqSpec();
						boolean isMandatory = tga.isRequired();
						if (tgS1AcqSpec != null) {
							isMandatory = tgS1AcqSpec.isRequired();
						}
						if (isMandatory) {
							// This branch covers the file-upload path view, which is a plain
							// TextView; required means the path is non-empty.
							String value = txtView.getText().toString();
							if (value.isEmpty()) {
								showAcqPanel(viewTag);
								markErrorView(txtView, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
								isValid = false;
							}
							if (!isValid) {
								break loop_iteration_data_record;
							}
						}
					}
				}
			}

			// When the question requires items in multi-acquisition, a record that shows any
			// visible item must have some item checked. The first radio button, or else the first
			// check box, receives the error.
			boolean isAnswerItemsRequiredInMultiAcq = mCurrentQuestion.isAnswerItemsRequiredInMultiAcq();
			boolean visibleItemExists = false;
			for (Boolean visible : vOfViewDataRecordAndVisibilityItemChk) {
				if (visible) {
					visibleItemExists = true;
					break;
				}
			}
			if ((isValid) && (isAnswerItemsRequiredInMultiAcq) && (visibleItemExists) && (!isAtLeastOneItemVisibleChecked)) {
				if (rb != null) {
					ViewTag viewTag = (ViewTag) rb.getTag();
					showAcqPanel(viewTag);
					rb.requestFocus();
					markErrorView(rb, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
				} else if (chk != null) {
					ViewTag viewTag = (ViewTag) chk.getTag();
					showAcqPanel(viewTag);
					chk.requestFocus();
					markErrorView(chk, mFrmMdcApp.getString(R.string.msgPanelQuestionValueRequired));
				}
				isValid = false;
			}

			if (!isValid) {
				break;
			}

		}
		// Even when every check passes, an open type-161 panel is closed and this call reports
		// false. A later call with all panels closed can succeed.
		if (isValid) {
			if (closeAll()) {
				isValid = false;
			}
		}
		return isValid;
	}

	@Override
	public void beforeNext() {

	}

	/**
	 * Closes any open row panel, which also refreshes its filled marker.
	 */
	@Override
	public void beforeBack() {
		closeAll();
	}

	/**
	 * Lets the user reorder mVData through the inherited drag-sort dialog. The panel is rebuilt
	 * before the new order is passed on.
	 */
	@Override
	public void onSortButtonClick(final PanelQuestion.OnSortCallback onSortCallback) {
		showLookupDragSort(mVData, new OnSortCallback() {
			@Override
			public void onSort(Vector<TabGen> vDataOrdered, int position) {
				refresh();
				onSortCallback.onSort(vDataOrdered, position);
			}
		});
	}

	/**
	 * Only type 161 tracks open panels. The first visible up button marks the open panel, and
	 * clicking it closes that panel through hideAcqPanel. Returns whether a panel was closed.
	 */
	private boolean closeAll() {
		if (mCurrentQuestion.getTipo() == 161) {
			for (ImageButton btnUp : mVOfBtnUp) {
				if (btnUp.getVisibility() == View.VISIBLE) {
					btnUp.callOnClick();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Messages may carry HTML, so the markup is stripped before the text is set as an error.
	 */
	private void markErrorView(View v, String msg) {

		msg = Html.fromHtml(msg).toString();

		if (v instanceof LookupEditText) {
			LookupEditText lkp = (LookupEditText) v;
			lkp.requestFocus();
			lkp.requestFocusFromTouch();
			lkp.setError(msg);
		} else if (v instanceof EditText) {
			
			TextView txt = (TextView) v;
			txt.setError(msg);
			txt.requestFocus();
			
		} else if (v instanceof CompoundButton) {
			
			// A compound button is made focusable in touch mode so that requestFocus works, and
			// its text turns red. The next touch release restores the default color, clears the
			// error and gives up focus. Returning false keeps the normal toggle behavior.
			final CompoundButton cmpButton = (CompoundButton) v;
			cmpButton.setFocusableInTouchMode(true);
			cmpButton.requestFocus();
			cmpButton.setError(msg);
			cmpButton.setTextColor(Color.RED);
			cmpButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						try {
							cmpButton.setTextColor(mDefaultCompoundButtonTextColor);
							cmpButton.setError(null);
							cmpButton.setFocusableInTouchMode(false);
							cmpButton.clearFocus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			});
		} else if (v instanceof TextView) {
			
			TextView txtView = (TextView) v;
			txtView.setError(msg);
			txtView.requestFocus();
			
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET CURRENT ANSWER
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String getCurrentAnswerValue() {
		// Serializes every shown record and merges in the previous answer's records that are no
		// longer shown, so answers for records filtered out of mVData persist. It passes
		// mPrevAcqAnswer itself, which therefore loses the entries of the shown records.
		String values = getCurrentAnswerValue(null, mPrevAcqAnswer);
		Logger.d(TAG, "getCurrentAnswerValue of Idd(" + mCurrentQuestion.getIdd() + "): " + values);
		return values;
	}

	/**
	 * Returns the value of one record without merging previous answers. It is used for the filled
	 * marker, the open-panel snapshot and the script's previous value.
	 */
	private String getCurrentAnswerValue(TabGen tg) {
		return getCurrentAnswerValue(tg, null);
	}

	/**
	 * Builds the answer string. For each record, every widget adds one token followed by "|", in
	 * widget order. A text field "12", a checked item with idi 4 and an unchecked item give
	 * "12|4||". A record whose tokens are all empty is left out entirely.
	 */
	private String getCurrentAnswerValue(TabGen tg, ViewAcqAnswer vPrevAcqAnswer) {
		Vector<TabGen> vTg = null;
		if (tg != null) {
			vTg = new Vector<TabGen>();
			vTg.add(tg);
		} else {
			vTg = mVData;
		}

		ViewAcqAnswer vAcqAnswer = new ViewAcqAnswer("");

		for (int i = 0, size = vTg.size(); i < size; i++) {
			String currentValue = "";
			String keyval = "";
			StringBuffer sbKeyval = new StringBuffer();
			TabGen tgRow = vTg.get(i);

			Vector<ViewAcqPanelWidget> vOfWidget = mAcqStructure.get(tgRow.getKey()).getvOfWidgetAndValue();
			if (vOfWidget != null) {
				for (ViewAcqPanelWidget vAcqPnlWidget : vOfWidget) {
					View v = vAcqPnlWidget.getView();
					if (v instanceof LookupEditText) {
						LookupEditText lkp = (LookupEditText) v;
						LookupItem lkpItem = lkp.getItem();
						if (lkpItem != null) {

							TabGen lkpItemTabGen = lkpItem.getTg();

							// A lookup token is the chosen record's table name, a colon, and its
							// key after AppDataCollection.replaceLookupSeparatorWithUtilSeparator.
							// A lookup with no item, or whose record has no table name, gives an
							// empty token. Readers split the token at its first colon.
							if ((lkpItemTabGen != null) && (lkpItemTabGen.getTabName() != null) && (!lkpItemTabGen.getTabName().isEmpty())) {
								currentValue = lkpItemTabGen.getTabName() + ":" + AppDataCollection.replaceLookupSeparatorWithUtilSeparator(lkpItemTabGen.getKey());
							} else {
								currentValue = "";
							}

						} else {
							currentValue = "";
						}
						keyval += currentValue;
						sbKeyval.append(currentValue + "|");
					} else if (v instanceof EditText) {
						EditText txtEd = (EditText) v;
						ViewTag viewTag = (ViewTag) txtEd.getTag();
						// Text is dropped for disabled date and time fields and for fields that
						// isTxtFieldReturnValue rejects. The position is still kept, with an empty
						// token.
						currentValue = (((viewTag.getTga().getTipo() == TabGenAcq.TGA_TYPE_DATE || viewTag.getTga().getTipo() == TabGenAcq.TGA_TYPE_TIME) && !txtEd.isEnabled()) || !isTxtFieldReturnValue(txtEd)) ? "" : StringUtils.trim(txtEd.getText().toString());
						keyval += currentValue;
						sbKeyval.append(currentValue + "|");
					} else if (v instanceof CompoundButton) {
						CompoundButton cmpButton = (CompoundButton) v;
						ViewTag viewTag = (ViewTag) cmpButton.getTag();
						// A checked item stores its idi and an unchecked one an empty token.
						// Reading back only tests whether the token is empty.
						currentValue = cmpButton.isChecked() ? String.valueOf(viewTag.getAi().getIdi()) : "";
						keyval += currentValue;
						sbKeyval.append(currentValue + "|");
					} else if (v instanceof LinearLayout) {
						LinearLayout llAddPhotoPanel = (LinearLayout) v;
						ViewTag viewTag = (ViewTag) llAddPhotoPanel.getTag();

						Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
						currentValue = "";
						if (vOfImgThumb != null) {
							for (ImageView iv : vOfImgThumb) {
								ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) iv.getTag();
								File f = imgThumbViewTag.getPhotoFile();
								// Photo paths are joined with ";", so two photos give
								// "/a/1.jpg;/a/2.jpg" as a single token.
								currentValue += (currentValue.isEmpty() ? "" : PHOTO_FILE_SEP_VALUE) + f.getAbsolutePath();
							}
						}

						keyval += currentValue;
						sbKeyval.append(currentValue + "|");
					} else if (v instanceof TextView) {
						TextView txtView = ((TextView) v);
						currentValue = StringUtils.trim(txtView.getText().toString());
						ViewTag viewTag = (ViewTag) txtView.getTag();
						keyval += currentValue;
						sbKeyval.append(currentValue + "|");
					}
				}
			}

			// The record is removed from the previous answer whether or not it has a value now.
			// Clearing every field of a shown record therefore also clears its old entry.
			if (vPrevAcqAnswer != null) {
				vPrevAcqAnswer.removeAnswerValue(tgRow.getKey());
			}

			if (keyval.length() > 0) {
				vAcqAnswer.addAnswerValue(tgRow.getKey(), sbKeyval.toString());
			}

		}

		// Previous records that were not re-read here are copied in after the current ones.
		if (vPrevAcqAnswer != null) {
			Hashtable<String, String> hsAcqPrevAnswerValue = vPrevAcqAnswer.getAnswerValue();
			for (String key : hsAcqPrevAnswerValue.keySet()) {
				vAcqAnswer.addAnswerValue(key, hsAcqPrevAnswerValue.get(key));
			}
		}

		return vAcqAnswer.getFormattedAnswerValue();
	}

	/**
	 * A field returns its text only while it is visible, and a disabled date or time field never
	 * does. A field without a tag depends only on its visibility.
	 */
	private boolean isTxtFieldReturnValue(EditText txtEd) {
		boolean isValueAcquired = false;
		ViewTag viewTag = (ViewTag) txtEd.getTag();
		if (viewTag != null) {

			if (txtEd.getVisibility() != View.VISIBLE) {
				return false;
			}

			if (!txtEd.isEnabled()) {
				TabGenAcq tga = viewTag.getTga();
				if (tga != null && (tga.getMacroTipo() == TabGenAcq.TGA_MACRO_TYPE_DATE || tga.getMacroTipo() == TabGenAcq.TGA_MACRO_TYPE_TIME)) {
					return false;
				}
			}

			isValueAcquired = true;

		} else {

			isValueAcquired = txtEd.getVisibility() == View.VISIBLE;

		}
		return isValueAcquired;
	}

	/**
	 * Rebuilds the extended answers. Entries of the shown records are removed from the previous
	 * list and the survivors are renumbered from 1. Then one entry per filled field, photo or
	 * checked item of each shown record is appended, continuing the numbering.
	 */
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String pathFotoQuestion) {
		Vector<AnswerExt> v = new Vector<AnswerExt>();
		Vector<String> vOfUsedKeys = new Vector<String>();

		// Remove Existing Answer Ext
		Iterator<TabGen> iterator = mVData.iterator();
		while (iterator.hasNext()) {
			TabGen tgRow = iterator.next();
			removeAnswerExt(tgRow);
		}

		// Renumbering changes the progressivo of the previous entries in place. With three
		// survivors they become 1, 2 and 3, and the new entries start at 4.
		int counter = 0;
		int size = mVOfAcqPrevAnswerExt.size();
		for (int i = 0; i < size; i++) {
			AnswerExt answerExt = mVOfAcqPrevAnswerExt.get(i);
			answerExt.setProgressivo(++counter);
			v.add(answerExt);
		}

		iterator = mVData.iterator();
		while (iterator.hasNext()) {
			TabGen tgRow = iterator.next();

			Vector<ViewAcqPanelWidget> vOfWidget = mAcqStructure.get(tgRow.getKey()).getvOfWidgetAndValue();
			if (vOfWidget != null) {
				for (ViewAcqPanelWidget vAcqPnlWidget : vOfWidget) {
					View view = vAcqPnlWidget.getView();
					if (view instanceof LookupEditText) {
						
						LookupEditText lkp = (LookupEditText) view;
						ViewTag viewTag = (ViewTag) lkp.getTag();
						LookupItem lkpItem = lkp.getItem();
						if (lkpItem != null) {
							TabGen lkpItemTabGen = lkpItem.getTg();
							if (lkpItemTabGen != null) {
								TabGenAcq tga = viewTag.getTga();
								// Field entries use the key
								// "|table|-|record|-|a|-|idgracq|-|idacq|", so table T, record 7,
								// group 2 and field 5 give "|T|-|7|-|a|-|2|-|5|". vOfUsedKeys
								// keeps only the first entry per key. A lookup stores the chosen
								// record's table and key as its values.
								String keyval = "|" + tgRow.getTabName() + "|-|" + tgRow.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
								if (!vOfUsedKeys.contains(keyval)) {
									vOfUsedKeys.add(keyval);
									v.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++counter, keyval, lkpItemTabGen.getTabName(), lkpItemTabGen.getKey(), "", "", "", "", "", "", "", "", tgRow));
								}
							}
						}
						
					} else if (view instanceof EditText) {
						
						EditText txtEd = (EditText) view;
						if (isTxtFieldReturnValue(txtEd)) {
							ViewTag viewTag = (ViewTag) txtEd.getTag();
							String currentValue = StringUtils.trim(txtEd.getText().toString());
							if (currentValue.length() > 0) {
								TabGenAcq tga = viewTag.getTga();
								String keyval = "|" + tgRow.getTabName() + "|-|" + tgRow.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
								if (!vOfUsedKeys.contains(keyval)) {
									vOfUsedKeys.add(keyval);
									v.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++counter, keyval, currentValue, "", "", "", "", "", "", "", "", "", tgRow, tga));
								}
							}
						}
						
					} else if (view instanceof CompoundButton) {
						CompoundButton cmpButton = (CompoundButton) view;
						ViewTag viewTag = (ViewTag) cmpButton.getTag();
						if (cmpButton.isChecked()) {
							// Items use "i" with idri and idi in place of the field ids, and carry
							// no value.
							String keyval = "|" + tgRow.getTabName() + "|-|" + tgRow.getKey() + "|-|i|-|" + viewTag.getAi().getIdri() + "|-|" + viewTag.getAi().getIdi() + "|";
							if (!vOfUsedKeys.contains(keyval)) {
								vOfUsedKeys.add(keyval);
								v.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++counter, keyval, "", "", "", "", "", "", "", "", "", "", tgRow));
							}
						}
					} else if (view instanceof LinearLayout) {
						
						LinearLayout llAddPhotoPanel = (LinearLayout) view;
						ViewTag viewTag = (ViewTag) llAddPhotoPanel.getTag();
						Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
						if (vOfImgThumb != null) {
							TabGenAcq tga = viewTag.getTga();
							// A photo field adds one entry per photo, all sharing the field's key.
							// The key is registered only once, so a later widget with the same key
							// adds nothing.
							String keyval = "|" + tgRow.getTabName() + "|-|" + tgRow.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
							if (!vOfUsedKeys.contains(keyval)) {
								vOfUsedKeys.add(keyval);
								for (ImageView iv : vOfImgThumb) {
									ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) iv.getTag();
									File f = imgThumbViewTag.getPhotoFile();
									String currentValue = f.getAbsolutePath();
									v.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++counter, keyval, currentValue, "", "", "", "", "", "", "", "", "", tgRow));
								}
							}
						}
						
					} else if (view instanceof TextView) {
						
						TextView txtView = ((TextView) view);
						ViewTag viewTag = (ViewTag) txtView.getTag();
						String currentValue = StringUtils.trim(txtView.getText().toString());
						if (currentValue.length() > 0) {
							TabGenAcq tga = viewTag.getTga();
							String keyval = "|" + tgRow.getTabName() + "|-|" + tgRow.getKey() + "|-|a|-|" + tga.getIdgracq() + "|-|" + tga.getIdacq() + "|";
							if (!vOfUsedKeys.contains(keyval)) {
								vOfUsedKeys.add(keyval);
								v.add(new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, ++counter, keyval, currentValue, "", "", "", "", "", "", "", "", "", tgRow, tga));
							}
						}
					}
				}
			}
		}

		Logger.d(TAG, "\n\ngetCurrentAnswerExtValue ************************** " + mCurrentQuestion.getIdd());
		for (AnswerExt a : v) {
			Logger.d(TAG, "\ngetCurrentAnswerExtValue: " + a);
		}
		Logger.d(TAG, "******");
		return v;
	}

	/**
	 * Removes every previous entry whose key contains "|table|-|record|-|". The index steps back
	 * after each removal so that the element shifted into its place is not skipped.
	 */
	private void removeAnswerExt(TabGen tabgen) {
		String valore = "|" + tabgen.getTabName() + "|-|" + tabgen.getKey() + "|-|";
		for (int i = 0, size = mVOfAcqPrevAnswerExt.size(); i < size; i++) {
			AnswerExt answerExt = mVOfAcqPrevAnswerExt.get(i);
			if (answerExt.getKeyval().indexOf(valore) >= 0) {
				mVOfAcqPrevAnswerExt.remove(i--);
				size--;
			}
		}
	}

	/**
	 * Collects description and value pairs for each shown record and keeps the previous summary
	 * rows of records not shown. Then it appends one summary block per record that has pairs, in
	 * mVData order because the map is a LinkedHashMap.
	 */
	@Override
	public Vector<SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<SummaryRow> v = new Vector<SummaryRow>();
		LinkedHashMap<String, SummaryTag> hsTabGenSummary = new LinkedHashMap<String, SummaryTag>();

		Iterator<TabGen> iterator = mVData.iterator();
		while (iterator.hasNext()) {
			TabGen tgRow = iterator.next();

			Vector<String> vSummaryDesc = new Vector<String>();
			Vector<String> vSummaryVal = new Vector<String>();

			Vector<ViewAcqPanelWidget> vOfWidget = mAcqStructure.get(tgRow.getKey()).getvOfWidgetAndValue();
			if (vOfWidget != null) {

				for (ViewAcqPanelWidget vAcqPnlWidget : vOfWidget) {
					View view = vAcqPnlWidget.getView();
					if (view instanceof LookupEditText) {
						
						LookupEditText lkp = (LookupEditText) view;
						ViewTag viewTag = (ViewTag) lkp.getTag();
						LookupItem lkpItem = lkp.getItem();
						if (lkpItem != null) {
							TabGen lkpItemTabGen = lkpItem.getTg();
							if (lkpItemTabGen != null) {
								String sName = lkpItemTabGen.getVal01();
								// A lookup contributes its chosen record's first value under the
								// field's description, and is skipped when that value is empty.
								if (!sName.isEmpty()) {
									vSummaryDesc.add(viewTag.getTga().getDescrizione());
									vSummaryVal.add(sName);
								}
							}
						}
						
					} else if (view instanceof EditText) {
						
						EditText txtEd = (EditText) view;
						ViewTag viewTag = (ViewTag) txtEd.getTag();
						if (isTxtFieldReturnValue(txtEd)) {
							String currentValue = StringUtils.trim(txtEd.getText().toString());
							// A lone "-" in a numeric field counts as empty.
							if (currentValue.equals("-") && (viewTag.getTga().getTipo() == TabGenAcq.TGA_TYPE_INTEGER || viewTag.getTga().getTipo() == TabGenAcq.TGA_TYPE_DECIMAL)) {
								currentValue = "";
							}
							if (currentValue.length() > 0) {
								vSummaryDesc.add(viewTag.getTga().getDescrizione());
								vSummaryVal.add(currentValue);
							}
						}
						
					} else if (view instanceof CompoundButton) {
						CompoundButton cmpButton = (CompoundButton) view;
						ViewTag viewTag = (ViewTag) cmpButton.getTag();
						if (cmpButton.isChecked()) {
							// A checked item shows its description with an empty value.
							vSummaryDesc.add(viewTag.getAi().getDesc());
							vSummaryVal.add("");
						}
					} else if (view instanceof LinearLayout) {
						
						LinearLayout llAddPhotoPanel = (LinearLayout) view;
						ViewTag viewTag = (ViewTag) llAddPhotoPanel.getTag();
						Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
						if (vOfImgThumb != null) {
							boolean show = true;
							for (ImageView iv : vOfImgThumb) {
								ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) iv.getTag();
								File f = imgThumbViewTag.getPhotoFile();
								String currentValue = f.getAbsolutePath();
								// Only the first photo is labelled with the field description. The
								// following photos get an empty label, so they read as a
								// continuation.
								vSummaryDesc.add(show ? viewTag.getTga().getDescrizione() : "");
								vSummaryVal.add(currentValue);
								show = false;
							}
						}
						
					} else if (view instanceof TextView) {
						TextView txtView = ((TextView) view);
						ViewTag viewTag = (ViewTag) txtView.getTag();
						String currentValue = StringUtils.trim(txtView.getText().toString());
						if (currentValue.length() > 0) {
							vSummaryDesc.add(viewTag.getTga().getDescrizione());
							// Text views hold file paths, and only the part from the last "/" is
							// shown, so "/sdcard/Download/a.pdf" becomes "/a.pdf".
							int pos = currentValue.lastIndexOf("/");
							if (pos >= 0) {
								currentValue = currentValue.substring(pos);
							}
							vSummaryVal.add(currentValue);
						}
					}
				}

				// A record with no pairs also loses its previous summary row, so cleared records
				// drop out of the summary.
				if (vSummaryDesc.size() > 0) {
					hsTabGenSummary.put(tgRow.getKey(), new SummaryTag(tgRow, vSummaryDesc, vSummaryVal));
				} else {
					hsTabGenSummary.remove(tgRow.getKey());
					removeSummaryRow(tgRow.getKey());
				}

			}

		}

		// Previous rows of records absent from this pass come first, unchanged.
		if (mVOfPrevSummaryRow != null) {
			for (SummaryRow row : mVOfPrevSummaryRow) {
				if (!hsTabGenSummary.containsKey(row.getTag())) {
					v.add(row);
				}
			}
		}

		if (!hsTabGenSummary.isEmpty()) {
			int count = 0;
			for (String tgKey : hsTabGenSummary.keySet()) {
				SummaryTag sumTag = hsTabGenSummary.get(tgKey);
				// The second argument is false only for the first block, and only when the
				// question does not omit the header. Each block starts with the record's first
				// value, then has one row per pair. It is tagged with the record key so later
				// passes can replace it.
				SummaryRowGenerator sumRowGen = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, ++count > 1 || mCurrentQuestion.isHeaderOmittedInSummary());
				if (mTgDef != null) {
					sumRowGen.setValTable(mTgDef, sumTag.getTabGen());
				}
				sumRowGen.setVal1(sumTag.getTabGen().getVal01());
				sumRowGen.addRow();
				for (int k = 0, size2 = sumTag.getvDesc().size(); k < size2; k++) {
					sumRowGen.setVal1(sumTag.getvDesc().get(k));
					sumRowGen.setVal2(sumTag.getvVal().get(k));
					sumRowGen.addRow();
				}
				SummaryRow summaryRow = sumRowGen.getSummaryRow();
				summaryRow.setTag(tgKey);
				v.add(summaryRow);
			}
		}

		return v;
	}

	/**
	 * Removes in place every row tagged with the key, stepping the index back after each removal.
	 */
	private void removeSummaryRow(String tag) {
		if (mVOfPrevSummaryRow == null) {
			return;
		}
		for (int i = 0, size = mVOfPrevSummaryRow.size(); i < size; i++) {
			SummaryRow summaryRow = mVOfPrevSummaryRow.get(i);
			if (tag.equals(summaryRow.getTag())) {
				mVOfPrevSummaryRow.remove(i--);
				size--;
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PHOTO
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// Photos arrive through onPhoto instead, so every activity result is accepted here.
		return true;
	}

	private String getPhotoFileNameExtension() {
		return ".jpg";
	}

	/**
	 * The name is idq-idd-current idgr, an underscore, then the formatted date and time. complete
	 * appends ".jpg".
	 */
	private String getPhotoFileName(boolean complete) {
		Date currentDate = new Date();
		String key = mCurrentQuestion.getIdq() + "-" + mCurrentQuestion.getIdd() + "-" + AppDataCollection.getInstance().getCurrentIdgr();
		String date = AppDateTime.convertDateToString(currentDate, 7);
		String time = AppDateTime.convertTimeToString(currentDate, 22);
		String dateAndTime = (date + "-" + time);
		return key + "_" + (!complete ? dateAndTime : (dateAndTime + getPhotoFileNameExtension()));
	}

	/**
	 * Records which kind of photo is pending. It then asks the form for the camera only, or for
	 * camera or gallery, depending on the question.
	 */
	private void takePhoto(PhotoAction a) {
		mLastPhotoAction = a;
		if (mCurrentQuestion.isPhotoPickFromGallery()) {
			mFrmMdcApp.takeOrPickPhoto(this);
		} else {
			mFrmMdcApp.takePhoto(this);
		}
	}

	/**
	 * Saves the delivered bitmap as a JPEG, scaled to the configured maximum size. It then adds
	 * the file as a new thumb or swaps it into the selected thumb, depending on mLastPhotoAction.
	 * A null bitmap or any failure leaves the thumbs unchanged.
	 */
	@Override
	public void onPhoto(Bitmap bmp) {
		boolean success = true;
		// The file goes into the app's files directory, with a name built from the question ids
		// and the current time.
		File f = new File(mFrmMdcApp.getFilesDir(), getPhotoFileName(true));
		if (bmp != null) {
			try {

				// Preparo BMP
				// ////////////////////////////////////////////////////////////////////////////////////////////////////
				int maxSizeWidth = AppGlobalConstant.DEF_CAPTURE_PHOTO_WIDTH;
				int maxSizeHeight = AppGlobalConstant.DEF_CAPTURE_PHOTO_HEIGHT;
				String mediaCaptureParam = AppParams.getInstance().getStringValue("mediacaptureurispecs");
				// The size comes from the "mediacaptureurispecs" parameter when it is set. For
				// "width=800&height=600" the width is the text between "width=" and the next "&",
				// "800", and the height runs to the next "&" or to the end, "600". A parsed size
				// of zero or less on either side restores both defaults.
				if (mediaCaptureParam.length() > 0) {
					String widthTag = "width=";
					int start = mediaCaptureParam.indexOf(widthTag) + widthTag.length();
					int end = mediaCaptureParam.indexOf("&", start);
					maxSizeWidth = NumberUtils.convertStringToInteger(mediaCaptureParam.substring(start, end));
					String heightTag = "height=";
					start = mediaCaptureParam.indexOf(heightTag) + heightTag.length();
					end = mediaCaptureParam.indexOf("&", start);
					end = end < 0 ? mediaCaptureParam.length() : end;
					maxSizeHeight = NumberUtils.convertStringToInteger(mediaCaptureParam.substring(start, end));
					if (maxSizeWidth <= 0 || maxSizeHeight <= 0) {
						maxSizeWidth = AppGlobalConstant.DEF_CAPTURE_PHOTO_WIDTH;
						maxSizeHeight = AppGlobalConstant.DEF_CAPTURE_PHOTO_HEIGHT;
					}
				}
				// Scales the bitmap within maxSizeWidth by maxSizeHeight and writes it as a JPEG
				// at quality 80. The stream is closed even if compression throws.
				Bitmap resizedBmp = BitmapUtils.createScaledBitmap(bmp, maxSizeWidth, maxSizeHeight, 2);

				FileOutputStream fos = new FileOutputStream(f);
				try {
					resizedBmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				} finally {
					fos.close();
				}
			} catch (Throwable e) {
				Logger.e(e);
				success = false;
			}
		} else {
			success = false;
		}

		if (success) {
			if (mLastPhotoAction == PhotoAction.EDIT) {
				editPhoto(f, mLastSelectedImgThumb);
			} else if (mLastPhotoAction == PhotoAction.ADD) {
				addPhoto(f, mLastSelectedLlThumbContainer, false);
			}
		}
	}

	/**
	 * Rebuilds a container from a list of files. isdisabled makes the new thumbs ignore clicks.
	 */
	private void setLlThumbContainer(LinearLayout llThumbContainer, Vector<File> vPhotoFile, boolean isdisabled) {
		llThumbContainer.removeAllViews();
		for (File photoFile : vPhotoFile) {
			addPhoto(photoFile, llThumbContainer, isdisabled);
		}
	}

	/**
	 * Re-adds the container's remaining thumbs from their files. The thumb vector is cleared first
	 * because addPhoto appends to it, and the rebuilt thumbs are clickable.
	 */
	private void refreshLlThumbContainer(LinearLayout llThumbContainer) {
		Vector<File> vPhotoFileList = new Vector<File>();
		ViewTag viewTag = (ViewTag) llThumbContainer.getTag();
		Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		if (vOfImgThumb != null) {
			for (ImageView iv : vOfImgThumb) {
				ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) iv.getTag();
				vPhotoFileList.add(imgThumbViewTag.getPhotoFile());
			}
			vOfImgThumb.clear();
		}
		setLlThumbContainer(llThumbContainer, vPhotoFileList, false);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PHOTO: Handle Thumbs
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void selectThumb(ImageView imgThumb) {
		// Highlights one thumb in the primary color and resets every other thumb of the same
		// container to black.
		ViewTag viewTag = (ViewTag) ((ImgThumbViewTag) imgThumb.getTag()).getLlThumbContainer().getTag();
		Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		for (ImageView iv : vOfImgThumb) {
			iv.setBackgroundColor(Color.BLACK);
		}
		imgThumb.setBackgroundColor(AppGuiCustomization.getInstance().getPrimaryColor());
	}

	/**
	 * Selects the thumb and remembers it and its container as the photo target. It then opens the
	 * photo dialog: edit starts a replacement capture, and delete removes the file and the thumb.
	 */
	private void clickThumb(final ImageView imgThumb) {
		final ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) imgThumb.getTag();
		selectThumb(imgThumb);
		mLastSelectedImgThumb = imgThumb;
		mLastSelectedLlThumbContainer = imgThumbViewTag.getLlThumbContainer();
		final LoockupAcqPhotoDialog dialog = new LoockupAcqPhotoDialog(mFrmMdcApp);
		dialog.show(imgThumbViewTag.getPhotoFile());
		dialog.setOnLoockupAcqPhotoDialogListener(new LoockupAcqPhotoDialogListener() {
			@Override
			public void onEdit() {
				takePhoto(PhotoAction.EDIT);
			}

			@Override
			public void onDelete() {
				deletePhoto(imgThumb, mLastSelectedLlThumbContainer);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PHOTO: Acq Row
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void clickAddPhoto(LinearLayout llThumbContainer) {
		// Starts a capture only below the limit. The segment spec max replaces the field's
		// maxPhotoCount, and 0 means no limit. With a limit of 3 and three thumbs already present,
		// a toast is shown instead.
		mLastSelectedLlThumbContainer = llThumbContainer;
		ViewTag viewTag = (ViewTag) llThumbContainer.getTag();
		Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		int totThumb = (vOfImgThumb != null ? vOfImgThumb.size() : 0);
		int maxPhotoCount = viewTag.getTga().getMaxPhotoCount();
		if (viewTag.getTgS1AcqSpec() != null) {
			maxPhotoCount = (int) viewTag.getTgS1AcqSpec().getMax();
		}
		if (totThumb < (maxPhotoCount == 0 ? Integer.MAX_VALUE : maxPhotoCount)) {
			takePhoto(PhotoAction.ADD);
		} else {
			mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgMaxPhotoCount));
		}
	}

	/**
	 * Creates a square, bordered thumb for the file and appends it to the container. It also
	 * appends it to the thumb vector in the container's ViewTag extras, creating that vector on
	 * first use, and selects it. A thumb built with isdisabled ignores clicks.
	 */
	private void addPhoto(File photoFile, LinearLayout llThumbContainer, boolean isdisabled) {
		ImageView imgThumb = new ImageView(mFrmMdcApp);
		imgThumb.setTag(new ImgThumbViewTag(llThumbContainer, photoFile));
		imgThumb.setImageURI(Uri.fromFile(photoFile));
		imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		final int size = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_size);
		int padding = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_border_size);
		int margin = (int) mFrmMdcApp.getResources().getDimension(R.dimen.gallery_thumb_margin_size);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(size, size);
		lParam.setMargins(0, 0, margin, 0);
		imgThumb.setPadding(padding, padding, padding, padding);
		imgThumb.setLayoutParams(lParam);
		imgThumb.setBackgroundColor(Color.BLACK);
		imgThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isdisabled) {
					clickThumb((ImageView) v);
				}
			}
		});
		llThumbContainer.addView(imgThumb);
		ViewTag viewTag = (ViewTag) llThumbContainer.getTag();
		Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		if (vOfImgThumb == null) {
			vOfImgThumb = new Vector<ImageView>();
			viewTag.getExtra().put(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS, vOfImgThumb);
		}
		vOfImgThumb.add(imgThumb);
		selectThumb(imgThumb);
	}

	/**
	 * Deletes the old file before pointing the thumb at the new one. The replacement click
	 * listener opens the photo dialog without a disabled check.
	 */
	private void editPhoto(File photoFile, ImageView imgThumb) {
		// Delete previous file
		ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) imgThumb.getTag();
		File f = imgThumbViewTag.getPhotoFile();
		try {
			f.delete();
		} catch (Exception ex) {
		}

		// Substitute file image
		imgThumbViewTag.setPhotoFile(photoFile);
		imgThumb.setImageURI(Uri.fromFile(photoFile));
		imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickThumb((ImageView) v);
			}
		});
		selectThumb(imgThumb);
	}

	/**
	 * Deletes the file, drops the thumb whose file path matches, then rebuilds the container so
	 * that its views and the thumb vector agree.
	 */
	private void deletePhoto(ImageView imgThumb, LinearLayout llThumbContainer) {
		// Delete file
		ImgThumbViewTag imgThumbViewTag = (ImgThumbViewTag) imgThumb.getTag();
		File f = imgThumbViewTag.getPhotoFile();
		try {
			f.delete();
		} catch (Exception e) {
		}

		// Remove thumb
		ViewTag viewTag = (ViewTag) llThumbContainer.getTag();
		Vector<ImageView> vOfImgThumb = (Vector<ImageView>) viewTag.getExtra().get(ViewTag.KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS);
		if (vOfImgThumb != null) {
			Iterator<ImageView> iterator = vOfImgThumb.iterator();
			while (iterator.hasNext()) {
				ImageView iv = iterator.next();
				if (((ImgThumbViewTag) iv.getTag()).getPhotoFile().getAbsolutePath().equals(imgThumbViewTag.getPhotoFile().getAbsolutePath())) {
					vOfImgThumb.removeElement(iv);
					break;
				}
			}
		}

		// Refresh container
		refreshLlThumbContainer(llThumbContainer);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ADD FILE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void clickAddFile(final TabGenAcq tga, final TextView txtFile, final ImageButton btnAddFile, final ImageButton btnRemoveFile) {
		// Opens a file chooser filtered by the field's accepted extensions. It starts in the
		// public Downloads folder when no file is chosen yet, and otherwise in the chosen file's
		// folder. Picking a file stores its absolute path and swaps the add button for the remove
		// button; choosing a folder is refused.
		FileChooserDialog fdDialog = new FileChooserDialog(mFrmMdcApp);
		fdDialog.setFileEndsWith(tga.getFileUploadAcceptedExt());
		fdDialog.setFileSortedBy(1);
		fdDialog.setShowDirectoryOnly(false);
		fdDialog.setListFileFirst(false);
		fdDialog.setTitle(mFrmMdcApp.getResources().getString(R.string.fileUploadDialogTitle));
		String filePath = txtFile.getText().toString();
		if (filePath.equals("")) {
			fdDialog.initDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
		} else {
			File file = new File(filePath);
			fdDialog.initDirectory(file.getParentFile().getAbsolutePath());
		}
		fdDialog.setFileChooserListener(new FileChooserDialogListener() {
			@Override
			public boolean onFileSelected(File f) {
				txtFile.setText(f.getAbsolutePath());
				btnAddFile.setVisibility(View.GONE);
				btnRemoveFile.setVisibility(View.VISIBLE);
				return true;
			}

			@Override
			public boolean onDirectorySelected(File directory) {
				return false;
			}
		});
		fdDialog.show();
	}

	/**
	 * Clearing the path makes the field empty again for validation and for the answer.
	 */
	private void clickRemoveFile(final TextView txtFile, final ImageButton btnAddFile, final ImageButton btnRemoveFile) {
		txtFile.setText("");
		btnAddFile.setVisibility(View.VISIBLE);
		btnRemoveFile.setVisibility(View.GONE);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ACQ ROW: Plus/Minus
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void incDecTgaVal(EditText et, TabGenAcq tga, TabGenSegmentAcqSpec tgS1AcqSpec, boolean isDecimal, boolean isInc) {
		// Steps a number field by 1 within its limits, with the segment spec min and max replacing
		// the field's own. With integer max 5, a value of 4 becomes 5 and a value of 5 stays.
		// Decimals are rewritten with two decimals, so 2 becomes 3.00.
		if (isDecimal) {
			double min = tga.getMinDoubleValueLimit();
			double max = tga.getMaxDoubleValueLimit();
			if (tgS1AcqSpec != null) {
				min = tgS1AcqSpec.getMin();
				max = tgS1AcqSpec.getMax();
			}
			double value = NumberUtils.convertStringToDouble(et.getText().toString(), 0);
			if (isInc) {
				if (value < max) {
					DecimalFormat df = new DecimalFormat("0.00");
					value = value + 1d;
					et.setText(String.valueOf(df.format(value)));
				}
			} else {
				if (value > min) {
					DecimalFormat df = new DecimalFormat("0.00");
					value = value - 1d;
					et.setText(String.valueOf(df.format(value)));
				}
			}
		} else {
			int min = tga.getMinIntegerValueLimit();
			int max = tga.getMaxIntegerValueLimit();
			if (tgS1AcqSpec != null) {
				min = (int) tgS1AcqSpec.getMin();
				max = (int) tgS1AcqSpec.getMax();
			}
			int value = NumberUtils.convertStringToInteger(et.getText().toString(), 0);
			if (isInc) {
				if (value < max) {
					value = ++value;
					et.setText(String.valueOf(value));
				}
			} else {
				if (value > min) {
					value = --value;
					et.setText(String.valueOf(value));
				}
			}
		}
	}

	/**
	 * Adds one labelled panel per available acquisition field to the row and returns the widgets
	 * in the same order. The index i is the field's position in the stored value, read back with
	 * getString(i + 1). Previous answer values take priority, and defaults apply only when the
	 * record has no previous value at all.
	 */
	@SuppressLint("NewApi")
	private Vector<ViewAcqPanelWidget> createAcqRowPanelEditTextComponent(TabGen tg, Hashtable<Integer, TabGenSegmentAcqSpec> hsTgS1AcqSpecByIdacq, LinearLayout llAcqRowPanel) {
		Vector<TabGenAcq> vTga = mCurrentQuestion.getAvailableTabGenAcq();

		Vector<ViewAcqPanelWidget> vWidgets = new Vector<ViewAcqPanelWidget>();

		if (vTga != null) {
			for (int i = 0, size = vTga.size(); i < size; i++) {
				final TabGenAcq tga = vTga.elementAt(i);
				TabGenSegmentAcqSpec tgS1AcqSpec = hsTgS1AcqSpecByIdacq.get(tga.getIdacq());

				LinearLayout llTgaMainPanel = new LinearLayout(mFrmMdcApp);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				llTgaMainPanel.setLayoutParams(lp);
				llTgaMainPanel.setOrientation(LinearLayout.VERTICAL);
				// Hidden fields are still built and registered, so their positions in the stored
				// value stay fixed.
				if (tgS1AcqSpec != null) {
					llTgaMainPanel.setVisibility((tgS1AcqSpec.isVisible() ? View.VISIBLE : View.GONE));
				}

				// Set descrizione
				TextView lblAcq = new TextView(mFrmMdcApp, null, R.style.Theme_Mdc);
				lblAcq.setText(Html.fromHtml(tga.getDescrizione()));
				// A non-empty spec description replaces the field's own label; both may contain
				// HTML.
				if (tgS1AcqSpec != null && !tgS1AcqSpec.getDescrizione().isEmpty()) {
					lblAcq.setText(Html.fromHtml(tgS1AcqSpec.getDescrizione()));
				}
				llTgaMainPanel.addView(lblAcq);

				// Set Control
				switch (tga.getMacroTipo()) {
					case TabGenAcq.TGA_MACRO_TYPE_TEXT: {

						LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_text, null);
						final EditText et = (EditText) layout.findViewById(R.id.acqTxt);
						final ImageButton btnInc = (ImageButton) layout.findViewById(R.id.btnInc);
						final ImageButton btnDec = (ImageButton) layout.findViewById(R.id.btnDec);
						final TextView tvBtnSpacer = (TextView) layout.findViewById(R.id.itemSpacer);

						////////////////////////////////
						// Handle Edit Text
						////////////////////////////////
						boolean isDisabled = ((mCurrentQuestion.isReadOnly() || tga.isReadOnly() || tga.isMapsAddressAcquireMandatory() || tga.isBarcodeAcquireMandatory()));
						if (tgS1AcqSpec != null) {
							isDisabled = tgS1AcqSpec.isReadonly();
						}
						et.setEnabled(!isDisabled);
						et.setFocusable(!isDisabled);
						et.setVisibility(View.VISIBLE);
						et.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_EDITTEXT_ACQ));
						switch (tga.getTipo()) {
							case TabGenAcq.TGA_TYPE_INTEGER: {
								et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
								et.setFilters(mFilterArrayInteger);
								com.belsaro.mdc.android.gui.helper.EditTextAsNumeric.watchText(et, false);
								if (tga.isShowPlusMinusButtons()) {

									int lookupGridNumberFieldWidth = (int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_grid_number_field_width);
									et.setWidth(lookupGridNumberFieldWidth);

									tvBtnSpacer.setVisibility(View.VISIBLE);

									btnInc.setVisibility(View.VISIBLE);
									btnInc.setEnabled(!isDisabled);
									btnInc.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											incDecTgaVal(et, tga, tgS1AcqSpec, false, true);
										}
									});

									btnDec.setVisibility(View.VISIBLE);
									btnDec.setEnabled(!isDisabled);
									btnDec.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											incDecTgaVal(et, tga, tgS1AcqSpec, false, false);
										}
									});

								}

								break;
							}
							case TabGenAcq.TGA_TYPE_DECIMAL: {
								et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
								et.setFilters(mFilterArrayDecimal);
								com.belsaro.mdc.android.gui.helper.EditTextAsNumeric.watchText(et, true);
								if (tga.isShowPlusMinusButtons()) {

									int lookupGridNumberFieldWidth = (int) mFrmMdcApp.getResources().getDimension(R.dimen.lookup_grid_number_field_width);
									et.setWidth(lookupGridNumberFieldWidth);

									tvBtnSpacer.setVisibility(View.VISIBLE);

									btnInc.setVisibility(View.VISIBLE);
									btnInc.setEnabled(!isDisabled);
									btnInc.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											incDecTgaVal(et, tga, tgS1AcqSpec, true, true);
										}
									});

									btnDec.setVisibility(View.VISIBLE);
									btnDec.setEnabled(!isDisabled);
									btnDec.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											incDecTgaVal(et, tga, tgS1AcqSpec, true, false);
										}
									});

								}

								break;
							}
							case TabGenAcq.TGA_TYPE_TEXT:
								et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
								et.setFilters(mFilterArrayText);
								break;
						}

						////////////////////////////////
						// Handle Maps and Barcode Acq
						////////////////////////////////
						final ImageButton btnAcq = (ImageButton) layout.findViewById(R.id.acqBtn);
						btnAcq.setVisibility(View.GONE);
						btnAcq.setEnabled(!(mCurrentQuestion.isReadOnly() || tga.isReadOnly()));
						if (tgS1AcqSpec != null) {
							btnAcq.setEnabled(!tgS1AcqSpec.isReadonly());
						}
						// The acquisition button appears for maps or barcode capture. When that
						// capture is mandatory, the key listener is removed so the text can only
						// come from the capture.
						if (tga.isMapsAddressAcquireMandatory() || tga.isMapsAddressAcquireOptional()) {
							btnAcq.setImageDrawable(mFrmMdcApp.getResources().getDrawable(R.drawable.ic_google_maps_grey));
							btnAcq.setVisibility(View.VISIBLE);
							// Se maps address acquire obbligatorio, non permetto di digitare indirizzo!!!
							if (tga.isMapsAddressAcquireMandatory()) {
								et.setKeyListener(null);
							}
							btnAcq.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// PreventDblClick ignores repeated taps before the maps choice
									// opens.
									if (!PreventDblClick.canClick("PanelQuestionAnswerLookupAcq.createAcqRowPanelEditTextComponent.onClick")) {
										return;
									}
									mFrmMdcApp.showMapsAddressChoice(et);
								}
							});
						} else if (tga.isBarcodeAcquireMandatory() || tga.isBarcodeAcquireOptional()) {
							btnAcq.setImageDrawable(mFrmMdcApp.getResources().getDrawable(R.drawable.ic_barcode_scan_grey));
							btnAcq.setVisibility(View.VISIBLE);
							// Se barcode acquire obbligatorio, non permetto di digitare il codice!!!
							if (tga.isBarcodeAcquireMandatory()) {
								et.setKeyListener(null);
							}
							btnAcq.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mFrmMdcApp.showBarcodeCaptureForm(et);
								}
							});
						}

						////////////////////////////////
						// Reset Previous Value
						////////////////////////////////
						if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
							String answer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
							if (answer != null && answer.length() > 0) {
								et.setText(answer);
							}
						} else if (mAcqDefaultValue.hasDefaulted(tg)) {
							String answer = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
							if (answer.length() > 0) {
								et.setText(answer);
							}
						}

						// Every text change goes through fireOnFieldChangedEvent, which stores the
						// answer and runs the field-change script.
						new com.belsaro.mdc.android.gui.helper.EditTextValueWatcher(et, (view, value) -> fireOnFieldChangedEvent(et, tg, tga));
						llTgaMainPanel.addView(layout);

						vWidgets.add(new ViewAcqPanelWidget(ValueType.TEXT, et));

						break;
					}
					case TabGenAcq.TGA_MACRO_TYPE_LOOKUP: {
						LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_lookup, null);

						// The lookup field does not take focus from touch, and tapping it or its
						// button opens the lookup dialog. It starts empty and is then set from the
						// previous value or the default, both written as table:key and split at
						// the first colon.
						final LookupEditText spinn = (LookupEditText) layout.findViewById(R.id.acqSpinn);
						final ImageButton btnSpinn = (ImageButton) layout.findViewById(R.id.acqBtnSpinn);
						boolean disabled = (mCurrentQuestion.isReadOnly() || tga.isReadOnly());
						if (tgS1AcqSpec != null) {
							disabled = tgS1AcqSpec.isReadonly();
						}
						spinn.setEnabled(!disabled);
						btnSpinn.setEnabled(!disabled);
						spinn.setFocusableInTouchMode(false);
						spinn.clearFocus();
						spinn.setVisibility(View.VISIBLE);
						spinn.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_LOOKUP_ACQ));

						emptyLookup(spinn);
						spinn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								spinn.requestFocusFromTouch();
								showTabGenLookupDialog(spinn);
							}
						});
						btnSpinn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								spinn.requestFocusFromTouch();
								showTabGenLookupDialog(spinn);
							}
						});
						if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
							String answer = AppDataCollection.replaceUtilSeparatorWithLookupSeparator(mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1));
							if (answer != null && answer.length() > 0) {
								setLookup(spinn, answer.substring(0, answer.indexOf(":")), answer.substring(answer.indexOf(":") + 1));
							}
						} else if (mAcqDefaultValue.hasDefaulted(tg)) {
							String defaultValue = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
							if (defaultValue.length() > 0) {
								setLookup(spinn, defaultValue.substring(0, defaultValue.indexOf(":")), defaultValue.substring(defaultValue.indexOf(":") + 1));
							}
						}
						llTgaMainPanel.addView(layout);

						vWidgets.add(new ViewAcqPanelWidget(ValueType.LOOKUP, spinn));

						break;
					}
					case TabGenAcq.TGA_MACRO_TYPE_PHOTO: {
						LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_photo, null);
						final ImageButton btnaddPhoto = (ImageButton) layout.findViewById(R.id.btnAddPhoto);
						final TextView txtError = (TextView) layout.findViewById(R.id.txtAddPhotoError);
						final LinearLayout llThumbContainer = (LinearLayout) layout.findViewById(R.id.llThumbContainer);

						final ViewTag lvViewTag = new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_LL_PHOTO);
						lvViewTag.getExtra().put(ViewTag.KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON, btnaddPhoto);
						lvViewTag.getExtra().put(ViewTag.KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON_TEXT_ERROR, txtError);
						llThumbContainer.setTag(lvViewTag);

						boolean disabled = ((mCurrentQuestion.isReadOnly() || tga.isReadOnly()));
						if (tgS1AcqSpec != null) {
							disabled = tgS1AcqSpec.isReadonly();
						}

						btnaddPhoto.setEnabled(!disabled);
						btnaddPhoto.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								txtError.setError(null);
								clickAddPhoto(llThumbContainer);
							}
						});
						// Stored paths are split on ";". A file missing at its path is looked for
						// by name in PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, and skipped if it is absent
						// there too.
						if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
							String answer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
							if (answer != null && answer.length() > 0) {
								Vector<File> vPhotoFileFromValue = new Vector<File>();

								StringTokenizerUtils stk = new StringTokenizerUtils(answer, PHOTO_FILE_SEP_VALUE);
								while (stk.hasMoreElements()) {
									String fileName = stk.nextString();
									File file = new File(fileName);
									if (!file.exists()) {
										file = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, file.getName());
									}
									if (file.exists()) {
										vPhotoFileFromValue.add(file);
									}
								}

								setLlThumbContainer(llThumbContainer, vPhotoFileFromValue, disabled);
							}
						}
						llTgaMainPanel.addView(layout);

						vWidgets.add(new ViewAcqPanelWidget(ValueType.PHOTO, llThumbContainer));

						break;
					}
					case TabGenAcq.TGA_MACRO_TYPE_FILE_UPLOAD: {
						LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_file_upload, null);
						final TextView txtFile = (TextView) layout.findViewById(R.id.txtChooseFile);
						final ImageButton btnAddFile = (ImageButton) layout.findViewById(R.id.btnAddFile);
						final ImageButton btnRemoveFile = (ImageButton) layout.findViewById(R.id.btnRemoveFile);

						txtFile.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_FILEUPLOAD_ACQ));

						boolean disabled = (mCurrentQuestion.isReadOnly() || tga.isReadOnly());
						if (tgS1AcqSpec != null) {
							disabled = tgS1AcqSpec.isReadonly();
						}

						btnAddFile.setEnabled(!disabled);
						btnRemoveFile.setEnabled(!disabled);
						btnAddFile.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								txtFile.setError(null);
								clickAddFile(tga, txtFile, btnAddFile, btnRemoveFile);
							}
						});
						btnRemoveFile.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								txtFile.setError(null);
								clickRemoveFile(txtFile, btnAddFile, btnRemoveFile);
							}
						});

						// Default
						btnAddFile.setVisibility(View.VISIBLE);
						btnRemoveFile.setVisibility(View.GONE);

						if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
							String answer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
							if (answer != null && answer.length() > 0) {
								txtFile.setText(answer);
								btnAddFile.setVisibility(View.GONE);
								btnRemoveFile.setVisibility(View.VISIBLE);
							}
						}

						llTgaMainPanel.addView(layout);

						vWidgets.add(new ViewAcqPanelWidget(ValueType.FILE_UPLOAD, txtFile));

						break;
					}
					// The date field starts disabled, which means it has no value. A required
					// field hides the checkbox and is enabled; otherwise the checkbox enables or
					// disables it. A stored or default date enables the field and ticks the
					// checkbox unless the field is read-only.
					case TabGenAcq.TGA_MACRO_TYPE_DATE: {
						LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_datetime, null);
						CheckBox chkEnableDtTm = (CheckBox) layout.findViewById(R.id.chkEnableDtTm);
						final EditText txtDate = (EditText) layout.findViewById(R.id.txtDtTm);
						txtDate.setEnabled(false);
						txtDate.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_EDITDATE_ACQ));

						// EditTextAsDateTime handles picking the date and reports each change to
						// fireOnFieldChangedEvent.
						EditTextAsDateTime etAsDateTime = new EditTextAsDateTime(txtDate, EditTextAsDateTime.FieldType.DATE, (editText, value) -> fireOnFieldChangedEvent(editText, tg, tga));

						boolean isReadOnly = mCurrentQuestion.isReadOnly() || tga.isReadOnly();
						if (tgS1AcqSpec != null) {
							isReadOnly = tgS1AcqSpec.isReadonly();
						}
						// A read-only field keeps its value but opens no picker.
						if (isReadOnly) txtDate.setOnTouchListener(null);

						// Handle mandatory
						boolean isMandatory = tga.isRequired();
						if (tgS1AcqSpec != null) {
							isMandatory = tgS1AcqSpec.isRequired();
						}
						if (isMandatory) {
							chkEnableDtTm.setVisibility(View.GONE);
							txtDate.setEnabled(true);
						} else {
							chkEnableDtTm.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
						}

						chkEnableDtTm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								txtDate.setEnabled(((CheckBox) v).isChecked());
							}
						});
						if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
							String answer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
							if (answer != null && answer.length() > 0) {
								Calendar c = Calendar.getInstance();
								c.setTime(AppDateTime.convertStringToDate(answer, 2));
								etAsDateTime.setDateTime(c.getTime());

								txtDate.setEnabled(!tga.isReadOnly());
								chkEnableDtTm.setChecked(true && !tga.isReadOnly());
							}
						} else if (mAcqDefaultValue.hasDefaulted(tg)) {
							String defaultDh = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
							if (defaultDh.length() > 0) {
								Calendar c = Calendar.getInstance();
								c.setTime(AppDateTime.convertStringToDate(defaultDh, 2));
								etAsDateTime.setDateTime(c.getTime());

								txtDate.setEnabled(!tga.isReadOnly());
								chkEnableDtTm.setChecked(true && !tga.isReadOnly());
							}
						}
						llTgaMainPanel.addView(layout);

						vWidgets.add(new ViewAcqPanelWidget(ValueType.DATE, txtDate));

						break;
					}
					// Follows the same enabling rules as the date field, with times parsed by
					// convertStringToTime.
					case TabGenAcq.TGA_MACRO_TYPE_TIME: {
						LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_datetime, null);
						CheckBox chkEnableDtTm = (CheckBox) layout.findViewById(R.id.chkEnableDtTm);
						final EditText txtTime = (EditText) layout.findViewById(R.id.txtDtTm);
						txtTime.setEnabled(false);
						txtTime.setTag(new ViewTag(tg, tga, tgS1AcqSpec, ViewTag.VIEWTAG_TYPE_EDITTIME_ACQ));

						EditTextAsDateTime etAsDateTime = new EditTextAsDateTime(txtTime, EditTextAsDateTime.FieldType.TIME, (editText, value) -> fireOnFieldChangedEvent(editText, tg, tga));

						boolean isReadOnly = mCurrentQuestion.isReadOnly() || tga.isReadOnly();
						if (tgS1AcqSpec != null) {
							isReadOnly = tgS1AcqSpec.isReadonly();
						}
						if (isReadOnly) txtTime.setOnTouchListener(null);

						// Handle mandatory
						boolean isMandatory = tga.isRequired();
						if (tgS1AcqSpec != null) {
							isMandatory = tgS1AcqSpec.isRequired();
						}
						if (isMandatory) {
							chkEnableDtTm.setVisibility(View.GONE);
							txtTime.setEnabled(true);
						} else {
							chkEnableDtTm.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
						}

						chkEnableDtTm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								txtTime.setEnabled(((CheckBox) v).isChecked());
							}
						});
						if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
							String answer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
							if (answer != null && answer.length() > 0) {
								Calendar c = Calendar.getInstance();
								c.setTime(AppDateTime.convertStringToTime(answer, 21));
								etAsDateTime.setDateTime(c.getTime());

								txtTime.setEnabled(!tga.isReadOnly());
								chkEnableDtTm.setChecked(true && !tga.isReadOnly());
							}
						} else if (mAcqDefaultValue.hasDefaulted(tg)) {
							String defaultDh = mAcqDefaultValue.getDefaultValueForTabGenAcqTextField(tg, tga.getIdgracq(), tga.getIdacq());
							if (defaultDh.length() > 0) {
								Calendar c = Calendar.getInstance();
								c.setTime(AppDateTime.convertStringToTime(defaultDh, 21));
								etAsDateTime.setDateTime(c.getTime());

								txtTime.setEnabled(!tga.isReadOnly());
								chkEnableDtTm.setChecked(true && !tga.isReadOnly());
							}
						}
						llTgaMainPanel.addView(layout);

						vWidgets.add(new ViewAcqPanelWidget(ValueType.TIME, txtTime));

						break;
					}
				}

				llAcqRowPanel.addView(llTgaMainPanel);
			}
		}
		return vWidgets;
	}

	/**
	 * Adds one radio button or check box per answer item, but only when the question has an answer
	 * item group (idri > 0). Single-select questions get radio buttons. Items are stored after all
	 * acquisition fields, so the item at index i reads token i + 1 + startIdx.
	 */
	@SuppressLint("NewApi")
	private Vector<ViewAcqPanelWidget> createAcqRowPanelItemsComponent(TabGen tg, Hashtable<Integer, TabGenSegmentAcqItemSpec> hsTgS1AcqItemSpecByIdi, LinearLayout llAcqRowPanel) {
		Vector<AnswerItem> vAi = mCurrentQuestion.getAvailableAnswerItems();
		Vector<TabGenAcq> vTga = mCurrentQuestion.getAvailableTabGenAcq();
		Vector<ViewAcqPanelWidget> vWidgets = new Vector<ViewAcqPanelWidget>();

		// startIdx is the field count, so with 3 fields the first item reads position 4.
		int startIdx = 0;
		if ((vTga != null) && (vTga.size() > 0)) {
			startIdx = vTga.size();
		}

		if (mCurrentQuestion.getIdri() > 0 && vAi != null && vAi.size() > 0) {
			for (int i = 0, size = vAi.size(); i < size; i++) {
				AnswerItem item = vAi.elementAt(i);
				TabGenSegmentAcqItemSpec tgS1AcqItemSpec = hsTgS1AcqItemSpecByIdi.get(item.getIdi());

				final View vCb;
				LinearLayout layout;
				if (mCurrentQuestion.isTgaAnswerItemsSingleSelect()) {
					layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_radiobutton, null);
					RadioButton cb = (RadioButton) layout.findViewById(R.id.itemValueRbAcq);
					vCb = cb;
					cb.setEnabled(!mCurrentQuestion.isReadOnly());
					cb.setTag(new ViewTag(tg, item, tgS1AcqItemSpec, ViewTag.VIEWTAG_TYPE_RB_ACQ));
					cb.setText(Html.fromHtml(item.getDesc()));
					cb.setFocusable(true);
					cb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							acqItemsRadioButtonOnClick((RadioButton) v, tg);
						}
					});

					// A segment item spec can hide the item together with its layout, make it
					// read-only, and replace its label.
					if (tgS1AcqItemSpec != null) {
						cb.setEnabled(!tgS1AcqItemSpec.isReadonly());
						cb.setVisibility((tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE));

						layout.setVisibility((tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE));

						if (!tgS1AcqItemSpec.getDescrizione().isEmpty()) {
							cb.setText(Html.fromHtml(tgS1AcqItemSpec.getDescrizione()));
						}
					}
				} else {

					layout = (LinearLayout) mInflater.inflate(R.layout.row_tga_checkbox, null);
					CheckBox cb = (CheckBox) layout.findViewById(R.id.itemValueChkAcq);
					vCb = cb;
					cb.setEnabled(!mCurrentQuestion.isReadOnly());
					cb.setTag(new ViewTag(tg, item, tgS1AcqItemSpec, ViewTag.VIEWTAG_TYPE_CHK_ACQ));
					cb.setText(Html.fromHtml(item.getDesc()));
					cb.setFocusable(true);
					cb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							acqItemsCheckBoxOnClick((CheckBox) v, tg);
						}
					});

					if (tgS1AcqItemSpec != null) {
						cb.setEnabled(!tgS1AcqItemSpec.isReadonly());
						cb.setVisibility((tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE));

						layout.setVisibility((tgS1AcqItemSpec.isVisible() ? View.VISIBLE : View.GONE));

						if (!tgS1AcqItemSpec.getDescrizione().isEmpty()) {
							cb.setText(Html.fromHtml(tgS1AcqItemSpec.getDescrizione()));
						}
					}
				}

				// With a previous value, the item's token decides whether it is checked. Otherwise
				// the default checks it when "|i|-|idri|-|idi|" occurs in the default value.
				if (mPrevAcqAnswer.hasValorized(tg.getKey())) {
					String answer = mPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1 + startIdx);
					if (answer != null && answer.length() > 0) {
						((CompoundButton) vCb).setChecked(true);
					} else {
						((CompoundButton) vCb).setChecked(false);
					}
				} else if (mAcqDefaultValue.hasDefaulted(tg)) {
					boolean isChecked = mAcqDefaultValue.getDefaultValueForTabGenAcqCheckField(tg, item.getIdri(), item.getIdi());
					if (isChecked) {
						((CompoundButton) vCb).setChecked(true);
					}
				}

				vWidgets.add(new ViewAcqPanelWidget(ValueType.BOOLEAN, vCb));

				llAcqRowPanel.addView(layout);
			}
		}

		return vWidgets;
	}

	/**
	 * Builds a row's widgets only once. The row panel's ViewTag state marks it as built, so
	 * refresh and showAcqPanel can both call this. Per-record specs come from the record's
	 * ACQSPECS and ACQITEMSPECS segments, stored as JSON arrays and indexed by idacq and idi; a
	 * failed read leaves that index empty.
	 */
	private void setAcqRowPanelComponet(TabGen tg, LinearLayout llAcqRowPanel) {
		ViewTag viewTag = (ViewTag) llAcqRowPanel.getTag();
		if (viewTag.getState() == ViewTag.VIEWTAG_STATE_INITIALIZED) {
			return;
		} else {
			// Load tgs1AcqSpec
			Hashtable<Integer, TabGenSegmentAcqSpec> hsTgS1AcqSpecByIdacq = new Hashtable<Integer, TabGenSegmentAcqSpec>();
			try {
				// The segment type string is joined by ":" with the question's acquisition group
				// id.
				TabGenSegment tgs1AcqSpec = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().getRecord(tg.getTabName(), tg.getKey(), TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQSPECS) + ":" + mCurrentQuestion.getIdgrAcq());
				if (tgs1AcqSpec != null) {
					String val01 = tgs1AcqSpec.getVal01();
					if (val01 != null && !val01.isEmpty()) {
						TabGenSegmentAcqSpec[] vtgS1AcqSpec = new Gson().fromJson(val01, TabGenSegmentAcqSpec[].class);
						for (TabGenSegmentAcqSpec v : vtgS1AcqSpec) {
							hsTgS1AcqSpecByIdacq.put(v.getIdAcq(), v);
						}
					}
				}
			} catch (Exception ex) {
				Logger.e(ex);
			}

			// Load tgs1AcqItemSpec
			Hashtable<Integer, TabGenSegmentAcqItemSpec> hsTgS1AcqItemSpecByIdi = new Hashtable<Integer, TabGenSegmentAcqItemSpec>();
			if (mCurrentQuestion.getIdri() > 0) {
				try {
					TabGenSegment tgs1AcqItemSpec = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().getRecord(tg.getTabName(), tg.getKey(), TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQITEMSPECS) + ":" + mCurrentQuestion.getIdri());
					if (tgs1AcqItemSpec != null) {
						String val01 = tgs1AcqItemSpec.getVal01();
						if (val01 != null && !val01.isEmpty()) {
							TabGenSegmentAcqItemSpec[] vtgS1AcqItemSpec = new Gson().fromJson(val01, TabGenSegmentAcqItemSpec[].class);
							for (TabGenSegmentAcqItemSpec v : vtgS1AcqItemSpec) {
								hsTgS1AcqItemSpecByIdi.put(v.getIdi(), v);
							}
						}
					}
				} catch (Exception ex) {
					Logger.e(ex);
				}
			}

			// The state is set before the widgets are built, so an exception while building still
			// leaves the row marked and it is not built again.
			viewTag.setState(ViewTag.VIEWTAG_STATE_INITIALIZED);

			Vector<ViewAcqPanelWidget> vWidget = null;
			// With items on top, the item views are added to the layout first, but the field
			// widgets are still inserted at the front of the list. The stored value therefore
			// keeps fields before items in both modes.
			if (mCurrentQuestion.isAnswerItemsTopInMultiAcq()) {
				vWidget = createAcqRowPanelItemsComponent(tg, hsTgS1AcqItemSpecByIdi, llAcqRowPanel);
				Vector<ViewAcqPanelWidget> vWidget2 = createAcqRowPanelEditTextComponent(tg, hsTgS1AcqSpecByIdacq, llAcqRowPanel);
				if (vWidget2 != null) {
					vWidget.addAll(0, vWidget2);
				}
			} else {
				vWidget = createAcqRowPanelEditTextComponent(tg, hsTgS1AcqSpecByIdacq, llAcqRowPanel);
				Vector<ViewAcqPanelWidget> vWidget2 = createAcqRowPanelItemsComponent(tg, hsTgS1AcqItemSpecByIdi, llAcqRowPanel);
				if (vWidget2 != null) {
					vWidget.addAll(vWidget2);
				}
			}

			// Handle Acq Structure
			mAcqStructure.add(tg.getKey(), new ViewAcqPanelWidgets(vWidget));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ACQ ROW: Lookup
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void emptyLookup(LookupEditText lookupEditText) {
		// A lookup without an item counts as empty in every walker.
		lookupEditText.setItem(null);
	}

	/**
	 * Loads the record by table and key. A missing record clears the field, and a failing query is
	 * logged and leaves the field unchanged.
	 */
	private void setLookup(LookupEditText lookupEditText, String tabName, String key) {
		try {
			TabGen c = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabName, key);
			if (c != null) {
				lookupEditText.setItem(new LookupItem(c));
			} else {
				lookupEditText.setItem(null);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Empties every lookup of the same record whose lookup specs refer to this field's idacq, then
	 * repeats the step for each lookup it emptied. When B refers to A and C refers to B, changing
	 * A clears both B and C.
	 */
	private void clearReferencedLookup(LookupEditText lookupEditText) {
		try {
			ViewTag viewTag = (ViewTag) lookupEditText.getTag();
			TabGen tg = viewTag.getTg();
			TabGenAcq tga = viewTag.getTga();

			Vector<ViewAcqPanelWidget> vOfWidget = mAcqStructure.get(tg.getKey()).getvOfWidgetAndValue();
			if (vOfWidget != null) {
				for (ViewAcqPanelWidget vAcqPnlWidget : vOfWidget) {
					View v = vAcqPnlWidget.getView();
					ViewTag viewLookupTag = (ViewTag) v.getTag();
					if (v instanceof LookupEditText) {
						LookupEditText lkp = (LookupEditText) v;
						if (viewLookupTag.getTga().getLookupSpecs() != null && viewLookupTag.getTga().getLookupSpecs().getRefIdacq() == tga.getIdacq()) {
							emptyLookup(lkp);
							clearReferencedLookup(lkp);
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Opens the lookup dialog for the field's table, with the current choice preselected and a
	 * reference value that narrows the list. A field without lookup specs opens nothing.
	 */
	private void showTabGenLookupDialog(final LookupEditText spinn) {
		ViewTag viewTag = (ViewTag) spinn.getTag();
		TabGen tg = viewTag.getTg();
		TabGenAcq tga = viewTag.getTga();

		TabGenAcq.LookupSpecs lookupSpecs = tga.getLookupSpecs();

		if (lookupSpecs != null) {

			TabGen tgSelected = null;
			try {
				tgSelected = spinn.getItem().getTg();
			} catch (Exception e) {
			}

			String lookupReferenceValue = "";

			// A record-field reference uses the row's key when the index is 0, and the row's value
			// at that index otherwise. A field reference uses the key chosen in the referenced
			// lookup of the same record. Both end with "||", and an unset referenced lookup gives
			// just "||".
			if (lookupSpecs.getRecordRefFi() >= 0) {
				String value = (lookupSpecs.getRecordRefFi() == 0 ? tg.getKey() : tg.getVal(lookupSpecs.getRecordRefFi()));
				lookupReferenceValue = value + "||";
			} else if (lookupSpecs.getRefIdacq() > 0) {

				Vector<ViewAcqPanelWidget> vOfWidget = mAcqStructure.get(tg.getKey()).getvOfWidgetAndValue();
				if (vOfWidget != null) {
					for (ViewAcqPanelWidget vAcqPnlWidget : vOfWidget) {
						View view = vAcqPnlWidget.getView();
						ViewTag v = (ViewTag) view.getTag();
						if (view instanceof LookupEditText) {
							LookupEditText lkp = (LookupEditText) view;
							if (v.getTga().getIdacq() == lookupSpecs.getRefIdacq()) {
								LookupItem lkpItem = lkp.getItem();
								if (lkpItem != null) {
									lookupReferenceValue = lkpItem.getTg().getKey();
									break;
								}
							}
						}
					}
				}

				lookupReferenceValue = lookupReferenceValue + "||";
			}

			LookupTabGenDialog dlg = new LookupTabGenDialog(mFrmMdcApp);
			dlg.show(tga.getDescrizione(), lookupSpecs.getTableName(), tgSelected, lookupReferenceValue, lookupSpecs.getLfi(), lookupSpecs.getLfo(), SearchOrderType.ASC);
			dlg.setLookupTabGenDialogListener(new LookupTabGenDialogListener() {
				@Override
				public void onCancel() {

				}

				// A selection clears the lookups that depend on this one before the change event
				// runs, so the script sees them empty.
				@Override
				public void onSelected(TabGenDef tgDef, TabGen tgSelected) {
					spinn.setItem(new LookupItem(tgSelected));
					clearReferencedLookup(spinn);
					fireOnFieldChangedEvent(spinn, tg, tga);
				}

				@Override
				public void onButtonDetailClick(TabGenDef tgDef, TabGen tgSelected) {
					if (PreventDblClick.canClick("PanelQuestionAnswerLookupAcq.showTabGenLookupDialog.onButtonDetailClick")) {
						tgDialogBtnDetailClick(tgDef, tgSelected);
					}
				}
			});
		}

	}

	/**
	 * A check box change only needs focus and the change event, because each box is independent.
	 */
	private void acqItemsCheckBoxOnClick(final CheckBox cb, TabGen tg) {
		cb.requestFocus();
		fireOnFieldChangedEvent(cb, tg, null);
	}

	/**
	 * Single selection among radio items is handled here. Choosing a new button turns off the
	 * first other checked button of the same record; tapping the last chosen button again turns it
	 * off. Focus then moves to the record's first text field unless a text field already has it.
	 */
	private void acqItemsRadioButtonOnClick(final RadioButton rb, TabGen tg) {
		ViewTag viewTag = (ViewTag) rb.getTag();
		Vector<ViewAcqPanelWidget> vWidgets = mAcqStructure.get(viewTag.getTg().getKey()).getvOfWidgetAndValue();
		if (vWidgets != null) {
			boolean handleFocus = true;
			EditText fistView = null;
			if (rb != mLastChecked) {
				mLastChecked = rb;
				for (ViewAcqPanelWidget viewTabCtrl : vWidgets) {
					View view = viewTabCtrl.getView();
					if (view instanceof RadioButton) {
						RadioButton cb = ((RadioButton) view);
						if ((cb != rb) && (cb.isChecked())) {
							cb.setChecked(false);
							break;
						}
					} else if (view instanceof EditText) {
						EditText et = ((EditText) view);
						if (fistView == null) {
							fistView = et;
						}
						if (et.isFocused()) {
							handleFocus = false;
						}
					}
				}
			} else {
				rb.setChecked(false);
				mLastChecked = null;
			}

			if (handleFocus) {
				if (fistView != null) {
					fistView.requestFocus();
				}
			}

		}
		fireOnFieldChangedEvent(rb, tg, null);
	}

	/**
	 * Toggles the record's panel open or closed, depending on whether it is visible now.
	 */
	private void acqRowFrmTextViewTitleOnClick(final TextView txt) {
		ViewTag viewTag = (ViewTag) txt.getTag();
		// Toggle the acquisition panel
		if (getRowPanel(viewTag.getTg()).getVisibility() == View.VISIBLE) {
			hideAcqPanel(viewTag);
		} else {
			showAcqPanel(viewTag);
		}
	}

	private void acqRowFrmImageButtonOnClick(final ImageButton imgBtn) {
		ViewTag viewTag = (ViewTag) imgBtn.getTag();
		if (viewTag.getType() == ViewTag.VIEWTAG_TYPE_BUTTON_DOWN) {
			showAcqPanel(viewTag);
		} else if (viewTag.getType() == ViewTag.VIEWTAG_TYPE_BUTTON_UP) {
			hideAcqPanel(viewTag);
		}
	}

	/**
	 * Detaches a view from its parent, ignoring a view that has no parent.
	 */
	private void selfRemoveView(View v) {
		try {
			((ViewGroup) v.getParent()).removeView(v);
		} catch (Exception e) {
		}
	}

	/**
	 * Forgets a record completely: its data, previous answer, summary row and extended answers,
	 * its tracked views, and its widget structure.
	 */
	private void removeDataAndUIElements(TabGen tg) {
		try {
			mVData.remove(tg);
			mPrevAcqAnswer.removeAnswerValue(tg.getKey());
			removeSummaryRow(tg.getKey());
			removeAnswerExt(tg);

			ImageButton btnUp = getBtnUp(tg);
			selfRemoveView(btnUp);
			mVOfBtnUp.remove(btnUp);

			ImageButton btnDwn = getBtnDown(tg);
			selfRemoveView(btnDwn);
			mVOfBtnDown.remove(btnDwn);

			ImageView imgMarkAsStarred = getImgStarred(tg);
			selfRemoveView(imgMarkAsStarred);
			mVOfImgStarred.remove(imgMarkAsStarred);

			LinearLayout llAcqRowPanel = getRowPanel(tg);
			selfRemoveView(llAcqRowPanel);
			mVOfRowPanel.remove(llAcqRowPanel);

			LinearLayout llMainTgRow = getMainTgRowPanel(tg);
			selfRemoveView(llMainTgRow);
			mVOfMainTgRowPanel.remove(llMainTgRow);

			mAcqStructure.remove(tg.getKey());
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Opens the detail view of a record chosen inside the lookup dialog.
	 */
	private void tgDialogBtnDetailClick(TabGenDef tableDetail, TabGen tgSelected) {
		mFrmMdcApp.onLoockupRecordClick(tableDetail, tgSelected, 0, -1, 0, null);
	}

	private void setMainTgRow(LinearLayout llMainTgRowPanel, TabGen tg) {
		try {
			setLookupRow(llMainTgRowPanel, mTgDef, tg, new OnLookupButtonListener() {
				@Override
				public void onButtonClicked(TabGenDef tgDef, TabGen tabgen, int lookupPos) {
					btnLookupClicked(tabgen);
				}
			});
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Re-reads the record with the same record type that refresh uses. A found record repaints the
	 * row, and a missing one removes the record and its views.
	 */
	private void btnLookupClicked(TabGen tg) {
		try {
			RecType rowRecordType = RecType.LIST;
			boolean isTableWithTwoRecType = false;
			if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
				isTableWithTwoRecType = true;
			}
			if (isTableWithTwoRecType) {
				rowRecordType = RecType.DETAIL;
			}

			LinearLayout llMainTgRowPanel = getMainTgRowPanel(tg);

			TabGen record = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tg.getTabName(), tg.getKey(), rowRecordType);
			if (record != null) {
				setMainTgRow(llMainTgRowPanel, record);
			} else {
				removeDataAndUIElements(tg);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * These getters search linearly by record key and return null when the record has no such
	 * view, for example no up button outside type 161.
	 */
	private ImageButton getBtnUp(TabGen tg) {
		Iterator<ImageButton> iterator = mVOfBtnUp.iterator();
		while (iterator.hasNext()) {
			ImageButton btnUp = iterator.next();
			ViewTag viewTag = (ViewTag) btnUp.getTag();
			if (tg.getKey().equals(viewTag.getTg().getKey())) {
				return btnUp;
			}
		}
		return null;
	}

	private ImageButton getBtnDown(TabGen tg) {
		Iterator<ImageButton> iterator = mVOfBtnDown.iterator();
		while (iterator.hasNext()) {
			ImageButton btnDown = iterator.next();
			ViewTag viewTag = (ViewTag) btnDown.getTag();
			if (tg.getKey().equals(viewTag.getTg().getKey())) {
				return btnDown;
			}
		}
		return null;
	}

	private ImageView getImgStarred(TabGen tg) {
		Iterator<ImageView> iterator = mVOfImgStarred.iterator();
		while (iterator.hasNext()) {
			ImageView imgStarred = iterator.next();
			ViewTag viewTag = (ViewTag) imgStarred.getTag();
			if (tg.getKey().equals(viewTag.getTg().getKey())) {
				return imgStarred;
			}
		}
		return null;
	}

	private LinearLayout getRowPanel(TabGen tg) {
		Iterator<LinearLayout> iterator = mVOfRowPanel.iterator();
		while (iterator.hasNext()) {
			LinearLayout llAcqRowPanel = iterator.next();
			ViewTag viewTag = (ViewTag) llAcqRowPanel.getTag();
			if (tg.getKey().equals(viewTag.getTg().getKey())) {
				return llAcqRowPanel;
			}
		}
		return null;
	}

	private LinearLayout getMainTgRowPanel(TabGen tg) {
		Iterator<LinearLayout> iterator = mVOfMainTgRowPanel.iterator();
		while (iterator.hasNext()) {
			LinearLayout llMainTgRow = iterator.next();
			ViewTag viewTag = (ViewTag) llMainTgRow.getTag();
			if (tg.getKey().equals(viewTag.getTg().getKey())) {
				return llMainTgRow;
			}
		}
		return null;
	}

	/**
	 * For type 161, opens the target record's panel and closes the one that was open: the buttons
	 * of both are swapped, the target's widgets are built if needed and its value snapshot is
	 * taken, and the other visible panel goes through hideAcqPanel. Each loop stops once it has
	 * seen the target and one open panel, so at most one panel is expected open. Other types only
	 * move focus to the record's panel.
	 */
	private void showAcqPanel(ViewTag v) {
		LinearLayout toFocusComp = null;

		if (mCurrentQuestion.getTipo() == 161) {

			// Hide the down button of the target
			Iterator<ImageButton> iterator = mVOfBtnDown.iterator();
			while (iterator.hasNext()) {
				ImageButton btnDown = iterator.next();
				ViewTag viewTag = (ViewTag) btnDown.getTag();
				if (v.getTg().getKey().equals(viewTag.getTg().getKey())) {
					btnDown.setVisibility(View.GONE);
					break;
				}
			}

			// Show the up button of the target and close the currently open source
			boolean visTarget = false;
			boolean visSrc = false;
			iterator = mVOfBtnUp.iterator();
			while (iterator.hasNext()) {
				ImageButton btnUp = iterator.next();
				ViewTag viewTag = (ViewTag) btnUp.getTag();
				if (v.getTg().getKey().equals(viewTag.getTg().getKey())) {
					visTarget = true;
					btnUp.setVisibility(View.VISIBLE);
					if (visSrc) {
						break;
					}
					continue;
				}
				if (btnUp.getVisibility() == View.VISIBLE) {
					visSrc = true;
					btnUp.setVisibility(View.GONE);
					Iterator<ImageButton> downIterator = mVOfBtnDown.iterator();
					while (downIterator.hasNext()) {
						ImageButton downButton = downIterator.next();
						ViewTag viewTagForDown = (ViewTag) downButton.getTag();
						if (viewTag.getTg().getKey().equals(viewTagForDown.getTg().getKey())) {
							downButton.setVisibility(View.VISIBLE);
							break;
						}
					}
					if (visTarget) {
						break;
					}
					continue;
				}
			}

			boolean visibleFoolerBefore = false;
			boolean visibleTargetBefore = false;
			for (LinearLayout llAcqRowPanel : mVOfRowPanel) {
				ViewTag viewTag = (ViewTag) llAcqRowPanel.getTag();
				if (v.getTg().getKey().equals(viewTag.getTg().getKey())) {
					setAcqRowPanelComponet(v.getTg(), llAcqRowPanel);
					mLastFormAcqOpenPanelValue = getCurrentAnswerValue(v.getTg());
					llAcqRowPanel.setVisibility(View.VISIBLE);
					toFocusComp = llAcqRowPanel;
					if (visibleFoolerBefore) {
						break;
					}
					visibleTargetBefore = true;
				} else if (llAcqRowPanel.getVisibility() == View.VISIBLE) {
					hideAcqPanel(viewTag);
					if (visibleTargetBefore) {
						break;
					}
					visibleFoolerBefore = true;
				}
			}

		} else {
			toFocusComp = getRowPanel(v.getTg());
		}

		if (toFocusComp != null) {
			toFocusComp.requestFocus();
		}

	}

	/**
	 * Closes a record's panel: shows its down button and hides its up button and panel. It then
	 * updates the filled marker from the record's current value and focuses the panel.
	 */
	private void hideAcqPanel(ViewTag v) {
		for (int i = 0, size = mVOfBtnUp.size(); i < size; i++) {
			ImageButton btnUp = mVOfBtnUp.get(i);
			ViewTag viewTag = (ViewTag) btnUp.getTag();
			if (v.getTg().getKey().equals(viewTag.getTg().getKey())) {
				btnUp.setVisibility(View.GONE);
				break;
			}
		}
		for (int i = 0, size = mVOfBtnDown.size(); i < size; i++) {
			ImageButton btnDown = mVOfBtnDown.get(i);
			ViewTag viewTag = (ViewTag) btnDown.getTag();
			if (v.getTg().getKey().equals(viewTag.getTg().getKey())) {
				btnDown.setVisibility(View.VISIBLE);
				break;
			}
		}
		LinearLayout llAcqRowPanel = null;
		ViewTag viewTag = null;
		for (int i = 0, size = mVOfRowPanel.size(); i < size; i++) {
			llAcqRowPanel = mVOfRowPanel.get(i);
			viewTag = (ViewTag) llAcqRowPanel.getTag();
			if (v.getTg().getKey().equals(viewTag.getTg().getKey())) {
				llAcqRowPanel.setVisibility(View.GONE);
				break;
			}
		}
		for (int i = 0, size = mVOfImgStarred.size(); i < size; i++) {
			ImageView imgStarred = mVOfImgStarred.get(i);
			ViewTag imgViewTag = (ViewTag) imgStarred.getTag();
			if (v.getTg().getKey().equals(imgViewTag.getTg().getKey())) {
				ViewAcqAnswer vPrevAcqAnswer = new ViewAcqAnswer(getCurrentAnswerValue(v.getTg()));
				if (vPrevAcqAnswer.hasValorized(viewTag.getTg().getKey())) {
					imgStarred.setVisibility(View.VISIBLE);
				} else {
					imgStarred.setVisibility(View.GONE);
				}
				break;
			}
		}

		if (llAcqRowPanel != null) {
			llAcqRowPanel.requestFocus();
		}
	}

	/**
	 * After a script has run, pushes the record's values from the question's stored answer back
	 * into its widgets. Fields are matched by idgracq and idacq and items by idi, and read-only
	 * fields are left alone. Errors are printed and logged.
	 */
	private void updateTgRowValueOnFieldDataChange(TabGen tg) {
		try {
			Vector<ViewAcqPanelWidget> vWidgets = mAcqStructure.get(tg.getKey()).getvOfWidgetAndValue();
			Answer ar = mCurrentQuestion.getAnswer();
			ViewAcqAnswer vPrevAcqAnswer = new ViewAcqAnswer(ar.getVal());
			Vector<TabGenAcq> vTga = mCurrentQuestion.getAvailableTabGenAcq();
			int startIdx = vTga.size();
			for (int i = 0, size = vTga.size(); i < size; i++) {
				TabGenAcq tga = vTga.get(i);
				for (int k = 0, size2 = vWidgets.size(); k < size2; k++) {
					View v = vWidgets.get(k).getView();
					ViewTag viewTag = (ViewTag) v.getTag();
					TabGenAcq tgAcq = viewTag.getTga();
					if (tgAcq.getIdgracq() == tga.getIdgracq() && tgAcq.getIdacq() == tga.getIdacq()) {
						if (!tga.isReadOnly()) {
							String answer = vPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1);
							switch (tga.getMacroTipo()) {
								case TabGenAcq.TGA_MACRO_TYPE_TEXT:
									if (answer != null) {
										String currentValue = "";
										try {
											currentValue = ((EditText) v).getText().toString().trim();
										} catch (Exception e) {
										}
										// Text is rewritten only when it differs after trimming,
										// with the cursor placed at the end, so unchanged fields
										// keep their cursor.
										if (!answer.trim().equals(currentValue)) {
											((EditText) v).setText(answer);
											// Set cursor at last position
											((EditText) v).setSelection(answer.length());
										}

									}
									break;
								case TabGenAcq.TGA_MACRO_TYPE_LOOKUP:
									answer = AppDataCollection.replaceUtilSeparatorWithLookupSeparator(answer);
									if ((answer != null) && (answer.length() > 0)) {
										setLookup(((LookupEditText) v), answer.substring(0, answer.indexOf(":")), answer.substring(answer.indexOf(":") + 1));
									} else {
										emptyLookup(((LookupEditText) v));
									}
									break;
								case TabGenAcq.TGA_MACRO_TYPE_DATE:
									if ((answer != null) && (answer.length() > 0)) {
										Calendar c = Calendar.getInstance();
										c.setTime(AppDateTime.convertStringToDate(answer, 2));
										// A new EditTextAsDateTime wrapper sets the value, with
										// the same change callback as the field's original
										// wrapper.
										EditTextAsDateTime etAsDateTime = new EditTextAsDateTime((EditText) v, EditTextAsDateTime.FieldType.DATE, (editText, value) -> fireOnFieldChangedEvent(editText, tg, tgAcq));
										etAsDateTime.setDateTime(c.getTime());
									}
									break;
								case TabGenAcq.TGA_MACRO_TYPE_TIME:
									if ((answer != null) && (answer.length() > 0)) {
										Calendar c = Calendar.getInstance();
										c.setTime(AppDateTime.convertStringToTime(answer, 21));
										EditTextAsDateTime etAsDateTime = new EditTextAsDateTime((EditText) v, EditTextAsDateTime.FieldType.TIME, (editText, value) -> fireOnFieldChangedEvent(editText, tg, tgAcq));
										etAsDateTime.setDateTime(c.getTime());
									}
									break;
							}
						}
						break;
					}
				}
			}

			if (mCurrentQuestion.getIdri() > 0) {
				Vector<AnswerItem> vAi = mCurrentQuestion.getAvailableAnswerItems();
				for (int i = 0, size = vAi.size(); i < size; i++) {
					AnswerItem ai = vAi.get(i);
					for (int k = 0, size2 = vWidgets.size(); k < size2; k++) {
						ViewAcqPanelWidget vWidget = vWidgets.get(k);
						if (vWidget.getType() == ValueType.BOOLEAN) {
							View v = vWidget.getView();
							ViewTag viewTag = (ViewTag) v.getTag();
							ViewTag vtIdi = viewTag;
							if (vtIdi.getAi() != null && vtIdi.getAi().getIdi() == ai.getIdi()) {
								CompoundButton cb = (CompoundButton) v;
								// Items read their position after all fields, as
								// createAcqRowPanelItemsComponent does.
								String answer = vPrevAcqAnswer.getStkVals(tg.getKey()).getString(i + 1 + startIdx);
								if (answer != null && answer.length() > 0) {
									cb.setChecked(true);
								} else {
									cb.setChecked(false);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.d(TAG, "Error updateTgRowValueOnFieldDataChange: " + e.getMessage());
		}
	}

	/**
	 * Stores the current answer first so the script works on up-to-date data, then passes the
	 * record's own value to the field-change script. tgaCurrent is null when an item was clicked.
	 */
	private void fireOnFieldChangedEvent(View v, TabGen tgCurrent, TabGenAcq tgaCurrent) {

		// Store data before call script ...
		mFrmMdcApp.storeCurrentQuestionAnswerValue(false);

		final String perviousAnswerExtValue = getCurrentAnswerValue(tgCurrent);
		AppDataCollectionScript.getInstance().lookupAcqFieldValueChanged(mCurrentQuestion.getIdd(), tgCurrent, tgaCurrent, perviousAnswerExtValue, new JSReturnCallBack() {

			@Override
			public void onReturn(int handle, boolean status) {
				// With a positive handle and question macro type 10010, the record is re-read
				// first, repainting its row or removing it if it is gone. Values are then pushed
				// back into the widgets.
				if (status) {

					// Reload the main row record after the script has run
					if ((handle >= 1) && (mCurrentQuestion.getMacroTipo() == 10010)) {
						try {
							RecType rowRecordType = RecType.LIST;
							boolean isTableWithTwoRecType = false;
							if (mCurrentQuestion.getUiTheme().getUiThemeName() == QUiTheme.UiThemeName.A) {
								isTableWithTwoRecType = true;
							}
							if (isTableWithTwoRecType) {
								rowRecordType = RecType.DETAIL;
							}

							TabGen record = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tgCurrent.getTabName(), tgCurrent.getKey(), rowRecordType);
							if (record != null) {
								LinearLayout llMainTgRowPanel = getMainTgRowPanel(tgCurrent);
								setMainTgRow(llMainTgRowPanel, record);
							} else {
								removeDataAndUIElements(tgCurrent);
							}
						} catch (Exception e) {
							Logger.e(e);
						}
					}
					updateTgRowValueOnFieldDataChange(tgCurrent);
				}
			}

			@Override
			public void onError(String jsMessage) {
				JSUtils.showJSErrorDialog(mFrmMdcApp, jsMessage);
			}

		});

	}

	/**
	 * Default values per record for this question: the question's valdef, replaced by the record's
	 * TabGenExt default when that default is non-empty. Results are cached per table, record and
	 * idd, and a failed read is not cached.
	 */
	private class ViewAcqDefaultValue {
		private int qIdd = 0;
		private Hashtable<String, String> hsDefaultValue = null;

		private ViewAcqDefaultValue(int qIdd) {
			this.qIdd = qIdd;
			hsDefaultValue = new Hashtable<String, String>();
		}

		private String getValDef(TabGen tg) {
			String value = mCurrentQuestion.getValdef();
			String key = "|" + tg.getTabName() + "-" + tg.getKey() + "-" + qIdd + "|";
			if (hsDefaultValue.containsKey(key)) {
				value = hsDefaultValue.get(key);
			} else {
				try {
					TabGenExt tgExt = AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(tg.getTabName(), tg.getKey(), qIdd);
					if (tgExt != null) {
						if (tgExt.getDefValue().length() > 0) {
							value = tgExt.getDefValue();
						}
					}
					hsDefaultValue.put(key, value);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			return value;
		}

		/**
		 * Finds "|a|-|idgracq|-|idacq|-|" and takes the text up to the next "|i|-" or "|a|-", or
		 * else up to the last "|". For "|a|-|2|-|5|-|abc|a|-|2|-|6|-|x|" and field 2/5, the key
		 * ends at 13 and the next "|a|-" starts at 16, giving "abc". A trailing "|" or "|-" is cut
		 * off.
		 */
		private String getDefaultValueForTabGenAcqTextField(TabGen tg, int idgracq, int idacq) {
			String value = "";
			String defaultValue = getValDef(tg);

			// Search first occurrence of the tgacq and take its value
			String key = "|a|-|" + idgracq + "|-|" + idacq + "|-|";
			int startPos = defaultValue.indexOf(key);
			if (startPos >= 0) {
				startPos = startPos + key.length();
				int endPos1 = defaultValue.indexOf("|i|-", startPos);
				int endPos2 = defaultValue.indexOf("|a|-", startPos);
				endPos1 = getMinIndex(endPos1, endPos2);
				value = defaultValue.substring(startPos, endPos1 < 0 ? defaultValue.lastIndexOf("|") : endPos1);
				if (value.endsWith("|") || value.endsWith("|-")) {
					value = value.substring(0, value.lastIndexOf("|"));
				}
			}
			return value;
		}

		/**
		 * Returns the smaller of two indexOf results, ignoring -1. When both are missing, the
		 * result is negative.
		 */
		private int getMinIndex(int value1, int value2) {
			if (value1 >= 0 && value2 < 0) {
				return value1;
			} else if (value2 >= 0 && value1 < 0) {
				return value2;
			} else {
				return Math.min(value1, value2);
			}
		}

		/**
		 * An item is checked by default when "|i|-|idri|-|idi|" occurs anywhere in the default
		 * value.
		 */
		private boolean getDefaultValueForTabGenAcqCheckField(TabGen tg, int idri, int idi) {
			boolean isChecked = false;
			String defaultValue = getValDef(tg);

			// Search occurrence of the answer item
			String key = "|i|-|" + idri + "|-|" + idi + "|";
			int startPos = defaultValue.indexOf(key);
			if (startPos >= 0) {
				isChecked = true;
			}
			return isChecked;
		}

		/**
		 * A record counts as defaulted when its resolved default text is non-empty.
		 */
		private boolean hasDefaulted(TabGen tg) {
			return getValDef(tg).length() > 0;
		}

	}

	/**
	 * Maps each record key to that record's "|"-joined value. It is parsed from the question's
	 * answer string and formatted back into one.
	 */
	private class ViewAcqAnswer {
		private Hashtable<String, String> hsAcqAnswer = null;

		private ViewAcqAnswer(String value) {
			value = StringUtils.trim(value);
			hsAcqAnswer = new Hashtable<String, String>();
			if ((value != null) && (value.length() > 0)) {
				hsAcqAnswer = getLookupAcqAnswerAsHashTable(value);
			}
		}

		/**
		 * Each entry becomes value + "/^TGK=" + key + "TGK^/" + "/^0^/", and the final 5-character
		 * separator is cut off. Key K with "12|4|" therefore gives "12|4|/^TGK=KTGK^/". Records
		 * follow Hashtable iteration order, not display order.
		 */
		private String getLookupAcqAnswerAsString(Hashtable<String, String> hsDati) {
			StringBuffer sb = new StringBuffer();
			String result = "";
			sb.setLength(0);
			if (hsDati != null) {
				Iterator<String> iterator = hsDati.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					sb.append(hsDati.get(key));
					String pre = "/^TGK=";
					String post = "TGK^/";
					sb.append(pre + key + post);
					sb.append("/^0^/");
				}
				result = sb.toString();
				if (result.length() > 0) {
					result = result.substring(0, result.length() - 5);
					sb.setLength(0);
				}
			}
			return result;
		}

		/**
		 * Splits on "/^0^/". For each token it takes the key between the markers and the value
		 * before the opening marker; tokens without both markers are dropped.
		 */
		private Hashtable<String, String> getLookupAcqAnswerAsHashTable(String answer) {
			Hashtable<String, String> result = new Hashtable<String, String>();
			if ((answer != null) && (answer.length() > 0)) {
				String separator = "/^0^/";
				int beginIndex = -1;
				int endIndex = -1;
				StringTokenizerUtils stk = new StringTokenizerUtils(answer, separator);
				while (stk.hasMoreElements()) {
					String token = stk.nextString();
					String pre = "/^TGK=";
					String post = "TGK^/";
					beginIndex = token.indexOf(pre);
					endIndex = token.indexOf(post);
					if ((beginIndex >= 0) && (endIndex >= beginIndex)) {
						result.put(token.substring(beginIndex + pre.length(), endIndex), token.substring(0, beginIndex));
					}
				}
			}
			return result;
		}

		private void addAnswerValue(String tabgenKey, String currentValue) {
			hsAcqAnswer.put(tabgenKey, currentValue);
		}

		private void removeAnswerValue(String tabgenKey) {
			hsAcqAnswer.remove(tabgenKey);
		}

		/**
		 * Returns a tokenizer over the record's value, or over an empty string when the record is
		 * missing; positions match the widget order.
		 */
		private StringTokenizerUtils getStkVals(String key) {
			String values = "";
			if ((hsAcqAnswer != null) && (hsAcqAnswer.size() > 0)) {
				try {
					values = StringUtils.trim(hsAcqAnswer.get(key));
				} catch (Exception ex) {
				}
			}
			StringTokenizerUtils st = new StringTokenizerUtils(values, "|");
			return st;
		}

		/**
		 * True when the record's trimmed value is non-empty.
		 */
		boolean hasValorized(String key) {
			String values = "";
			if ((hsAcqAnswer != null) && (hsAcqAnswer.size() > 0)) {
				try {
					values = StringUtils.trim(hsAcqAnswer.get(key));
				} catch (Exception ex) {
				}
			}
			return values.length() > 0;
		}

		/**
		 * Returns a copy, so callers can iterate over it while the original changes.
		 */
		private Hashtable<String, String> getAnswerValue() {
			return (Hashtable<String, String>) hsAcqAnswer.clone();
		}

		private String getFormattedAnswerValue() {
			return getLookupAcqAnswerAsString(hsAcqAnswer);
		}
	}

	/**
	 * Widgets of each built row, keyed by record key.
	 */
	private class ViewAcqStructure {
		private Hashtable<String, ViewAcqPanelWidgets> hsAcqStructure = null;

		private ViewAcqStructure() {
			hsAcqStructure = new Hashtable<String, ViewAcqPanelWidgets>();
		}

		public void add(String tabgenKey, ViewAcqPanelWidgets vAcqPnlWidgets) {
			hsAcqStructure.put(tabgenKey, vAcqPnlWidgets);
		}

		private void remove(String tabgenKey) {
			hsAcqStructure.remove(tabgenKey);
		}

		private boolean containsKey(String tabgenKey) {
			return hsAcqStructure.containsKey(tabgenKey);
		}

		/**
		 * Never returns null. An unknown key yields a wrapper with a null widget list, which every
		 * walker checks.
		 */
		private ViewAcqPanelWidgets get(String tabgenKey) {
			ViewAcqPanelWidgets vAcqPnlWidgets = hsAcqStructure.get(tabgenKey);
			if (vAcqPnlWidgets == null)
				vAcqPnlWidgets = new ViewAcqPanelWidgets(null);
			return vAcqPnlWidgets;
		}

		private void clear() {
			hsAcqStructure.clear();
		}
	}

	/**
	 * Wraps a row's widget list, which stays null for rows whose widgets were never built.
	 */
	private class ViewAcqPanelWidgets {
		private Vector<ViewAcqPanelWidget> vOfWidgetAndValue = null;

		private ViewAcqPanelWidgets(Vector<ViewAcqPanelWidget> vOfWidgetAndValue) {
			this.vOfWidgetAndValue = vOfWidgetAndValue;
		}

		private Vector<ViewAcqPanelWidget> getvOfWidgetAndValue() {
			return vOfWidgetAndValue;
		}
	}

	/**
	 * Pairs a registered widget with the kind of value it carries.
	 */
	private class ViewAcqPanelWidget {
		private ValueType type = null;
		private View view = null;

		private ViewAcqPanelWidget(ValueType type, View view) {
			this.type = type;
			this.view = view;
		}

		private ValueType getType() {
			return type;
		}

		private View getView() {
			return view;
		}
	}

	/**
	 * Attached to every tracked view and widget. It holds the record and, for widgets, the field
	 * or item together with its segment spec. state marks a row panel as built, type tells the up
	 * and down buttons apart, and the extras hold a photo panel's add button, error text and thumb
	 * vector.
	 */
	private class ViewTag {
		private static final int VIEWTAG_STATE_UNDEFINED = 0;
		private static final int VIEWTAG_STATE_INITIALIZED = 1;

		private static final int VIEWTAG_TYPE_UNDEFINED = 0;
		private static final int VIEWTAG_TYPE_MAIN_TG_ROW = 1;
		private static final int VIEWTAG_TYPE_LABEL_ITEMDESC = 2;
		private static final int VIEWTAG_TYPE_BUTTON_SHOW_DETAIL = 3;
		private static final int VIEWTAG_TYPE_BUTTON_UP = 4;
		private static final int VIEWTAG_TYPE_BUTTON_DOWN = 5;
		private static final int VIEWTAG_TYPE_PANEL_ACQ = 6;
		private static final int VIEWTAG_TYPE_IMG_STARRED = 13;
		private static final int VIEWTAG_TYPE_LL_PHOTO = 14;
		private static final int VIEWTAG_TYPE_IMG_PHOTO = 15;
		private static final int VIEWTAG_TYPE_FILEUPLOAD_ACQ = 16;

		private static final int VIEWTAG_TYPE_EDITTEXT_ACQ = 7;
		private static final int VIEWTAG_TYPE_EDITDATE_ACQ = 8;
		private static final int VIEWTAG_TYPE_EDITTIME_ACQ = 9;
		private static final int VIEWTAG_TYPE_CHK_ACQ = 10;
		private static final int VIEWTAG_TYPE_RB_ACQ = 11;
		private static final int VIEWTAG_TYPE_LOOKUP_ACQ = 12;

		private static final String KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON = "PHT_BUTTON";
		private static final String KEY_EXTRA_PHOTO_ADD_IMAGEBUTTON_TEXT_ERROR = "TXT_BUTTON";
		private static final String KEY_EXTRA_PHOTO_IMAGEVIEW_THUMBS = "THUMBS";

		private TabGen tg = null;
		private TabGenAcq tga = null;
		private TabGenSegmentAcqSpec tgS1AcqSpec = null;
		private AnswerItem ai = null;
		private TabGenSegmentAcqItemSpec tgS1AcqItemSpec = null;
		private int state = VIEWTAG_STATE_UNDEFINED;
		private int type = VIEWTAG_TYPE_UNDEFINED;
		private Hashtable hsExtra = null;

		private ViewTag(TabGen tg, TabGenAcq tga, TabGenSegmentAcqSpec tgS1AcqSpec, AnswerItem ai, TabGenSegmentAcqItemSpec tgS1AcqItemSpec, int type) {
			this.tg = tg;
			this.tga = tga;
			this.tgS1AcqSpec = tgS1AcqSpec;
			this.ai = ai;
			this.tgS1AcqItemSpec = tgS1AcqItemSpec;
			this.type = type;
			hsExtra = new Hashtable();
		}

		private ViewTag(TabGen tg, int type) {
			this(tg, null, null, null, null, type);
		}

		private ViewTag(TabGen tg, TabGenAcq tga, TabGenSegmentAcqSpec tgS1AcqSpec, int type) {
			this(tg, tga, tgS1AcqSpec, null, null, type);
		}

		private ViewTag(TabGen tg, AnswerItem ai, TabGenSegmentAcqItemSpec tgS1AcqItemSpec, int type) {
			this(tg, null, null, ai, tgS1AcqItemSpec, type);
		}

		private TabGen getTg() {
			return tg;
		}

		private TabGenAcq getTga() {
			return tga;
		}

		private TabGenSegmentAcqSpec getTgS1AcqSpec() {
			return tgS1AcqSpec;
		}

		private AnswerItem getAi() {
			return ai;
		}

		private TabGenSegmentAcqItemSpec getTgS1AcqItemSpec() {
			return tgS1AcqItemSpec;
		}

		public int getType() {
			return type;
		}

		private int getState() {
			return state;
		}

		private void setState(int state) {
			this.state = state;
		}

		private Hashtable getExtra() {
			return hsExtra;
		}

	}

	/**
	 * Links a thumb to its container and its photo file. The file changes when the photo is
	 * edited.
	 */
	private class ImgThumbViewTag {
		private LinearLayout llThumbContainer = null;
		private File photoFile = null;

		private ImgThumbViewTag(LinearLayout llThumbContainer, File photoFile) {
			this.llThumbContainer = llThumbContainer;
			this.photoFile = photoFile;
		}

		private LinearLayout getLlThumbContainer() {
			return llThumbContainer;
		}

		private File getPhotoFile() {
			return photoFile;
		}

		private void setPhotoFile(File photoFile) {
			this.photoFile = photoFile;
		}
	}

	/**
	 * Holds one record's summary pairs. vDesc and vVal are filled together, so they always have
	 * the same length.
	 */
	private class SummaryTag {
		private TabGen tabgen = null;
		private Vector<String> vDesc = null;
		private Vector<String> vVal = null;

		private SummaryTag(TabGen tabgen, Vector<String> vDesc, Vector<String> vVal) {
			this.tabgen = tabgen;
			this.vDesc = vDesc;
			this.vVal = vVal;
		}

		private TabGen getTabGen() {
			return tabgen;
		}

		private Vector<String> getvDesc() {
			return vDesc;
		}

		private Vector<String> getvVal() {
			return vVal;
		}

	}
}
