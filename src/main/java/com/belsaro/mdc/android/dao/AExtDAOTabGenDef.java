package com.belsaro.mdc.android.dao;

import com.google.gson.Gson;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

/**
 * Reads TabGenDef rows and overlays the description and the twenty descval fields with the
 * translation for the current language.
 */
public class AExtDAOTabGenDef extends DAOTabGenDef implements  AppParams.ParamsKeys { 
	
	// DAO delle traduzioni sullo stesso database
	private AExtDAOTranslation daoT = null;
	AExtDAOTabGenDef(AppDb db) {
		super(db);
		// The translation DAO uses the same database, so translated reads go to the same database
		// as the records they update.
		daoT = new AExtDAOTranslation(db);
	}

	/**
	 * Ritorna il TabGenDef con descrizione e descval tradotti nella lingua corrente
	 * 
	 * @param tabGenDef
	 * @return
	 */
	private TabGenDef getTranslatedTabGenDef(TabGenDef tabGenDef){	
		
		// Controllo che lo stabGenDef esista e che la lingua non sia ""
		AppLang appLanguage = AppLang.getInstance();
		String lang = appLanguage.getLang();
		// A null record, or an empty language, comes back unchanged with no translation lookup.
		if (tabGenDef != null && lang.length() > 0) {
			
			try {
				// The lookup is keyed by the table name as idk, with id and idt fixed at 0 and
				// tipo 6.
				Translation t = daoT.getRecord(lang, 0, 0, tabGenDef.getTabName(), 6);
				// With no translation row, the record keeps its stored description and descvals.
				if (t != null) {
					// Imposto la descrizione con quella della traduzione
					tabGenDef.setTabDesc(t.getTranslation());
					
					// Analizzo se è un oggetto descvals serializzato con json
					String jsondescvals = t.getCustom1();
					Gson gson = new Gson();
					
					// An empty custom1 means only the description is translated. A null custom1
					// throws here, and the outer catch logs it after the description was already
					// replaced.
					if(!jsondescvals.isEmpty()){
						try{
							// If parsing fails, it throws before any setter runs, so the descvals
							// keep their stored values. Only a debug log records the bad JSON.
							DescVals d = (DescVals)gson.fromJson(jsondescvals, DescVals.class);
							// Aggiorno tutti i campi descval con le traduzioni
							tabGenDef.setDescVal01(d.getDescval01());
							tabGenDef.setDescVal02(d.getDescval02());
							tabGenDef.setDescVal03(d.getDescval03());
							tabGenDef.setDescVal04(d.getDescval04());
							tabGenDef.setDescVal05(d.getDescval05());
							tabGenDef.setDescVal06(d.getDescval06());
							tabGenDef.setDescVal07(d.getDescval07());
							tabGenDef.setDescVal08(d.getDescval08());
							tabGenDef.setDescVal09(d.getDescval09());
							tabGenDef.setDescVal10(d.getDescval10());
							tabGenDef.setDescVal11(d.getDescval11());
							tabGenDef.setDescVal12(d.getDescval12());
							tabGenDef.setDescVal13(d.getDescval13());
							tabGenDef.setDescVal14(d.getDescval14());
							tabGenDef.setDescVal15(d.getDescval15());
							tabGenDef.setDescVal16(d.getDescval16());
							tabGenDef.setDescVal17(d.getDescval17());
							tabGenDef.setDescVal18(d.getDescval18());
							tabGenDef.setDescVal19(d.getDescval19());
							tabGenDef.setDescVal20(d.getDescval20());
						}
						catch(Exception e){
							Logger.d("AExtDAOTabGenDef - getTranslatedTabGenDef: json vals= "+jsondescvals );
						}
					}
				}
			} catch (Exception e) {Logger.e(e); }	
		}
		
		// Restituisco il tabGendDef tradotto
		return tabGenDef;
	}
	
	
	/**
	 * 
	 * Ritorna un vettore con i vari TapGenDef del vettore passato tradotti
	 * 
	 * @param tabGenDefV
	 * @return
	 */
	private Vector<TabGenDef> getTranslatedTabGenDef(Vector<TabGenDef> tabGenDefV){
		// Records are translated in place, so the returned Vector holds the same objects as the
		// input. Null elements pass through as null.
		Vector<TabGenDef> finalTabGenDef= new Vector<TabGenDef>();
		
		for(TabGenDef tgdef : tabGenDefV)
			finalTabGenDef.add(getTranslatedTabGenDef(tgdef));

		return finalTabGenDef;
	}

	
	/**
	 * Ritorna il TabGenDef richiesto tradotto con la descrizione corretta
	 * 
	 */
	@Override
	public TabGenDef getRecord(String tabName) throws Exception {
		// A null result from super is returned as null.
		return getTranslatedTabGenDef(super.getRecord(tabName));
	}

	
	/**
	 * Ritorna l'elenco di tutti i TabGenDef tradotti con la descrizione corretta
	 * 
	 */
	@Override
	public Vector getRecord() throws Exception {
		
		// The raw Vector from super is passed on unchecked and treated as a Vector of TabGenDef.
		return getTranslatedTabGenDef((Vector) super.getRecord());
	}

	/** 
	 * Ritorna l'elnco delle tabelle (TABGENDEF) che sono usate come contatori (Il campo flag3 deve essere valorizzato da un numero > 0)
	 */
	public Vector<TabGenDef> getRecordUsedAsCounter() throws Exception {	
		
		// Only rows with flag3 above 0 are returned, translated like the other reads.
		DAOStatement select = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("SELECT ")
					.append(AppDb.TABLE_TABGENDEF.getColumns())
					.append(" FROM  ")
					.append(AppDb.TABLE_TABGENDEF.getName())
					.append(" WHERE flag3 > 0")
					.toString()
		);
		return getTranslatedTabGenDef( executeQuerySQL(select) );
	}
	
	
	/**
	 * Classe usata per serializzare descrizioni tradotte di TABGEN (desdef)
	 * e salvata sulla tabella traduzioni. 
	 * 
	 */
	private static class DescVals {

		/**
		 * These field names are the JSON keys stored in the translation's custom1. Renaming one
		 * stops that value from being read.
		 */
		private String descval01 = "";
		private String descval02 = "";
		private String descval03 = "";
		private String descval04 = "";
		private String descval05 = "";
		private String descval06 = "";
		private String descval07 = "";
		private String descval08 = "";
		private String descval09 = "";
		private String descval10 = "";
		private String descval11 = "";
		private String descval12 = "";
		private String descval13 = "";
		private String descval14 = "";
		private String descval15 = "";
		private String descval16 = "";
		private String descval17 = "";
		private String descval18 = "";
		private String descval19 = "";
		private String descval20 = "";
		
		private DescVals() {
		}
		
		public DescVals(String descval01, String descval02, String descval03,
				String descval04, String descval05, String descval06,
				String descval07, String descval08, String descval09,
				String descval10, String descval11, String descval12,
				String descval13, String descval14, String descval15,
				String descval16, String descval17, String descval18,
				String descval19, String descval20) {
			super();
			this.descval01 = descval01;
			this.descval02 = descval02;
			this.descval03 = descval03;
			this.descval04 = descval04;
			this.descval05 = descval05;
			this.descval06 = descval06;
			this.descval07 = descval07;
			this.descval08 = descval08;
			this.descval09 = descval09;
			this.descval10 = descval10;
			this.descval11 = descval11;
			this.descval12 = descval12;
			this.descval13 = descval13;
			this.descval14 = descval14;
			this.descval15 = descval15;
			this.descval16 = descval16;
			this.descval17 = descval17;
			this.descval18 = descval18;
			this.descval19 = descval19;
			this.descval20 = descval20;
		}

		/**
		 * @return the descval01
		 */
		public  String getDescval01() {
			return descval01;
		}

		/**
		 * @return the descval02
		 */
		public  String getDescval02() {
			return descval02;
		}

		/**
		 * @return the descval03
		 */
		public  String getDescval03() {
			return descval03;
		}

		/**
		 * @return the descval04
		 */
		public  String getDescval04() {
			return descval04;
		}

		/**
		 * @return the descval05
		 */
		public  String getDescval05() {
			return descval05;
		}

		/**
		 * @return the descval06
		 */
		public  String getDescval06() {
			return descval06;
		}

		/**
		 * @return the descval07
		 */
		public  String getDescval07() {
			return descval07;
		}

		/**
		 * @return the descval08
		 */
		public  String getDescval08() {
			return descval08;
		}

		/**
		 * @return the descval09
		 */
		public  String getDescval09() {
			return descval09;
		}

		/**
		 * @return the descval10
		 */
		public  String getDescval10() {
			return descval10;
		}

		/**
		 * @return the descval11
		 */
		public  String getDescval11() {
			return descval11;
		}

		/**
		 * @return the descval12
		 */
		public  String getDescval12() {
			return descval12;
		}

		/**
		 * @return the descval13
		 */
		public  String getDescval13() {
			return descval13;
		}

		/**
		 * @return the descval14
		 */
		public  String getDescval14() {
			return descval14;
		}

		/**
		 * @return the descval15
		 */
		public  String getDescval15() {
			return descval15;
		}

		/**
		 * @return the descval16
		 */
		public  String getDescval16() {
			return descval16;
		}

		/**
		 * @return the descval17
		 */
		public  String getDescval17() {
			return descval17;
		}

		/**
		 * @return the descval18
		 */
		public  String getDescval18() {
			return descval18;
		}

		/**
		 * @return the descval19
		 */
		public  String getDescval19() {
			return descval19;
		}

		/**
		 * @return the descval20
		 */
		public  String getDescval20() {
			return descval20;
		}
		
		
	}
}
