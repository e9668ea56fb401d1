/*
 * Hands out one cached data-access object per table family, building each lazily on first request
 * and closing them on demand. Every getter checks its private field, constructs the matching AExt
 * DAO with AppDb.getInstance() when the field is null, stores it and returns it, so repeated calls
 * on the same factory yield the same object. closeAll walks the fields, closes whichever DAOs were
 * created and nulls them, so the next getter call builds a fresh DAO. A reference obtained before
 * closeAll therefore points to an object whose close() has already run, while the factory hands
 * out a new one.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;

/**
 * Declared abstract with no abstract members, so it is used only through a subclass instance, and
 * each instance keeps its own independent set of cached DAOs because the fields are not static.
 */
public abstract class ADAOFactory {

	/**
	 * Every field starts null, meaning not yet created or already closed; a non-null value is the
	 * single cached DAO that the matching getter returns and that closeAll must close.
	 */
	private AExtDAOAnswers            		daoAnswers             = null;
	private AExtDAOAnswersExt         		daoAnswersExt          = null;
	private AExtDAOAnswersGroups      		daoAnswersGroups       = null;
	private AExtDAOAnswersItems       		daoAnswersItems        = null;
	private AExtDAOConfig             		daoConfig              = null;
	private AExtDAOQuestionnaires     		daoQuestionnaires      = null;
	private AExtDAOQuestionnairesExt  		daoQuestionnairesExt   = null;
	private AExtDAOQuestionnairesGroups 	daoQuestionnairesGroups= null;
	private AExtDAOQuestionnairesDrafts 	daoQuestionnairesDrafts= null;
	private AExtDAOQuestions          		daoQuestions           = null;
	private AExtDAOQuestionsExt       		daoQuestionsExt        = null;
	private AExtDAOQuestionsActions		 	daoQuestionsActions    = null;
	private AExtDAOUuid              		daoUuid           	   = null;
	private AExtDAOTabGen    				daoTabGen    		   = null;
	/**
	 * Filled and returned by getDAOTabGenSegment, and closed in closeAll like the others.
	 */
	private AExtDAOTabGenSegment 			daoTabGenFirstSegment  = null;
	private AExtDAOTabGenExt     			daoTabGenExt    	   = null;
	private AExtDAOTabGenDef     			daoTabGenDef    	   = null;
	private AExtDAOTabGenAcq     			daoTabGenAcq    	   = null;
	private AExtDAOTabGenLocalSortOrder		daoTabGenLocalSortOrder=null;
	private AExtDAOGpsData 					daoGpsData    		   = null;
	private AExtDAOFileToSend 				daoFileToSend  		   = null;
	private AExtDAOTranslation 				daoTranslation 		   = null;
	private AExtDAOScripts 					daoScripts     		   = null;
	private AExtDAOParamTable 				daoParamTable 		   = null;
	private AExtDAOCalendarEvents 			daoCalendarEvents 	   = null;
	private AExtDAONotificationHistory 		daoNotificationHistory = null;
	private AExtDAOAnswersExtra 			daoAnswersExtra 	   = null;
	private AExtDAOActionLog 				daoActionLog 		   = null;
	private AExtDAODcPersistence 			daoDcPersistence 	   = null;
	private AExtDAOMagicData 			    daoMagicData 	   	   = null;

	/**
	 * The same lazy pattern repeats in every getter below. On a null field, the first call
	 * constructs the DAO with the AppDb singleton and caches it, and later calls return that
	 * cached object. After closeAll the field is null again, so the next call creates a new
	 * instance. The AExt constructors are package-private, so code outside this package cannot
	 * call them directly.
	 */
	public AExtDAOAnswers getDAOAnswers() {
		if (daoAnswers == null) daoAnswers = new AExtDAOAnswers(AppDb.getInstance());
		return daoAnswers;
	}
	public AExtDAOAnswersExt getDAOAnswersExt() {
		if (daoAnswersExt == null)  daoAnswersExt = new AExtDAOAnswersExt(AppDb.getInstance());
		return daoAnswersExt;
	}
	public AExtDAOAnswersGroups getDAOAnswersGroups() {
		if (daoAnswersGroups == null) daoAnswersGroups = new AExtDAOAnswersGroups(AppDb.getInstance());
		return daoAnswersGroups;
	}
	public AExtDAOAnswersItems getDAOAnswersItems() {
		if (daoAnswersItems == null) daoAnswersItems = new AExtDAOAnswersItems(AppDb.getInstance());
		return daoAnswersItems;
	}
	public AExtDAOConfig getDAOConfig() {
		if (daoConfig == null) daoConfig = new AExtDAOConfig(AppDb.getInstance());
		return daoConfig;
	}
	public AExtDAOQuestionnaires getDAOQuestionnaires() {
		if (daoQuestionnaires == null) daoQuestionnaires = new AExtDAOQuestionnaires(AppDb.getInstance());
		return daoQuestionnaires;
	}
	public AExtDAOQuestionnairesExt getDAOQuestionnairesExt() {
		if (daoQuestionnairesExt == null) daoQuestionnairesExt = new AExtDAOQuestionnairesExt(AppDb.getInstance());
		return daoQuestionnairesExt;
	}
	public AExtDAOQuestionnairesGroups getDAOQuestionnairesGroups() {
		if (daoQuestionnairesGroups == null) daoQuestionnairesGroups = new AExtDAOQuestionnairesGroups(AppDb.getInstance());
		return  daoQuestionnairesGroups;		
	}
	public AExtDAOQuestionnairesDrafts getDAOQuestionnairesDrafts() {
		if (daoQuestionnairesDrafts == null) daoQuestionnairesDrafts = new AExtDAOQuestionnairesDrafts(AppDb.getInstance());
		return  daoQuestionnairesDrafts;		
	}	
	public AExtDAOQuestions getDAOQuestions() {
		if (daoQuestions == null) daoQuestions = new AExtDAOQuestions(AppDb.getInstance());
		return daoQuestions;
	}
	/**
	 * Backs the daoQuestionsExt field; the getter name differs from the field and type names, so
	 * search by field when tracing usage.
	 */
	public AExtDAOQuestionsExt getDAOQuestionExt() {
		if (daoQuestionsExt ==  null) daoQuestionsExt = new AExtDAOQuestionsExt(AppDb.getInstance());
		return daoQuestionsExt;
	}
	public AExtDAOQuestionsActions getDAOQuestionsActions() {
		if (daoQuestionsActions ==  null) daoQuestionsActions = new AExtDAOQuestionsActions(AppDb.getInstance());
		return daoQuestionsActions;
	}
	/**
	 * Same lazy pattern for daoUuid; the method name uses Dao rather than DAO, unlike its
	 * neighbours.
	 */
	public AExtDAOUuid getDaoUuid() {
		if(daoUuid == null) daoUuid = new AExtDAOUuid(AppDb.getInstance());				
		return daoUuid;
	}
	public AExtDAOTabGen getDAOTabGen() {
		if(daoTabGen == null) daoTabGen = new AExtDAOTabGen(AppDb.getInstance());
		return daoTabGen;
	}
	
	public AExtDAOTabGenSegment getDAOTabGenSegment() {
		if(daoTabGenFirstSegment == null) daoTabGenFirstSegment = new AExtDAOTabGenSegment(AppDb.getInstance());
		return daoTabGenFirstSegment;
	}
	
	public AExtDAOTabGenExt getDAOTabGenExt() {
		if(daoTabGenExt == null) daoTabGenExt = new AExtDAOTabGenExt(AppDb.getInstance());
		return daoTabGenExt;
	}
	public AExtDAOTabGenDef getDAOTabGenDef() {
		if(daoTabGenDef == null) daoTabGenDef = new AExtDAOTabGenDef(AppDb.getInstance());
		return daoTabGenDef;
	}
	public AExtDAOTabGenAcq getDAOTabGenAcq() {
		if(daoTabGenAcq == null) daoTabGenAcq = new AExtDAOTabGenAcq(AppDb.getInstance());
		return daoTabGenAcq;
	}
	public AExtDAOTabGenLocalSortOrder getDAOTabGenLocalSortOrder() {
		if(daoTabGenLocalSortOrder == null) daoTabGenLocalSortOrder = new AExtDAOTabGenLocalSortOrder(AppDb.getInstance());
		return daoTabGenLocalSortOrder;
	}
	public AExtDAOGpsData getDAOGpsData() {
		if(daoGpsData == null) daoGpsData = new AExtDAOGpsData(AppDb.getInstance());
		return daoGpsData;
	}
	public AExtDAOFileToSend getDAOFileToSend() {
		if(daoFileToSend == null) daoFileToSend = new AExtDAOFileToSend(AppDb.getInstance());
		return daoFileToSend;
	}
	public AExtDAOTranslation getDAOTranslation() {
		if(daoTranslation == null) daoTranslation = new AExtDAOTranslation(AppDb.getInstance());
		return daoTranslation;
	}
	
	
	/**
	 * Returns the daoScripts field, despite the singular method name.
	 */
	public AExtDAOScripts getDAOScript() {
		if(daoScripts == null) daoScripts = new AExtDAOScripts(AppDb.getInstance());
		return daoScripts;
	}

	public AExtDAOParamTable getDAOParamTable() {
		if(daoParamTable == null) daoParamTable = new AExtDAOParamTable(AppDb.getInstance());
		return daoParamTable;
	}
	
	public AExtDAOCalendarEvents getDAOCalendarEvents() {
		if(daoCalendarEvents == null) daoCalendarEvents = new AExtDAOCalendarEvents(AppDb.getInstance());
		return daoCalendarEvents;
	}
	
	public AExtDAONotificationHistory getDAONotificationHistory() {
		if(daoNotificationHistory == null) daoNotificationHistory = new AExtDAONotificationHistory(AppDb.getInstance());
		return daoNotificationHistory;
	}
	
	public AExtDAOAnswersExtra getDAOAnswersExtra() {
		if(daoAnswersExtra == null) daoAnswersExtra = new AExtDAOAnswersExtra(AppDb.getInstance());
		return daoAnswersExtra;
	}
	
	public AExtDAOActionLog getDAOActionLog() {
		if(daoActionLog == null) daoActionLog = new AExtDAOActionLog(AppDb.getInstance());
		return daoActionLog;
	}
	
	public AExtDAODcPersistence getDAODcPersistence() {
		if(daoDcPersistence == null) daoDcPersistence = new AExtDAODcPersistence(AppDb.getInstance());
		return daoDcPersistence;
	}

	public AExtDAOMagicData getDAOMagicData() {
		if(daoMagicData == null) daoMagicData = new AExtDAOMagicData(AppDb.getInstance());
		return daoMagicData;
	}

	
	public void deleteAllTables() {

	}

	/**
	 * Closes every DAO created since construction or the last closeAll, and resets its field to
	 * null. Null checks skip DAOs that were never requested, so nothing is created just to be
	 * closed, and a second call in a row does nothing. If one close() throws, the exception leaves
	 * the method and the fields checked after it keep their DAOs.
	 */
	public void closeAll() {
		// Nulling right after close keeps the getters from returning a closed DAO; the next getter
		// call rebuilds it.
		if (daoAnswers != null)         {daoAnswers.close();          daoAnswers = null;}
		if (daoAnswersExt != null)      {daoAnswersExt.close();       daoAnswersExt = null;}
		if (daoAnswersGroups != null)   {daoAnswersGroups.close();    daoAnswersGroups = null;}
		if (daoAnswersItems != null)    {daoAnswersItems.close();     daoAnswersItems = null;}
		if (daoConfig != null)          {daoConfig.close();           daoConfig = null;}
		if (daoQuestionnaires != null)  {daoQuestionnaires.close();   daoQuestionnaires = null;}
		if (daoQuestionnairesExt != null) {daoQuestionnairesExt.close();daoQuestionnairesExt = null;}
		if (daoQuestionnairesGroups != null) {daoQuestionnairesGroups.close();daoQuestionnairesGroups = null;}
		if (daoQuestionnairesDrafts != null) {daoQuestionnairesDrafts.close();daoQuestionnairesDrafts = null;}
		if (daoQuestions != null)       {daoQuestions.close();       daoQuestions = null;}
		if (daoQuestionsExt != null)    {daoQuestionsExt.close();      daoQuestionsExt = null;}
		if (daoQuestionsActions != null) {daoQuestionsActions.close();  daoQuestionsActions = null;}
		if (daoUuid != null)     		{daoUuid.close(); 			 daoUuid = null;}
		if (daoTabGen != null)      	{daoTabGen.close();  		 daoTabGen = null;}
		// Field used by getDAOTabGenSegment; the field name and the getter name differ.
		if (daoTabGenFirstSegment != null){daoTabGenFirstSegment.close();daoTabGenFirstSegment=null;}
		if (daoTabGenExt != null)    	{daoTabGenExt.close(); 	   	 daoTabGenExt = null;}
		if (daoTabGenDef != null)    	{daoTabGenDef.close();  	 daoTabGenDef = null;}
		if (daoTabGenAcq != null)    	{daoTabGenAcq.close();  	 daoTabGenAcq = null;}
		if (daoTabGenLocalSortOrder != null){daoTabGenLocalSortOrder.close();daoTabGenLocalSortOrder=null;}
		if (daoGpsData != null)    	    {daoGpsData.close();  	 	 daoGpsData = null;}
		if (daoFileToSend != null)    	{daoFileToSend.close();  	 daoFileToSend = null;}
		if (daoTranslation != null)    	{daoTranslation.close();  	 daoTranslation = null;}
		if (daoScripts != null)    	{daoScripts.close();  	 		 daoScripts = null;}
		if (daoParamTable != null)    	{daoParamTable.close();  	 daoParamTable = null;}
		if (daoCalendarEvents != null)  {daoCalendarEvents.close();  daoCalendarEvents = null;}
		if (daoNotificationHistory != null) {daoNotificationHistory.close();  daoNotificationHistory = null;}
		if (daoAnswersExtra != null)   {daoAnswersExtra.close();  	daoAnswersExtra = null;}
		if (daoActionLog != null)   {daoActionLog.close();  		daoActionLog = null;}
		if (daoDcPersistence != null)   {daoDcPersistence.close();  daoDcPersistence = null;}
		// daoMagicData is the last field declared and the last one closed; a newly added DAO field
		// needs its own line here as well as a getter.
		if (daoMagicData != null)   	{daoMagicData.close();  	daoMagicData = null;}

	}

}
