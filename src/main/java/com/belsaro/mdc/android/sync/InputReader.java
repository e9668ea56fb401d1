/*
 * Parses a sync payload, a byte array of line-feed-terminated text lines, and applies it to the
 * local database through the AppDb DAO factory. loadData makes two passes over the bytes. The
 * first pass checks that payloads declaring VERSION 2 or higher carry the end-of-data marker. The
 * second pass reads the command, table, field, operation and value lines and turns each complete
 * record into a model object that one of the per-table builders inserts, replaces or deletes.
 * Progress, the delete-all command and the final outcome go to an optional InputReaderListener.
 * The outcome is the alarm flag, the app-update request, the list of tables touched and any
 * resources of the global script.
 */
package com.belsaro.mdc.android.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Config;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.MdcScript;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.QuestionExt;
import com.belsaro.mdc.android.model.Questionnaire;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

/**
 * Instance state (alarm flag, update request, received tables, global script resources, abort
 * flag) is never reset by loadData, so a second loadData on the same instance reports values
 * carried over from the first.
 */
class InputReader {
	 
	/**
	 * Optional observer; every callback site checks it for null, so loading works the same with no
	 * listener attached.
	 */
	private InputReaderListener irl = null;
	void setInputReaderListener(InputReaderListener irl) { this.irl = irl; }
	void removeInputReaderListener() { this.irl = null; }

	private Context mContext = null;
	/**
	 * Set by abort() and read once per line in the second pass of loadData; nothing clears it
	 * again, so after an abort this instance skips every record line of any later load.
	 */
	private boolean mIsAbort = false;

	/**
	 * Becomes true the first time a non-delete tabgen record targets a table flagged for alarm,
	 * and then stays true for the rest of the load.
	 */
	private boolean mPlayAlarm = false;
	/**
	 * Set together with mAppDownloadUrl by updateApp when a CMD=UPDATE_APP line is read; a later
	 * UPDATE_APP line overwrites the URL.
	 */
	private boolean mIsRequiredToUpdateApp = false;
	private String mAppDownloadUrl = "";
	/**
	 * Snapshot of table names taken once in the constructor from the tabgendef records stored at
	 * that moment, so tabgendef rows received in the same payload do not change it.
	 */
	private Vector mListOfTablesPlayAlarm = null;
	/**
	 * May be the caller's own Vector, which is then grown in place and handed back through
	 * onEndProcessInputData.
	 */
	private Vector<String> mListOfTablesReceived = null;

	/**
	 * Stays null unless a type-300 script with a non-empty custom1 is inserted or replaced; the
	 * last such script parsed successfully wins.
	 */
	private IncludedLibFile[] mListOfMdcGlobalScriptAndResources = null;

	/**
	 * The alarm table list is read from the database here, so this instance must be built after
	 * the tabgendef definitions that should trigger the alarm are stored.
	 */
	InputReader (Context context, Vector<String> listOfTablesReceived) {
		mContext = context;
		// A null list is replaced by an empty one, so the contains and add calls made per record
		// in loadData never see null.
		mListOfTablesReceived = (listOfTablesReceived == null ? new Vector<String>(): listOfTablesReceived) ;
		mListOfTablesPlayAlarm = getTableNamesOfTabGenAppendDataAlarm();
	}

	InputReader (Context context) {
		// Delegates with a null list, which the main constructor turns into a fresh empty Vector.
		this(context, null);
	}

	/**
	 * Only requests a stop; loadData notices it at the next line of its second pass and still
	 * fires onEndProcessInputData.
	 */
	void abort() { mIsAbort = true; }

	/**
	 * Throws before touching the database when a VERSION 2+ payload lacks its terminator.
	 * Otherwise it applies lines in stream order, so commands and records act in the sequence the
	 * server wrote them. Bytes after the last line feed are never decoded by either pass.
	 */
	void loadData(byte[] data) throws Exception {
		if (irl != null) irl.onStartProcessInputData();

		// Validate data received: Search terminator (required only from VERSION 2)
		// Se viene trovato nessun comando di terminazione dati allora la ricezione dati non è andata a buon fine ...
		int inizioByte = 0;
		// Starts true so that payloads with no VERSION line, or with a version below 2, pass
		// validation without any terminator.
		boolean foundEndOfData = true;
		int version = 0;
		// First pass: only whole lines are examined, and the search stops at the first line
		// containing the terminator, so later lines are left to the second pass.
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 10) {
				String line = new String(data, inizioByte, i - inizioByte, "UTF-8");
				inizioByte = i+1;
				if (line.startsWith("VERSION=")) {
					// The value after "VERSION=" is parsed; from 2 upward the marker becomes
					// mandatory and foundEndOfData is cleared until it is seen.
					version = NumberUtils.convertStringToInteger(line.substring(8));
					if (version >= 2) foundEndOfData = false;
				}
				if (version >= 2) {
					// The marker may appear anywhere within a line, and it is checked on the
					// VERSION line itself too; this pass only counts lines read after the version
					// was set.
					if (line.indexOf("#!#!--END--!#!#") >= 0) {
						foundEndOfData = true;
						break;
					}
				}
			}
		}
		// Raised before any database work, so a truncated transfer leaves the stored data
		// untouched.
		if (foundEndOfData == false) throw new Exception("Invalid data received, data terminator not found.");

		// Second pass reuses inizioByte from zero; the terminator line matches none of the
		// prefixes below and is ignored here.
		inizioByte = 0;
		String desc ="";
		String currTable = "";
		String campi = "";
		String valori = "";
		// RO keeps its last value across lines and tables; a T= line does not reset it, so a V=
		// line with no preceding RO= reuses the previous operation.
		int RO = 0;
		int cnt_Table = 0;
		int cnt_Values = 0;
		int cnt_Records = 0;
		// Expected order per table is T=, one TF=, then RO= and V= pairs, e.g. T=questions,
		// TF=idq..., RO=1, V=..., RO=3, V=... yields one replace and one delete; each prefix block
		// below is tested independently on the same line.
		for (int i = 0; i < data.length; i ++) {		
			if (data[i] == 10) { 

				// Recupera descrizione
				desc = new String(data, inizioByte, i -inizioByte, "UTF-8");
				// Advancing past the line feed here keeps the next substring aligned even when
				// this line causes an early break.
				inizioByte = i+1;

				// Interrompi se richiesto
				if (mIsAbort) break;

				// Gestisco comandi
				if (desc.startsWith("CMD=")) {
					String command = desc.substring(4);

					// The clear happens at the point the command appears, so records already
					// applied earlier in this payload are wiped too.
					if (command.equals("DELETE_ALL")) {
						prepareDBForSyncAllData();
						if (irl != null) irl.onDeleteAllCommand();
					}

					if (command.startsWith("UPDATE_APP")) {
						// The URL is taken from the 12th character on, i.e. everything after
						// UPDATE_APP and one separator character; the command must therefore be
						// longer than UPDATE_APP alone or substring throws out of loadData.
						updateApp(command.substring(11));
					}
				}

				// Gestisco tabelle
				if (desc.startsWith("T=")) {
					// A new table resets all counters, so field and value lines from the previous
					// table cannot complete a record here.
					currTable = desc.substring(2);
					cnt_Table  = 0; // azzero il conteggio dei campi del record
					cnt_Values = 0; // azzero il conteggio dei valori del record
					cnt_Records = 0; // azzero il conteggio dei record della tabella
				}

				// Gestisco campi tabelle, incremento il conteggio dei campi del record
				if (desc.startsWith("TF=")) {
					// Only the last TF= line is kept, and a second TF= for the same table pushes
					// cnt_Table to 2, which makes every following RO= and V= for that table be
					// skipped until the next T=.
					campi = desc.substring(3);
					cnt_Table ++;
				}

				// Gestisco record operation, controllo di non avere più descrizioni di tabelle  
				if (desc.startsWith("RO=")) {
					// Parsed with Integer.parseInt, so a non-numeric operation throws out of
					// loadData and stops the load.
					if (cnt_Table == 1) RO = Integer.parseInt(desc.substring(3));
					else Logger.d("Invalid Table descriptor while read [RO] record.");
					// Reset even when the table descriptor is invalid, which re-arms the record
					// check so the next V= can complete a record.
					cnt_Values = 0;
				}

				// Gestisco valori tabelle, incremento il conteggio dei valori del record
				if (desc.startsWith("V=")) {
					// Counted even when cnt_Table is not 1; the insert test below also needs
					// cnt_Table == 1, so such values are never applied.
					cnt_Values ++;
					// Only the latest V= value is kept; a second V= without a fresh RO= makes
					// cnt_Values 2 and no record is produced.
					if (cnt_Table == 1) valori = desc.substring(2);
					else Logger.d("Invalid Table descriptor while read [V] record.");
				}

				// Inserisco il record nel DB solamente quando ho 1 caricato 1 descrizione di tabella, la descrizione dei campi e i valori
				if ((cnt_Table == 1) && (cnt_Values == 1)) {
					// Progress is sparse: up to 100 records it fires at multiples of 29 (29, 58,
					// 87), above 100 at multiples of 99 (198, 297, ...), so 99 itself is not
					// reported.
					cnt_Records ++;
					int n = cnt_Records;
					if (irl != null) {
						// Aggiorno la % di caricamento
						if (n > 100) {
							if (n % 99 == 0) irl.onProcessInputRecord(currTable, n);
						} else {
							if (n % 29 == 0) irl.onProcessInputRecord(currTable, n);
						}
					}
					// Keep track of the name of updated tables
					if (mListOfTablesReceived.contains(currTable) == false) mListOfTablesReceived.add(currTable);
					// Insert data
					cnt_Values = Integer.MIN_VALUE;
					// The table name is recorded even if the dispatcher ignores it. Setting
					// cnt_Values to Integer.MIN_VALUE first keeps the check above false on later
					// lines (e.g. a TF= or unknown line) until an RO= or T= resets it, so one V=
					// line inserts exactly once.
					InsertUpdateRecord(currTable, RO, campi, valori);
				}
			} //if (data[i] == 10)
		} //for i

		// Called also after an abort, with whatever flags and lists were gathered up to that
		// point.
		if (irl != null) irl.onEndProcessInputData(mPlayAlarm, mIsRequiredToUpdateApp, mAppDownloadUrl, mListOfTablesReceived, mListOfMdcGlobalScriptAndResources);
	}

	/**
	 * Empties the listed tables in this fixed order with a progress event of count 1 before each;
	 * configtable is not among them, so config entries survive a DELETE_ALL.
	 */
	private void prepareDBForSyncAllData() {
		/*
		 * Mantiene allineato il DB con la struttura dati prevista sul server MDC, pertanto se si riceve il comando DELETE_ALL 
		 * il caricamento dati DEVE provvedere ad eliminare i dati (e non le tabelle) prima di inserire i nuovi valori. 
         */
		try{
			// The first failing deleteAll skips every later one in the list; the error is only
			// logged and loadData goes on applying records on top of a partly cleared database.
			if (irl != null) irl.onProcessInputRecord("CLEAR questionnaires", 1);
			AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR questionnairesext", 1);
			AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR questionnairesgroups", 1);
			AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR questions", 1);
			AppDb.getInstance().getDAOFactory().getDAOQuestions().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR questionsext", 1);
			AppDb.getInstance().getDAOFactory().getDAOQuestionExt().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR questionsactions", 1);
			AppDb.getInstance().getDAOFactory().getDAOQuestionsActions().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR answersitems", 1);
			AppDb.getInstance().getDAOFactory().getDAOAnswersItems().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR tabgen", 1);
			AppDb.getInstance().getDAOFactory().getDAOTabGen().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR tabgenfirstsegment", 1);
			AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR tabgendef", 1);
			AppDb.getInstance().getDAOFactory().getDAOTabGenDef().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR tabgenext", 1);
			AppDb.getInstance().getDAOFactory().getDAOTabGenExt().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR answers", 1);
			AppDb.getInstance().getDAOFactory().getDAOAnswers().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR answersext", 1);
			AppDb.getInstance().getDAOFactory().getDAOAnswersExt().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR answersgroups", 1);
			AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR tabgenacq", 1);
			AppDb.getInstance().getDAOFactory().getDAOTabGenAcq().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR gpstracker", 1);
			AppDb.getInstance().getDAOFactory().getDAOGpsData().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR translations", 1);
			AppDb.getInstance().getDAOFactory().getDAOTranslation().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR scripts", 1);
			AppDb.getInstance().getDAOFactory().getDAOScript().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR answersextra", 1);
			AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR tabgen_local_sortorder", 1);
			AppDb.getInstance().getDAOFactory().getDAOTabGenLocalSortOrder().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR actionlog", 1);
			AppDb.getInstance().getDAOFactory().getDAOActionLog().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR dcpersistence", 1);
			AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteAll();
			if (irl != null) irl.onProcessInputRecord("CLEAR magicdata", 1);
			AppDb.getInstance().getDAOFactory().getDAOMagicData().deleteAll();

		}catch(Exception e){
			// Only log exception
			Logger.e(e);
		}
	}

	/**
	 * Only records the request; the actual update decision is left to the onEndProcessInputData
	 * receiver.
	 */
	private void updateApp(String url) {
		mIsRequiredToUpdateApp = true;
		mAppDownloadUrl = url;
	}

	/**
	 * The received name is lowercased before comparison, so "Questions" and "questions" reach the
	 * same builder.
	 */
	private void InsertUpdateRecord(String tabella, int RO, String campi, String valori) {

		String currTable = tabella.toLowerCase();

		// Tables with no matching branch are silently skipped, though loadData has already added
		// them to the received-tables list.
		if(currTable.equals(AppDb.TABLE_QUESTIONNAIRES.getName())){
			insertUpdateRecord_Questionnaires(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_QUESTIONNAIRESEXT.getName())){
			insertUpdateRecord_QuestionnairesExt(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName())){
			insertUpdateRecord_QuestionnairesGroups(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_QUESTIONS.getName())){
			insertUpdateRecord_Questions(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_QUESTIONSEXT.getName())){
			insertUpdateRecord_QuestionExt(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_QUESTIONSACTIONS.getName())){
			insertUpdateRecord_QuestionAction(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_ANSWERSITEMS.getName())){
			insertUpdateRecord_AnswersItems(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_TABGEN.getName())){
			insertUpdateRecord_TabGen(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName())){
			insertUpdateRecord_TabGenFirstSegment(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_TABGENEXT.getName())){
			insertUpdateRecord_TabGenExt(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_TABGENDEF.getName())){
			insertUpdateRecord_TabGenDef(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_CONFIGTABLE.getName())){
			insertUpdateRecord_ConfigTable(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_TABGENACQ.getName())){
			insertUpdateRecord_TabGenAcq(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_TRANSLATIONS.getName())){
			insertUpdateRecord_Translation(RO, campi, valori);
		}else if(currTable.equals(AppDb.TABLE_SCRIPTS.getName())){
			insertUpdateRecord_Script(RO, campi, valori);
		}

	}

	/**
	 * Returns 0 when the DAO throws, after logging; no caller here reads the result, so a failed
	 * write only shows in the log.
	 */
	private int insertOrReplaceHelper(DAO2 daoTable, ModelInterface model) {
		int ris = 0;
		try {
			ris = daoTable.massiveInsertOrReplaceRecord(model, false);
		} catch (Exception e) {
			Logger.e(e);
		}
		return ris;
	}

	/**
	 * Same pattern as insertOrReplaceHelper for deletes: exceptions are logged and reported as 0.
	 */
	private int deleteHelper(DAO2 daoTable, ModelInterface model) {
		int ris = 0;
		try {
			ris = daoTable.deleteRecord(model);
		} catch (Exception e) {
			Logger.e(e);
		}
		return ris;
	}

	private void insertUpdateRecord_Questionnaires(int RO, String campi, String valori){

		// Every builder follows this pattern: FieldsValuesUtil pairs the TF= field list with the
		// V= values and each model field is fetched by its column name.
		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		Questionnaire questionnaire = new Questionnaire(
				valueUtils.getValueInt("idq"),
				valueUtils.getValueString("descrizione"),
				valueUtils.getValueString("lang"),
				valueUtils.getValueInt("enable"));

		// Insert or delete record (RO 3 = delete)
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			// The same fully built model is used for delete and replace, so the DAO picks what it
			// needs from it.
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnaires(), questionnaire);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnaires(), questionnaire);
		}

	}

	private void insertUpdateRecord_QuestionnairesExt(int RO, String campi, String valori){

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// Arguments are passed positionally, so their order must match the QuestionnaireExt
		// constructor, not the column order of the payload.
		QuestionnaireExt questionnaireExt = new QuestionnaireExt(
				valueUtils.getValueInt("idq"),
				valueUtils.getValueString("img"),
				valueUtils.getValueInt("flag1"),
				valueUtils.getValueInt("flag2"),
				valueUtils.getValueInt("flag3"),
				valueUtils.getValueString("flag4"),
				valueUtils.getValueString("flag5"));

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt(), questionnaireExt);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt(), questionnaireExt);
		}

	}

	private void insertUpdateRecord_QuestionnairesGroups(int RO, String campi, String valori){

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// Constructor order here mixes strings first and integers last; reordering the lookups
		// would silently swap values between fields of the same type.
		QuestionnairesGroups questionnairesGroups = new QuestionnairesGroups(
				valueUtils.getValueString("descrizione"),
				valueUtils.getValueString("flag4"),
				valueUtils.getValueString("flag5"),
				valueUtils.getValueString("idqlist"),
				valueUtils.getValueString("img"),
				valueUtils.getValueInt("flag1"),
				valueUtils.getValueInt("flag2"),
				valueUtils.getValueInt("flag3"),
				valueUtils.getValueInt("idqg")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups(), questionnairesGroups);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups(), questionnairesGroups);
		}

	}

	private void insertUpdateRecord_Questions(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// Conditions and actions travel as plain strings; only the ids, type, order and required
		// flag are read as integers.
		Question question = new Question(	
				valueUtils.getValueInt("idq"),
				valueUtils.getValueInt("idd"),
				valueUtils.getValueString("descrizione"),
				valueUtils.getValueInt("tipo"),
				valueUtils.getValueInt("idri"),
				valueUtils.getValueInt("qorder"),
				valueUtils.getValueString("valdef"),
				valueUtils.getValueInt("required"),
				valueUtils.getValueString("condizioneval"),
				valueUtils.getValueString("condizione"),
				valueUtils.getValueString("condizionep1"),
				valueUtils.getValueString("condizionep2"),
				valueUtils.getValueString("azione"),
				valueUtils.getValueString("azioneelse"),
				valueUtils.getValueString("azionep1"),
				valueUtils.getValueString("azionep2"),
				valueUtils.getValueString("azioneelsep1"),
				valueUtils.getValueString("azioneelsep2"));

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestions(), question);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestions(), question);
		}

	}

	private void insertUpdateRecord_QuestionExt(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// The five data fields are read as strings and passed first, then idd, idq and type as
		// integers.
		QuestionExt questionExt = new QuestionExt(	
				valueUtils.getValueString("data01"),
				valueUtils.getValueString("data02"),
				valueUtils.getValueString("data03"),
				valueUtils.getValueString("data04"),
				valueUtils.getValueString("data05"),
				valueUtils.getValueInt("idd"),
				valueUtils.getValueInt("idq"),
				valueUtils.getValueInt("type")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionExt(), questionExt);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionExt(), questionExt);
		}

	}

	private void insertUpdateRecord_QuestionAction(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// custom10 sits between custom1 and custom2 in the argument list, mirroring the
		// constructor, so the list must not be renumbered naturally.
		QuestionAction questionAction = new QuestionAction(
				valueUtils.getValueString("action"),
				valueUtils.getValueString("actionp1"),
				valueUtils.getValueString("actionp2"),
				valueUtils.getValueString("custom1"),
				valueUtils.getValueString("custom10"),
				valueUtils.getValueString("custom2"),
				valueUtils.getValueString("custom3"),
				valueUtils.getValueString("custom4"),
				valueUtils.getValueString("custom5"),
				valueUtils.getValueString("custom6"),
				valueUtils.getValueString("custom7"),
				valueUtils.getValueString("custom8"),
				valueUtils.getValueString("custom9"),
				valueUtils.getValueString("descrizione"),
				valueUtils.getValueString("img"),
				valueUtils.getValueInt("ida"),
				valueUtils.getValueInt("idd"),
				valueUtils.getValueInt("idq")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionsActions(), questionAction);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOQuestionsActions(), questionAction);
		}

	}

	private void insertUpdateRecord_AnswersItems(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// Descriptive strings come first, then the integer ids idi and idri and the item order.
		AnswerItem answerItem = new AnswerItem(	
				valueUtils.getValueString("descrizione"),
				valueUtils.getValueString("varreturn"),
				valueUtils.getValueInt("idi"),
				valueUtils.getValueInt("idri"),
				valueUtils.getValueInt("itemorder")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOAnswersItems(), answerItem);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOAnswersItems(), answerItem);
		}

	}

	private void insertUpdateRecord_TabGen(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// tabname plus reckey come first, followed by twenty generic value columns read as
		// strings.
		TabGen tabGen = new TabGen(	
				valueUtils.getValueString("tabname"),
				valueUtils.getValueString("reckey"),
				valueUtils.getValueString("val01"),
				valueUtils.getValueString("val02"),
				valueUtils.getValueString("val03"),
				valueUtils.getValueString("val04"),
				valueUtils.getValueString("val05"),
				valueUtils.getValueString("val06"),
				valueUtils.getValueString("val07"),
				valueUtils.getValueString("val08"),
				valueUtils.getValueString("val09"),
				valueUtils.getValueString("val10"),
				valueUtils.getValueString("val11"),
				valueUtils.getValueString("val12"),
				valueUtils.getValueString("val13"),
				valueUtils.getValueString("val14"),
				valueUtils.getValueString("val15"),
				valueUtils.getValueString("val16"),
				valueUtils.getValueString("val17"),
				valueUtils.getValueString("val18"),
				valueUtils.getValueString("val19"),
				valueUtils.getValueString("val20")
			);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGen(), tabGen);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGen(), tabGen);
			// The alarm check runs only on insert or replace and only until the flag first turns
			// true; deletes never raise it.
			if (mPlayAlarm == false) {
				// Matches the record's table name exactly against the names captured by
				// getTableNamesOfTabGenAppendDataAlarm.
				if (mListOfTablesPlayAlarm.contains(tabGen.getTabName())) {
					mPlayAlarm = true;
				}
			}
		}

	}

	private void insertUpdateRecord_TabGenFirstSegment(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// isupdated is the only integer among the segment fields; the rest, including the ten
		// values, are strings.
		TabGenSegment tabGenFirstSegment = new TabGenSegment(
				valueUtils.getValueString("reckey"),
				valueUtils.getValueString("rectype"),
				valueUtils.getValueString("tabname"),
				valueUtils.getValueInt("isupdated"),
				valueUtils.getValueString("val01"),
				valueUtils.getValueString("val02"),
				valueUtils.getValueString("val03"),
				valueUtils.getValueString("val04"),
				valueUtils.getValueString("val05"),
				valueUtils.getValueString("val06"),
				valueUtils.getValueString("val07"),
				valueUtils.getValueString("val08"),
				valueUtils.getValueString("val09"),
				valueUtils.getValueString("val10")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) { 
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenSegment(), tabGenFirstSegment);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenSegment(), tabGenFirstSegment);
		}

	}

	private void insertUpdateRecord_TabGenExt(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// idd and flags 1 to 3 are integers; defvalue and flags 4 and 5 stay strings.
		TabGenExt tabGenExt = new TabGenExt(
				valueUtils.getValueString("tabname"),
				valueUtils.getValueString("reckey"),
				valueUtils.getValueInt("idd"),
				valueUtils.getValueString("defvalue"),
				valueUtils.getValueInt("flag1"),
				valueUtils.getValueInt("flag2"),
				valueUtils.getValueInt("flag3"),
				valueUtils.getValueString("flag4"),
				valueUtils.getValueString("flag5")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) { 
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenExt(), tabGenExt);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenExt(), tabGenExt);
		}

	}

	private void insertUpdateRecord_TabGenDef(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// The definition carries twenty description columns plus idxvalkey, mirroring the twenty
		// value columns of tabgen.
		TabGenDef tabGenDef = new TabGenDef(
				valueUtils.getValueString("tabname"),
				valueUtils.getValueString("tabdesc"),
				valueUtils.getValueInt("flag1"),
				valueUtils.getValueInt("flag2"),
				valueUtils.getValueInt("flag3"),
				valueUtils.getValueString("flag4"),
				valueUtils.getValueString("flag5"),
				valueUtils.getValueInt("idxvalkey"),
				valueUtils.getValueString("descval01"),
				valueUtils.getValueString("descval02"),
				valueUtils.getValueString("descval03"),
				valueUtils.getValueString("descval04"),
				valueUtils.getValueString("descval05"),
				valueUtils.getValueString("descval06"),
				valueUtils.getValueString("descval07"),
				valueUtils.getValueString("descval08"),
				valueUtils.getValueString("descval09"),
				valueUtils.getValueString("descval10"),
				valueUtils.getValueString("descval11"),
				valueUtils.getValueString("descval12"),
				valueUtils.getValueString("descval13"),
				valueUtils.getValueString("descval14"),
				valueUtils.getValueString("descval15"),
				valueUtils.getValueString("descval16"),
				valueUtils.getValueString("descval17"),
				valueUtils.getValueString("descval18"),
				valueUtils.getValueString("descval19"),
				valueUtils.getValueString("descval20")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) { 
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenDef(), tabGenDef);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenDef(), tabGenDef);
		}

	}

	// Inserisco i dati nella tabella configtable (Entry di configurazione)
	private void insertUpdateRecord_ConfigTable(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// Config entries are name/value string pairs; unlike most tables, configtable is not
		// cleared by DELETE_ALL.
		Config config = new Config(
				valueUtils.getValueString("paramname"),
				valueUtils.getValueString("paramvalue")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOConfig(), config);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOConfig(), config);
		}

	}

	// Inserisco i dati nella tabella TabGenAcq (Campi personalizzati)
	private void insertUpdateRecord_TabGenAcq(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// As in questionsactions, custom10 is passed right after custom1 to follow the constructor
		// order.
		TabGenAcq tabGenAcq = new TabGenAcq(
				valueUtils.getValueString("custom1"),
				valueUtils.getValueString("custom10"),
				valueUtils.getValueString("custom2"),
				valueUtils.getValueString("custom3"),
				valueUtils.getValueString("custom4"),
				valueUtils.getValueString("custom5"),
				valueUtils.getValueString("custom6"),
				valueUtils.getValueString("custom7"),
				valueUtils.getValueString("custom8"),
				valueUtils.getValueString("custom9"),
				valueUtils.getValueString("descrizione"),
				valueUtils.getValueInt("acqorder"),
				valueUtils.getValueInt("idacq"),
				valueUtils.getValueInt("idgracq"),
				valueUtils.getValueInt("readonly"),
				valueUtils.getValueInt("tipo")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenAcq(), tabGenAcq);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTabGenAcq(), tabGenAcq);
		}

	}

	// Inserisco i dati nella tabella Translation
	private void insertUpdateRecord_Translation(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// idk is read as a string while id, idt and tipo are read as integers.
		Translation traslation = new Translation(
				valueUtils.getValueString("custom1"),
				valueUtils.getValueString("custom2"),
				valueUtils.getValueString("custom3"),
				valueUtils.getValueString("custom4"),
				valueUtils.getValueString("custom5"),
				valueUtils.getValueString("lang"),
				valueUtils.getValueString("translation"),
				valueUtils.getValueInt("id"),
				valueUtils.getValueInt("idt"),
				valueUtils.getValueString("idk"),
				valueUtils.getValueInt("tipo")
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOTranslation(), traslation);
		} else {
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOTranslation(), traslation);
		}

	}

	// Inserisco i dati nella tabella Scripts
	private void insertUpdateRecord_Script(int RO, String campi, String valori) {

		FieldsValuesUtil valueUtils = new FieldsValuesUtil(campi, valori);
		// custom1 and type are read up front because they are needed again after the insert to
		// detect the global script.
		String strCustom1 = valueUtils.getValueString("custom1");
		int typeScript = valueUtils.getValueInt("type");
		MdcScript mdcScript = new MdcScript(
				strCustom1,
				valueUtils.getValueString("custom2"),
				valueUtils.getValueString("custom3"),
				valueUtils.getValueString("custom4"),
				valueUtils.getValueString("custom5"),
				valueUtils.getValueString("script"),
				valueUtils.getValueInt("idd"),
				valueUtils.getValueInt("idq"),
				valueUtils.getValueInt("idref"),
				typeScript
				);

		// Insert or delete record
		if (RO == SyncClient.SYNC_OPCODE_DELETE) {
			deleteHelper(AppDb.getInstance().getDAOFactory().getDAOScript(), mdcScript);
		} else {
			// The script row is stored before its resource list is parsed, so a JSON failure still
			// leaves the script in the database.
			insertOrReplaceHelper(AppDb.getInstance().getDAOFactory().getDAOScript(), mdcScript);

			// Type 300 is the MDC global script: custom1 holds the list of its included resources
			if (typeScript == 300 && strCustom1.isEmpty() == false) {
				try {
					// Load JSON array of IncludedLibFile
					Gson gson = new Gson();
					// Replaces any list parsed from an earlier type-300 script in the same load;
					// if parsing throws, the error is logged and the previous list is kept.
					mListOfMdcGlobalScriptAndResources = gson.fromJson(strCustom1, IncludedLibFile[].class);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}

	}


	/**
	 * Collects names of tabgendef entries whose alarm-on-append flag is set; any database error is
	 * logged and yields an empty or partial list, which only disables the alarm.
	 */
	private Vector<String> getTableNamesOfTabGenAppendDataAlarm() {
		Vector<String> tableNames = new Vector<>();

		try {
			// Reads every tabgendef record; a null result is treated like an empty table.
			Vector vTabDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord();
			if (vTabDef != null) {
				for (int i=0; i<vTabDef.size(); i++) {
					TabGenDef tabGen = (TabGenDef) vTabDef.elementAt(i);
					// Each element is cast to TabGenDef, so the DAO must return only that type.
					if (tabGen.isPlayAllarmWhenAppendRecord()) tableNames.add(tabGen.getTabName());
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		// Never null, so contains() in insertUpdateRecord_TabGen is always safe to call.
		return tableNames;
	}

} // InputReader
