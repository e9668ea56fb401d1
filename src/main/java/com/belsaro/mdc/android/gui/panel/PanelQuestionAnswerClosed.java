/*
 * Builds a closed-answer question as a column of checkboxes (question type 1) or radio buttons
 * (type 2), one row per available answer item. It turns the user's choice back into an answer
 * string, summary rows and selection changes. onAddComponents must run first, because it fills
 * vOfChk or vOfRb, which every later method reads, and each view carries its AnswerItem through a
 * ViewTag. The radio buttons sit in separate inflated rows, so onClick and the select/unselect
 * methods keep one-choice behaviour by hand and track the checked button in lastChecked. Any other
 * type value yields no rows and an empty answer.
 */
package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRow;
import com.belsaro.mdc.android.app.AppDataCollectionSummary.SummaryRowGenerator;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;

import java.util.Vector;

public class PanelQuestionAnswerClosed extends PanelQuestion implements View.OnClickListener {

	/**
	 * Views are kept in answer-item order, and only the list matching the question type is filled.
	 * Both lists are read back by the value, summary and selection methods.
	 */
	private Vector<CheckBox> vOfChk = null;
	private Vector<RadioButton> vOfRb = null;
	/**
	 * The radio button last recorded as checked, or null. onClick compares against it to tell an
	 * uncheck from a new choice and to restore the choice while the app is busy.
	 */
	private RadioButton lastChecked = null;
	
	public PanelQuestionAnswerClosed(FrmMdcApp frmMyApp, LayoutInflater inflater, Question question) {
		super(frmMyApp, inflater, question);
		vOfChk = new Vector<CheckBox>();
		vOfRb = new Vector<RadioButton>();
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		
		PanelQuestionComponent panel = null;
		
		// Inflate layout
		LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.panel_question_closed, null);
		
		// Get valdef
		String valdef = mCurrentQuestion.getValdef();
		
		// Get answer list
		Vector<AnswerItem> vAnswerItem = mCurrentQuestion.getAvailableAnswerItems();
		
		// Selected values
		Vector<String> vSelectedValues = new Vector<String>(vAnswerItem.size());
		
		// Check if is initialized Selected
		if (mCurrentQuestion.getAnswer() != null){
			
			// A stored answer takes precedence over valdef. Both are "|"-separated lists of item
			// idi values, so "3|5" preselects the items whose idi is 3 and 5.
			StringTokenizerUtils st = new StringTokenizerUtils(mCurrentQuestion.getAnswer().getVal(), "|");
			while(st.hasMoreElements()){
				vSelectedValues.add(st.nextString());
			}
			
		} else if (valdef.length() > 0){
			
			StringTokenizerUtils st = new StringTokenizerUtils(valdef, "|");
			while(st.hasMoreElements()){
				vSelectedValues.add(st.nextString());
			}
			
		}
	    
	    // Answer
		int totAnswerItem = vAnswerItem.size();
	    // Each item yields one row. A row starts checked when String.valueOf(its idi) is among the
	    // tokens, compared exactly.
	    for (int i=0; i<totAnswerItem; i++) {
			
			AnswerItem itemAnswer = vAnswerItem.get(i);
			
			if (mCurrentQuestion.getTipo() == 1) { // chk
				
				// Create inflated view
				View row = mInflater.inflate(R.layout.row_question_check, null);
				
				// Get UI
				CheckBox chk = (CheckBox)row.findViewById(R.id.itemValue);
				
				// Abled/disabled
				chk.setEnabled( !mCurrentQuestion.isReadOnly() );
				
				// Set attributes
				chk.setTag(new ViewTag(itemAnswer));
				chk.setText( Html.fromHtml( itemAnswer.getDesc() ) );
				chk.setOnClickListener(this);
				
				// Check if value is selected (predefined options)
				if(vSelectedValues.contains(String.valueOf(itemAnswer.getIdi())))
					chk.setChecked(true);
				
				// Add to vector (used to get data)
				vOfChk.add(chk);
				
				// Add UI row to container
				layout.addView(row);
				
			} else if (mCurrentQuestion.getTipo() == 2) { // rb
				
				// Create inflated view
				View row = mInflater.inflate(R.layout.row_question_radiobutton, null);
				
				// Get UI
				RadioButton rb = (RadioButton)row.findViewById(R.id.itemValue);
				
				// Abled/disabled
				rb.setEnabled( !mCurrentQuestion.isReadOnly() );
				
				// Set attributes
				rb.setTag(new ViewTag(itemAnswer));
				rb.setText( Html.fromHtml( itemAnswer.getDesc() ) );
				rb.setOnClickListener(this);
				
				// Check if value is selected (predefined options)
				if(vSelectedValues.contains(String.valueOf(itemAnswer.getIdi()))) {
					
					rb.setChecked(true);
					// Seeding lastChecked makes the first click on a preselected button count as
					// unchecking it. If several tokens match, lastChecked ends on the last
					// matching button.
					lastChecked = rb;
				}
				
				// Add to vector (used to get data)
				vOfRb.add(rb);

				// Add UI row to container
				layout.addView(row);	
			}
			
		}
	    
	    // Set container
	    panel = new PanelQuestionComponent(layout, false, true);
	    
		return panel;
	}

	@Override
	public String getCurrentAnswerValue() {
		
		// Writes one slot per view in display order: a checked item contributes its idi, an
		// unchecked one nothing, and each slot is followed by "|". The trailing "|" is cut
		// afterwards, so with idi 3, 4, 5 and only 3 and 5 checked the result is "3||5"; with none
		// checked it is "||".
		StringBuffer sbBuff = new StringBuffer();
		sbBuff.setLength(0);
		
		if (mCurrentQuestion.getTipo() == 1) { // chk
			
			int total = vOfChk.size();
			
			for (int i = 0; i < total; i++) {
				
				CheckBox viewItem = vOfChk.get(i);
				
				if (viewItem.isChecked()) {
					sbBuff.append(((ViewTag)viewItem.getTag()).getAnswerItem().getIdi() + "|");
				} else {
					sbBuff.append("|");
				}
 			}	
			
			
		} else if (mCurrentQuestion.getTipo() == 2) { // radiobutton

			int total = vOfRb.size();
			
			for (int i = 0; i < total; i++) {
				
				RadioButton viewItem = vOfRb.get(i);
				
				if (viewItem.isChecked()) {
					sbBuff.append(((ViewTag)viewItem.getTag()).getAnswerItem().getIdi() + "|");
				} else {
					sbBuff.append("|");
				}
				
			}
		}
		
		// With no views, or a type other than 1 or 2, the buffer is empty and the result is "".
		if (sbBuff.length() > 0){
			String tmp = sbBuff.toString();
			tmp = tmp.substring(0, tmp.length()-1);
			sbBuff.setLength(0);
			sbBuff.append(tmp);
		}
		
		return sbBuff.toString();
		
	}

	/**
	 * Closed questions start no activity, so any result is accepted unchanged.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode,
			Intent data) {
		// do nothing
		return true;
	}

	/**
	 * Any selection, including none, passes validation here.
	 */
	@Override
	public boolean onValidate() {
		// do nothing
		return true;
	}
	
	/**
	 * Set as each view's tag so handlers reach the AnswerItem behind a clicked or checked view
	 * without keeping a parallel index.
	 */
	private class ViewTag {

		private AnswerItem answerItem = null;
		
		public ViewTag(AnswerItem answerItem){
			this.answerItem = answerItem;
		}
		
		public AnswerItem getAnswerItem(){
			return answerItem;
		}
		
	}

	@Override
	public Vector<SummaryRow> getCurrentAnswerSummaryValue() {
		
		boolean atLeastOneItemChecked = false;
		
		Vector<SummaryRow> vSummary = new Vector<SummaryRow>();
		// All checked items share one generator, and each checked item adds a row holding its
		// description. The single SummaryRow is returned only when at least one item was checked;
		// otherwise the vector is empty.
		SummaryRowGenerator srg = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());
		
		if (mCurrentQuestion.getTipo() == 1) { // chk
			
			int total = vOfChk.size();
			
			for (int i = 0; i < total; i++) {
				
				CheckBox check = vOfChk.get(i);
				
				if (check.isChecked()){
					atLeastOneItemChecked = true;
					ViewTag vt = (ViewTag)check.getTag();
					srg.setVal1( vt.getAnswerItem().getDesc() );
					srg.addRow();
				}
 			}
			
		} else if (mCurrentQuestion.getTipo() == 2) { // radiobutton

			int total = vOfRb.size();
			
			for (int i = 0; i < total; i++) {
				
				RadioButton rb = vOfRb.get(i);
				
				if (rb.isChecked()){
					atLeastOneItemChecked = true;
					ViewTag vt = (ViewTag)rb.getTag();
					srg.setVal1( vt.getAnswerItem().getDesc() );
					srg.addRow();
				}
				
			}
		}
		
		if (atLeastOneItemChecked){
			vSummary.add(srg.getSummaryRow());
		}
		
		return vSummary;

	}
	
	/**
	 * Only radio clicks are handled here; checkbox state is read later from the views themselves.
	 */
	@Override
	public void onClick(View view) {
		
		// Handle radio button answer item
		if (mCurrentQuestion.getTipo() == 2) {
			
			if (view instanceof RadioButton) {
				
				RadioButton radioB = (RadioButton)view;
				
				// While the app reports busy, the click is undone. A newly tapped button is
				// unchecked, the previous choice is checked again if there was one, and auto-next
				// is skipped.
				if (AppStatus.isBusy("PanelQuestionAnswerClosed.onClick")) {
					
					if (radioB != lastChecked) {
						radioB.setChecked(false);
						// check back
						if (lastChecked != null) {
							lastChecked.setChecked(true);
						}
					}
					return;
				}
				
				// check/uncheck the item
				if(radioB != lastChecked) {
					lastChecked = radioB;
					
					int total = vOfRb.size();
					for(int i = 0; i < total; i++) {
						RadioButton otherRadioB = vOfRb.get(i);
						if(otherRadioB != radioB && otherRadioB.isChecked()) {
							otherRadioB.setChecked(false);
							break;
						}
					}
					
				} else {
					radioB.setChecked(false);
					lastChecked = null;
				}
				
				// Check if the question has into "Auto Next" option
				if (mCurrentQuestion.isAutoNext()){
					mFrmMdcApp.asyncNextUI();
				}
				
			}
		}
	}
	
	@Override
	public void onSelectAllCheckBox() {
		
		// Radio questions have no select-all, so only type 1 is affected.
		if (mCurrentQuestion.getTipo() == 1) {
			
			for (CheckBox checkBox : vOfChk) {
				checkBox.setChecked(true);
			}
			
		}
		
	}
	
	@Override
	public void onUnselectAllCheckBoxOrRadioButton() {
		
		if (mCurrentQuestion.getTipo() == 1) {
			
			for (CheckBox checkBox : vOfChk) {
				checkBox.setChecked(false);
			}
			
		} else if (mCurrentQuestion.getTipo() == 2) { // radiobutton
			
			for (RadioButton rb : vOfRb) {
				rb.setChecked(false);
			}
			// Clearing lastChecked makes the next click count as a fresh choice rather than an
			// uncheck.
			lastChecked = null;
			
		}
		
	}
	
	@Override
	public void onSelectCheckBoxOrRadioButton(String varreturn) {
		
		// For checkboxes only the first item whose varreturn matches, ignoring case, is checked,
		// and the others are left as they are. For radio buttons every match is checked and every
		// other button is unchecked. lastChecked follows the last matching radio button.
		if (mCurrentQuestion.getTipo() == 1) {
			
			for (CheckBox checkBox : vOfChk) {
				
				String _varreturn = ((ViewTag)checkBox.getTag()).getAnswerItem().getVarreturn();
				
				if (_varreturn.equalsIgnoreCase(varreturn)) {
					checkBox.setChecked(true);
					break;
				}
			}
			
		} else if (mCurrentQuestion.getTipo() == 2) { // radiobutton
			
			for (RadioButton rb : vOfRb) {
				
				String _varreturn = ((ViewTag)rb.getTag()).getAnswerItem().getVarreturn();
				
				if (_varreturn.equalsIgnoreCase(varreturn)) {
					rb.setChecked(true);
					lastChecked = rb;
				} else {
					rb.setChecked(false);
					if (rb == lastChecked) lastChecked = null;
				}
			}
		}
		
	}
	
	@Override
	public void onUnselectCheckBoxOrRadioButton(String varreturn) {
		
		// For checkboxes, only the first item whose varreturn matches (ignoring case) is
		// unchecked. For radios, every match is unchecked and lastChecked is dropped if it was one
		// of them. Buttons that do not match keep their state.
		if (mCurrentQuestion.getTipo() == 1) {
			
			for (CheckBox checkBox : vOfChk) {
				
				String _varreturn = ((ViewTag)checkBox.getTag()).getAnswerItem().getVarreturn();
				
				if (_varreturn.equalsIgnoreCase(varreturn)) {
					checkBox.setChecked(false);
					break;
				}
			}
			
		} else if (mCurrentQuestion.getTipo() == 2) { // radiobutton
			
			for (RadioButton rb : vOfRb) {
				
				String _varreturn = ((ViewTag)rb.getTag()).getAnswerItem().getVarreturn();
				
				if (_varreturn.equalsIgnoreCase(varreturn)) {
					rb.setChecked(false);
					if (rb == lastChecked) lastChecked = null;
				}
			}
		}
		
	}
	
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String appVersion) {

		// No answer ext for closed questions
		
		return new Vector<AnswerExt>();
	}
	
}
