/*
 * Shows a payment question whose amount comes from a referenced lookup question, and starts an
 * external POS payment activity through SetefiMPos when its button is tapped. The outcome arrives
 * in setDataFromActivityResult, which parses the result extras into smp. From then on
 * getCurrentAnswerValue returns 190, the success code, instead of the stored answer, and
 * validation, summary and extra fields all read that same smp state. onAddComponents must run
 * before the button is used or a result arrives, because it sets totalAmount, sTotalAmount and
 * txtItemValue.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.advancedfeatures.payment.SetefiMPos;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PanelQuestionAnswerPayment extends PanelQuestion implements View.OnClickListener{
	/**
	 * Stays 0 when no lookup question is configured, and the button then refuses to pay.
	 */
	private double totalAmount = 0;
	/**
	 * Formatted text of totalAmount, shared by the label and the summary; it is set only in
	 * onAddComponents.
	 */
	private String sTotalAmount = "";

	/**
	 * Holds the last parsed payment result; makePayment replaces it with a fresh instance before
	 * each attempt.
	 */
	private SetefiMPos smp;

	private TextView txtItemValue;
	private ImageButton btnPayment;

	public PanelQuestionAnswerPayment(FrmMdcApp mdcActivity, LayoutInflater layoutInflater, Question question) {
		super(mdcActivity, layoutInflater, question);
		this.smp = new SetefiMPos(mdcActivity);
	}

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public PanelQuestionComponent onAddComponents() {
		//Add layout to question
		LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.panel_question_payment, null);
		this.txtItemValue = (TextView) layout.findViewById(R.id.itemValue);



		//=== COSTO TOTALE RICHIESTA e pulsante per il pagamento
		this.btnPayment = (ImageButton) layout.findViewById(R.id.btnPayment);
		this.btnPayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a positive amount launches a payment; zero, including the case with no
				// lookup id, shows a dialog instead.
				if(totalAmount > 0){
					makePayment();
				}else{
					mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentMustBeGreaterThenZero), mFrmMdcApp.getString(R.string.ok));
				}
			}
		});

		//=== TOTALE DA PAGARE (Se necessario)
		//Il totale è calcolato dalla domanda lookup di riferimento
		int iddOfLookupForPayment = mCurrentQuestion.getIddOfLookupForPayment();
		// A non-positive id leaves totalAmount at 0.
		if(iddOfLookupForPayment > 0){
			this.totalAmount = AppDataCollection.getInstance().getComputeValueOfLookupQuestion(iddOfLookupForPayment, 6); 
		}
		// The pattern always gives two decimals and at least one integer digit, using the default
		// locale's symbols, e.g. 5 becomes "5.00" and 1234.5 becomes "1234.50".
		DecimalFormat df = new DecimalFormat("##0.00");
		this.sTotalAmount = df.format(this.totalAmount);
		// A success already stored in the answer makes a reopened question show as paid.
		if(NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190){
			this.txtItemValue.setText(mFrmMdcApp.getString(R.string.msgPosPaymentDone) + " " + this.sTotalAmount);
		}else{
			this.txtItemValue.setText(mFrmMdcApp.getString(R.string.msgPosPaymentToDo) + " " + this.sTotalAmount);
		}


		PanelQuestionComponent pnlComp = new PanelQuestionComponent(layout, false, false);
		pnlComp.setShowQuestionText(true);			//Forzo la presenza della domanda in alto (anche se è per sola lettura)		
		return pnlComp;
	}


	@Override
	public void onClick(View v) {
	}



	/**
	 * When the question requires a successful payment, moving on is blocked until the answer value
	 * parses to 190; questions without that flag always pass.
	 */
	@Override
	public boolean onValidate() {
		//Controllo se già in precedenza ha eseguito il pagamento o meno
		if(mCurrentQuestion.isPaymentRequiredOk() && NumberUtils.convertStringToInteger(getCurrentAnswerValue()) != 190){
			mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentOkRequired), mFrmMdcApp.getString(R.string.ok));
			return false;
		}else{
			return true;
		}
	}



	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		//Payment Activity result
		if (requestCode == SetefiMPos.REQUEST_CODE_PAYMENT) {
			// A missing result Intent is reported as aborted and leaves smp untouched.
			if (data == null) {
				//Failed payment
				mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionAborted), mFrmMdcApp.getString(R.string.ok));
				return false;
			}
			//Parse result extras
			Bundle extras = data.getExtras();
			// Updates smp, which getCurrentAnswerValue, the summary and getCurrentAnswerExtValue
			// read afterwards.
			this.smp.parseActivityResul(extras);          

			String s = this.smp.getPaymentResultCode() == 190 ? 
					mFrmMdcApp.getString(R.string.msgPosPaymentDone) + " " + this.sTotalAmount :
						mFrmMdcApp.getString(R.string.msgPosPaymentToDo) + " " + this.sTotalAmount;
			this.txtItemValue.setText(s);

			// Only a successful payment returns true; a failure, or any other request code,
			// returns false.
			if(this.smp.getPaymentResultCode() != 190){
				//Failed payment
				mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionAborted), mFrmMdcApp.getString(R.string.ok));					
			}else{
				//Pagamento andato a buon fine -> Saltare la domanda se in auto next
				if(mCurrentQuestion.isAutoNext()) mFrmMdcApp.asyncNextUI();
				// With auto-next, advancing is queued asynchronously before returning.
				return true;
			}
		}
		return false;
	}

	//Il risultato da riscrivere nel dataset sarà 190 (pagamento riuscito) se si è pagato, altrimenti torna la risposta precedentemente memorizzata
	@Override
	public String getCurrentAnswerValue() {
		String sAnswerVal = mCurrentQuestion.getAnswer() != null ? mCurrentQuestion.getAnswer().getVal() : "";
		// A success code in smp outranks the stored answer; otherwise the stored value, or empty
		// with no answer, is kept.
		if(smp.getPaymentResultCode() == 190){
			return String.valueOf(smp.getPaymentResultCode());
		}else{
			return sAnswerVal;
		}
	}


	//I campi extra restituiti dal POS, se esistono, li scrivo in appData
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String valueToSave) {
		int countLine = 0;
		Vector<AnswerExt> listExtraField = new Vector<AnswerExt>();
		// Each POS extra becomes one AnswerExt numbered from 1 by countLine, in the hashtable's
		// enumeration order; null extras give an empty list.
		Hashtable<String, String> extra = this.smp.getPaymentResultExtrasList();
		if(extra != null){
			Enumeration<String> en = extra.keys();
			while(en.hasMoreElements()){
				String key = en.nextElement();
				String value = extra.get(key);
				countLine ++;
				AnswerExt extraField = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, countLine ,"", key, value,"","","","","","","","");        
				listExtraField.addElement(extraField);
			}	
		}
		return listExtraField;
	}


	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<AppDataCollectionSummary.SummaryRow> listSummary = new Vector<AppDataCollectionSummary.SummaryRow>();

		try{
			// Val2 with the amount is added only on success; any exception is logged and leaves
			// the list empty.
			AppDataCollectionSummary.SummaryRowGenerator sm = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());

			if(NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190){
				sm.setVal1(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionDone));
				sm.setVal2(mFrmMdcApp.getString(R.string.msgPosPaymentEuro) + " " + this.sTotalAmount );
			}else{
				sm.setVal1(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionError));
			}

			// Compose the row
			sm.addRow();

			// Add rows to the list
			listSummary.add(sm.getSummaryRow());

		}catch(Exception e)	{
			Logger.e(e);
		}

		return listSummary;
	}




	/************************************************************************************************/
	/******************* TO DO A PAYMENT ************************************************************/
	/************************************************************************************************/
	private void makePayment(){
		// Blocks a second charge once the answer value is 190.
		if(NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190){
			mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentAlreadyDone), mFrmMdcApp.getString(R.string.ok));
			return;
		}

		// A new instance drops any earlier parsed result before the new attempt.
		this.smp = new SetefiMPos(mFrmMdcApp);
		try{
			// If checkApp fails, only a toast is shown and no activity starts.
			if(this.smp.checkApp()){				 
				//Recupero l'intent per la chiamata al POS
				Intent i = this.smp.getIntent(this.totalAmount);

				//Call the Activity result
				mFrmMdcApp.startActivityForResult(i, SetefiMPos.REQUEST_CODE_PAYMENT);
			}else{
				mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgPosPaymentSetefiAppNotFound));
			}

		}catch(Exception e){
			// Errors while building or starting the Intent are only logged; the user sees no
			// dialog.
			Logger.e(e);
		}
	}


}
