/*
 * Renders a question as a grid of one editable field per available answer item, with each field
 * configured as text, integer or decimal according to the question's type code. onAddComponents
 * builds the rows and restores a previously saved answer string. getCurrentAnswerValue serialises
 * the fields back into that same string form, and getCurrentAnswerSummaryValue turns them into
 * summary rows. All of these walk vOfTxt by index, so field order must stay aligned with the order
 * of getAvailableAnswerItems(). For numeric grids that show a total, this panel listens to text
 * changes on every field and recomputes the sum through setAmount.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.EditTextAsNumeric;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

public class PanelQuestionAnswerGrid extends PanelQuestion implements TextWatcher {

	/**
	 * Saved answers have the form "<idri>-<idi>{value}|<idi>{value}|...", where an empty item
	 * contributes only its "|". These three markers are used both when parsing in onAddComponents
	 * and when building the string in getCurrentAnswerValue.
	 */
	private static final String GRID_IDRI_SEPARATOR = "-";
	private static final String GRID_ITEMVALUE_BEGIN = "{";
	private static final String GRID_ITEMVALUE_END = "}";

	//---------------------------------------------------------------------------------------------
	
	private Vector<EditText> vOfTxt = null;
	/**
	 * Set only when the question has an amount field and an integer or decimal type;
	 * afterTextChanged checks it so that the total is not recomputed for other grids.
	 */
	private boolean calcAmountRequired = false;
	private int numberFieldWhidth = 0; 
	private TextView txtSum = null;

	//---------------------------------------------------------------------------------------------
	
	public PanelQuestionAnswerGrid(FrmMdcApp frmCntAct, LayoutInflater inflater, Question question) {
		super(frmCntAct, inflater, question);

		vOfTxt = new Vector<EditText>();
		numberFieldWhidth = (int) frmCntAct.getResources().getDimension(R.dimen.question_grid_number_txt_field_width);
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public PanelQuestionComponent onAddComponents() {

		// The saved values are collected by position, so the value at index i goes to the answer
		// item at index i.
		Vector<AnswerItem> vOfAnswerItems = mCurrentQuestion.getAvailableAnswerItems();
		Vector<String> vOfResultSaved = new Vector<String>(vOfAnswerItems.size());
		String resultValue;

		// Recupero la lista risposta precedentemente salvata e la decomposizione per ai
		if (mCurrentQuestion.getAnswer() != null) {
			StringTokenizerUtils stOfResultValue = new StringTokenizerUtils(mCurrentQuestion.getAnswer().getVal(), "|");
			int step = 0;
			while (stOfResultValue.hasMoreElements()) {
				resultValue = stOfResultValue.nextString();

				// La prima stringa contiene la chiave della risposta e quindi la scarto
				if (0 == step) {
					// Only the first token carries the "<idri>-" prefix. Removing it up to the
					// first "-" means a negative value such as "7-5{-3}" still becomes "5{-3}".
					resultValue = resultValue.substring(resultValue.indexOf(GRID_IDRI_SEPARATOR) + 1);
				}

				try {
					// For a token like "5{3}" this keeps "3". An empty token has no braces, so
					// substring(0, -1) throws, and the catch keeps the token unchanged, which is
					// an empty value.
					resultValue = resultValue.substring(resultValue.indexOf(GRID_ITEMVALUE_BEGIN) + 1, resultValue.indexOf(GRID_ITEMVALUE_END));
				}
				catch (Exception _ex) {
					// va bene lascio il resultValue per l'ai corrente
				}
				
				vOfResultSaved.addElement(resultValue);
				step += 1;
			}
		}

		AnswerItem answerItem;
		int idiTotalSize = vOfAnswerItems.size(), idiCurrentSize;

		// A question without a positive max-chars setting falls back to a limit of 250 characters
		// for text cells.
		final int maxchars = (mCurrentQuestion.getMaxChars() > 0 ? mCurrentQuestion.getMaxChars() : 250);
		InputFilter[] FilterArray = new InputFilter[2];
		FilterArray[0] = GuiUtils.getEmojiFilter();
		FilterArray[1] = new InputFilter.LengthFilter(maxchars);
		InputFilter[] FilterIntArray = new InputFilter[1]; FilterIntArray[0] = new InputFilter.LengthFilter(20);
		InputFilter[] FilterRealArray = new InputFilter[1]; FilterRealArray[0] = new InputFilter.LengthFilter(20);

		LinearLayout panelOfQuestion = (LinearLayout) mInflater.inflate(R.layout.panel_question_grid, null);
		LinearLayout listLayoutResult = (LinearLayout) panelOfQuestion.findViewById(R.id.listLayoutResult);

		txtSum = (TextView) panelOfQuestion.findViewById(R.id.txtSum);
		
		LinearLayout rowLayout;
		TextView itemSpacer, itemDesc;
		ImageButton btnInc;
		ImageButton btnDec;

		for (idiCurrentSize=0; idiCurrentSize < idiTotalSize; idiCurrentSize++) {
			answerItem = vOfAnswerItems.get(idiCurrentSize);

			rowLayout = (LinearLayout) mInflater.inflate(R.layout.row_question_lookup_and_grid_edittext, null);

			itemSpacer = (TextView) rowLayout.findViewById(R.id.itemSpacer);
			itemDesc = (TextView) rowLayout.findViewById(R.id.itemDesc);
			itemDesc.setText(Html.fromHtml(answerItem.getDesc()));
			final EditText itemValue = (EditText) rowLayout.findViewById(R.id.itemValue);
			itemValue.setEnabled(!mCurrentQuestion.isReadOnly());
			if (android.os.Build.VERSION.SDK_INT <= 10) {
				itemValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}

			// DEFAULT
			if (mCurrentQuestion.getTipo() == 9) {
				itemSpacer.setVisibility(View.GONE);
				itemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
				itemValue.setFilters(FilterArray);
				itemValue.setGravity(Gravity.NO_GRAVITY);
			}
			// INTEGER
			else if (mCurrentQuestion.getTipo() == 10) {
				itemSpacer.setVisibility(View.VISIBLE);
				itemValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				itemValue.setFilters(FilterIntArray);
				itemValue.setGravity(Gravity.RIGHT);
				itemValue.setHint("0");
				// Passing false registers the integer variant of the numeric watcher; the decimal
				// branch below passes true.
				EditTextAsNumeric.watchText(itemValue, false);
				
				btnInc = (ImageButton) rowLayout.findViewById(R.id.btnInc);
				btnInc.setVisibility(View.VISIBLE);
				btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
				btnInc.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						int val = NumberUtils.convertStringToInteger(itemValue.getText().toString());
						itemValue.setText(String.valueOf(val + 1));
						// Clears any range error that onValidate placed on this field, because the
						// value has just changed.
						itemValue.setError(null);
					}
				});
				
				btnDec = (ImageButton) rowLayout.findViewById(R.id.btnDec);
				btnDec.setVisibility(View.VISIBLE);
				btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
				btnDec.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						int val = NumberUtils.convertStringToInteger(itemValue.getText().toString());
						itemValue.setText(String.valueOf(val - 1));
						itemValue.setError(null);
					}
				});
			}
			// DOUBLE
			else if (mCurrentQuestion.getTipo() == 11) {
				itemSpacer.setVisibility(View.VISIBLE);
				itemValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				itemValue.setFilters(FilterRealArray);
				itemValue.setGravity(Gravity.RIGHT);
				// The hint uses the device locale's decimal separator, so it reads "0,00" or
				// "0.00" depending on the locale.
				itemValue.setHint("0" + DecimalFormatSymbols.getInstance().getDecimalSeparator() +"00");
				EditTextAsNumeric.watchText(itemValue, true);
				
				btnInc = (ImageButton) rowLayout.findViewById(R.id.btnInc);
				btnInc.setVisibility(View.VISIBLE);
				btnInc.setEnabled(!mCurrentQuestion.isReadOnly());
				btnInc.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						DecimalFormat decimalFormatter = new DecimalFormat("0.00");
						double val = NumberUtils.convertStringToDouble(itemValue.getText().toString());
						// The "0.00" pattern keeps two decimals after the step; for example, 2.5
						// becomes "3.50" in a locale that uses a point.
						itemValue.setText(String.valueOf(decimalFormatter.format(val + 1.0d)));
						itemValue.setError(null);
					}
				});
				
				btnDec = (ImageButton) rowLayout.findViewById(R.id.btnDec);
				btnDec.setVisibility(View.VISIBLE);
				btnDec.setEnabled(!mCurrentQuestion.isReadOnly());
				btnDec.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						DecimalFormat decimalFormatter = new DecimalFormat("0.00");
						double val = NumberUtils.convertStringToDouble(itemValue.getText().toString());
						itemValue.setText(String.valueOf(decimalFormatter.format(val - 1.0d)));
						itemValue.setError(null);
					}
				});
			}

			// The tag links the field to its answer item, so getCurrentAnswerValue and the summary
			// can recover the item's idi and description from the field alone.
			itemValue.setTag(new ViewTag(answerItem));
			// The listener is attached before the saved value is set, so setText triggers
			// afterTextChanged. At that point calcAmountRequired is still false, so the total is
			// computed once at the end instead of once per row.
			itemValue.addTextChangedListener(this);

			// Imposto il valore contenuto nella risposta precedentemente salvata
			try {
				// If the saved answer has fewer values than there are items, get throws and the
				// field is simply left empty.
				itemValue.setText(vOfResultSaved.get(idiCurrentSize));
			}
			catch (Exception _ex) {}		// Potrebbe esserci poca/empty risposta

			vOfTxt.add(itemValue);

			// CREO I MARGINE TRA LE RIGHE
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			int spacing = 10;				
			int left = 0;
			int top = idiCurrentSize==0 ? 0 : GuiUtils.dipToPixel(mFrmMdcApp, spacing);
			int right =  0; 
			int bottom = 0;
			params.setMargins(left, top, right, bottom);
			
			// RECUPERO IL PADDING DELLA LAYOUT ORIGINALE
			int paddLeft = rowLayout.getPaddingLeft();
			int paddTop = rowLayout.getPaddingTop();
			int paddRight = rowLayout.getPaddingRight();
			int paddBottom = rowLayout.getPaddingBottom();
			
			// IMPOSTO IL LAYOUT INSTANZIATO
			rowLayout.setBackgroundResource(R.drawable.bg_card);
			rowLayout.setPadding(paddLeft, paddTop, paddRight, paddBottom);
			listLayoutResult.addView(rowLayout, params);
		}

		if ( vOfTxt.size() > 0 ) {
			vOfTxt.get(0).requestFocus();
		}
		
		// Modifica totale
		if ( mCurrentQuestion.isAmountFieldPresent() && (mCurrentQuestion.getTipo() == 10 ||  mCurrentQuestion.getTipo() == 11) ) {
			calcAmountRequired = true;
			txtSum.setVisibility(View.VISIBLE);
			// This computes the initial total from the restored values, since the text changes
			// made during row creation happened while calcAmountRequired was false.
			setAmount();
		}

		// Ritorno il component
		return new PanelQuestionComponent(panelOfQuestion, true, true);
	}

	//---------------------------------------------------------------------------------------------

	@Override	
	public boolean onValidate() {
		// Only the integer and decimal grids are range-checked; text grids always pass.
		if (mCurrentQuestion.getTipo() == 10 || mCurrentQuestion.getTipo() == 11) {
			// CREO IL MESSAGGIO BASE CON VALIDAZIONE SE PRESENTE
			String msg = ( (mCurrentQuestion.getRangeMin() != -Double.MAX_VALUE) ? "min: " + mCurrentQuestion.getRangeMin() : "");
			msg +=       ( (mCurrentQuestion.getRangeMax() != Double.MAX_VALUE) ? " max: " + mCurrentQuestion.getRangeMax() : "" ); 
			msg = msg.trim();
			
			double resVal = Double.MIN_VALUE;

			for (EditText editText : vOfTxt) {
				// Each field takes focus in turn, so focus ends on the first field that is out of
				// range, or on the last field if all values pass. Empty fields are skipped.
				editText.requestFocus();

				String resStr = StringUtils.trimAndRemoveNewLine(editText.getText().toString());
				if (!resStr.isEmpty()) {
					resVal = NumberUtils.convertStringToDouble(resStr);
					
					if( resVal < mCurrentQuestion.getRangeMin() ) {
						editText.setError( msg );
						return false;
			    	}
					
					if( resVal > mCurrentQuestion.getRangeMax() ) {
						editText.setError( msg );
						return false;
			    	}
				}
			}
		}

		return true;
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public String getCurrentAnswerValue() {
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);

		EditText editText;
		ViewTag viewTag;
		int idxAnswerValue = 0; 
		boolean hasResult = false;
		for (int i = 0, size=vOfTxt.size(); i < size; i++) {
			editText = vOfTxt.get(i);
			viewTag = (ViewTag) editText.getTag();

			String resVal = StringUtils.trimAndRemoveNewLine(editText.getText().toString() );
			
			// A lone "-" is not a number, so it is cleared both from the field and from the
			// answer.
			if( resVal.equals("-") && ( mCurrentQuestion.getTipo() == 10 ||  mCurrentQuestion.getTipo() == 11 )){
				editText.setText("");
				resVal = "";
			}

			if (resVal.length() > 0) {
				hasResult = true;
			}

			// The answer item's idri prefix is written only once, before the first item.
			if (0 == idxAnswerValue) {
				sb.append(viewTag.getAnswerItem().getIdri() + GRID_IDRI_SEPARATOR);
			}

			if (resVal.length() > 0) {
				// For example, with idri 7 and items 5 = "3" and 6 = empty, the buffer becomes
				// "7-5{3}||", and trimming the last char gives "7-5{3}|".
				sb.append(viewTag.getAnswerItem().getIdi() + GRID_ITEMVALUE_BEGIN + resVal + GRID_ITEMVALUE_END + "|");
			}
			else {
				sb.append("|");
			}

			idxAnswerValue += 1;
		}

		if (sb.length() > 0) {
			String answerValue = sb.substring(0, sb.length() - 1);
			sb.setLength(0);
			sb.append(answerValue);
		}

		// If every field is empty, this returns an empty string instead of a string made only of
		// the prefix and separators.
		if (!hasResult) {
			return "";
		}

		return sb.toString();
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String answerValue) {
		// The grid stores everything in the main answer string, so it produces no extended
		// answers.
		return new Vector<AnswerExt>();
	}
	
	//---------------------------------------------------------------------------------------------
	// SUMMARY DATA COLLECTION 
	//---------------------------------------------------------------------------------------------//
	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<AppDataCollectionSummary.SummaryRow> v = new Vector<AppDataCollectionSummary.SummaryRow>(); 
		
		Question question = mCurrentQuestion;
		EditText editText;
		ViewTag viewTag;
		
		// A single generator collects one line per non-empty item, pairing the item description
		// with the entered value, and this becomes one summary row.
		AppDataCollectionSummary.SummaryRowGenerator srg = AppDataCollectionSummary.getSummaryRowGenerator(question, question.isHeaderOmittedInSummary());				// Recupero il generatore di righe di summary

		boolean findResult = false;
		for (int i = 0, size=vOfTxt.size(); i < size; i++) {
			editText = vOfTxt.get(i);
			viewTag = (ViewTag) editText.getTag();

			String resVal = StringUtils.trimAndRemoveNewLine(editText.getText().toString());
			
			// The same lone-minus clearing as getCurrentAnswerValue, so the summary and the saved
			// answer agree.
			if (resVal.equals("-") && ( mCurrentQuestion.getTipo() == 10 ||  mCurrentQuestion.getTipo() == 11 )) {
				editText.setText("");
				resVal = "";
			}
			
			if( resVal.length() > 0 ){
				findResult = true;

				srg.setVal1(viewTag.getAnswerItem().getDesc());
				srg.setVal2(resVal);
				srg.addRow();
			}
		}

		// The summary row is added only if at least one item has a value; otherwise the result is
		// empty.
		if (findResult) {
			v.add( srg.getSummaryRow() );																					// Aggiungo la nuova Row
		}
		
		return v;
	}
	//---------------------------------------------------------------------------------------------
	
	@Override
	public void afterTextChanged(Editable arg0) {

		if (calcAmountRequired) {
			setAmount();			
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * This sums every field as a double and shows the total with two decimals for the decimal type
	 * (tipo 11) and none for the others. For example, 1.5 and 2 give "Totale: 3.50". Any
	 * conversion or formatting exception is logged, and the previous total is left displayed.
	 */
	private void setAmount() {
		try {
			DecimalFormat decimalFormatter;
			if (mCurrentQuestion.getTipo() == 11) {
				decimalFormatter = new DecimalFormat("#.00");
			} 
			else {
				decimalFormatter = new DecimalFormat("#");
			}

			double amount = 0.0d;
			EditText editText;

			for (int i = 0, size=vOfTxt.size(); i < size; i++) {
				editText = vOfTxt.get(i);
				amount += NumberUtils.convertStringToDouble(editText.getText().toString());
			}

			txtSum.setText("Totale: " + decimalFormatter.format(amount));
		}
		catch (Exception _ex) {
			Logger.e(_ex);
		}
	}

	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		// Do nothing
		return true;
	}
	

	//---------------------------------------------------------------------------------------------

	private class ViewTag {
		private AnswerItem ai = null;	
				
		public ViewTag(AnswerItem pai) {
			ai = pai;
		}
		
		public AnswerItem getAnswerItem() {
			return ai;
		}
	}

}
