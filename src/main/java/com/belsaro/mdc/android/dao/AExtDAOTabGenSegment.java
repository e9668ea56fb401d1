package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenSegment;

public class AExtDAOTabGenSegment extends DAOTabGenFirstSegment {

	AExtDAOTabGenSegment(AppDb db) {
		super(db);
	}

	
	/**
	 * Verifica se lo specs in input è ACQSPEC oppure ACQITEMSPEC
	 * 
	 */
	private boolean isAcqSpecsOtAcqItemSpecs(String s) {
		// Prefix match on the record type string; a null spec throws.
		return s.startsWith( TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQITEMSPECS) ) || 
				s.startsWith( TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQSPECS) );
	}



	/**
	 * Se lo specs è di tipo ACQSPECS o ACQITEMSPECS:
	 *
	 * - Seleziona in prima istanza il segmento con la chiave originale
	 * - Se non lo trova, ripete la ricerca con la chiave ridotta a "%" seguito dalla parte
	 *   che parte dall'ultimo "||"
	 * 
	 */
	@Override
	public TabGenSegment getRecord(String tabName, String id, String id2) throws Exception {
		// Only ACQSPECS and ACQITEMSPECS get the second lookup. Every other type does a single
		// lookup.
		if( isAcqSpecsOtAcqItemSpecs(id2)){
			
			TabGenSegment ts = super.getRecord(tabName, id, id2);
			if(ts == null){
				// Lancio la ricerca dei segmento di ACQSPECS/ACQITEMSPECS con specs non origianle...
				int idx = id.lastIndexOf("||");
				if(idx >= 0){
					id = "%"+id.substring(idx);
					ts = super.getRecord(tabName, id, id2);
				}					
			}
			return ts;
		}
		else
			return super.getRecord(tabName, id, id2);
	}

	
	
	/**
	 * Cancella tutti i segmenti di un specifico tipo
	 * 
	 */
	public int deleteTable(String tab) throws Exception {
		
		// Deletes every first-segment row with this table name and returns the count.
		DAOStatement delete = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("DELETE FROM ")
					.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName())
					.append(" WHERE s1_tabname= ? ")
					.toString()
		);
		delete.setString(1, tab);
		return (int) executeUpdateSQL(delete);
	}

	/**
	 * Elimina uno specifico segmento preso un tipo ed uno specs di riferimento
	 * 
	 * @param id			String - Nome del TabGenDef - esempio ACQITEMS, ACQSPECS....
	 * @param id2			String - chiave del record del segmento
	 * 
	 * @throws Exception
	 */
	public int deleteRecord(String id, String id2) throws Exception {
		// id is matched against s1_tabname and id2 against s1_reckey.
		DAOStatement delete = DAOStatement.prepareStatement(
				new StringBuffer()
					.append("DELETE FROM ")
					.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName())
					.append(" WHERE s1_tabname= ? AND s1_reckey= ?")
					.toString()
		);
		delete.setString(1, id);
		delete.setString(2, id2);
		return (int) executeUpdateSQL(delete);
	}

}
