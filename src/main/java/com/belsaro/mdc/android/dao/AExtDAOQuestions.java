/*
 * Returns questions translated into the current language. Every read override passes each base row
 * through getTranslatedQuestion. That method fetches a type-2 translation by language,
 * questionnaire id and question id. When one exists, it rebuilds the Question with the translated
 * text and a condition string whose embedded image header points to the translated image path.
 */
package com.belsaro.mdc.android.dao;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.Translation;
import com.belsaro.mdc.android.model.specs.QImageHeader;

import java.util.Vector;

public class AExtDAOQuestions extends DAOQuestions implements AppParams.ParamsKeys{

	private AExtDAOTranslation daoT = null; 
	
	AExtDAOQuestions(AppDb db) {
		super(db);
		daoT = new AExtDAOTranslation(db);
	}
	
	
	/**
	 * Returns the input unchanged when it is null, the language is empty, no translation exists,
	 * or an exception is logged.
	 */
	private Question getTranslatedQuestion(Question q){
		// Get current lang from lang manager
		String lang = AppLang.getInstance().getLang();
		if( q != null && lang.length() > 0 ){
			try{
				// Translation type 2: question text
				Translation t = daoT.getRecord(lang, q.getIdq(),  q.getIdd(), 2);
				if(t != null){
					String traslatedQuestionText =StringUtils.trim(t.getTranslation()) ;  
					String condizione =StringUtils.trim(q.getCondizione()) ;
					
					// Check if exists an image header on the new column
					String imageSRCTranslation = StringUtils.trim(t.getCustom1());
					// An empty custom1 leaves the condition untouched; only the text is replaced.
					if(!imageSRCTranslation.isEmpty()){
						// Extract header json
						final String HQI_TOKEN = "|QHI:";
						final String END_TOKEN = "|";
						// For the condition "a|QHI:{...}|b", indexOf gives 1, so indexOpen is
						// 1+5=6 and indexClose is the next '|' after it. If the token is absent,
						// indexOf gives -1 and indexOpen is 4, which is below the token length, so
						// the block is skipped.
						int indexOpen = condizione.indexOf(HQI_TOKEN) + HQI_TOKEN.length();
						int indexClose = condizione.indexOf(END_TOKEN, indexOpen);
						if(indexOpen >= HQI_TOKEN.length() ){
							String imageHeaderJSON = condizione.substring(indexOpen, indexClose);
							// If the JSON fails to parse or to be rebuilt, the error is ignored
							// and the original header stays in the condition.
							try{
								Gson gson = new Gson();
								QImageHeader qImageHeader = gson.fromJson(imageHeaderJSON, QImageHeader.class);
								// Replace the path 
								qImageHeader.setPath(imageSRCTranslation);
								// Obtain json from object
								String newJSON = gson.toJson(qImageHeader);
								// Replace old header in the original condizione
								condizione = StringUtils.replace(condizione, HQI_TOKEN+imageHeaderJSON+END_TOKEN, HQI_TOKEN+newJSON+END_TOKEN);
							}catch(Exception e){}
						}
					}
					
					// Only a null translation is checked, so a translation row with empty text
					// still replaces the question text.
					q = new Question(
							q.getIdq(), 
							q.getIdd(), 
							traslatedQuestionText, 
							q.getTipo(), 
							q.getIdri(), 
							q.getQorder(), 
							q.getValdef(), 
							q.getRequired(), 
							q.getCondizioneval(), 
							condizione, 
							q.getCondizionep1(), 
							q.getCondizionep2(), 
							q.getAzione(), 
							q.getAzioneelse(), 
							q.getAzionep1(), 
							q.getAzionep2(), 
							q.getAzioneelsep1(), 
							q.getAzioneelsep2()
					);
				}
			}catch (Exception e) {
				Logger.e(e);
			}
		}
		return q;
	}
	
	
	@Override
	public Question getRecord(int idq, int idd) throws Exception {
		return getTranslatedQuestion( super.getRecord(idq, idd) );
	}
	
	@Override
	public Vector<Question> getRecord() throws Exception{
		Vector<Question> qs = super.getRecord();
		
		Vector<Question> result = new Vector<>();
		for( Question q : qs ){
			result.add( getTranslatedQuestion( q ) );
		}
		return result;
	}
			
	@Override
	public Vector<Question> getQuestionsOfQuestionnaire(int idq) throws Exception {
		Vector<Question> qs =  super.getQuestionsOfQuestionnaire(idq);
		
		Vector<Question> result = new Vector<>();
		for( Question q : qs ){
			result.add( getTranslatedQuestion( q ) );
		}
		return result;
	}
}
