/*
 * Builds AExtQuestionnaire objects for the read methods shown here. Each one merges the base
 * questionnaire row, its extension record, and the last-access and last-sync times from the param
 * table, then applies the questionnaire text translated into the current language. Reads follow
 * the path base row → getQExt → getAExtQ → getTranslatedQuestionnaire. updateRecord writes the
 * same pieces back: first the extension, then both param-table times, then the base row.
 * getRecordCounter finds the first lookup-backed question whose table is in a counter list and
 * returns that table's row count.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.SortListUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.ParamTableQuestionnaireLastAccess;
import com.belsaro.mdc.android.model.ParamTableQuestionnaireLastSync;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.Questionnaire;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

public class AExtDAOQuestionnaires extends DAOQuestionnaires implements AppParams.ParamsKeys{
	
	/**
	 * One translation DAO is created per instance on the same database handle and reused for every
	 * type-4 lookup.
	 */
	private AExtDAOTranslation daoT = null; 
	
	AExtDAOQuestionnaires(AppDb db) {
		super(db);
	
		daoT = new AExtDAOTranslation(db);
	}
	
	/**
	 * Returns q unchanged when q is null, the language is empty, no translation exists, the
	 * translated text is empty, or the lookup throws (the exception is logged). Otherwise it
	 * returns a new object with the translated text that keeps the id, language, enabled flag and
	 * extension.
	 */
	private AExtQuestionnaire getTranslatedQuestionnaire(AExtQuestionnaire q){
		// Get current lang from lang manager
		String lang = AppLang.getInstance().getLang();
		if( q != null && lang.length() > 0 ){
			try{
				// Translation type 4: questionnaire text
				Translation t = daoT.getRecord(lang, q.getIdq(), 0, 4);
				if(t != null){
					String traslatedQuestionnaireText =t.getTranslation();  
					if (traslatedQuestionnaireText.length() > 0 ){
						AExtQuestionnaire original = q;
						q = new AExtQuestionnaire( 
								q.getIdq(), 
								traslatedQuestionnaireText, 
								q.getLang(), 
								q.getEnabled(),
								q.getQuestionnaireExt()
						);
						// The times are not constructor arguments, so they are copied from the
						// original here; without these two lines the values loaded by getAExtQ
						// would be lost.
						q.setLastAccessTime(original.getLastAccessTime());
						q.setmLastSyncTime(original.getmLastSyncTime());
					}
				}
			}catch (Exception e) {
				Logger.e(e);
			}
		}
		return q;
	}
	
	/**
	 * Returns null when the extension lookup throws; the exception is only logged.
	 */
	private QuestionnaireExt getQExt( int idq ){
		QuestionnaireExt result = null;
		try {
			result = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().getRecord(idq);
		} catch (Exception e) {
			Logger.e(e);
		}
		return result;
	}
	
	/**
	 * Each time is read in its own try block, so a failure reading last access does not stop last
	 * sync from being read. On failure the field keeps whatever the AExtQuestionnaire constructor
	 * set.
	 */
	private AExtQuestionnaire getAExtQ( Questionnaire q, QuestionnaireExt qe ){
		AExtQuestionnaire aExtQ = new AExtQuestionnaire(q, qe);
		try {
			DAOParamTable dao = AppDb.getInstance().getDAOFactory().getDAOParamTable();
			// The param row is selected by the category string and the questionnaire id as text;
			// for example, id 12 becomes "12".
			ParamTableQuestionnaireLastAccess paramTableQuestionnaireLastAccess = new ParamTableQuestionnaireLastAccess( dao.getRecord("questionnaire_last_access", String.valueOf(q.getIdq())) );
			aExtQ.setLastAccessTime(paramTableQuestionnaireLastAccess.getLastAccessTime());
		} catch (Exception e) {
			Logger.e(e);
		}
		try {
			DAOParamTable dao = AppDb.getInstance().getDAOFactory().getDAOParamTable();
			ParamTableQuestionnaireLastSync paramTableQuestionnaireLastSync = new ParamTableQuestionnaireLastSync( dao.getRecord("questionnaire_last_sync", String.valueOf(q.getIdq())) );
			aExtQ.setmLastSyncTime(paramTableQuestionnaireLastSync.getLastSyncTime());
		} catch (Exception e) {
			Logger.e(e);
		}
		return aExtQ;
	}

	@Override
	public AExtQuestionnaire getRecord(int idq) throws Exception {
		// Translation runs last so that it can copy the times that getAExtQ has already loaded.
		return getTranslatedQuestionnaire( getAExtQ( super.getRecord(idq), getQExt(idq) ));
	}
	
	@Override
	public Vector<AExtQuestionnaire> getRecord() throws Exception{
		Vector<Questionnaire> qs = super.getRecord();
		
		Vector<AExtQuestionnaire> result = new Vector<>();
		for( Questionnaire q : qs ){
			// Per questionnaire this makes one extension query, two param-table queries and, when
			// a language is set, one translation query.
			result.add( getTranslatedQuestionnaire( getAExtQ( q, getQExt(q.getIdq()) ) ) );
		}
		return result;
	}
	
	public Vector<AExtQuestionnaire> getEnabledQuestionnaire(boolean orderByCategory) throws Exception{
		Vector<Questionnaire> qs = super.getEnabledQuestionnaire();
		
		Vector<AExtQuestionnaire> result = new Vector<>();
		for( Questionnaire q : qs ){
			result.add( getTranslatedQuestionnaire( getAExtQ( q, getQExt(q.getIdq()) ) ) );
		}
		// Sorting runs on the finished, translated objects; with false the order is the one
		// super.getEnabledQuestionnaire returned.
		if(orderByCategory){
			// Sort mode 1: by category
			SortListUtils.sort(result, 1);
		}
		return result;
	}

	@Override
	public int updateRecord( ModelInterface model, boolean massiveUpdateON) throws Exception {
		// The model must be an AExtQuestionnaire; any other type throws ClassCastException before
		// anything is written.
		AExtQuestionnaire aExt = ((AExtQuestionnaire)model);
		// Each of the three side writes logs and swallows its own failure, so the base update
		// below still runs. The return value comes only from that base update.
		try {
			AppDb.getInstance().getDAOFactory().getDAOQuestionnairesExt().updateRecord(aExt.getQuestionnaireExt(), massiveUpdateON);
		} catch (Exception e) {
			Logger.e(e);
		}
		try {
			AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord( new ParamTableQuestionnaireLastAccess( aExt.getIdq(), aExt.getLastAccessTime() ), true);
		} catch (Exception e) {
			Logger.e(e);
		}
		try {
			AppDb.getInstance().getDAOFactory().getDAOParamTable().massiveInsertOrReplaceRecord( new ParamTableQuestionnaireLastSync( aExt.getIdq(), aExt.getmLastSyncTime() ), true);
		} catch (Exception e) {
			Logger.e(e);
		}
		return super.updateRecord(model, massiveUpdateON);
	}

	public int getRecordCounter(int idq){
		// A null filter means the tables that the tab-gen definitions mark as counters are used.
		return getRecordCounter(idq, null);
	}
	
	public int getRecordCounter(int idq, Vector<String> filterLookupTables ){
		// Stays -1 when the table list is empty, no question matches, or an exception is caught.
		int result = -1;
		try {
			
			// Get the list of tabnames of tabgen where we must count the records 
			Vector<String> tabNameList = new Vector<>();
			if(filterLookupTables == null){
				
				// Get tables used as counter
				AExtDAOTabGenDef daoTG = AppDb.getInstance().getDAOFactory().getDAOTabGenDef();
				Vector<TabGenDef> vectTabDefList = daoTG.getRecordUsedAsCounter();
				if (vectTabDefList!=null){
					for (TabGenDef tabGenDef : vectTabDefList) {
						// Names are lowercased here, and the lookup name is lowercased before
						// contains. A caller-supplied filter is used as given, so it must already
						// be lowercase to match.
						tabNameList.add(tabGenDef.getTabName().toLowerCase());
					}
				}
			}else{
				tabNameList = filterLookupTables;
			}
			
			// With an empty list the question scan is skipped and the result stays -1.
			if(tabNameList.size()>0){
				Vector<Question> qs = AppDb.getInstance().getDAOFactory().getDAOQuestions().getQuestionsOfQuestionnaire(idq);
				for (int i=0; i< qs.size(); i++) {
					Question question = qs.elementAt(i); 
					// Question macro types backed by a lookup table
					if (	question.getMacroTipo() == 10006 ||
							question.getMacroTipo() == 10010 ||
							question.getMacroTipo() == 10009 ||
							question.getMacroTipo() == 10007 ||
							question.getMacroTipo() == 10008 ){
						
						String lookupTableName = question.getLookupTableName();
						// The first matching question wins: its table's row count is returned at
						// once and later questions are not examined.
						if( tabNameList.contains( lookupTableName.toLowerCase() ) ){
							// Count records of lookuptable
							return AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecordCount(lookupTableName);
						}
					}
				}
			}	
		} catch (Exception e) {
			Logger.e(e);
		}
		return result;
	}
	
}
