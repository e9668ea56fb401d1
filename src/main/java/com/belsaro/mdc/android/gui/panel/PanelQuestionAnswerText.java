/*
 * Builds and reads back the answer panel for one question, choosing widgets by question type: an
 * HTML message, a single-line or memo text field, a signed integer or decimal field, a time
 * picker, a date picker, or both pickers together. onAddComponents must run first, because it
 * creates the widget fields that the getters, onValidate, onClick and setDataFromActivityResult
 * read later; each widget's listener mirrors the live value into the question's "fieldValue" extra
 * info. getCurrentAnswerValue turns the widgets into the stored answer string, and
 * getCurrentAnswerSummaryValue turns them into a display row that hides masked answers. Barcode,
 * NFC, map and speech acquisition go through the host form; results are written into the text
 * field, and onBarcodeData accepts data only when mCanUseBarcode was set during building.
 */
package com.belsaro.mdc.android.gui.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.datepicker.DatePickerFunctions;
import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker;
import com.appeaser.sublimepickerlibrary.timepicker.SublimeTimePicker;
import com.appeaser.sublimepickerlibrary.timepicker.TimePickerFunctions;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode.KeyboardBarcodeManager;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/**
 * mCurrentQuestion, mInflater and mFrmMdcApp are inherited, not declared here. The panel is also
 * the click listener for every acquisition button, and onClick tells the buttons apart by
 * reference.
 */
public class PanelQuestionAnswerText extends PanelQuestion implements View.OnClickListener {

	 /**
	  * Key in the question's extra info that the listeners below overwrite on every text or picker
	  * change, so it always holds the widget's latest value.
	  */
	 private final static String Q_EXTRA_INFO_FIELDVALUE = "fieldValue";
	 /**
	  * Visible line count given only to the memo field (type 30).
	  */
	 private final static int DEFAULT_LINE_NUMBER_OF_MEMO_TEXT = 6;
	 /**
	  * Request code for the speech recognizer activity; setDataFromActivityResult ignores results
	  * that carry any other code.
	  */
	 private final static int SPEECH_TO_TEXT_REQUEST = 2634;

	/**
	 * Created only for the text-style types 3, 30, 4 and 5 and null for all others, so code that
	 * touches it (onClick, onBarcodeData, setCurrentAnswerFieldEditable) is reached only from
	 * those layouts.
	 */
	private EditText txtCurrentAnswer1 = null;
	/**
	 * Type 6 uses only the time picker, type 7 only the date picker (next field), and type 8 uses
	 * both.
	 */
	private SublimeTimePicker stpCurrentAnswer  = null;
	private SublimeDatePicker sdpCurrentAnswer  = null;

	/**
	 * Every acquisition button is hidden when the layout is built; the if/else chain in
	 * onAddComponents then reveals at most one group of them.
	 */
	private ImageButton btnTakeBarcode = null;
	private ImageButton btnTakeNfc = null;
	private ImageButton btnTakeMapsAddress = null;
	private ImageButton btnKdc = null;
	private ImageButton btnIntegratedBarcodeBack = null;
	private ImageButton btnMicrophone = null;

	/**
	 * Created only when integrated-scanner acquisition is mandatory and the emulated-keyboard mode
	 * is on; the back button's handler uses it to remove the last scan.
	 */
	private KeyboardBarcodeManager mKeyboardBarcodeManager = null;
	/**
	 * Gate for onBarcodeData; set to true only for the integrated IP scanner mode and for the two
	 * KDC modes.
	 */
	private boolean mCanUseBarcode = false;
	/**
	 * Character limit of the text field: 250 for single-line text and 500 for memo unless the
	 * question sets a positive maximum, and a fixed 20 for numbers. It is also passed to the
	 * barcode capture form, so scanned codes obey the same limit; it stays 0 for non-text types.
	 */
	private int mMaxChars = 0;




	/**
	 * Only forwards to PanelQuestion; no widget exists until onAddComponents runs.
	 */
	public PanelQuestionAnswerText(FrmMdcApp frmApp, LayoutInflater inflater, Question currentQuestion) {
		super(frmApp, inflater, currentQuestion);
	}



	/**
	 * Inflates the common root layout and adds exactly one child for types 49, 3, 30, 4, 5, 6, 7
	 * and 8, then wraps the root in a PanelQuestionComponent. Any other type returns the root with
	 * no input child.
	 */
	@Override
	public PanelQuestionComponent onAddComponents() {
		PanelQuestionComponent panel;
		// Cleared only for message questions, whose description is itself the panel content, so
		// the question header is not shown twice.
		boolean showQuestionText = true;

		InputFilter[] filters;
		LinearLayout layoutMessage;
		LinearLayout layoutInput;
		// Default value of the question. It may instead hold a TOTAL_AMOUNT(...) directive, which
		// is resolved just below.
		String valDef = mCurrentQuestion.getValdef();

		LinearLayout layoutInflater = (LinearLayout)mInflater.inflate(R.layout.panel_question_text, null);

		int color = AppGuiCustomization.getInstance().getAccentColor();

		// Stays empty unless the directive is present; the initial-value logic treats an empty
		// string as "no total".
		String totalAmountValue = "";
		// Example: "TOTAL_AMOUNT(12,15)" gives "12,15"; question ids 12 and 15 are looked up and
		// their computed values are summed, so 3.5 + 10 becomes 13.5.
		if (valDef.startsWith("TOTAL_AMOUNT")) {
			int i1 = valDef.indexOf("(")+1;
			int i2 = valDef.indexOf(")");
			totalAmountValue = valDef.substring(i1, i2);

			StringTokenizerUtils tk = new StringTokenizerUtils(totalAmountValue, ",");
			double dblTotalAmount = 0;
			while(tk.hasMoreElements()) {
				String q = tk.nextString();

				int idQuestion = NumberUtils.convertStringToInteger(q);
				double dblAmountValue = AppDataCollection.getInstance().getComputeValueOfLookupQuestion(idQuestion, 6);

				dblTotalAmount = dblTotalAmount + dblAmountValue;
			}

			// "##0.00" always prints two decimals and at least one integer digit, e.g. 13.5
			// becomes "13.50". DecimalFormat uses the default locale's separator, so in some
			// locales the result is "13,50".
			totalAmountValue = new DecimalFormat("##0.00").format(dblTotalAmount);
		}

		// MESSAGE QUESTION ////////////////////////////////
		if (mCurrentQuestion.getTipo() == 49) {
			layoutMessage = (LinearLayout)mInflater.inflate(R.layout.panel_question_message, null);
			TextView txtMessage = (TextView)layoutMessage.findViewById(R.id.txtMessage);
			txtMessage.setText(Html.fromHtml(mCurrentQuestion.getDesc()), TextView.BufferType.SPANNABLE);


			layoutInflater.addView(layoutMessage);
			showQuestionText = false;
		}

		// STANDARD INPUT, NUMBER, AMOUNT ////////////////////////////////
		else if (mCurrentQuestion.getTipo() == 3 || mCurrentQuestion.getTipo() == 30 || mCurrentQuestion.getTipo() == 4 || mCurrentQuestion.getTipo() == 5) {
			layoutInput = (LinearLayout)mInflater.inflate(R.layout.panel_question_freeinput_txt, null);
			txtCurrentAnswer1 = (EditText) layoutInput.findViewById(R.id.txtInput);
			txtCurrentAnswer1.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				// Copies the whole field text into the extra info after each edit, including edits
				// made in code by setText (scans, speech, initial value).
				public void afterTextChanged(Editable s) {
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, txtCurrentAnswer1.getText().toString());
				}
			});

			if (mCurrentQuestion.getTipo() == 3) {
				int inputtype;

				// A question maximum of zero or less keeps the default of 250.
				mMaxChars = 250;
				if (mCurrentQuestion.getMaxChars() > 0) mMaxChars = mCurrentQuestion.getMaxChars();
				// setFilters replaces any filters already on the view, so both the emoji filter
				// and the length limit must be in this one array.
				filters = new InputFilter[] {GuiUtils.getEmojiFilter(), new InputFilter.LengthFilter(mMaxChars)};

				inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
				// For a masked question the password variation is added, so the typed characters
				// are hidden.
				if (mCurrentQuestion.isMasked()) inputtype += InputType.TYPE_TEXT_VARIATION_PASSWORD;

				txtCurrentAnswer1.setInputType(inputtype);
				txtCurrentAnswer1.setFilters(filters);
				// When Enter is released, the panel advances only if auto-next is on and stop-next
				// is off. Returning false lets the field handle the key as well.
				txtCurrentAnswer1.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_UP) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

							if ((mCurrentQuestion.isStopNext() == false) && (mCurrentQuestion.isAutoNext() == true)) mFrmMdcApp.asyncNextUI();
						}
						return false;
					}
				});

			} else if (mCurrentQuestion.getTipo() == 30) {
				int inputtype;

				mMaxChars = 500;
				if (mCurrentQuestion.getMaxChars() > 0) mMaxChars = mCurrentQuestion.getMaxChars();
				filters = new InputFilter[] {GuiUtils.getEmojiFilter(), new InputFilter.LengthFilter(mMaxChars)};

				// The multi-line flag lets Enter insert line breaks in the memo. The Enter
				// listener below still advances on auto-next, and the stored value later has its
				// line breaks removed by trimAndRemoveNewLine.
				inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
				if (mCurrentQuestion.isMasked()) inputtype += InputType.TYPE_TEXT_VARIATION_PASSWORD;

				txtCurrentAnswer1.setInputType(inputtype);
				// Six visible lines with top gravity, so text starts in the top-left corner
				// instead of centered vertically.
				txtCurrentAnswer1.setLines(DEFAULT_LINE_NUMBER_OF_MEMO_TEXT);
				txtCurrentAnswer1.setGravity(Gravity.TOP);
				txtCurrentAnswer1.setFilters(filters);
				txtCurrentAnswer1.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_UP) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

							if ((mCurrentQuestion.isStopNext() == false) && (mCurrentQuestion.isAutoNext() == true)) mFrmMdcApp.asyncNextUI();
						}

						return false;
					}
				});

			} else if (mCurrentQuestion.getTipo() == 4) {
				int inputtype;

				// The integer field ignores the question's maximum length and has no emoji filter;
				// only the 20-character limit applies.
				mMaxChars = 20;
				filters = new InputFilter[] {new InputFilter.LengthFilter(mMaxChars)};

				inputtype = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
				if (mCurrentQuestion.isMasked()) inputtype += InputType.TYPE_NUMBER_VARIATION_PASSWORD;

				txtCurrentAnswer1.setInputType(inputtype);
				txtCurrentAnswer1.setFilters(filters);
				txtCurrentAnswer1.setHint("0");

				// The flag is false here for integers and true in the decimal branch; both numeric
				// types share this watcher.
				EditTextAsNumeric.watchText(txtCurrentAnswer1, false);

			} else if(mCurrentQuestion.getTipo() == 5){
				int inputtype;

				mMaxChars = 20;
				filters = new InputFilter[] {new InputFilter.LengthFilter(mMaxChars)};

				inputtype = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				if (mCurrentQuestion.isMasked()) inputtype += InputType.TYPE_NUMBER_VARIATION_PASSWORD;

				txtCurrentAnswer1.setInputType(inputtype);
				txtCurrentAnswer1.setFilters(filters);
				// The hint follows the locale's decimal separator, e.g. "0.00" or "0,00".
				txtCurrentAnswer1.setHint("0" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "00");

				EditTextAsNumeric.watchText(txtCurrentAnswer1, true);
			}

			// Each button is looked up and hidden before the acquisition chain runs, so a button
			// not chosen below stays hidden and has no listener.
			btnTakeBarcode = (ImageButton) layoutInput.findViewById(R.id.btnTakeBarcode);
			btnTakeBarcode.setVisibility(View.GONE);
			btnTakeNfc = (ImageButton) layoutInput.findViewById(R.id.btnTakeNfc);
			btnTakeNfc.setVisibility(View.GONE);
			btnTakeMapsAddress = (ImageButton) layoutInput.findViewById(R.id.btnTakeMapsAddress);
			btnTakeMapsAddress.setVisibility(View.GONE);
			btnKdc = (ImageButton) layoutInput.findViewById(R.id.btnKdc);
			btnKdc.setVisibility(View.GONE);
			btnIntegratedBarcodeBack = (ImageButton) layoutInput.findViewById(R.id.btnIntegratedBarcodeBack);
			btnIntegratedBarcodeBack.setVisibility(View.GONE);
			btnMicrophone = (ImageButton) layoutInput.findViewById(R.id.btnMicrophone);
			btnMicrophone.setVisibility(View.GONE);


			// Gestisco il valore visualizzato
			if (mCurrentQuestion.isReadOnly()) {
				txtCurrentAnswer1.setEnabled(false);
			}

			// Gestione del valore iniziale
			if (mCurrentQuestion.isClearOnEnter()) {
				txtCurrentAnswer1.setText("");
			} else {
				if ((totalAmountValue != null) && (totalAmountValue.length() > 0)) {  // somma amount
					txtCurrentAnswer1.setText(totalAmountValue);

				} else if (mCurrentQuestion.getAnswer() != null) {  // valore questionario
					txtCurrentAnswer1.setText(mCurrentQuestion.getAnswer().getVal());

				} else if (valDef.equals("") == false) {  // valore default
					txtCurrentAnswer1.setText(valDef);
				}
			}

			// Gestisco la lettura/acquisizione dei codici a barre
			if (mCurrentQuestion.isIntegratedBarcodeAcquireMandatory()) {    // Acquisizione obbligatoria barcode da scanner integrato
				setCurrentAnswerFieldEditable(false);
				if (BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()) {
					btnIntegratedBarcodeBack.setVisibility(View.VISIBLE);
					btnIntegratedBarcodeBack.setOnClickListener(this);

					mKeyboardBarcodeManager = new KeyboardBarcodeManager(mFrmMdcApp, mCurrentQuestion, txtCurrentAnswer1);
					// The manager writes the scan into the field itself; this callback only
					// advances the panel, and only for non-empty data when auto-next is on.
					mKeyboardBarcodeManager.setBarcodeCallback(new KeyboardBarcodeManager.IntegratedBarcodeCallback() {
						public void onBarcodeData(String barcodeData) {
							if  ((barcodeData != null) && (barcodeData.length() > 0)) {
								if (mCurrentQuestion.isAutoNext()) mFrmMdcApp.asyncNextUI();
							}
						}
					});

				} else if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
					mCanUseBarcode = true;
				}

			} else if (mCurrentQuestion.isCameraBarcodeAcquireMandatory()) { // Acquisizione obbligatoria barcode da telecamera
				btnTakeBarcode.setVisibility(View.VISIBLE);
				btnTakeBarcode.setOnClickListener(this);
				setCurrentAnswerFieldEditable(false);


			} else if (mCurrentQuestion.isCameraBarcodeAcquireOptional()) {   // Acquisizione opzionale barcode da telecamera
				btnTakeBarcode.setVisibility(View.VISIBLE);
				btnTakeBarcode.setOnClickListener(this);

			} else if (mCurrentQuestion.isKdcBarcodeAcquireMandatory()) {    // Acquisizione obbligatoria barcode dal lettore KDC
				btnKdc.setVisibility(View.VISIBLE);
				btnKdc.setOnClickListener(this);
				setCurrentAnswerFieldEditable(false);
				// In both KDC modes, data from the reader can arrive through onBarcodeData whether
				// or not the button is pressed.
				mCanUseBarcode = true;  // Per ricevere i dati del barcode dal KDC


			} else if (mCurrentQuestion.isKdcBarcodeAcquireOptional()) {   // Acquisizione opzionale barcode dal lettore KDC
				btnKdc.setVisibility(View.VISIBLE);
				btnKdc.setOnClickListener(this);
				mCanUseBarcode = true;  // Per ricevere i dati del barcode dal KDC

			} else if (mCurrentQuestion.isNfcAcquireObligatory()) {  // Acquisizione obbligatoria NFC
				btnTakeNfc.setVisibility(View.VISIBLE);
				btnTakeNfc.setOnClickListener(this);
				setCurrentAnswerFieldEditable(false);

			} else if (mCurrentQuestion.isNfcAcquireOptional()) {	// Acquisizione opzionale NFC
				btnTakeNfc.setVisibility(View.VISIBLE);
				btnTakeNfc.setOnClickListener(this);

			} else if (mCurrentQuestion.isMapsAddressAcquireObligatory()) {  // Acquisizione obbligatoria indirizzo da mappa
				btnTakeMapsAddress.setVisibility(View.VISIBLE);
				btnTakeMapsAddress.setOnClickListener(this);
				setCurrentAnswerFieldEditable(false);

			} else if (mCurrentQuestion.isMapsAddressAcquireOptional()) {	// Acquisizione opzionale indirizzo da mappa
				btnTakeMapsAddress.setVisibility(View.VISIBLE);
				btnTakeMapsAddress.setOnClickListener(this);

			} else { // Acquisizione da microfono
				btnMicrophone.setVisibility(View.VISIBLE);
				btnMicrophone.setOnClickListener(this);
			}

			layoutInflater.addView(layoutInput);
			txtCurrentAnswer1.requestFocus();
		}
		// TIME ////////////////////////////////
		else if (mCurrentQuestion.getTipo() == 6) {
			Calendar c = Calendar.getInstance();
			layoutInput = (LinearLayout)mInflater.inflate(R.layout.panel_question_freeinput_time, null);

			stpCurrentAnswer = (SublimeTimePicker) layoutInput.findViewById(R.id.tmInput);
			stpCurrentAnswer.setVisibility(View.VISIBLE);
			stpCurrentAnswer.setAccentColor(color);
			stpCurrentAnswer.setIs24HourView(true);
			stpCurrentAnswer.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			stpCurrentAnswer.setCurrentMinute(c.get(Calendar.MINUTE));
			stpCurrentAnswer.setOnTimeChangedListener(new TimePickerFunctions.OnTimeChangedListener() {
				public void onTimeChanged(SublimeTimePicker view, int hour, int minute) {
					// The value is read back from the picker fields rather than from the callback
					// arguments.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
					c.set(Calendar.MINUTE, stpCurrentAnswer .getCurrentMinute());

					String condValue = "" + AppDateTime.convertTimeToString(c.getTime(), 22);
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, ""+condValue);
				}
			});

			//Abilitazione on/off del picker
			if(this.mCurrentQuestion.isReadOnly())
				stpCurrentAnswer.setEnabled(false);


			// Gestione del valore iniziale
			if (mCurrentQuestion.isClearOnEnter() == false) {
				if (mCurrentQuestion.getAnswer() != null) {
					c.setTime(AppDateTime.convertStringToTime(mCurrentQuestion.getAnswer().getVal(), 21));

				} else if (valDef.equals("") == false) {
					c.setTime(AppDateTime.convertStringToTime(valDef, 21));
				}

				stpCurrentAnswer.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				stpCurrentAnswer.setCurrentMinute(c.get(Calendar.MINUTE));
			}

			layoutInflater.addView(layoutInput);
			stpCurrentAnswer.requestFocus();
		}
		// DATE ////////////////////////////////
		else if (mCurrentQuestion.getTipo() == 7) {
			Calendar c = Calendar.getInstance();
			layoutInput = (LinearLayout)mInflater.inflate(R.layout.panel_question_freeinput_date, null);

			sdpCurrentAnswer = (SublimeDatePicker) layoutInput.findViewById(R.id.dtInput);
			sdpCurrentAnswer.setVisibility(View.VISIBLE);
			sdpCurrentAnswer.setAccentColor(color);
			sdpCurrentAnswer.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePickerFunctions.OnDateChangedListener() {
				public void onDateChanged(SublimeDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					StringBuilder dataSb = new StringBuilder();
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
					c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
					c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());

					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, "" + AppDateTime.convertDateToString(c.getTime(), 7));

				}
			});

			//Abilitazione on/off del picker
			if(this.mCurrentQuestion.isReadOnly())
				sdpCurrentAnswer.setEnabled(false);

			// Gestione del valore iniziale
			if (mCurrentQuestion.isClearOnEnter() == false) {
				if (mCurrentQuestion.getAnswer() != null) {
					c.setTime(AppDateTime.convertStringToDate(mCurrentQuestion.getAnswer().getVal(), 2));

				} else if (valDef.equals("") == false) {
					c.setTime(AppDateTime.convertStringToDate(valDef, 2));

				}
				// Runs even when there is no answer and no default, in which case it just sets
				// today again.
				sdpCurrentAnswer.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}

			layoutInflater.addView(layoutInput);
			sdpCurrentAnswer.requestFocus();
		}
		// DATETIME ////////////////////////////////
		else if (mCurrentQuestion.getTipo() == 8) {
			Calendar cDate = Calendar.getInstance();
			Calendar cTime = Calendar.getInstance();
			layoutInput = (LinearLayout)mInflater.inflate(R.layout.panel_question_freeinput_datetime, null);

			stpCurrentAnswer = (SublimeTimePicker) layoutInput.findViewById(R.id.tmInput);
			sdpCurrentAnswer = (SublimeDatePicker) layoutInput.findViewById(R.id.dtInput);

			sdpCurrentAnswer.setVisibility(View.VISIBLE);
			sdpCurrentAnswer.setAccentColor(color);
			sdpCurrentAnswer.init(cDate.get(Calendar.YEAR),cDate.get(Calendar.MONTH), cDate.get(Calendar.DAY_OF_MONTH), new DatePickerFunctions.OnDateChangedListener() {
				// Both listeners read both pickers, so changing either one rewrites the combined
				// extra-info value: the date text directly followed by the time text, with no
				// separator.
				public void onDateChanged(SublimeDatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
					c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
					c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
					String txtDate = AppDateTime.convertDateToString(c.getTime(), 7);


					c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
					c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
					String txtTime = AppDateTime.convertTimeToString(c.getTime(), 22);

					String condValue = ""+txtDate + txtTime;
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, condValue);

				}
			});

			stpCurrentAnswer.setVisibility(View.VISIBLE);
			stpCurrentAnswer.setAccentColor(color);
			stpCurrentAnswer.setIs24HourView(true);
			stpCurrentAnswer.setCurrentHour(cTime.get(Calendar.HOUR_OF_DAY));
			stpCurrentAnswer.setCurrentMinute(cTime.get(Calendar.MINUTE));
			stpCurrentAnswer.setOnTimeChangedListener(new TimePickerFunctions.OnTimeChangedListener() {
				public void onTimeChanged(SublimeTimePicker view, int hour, int minute) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
					c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
					c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
					String txtDate = AppDateTime.convertDateToString(c.getTime(), 7);


					c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
					c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
					String txtTime = AppDateTime.convertTimeToString(c.getTime(), 22);

					String condValue = ""+txtDate + txtTime;
					mCurrentQuestion.addExtraInfo(Q_EXTRA_INFO_FIELDVALUE, condValue);
				}
			});


			//Abilitazione on/off del picker
			if(this.mCurrentQuestion.isReadOnly()){
				sdpCurrentAnswer.setEnabled(false);
				stpCurrentAnswer.setEnabled(false);
			}

			// Gestione del valore iniziale
			if (mCurrentQuestion.isClearOnEnter() == false) {
				// A stored value such as "d|t" splits into its first token (date) and second token
				// (time); any further tokens are ignored. A value without "|" leaves time as an
				// empty string before conversion.
				if (mCurrentQuestion.getAnswer() != null) {
					StringTokenizerUtils st = new StringTokenizerUtils(mCurrentQuestion.getAnswer().getVal(),"|");
					String date = "";
					String time = "";
					int n = 0;
					String value;
					while (st.hasMoreElements()) {
						n++;
						value = st.nextString();

						if(n==1) date = value;
						if(n==2) time = value;
					}

					cDate.setTime(AppDateTime.convertStringToDate(date, 2));
					cTime.setTime(AppDateTime.convertStringToTime(time, 21));

				} else if(valDef.equals("") == false) {
					StringTokenizerUtils st = new StringTokenizerUtils(valDef,"|");
					String date = "";
					String time = "";
					int n = 0;
					String value;
					while (st.hasMoreElements()) {
						n++;
						value = st.nextString();

						if(n==1) date = value;
						if(n==2) time = value;
					}

					cDate.setTime(AppDateTime.convertStringToDate(date, 2));
					cTime.setTime(AppDateTime.convertStringToTime(time, 21));
				}

				// Applied in both cases, so with no answer and no default the pickers show the
				// current date and time.
				sdpCurrentAnswer.updateDate(cDate.get(Calendar.YEAR),cDate.get(Calendar.MONTH), cDate.get(Calendar.DAY_OF_MONTH));
				stpCurrentAnswer.setCurrentHour(cTime.get(Calendar.HOUR_OF_DAY));
				stpCurrentAnswer.setCurrentMinute(cTime.get(Calendar.MINUTE));
			}


			layoutInflater.addView(layoutInput);
			sdpCurrentAnswer.requestFocus();
		}





		// Auto-start runs only after the initial value is in place, so capture opens immediately
		// only when the field is still empty. For example, a question with a saved answer does not
		// reopen the camera.
		if ((mCurrentQuestion.isCameraBarcodeAcquireMandatory() == true) || (mCurrentQuestion.isCameraBarcodeAcquireOptional() == true)) {
			if ((mCurrentQuestion.isAcquireAutostart() == true) && (txtCurrentAnswer1.getText().length() <= 0))  mFrmMdcApp.showBarcodeCaptureForm(txtCurrentAnswer1, mMaxChars);
		}

		// Same rule for NFC: auto-start opens the NFC capture only if the field is empty after
		// initialisation.
		if ((mCurrentQuestion.isNfcAcquireObligatory() == true) || (mCurrentQuestion.isNfcAcquireOptional() == true)) {
			if ((mCurrentQuestion.isAcquireAutostart() == true) && (txtCurrentAnswer1.getText().length() <= 0))  mFrmMdcApp.showNfcCapture(txtCurrentAnswer1);
		}


		panel = new PanelQuestionComponent(layoutInflater, false, false);
		// For message questions this hides the question header, as noted at showQuestionText.
		panel.setShowQuestionText(showQuestionText);

		return panel;
	}




	/**
	 * Checks only the integer and decimal types, and an empty value always passes. A value outside
	 * [rangeMin, rangeMax] fails and shows a dialog listing only the bounds that differ from the
	 * ±Double.MAX_VALUE sentinels. For example, with only a maximum set, info is " max: …" and
	 * trim removes the leading space.
	 */
	@Override
	public boolean onValidate() {
		boolean isOk = true;

		if ((mCurrentQuestion.getTipo() == 4) || (mCurrentQuestion.getTipo() == 5)) {
			// May clear a lone "-" from the field as a side effect of getCurrentAnswerValue.
			String cv = getCurrentAnswerValue();
			if (cv.equals("") == false) {
				double currNumericValue = NumberUtils.convertStringToDouble(cv, 0);

				if ((currNumericValue < mCurrentQuestion.getRangeMin()) || (currNumericValue > mCurrentQuestion.getRangeMax())) isOk = false;

				if (isOk == false) {
					String info = "";
					String msgRange = "";

					if (mCurrentQuestion.getRangeMin() != -Double.MAX_VALUE) info += "min: " + mCurrentQuestion.getRangeMin();
					if (mCurrentQuestion.getRangeMax() != Double.MAX_VALUE) info += " max: " + mCurrentQuestion.getRangeMax();

					if (info.length() > 0)  msgRange = "\n" + info.trim();

					mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgFrmQuestionAnswerInvalidValue) + msgRange, mFrmMdcApp.getString(R.string.ok));
				}
			}
		}

		return isOk;
	}



	/**
	 * Accepts only successful speech results with the matching request code; the first match in
	 * the list replaces the field text. Every call returns true, whether or not the result was
	 * used.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == SPEECH_TO_TEXT_REQUEST) && (resultCode == Activity.RESULT_OK)) {
			final ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			txtCurrentAnswer1.setText(textMatchList.get(0));
		}

		return true;
	}

	/**
	 * Builds the stored answer string. Date and time use different AppDateTime conversions than
	 * the extra info, and date-time is written as "date|time", the same form onAddComponents
	 * splits when it restores a saved answer. Any exception is logged, and whatever was appended
	 * so far is returned.
	 */
	@Override
	public String getCurrentAnswerValue() {
		StringBuffer currAnswer = new StringBuffer();

		currAnswer.setLength(0);
		try {
			if (mCurrentQuestion.getTipo() == 7) {   // DATA
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
				c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
				c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
				String txtDate = AppDateTime.convertDateToString(c.getTime(), 2);
				currAnswer.append(txtDate);

			} else if(mCurrentQuestion.getTipo() == 6){ // ORA
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
				c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
				String txtTime = AppDateTime.convertTimeToString(c.getTime(), 21);
				currAnswer.append(txtTime);

			} else if(mCurrentQuestion.getTipo() == 8){
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
				c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
				c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
				String txtDate = AppDateTime.convertDateToString(c.getTime(), 2);
				currAnswer.append(txtDate);
				currAnswer.append("|");


				c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
				c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
				String txtTime = AppDateTime.convertTimeToString(c.getTime(), 21);
				currAnswer.append(txtTime);

			} else if (mCurrentQuestion.getTipo() == 49) {  // MESSAGGIO
				currAnswer.setLength(0);

			} else {   // DOMANDA PERSONALIZZATA ////////////////
				if ((mCurrentQuestion.getTipo() == 4) || (mCurrentQuestion.getTipo() == 5)) {
					currAnswer.setLength(0);
					String txtValue = StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString());
					// A lone minus sign counts as empty, and the field itself is cleared too, so
					// this getter changes the view.
					if (txtValue.equals("-")) { // se, cancellando, è rimasto solo il trattino di default, lo resetto
						txtCurrentAnswer1.setText("");
						txtValue = "";
					}
					currAnswer.append(txtValue);

				} else {
					currAnswer.setLength(0);
					currAnswer.append(StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString()));
				}
			}


		} catch (Exception e) {
			Logger.e(e);
		}

		return currAnswer.toString();
	}


	/**
	 * This panel type has no extended answers, so the result is always an empty vector.
	 */
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String idLang) {
		Vector<AnswerExt> vAnswerExt = new Vector<AnswerExt>();

		return vAnswerExt;
	}


	/**
	 * Builds the summary row from the same widgets. Unlike the stored value, date and time are
	 * joined by two spaces, a message shows its description, and a masked answer shows twelve
	 * asterisks. Nothing is added when the text is empty.
	 */
	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<AppDataCollectionSummary.SummaryRow> vRows = new Vector<AppDataCollectionSummary.SummaryRow>();
		String currAnswer = "";

		try {
			if (mCurrentQuestion.getTipo() == 7) {   // DATA
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
				c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
				c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
				currAnswer = AppDateTime.convertDateToString(c.getTime(), 2);

			} else if (mCurrentQuestion.getTipo() == 6) { // ORA
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
				c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
				currAnswer = AppDateTime.convertTimeToString(c.getTime(), 21);

			} else if(mCurrentQuestion.getTipo() == 8){
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, sdpCurrentAnswer.getYear());
				c.set(Calendar.MONTH, sdpCurrentAnswer.getMonth());
				c.set(Calendar.DAY_OF_MONTH, sdpCurrentAnswer.getDayOfMonth());
				String txtDate = AppDateTime.convertDateToString(c.getTime(), 2);
				currAnswer = txtDate;

				c.set(Calendar.HOUR_OF_DAY, stpCurrentAnswer.getCurrentHour());
				c.set(Calendar.MINUTE, stpCurrentAnswer.getCurrentMinute());
				String txtTime = AppDateTime.convertTimeToString(c.getTime(), 21);
				currAnswer += "  " + txtTime;

			} else if (mCurrentQuestion.getTipo() == 49) {  // MESSAGGIO
				currAnswer = mCurrentQuestion.getDesc();

			} else {   // DOMANDA PERSONALIZZATA ////////////////
				if ((mCurrentQuestion.getTipo() == 4) || (mCurrentQuestion.getTipo() == 5)) {
					String txtValue = StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString());
					// Clears the field and leaves currAnswer empty, so no summary row is produced
					// for a lone "-".
					if (txtValue.equals("-")) { // se, cancellando, è rimasto solo il trattino di default, lo resetto
						txtCurrentAnswer1.setText("");

					} else {
						currAnswer = mCurrentQuestion.isMasked() ? "************" : txtValue;
					}

				} else {
					if (mCurrentQuestion.isMasked()) {
						currAnswer = "************";
					} else {
						currAnswer = StringUtils.trimAndRemoveNewLine(txtCurrentAnswer1.getText().toString());
					}
				}
			}


		} catch (Exception e) {
			Logger.e(e);
		}


		// Add answer ////////////////////////////////////
		if (currAnswer.length() > 0) {
			AppDataCollectionSummary.SummaryRowGenerator srGen = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
			srGen.setVal1(currAnswer);
			srGen.addRow();
			vRows.add(srGen.getSummaryRow());
		}

		return vRows;
	}


	/**
	 * Ignored unless mCanUseBarcode is set and the data is non-null. An empty string clears the
	 * field but never triggers auto-next.
	 */
	@Override
	public void onBarcodeData(String barcodeData) {
		if ((mCanUseBarcode == true) && (barcodeData != null) ) {
			txtCurrentAnswer1.setText(barcodeData);
			if ((mCurrentQuestion.isAutoNext() == true) && (barcodeData != null) && (barcodeData.length() > 0)) mFrmMdcApp.asyncNextUI();
		}
	}


	/**
	 * Focuses the field first, then stops for read-only questions or repeated clicks.
	 * PreventDblClick is asked under a fixed key for this method, and the view's reference selects
	 * the action.
	 */
	@Override
	public void onClick(View v) {
		txtCurrentAnswer1.requestFocus();

		// Se la risposta è read-only, non eseguo alcuna azione
		if (mCurrentQuestion.isReadOnly()) { return; }

		// Prevent double click /////////////////////////////////////////////////////////////////////////
		if(!PreventDblClick.canClick("PanelQuestionAnswerText.onClick")) { return; }
		// //////////////////////////////////////////////////////////////////////////////////////////////


		if (v == btnTakeBarcode) {
			mFrmMdcApp.showBarcodeCaptureForm(txtCurrentAnswer1, mMaxChars);

		} else if (v == btnKdc) {
			// Pressing the KDC button acts only when camera fallback is allowed and the reader is
			// not connected; otherwise the data is expected to arrive through onBarcodeData.
			if (mCurrentQuestion.useCameraIfKdcIsNotAvailable() == true) {  // Acquisisco il dato tramite telecamera tradizionale se il KDC non è disponibile
				KdcBarcodeManager kdcBarcodeManager = KdcBarcodeManager.getInstance(mFrmMdcApp);

				if (kdcBarcodeManager.isConnected() == false) {
					mFrmMdcApp.showBarcodeCaptureForm(txtCurrentAnswer1, mMaxChars);
				}
			}

		} else if (v == btnTakeNfc) {
			mFrmMdcApp.showNfcCapture(txtCurrentAnswer1);

		} else if (v == btnTakeMapsAddress) {
			mFrmMdcApp.showMapsAddressChoice(txtCurrentAnswer1);

		}  else if (v == btnIntegratedBarcodeBack) {
			if (BarcodeManager.isIntegratedBarcodeEmulatedKeyboardEnabled()) {
				mKeyboardBarcodeManager.removeLastScannedCode();
			}

		} else if (v == btnMicrophone) { // Il pulsante per l'acquisizione da microfono è visibile solo se non ci sono altre modalità di acquisizione ammesse
			// The result comes back through setDataFromActivityResult with SPEECH_TO_TEXT_REQUEST.
			Intent sttIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			try {
				mFrmMdcApp.startActivityForResult(sttIntent, SPEECH_TO_TEXT_REQUEST);

			} catch(ActivityNotFoundException e){
				mFrmMdcApp.showToast("Opps! Your device doesn't support Speech to Text");
			}
		}
	}




	// Gestisce la risposta a seconda della modalità standard o read-only
	public void setCurrentAnswerFieldEditable(final boolean editable) {
		// Utilizzo la proprietà per la gestione di un campo readonly
		txtCurrentAnswer1.setCursorVisible(editable);
		// Called only from the text branch of onAddComponents, after txtCurrentAnswer1 exists.
		// Each call sets a new touch listener that replaces the previous one, and the listener
		// uses the captured argument. When not editable, the listener consumes every touch and the
		// cursor is hidden, but the field stays enabled, unlike the read-only case.
		txtCurrentAnswer1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (editable) {
					return false; // the listener has not consumed the event
				} else {
					return true; // the listener has consumed the event
				}
			}
		});
	}

}
