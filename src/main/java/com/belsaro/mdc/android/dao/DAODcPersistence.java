/*
 * Stores DcPersistence objects in the persistence table; each is a data string addressed by the
 * pair pkey and ptype. Reads, updates and deletes all match on both key columns together. Inserts
 * bind data first, then pkey, ptype and the modified flag. The plain insert and the INSERT OR
 * REPLACE bulk path use the same column order, and getRecordFromResultSet rebuilds objects from
 * the data, pkey and ptype columns.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.DcPersistence;

import java.util.Vector;

class DAODcPersistence extends DAO2 {
	

	DAODcPersistence(AppDb consDb) {
		super(consDb.getSqliteDb(), AppDb.TABLE_DCPERSISTENCE);
	}
	
	
	/**
	 * Recupera un singolo record dalla tabella all'interno del database 
	 * @param pkey
	 * @param ptype
	 * @return
	 * 	oggetto valorizzato con il record
	 * @throws Exception : se la query non e' scritta bene
	 */
	public DcPersistence getRecord(String pkey, String ptype) throws Exception{
		// Both keys must match, so a row with the same pkey but a different ptype is not returned.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_DCPERSISTENCE.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_DCPERSISTENCE.getName() );
        sb.append(" WHERE pkey= ? AND ptype= ? ");		
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, pkey);
		stm.setString(2, ptype);
		return (DcPersistence) super.executeOneQuerySQL(stm);
	}


	/**
	 * Preleva tutti i record dalla tabella
	 */
	@Override
	public Vector getRecord() throws Exception {
		// Builds an unfiltered SELECT, so every row comes back as a DcPersistence in the Vector.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_DCPERSISTENCE.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_DCPERSISTENCE.getName() );        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		return super.executeQuerySQL(stm);
	}


	/**
	 * Inserisci un singolo record all'interno della tabella
	 * 
	 * @param modElement
	 *            : dati da inserire
	 * @param isModified
	 *            : flag per indicare lo stato del record
	 *            
	 * @throws Exception : se la query non e' scritta bene
	 */
	@Override
	public int insertRecord(ModelInterface modElement, boolean isModified) throws Exception {
		DcPersistence mdlP = (DcPersistence) modElement;
	       StringBuffer sb = new StringBuffer();
	        sb.append("INSERT INTO ");
	        sb.append( AppDb.TABLE_DCPERSISTENCE.getName() );
	        sb.append(" ( ");
	        sb.append( AppDb.TABLE_DCPERSISTENCE.getColumns() );
	        sb.append(" ) ");
	        // Placeholders follow the column order from getColumns(): data, pkey, ptype, modified.
	        // The binds below must keep that order.
	        sb.append(" VALUES ( ?,?,?,? ) ");         
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, mdlP.getData());
		stm.setString(2, mdlP.getPkey());
		stm.setString(3, mdlP.getPtype());
		// isModified is stored as 1 or 0.
		stm.setInt(4, (isModified)?1:0);
		return super.executeUpdateSQL(stm);
	}	

	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modElement, boolean isModified) throws Exception {
		DcPersistence mdlP = (DcPersistence) modElement;
		
		// recupera la query
		DAOStatement stm =  super.getMassiveInsertOrReplaceStatement();
		stm.setString(1, mdlP.getData());
		stm.setString(2, mdlP.getPkey());
		stm.setString(3, mdlP.getPtype());
		// Uses the same positions as insertRecord, so the four values line up with the INSERT OR
		// REPLACE text from getSqlStatementForMassiveInsertOrReplace.
		stm.setInt(4, (isModified)?1:0);
		
		// esegue la query
		return super.executeMassiveInsertOrReplaceSQL();
	}	
	
	


	/**
	 * Esegue l'update di un record all'interno della tabella.
	 */
	@Override
	public int updateRecord(ModelInterface modElement, boolean isModified) throws Exception {
		DcPersistence mdlP = (DcPersistence) modElement;		
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append( AppDb.TABLE_DCPERSISTENCE.getName() );
        sb.append(" SET ");
        sb.append(" data = ? ");
        sb.append(",modified = ? ");
        sb.append(" WHERE ");
        sb.append(" pkey = ? ");
        // Only data and modified are rewritten. The two keys select the row and are bound at
        // positions 3 and 4, after the SET values.
        sb.append(" AND ptype = ? ");        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, mdlP.getData());
		stm.setInt(2, (isModified)?1:0);
		stm.setString(3, mdlP.getPkey());
		stm.setString(4, mdlP.getPtype());
		return super.executeUpdateSQL(stm);
	}

	
	/**
	 * Elimina un record dalla tabella.
	 */
	public int deleteRecord(ModelInterface modElement) throws Exception {
		DcPersistence mdlP = (DcPersistence) modElement;		

        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ");
        sb.append( AppDb.TABLE_DCPERSISTENCE.getName() );
        // Removes rows that match both pkey and ptype. Rows with another ptype under the same pkey
        // stay.
        sb.append(" WHERE pkey= ? AND ptype= ? ");        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, mdlP.getPkey());
		stm.setString(2, mdlP.getPtype());
		return super.executeUpdateSQL(stm);
	}

	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        // INSERT OR REPLACE makes SQLite replace a row that would violate a uniqueness constraint
        // instead of raising an error.
        sb.append("INSERT OR REPLACE INTO ");
        sb.append( AppDb.TABLE_DCPERSISTENCE.getName() );
        sb.append(" (  ");
        sb.append( AppDb.TABLE_DCPERSISTENCE.getColumns() );
        sb.append(" ) ");
        sb.append(" VALUES ( ?,?,?,? ) ");
		return sb;
	}
	
	/**
	 * Builds one key object by joining pkey and ptype directly, with no separator. For example,
	 * pkey "42" and ptype "ORD" give "42ORD".
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface modElement) {
		DcPersistence mdlP = (DcPersistence) modElement;
		return (mdlP.getPkey()+mdlP.getPtype());
	}
	
	/**
	 * Costruisce un record a partire dal recordset
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rst) throws Exception {
		final String fDATA = "data";		
		final String fPKEY = "pkey";
		final String fPTYPE = "ptype";
		// Constructor arguments are passed in the order data, pkey, ptype to fit the DcPersistence
		// constructor. The modified column is not read.
		DcPersistence mdlP = new DcPersistence(rst.getString(fDATA),							    
				                               rst.getString(fPKEY),
				                               rst.getString(fPTYPE));
		return mdlP;
	}
	
}
