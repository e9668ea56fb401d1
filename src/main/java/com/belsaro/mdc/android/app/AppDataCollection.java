/*
 * Holds the single in-memory interview session: a questionnaire loaded from the database, its
 * questions split into a sorted navigation list and a side list of single-form questions, and the
 * indexes that track which question is on screen. startNewDataCollection or
 * startDraftDataCollection fills that state, nextQuestion and prevQuestion move through it while
 * evaluating the branching conditions of macro questions, and storeDataCollection writes answers,
 * extension rows, extra values and attached files to the database before closing the session. The
 * same state can be saved to a private file and restored, either as a registered draft or as a
 * one-shot snapshot, through a paired writeObject/readObject that must keep the same field order.
 * A shared lock guards the lifecycle operations, and an optional timer reports an interview
 * timeout to the registered listener.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.pdf.PdfUtil;
import com.belsaro.mdc.android.dao.AExtDAOAnswersExt;
import com.belsaro.mdc.android.dao.AExtDAOQuestionnairesDrafts;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.model.FileToSend;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.persistence.QuestionnairePersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * Lazily created singleton that holds all the state of the current session. getInstance creates
 * it, and readObject points the singleton reference at the object it restores.
 */
public class AppDataCollection implements AppParams.ParamsKeys, Serializable{

	private static final long serialVersionUID = 1715573310875973767L;

	/**
	 * Private file in the app's files dir used by serialize and deserialize. deserialize deletes
	 * it after each attempt, so a snapshot is restored at most once.
	 */
	private static final String SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME = "currentdatacollection.osd";
	
	/**
	 * getDataCollectionStatus reports one of these two values. A successful start sets IN_PROGRESS
	 * and a restore brings back the stored value; store, draft and reset each set CLOSED.
	 */
	private static final int STATUS_DATACOLLECTION_IN_PROGRESS = 1; 
	private static final int STATUS_DATACOLLECTION_CLOSED 	   = 2; 
		
	/**
	 * Stored in place of the answer value once a question's extension rows are written.
	 * getTabgenKeyInAnswerOfQuestion treats an answer with this value as the sign to read keys
	 * from those rows.
	 */
	private static final String ANSWER_VALUE_FOR_ANSWERS_EXT = "[[#ext#]]";
	public static final int IDDR_DRAFT_FOR_APP_BAR = -9999; //Usato per gestire uno unico draft da cui completare 

	/**
	 * Lookup keys join key and field value with "||". Conditions split multi-value answers on a
	 * single "|", so the replace helpers at the end turn "||" into "<<>>" before splitting and
	 * back afterwards.
	 */
	public static final String LOOKUP_APP_SEPARATOR = "<<>>";
	public static final String LOOKUP_KEY_FIELD_VALUE_SEPARATOR = "||";
	public static final String LOOKUP_RECORD_SEPARATOR   = "/^0^/";
	public final static String LOOKUP_RECORD_KEY_START   = "/^TGK=";
	public final static String LOOKUP_RECORD_KEY_END     = "TGK^/";
	/**
	 * Lower-cased and matched as a prefix of condizionep2 in CONTAINS. When it is present, the
	 * rest of condizionep2 is the searched value, and each answer token is compared whole,
	 * together with its "||" part.
	 */
	private static final String PREFIX_LOOKUP_FIND_EQUAL_VALUE = "EQUALS_";


	
	/**
	 * Action names read from azione or azioneelse of a macro question. doAction maps each name to
	 * a NextActionCode, and an unknown or empty name leaves the default OK.
	 */
	private static final String AZIONE_ENDQOK 		= "ENDQOK";		// Termina il questionario con esito OK
	private static final String AZIONE_ENDQNOOK 	= "ENDQNOOK"; 	// Termina il questionario con esito NO OK
	private static final String AZIONE_MSGBLOCK 	= "MSGBLOCK"; 	// Visualizza un msg e blocca la persona nella domanda
	private static final String AZIONE_MSGINFO   	= "MSGINFO"; 	// Visualizza un msg e va alla prossima domanda
	private static final String AZIONE_GOTO 		= "GOTO"; 		// Va alla domanda indicata (IDD)

	/**
	 * Condition names read from condizione of a macro question. nextQuestion evaluates each one
	 * against paramValue, the value chosen through condizioneval.
	 */
	private static final String CONDIZIONE_IFEQUAL    		= "IFEQUAL"; 
	private static final String CONDIZIONE_IFNOTEQUAL 		= "IFNOTEQUAL";
	private static final String CONDIZIONE_GREATER    		= "GREATER";
	private static final String CONDIZIONE_LESS       		= "LESS";
	private static final String CONDIZIONE_BETWEEN    		= "BETWEEN";
	private static final String CONDIZIONE_CONTAINS   		= "CONTAINS";
	private static final String CONDIZIONE_EXISTINTABLE    	= "EXISTINTABLE";
	private static final String CONDIZIONE_ALWAYS            = "ALWAYS";	
	
	/**
	 * Marker in a question description that is followed by an IDD. getCompleteQuestion replaces it
	 * with the current answer of that question.
	 */
	private static final String REPLACE_VALUE_IN_DESCR_MARKER = "$VALOF_";

	/**
	 * Shared FST configuration used by both writeObject and readObject.
	 */
	private static FSTConfiguration conf = FSTConfiguration.createAndroidDefaultConfiguration();

	
	private static AppDataCollection me;
	
	/**
	 * Monitor for the lifecycle operations: start, store, draft, serialize, deserialize, abort and
	 * delete drafts. Navigation and getters do not take it. Java monitors are reentrant, which
	 * lets startDraftDataCollection call startNewDataCollection while it holds the lock.
	 */
	private static final Object _lock = new Object();
	
	/**
	 * The questionnaire carries the idgr of this session and its start time in lastAccessTime.
	 * Both are set in startNewDataCollection.
	 */
	private AExtQuestionnaire mCurrentQuestionnaire = null;
	/**
	 * Question being evaluated by nextQuestion; it can be a macro question. nextQuestion moves
	 * mCurrentQuestionView only onto questions that are not macro type 10011, and
	 * getCurrentQuestion shows that view.
	 */
	private Question 		  mCurrentQuestion = null;

	private Question          mCurrentSingleFormQuestion = null; //domanda di tipo SINGLEFORM visualizzata, non inclusa nella navigazione
	private Question 		  mCurrentQuestionView = null;

	/**
	 * Holds only the questions that are not single-form. The indexes in mHsStepIdx,
	 * mIdxCurrentQuestion, mIdxCurrentQuestionView and mIdxLastQuestion are all positions in this
	 * vector.
	 */
	private Vector<Question>  mListOfSortedQuestions = null;	//lista ordinata delle domande del questionario
	/**
	 * Not navigated by nextQuestion. getRawQuestion and getAnswerValueOfQuestion search it only
	 * after the sorted list.
	 */
	private Vector<Question>  mListOfSingleQuestions = null;    //lista delle domande di tipo singleform
	
	private Hashtable<Integer, Question>  mHsIddQuestions = null; 	// questa struttura  mantiene tutte le domande del questionario, la chiave è l'IDD
	private Hashtable<Integer, Integer>   mHsQuestionsIDs = null;	// indice interno (incrementale) -> IDD della domanda
	/**
	 * Steps count forward moves, and each step maps to the index of the question shown at that
	 * step. prevQuestion walks back over the steps without removing later entries, and the next
	 * forward move overwrites them by key. Example: if indexes 0, 2 and 5 are shown, the table is
	 * {0:0, 1:2, 2:5}.
	 */
	private Hashtable<Integer, Integer>   mHsStepIdx = null;		// step -> indice delle domande mostrate all'utente in sequenza
	
	/**
	 * Lowest step prevQuestion may return to. After a leading macro it is raised so the user
	 * cannot step back onto the macro.
	 */
	private int mIdxFirstStep = 0;
	private int mIdxCurrentStep = 0;
	private int mIdxCurrentQuestion = 0;
	private int mIdxCurrentQuestionView = 0;
	/**
	 * Index of the last sorted question, that is the size minus one. It is -1 when the
	 * questionnaire has no navigable question.
	 */
	private int mIdxLastQuestion = 0;
	private int mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;
	private boolean mCreatedFromDraft = false;	//indica se la datacollection è stata creata da un draft
	private boolean mAppBarEnable = false;		//indica se abilitare o no la gestione di un unico draft attraverso la app bar 
	/**
	 * Text of the last MSGBLOCK or MSGINFO action, which the UI reads through getMessageBoxText.
	 */
	private String  mMessageBoxText = "";
	/**
	 * Cleared by every reset. A listener must therefore be set again after starting or restoring a
	 * session, or the timeout is not delivered.
	 */
	private AppDataCollectionListener 	mAppDataCollectionListener = null;
	/**
	 * At most one timer runs at a time, because startTimeoutTimer cancels the previous one first.
	 */
	private Timer 				mTimerTimeOut = null;	


	/**
	 * Result of doAction: whether nextQuestion may advance, the code to report, and the action
	 * parameter. The parameter is the target IDD for GOTO and the message text for MSGBLOCK and
	 * MSGINFO.
	 */
	private static class DoAction{
		private boolean mNext;
		private NextAction.NextActionCode mNextActionCode;
		private String mP1;
		
		DoAction(boolean n, NextAction.NextActionCode a, String p1){
			mNext = n;
			mNextActionCode = a;
			mP1 = p1;
		}

		public boolean getNext(){	
			return mNext;
		}

		public NextAction.NextActionCode getNextActionCode(){	
			return mNextActionCode;
		}

		public String getP1(){	
			return mP1;
		}

		@Override
		public String toString() {
			return "DoAction [next=" + mNext + ", nextActionCode=" + mNextActionCode + ", p1=" + mP1 + "]";
		}
	}
	
	//Classe che comtiene il valore di ritorno della nextQuestion
	public static class NextAction {

		/**
		 * GOTO and MSG_INFO still let navigation advance. END_QUESTIONNAIRE_OK,
		 * END_QUESTIONNAIRE_NO_OK and MSG_BLOCK keep the screen on the same question.
		 */
		public enum NextActionCode{
		    OK,
			MSG_BLOCK,
			MSG_INFO,
			END_QUESTIONNAIRE_OK,
			END_QUESTIONNAIRE_NO_OK,
			ANSWER_ALREADY_EXIST,
			GOTO					//Se deve andare in una domanda diversa dalla successiva
		}
		/**
		 * nextQuestion fills only the code and passes -1 and null for the two parameters.
		 */
		private NextActionCode mNextActionCode;
		private int       
			mReturnParam1;
		private String    
			mReturnParam2;	
		
		NextAction(NextActionCode a, int i, String s){
			mNextActionCode = a;
			mReturnParam1   = i;
			mReturnParam2   = s;
		}
		
		public NextActionCode getNextActionCode(){	
			return mNextActionCode;
		}
		
		public int getReturnParam1(){	
			return mReturnParam1;
		}
		
		public String getReturnParam2(){	
			return mReturnParam2;
		}

	}

	/**
	 * Runs on the Timer's own thread rather than the UI thread. It cancels the timer before
	 * notifying the listener, and does nothing when no listener is set.
	 */
	private class TmrTimeOutTask extends TimerTask {

		@Override
		public void run() {
			if(mAppDataCollectionListener!=null){
				cancelTimeoutTimer();
				mAppDataCollectionListener.onDataCollectionTimeout();
			}
		}
	}
	
	/**
	 * Call this after startNewDataCollection, startDraftDataCollection or deserialize, because
	 * each of them resets the listener to null.
	 */
	public void setDataCollectionListener(AppDataCollectionListener dataCollectionListener){
		mAppDataCollectionListener = dataCollectionListener;
	}
	
	private AppDataCollection(){
		resetDataCollection();
	}
	
	/**
	 * Creates the instance on the first call. The constructor resets the state, which also reads
	 * the app-bar flag from AppParams.
	 */
	public static AppDataCollection getInstance() {
		if (me == null) {
			me = new AppDataCollection();
		}
		return me;
	}

	
	/**
	 * Azzera la datacollection
	 */
	private void resetDataCollection() {
		// The app-bar setting is read again on every reset, so a change in AppParams takes effect
		// at the next session.
		mAppBarEnable                 = AppParams.getInstance().getBooleanValue("guicustomenableappbar");
		mCurrentQuestionnaire 		  = null;
		mCurrentQuestion 	  		  = null;
		mCurrentSingleFormQuestion    = null;
		mCurrentQuestionView  		  = null;
		mListOfSortedQuestions 		  = new Vector<Question>();
		mListOfSingleQuestions        = new Vector<Question>();
		
		mHsIddQuestions       		  = new Hashtable<Integer, Question>();
		mHsQuestionsIDs				  = new Hashtable<Integer, Integer>();
		mHsStepIdx         			  = new Hashtable<Integer, Integer>();
		
		mIdxFirstStep 				  = 0;
		mIdxCurrentStep 			  = 0;
		mIdxCurrentQuestion 		  = 0;
		mIdxCurrentQuestionView       = 0;
		mIdxLastQuestion 			  = 0;
		mDataCollectionStatus 		  = STATUS_DATACOLLECTION_CLOSED;
		mMessageBoxText               = "";
		mAppDataCollectionListener	  = null;
		// Stops any pending timeout, so a timer from the old session cannot fire into the new one.
		cancelTimeoutTimer();
		Logger.d("AppDataCollection.resetDataCollection");
	}

	
	/**
	 * Restores the state written by writeObject. Objects are read back by position, so their order
	 * and types must match writeObject exactly, and a new field has to be added at the same place
	 * in both methods. The single-form overlay and the listener are not in the stream and stay as
	 * resetDataCollection leaves them.
	 */
	private void readObject(FileInputStream fin) throws Exception{
		long start = System.currentTimeMillis();
		Logger.d("AppDataCollection.readObject" + " start");
		
		// Clears everything first. If the stream fails partway, the fields read so far are kept
		// and the rest keep their reset defaults.
		resetDataCollection();
		
        FSTObjectInput in = conf.getObjectInput(fin);
        mCurrentQuestionnaire 	    = (AExtQuestionnaire)in.readObject();
		mCurrentQuestion 	   	    = (Question)	in.readObject();
		mCurrentQuestionView 	    = (Question)	in.readObject();
		mListOfSortedQuestions  	= (Vector)	    in.readObject();
		mHsIddQuestions             = (Hashtable)	in.readObject();
		mHsQuestionsIDs             = (Hashtable)	in.readObject();
		mHsStepIdx                  = (Hashtable)	in.readObject();
		// writeObject wrote the int indexes boxed, so they come back as Integer and are unboxed
		// here.
		mIdxCurrentStep 			= (Integer)		in.readObject();
		mIdxCurrentQuestion			= (Integer)		in.readObject();
		mIdxCurrentQuestionView     = (Integer)		in.readObject();
		mIdxLastQuestion 			= (Integer)		in.readObject();
		mDataCollectionStatus 		= (Integer)		in.readObject();
		mMessageBoxText 	   	    = (String)		in.readObject();
		mIdxFirstStep 				= (Integer)		in.readObject();
		// The single-form list is the last object in the stream. If reading it fails, the session
		// continues with no single-form questions.
		try{
			mListOfSingleQuestions      = (Vector)		in.readObject();
		}catch(Exception ex){
			mListOfSingleQuestions      = new Vector<Question>();
		}
	    in.close();
	    
		//Fa partire il timout se schedulato
		int timeout = AppParams.getInstance().getIntValue("interviewtimeout") * 1000;
		// interviewtimeout is in seconds and is multiplied by 1000 above, so 300 gives a 300000 ms
		// timer. A value of 0 or less schedules nothing, and each restore starts the countdown
		// afresh.
		if(timeout > 0){
			startTimeoutTimer(timeout);
		}
		me = this;
		long end = System.currentTimeMillis();
		Logger.d("AppDataCollection.readObject end, timeSpent: " + (end-start));
	}
	
	/**
	 * Writes the session as a fixed sequence of objects that readObject reads back in the same
	 * order. mCurrentSingleFormQuestion, mCreatedFromDraft, mAppBarEnable and the listener are not
	 * written.
	 */
	private void writeObject(FileOutputStream fout) throws Exception{
		long start = System.currentTimeMillis();
		Logger.d("AppDataCollection.writeObject" + " start");
        FSTObjectOutput out = conf.getObjectOutput(fout);
		out.writeObject(mCurrentQuestionnaire);
		out.writeObject(mCurrentQuestion);
		out.writeObject(mCurrentQuestionView);
		out.writeObject(mListOfSortedQuestions);
		out.writeObject(mHsIddQuestions);
		out.writeObject(mHsQuestionsIDs);
		out.writeObject(mHsStepIdx);
		out.writeObject(mIdxCurrentStep);
		out.writeObject(mIdxCurrentQuestion);
		out.writeObject(mIdxCurrentQuestionView);
		out.writeObject(mIdxLastQuestion);
		out.writeObject(mDataCollectionStatus);
		out.writeObject(mMessageBoxText);
		out.writeObject(mIdxFirstStep);
		out.writeObject(mListOfSingleQuestions); 
		
		out.flush();
		out.close();
		long end = System.currentTimeMillis();
		Logger.d("AppDataCollection.writeObject end, timeSpent: " + (end-start));

	}

	
	/**
	 * Snapshots the session to the private file and overwrites any earlier snapshot. Errors are
	 * logged and swallowed, so the caller gets no sign of failure.
	 */
	public void serialize(){
		synchronized (_lock) {

			Logger.d("Serialize datacollection...");
			FileOutputStream fout = null;
			try {
				fout = App.getInstance().openFileOutput(SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME, Context.MODE_PRIVATE);
				writeObject(fout);
			} catch (Exception e) {
				Logger.d( "Serialize datacollection error: " + e.getMessage());
				Logger.e(e);
			} finally {
				try{
					if (fout != null){
						fout.close();
					}
				} catch (Exception e){
				}
			}
		}
	}

	
	/**
	 * Deserializza l'oggetto
	 */
	public void deserialize() {
		// Restores the snapshot written by serialize, and deletes the file afterwards whether or
		// not the read worked. A missing file only logs an error and leaves the state untouched. A
		// read that fails partway has already reset the session.
		synchronized (_lock) {

			Logger.d("Deserialize datacollection...");

			FileInputStream fin = null;
			try {
				fin = App.getInstance().openFileInput(SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME);
				readObject(fin);
			} catch (Exception e) {
				Logger.d("Deserialize datacollection error: " + e.getMessage());
				Logger.e(e);
			} finally {
				try {
					if (fin != null){
						fin.close();
					}
				} catch (Exception e) {
				}
			}
			// Cancella il file di snapshot
			App.getInstance().deleteFile(SERIALIZE_CURRENT_DATA_COLLECTION_FILENAME);
		}
	}

	
   /**
	* Esegue l'azione quando si rispetta la condizione o il suo contrario		
	*/
	private DoAction doAction(boolean doElse){

		// doElse selects the else branch (azioneelse and azioneelsep1), which is used when the
		// condition is false. The action name is first mapped to a local code and then to a
		// DoAction. GOTO and MSGINFO allow advancing, while ENDQOK, ENDQNOOK and MSGBLOCK stop it.
		// Example: azioneelse MSGBLOCK with p1 "Age required" returns next=false and MSG_BLOCK,
		// and stores the text for getMessageBoxText.
		String tmpAzione = "";
		String tmpAzionep1 = "";

		if(doElse){
			tmpAzione = mCurrentQuestion.getAzioneelse();
			tmpAzionep1 = mCurrentQuestion.getAzioneelsep1();
		}else{
			tmpAzione = mCurrentQuestion.getAzione();
			tmpAzionep1 = mCurrentQuestion.getAzionep1();
		}

		//Default action
		DoAction oDoAction = new DoAction(true, NextAction.NextActionCode.OK ,  tmpAzionep1);
		
		int actionCode = -1;
		// A switch on a String throws NullPointerException for null, so the question must provide
		// non-null action strings.
		switch (tmpAzione) {
			case AZIONE_ENDQOK : actionCode = 1; break;
			case AZIONE_ENDQNOOK : actionCode = 2; break;
			case AZIONE_MSGBLOCK : actionCode = 3; break;
			case AZIONE_MSGINFO : actionCode = 4; break;
			case AZIONE_GOTO : actionCode = 0; break;
			default: break;
		}
		
		switch (actionCode){
			case 0:{
				oDoAction = new DoAction(true, NextAction.NextActionCode.GOTO ,  tmpAzionep1);
			}break;
			case 1:{
				oDoAction = new DoAction(false, NextAction.NextActionCode.END_QUESTIONNAIRE_OK ,  tmpAzionep1);
			}break;
			case 2:{
				oDoAction = new DoAction(false, NextAction.NextActionCode.END_QUESTIONNAIRE_NO_OK ,  tmpAzionep1);		}break;
			case 3:{
				oDoAction = new DoAction(false, NextAction.NextActionCode.MSG_BLOCK ,  tmpAzionep1);
				// Only the two message actions update mMessageBoxText; every other action leaves
				// the previous text in place.
				mMessageBoxText = tmpAzionep1;
			}break;
			case 4:{
				oDoAction = new DoAction(true, NextAction.NextActionCode.MSG_INFO ,  tmpAzionep1);
				mMessageBoxText = tmpAzionep1;
			}break;
		}
		
		return oDoAction;
	}
	
	/**
	 * Does nothing when no timer is pending.
	 */
	private void cancelTimeoutTimer(){
		if(mTimerTimeOut!=null){
			mTimerTimeOut.cancel();
			mTimerTimeOut = null;
		}
	}
	
	/**
	 * Replaces any pending timer with a new one-shot Timer that runs TmrTimeOutTask after timeout
	 * milliseconds.
	 */
	private void startTimeoutTimer(int timeout){
		cancelTimeoutTimer();
		mTimerTimeOut = new Timer();
		mTimerTimeOut.schedule(new TmrTimeOutTask(), timeout);
	}
	
	
	/**
	 * Genera il pdf di sommario dell'intervista e lo salva come file
	 */
	private void saveSummaryHtmlFile(){
		// Builds the summary from the summary rows of each question returned by
		// getVisualizedQuestion, in list order, skipping null rows, and writes it as a PDF in the
		// app's files dir. The file name joins idq, the yyyyMMdd date of the call, idgr and the
		// start time in milliseconds, so idq 5 and idgr 42 give 5_<date>_42_<millis>.pdf. Any
		// failure is logged and swallowed.
		long start = System.currentTimeMillis();		
		try {
			Context 
				context = App.getInstance().getApplicationContext();
			AppDataCollectionSummary
				summaryGenerator		= new AppDataCollectionSummary(App.getInstance());
			
			Iterator<Question> 
				iter = getVisualizedQuestion().iterator();
			Vector<AppDataCollectionSummary.SummaryRow>
				summaryRowList;
			while (iter.hasNext()){
				Question q = iter.next();
				summaryRowList = q.getSummaryRow();
				for(AppDataCollectionSummary.SummaryRow s : summaryRowList){
					if(s !=null)summaryGenerator.addContent(s);
				}
			}
			
			SimpleDateFormat 
				sdf = new SimpleDateFormat("yyyyMMdd");
			String 
				summaryName = mCurrentQuestionnaire.getIdq() + "_" + sdf.format(new Date()) + "_" + getCurrentIdgr() + "_" + mCurrentQuestionnaire.getLastAccessTime().getTime(); 
			File 
				summaryFile = new File(context.getFilesDir(), summaryName + ".pdf");
			summaryGenerator.getSummary().getPdfSummaryFile(summaryFile);
		}catch (Exception e){
			Logger.e(e);
		}
		long end = System.currentTimeMillis();
		Logger.d("AppDataCollection.saveSummaryHtmlFile: spent " + (end-start) + " millis");
	}
	

	/**
	 * Crea un oggetto da un file e lo inserisce nella tabella per la trasmissione. 
	 * Ritorna il nome del file corretto, null se non trova il file
	 */
	private String addFileToSend(int idq, int idd, int idgr, int progressivo, String localFilePath){
	
		// Queues one existing file for transmission and returns its bare name rather than its
		// path; the caller stores that name in place of the local path. An empty path or a missing
		// file returns null and queues nothing. If the database insert fails, the error is logged
		// and the name is still returned.
		String 
			fileName = null;

		if(!localFilePath.isEmpty()){
			File file = new File(localFilePath);
			if(!file.exists()){
				return null;
			}
			if(file.exists()){
				//Comprime i file PDF da inviare
				if(AppParams.getInstance().getStringValue("namirialpromocodefromstring").isEmpty() & file.getAbsolutePath().toLowerCase().endsWith(".pdf")){
					PdfUtil.optimize(file.getAbsolutePath()); //Comprimo il file
				}
				try {
					FileToSend fileToSend = new FileToSend(idq, idgr, idd, progressivo, file.getAbsolutePath(), 0);
					AppDb.getInstance().getDAOFactory().getDAOFileToSend().insertRecord(fileToSend, true); 
					Logger.d("AppDataCollection.addFileToSend " + file.getAbsolutePath());
				}catch (Exception e) {
					Logger.e(e);
				}
				fileName = file.getName();
			}else{
				Logger.d("AppDataCollection.addFileToSend file not found (" + file.getAbsolutePath() + ")");
			}
		}else{
			Logger.d("AppDataCollection.addFileToSend local file path is empty");
		}
		return fileName;	
	}
	
	/**
	 * Starts a new session for questionnaire idq. It draws a new idgr, stamps and saves the
	 * questionnaire's start time, and then splits its questions into single-form and navigable
	 * ones, giving each navigable one a running index. When the first navigable question is macro
	 * type 10011, nextQuestion evaluates it at once and the first step moves past it. An unknown
	 * idq only logs a warning and leaves the session reset and CLOSED.
	 */
	public void startNewDataCollection(int idq) throws Exception {
		synchronized (_lock) {
			
			mCreatedFromDraft = false;
			resetDataCollection();
			
			//reperisce il questionario nel db
			AExtQuestionnaire oQuestionnaire = null;
			try {
				oQuestionnaire = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecord(idq);
			}catch (Exception e){
				Logger.e(e);
			}
			
			if(oQuestionnaire != null){
				//Calcola il nuovo idgr 
				int idgr = AppDb.getInstance().getDAOFactory().getDaoUuid().getNext("answersgroup");
				
				//Memorizza il nuovo questionario
				mCurrentQuestionnaire = oQuestionnaire;
				// The idgr ties together every answer, extension row, file and answer group of
				// this session. The loop below gives every question the same value.
				mCurrentQuestionnaire.setIdgr(idgr);
				//Imposta la data di partenza della rilevazione 
				mCurrentQuestionnaire.setLastAccessTime(new Date());
				// storeDataCollection later uses this lastAccessTime as the start timestamp of the
				// session.
				AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().updateRecord(mCurrentQuestionnaire, true);

				Question oQuestion;
				int i = 0; 
				boolean firstIsMacro = false;
				for (Iterator<Question> iter = AppDb.getInstance().getDAOFactory().getDAOQuestions().getQuestionsOfQuestionnaire(idq).iterator(); iter.hasNext();) {
					oQuestion = iter.next();
					oQuestion.setIdgr(idgr);				// setta l'idgr
					// Single-form questions are kept apart and get no index, no step and no entry
					// in mHsIddQuestions.
					if(oQuestion.isASingleForm()){
						mListOfSingleQuestions.add(oQuestion);					//E' una domanda di tipo singleform
					}else{
						mListOfSortedQuestions.add(oQuestion);					// setta la lista delle domande
						mHsIddQuestions.put(oQuestion.getIdd(), oQuestion);		// setta l'idd come chiave e la domanda come valore
						// i counts navigable questions only, so index 0 is the first of them even
						// when single-form questions come earlier in the database order.
						if(i == 0){
							mCurrentQuestion 		= oQuestion;
							mCurrentQuestionView 	= oQuestion;
							firstIsMacro = (oQuestion.getMacroTipo() == 10011) ; 	//La prima domanda può essere una domanda macro 
							// A leading macro gets no step. The nextQuestion call below records
							// step 1 for the first question actually shown.
							if(!firstIsMacro){
								mHsStepIdx.put(mIdxCurrentStep, i); //registra lo step della prima domanda visualizzata
							}
						}
						mHsQuestionsIDs.put(i, oQuestion.getIdd());	// setta l'id interno (incrementale) e l'idd

						i++;
					}
				}
				
				// An empty questionnaire gives -1 here. mCurrentQuestion then stays null, and
				// nextQuestion only logs an error.
				mIdxLastQuestion = mListOfSortedQuestions.size() - 1;
				mIdxFirstStep    = mIdxCurrentStep;
			
				if(firstIsMacro){ //Se è una domanda macro, la valuta e passa alla successiva
					nextQuestion();
					mIdxFirstStep = mIdxCurrentStep;//In questo modo non possono tornare indietro nella MACRO 
				}
				
				//Fa partire il timout se schedulato
				int timeout = AppParams.getInstance().getIntValue("interviewtimeout") * 1000;
				if(timeout > 0){
					startTimeoutTimer(timeout);
				}
				
				// Set last, so an exception thrown above leaves the session CLOSED.
				mDataCollectionStatus 	= STATUS_DATACOLLECTION_IN_PROGRESS;
				
			}else{
				Logger.w("AppDataCollection.startNewDataCollection" + " idq " + idq + " not exist"); 
			}
		}		
	}

	
	/**
	 * Resumes a saved draft. It removes the draft record, restores the state from the draft file
	 * with readObject and deletes the file. If the file cannot be read, a new session is started
	 * for the draft's questionnaire instead, which also resets mCreatedFromDraft to false. The
	 * record is gone in both cases, so a failed resume cannot be tried again.
	 */
	public void startDraftDataCollection(QuestionnaireDraft qd) throws Exception {
		synchronized (_lock) {
			
			mCreatedFromDraft = true;
			resetDataCollection();
						
			//Cancella il draft prima di deserializzare
			AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts().deleteRecord(qd);
			String draftFileName = qd.getDraftFileName();

			//Carica il file in memoria e poi lo cancella
			FileInputStream fin = null;
			try {
				fin = App.getInstance().openFileInput(draftFileName);
				readObject(fin);
				// Forced to IN_PROGRESS whatever status was stored in the file.
				mDataCollectionStatus 	= STATUS_DATACOLLECTION_IN_PROGRESS;
			} catch (Exception e) {
				Logger.d("Unable to read serialize data collection... start new");
				startNewDataCollection(qd.getIdq());	//se non riesce garantisce comunque il set mDataCollectionStatus
			} finally {
				try {
					if (fin != null){
						fin.close();
					}
				} catch (Exception e) {
				}
			}
			// Deleted in every case, including after the fallback to a new session.
			App.getInstance().deleteFile(draftFileName);
		}
	}
	
	
	/**
	 * Needs a current questionnaire; with none, it throws NullPointerException.
	 */
	public int getCurrentIdgr() {
		return mCurrentQuestionnaire.getIdgr();	
	}
	
	
	public AExtQuestionnaire getCurrentQuestionnaire() {
		return mCurrentQuestionnaire;	
	}

	
	/**
	 * completa ulteriormente la domanda in funzione della raw question
	 * @param q
	 * @return Question
	 */
	private Question getCompleteQuestion(Question q){
		
		// Enriches q in place and returns the same object. It loads the possible answers when q
		// has an idri and none are loaded yet, and it loads acquisition rows for macro types
		// 10009, 10010 and 10013. It then rebuilds the description from getOriginalDesc with the
		// $VALOF_ marker replaced. The loads run only while their field is null, so each happens
		// once per question. Because the description starts from the original text on every call,
		// substitutions do not pile up.
		try {
			
			//se è una domanda di tipo lookup, completa ulteriormente la domanda reperendo la tabella con le risposte possibili  
			if ((q.getIdri() != 0) && (q.getAvailableAnswerItems() == null) ) 
			{
				q.setAvailaAnswerItems(AppDb.getInstance().getDAOFactory().getDAOAnswersItems().getAvailableAnswerItems(q.getIdri()));
			}
			
			//se la domanda è di tipo Aquisizione Multipla, completa ulteriormente la domanda reperendo i valori raccolti   
			if ((q.getMacroTipo() == 10009) ||
				(q.getMacroTipo() == 10010) ||
				(q.getMacroTipo() == 10013)) {
				
				int maxRecord = 0;
				// azionep1 also gives the row limit here; a value that is not numeric leaves it at
				// 0.
				try{ maxRecord = Integer.parseInt(q.getAzionep1()); } catch (NumberFormatException  ex ){}
				
				if ((q.getAvailableTabGenAcq() == null) ) 
				{
					Vector<TabGenAcq> vTabGenAcq = AppDb.getInstance().getDAOFactory().getDAOTabGenAcq().getAvailableTabGenAcq(maxRecord);
					q.setAvailableTabGenAcq(vTabGenAcq );
				}
			}
			
		} catch (Exception e) {
			Logger.e(e);
		}
	
		//Analizza la descrizione alla ricerca di eventuali sostituzioni di tag $VALOF_<IDD>
		//Durante l'analisi legge il numero di IDD della domanda 
		//legge la risposta della domanda e sostituisce il tag di marcatura con il valore di di risposta
		if(q!=null){
			// Only the first marker in the description is parsed. replace then swaps every
			// occurrence of that same marker and IDD, but a later marker with a different IDD is
			// left as it is.
			String 
				fixDesc = q.getOriginalDesc();
			int 
				findIdxMarker = fixDesc.indexOf(REPLACE_VALUE_IN_DESCR_MARKER);
			// Without a marker, setDesc is not called and the question keeps its current
			// description.
			if(findIdxMarker >= 0){
				int 
					markerLen = REPLACE_VALUE_IN_DESCR_MARKER.length(),
					startIdx  = findIdxMarker + markerLen,
					endIdx    = -1;
				// The IDD ends at the first space after it. The other delimiters are tried in turn
				// only when no space follows, and the end of the text is the last resort. Example:
				// "Your age $VALOF_12 years" gives IDD 12, and with the answer 34 it becomes "Your
				// age 34 years".
				endIdx = fixDesc.indexOf(" ", startIdx); //considera qualsiasi carattere considerabile la fine del marcatore
				if(endIdx < startIdx)endIdx = fixDesc.indexOf(":", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf("?", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf(".", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf(",", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf(";", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf("-", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf("_", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf("/", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf("\\", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.indexOf("\n", startIdx);
				if(endIdx < startIdx)endIdx = fixDesc.length();
				try{
					int 
						selIDD = NumberUtils.convertStringToInteger(fixDesc.substring(startIdx, endIdx));
					// An IDD of 0 or less skips the replacement, but the description is still set
					// to the original text below.
					if(selIDD > 0){
						String
							replaceVal = "",
							tmpValue = getAnswerValueOfQuestion(selIDD);
						replaceVal  = tmpValue; 
						fixDesc = fixDesc.replace(REPLACE_VALUE_IN_DESCR_MARKER + selIDD, replaceVal);
					}
				}catch (Exception e) {
					Logger.e(e);
				}
				q.setDesc(fixDesc);
			};
		}
		
		return q;
		
	}	
	
	/**
	 * Ritorna la domanda senza eventuali aggiustamenti
	 * @param idd
	 * @return
	 */
	public Question getRawQuestion(int idd){
		// Searches the sorted list by IDD, then the single-form list, and returns null when
		// neither holds the IDD. oQuestion is set to null after each miss, so running off the end
		// yields null rather than the last element.
		Question
			oQuestion = null;
		
		for (Iterator<Question> iter = mListOfSortedQuestions.iterator(); iter.hasNext();) {
			oQuestion = iter.next();
			if (oQuestion.getIdd() == idd) {
				break;
			}
			oQuestion=null;
		} 
		
		//In caso non la trovi tra le domande ordinate, la cerca tra quelle singleform
		if(oQuestion == null){
			for (Iterator<Question> iter = mListOfSingleQuestions.iterator(); iter.hasNext();) {
				oQuestion = iter.next();
				if (oQuestion.getIdd() == idd) {
					break;
				}
				oQuestion=null;
			} 
		}

		return oQuestion;
	}	
	

	/**
	 * Ritorna la domanda con eventuali aggiustamenti
	 * @param idd
	 * @return Question
	 */
	public Question getQuestion(int idd){
		// Returns the question enriched by getCompleteQuestion, which changes the stored object
		// itself. Returns null for an unknown IDD.
		Question 
			oQuestion = getRawQuestion(idd);
		if(oQuestion != null)oQuestion = getCompleteQuestion(oQuestion);
		return oQuestion;
	}	
	
	
	/**
	 * Ritorna la domanda corrente eventualmente con le dovute modifiche 
	 */
	public Question getCurrentQuestion() {
		// A single-form overlay, when set, takes precedence over the navigated question.
		Question
			q = getCurrentSingleFormQuestion();
		if(q != null)return q;
		return getCompleteQuestion(mCurrentQuestionView);
	}

	
	/**
	 * Ritorna la domanda di tipo singleform da visualizzare in overlay
	 * */
	private Question getCurrentSingleFormQuestion() {
		if(mCurrentSingleFormQuestion == null)return null;
		return getCompleteQuestion(mCurrentSingleFormQuestion);
	} 

	/**
	 * Imposta la domanda di tipo singleform da visualizzare in overlay
	 * */
	public void setCurrentSingleFormQuestion(@NonNull Question q){
		mCurrentSingleFormQuestion = q;
	} 

	/**
	 * Resetta la domanda di tipo singleform da visualizzare in overlay
	 * */
	public void resetCurrentSingleFormQuestion(){
		mCurrentSingleFormQuestion = null;
	} 

	public boolean isSingleFormQuestionOnTop(){
		return mCurrentSingleFormQuestion!=null;
	} 
	
	
	
	public String getMessageBoxText(){
		return mMessageBoxText;
	}
	
	
	/**
	 * Form used after a leading macro; -1 means there is no forced jump.
	 */
	private NextAction nextQuestion(){
		return nextQuestion(-1);
	}

	/** 
	 * Invoca la domanda successiva
	 * @return NextAction con il codice di ritorno delle condizioni eseguite
	 */
	public NextAction nextQuestion(int doGotoQuestionIDD) {
		NextAction.NextActionCode returnCode = NextAction.NextActionCode.OK;
		
		// Evaluation restarts from the question that is shown, discarding any macro position left
		// by an earlier call that stopped on a macro.
		mCurrentQuestion    = mCurrentQuestionView; 
		mIdxCurrentQuestion = mIdxCurrentQuestionView;
		if(mCurrentQuestion != null){
			// Answer of the question on screen. It remains the default paramValue for every macro
			// evaluated during this call, not only the first one.
			String currentAnswerVal = "";
			Vector<AnswerExt> currentAnswerValExt =  new Vector<AnswerExt>();
			try {
				// A question with no answer throws here and keeps the empty defaults.
				currentAnswerVal = StringUtils.trim(mCurrentQuestion.getAnswer().getVal());
				currentAnswerValExt = mCurrentQuestion.getListOfAnswersExt();
			}catch (Exception e) {
				Logger.d("AppDataCollection.nextQuestion(): Question " + mCurrentQuestion.getIdd() + " value is null.");
			}
			Logger.d("AppDataCollection.nextQuestion() currentAnswerVal(" + mCurrentQuestion.getIdd() + "): " + currentAnswerVal);
			Logger.d("AppDataCollection.nextQuestion() currentAnswerValExt(" + mCurrentQuestion.getIdd() + "): " + currentAnswerValExt);
			
			boolean tryNextQuestion = true;
			boolean goNext = true;
			DoAction doAction = null;
					
			while (tryNextQuestion) {
				
				tryNextQuestion = false;
				
				// Non-macro questions skip condition evaluation. goNext is still true for them, so
				// they simply advance.
				boolean isMacroQuest = (mCurrentQuestion.getMacroTipo() == 10011);

				if (isMacroQuest) {

					String paramValue = currentAnswerVal;
					
					Question sourceQuestion = null;
					Vector<AnswerExt> sourceQuestionValExt = currentAnswerValExt;
					// condizioneval selects paramValue. "Q_<idd>" takes the answer of that
					// question, "V_<text>" takes the literal text, and anything else keeps the
					// shown question's answer. Example: "Q_15" reads question 15, while "V_yes"
					// compares against yes.
					if (mCurrentQuestion.getCondizioneval().startsWith("Q_")){
						int sourceQuestionIdd = NumberUtils.convertStringToInteger(mCurrentQuestion.getCondizioneval().substring(2), 0);
						if (sourceQuestionIdd > 0){
							// mHsIddQuestions holds only navigable questions, so a single-form IDD
							// yields null here.
							sourceQuestion = mHsIddQuestions.get(sourceQuestionIdd);									
							try{
								sourceQuestionValExt = sourceQuestion.getListOfAnswersExt();
							}catch (Exception e){
								sourceQuestionValExt = new Vector<AnswerExt>();
							}

							// For tipo 18 questions not flagged as calendar-master, the key is cut
							// from the second extension row, between the first "|-|" and the last
							// "|". Example: "T|-|K7|" gives "K7".
							if(sourceQuestion.getTipo() == 18 && !sourceQuestion.isCalendarEventTableIsMaster()){
								try{
									if(sourceQuestionValExt.size() > 1){
										String tgValues   = sourceQuestionValExt.get(1).getVal01(); 
										int startTgValues = tgValues.indexOf("|-|") + 3; 
										int endTgValues   = tgValues.lastIndexOf("|"); 
										paramValue        = tgValues.substring(startTgValues, endTgValues); 
									}
								}catch(Exception ex){
									paramValue = "";
								}
							}else{
								try{
									paramValue = StringUtils.trim(sourceQuestion.getAnswer().getVal());
								}catch (Exception ex) {
									paramValue = "";
								}
							}
						}
					} else if (mCurrentQuestion.getCondizioneval().startsWith("V_")) {
						paramValue = mCurrentQuestion.getCondizioneval().substring(2);
						sourceQuestionValExt = new Vector<AnswerExt>();
					}

					String condizione = mCurrentQuestion.getCondizione();

					// An empty condition leaves goNext and returnCode untouched, so such a macro
					// advances like a normal question.
					if (!condizione.equals("")) {
						
						if (condizione.equals(CONDIZIONE_IFEQUAL)) {
							String value = mCurrentQuestion.getCondizionep1();

							// A condizionep1 of "Q_<idd>" compares against another question's
							// answer. "Q_<idd>:VALnn" instead reads field nn of the lookup-table
							// record keyed by that answer. Example: "Q_8:VAL03" takes field 3 of
							// the record whose key is the answer to question 8.
							if (value.startsWith("Q_")) {
								
								int questionIdd = 0;
								String questionValFieldName = "";
								
								if (value.contains(":")) { // SINTASSI Q_<idd>:VALnn (campo della tabgen collegata)
									questionIdd = NumberUtils.convertStringToInteger(value.substring(2, value.indexOf(":")), 0);
									questionValFieldName = value.substring(value.indexOf(":") + 1);
								} else {
									questionIdd = NumberUtils.convertStringToInteger(value.substring(2), 0);
								}

								if (questionIdd > 0) {
									Question question = mHsIddQuestions.get(questionIdd);
									try {
										if (questionValFieldName.length() > 0) {
											String questionValLookupTableName = question.getLookupTableName();
											if(question.getTipo() == 18 && question.isCalendarEventTableIsMaster()){
												questionValLookupTableName = question.getCalendarEventsTableName();
											}
											String questionValTgRecKey = question.getAnswer().getVal();
											int questionValTgFieldPos = NumberUtils.convertStringToInteger(questionValFieldName.substring(3), 0);
											try {
												TabGen valTgRec = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(questionValLookupTableName, questionValTgRecKey);
												if (valTgRec != null) {
													value = valTgRec.getVal(questionValTgFieldPos);
												}
											} catch (Exception ex) {
												Logger.e(ex);
											}
										} else {
											value = StringUtils.trim(question.getAnswer().getVal());
											try {
												Vector<AnswerExt> questionValExt = question.getListOfAnswersExt();
												if(question.getTipo() == 18 && !question.isCalendarEventTableIsMaster() && questionValExt.size() > 1){ //valutazione lookup con link TableGen su domanda multiloop
													String tgValues   = questionValExt.get(1).getVal01(); 
													int startTgValues = tgValues.indexOf("|-|") + 3; 
													int endTgValues   = tgValues.lastIndexOf("|"); 
													value             = tgValues.substring(startTgValues, endTgValues); 
												}
											} catch (Exception ex) {
											}
										}
									} catch (Exception ex) {
									}
								}
							}

							// The comparison ignores case. A match runs the main action, and
							// anything else runs the else action.
							if (value.equalsIgnoreCase(paramValue)) {
								doAction = doAction(false);
							} else {
								doAction = doAction(true);
							}

						} 
						
						else if (condizione.equals(CONDIZIONE_IFNOTEQUAL)) {
							String value = mCurrentQuestion.getCondizionep1();

							if (value.startsWith("Q_")) {

								int questionIdd = NumberUtils.convertStringToInteger(value.substring(2), 0);

								if (questionIdd > 0) {
									Question question = mHsIddQuestions.get(questionIdd);
									try {
										value = StringUtils.trim(question.getAnswer().getVal());
									} catch (Exception ex) {
									}
								}
							}

							if (!value.equalsIgnoreCase(paramValue)) {
								doAction = doAction(false);
							} else {
								doAction = doAction(true);
							}

						} 
						
						else if (condizione.equals(CONDIZIONE_GREATER)) {
							// Numbers that do not parse count as 0. Example: paramValue "7" with
							// condizionep1 "5" makes 7 > 5 true and runs the main action. "abc"
							// against "5" compares 0 with 5 and runs the else action.
							double curVal = NumberUtils.convertStringToDouble(paramValue, 0);
							String value = mCurrentQuestion.getCondizionep1();

							if (value.startsWith("Q_")) {

								int questionIdd = NumberUtils.convertStringToInteger(value.substring(2), 0);

								if (questionIdd > 0) {
									Question question = mHsIddQuestions.get(questionIdd);
									try {
										value = StringUtils.trim(question.getAnswer().getVal());
									} catch (Exception ex) {
									}
								}
							}

							double valueVal = NumberUtils.convertStringToDouble(value, 0);

							if (curVal > valueVal) {
								doAction = doAction(false);
							} else {
								doAction = doAction(true);
							}

						} 
						
						else if (condizione.equals(CONDIZIONE_LESS)) {
							double curVal = NumberUtils.convertStringToDouble(paramValue, 0);
							String value = mCurrentQuestion.getCondizionep1();

							if (value.startsWith("Q_")) {

								int questionIdd = NumberUtils.convertStringToInteger(value.substring(2), 0);

								if (questionIdd > 0) {
									Question question = mHsIddQuestions.get(questionIdd);
									try {
										value = StringUtils.trim(question.getAnswer().getVal());
									} catch (Exception ex) {
									}
								}
							}

							double valueVal = NumberUtils.convertStringToDouble(value, 0);
							if (curVal < valueVal) {
								doAction = doAction(false);
							} else {
								doAction = doAction(true);
							}

						} 
						
						else if (condizione.equals(CONDIZIONE_BETWEEN)) {
							double curVal = NumberUtils.convertStringToDouble(paramValue, 0);
							String value1 = mCurrentQuestion.getCondizionep1();

							if (value1.startsWith("Q_")) {

								int questionIdd = NumberUtils.convertStringToInteger(value1.substring(2), 0);

								if (questionIdd > 0) {
									Question question = mHsIddQuestions.get(questionIdd);
									try {
										value1 = StringUtils.trim(question.getAnswer().getVal());
									} catch (Exception ex) {
									}
								}
							}

							String value2 = mCurrentQuestion.getCondizionep2();

							if (value2.startsWith("Q_")) {

								int questionIdd = NumberUtils.convertStringToInteger(value2.substring(2), 0);

								if (questionIdd > 0) {
									Question question = mHsIddQuestions.get(questionIdd);
									try {
										value2 = StringUtils.trim(question.getAnswer().getVal());
									} catch (Exception ex) {
									}
								}
							}

							double value1Val = NumberUtils.convertStringToDouble(value1, 0);
							double value2Val = NumberUtils.convertStringToDouble(value2, 0);

							// Both bounds are inclusive. With bounds 10 and 20, a value of 20 runs
							// the main action and 20.5 runs the else action.
							if ((curVal >= value1Val) && (curVal <= value2Val)) {
								doAction = doAction(false);
							} else {
								doAction = doAction(true);
							}

						} 
						
						else if (condizione.equals(CONDIZIONE_CONTAINS)) {
							
							
							// CONTAINS lowercases both parameters and builds the list "p1|p2|".
							// Each "|"-separated token of paramValue is searched for as "|token|"
							// in that list, and the first hit runs the main action.
							boolean findExactValue = false;
							String value1 = mCurrentQuestion.getCondizionep1().toLowerCase();
							String value2 = mCurrentQuestion.getCondizionep2().toLowerCase();

							//Per le lookup multiple legge il valore dal campo indicato della tabgen collegata 
							if(sourceQuestion!=null && 
									(sourceQuestion.getMacroTipo() == 10006 || sourceQuestion.getMacroTipo() == 10007) &&
									value1.startsWith("val")		
								){
								// For macro types 10006 and 10007 with p1 "valNN", each key in the
								// answer is looked up in the source question's table and replaced
								// by field NN, so the comparison runs on field values. Keys with
								// no record are dropped, and if no key is found, paramValue keeps
								// the raw keys.
								int tgSourceFieldPos  = NumberUtils.convertStringToInteger(value1.substring(3), 0);
								String sourceQuestionValLookupTableName = sourceQuestion.getLookupTableName();
								if(sourceQuestion.getTipo() == 18 && sourceQuestion.isCalendarEventTableIsMaster()){
									sourceQuestionValLookupTableName = sourceQuestion.getCalendarEventsTableName();
								}
								TabGen tgSourceRec = null;
								int tgSourceCostLoop = 0;
								// The "||" separators are protected while splitting on "|" and
								// restored in each key before the table lookup.
								StringTokenizerUtils oTokenizedValue = new StringTokenizerUtils(replaceLookupSeparatorWithUtilSeparator(paramValue), "|"); 
								String tgLookKey   = "";
								while(oTokenizedValue.hasMoreElements()){
									tgLookKey = replaceUtilSeparatorWithLookupSeparator(oTokenizedValue .nextString());
									try{
										tgSourceRec = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(sourceQuestionValLookupTableName, tgLookKey);		
									}catch (Exception ex) {
										Logger.e(ex);
									}
									if(tgSourceRec != null){
										tgSourceCostLoop++;
										if(tgSourceCostLoop==1){
											paramValue = tgSourceRec.getVal(tgSourceFieldPos).toLowerCase();
										}else{
											paramValue += "|" + tgSourceRec.getVal(tgSourceFieldPos).toLowerCase();
										}
									}
								}
							}

							// Example: p2 "EQUALS_k1||v1" matches only an answer token that is
							// exactly k1||v1 once its separator is restored.
							if(value2.startsWith(PREFIX_LOOKUP_FIND_EQUAL_VALUE.toLowerCase())){
								findExactValue = true;
								value2 = value2.substring(PREFIX_LOOKUP_FIND_EQUAL_VALUE.length());
							}
							
							String searchValue = value1 + "|" + value2 + "|";
							
							if(findExactValue){
								paramValue = replaceLookupSeparatorWithUtilSeparator(paramValue);
							}

							// il paramValue da considerare sono i possibili risultati che si ottengono da una lookup di tipo multiloop
							StringTokenizerUtils oTokenizedValue = new StringTokenizerUtils(paramValue, "|"); 
							String paramValueTmp = "";
							boolean foundValue = false;
							while (oTokenizedValue.hasMoreElements()) {
								 	paramValueTmp = oTokenizedValue .nextString().toLowerCase();
									if(findExactValue){
										paramValueTmp = replaceUtilSeparatorWithLookupSeparator(paramValueTmp);
									}
									// Empty tokens never match, so an empty answer always takes
									// the else branch.
									if (paramValueTmp.length() > 0 && searchValue.indexOf("|" + paramValueTmp + "|") >= 0) {
										doAction = doAction(false);
										foundValue = true;
										break;
									}
							}
							if(!foundValue){
								doAction = doAction(true);
							}			
						
						} 
						
						else if (condizione.equals(CONDIZIONE_EXISTINTABLE)) { //condizionep1: valXX|valYY (campo di ricerca|campo della tabgen della domanda sorgente), condizionep2: tabella in cui cercare
							
							String value = mCurrentQuestion.getCondizionep1().toLowerCase();
							String tableToLook = mCurrentQuestion.getCondizionep2();
							Logger.d("AppDataCollection.nextQuestion() ExistInTable: param1 " + value + " - param2 " + tableToLook);
							
							// tableField1 is the field searched in the target table, and
							// tableField2 is the field taken from the source question's record.
							// When p1 has a single token, tableField2 is empty and no source field
							// is read.
							StringTokenizerUtils oTokenizedValue = new StringTokenizerUtils(value, "|");
							String tableField1 = oTokenizedValue.getString(1);
							String tableField2 = oTokenizedValue.size() > 1 ? oTokenizedValue.getString(2) : "";

							boolean foundValue = false; 			
							if(sourceQuestion != null && 
								((sourceQuestion.getMacroTipo() == 10002) || 
								 (sourceQuestion.getTipo() == 2) ||
								 (sourceQuestion.getTipo() == 12) ||
								 (sourceQuestion.getTipo() == 126) )){

								// A tipo 2 source replaces its answer item id with that item's
								// return value; for example "3|" becomes item 3. Tipo 12 and tipo
								// 126 replace the key with field NN of the linked record when
								// tableField2 is "valNN". A failed lookup sets paramValue to null,
								// which counts as not found.
								if(sourceQuestion.getTipo() == 2){
									//Legge il valore di ritorno della risposta scelta
									int questionIdri = sourceQuestion.getIdri();
									int answerItemId = NumberUtils.convertStringToInteger(StringUtils.replace(paramValue, "|", ""));
									try {
										paramValue = AppDb.getInstance().getDAOFactory().getDAOAnswersItems().getRecord(answerItemId, questionIdri).getVarreturn();
									} catch (Exception ex) {
										Logger.e(ex);
										paramValue = null;
									}
								}else if(sourceQuestion.getTipo() == 12){
									String sourceQuestionValLookupTableName = sourceQuestion.getLookupTableName();
									if(tableField2.startsWith("val")){
										int tgFieldPos = NumberUtils.convertStringToInteger(tableField2.substring(3), 0);
										try {
											TabGen tabGenRecord = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(sourceQuestionValLookupTableName, paramValue);
											if(tabGenRecord != null){
												paramValue = tabGenRecord.getVal(tgFieldPos);
											}else{
												paramValue = null;
											}
										} catch (Exception ex) {
											Logger.e(ex);
											paramValue = null;
										}
									}
								}else if(sourceQuestion.getTipo() == 126){
									if(sourceQuestionValExt != null && sourceQuestionValExt.size() > 0){
										String keyVal = sourceQuestionValExt.get(0).getKeyval();
										StringTokenizerUtils oTokenizedKey = new StringTokenizerUtils(keyVal, "|-|");
										if(oTokenizedKey.size() >= 2){
											// keyval is split on "|-|". The first token without
											// its first character names the table, and the second
											// token without its last character is the record key.
											String keyTableName = oTokenizedKey.getString(1).substring(1);
											String keyValue = oTokenizedKey.getString(2);
											paramValue = keyValue.substring(0, keyValue.length() - 1);
											if(tableField2.startsWith("val")){
												int tgFieldPos = NumberUtils.convertStringToInteger(tableField2.substring(3), 0);
												try {
													TabGen tabGenRecord = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(keyTableName, paramValue);
													if(tabGenRecord != null){
														paramValue = tabGenRecord.getVal(tgFieldPos);
													}else{
														paramValue = null;
													}
												} catch (Exception ex) {
													Logger.e(ex);
													paramValue = null;
												}
											}
										}else{
											paramValue = null;
										}
									}else{
										paramValue = null;
									}
								}
							}

							if(paramValue != null){
								// With "valNN" in p1, any row of tableToLook whose field NN equals
								// the value counts as found. Otherwise the value must be a record
								// key of that table. A field number of 0 or less finds nothing.
								if(value.startsWith("val")){
									//Cerco il valore nel campo indicato
									int tgFieldPos = NumberUtils.convertStringToInteger(tableField1.substring(3), 0);
									if(tgFieldPos > 0){
										try {
											Vector<TabGen> searchRes = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tableToLook, tgFieldPos, paramValue);
											foundValue = (searchRes != null) && (searchRes.size() > 0); 
										} catch (Exception e) {
											Logger.e(e);
										}
									}
								}else{
									//Cerco se esiste il record
									try {
										foundValue = (AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tableToLook, paramValue) != null);
									} catch (Exception e) {
										Logger.e(e);
									}
								}
							}
							
							Logger.d("Exist in table foundValue: " + foundValue);
							
							// A found value runs the main action, and a missing one runs the else
							// action.
							if(foundValue == false){
								doAction = doAction(true);
							} else {
								doAction = doAction(false);
							}
						} 
						
						else if (condizione.equals(CONDIZIONE_ALWAYS)) {
							doAction = doAction(false);
						}		
						
						goNext		= doAction.getNext();
						returnCode 	= doAction.getNextActionCode();
					}
				}
				
				if (goNext) {
					int idx = mIdxCurrentQuestion + 1;
					
					// A forced target is used once, for the first advance of this call, and then
					// cleared so that macros reached afterwards branch normally. It overrides a
					// GOTO chosen by the macro just evaluated.
					if(doGotoQuestionIDD >=0){
						doAction = new DoAction(true, NextAction.NextActionCode.GOTO,String.valueOf(doGotoQuestionIDD));
						doGotoQuestionIDD = -1;
					}
					
					if ((doAction != null) && 
						(((NextAction.NextActionCode) doAction.getNextActionCode() == NextAction.NextActionCode.GOTO))) {
						
						// The target IDD is searched among navigable questions. A target that is
						// not there, or a p1 that is not numeric, keeps idx at the next index. A
						// target before the current question is allowed, so a GOTO can jump
						// backwards.
						int selIdd = NumberUtils.convertStringToInteger(doAction.getP1(), 0);		
						int maxIdx = mListOfSortedQuestions.size();
						Question oQuestion;

						for (int i=0; i<maxIdx; i++){
							oQuestion = mListOfSortedQuestions.elementAt(i);
							if (oQuestion.getIdd() == selIdd) {
								idx = i;
								break;
							}
						}
						//Se non trova l'idd prosegue sequeziamente
					}
					
					// Past the last question nothing moves: the view and the step stay as they
					// were, and only the return code reports the outcome.
					if (idx <= mIdxLastQuestion) {
						
						mIdxCurrentQuestion = idx;
						
						mCurrentQuestion = mListOfSortedQuestions.elementAt(mIdxCurrentQuestion);
						
						// Landing on a macro repeats the loop so the macro is evaluated without
						// being shown. A macro with no condition is given ALWAYS, which changes
						// the stored question and runs its main action.
						if(mCurrentQuestion.getMacroTipo() == 10011){ 
							tryNextQuestion = true;
							if (mCurrentQuestion.getCondizione().equalsIgnoreCase("")) {
								//Senza condizioni la domanda macro viene sempre superata
								mCurrentQuestion.setCondizione("ALWAYS");
							}
						}else{
							// Each shown question gets the next step number, mapped to its index.
							// This lets prevQuestion retrace the actual path, including GOTO
							// jumps.
							mIdxCurrentStep += 1;
							mHsStepIdx.put(mIdxCurrentStep, mIdxCurrentQuestion);
							mCurrentQuestionView = mCurrentQuestion;
							Logger.d("AppDataCollection.nextQuestion mCurrentQuestionView: " + mCurrentQuestionView);
							mIdxCurrentQuestionView = mIdxCurrentQuestion;
						}
					}
					
				}
				
			}
			
		}else{
			Logger.e("AppDataCollection.nextQuestion(): mCurrentQuestion is null");
		}
		
		// Only the code from the last evaluated macro is returned; codes from earlier macros in
		// the chain are overwritten.
		return new NextAction(returnCode, -1, null) ;
		
	}
	
	/**
	 * Moves back one step along the recorded path rather than to the previous index, and returns
	 * false when already at the first step. Example: with steps {0:0, 1:2, 2:5}, going back from
	 * step 2 returns to index 2, not index 4.
	 */
	public boolean prevQuestion() {
		boolean canRead = false;

		if (mIdxCurrentStep > mIdxFirstStep) {
			mIdxCurrentStep--;
			mIdxCurrentQuestion  = mHsStepIdx.get(mIdxCurrentStep);
			mIdxCurrentQuestionView = mIdxCurrentQuestion;
			mCurrentQuestionView = mListOfSortedQuestions.elementAt(mIdxCurrentQuestionView);
			Logger.d("AppDataCollection.prevQuestion mCurrentQuestionView: " + mCurrentQuestionView);
			
			canRead = true;
		} 

		return canRead;
	}
	
	
	/**
	 * Ritorna la riposta corrente ad una specifica domanda.
	 */
	public String getAnswerValueOfQuestion(int idd) {
		// Searches the sorted list first, then the single-form questions. A sorted question with
		// that IDD but no answer does not end the search, so a single-form answer with the same
		// IDD can be returned. With no answer anywhere, the result is the empty string.
		String answerVal = "";
		Question question = null;
		boolean bQId4Idd  = false;
		
		for (Iterator<Question> iter = mListOfSortedQuestions.iterator(); iter.hasNext();) {
			question = iter.next();
			if ((question.getIdd() == idd) && (question.getAnswer()!=null)){
				answerVal = question.getAnswer().getVal();
				bQId4Idd = true;
				break;
			}
		} 

		if(!bQId4Idd){ // Se non la trova cerca nella lista delle singleform
			for (Iterator<Question> iter = mListOfSingleQuestions.iterator(); iter.hasNext();) {
				question = iter.next();
				if ((question.getIdd() == idd) && (question.getAnswer()!=null)){
					answerVal = question.getAnswer().getVal();
					break;
				}
			}
		} 
		
		return answerVal;
	}	
	
	

	/**
	 * Ritorna la lista (ordinata e comprese le single form) di tutte le domande
	 */
	public Vector<Question> getSortedListOfAllQuestions() {
		
		// Returns a new vector holding the navigable questions in order followed by the
		// single-form ones. The Question objects are the same instances the session holds.
		Vector<Question> lista = new Vector<Question>();
		
		for (Iterator<Question> iter = mListOfSortedQuestions.iterator(); iter.hasNext();) {
			lista.add(iter.next());
		} 

		for (Iterator<Question> iter = mListOfSingleQuestions.iterator(); iter.hasNext();) {
			lista.add(iter.next());
		} 

		return lista;
		
	}	
	
	
	
	/**
	 * Ritorna la lista di tutte le domande visualizzate fino a quella corrente
	 */
	public Vector<Question> getVisualizedQuestion() {
		
		// Collects the questions up to and including mCurrentQuestion's index whose index appears
		// as a value in mHsStepIdx, which leaves out skipped questions and macros. If the current
		// question is not in the list, only index 0 is considered. On any error, the questions
		// collected so far are returned.
		Vector<Question> lista = new Vector<Question>();

		try{
			int selIDD = mCurrentQuestion.getIdd();
			int selIdx = 0; 
			int maxIdx = mListOfSortedQuestions.size();
			Question oQuestion;
			for (int i=0; i<maxIdx; i++){
				oQuestion = mListOfSortedQuestions.get(i);
				if (oQuestion.getIdd() == selIDD) {
					selIdx = i;
					break;
				}
			}
			for (int i=0; i<=selIdx; i++){
				if (mHsStepIdx.containsValue(i))
					lista.add(mListOfSortedQuestions.get(i)); 
			} 
		}catch (Exception e) {
			Logger.e(e);
		}
		
		return lista;
		
	}
	
	/**
	 * Ritorna TRUE se la domanda ricercata è posta prima di quella corrente
	 */
	public boolean isQuestionPriorThenCurrent(int idd) {
		// Compares the 1-based positions of idd and of mCurrentQuestion in the sorted list, and is
		// true when idd comes strictly earlier.
		boolean isQuest = false;
		
		int questIdx 	 = 0;
		int currQuestIdx = 0;
		int pos          = 0;

		for (Iterator<Question> iter = mListOfSortedQuestions.iterator(); iter.hasNext();) {
			pos++;
			Question currentQuestion = iter.next();
			
			if(currentQuestion.getIdd() == mCurrentQuestion.getIdd()){
				currQuestIdx = pos;
			}

			if (currentQuestion.getIdd() == idd) {
				questIdx = pos;
			}
			
		} 

		if(questIdx < currQuestIdx){
			isQuest = true;
		}
		
		return isQuest;
		
	}
		
	
	/**
	 * Sets the fixed answer "Debug Value", 20 extension rows and 20 extra rows on currentQuest,
	 * sleeping sleepMs between rows when sleepMs is positive.
	 */
	@SuppressWarnings("unused")
	private void createDebugData(Question currentQuest, int currentIdgr, int sleepMs){
		
		//Crea la risposta 
		long currTime = AppDateTime.getTimeStampFromDate(new Date());
		Answer answer = new Answer(currentQuest.getIdq(),	currentIdgr, currentQuest.getIdd(), "Debug Value", String.valueOf(currTime)); 
		currentQuest.setAnswer(answer);
		if(sleepMs > 0)try {Thread.sleep(sleepMs);} catch (Exception e) {};

		//Crea i valori extra
		Vector<AnswerExt> listAnswerExt = new Vector<AnswerExt>();
		for(int i = 1; i <= 20; i++){
			AnswerExt aExt = new AnswerExt(currentQuest.getIdq(), currentQuest.getIdd(),currentIdgr,i,"key_" + i );
			listAnswerExt.add(aExt);
			if(sleepMs > 0)try {Thread.sleep(sleepMs);} catch (Exception e) {};
		}
		currentQuest.setListOfAnswersExt(listAnswerExt);

		//Crea gli answersExtra
		Vector<AnswerExtra> listOfExtraValueAnswersExtra = new Vector<AnswerExtra>();
		for(int i = 1; i <= 20; i++){
			AnswerExtra aExtra = new AnswerExtra("keyval_" + i, "val01", "val02", "val03","val04", "val05", "val06", "val07","val08", "val09", "val10", currentQuest.getIdd(), currentIdgr, currentQuest.getIdq(), i);
			listOfExtraValueAnswersExtra.add(aExtra);
			if(sleepMs > 0)try {Thread.sleep(sleepMs);} catch (Exception e) {};
		}
		currentQuest.setListOfExtraValueAnswersExtra(listOfExtraValueAnswersExtra);
		
	}
	
	/**
	 * Memorizza la rilevazione
	 */
	public boolean storeDataCollection(long dtEndRilevazione, LocationData loc) {
		
		// Writes the finished session to the database and closes it. For each navigable question
		// it stores the answer, with extension rows for the listed types and queued files for
		// attachment types, and then its extra values and media. It then adds the location answer
		// and an answer group with the counts. The summary PDF is made and the status set to
		// CLOSED even after a failure. The result is false only when an exception stopped the
		// writes partway, and rows inserted before that point remain.
		synchronized (_lock) {
			cancelTimeoutTimer();
			boolean bReturn = true;
			try {
			
				int idq = mCurrentQuestionnaire.getIdq();

				int idgr = mCurrentQuestionnaire.getIdgr();

				// The start is the lastAccessTime set in startNewDataCollection, and the end is
				// supplied by the caller.
				long start  = AppDateTime.getTimeStampFromDate(new Date(mCurrentQuestionnaire.getLastAccessTime().getTime()));
				long end    = dtEndRilevazione;
				
				AnswerGroup answerGroup = new AnswerGroup(idq, idgr, String.valueOf(start), String.valueOf(end));
	
				int countAnswers = 0;
				int countAnswersExt = 0; 
				int countAnswersExtMedia = 0; 
				int countAnswersExtra = 0; 
				int countFiles = 0;
				
				int questionPos = 0;
				int idd = 0;
				
				int i = 0;
				for (Iterator<Question> iter = mListOfSortedQuestions.iterator(); iter.hasNext();) {
					
					Question question = iter.next();
					idd = question.getIdd();
					
					// Macro questions and tipos 49, 130 and 1300 store no answer row. For the
					// tipos other than macros, the extra values below are still handled.
					if (!((question.getMacroTipo() == 10011)
							|| (question.getTipo() == 49 )
							|| (question.getTipo() == 130 )
							|| (question.getTipo() == 1300 ))) {
						
						Answer answer = question.getAnswer();
						// Hashtable.contains tests values, so this asks whether index i was shown
						// at some step. The body also needs a non-null answer, so unanswered
						// questions are skipped either way.
						if (mHsStepIdx.contains(i) || (answer != null)) {
						
							if (answer != null) {
								
								answer.setIdq(idq);
								answer.setIdd(idd);
								answer.setIdgr(idgr);
								
								if (	(question.getMacroTipo() == 10009) || 
										(question.getMacroTipo() == 10010) ||
										(question.getMacroTipo() == 10013) ||
										(question.getMacroTipo() == 10007) || 
										(question.getMacroTipo() == 10005) ||
										(question.getMacroTipo() == 10004) ||
										(question.getMacroTipo() == 10012) ||
										(question.getTipo() == 121) || 
										(question.getTipo() == 63)
								) {
									
									// Extension rows are written one by one, and the answer's own
									// value is then replaced by the marker to show that the real
									// values are in the extension table. With an empty list, the
									// answer keeps its value.
									Vector<AnswerExt> list = question.getListOfAnswersExt();
									if (list != null && list.size() > 0) {
										AnswerExt answerExt;
										for(int j = 0; j < list.size(); j++) {
											
											answerExt = list.get(j);
											
											answerExt.setIdq(idq);
											answerExt.setIdd(idd);
											answerExt.setIdgr(idgr);
											
											//Crea un record in FileToSend per le domande con file allegati
											if(	question.getMacroTipo() == 10004 ||
												question.getMacroTipo() == 10005 ||
												question.getMacroTipo() == 10012 ||
												question.getMacroTipo() == 10010 ||
												question.getMacroTipo() == 10013
											){
												// For attachment types, val01 holds the local path.
												// It is replaced by the bare file name when the file
												// was queued, and kept as a path when the file was
												// not found.
												String filePath = answerExt.getVal01();
												String fileName = addFileToSend(idq, idd, idgr, answerExt.getProgressivo(), filePath);
												if(fileName != null){
													countFiles++;
													answerExt.setVal01(fileName);
												}
											}
											
											countAnswersExt++;
											AppDb.getInstance().getDAOFactory().getDAOAnswersExt().insertRecord(answerExt,true);
											Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExt: " + answerExt);

										}
										 
										answer.setVal(ANSWER_VALUE_FOR_ANSWERS_EXT);
									}
								}
								
								countAnswers++;
								AppDb.getInstance().getDAOFactory().getDAOAnswers().insertRecord(answer,true);
								Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answer: " + answer);

							}
						}
					}

					// Extra values and media share one running position that starts at 1, so three
					// extras and two media get positions 1 to 3 and 4 to 5. They are stored
					// whether or not the question was shown.
					if (question.getMacroTipo() != 10011) {
						
						questionPos = 1;
					
						Vector<AnswerExtra> listOfExtraValueAnswersExtra = question.getListOfExtraValueAnswersExtra();
						if (listOfExtraValueAnswersExtra != null && listOfExtraValueAnswersExtra.size() > 0) {
							
							for (Iterator<AnswerExtra> iterator = listOfExtraValueAnswersExtra.iterator(); iterator.hasNext();) {
								
								AnswerExtra answersExtra = iterator.next();
								answersExtra.setIdq(idq);
								answersExtra.setIdd(idd);
								answersExtra.setIdgr(idgr);
								answersExtra.setProgressivo(questionPos);
								
								countAnswersExtra++;
								AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().insertRecord(answersExtra,true); 
								Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExtra: " + answersExtra); 
								questionPos++;
							}
						}

						Vector<AnswerExtraMedia> listOfExtraValueAnswersExtraMedia = question.getListOfExtraValueAnswersExtraMedia();
						if (listOfExtraValueAnswersExtraMedia != null && listOfExtraValueAnswersExtraMedia.size() > 0) {
							for (AnswerExtraMedia answersExtraMedia : listOfExtraValueAnswersExtraMedia) {
								answersExtraMedia.setIdq(idq);
								answersExtraMedia.setIdd(idd);
								answersExtraMedia.setIdgr(idgr);
								answersExtraMedia.setProgressivo(questionPos);
								//Crea il file da spedire
								String filePath = answersExtraMedia.getLocalPath();
								// The file is queued under the position just assigned. A missing
								// file still stores the row, with a note in place of a file name.
								String fileName = addFileToSend(idq, idd, idgr, answersExtraMedia.getProgressivo(), filePath);
								if(fileName != null){
									answersExtraMedia.setFileName(fileName);
								}else{
									answersExtraMedia.setNotes("Media file not found");
								}
								
								countAnswersExtMedia++;
								// Media rows are stored through the extra-values DAO, in their
								// AnswerExtra form.
								AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().insertRecord(answersExtraMedia.getAnswerExtra(), true);
								Logger.d("AppDataCollection.storeDataCollection Saved question: " + question + " answerExtraMedia: " + answersExtraMedia);
								questionPos++;
							}
						}
						
					}
						
					i += 1;
					
				}
						
				
				if (loc != null ){
					// The location is stored as an extra answer under a fixed IDD, stamped with
					// the end time, and it counts toward countAnswers.
					Answer answer = new Answer(idq, idgr, 999999999, loc.getLocationString(), String.valueOf(end));
					countAnswers++;
					AppDb.getInstance().getDAOFactory().getDAOAnswers().insertRecord(answer, true);
				}
				
				answerGroup.setSummary(countAnswers,countAnswersExt,countFiles,countAnswersExtra,countAnswersExtMedia);

				AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().insertRecord(answerGroup,true);
				Logger.d("AppDataCollection.storeDataCollection Saved answerGroup: " + answerGroup);
				
				QuestionnairePersistence qp = new QuestionnairePersistence(mCurrentQuestionnaire);
				qp.clearPersistence();	//Pulisce i dati di persistenza del questionario
			
			}catch (Exception e){
				bReturn = false;
				Logger.e(e);		
			}
			
			//Genera il pdf di sommario del questionario
			saveSummaryHtmlFile();
	
		  	mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;
			
			return bReturn;
		}
 		
	}

	/**
	 * Drops the session without storing anything. Draft and snapshot files are left as they are.
	 */
	public void abortDataCollection() {
		synchronized (_lock) {
			resetDataCollection();
		}
	}

	public void storeDraftDataCollection(){
		storeDraftDataCollection("");
	}
	
	
	/**
	 * Saves the session as a draft file named after the current timestamp plus ".draft" and
	 * registers it in the drafts table. With the app bar enabled, every draft uses the fixed iddr,
	 * so an earlier draft of the same questionnaire is deleted along with its file and replaced.
	 * Otherwise a new iddr is drawn. The timer is stopped and the status set to CLOSED even when
	 * saving fails, while the in-memory state is kept.
	 */
	public void storeDraftDataCollection(String extraData){				
		synchronized (_lock) {
			cancelTimeoutTimer();
			FileOutputStream fout = null;
			try {
				String start  = String.valueOf(AppDateTime.getInstance().getCurrentTimeStamp());
				String draftFileName = start + ".draft";
				fout = App.getInstance().openFileOutput(draftFileName, Context.MODE_PRIVATE);		
				writeObject(fout);
				
				//Registra il draft nella tabella dei draft
				int idq  = mCurrentQuestionnaire.getIdq();
				int iddr = mAppBarEnable ? IDDR_DRAFT_FOR_APP_BAR : AppDb.getInstance().getDAOFactory().getDaoUuid().getNext("questionnairesdrafts");
				Logger.d("AppDataCollection.storeDraftDataCollection: idq " + mCurrentQuestionnaire.getIdq());
				AExtDAOQuestionnairesDrafts daoQuestionnairesDrafts = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();
				try{
					// At most one draft record is kept for each (iddr, idq) pair; an existing one
					// is removed together with its file before the insert.
					QuestionnaireDraft oQdPk = daoQuestionnairesDrafts.getRecord(iddr,idq);  //un solo draft per iddr e idq
					if(oQdPk!=null){
						//Distrugge il vecchio file
						App.getInstance().deleteFile(oQdPk.getDraftFileName());
						daoQuestionnairesDrafts.deleteRecord(oQdPk);
					}
				}catch (Exception e) {
					Logger.e(e);
				}
				daoQuestionnairesDrafts.insertRecord(new QuestionnaireDraft(idq,iddr,start,extraData,draftFileName),true);
			}catch (Exception e){
				Logger.e(e);
			}finally {
				try {
					if (fout != null)fout.close();
				} catch (Exception e) {
				}
			}
	 		mDataCollectionStatus = STATUS_DATACOLLECTION_CLOSED;
		}
	}
	
	
	public void deleteAllDraft() {
		synchronized (_lock) {
			try{
				AExtDAOQuestionnairesDrafts daoQuestionnairesDrafts = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();
				// Deletes each draft file and then its record. A failure on one draft is logged,
				// and the remaining drafts are still processed.
				for(Iterator iter = daoQuestionnairesDrafts.getRecord().iterator(); iter.hasNext();){
					QuestionnaireDraft qd = (QuestionnaireDraft) iter.next();
					if(qd != null){
						try{
							App.getInstance().deleteFile(qd.getDraftFileName());
							daoQuestionnairesDrafts.deleteRecord(qd);
							Logger.d("AppDataCollection.deleteAllDraft: deleted " + qd);
						}catch (Exception e) {
							Logger.e(e);
						}
					}
				}
			}catch (Exception e) {
				Logger.e(e);
			}
		}
	}
	
	
	/**
	 * True at the lowest step prevQuestion can reach, which is step 1 rather than 0 after a
	 * leading macro.
	 */
	public boolean isFirstQuestion() {
		return (mIdxCurrentStep == mIdxFirstStep) ? true : false;
	}

	/**
	 * Compares the last evaluated index, not the view index. After a call that stopped on a macro,
	 * the two can differ.
	 */
	public boolean isLastQuestion() {
		return (mIdxCurrentQuestion == mIdxLastQuestion) ? true : false;
	}

	/**
	 * True until a second step is recorded. Going back never removes entries, so once the user has
	 * moved forward it stays false.
	 */
	public boolean isJustStart() {
		return (mHsStepIdx.size() <= 1) ? true : false; // 1 è lo 0 quello iniziale
	}

	public int getDataCollectionStatus(){
		return mDataCollectionStatus; 
	}
	
	/**
	 * Counts navigable questions, macros included, and leaves out single-form questions.
	 */
	public int getNumOfQuestions(){
		return mIdxLastQuestion + 1; 
	}
	
	
	/**
	 * Ritorna il valore di riferimento della lookup. 
	 * Lo cerca prima tra le risposte delle domande collegate, poi tra le estensioni della tabgen.
	 */
	public String getReferenceValueOfLookup(Question question) {

		// A forced reference value is returned as it is set. Otherwise the referenced questions
		// are tried in order, and only those already shown count. The first non-empty answer wins,
		// or for tipo 18 the key from its extension row, and it is optionally mapped to a
		// reference field of its linked record. Failing that, the first TabGenExt key of a
		// referenced question's table is used. On this path the result ends with "||", so an empty
		// result becomes "||". A question that is neither referenced nor forced gives "".
		String fieldVal = "";
		
		try {
			if(question.isReferenced() || question.isForcedReferenceValue()){
				
				if(question.isForcedReferenceValue()){//	Se il valore è settato non si cerca, ma prende il valore settato
					fieldVal = question.getForcedReferenceValue();				
				}else{//	Altrimenti cerca i valori
					
					// Cerca come primo riferimento le risposte delle domande collegate
					Vector<Integer> 
						vReferenceLookupQuestionId               = question.getReferenceLookupQuestionId();                //Lista degli IDD delle domande da cui reperire il dato
					Vector<String>
						vReferenceLookupTabgenValRef             = question.getReferenceLookupTabgenValRef();              //Lista dei campi della tabgen da cui reperire il dato
					Vector<Question> 
						vectQuestVisualized = getVisualizedQuestion();
					Vector<Integer> 
						vectQuestionIDDVisualized = new Vector<Integer>();
					Iterator<Question> iterQuestVisualized = vectQuestVisualized.iterator();
					while (iterQuestVisualized.hasNext()){
						Question q = iterQuestVisualized.next();
						vectQuestionIDDVisualized.add(q.getIdd());
					}
					// The loop stops as soon as a value is found. Both reference vectors are read
					// at the same index, so they must have the same length.
					for(int i = 0; (i < vReferenceLookupQuestionId.size()) && (fieldVal.length() == 0); i++){
						int questionIDD = vReferenceLookupQuestionId.get(i);
						boolean findTypeLinkQuest = vectQuestionIDDVisualized.contains(questionIDD);
						if(findTypeLinkQuest){
							Question typeLinkQuest = null;
							typeLinkQuest = getRawQuestion(questionIDD);
							if(typeLinkQuest != null){
								fieldVal = typeLinkQuest.getAnswer() != null ? typeLinkQuest.getAnswer().getVal() : "";
								//Per le lookup collegate alla tabella gen la chiave è letta dall'answer ext
								if(typeLinkQuest.getTipo() == 18 && !typeLinkQuest.isCalendarEventTableIsMaster()){
									Vector<AnswerExt> currentAnswerValExt = typeLinkQuest.getListOfAnswersExt();
									if(currentAnswerValExt != null && currentAnswerValExt.size() > 1){
										String tgValues   = currentAnswerValExt.get(1).getVal01(); 
										int startTgValues = tgValues.indexOf("|-|") + 3; 
										int endTgValues   = tgValues.lastIndexOf("|"); 
										fieldVal          = tgValues.substring(startTgValues, endTgValues); 
									}
								}
							}else{
								fieldVal = "";
							}
							String tabgenValRef = vReferenceLookupTabgenValRef.get(i);
							//Ritorna il valore di riferimento del record della tabgen collegata
							if((tabgenValRef.length() > 0) && (fieldVal.length() > 0)){
								Question quest = getRawQuestion(questionIDD);
								String 
									tableName = quest.getLookupTableName();
								if(quest.getTipo() == 18 && quest.isCalendarEventTableIsMaster() ){
									tableName = quest.getCalendarEventsTableName();
								}
								TabGen tabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tableName, fieldVal);
								fieldVal = AppDb.getInstance().getDAOFactory().getDAOTabGen().getReferenceValue(NumberUtils.convertStringToInteger(tabgenValRef), tabGen);
							}
						}						
					}
					
					if(fieldVal.length() == 0){
						//Cerca il valore tra le estensioni della tabgen delle domande collegate
						for(int i = 0; i < vReferenceLookupQuestionId.size(); i++){
							int questionIDD = vReferenceLookupQuestionId.get(i);
							Question lookupQuest = getRawQuestion(questionIDD);
							if(lookupQuest != null){
								
								String tableName = lookupQuest.getLookupTableName();
								Vector<TabGenExt> selectResult = AppDb.getInstance().getDAOFactory().getDAOTabGenExt().getRecord(tableName, questionIDD);
								if(selectResult.size() > 0){
									fieldVal = selectResult.get(0).getKey();
								}
								if(fieldVal.length() > 0){
									break;
								}
							}
						}
					}
					
					fieldVal = fieldVal + "||";
					
				}
			}
			
		}catch(Exception e) {
			Logger.e(e);
		}
		return fieldVal;
	}


	/**
	 * Ritorna le chiavi della tabgen memorizzate nelle risposte della domanda 
	 */
	public Vector<String> getTabgenKeyInAnswerOfQuestion(Question question) {
	
		Vector<String> tgKeyInAnswerOfQuestion = new Vector<String>();
		
		// Applies only to macro types 10006, 10007, 10008, 10009 and 10010; other questions give
		// an empty vector. The keys come from answers stored in the database, not from the
		// in-memory session.
		if(question.getMacroTipo() == 10006 || 
			question.getMacroTipo() == 10007 || 
			question.getMacroTipo() == 10009 ||
			question.getMacroTipo() == 10010 ||
			question.getMacroTipo() == 10008  
			){
			
			int idd  = question.getIdd();
			int idq  = question.getIdq();
	
			try {
				String val = "";
				AExtDAOAnswersExt 
					daoAnswersExt = AppDb.getInstance().getDAOFactory().getDAOAnswersExt();
				boolean extKeysRead = false;
				for(Answer a : AppDb.getInstance().getDAOFactory().getDAOAnswers().getRecord(idq, idd)){
					val = a.getVal();
					// A marker answer means the keys are in the extension rows. Those rows are
					// read once per question, even if several answers carry the marker. Each key
					// is cut after the first "|-|" and loses its last character, so "T|-|K7|"
					// gives "K7".
					if(val.equals(ANSWER_VALUE_FOR_ANSWERS_EXT)){
						if(extKeysRead){
							continue;
						}
						extKeysRead = true;
						//Legge le chiavi dalle answer ext
						for(Iterator iter = daoAnswersExt.getRecord(idq, idd).iterator(); iter.hasNext();){
							AnswerExt ax = (AnswerExt) iter.next();
							String keyVal  = ax.getKeyval();
							int startIdx   = keyVal.indexOf("|-|") + 3; 
							int endIdx     = keyVal.length() - 1;
							String keyValDecoded = keyVal.substring(startIdx, endIdx); 
							tgKeyInAnswerOfQuestion.add(keyValDecoded);
						}
					}else{
						tgKeyInAnswerOfQuestion.add(val);
					}
				}
			} catch (Exception e){
				Logger.e(e);
			}
		
		}
		
		return tgKeyInAnswerOfQuestion;
	}


	/**
	 * Ritorna il ValueCompute relativo alla domanda riempita nell'Answer Ext
	 */
	public double getComputeValueOfLookupQuestion(int idd, int macroType) {

		// Sums the amounts of extension rows that have a linked TabGen record, but only when
		// macroType is 6; any other macroType gives 0. Tipos 128 and 129 multiply the amount by
		// val01. Tipo 16 does so only for rows whose acquisition record has a quantity and skips
		// the rest. Other tipos add the plain amount. Example: tipo 128 rows with amounts 2 and
		// 1.5 and val01 "3" and "2" give 6 + 3 = 9.
		double totalRes = 0;
		try{
			Question currentQuestion = getRawQuestion(idd);

			if(currentQuestion != null && 
				(
					(currentQuestion.getMacroTipo() == 10010) 
					|| (currentQuestion.getMacroTipo() == 10009) 
					|| (currentQuestion.getMacroTipo() == 10007) 
					|| (currentQuestion.getMacroTipo() == 10006) 
					|| (currentQuestion.getMacroTipo() == 10008) 
				)
			){
				
				Vector<AnswerExt> 
					listAnswersExt = currentQuestion.getListOfAnswersExt();
				
				if (listAnswersExt != null) {
					
					for (Iterator<AnswerExt> iterator = listAnswersExt.iterator(); iterator.hasNext();) {
							
						AnswerExt item = iterator.next();
						
						TabGen tabGen = item.getTg();
	
						//Calcola solo la somma (tipo 6)
						if (tabGen != null && macroType == 6) {
							
							double valueFromExtAcqAnswerGenerici = 0;
							double amount = 0;

							if(	currentQuestion.getTipo() == 128 || 
								currentQuestion.getTipo() == 129
							){
								valueFromExtAcqAnswerGenerici = NumberUtils.convertStringToDouble(item.getVal01(), 0);
								amount                        = tabGen.getAmount() * valueFromExtAcqAnswerGenerici; 
							}else{
								if(currentQuestion.getTipo() != 16){
									amount = tabGen.getAmount();
								}else{
									TabGenAcq tabGenAcq = item.getTga();
									if(tabGenAcq != null && tabGenAcq.isQta() ){				//Considera solo quelle con la qta
										valueFromExtAcqAnswerGenerici = NumberUtils.convertStringToDouble(item.getVal01(), 0);
										amount = tabGen.getAmount() * valueFromExtAcqAnswerGenerici;
									}else{
										continue;
									}
								}
							}	

							totalRes = totalRes + amount;
						}
						
					}
					
				} 

			}
			
		} catch (Exception e){
			Logger.e(e);
		}
		
		return totalRes;
		
	}

	/////////////////////////////////
	//Utilities
	/////////////////////////////////	
	public static String replaceLookupSeparatorWithUtilSeparator(String val){
		// Turns "||" into "<<>>" so that a later split on "|" keeps key and value together.
		// Example: "k1||v1|k2||v2" becomes "k1<<>>v1|k2<<>>v2", which splits into two tokens.
		return StringUtils.replace(val, LOOKUP_KEY_FIELD_VALUE_SEPARATOR, LOOKUP_APP_SEPARATOR);
	}
	
	/**
	 * Inverse of the method above, applied to each token after splitting.
	 */
	public static String replaceUtilSeparatorWithLookupSeparator(String val){
		return StringUtils.replace(val, LOOKUP_APP_SEPARATOR, LOOKUP_KEY_FIELD_VALUE_SEPARATOR);
	}

}
