package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGenAcq;

import java.util.Vector;

/**
 * Script-side view of a question. The no-argument constructor leaves every list and value null.
 * The Question constructor always creates the lists, possibly empty.
 */
public class JSForm extends AJSModel {

	// Id of the Question
	public int idq						 								= 0;
	// Id of the Question-Definition
	public int idd						 								= 0;
	// Question description
	public String descr					 								= "";
	// Default value defined for the question
	public String defaultValue			 								= "";
	// Id of the Question-Section
	public int idri						 								= 0;
	// Question order
	public int orderPosition			 								= 0;
	// Indicates if it's compulsory
	public boolean isMandatory			 								= false;
  	// Question type
	public int type						 								= 0; 
	// Name of the lookup table related to the question
	public String lookupTableName		 				= "";
	// Name of the alternative lookup table
	public String lookupTableNameAlternative			= "";
	// Indicates if it's a read-only question
	public boolean isReadOnly 			 				= false; 
	// Indicates if we need to automatically go forward to the next question 
	public boolean isAutoNext 			 				= false; 
	// Indicates if going back is stopped on the current question
	public boolean isStopBack			 				= false; 
	// Indicates if going forward is stopped on the current question
	public boolean isStopNext			 				= false; 
	// The min value of the answer
	public double minValue				 				= 0; 
	// The max value of the answer
	public double maxValue				 				= 0; 
	// The minimum characters of the answer
	public int minChars					 				= 0;
	// The maximum characters of the answer
	public int maxChars					 				= 0;
	// The list of all the TabGenAcq definitions available for the question (if present)
	public Vector<JSTabGenAcq> listOfTabGenAcq		 	= null;
	// The list of all the items available for the question (if present)
	public Vector<JSItem> listOfItem					= null;
	// The current answer (if present)
	public JSFormValue value							 = null;
	// The current answer-ext (if present)
	public Vector<JSFormValueExt> listofvaluesext		 = null;
	// The current answer-extra (if any)
	public Vector<JSFormValueExtra> listofvaluesextra	 = null;
	// The current answer-extra-media (if any)
	public Vector<JSFormValueExtraMedia> listofvaluesextramedia	 = null;
	



	// Question flags CODES
	public static final int FORM_FLAG_KDC_MANDATORY								= 110;
	/**
	 * These codes must match the FORM_FLAGS object emitted by getScript. Changing one side alone
	 * makes scripts and Java disagree.
	 */
	public static final int FORM_FLAG_KDC_OPTIONAL								= 111;
	public static final int FORM_FLAG_USE_CAMERA_IF_KDC_UNAVAILABLE				= 112;
	public static final int FORM_FLAG_BARCODE_CAMERA_MANDATORY					= 120;
	public static final int FORM_FLAG_BARCODE_CAMERA_OPTIONAL					= 121;
	public static final int FORM_FLAG_BARCODE_CAMERA_FRONT						= 123;
	public static final int FORM_FLAG_BARCODE_INTERNAL_MANDATORY				= 130;
	public static final int FORM_FLAG_LOAD_EXTERNAL_URL							= 140;
	
	
	
	/**
	 * Constructor
	 */
	public JSForm() {
	}
	
	
	/**
	 * Copies a snapshot of the question; a null question throws. Edits made to this object are not
	 * written back to the question.
	 */
	public JSForm(Question question) {
	
		this.idq					= question.getIdq();
		this.idd					= question.getIdd();
		this.descr					= question.getDesc();
		this.defaultValue			= question.getValdef();
		this.idri					= question.getIdri();
		this.orderPosition			= question.getQorder();
		// Any positive required value counts as mandatory; zero or negative means optional.
		this.isMandatory			= question.getRequired() > 0 ? true : false;
		this.type					= question.getTipo();
		this.lookupTableName		= question.getLookupTableName();
		this.lookupTableNameAlternative		= question.getLookupAlternativeTableName();
		this.isReadOnly				= question.isReadOnly();
		this.isAutoNext				= question.isAutoNext();
		this.isStopBack				= question.isStopBack();
		this.isStopNext				= question.isStopNext();
		this.minValue				= question.getRangeMin();
		this.maxValue				= question.getRangeMax();
		this.minChars				= question.getMinChars();
		this.maxChars				= question.getMaxChars();

		// Set the list of available TabGenAcq
		this.listOfTabGenAcq = new Vector<JSTabGenAcq>();
		// A null source list leaves an empty vector, so scripts see an empty list rather than
		// null.
		if (question.getAvailableTabGenAcq() != null){
			for (TabGenAcq tabGenAcq : question.getAvailableTabGenAcq()){
				this.listOfTabGenAcq.add(new JSTabGenAcq(tabGenAcq));
			}
		}

		// Set the list of items
		this.listOfItem = new Vector<JSItem>();
		if (question.getAvailableAnswerItems() != null){
			for (AnswerItem answerItem : question.getAvailableAnswerItems()){
				this.listOfItem.add(new JSItem(answerItem));
			}
		}

		// Set the current question-answer
		if (question.getAnswer() != null){
			// Left null when there is no answer, so scripts must test value before reading
			// value.value.
			this.value = new JSFormValue(question.getAnswer());
		}

		// Set the current question-answer-ext
		this.listofvaluesext = new Vector<JSFormValueExt>();
		if (question.getListOfAnswersExt() != null){
			for (AnswerExt answerExt : question.getListOfAnswersExt()){
				this.listofvaluesext.add(new JSFormValueExt(answerExt));
			}
		}
			
		// Set the current question-answer-extra
		this.listofvaluesextra = new Vector<JSFormValueExtra>();
		if (question.getListOfExtraValueAnswersExtra() != null){
			for (AnswerExtra answerExtra : question.getListOfExtraValueAnswersExtra()){
				this.listofvaluesextra.add(new JSFormValueExtra(answerExtra));
			}
		}
		
		// Set the current question-answer-extra-media
		this.listofvaluesextramedia = new Vector<JSFormValueExtraMedia>();
		if (question.getListOfExtraValueAnswersExtraMedia() != null){
			for (AnswerExtraMedia answerExtraMedia : question.getListOfExtraValueAnswersExtraMedia()){
				this.listofvaluesextramedia.add(new JSFormValueExtraMedia(answerExtraMedia));
			}
		}

		
	}
	
	
	
	@Override
	public String getScript() {
		
		// Emits only constant tables, with no JSForm constructor. The values must match the codes
		// stored in the type field.
		StringBuffer sb = new StringBuffer();
		
		// The constants for types and flags
	
		sb.append("var FORM_TYPE = {\n");
		sb.append("      'TIPO_RISPOSTA_MULTIPLA' : 1,\n");
		sb.append("      'TIPO_RISPOSTA_SINGOLA' : 2,\n");
		sb.append("      'TIPO_RISPOSTA_TESTO' : 3,\n");
		sb.append("      'TIPO_RISPOSTA_INTERA' : 4,\n");
		sb.append("      'TIPO_RISPOSTA_DECIMALE' : 5,\n");
		sb.append("      'TIPO_RISPOSTA_TIME' : 6,\n");
		sb.append("      'TIPO_RISPOSTA_DATE' : 7,\n");
		sb.append("      'TIPO_RISPOSTA_DATE_TIME' : 8,\n");
		// Codes are neither contiguous nor sorted: MEMO is 30 and sits among the single-digit
		// types. Look codes up by name, not by position.
		sb.append("      'TIPO_RISPOSTA_MEMO' : 30,\n");
		sb.append("      'TIPO_RISPOSTA_GRIGLIA_TESTUALE' : 9,\n");
		sb.append("      'TIPO_RISPOSTA_GRIGLIA_INTERA' : 10,\n");
		sb.append("      'TIPO_RISPOSTA_GRIGLIA_DECIMALE' : 11,\n");
		sb.append("      'TIPO_RISPOSTA_PAYMENT' : 63,\n");
		sb.append("      'TIPO_RISPOSTA_HTML' : 19,\n");
		sb.append("      'TIPO_RISPOSTA_ACQUISIZIONE_TABGENACQ' : 20,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_RICERCA_SINGOLA' : 12,\n");
		// Type codes and flag codes overlap. 121 is both LOOKUP_RICERCA_MULTI and
		// FORM_FLAG_BARCODE_CAMERA_OPTIONAL, and 130 is both LOOKUP_ESPLOSA_MESSAGE and
		// FORM_FLAG_BARCODE_INTERNAL_MANDATORY. A bare number does not say which table it belongs
		// to.
		sb.append("      'TIPO_RISPOSTA_LOOKUP_RICERCA_MULTI' : 121,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_CHIUSA_MULTI' : 125,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_CHIUSA_SINGOLA' : 126,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_TESTUALE' : 127,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_INTERA' : 128,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_DECIMALE' : 129,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_MESSAGE' : 130,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_DATE' : 131,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_TIME' : 132,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_GRIGLIA_MEMO' : 133,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ESPLOSA_PAYMENT' : 134,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ACQUISIZIONE_TABGENACQ' : 16,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_ACQUISIZIONE_TABGENACQ_FRM' : 161,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_CALENDARIO_SINGOLA' : 18,\n");
		sb.append("      'TIPO_RISPOSTA_LOOKUP_HTML' : 190,\n");
		sb.append("      'TIPO_RISPOSTA_SIGN' : 13,\n");
		sb.append("      'TIPO_RISPOSTA_FREEDRAW' : 14,\n");
		sb.append("      'TIPO_RISPOSTA_FOTO' : 15,\n");
		sb.append("      'TIPO_RISPOSTA_FILE_UPLOAD' : 17,\n");
		sb.append("      'TIPO_RISPOSTA_SUMMARY' : 48,\n");
		sb.append("      'TIPO_RISPOSTA_MESSAGGIO' : 49,\n");
		// The last entry has no trailing comma. Keep it that way when appending so the object
		// literal stays valid in older engines.
		sb.append("      'TIPO_RISPOSTA_FUNZIONE' : 50\n");
		sb.append("};\n\n");
		
		// This duplicates the Java FORM_FLAG constants above.
		sb.append("var FORM_FLAGS = {\n");
		sb.append("      'FORM_FLAG_KDC_MANDATORY' : 110,\n");
		sb.append("      'FORM_FLAG_KDC_OPTIONAL' : 111,\n");
		sb.append("      'FORM_FLAG_USE_CAMERA_IF_KDC_UNAVAILABLE' : 112,\n");
		sb.append("      'FORM_FLAG_BARCODE_CAMERA_MANDATORY' : 120,\n");
		sb.append("      'FORM_FLAG_BARCODE_CAMERA_OPTIONAL' : 121,\n");
		sb.append("      'FORM_FLAG_BARCODE_CAMERA_FRONT' : 123,\n");
		sb.append("      'FORM_FLAG_BARCODE_INTERNAL_MANDATORY' : 130,\n");
		sb.append("      'FORM_FLAG_LOAD_EXTERNAL_URL' : 140\n");
		sb.append("};\n\n");

		return sb.toString();
				
	}
	
}
