/*
 * Returns question actions with their text translated into the current language. Each read
 * override passes every base row through getTranslatedQuestionAction. That method looks up a
 * type-5 translation and, when its text is non-empty, builds a new QuestionAction that copies all
 * other fields.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

public class AExtDAOQuestionsActions extends DAOQuestionsActions implements AppParams.ParamsKeys{

	private AExtDAOTranslation daoT = null; 
	
	AExtDAOQuestionsActions(AppDb db) {
		super(db);
		daoT = new AExtDAOTranslation(db);
	}
	
	private QuestionAction getTranslatedQuestionAction(QuestionAction qa){
		// Get current lang from lang manager
		String lang = AppLang.getInstance().getLang();
		if( qa != null && lang.length() > 0 ){
			try{
				// Translation type 5: question action text
				Translation t = daoT.getRecord(lang, qa.getIdd(),  qa.getIda(), 5);
				// Empty translated text is skipped here, so the action keeps its original text. A
				// null action, an empty language or a logged exception also returns the input
				// unchanged.
				if(t != null && t.getTranslation().length() > 0 ){
					
					qa = new QuestionAction(
							qa.getAction(), 
							qa.getActionp1(), 
							qa.getActionp2(), 
							qa.getCustom1(),
							qa.getCustom10(),
							qa.getCustom2(),
							qa.getCustom3(),
							qa.getCustom4(),
							qa.getCustom5(),
							qa.getCustom6(),
							qa.getCustom7(),
							qa.getCustom8(),
							qa.getCustom9(),
							t.getTranslation(), 
							qa.getImg(), 
							qa.getIda(), 
							qa.getIdd(),  
							qa.getIdq()
					);
				}
			}catch (Exception e) {
				Logger.e(e);
			}
		}
		return qa;
	}
	
	
	@Override
	public QuestionAction getRecord(int idq, int idd, int ida) throws Exception {
		return getTranslatedQuestionAction( super.getRecord(idq, idd, ida) );
	}

	@Override
	public Vector getRecord() throws Exception{
		Vector<QuestionAction> as = super.getRecord();
		
		Vector<QuestionAction> result = new Vector<>();
		for( QuestionAction a : as ){
			result.add( getTranslatedQuestionAction( a ) );
		}
		return result;
	}
	
	@Override
	public Vector getQuestionsActionsOfQuestion(int idq, int idd) throws Exception{
		Vector<QuestionAction> qas =  super.getQuestionsActionsOfQuestion(idq, idd);
		
		Vector<QuestionAction> result = new Vector<>();
		for( QuestionAction qa : qas ){
			result.add( getTranslatedQuestionAction( qa ) );
		}
		return result;
		
	}
}
