/*
 * Keeps FileToSend objects in their table. Each is addressed by a four-part integer key (idd,
 * idgr, idq, progressivo) and carries a file path and file type. Lookups, updates and deletes all
 * filter on the four key columns. Inserts write filepath and filetype first, then the key and the
 * modified flag. The plain insert and the INSERT OR REPLACE bulk path bind seven values in the
 * same order. getRecordFromResultSet reads rows back by column name, so that mapping does not
 * depend on column order.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.FileToSend;

import java.util.Vector;

class DAOFileToSend extends DAO2 {
	

	DAOFileToSend(AppDb consDb ) {
		super(consDb.getSqliteDb(), AppDb.TABLE_FILETOSEND);
	}
	
	
	/**
	 * Recupera un singolo record dalla tabella all'interno del database 
	 * @param idd
	 * @param idgr
	 * @param idq
	 * @param progressivo
	 * @return oggetto valorizzato con il record
	 * @throws Exception : se la query non e' scritta bene
	 */
	public FileToSend getRecord(int idd, int idgr, int idq, int progressivo) throws Exception {		
		// All four key parts must match for the row to be returned.
		StringBuffer sbFr = new StringBuffer();
		sbFr.append("SELECT ");
        sbFr.append( AppDb.TABLE_FILETOSEND.getColumns() );
        sbFr.append(" FROM  ");
		sbFr.append( AppDb.TABLE_FILETOSEND.getName() );
        sbFr.append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");		
		DAOStatement stmFr = DAOStatement.prepareStatement(sbFr.toString());		
		stmFr.setInt(1, idd);
		stmFr.setInt(2, idgr);
		stmFr.setInt(3, idq);
		stmFr.setInt(4, progressivo);		
		return (FileToSend) super.executeOneQuerySQL(stmFr);
	}


	/**
	 * Preleva tutti i record dalla tabella
	 */
	@Override
	public Vector getRecord() throws Exception {
		// There is no WHERE clause, so every stored file entry is returned as a FileToSend.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_FILETOSEND.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_FILETOSEND.getName() );        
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
		FileToSend mdlFr = (FileToSend) modElement;		
		
		// costruisci la query
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO ");
        sb.append( AppDb.TABLE_FILETOSEND.getName() );
        sb.append(" ( ");
        sb.append( AppDb.TABLE_FILETOSEND.getColumns() );
        sb.append(" ) ");
        // The seven placeholders are bound by position against getColumns(). That list must run
        // filepath, filetype, idd, idgr, idq, progressivo, modified.
        sb.append(" VALUES ( ?,?,?,?,?,?,? ) ");			
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());		
		stm.setString(1, mdlFr.getFilepath());
		stm.setInt(2, mdlFr.getFiletype());
		stm.setInt(3, mdlFr.getIdd());
		stm.setInt(4, mdlFr.getIdgr());
		stm.setInt(5, mdlFr.getIdq());
		stm.setInt(6, mdlFr.getProgressivo());
		// modified receives 1 when isModified is true, otherwise 0.
		stm.setInt(7, (isModified)?1:0);
							
		// query
        return super.executeUpdateSQL(stm);
	}	

	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modElement, boolean isModified) throws Exception {
		FileToSend mdlFr = (FileToSend) modElement;		
		
		// Reuses the positions from insertRecord so the values match the seven placeholders of the
		// INSERT OR REPLACE text built in getSqlStatementForMassiveInsertOrReplace.
		DAOStatement stm = getMassiveInsertOrReplaceStatement();
		stm.setString(1, mdlFr.getFilepath());
		stm.setInt(2, mdlFr.getFiletype());
		stm.setInt(3, mdlFr.getIdd());
		stm.setInt(4, mdlFr.getIdgr());
		stm.setInt(5, mdlFr.getIdq());
		stm.setInt(6, mdlFr.getProgressivo());
		stm.setInt(7, (isModified)?1:0);
					
		return super.executeMassiveInsertOrReplaceSQL();
	}	
	
	


	/**
	 * Esegue l'update di un record all'interno della tabella.
	 */
	@Override
	public int updateRecord(ModelInterface modElement, boolean isModified) throws Exception {
		FileToSend mdlFr = (FileToSend) modElement;		
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append( AppDb.TABLE_FILETOSEND.getName() );
        sb.append(" SET ");
        sb.append(" filepath = ? ");
        sb.append(",filetype = ? ");
        sb.append(",modified = ? ");
        
        sb.append(" WHERE ");
        sb.append(" idd = ? ");
        sb.append(" AND idgr = ? ");
        sb.append(" AND idq = ? ");
        sb.append(" AND progressivo = ? ");
        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());	
				
		// Positions 1 to 3 feed the SET list and positions 4 to 7 feed the WHERE clause. Only
		// filepath, filetype and modified change; the key columns are never rewritten.
		stm.setString(1, mdlFr.getFilepath());
		stm.setInt(2, mdlFr.getFiletype());
		stm.setInt(3, (isModified)?1:0);
		
		stm.setInt(4, mdlFr.getIdd());
		stm.setInt(5, mdlFr.getIdgr());
		stm.setInt(6, mdlFr.getIdq());
		stm.setInt(7, mdlFr.getProgressivo());		

		return super.executeUpdateSQL(stm);
	}

	
	/**
	 * Elimina un record dalla tabella.
	 */
	public int deleteRecord(ModelInterface modElement) throws Exception {
		FileToSend mdlFr = (FileToSend) modElement;		

        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ");
        sb.append( AppDb.TABLE_FILETOSEND.getName() );
        // Removes rows that match all four key parts. Entries that share only some of them are
        // kept.
        sb.append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setInt(1, mdlFr.getIdd());
		stm.setInt(2, mdlFr.getIdgr());
		stm.setInt(3, mdlFr.getIdq());
		stm.setInt(4, mdlFr.getProgressivo());
		return super.executeUpdateSQL(stm);
	}



	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        // INSERT OR REPLACE has SQLite replace a row that would break a uniqueness constraint
        // instead of failing.
        sb.append("INSERT OR REPLACE INTO ");
        sb.append( AppDb.TABLE_FILETOSEND.getName() );
        sb.append(" (  ");
        sb.append( AppDb.TABLE_FILETOSEND.getColumns() );
        sb.append(" ) ");
        sb.append(" VALUES ( ?,?,?,?,?,?,? ) ");
		return sb;
	}
	
	protected Object getRecordKeyFromModelInterface(ModelInterface modElement) {
		FileToSend mdlFr = (FileToSend) modElement;
		// Joins the four key parts with a pipe. For example, idd 1, idgr 2, idq 3, progressivo 4
		// give "1|2|3|4". The separator keeps idd 1 with idgr 23 apart from idd 12 with idgr 3.
		return (String.valueOf(mdlFr.getIdd()) + "|" + String.valueOf(mdlFr.getIdgr()) + "|" + String.valueOf(mdlFr.getIdq()) + "|" + String.valueOf(mdlFr.getProgressivo()));
	}
	
	
	/**
	 * Costruisce un record a partire dal recordset
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rst) throws Exception {
		// Declare field reference
		final String fIDD = "idd";		
		final String fIDGR = "idgr";		
		final String fIDQ = "idq";		
		final String fPROGRESSIVO = "progressivo";
		final String fFILEPATH = "filepath";		
		final String fFILETYPE = "filetype";		
		
		// Values are read by column name and passed as idq, idgr, idd, progressivo, filepath,
		// filetype. These positions must match the FileToSend constructor's parameter order.
		FileToSend mdlFr = new FileToSend(rst.getInt(fIDQ),							    
										  rst.getInt(fIDGR),
										  rst.getInt(fIDD),
										  rst.getInt(fPROGRESSIVO),
										  rst.getString(fFILEPATH),
										  rst.getInt(fFILETYPE));
		return mdlFr;
	}
	

}
