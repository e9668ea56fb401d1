package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerItem;
import com.belsaro.mdc.android.model.Translation;

import java.util.Iterator;
import java.util.Vector;

/**
 * Answer items DAO whose reads swap in the description translated to the current AppLang language,
 * when one is stored.
 */
public class AExtDAOAnswersItems extends DAOAnswersItems implements AppParams.ParamsKeys {

	private AExtDAOTranslation daoT = null;

	AExtDAOAnswersItems(AppDb appDb) {
		super(appDb);
		// This instance owns its own translation DAO, separate from the one ADAOFactory caches, so
		// closeAll never closes it.
		daoT = new AExtDAOTranslation(appDb);
	}
	
	
	/**
	 * Returns a new item with the translated text when one is found. Returns the same object when
	 * the input is null, the language is empty, no non-empty translation exists, or the lookup
	 * throws. Lookup errors are only logged, never rethrown.
	 */
	private AnswerItem getTranslatedAnswerItem(AnswerItem loadedAnswerItem) {
		String currentLang = AppLang.getInstance().getLang();
		if (loadedAnswerItem == null || currentLang.length() == 0) return loadedAnswerItem;

		AnswerItem translatedAnswerItem = null;
		try {
				
			// try to load from db the translation of the answer description
			Translation recordLang = daoT.getRecord(currentLang, loadedAnswerItem.getIdri(), loadedAnswerItem.getIdi(), 1);
			if (recordLang != null && recordLang.getTranslation().length() > 0) {
				// The copy carries over varreturn, idi, idri and itemorder, and the first argument
				// takes the translated text.
				translatedAnswerItem = new AnswerItem(
						recordLang.getTranslation(), 
						loadedAnswerItem.getVarreturn(), 
						loadedAnswerItem.getIdi(),
						loadedAnswerItem.getIdri(),
						loadedAnswerItem.getItemorder()
				);
				return translatedAnswerItem;
			} 
			
		} catch (Exception e) {
			Logger.e(e);
		}

		// if no translation was found I simply return the original answer
		return loadedAnswerItem;
	}
		

	@Override
	public AnswerItem getRecord(int idri, int idi) throws Exception {
		AnswerItem answerItem = super.getRecord(idri, idi);
		return getTranslatedAnswerItem(answerItem);
	}

	@Override
	public Vector getRecord() throws Exception {
		Vector v = super.getRecord();
		
		// for each loaded answer item get his translation (if available in selected languae)
		Vector out = new Vector();
		// The output keeps the source order and size. Items without a translation are the original
		// objects.
		Iterator it = v.iterator();
		while (it.hasNext()) {
			AnswerItem answerItem = (AnswerItem)it.next();
			out.add(getTranslatedAnswerItem(answerItem));
		}
		
		return out;
	}

	@Override
	public Vector getAvailableAnswerItems(int idc) throws Exception {
		Vector v = super.getAvailableAnswerItems(idc);

		// for each loaded answer item get his translation (if available in selected languae)
		Vector out = new Vector();
		// Same per-item translation as getRecord(), with order and size preserved.
		Iterator it = v.iterator();
		while (it.hasNext()) {
			AnswerItem answerItem = (AnswerItem)it.next();
			out.add(getTranslatedAnswerItem(answerItem));
		}
		
		return out;
	}

	
}
