package com.belsaro.mdc.android.gui.panel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.mdc.android.advancedfeatures.payment.SetefiMPos;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.OnLookupButtonListener;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Payment question tied to a lookup record. It shows the first matching record of the lookup table
 * with its amount and starts a POS payment through SetefiMPos. An answer value of 190 means the
 * payment succeeded.
 */
public class PanelQuestionAnswerLookupPayment extends PanelQuestion implements View.OnClickListener{
	private double totalAmount = 0;
	private String sTotalAmount = "";

	private TabGenDef mTgDef = null;
	private TabGen mTg = null;

	private SetefiMPos smp;

	private LinearLayout listLayoutResult;			//Layout dove posizionare i risultati della ricerca
	private TextView txtItemValue;
	private ImageButton btnPayment;


	public PanelQuestionAnswerLookupPayment(FrmMdcApp mdcActivity, LayoutInflater layoutInflater, Question question) {
		super(mdcActivity, layoutInflater, question);
		// Created here so the answer and summary methods can read a result code before any payment
		// has been attempted.
		this.smp = new SetefiMPos(mdcActivity);
	}

	@Override
	public PanelQuestionComponent onAddComponents() {
		//Add layout to question
		LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.panel_question_lookup_payment, null);
		this.listLayoutResult = (LinearLayout) layout.findViewById(R.id.listLayoutResult);
		this.listLayoutResult.setVisibility(View.VISIBLE);

		//Attributi di configurazione della lookup come la tabella di ricerca e i parametri
		String lookupTable = mCurrentQuestion.getLookupTableName();
		String lookupAlternativeTable = mCurrentQuestion.getLookupAlternativeTableName();
		String refValue = AppDataCollection.getInstance().getReferenceValueOfLookup(mCurrentQuestion);
		int sKey = mCurrentQuestion.getLookupSearchFieldIndex();
		int ordIndex = mCurrentQuestion.getLookupOrderFieldIndex();
		DAOTabGen.SearchOrderType ordType = mCurrentQuestion.getLookupOrderType() == Question.LookupOrderType.ASC? DAOTabGen.SearchOrderType.ASC : DAOTabGen.SearchOrderType.DESC;

		//Set TabGenDef object
		this.mTgDef = null;											//Current Table Info
		this.mTg = null;

		try{
			this.mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupTable);
			Vector<TabGen> lookupValues = null;

			if(refValue.length() > 0){
				// Each search returns at most 300 records. A non-empty reference value narrows the
				// search by that value.
				lookupValues = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTable, refValue, sKey, "", ordIndex, ordType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			}else{
				lookupValues = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupTable, sKey, "", ordIndex, ordType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
			}

			//Se non hanno trovato nulla nella tabella principale, cerco nella ricerca alternativa (se definita)
			if(lookupValues.size() == 0 && lookupAlternativeTable.length() > 0 ){

				if(refValue.length() > 0){
					lookupValues = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTable, refValue, sKey, "", ordIndex, ordType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}
				if(refValue.length() == 0 || lookupValues.size() == 0){		//La seconda condizione vale quando il refValue é stato specificato ma non ha restituito record (riprovo senza)
					lookupValues = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(lookupAlternativeTable, sKey, "", ordIndex, ordType, 300, TabGenSegment.RecType.LIST, mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd());
				}

				// The alternative table's definition replaces mTgDef only when the alternative
				// table produced records. Otherwise the main table's definition stays, even with
				// an empty list.
				if(lookupValues.size() > 0){
					this.mTgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(lookupAlternativeTable);
				}
			}

			Vector<String> alreadyAnswer = new Vector<String>(lookupValues.size()); 
			
			//Se non ho settato un nuovo reference value, pre-carico le lookup precedenti selezionate
			if(mCurrentQuestion.getLastRefereceValueUsed() == null || 
					refValue.equalsIgnoreCase(mCurrentQuestion.getLastRefereceValueUsed())) {		 
				// Earlier answers are preloaded only when no reference value was used before or
				// the reference value is unchanged (ignoring case).
				if(mCurrentQuestion.getAnswer() != null) {
					if(mCurrentQuestion.getAnswer() != null) {
						String val = mCurrentQuestion.getAnswer().getVal();
						// Tokenize answer value
						StringTokenizerUtils tokenizer = new StringTokenizerUtils(val, "|");
						while(tokenizer.hasMoreElements()){
							String token = tokenizer.nextString();
							alreadyAnswer.addElement(token);
						} 
					} 
				}
			}

			//Gestione del parametro notAcceptMultiAnswerAtSameRecord. Controllo che il TabGen sia già stato selezionato e in caso lo tolgo dall'elenco
			if(this.mTgDef != null && this.mTgDef.isNotAcceptMultiAnswerAtSameRecord()){

				//Seleziono le chiavi dei TabGen inseriti come risposta alla domanda attuale
				Vector<String> alreadyAnswerTabGenKey = AppDataCollection.getInstance().getTabgenKeyInAnswerOfQuestion(mCurrentQuestion);

				// Removal goes through the iterator. Removing from the Vector directly inside this
				// loop would throw ConcurrentModificationException.
				Iterator<TabGen> itTg = lookupValues.listIterator();
				while (itTg.hasNext()) {
					TabGen tg = itTg.next();
					if(alreadyAnswerTabGenKey.contains(tg.getKey())){
						itTg.remove();
					}
				}
			}


			// dim counts only the records left after filtering, so a record whose key is already
			// in this question's answers is never offered.
			int dim = lookupValues.size();

			if(dim > 1){
				mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgPosPaymentLookupOnlyFirstRecord));
			}
			if(dim > 0 ){
				// Only the first record is used. With no record, mTg stays null and neither the
				// row nor the pay button is created.
				this.mTg = lookupValues.get(0);				
				
				// --- O N E   R E C  ---
				addOneRecordList(this.listLayoutResult);
			}

		}catch(Exception e){
			Logger.e(e);
		}

		return new PanelQuestionComponent(layout, false, false);
	}


	@Override
	public void onClick(View v) {
	}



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
			//Parse result extras
			if (data == null) {
				mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionAborted), mFrmMdcApp.getString(R.string.ok));
				return false;
			}
			Bundle extras = data.getExtras();
			// mTg is non-null here, because the pay button that starts request 31243 exists only
			// when a record was shown. Returns true only for a successful payment.
			this.smp.parseActivityResul(extras);          

			String val01 = this.mTg.getVal01();
			String html = this.smp.getPaymentResultCode() == 190 ? 
					val01 + "<br/>" + mFrmMdcApp.getString(R.string.msgPosPaymentDone) + " " + this.sTotalAmount :
						val01 + "<br/>" + mFrmMdcApp.getString(R.string.msgPosPaymentToDo) + " " + this.sTotalAmount;
			this.txtItemValue.setText(Html.fromHtml(html));
			
			if(this.smp.getPaymentResultCode() != 190){
				//Failed payment
				mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentTransactionAborted), mFrmMdcApp.getString(R.string.ok));
				
			}else{
				return true;
			}
		}
		return false;
	}

	
	//Il risultato da riscrivere nel dataset sarà 190 (pagamento riuscito) se si è pagato, altrimenti torna la risposta precedentemente memorizzata
	@Override
	public String getCurrentAnswerValue() {
		// Unless the current SetefiMPos reports 190, the stored answer is returned. A payment
		// saved earlier as "190" therefore still counts as done when the panel is rebuilt.
		String sAnswerVal = mCurrentQuestion.getAnswer() != null ? mCurrentQuestion.getAnswer().getVal() : "";
		if(smp.getPaymentResultCode() == 190){
			return String.valueOf(smp.getPaymentResultCode());
		}else{
			return sAnswerVal;
		}
	}


	//I campi extra restituiti dal POS, se esistono, li scrivo in appData
	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String valueToSave) {
		// Each POS extra becomes one AnswerExt, numbered 1..n by countLine. Hashtable enumeration
		// order is unspecified, so a number is not tied to a particular key. Nothing is written
		// without a lookup record.
		int countLine = 0;
		Vector<AnswerExt> listExtraField = new Vector<AnswerExt>();
		Hashtable<String, String> extra = this.smp.getPaymentResultExtrasList();
		if(this.mTg != null){
			if(extra != null){
				Enumeration<String> en = extra.keys();
				while(en.hasMoreElements()){
					String key = en.nextElement();
					String value = extra.get(key);
					countLine ++;
					//La chiave viene gestita come se fosse in "lookupVal"
					AnswerExt extraField = new AnswerExt(mCurrentQuestion.getIdq(), mCurrentQuestion.getIdd(), 0, countLine
							, "|" + this.mTg.getTabName() + "|-|" + this.mTg.getKey() + "|", key, value
							,"","","","","","","","",this.mTg
							);  
					listExtraField.addElement(extraField);
				}	
			}
		}
		return listExtraField;
	}


	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
		Vector<AppDataCollectionSummary.SummaryRow> listSummary = new Vector<AppDataCollectionSummary.SummaryRow>();

		if(mTg != null){
			AppDataCollectionSummary.SummaryRowGenerator sm = AppDataCollectionSummary.getSummaryRowGenerator(mCurrentQuestion, mCurrentQuestion.isHeaderOmittedInSummary());

			//Set val1 and val2
			if(mTgDef != null){
				sm.setValTable(mTgDef, mTg);
			}

			// The amount line is added only for a successful payment.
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
		}

		return listSummary;
	}



	/************************************************************************************************/
	/******************* TO DO A PAYMENT ************************************************************/
	/************************************************************************************************/
	private void addOneRecordList(LinearLayout listLayout){
		try{
			boolean hasAnswer = mCurrentQuestion.getAnswer() != null;
			Vector<String> answerValues = new Vector<String>();
			if(hasAnswer){
				String val = AppDataCollection.replaceLookupSeparatorWithUtilSeparator(mCurrentQuestion.getAnswer().getVal());
				StringTokenizerUtils tokenizer = new StringTokenizerUtils(val, "|");
				while(tokenizer.hasMoreElements()){
					answerValues.addElement(AppDataCollection.replaceUtilSeparatorWithLookupSeparator(tokenizer.nextString()));
				}
			}

			//=== LAYOUT ROW 
			LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.row_question_payment, null);

			//=== COSTO TOTALE RICHIESTA e pulsante per il pagamento
			this.btnPayment = (ImageButton) row.findViewById(R.id.btnPayment); 
			
			
			this.btnPayment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// totalAmount comes from the record's getAmount() and only gates the button.
					// The amount sent to the POS is read separately in makePayment.
					if(totalAmount > 0){
						makePayment();
					}else{
						mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentMustBeGreaterThenZero), mFrmMdcApp.getString(R.string.ok));
					}
				}
			});
					
			
			//=== TOTALE DA PAGARE 
			//In questo caso il totale a pagare è sempre quello del record presente in tab
			this.totalAmount = mTg.getAmount();			
			// Two fixed decimals, no grouping, and the default locale's decimal separator. 5 gives
			// "5.00" (or "5,00"), and 1234.5 gives "1234.50".
			DecimalFormat df = new DecimalFormat("##0.00");
			this.sTotalAmount = df.format(this.totalAmount);
			
			String val01 = mTg.getVal01();
			String html = NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190 ? 
					val01 + "<br/>" + mFrmMdcApp.getString(R.string.msgPosPaymentDone) + " " + this.sTotalAmount :
						val01 + "<br/>" + mFrmMdcApp.getString(R.string.msgPosPaymentToDo) + " " + this.sTotalAmount;

			
			this.txtItemValue = (TextView) row.findViewById(R.id.itemValue);
			this.txtItemValue.setText(Html.fromHtml(html));
			

			//=== Preparo la riga per la selezione del TabGen 
			setLookupRow(row, mTgDef, mTg, new OnLookupButtonListener() {
				@Override
				public void onButtonClicked(TabGenDef tabGenDef, TabGen tabGen, int position) {

				}
			});

			//Aggiungo il layout
			listLayout.addView(row);

		}catch(Exception e){
			Logger.e(e);
		}
	}


	private void makePayment(){
		// Refuses a second charge once the answer value is already 190.
		if(NumberUtils.convertStringToInteger(getCurrentAnswerValue(), 0) == 190){
			mFrmMdcApp.showDialog(mFrmMdcApp.getString(R.string.msgPosPaymentAlreadyDone), mFrmMdcApp.getString(R.string.ok));
			return;
		}

		// A new instance drops the result code and extras of any earlier attempt before the new
		// transaction starts.
		this.smp = new SetefiMPos(mFrmMdcApp);
		try{
			if(this.smp.checkApp()){				 
				//Def di quanto si vuole pagare (gli altri parametri extra se necessario vanno aggiunti...)
				double amount = 0;
				// The amount is set by the last of fields 1..20 for which containsHiperlink(i, 6)
				// holds. If no field matches, 0 is sent to the POS.
				for(int i=1; i<=20; i++){
					if(mTg.containsHiperlink(i, 6)){
						String value = mTg.getVal(i);
						amount = NumberUtils.convertStringToDouble(value);
					}					
				}

				//Recupero l'intent per la chiamata al POS
				Intent i = this.smp.getIntent(amount);
				//Call the Activity result
				mFrmMdcApp.startActivityForResult(i, SetefiMPos.REQUEST_CODE_PAYMENT);
			}else{
				mFrmMdcApp.showToast(mFrmMdcApp.getString(R.string.msgPosPaymentSetefiAppNotFound));
			}

		}catch(Exception e){
			Logger.e(e);
		}
	}

}
