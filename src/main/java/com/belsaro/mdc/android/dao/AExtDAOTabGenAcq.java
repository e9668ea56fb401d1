/*
 * Wraps the DAOTabGenAcq reads so that each TabGenAcq returned is swapped for a copy carrying
 * translated text when one exists for the current language. The lookup key is the language,
 * idgracq, idacq and the constant 3, and the single and list reads all go through one helper.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGenAcq;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

public class AExtDAOTabGenAcq extends DAOTabGenAcq implements AppParams.ParamsKeys {
	
	/**
	 * Created in the constructor on the same database and used for every translation lookup.
	 */
	private AExtDAOTranslation daoT = null;
	
	AExtDAOTabGenAcq(AppDb db) {
		super(db);
		daoT = new AExtDAOTranslation(db);
	}
	

	/**
	 * Returns the record unchanged when it is null, when no language is set, when no translation
	 * is found or its text is empty, or when the lookup throws, which is logged. Otherwise it
	 * copies every field and puts tr.getTranslation() in the eleventh argument.
	 */
	private TabGenAcq getTranslatedTabGenAcq(TabGenAcq record) {
		// We check if we have to translate this value
		final String strLang = AppLang.getInstance().getLang();
		if (record != null && strLang.length() > 0) {
			try {
				// Check if excists one translation with this criteria
				Translation tr = daoT.getRecord(strLang, record.getIdgracq(), record.getIdacq(), 3);
				if (tr != null && tr.getTranslation().length() > 0) {
					// Creo il tabGenAcq aggiornato
					return new TabGenAcq(record.getCustom1(), record.getCustom10(), record.getCustom2(), record.getCustom3(), 
											record.getCustom4(), record.getCustom5(), record.getCustom6(), record.getCustom7(), 
											record.getCustom8(), record.getCustom9(), tr.getTranslation(), record.getAcqorder(), 
											record.getIdacq(), record.getIdgracq(), record.getReadonly(), record.getTipo());
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		
		return record;
	}
	
	@Override
	public TabGenAcq getRecord(int nIdGrAcq, int nIdAcq) throws Exception {
		return getTranslatedTabGenAcq( super.getRecord(nIdGrAcq, nIdAcq) );
	}
	
	
	
	@Override
	public Vector getRecord() throws Exception {
		Vector<TabGenAcq> items = super.getRecord();
		Vector vResult = new Vector();
		// Keeps the order of the parent's list and builds a new raw Vector in place of the one
		// returned.
		for (TabGenAcq item : items) {
			vResult.add(getTranslatedTabGenAcq(item));
		}
		return vResult;
	}
	
	@Override
	public Vector getAvailableTabGenAcq(int nIdGrAcq) throws Exception {
		Vector<TabGenAcq> items = super.getAvailableTabGenAcq(nIdGrAcq);
		Vector vResult = new Vector();
		for (TabGenAcq item : items) {
			vResult.add(getTranslatedTabGenAcq(item));
		}
		return vResult;
	}

}
