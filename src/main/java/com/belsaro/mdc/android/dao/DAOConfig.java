/*
 * Maps Config objects to rows of the configuration table, keyed by the paramname column. Each
 * method builds its SQL text from AppDb.TABLE_CONFIGTABLE, binds values by position on a
 * DAOStatement and hands it to a DAO2 execute method. Rows read back are turned into Config
 * objects by getRecordFromResultSet. The single-row insert and the bulk write path bind the same
 * three values in the same order: name, value, modified flag.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Config;

import java.util.Vector;

class DAOConfig extends DAO2 {

	DAOConfig(AppDb cDb) {
		super(cDb.getSqliteDb(), AppDb.TABLE_CONFIGTABLE );
	}

	
	/**
	 * Looks up one setting by its name. The string goes into the paramname placeholder, and the
	 * row found is cast to Config.
	 */
	public Config getRecord(String pKEY_PROPERTY) throws Exception{
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_CONFIGTABLE.getName() );
        sb.append(" WHERE paramname= ? ");		
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, pKEY_PROPERTY);
		return (Config) super.executeOneQuerySQL(stm);
	}

	

	/**
	 * Reads the whole table with no filter. Each row becomes a Config through
	 * getRecordFromResultSet.
	 */
	@Override
	public Vector getRecord() throws Exception{
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_CONFIGTABLE.getName() );
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		return super.executeQuerySQL(stm);
	}
	
	
	@Override
	public int insertRecord(ModelInterface modElement, boolean isModified) throws Exception {	
		Config mdlConfig = (Config) modElement;		
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getName() );
        sb.append(" ( ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getColumns() );
        sb.append(" ) ");
        // The three placeholders are filled by position against the column list from getColumns().
        // That list must therefore name the key, value and modified columns in this order.
        sb.append(" VALUES ( ?,?,? ) ");
        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, mdlConfig.getKey());
		stm.setString(2, mdlConfig.getValue());
		// The flag is stored as an integer: 1 when isModified is true, 0 otherwise.
		stm.setInt(3, (isModified)?1:0);
		return super.executeUpdateSQL(stm);        
                          
	}
	
	
	@Override
	public int updateRecord(ModelInterface modElement, boolean isModified) throws Exception {		
		Config mdlConfig = (Config) modElement;				        
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getName() );
        sb.append(" SET ");
        sb.append(" paramvalue = ? ");
        sb.append(",modified = ? ");
        sb.append(" WHERE ");
        sb.append(" paramname = ? ");
	   
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, mdlConfig.getValue());
		stm.setInt(2, (isModified)?1:0);
		// The key is bound last because its placeholder sits in the WHERE clause, after the two
		// SET placeholders. Only paramvalue and modified change.
		stm.setString(3, mdlConfig.getKey());
		return super.executeUpdateSQL(stm);
	}

	
	
	@Override
	public int deleteRecord(ModelInterface modElement) throws Exception {
		Config mdlConfig = (Config) modElement;
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getName() );
        sb.append(" WHERE paramname= ? ");
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, mdlConfig.getKey());
		return executeUpdateSQL(stm);
	}

	
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modElement, boolean isModified) throws Exception {	
		Config mdlConfig = (Config) modElement;
		
		// Binds the same positions as insertRecord. These must line up with the three placeholders
		// of the INSERT OR REPLACE text built in getSqlStatementForMassiveInsertOrReplace.
		DAOStatement stm =  getMassiveInsertOrReplaceStatement();
		stm.setString(1, mdlConfig.getKey());
		stm.setString(2, mdlConfig.getValue());
		stm.setInt(3, (isModified)?1:0);
		return super.executeMassiveInsertOrReplaceSQL();
	}
	
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rst) throws Exception {		
		final String fNAMEPROPERTY = "paramname";		
		final String fVALUEPROPERTY = "paramvalue";
		
		// Only name and value are read; the modified column is left out of the Config.
		Config mdlConfig =  new Config(rst.getString(fNAMEPROPERTY) ,
									   rst.getString(fVALUEPROPERTY) );
		return mdlConfig;
	}

	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        // INSERT OR REPLACE lets SQLite overwrite a row that would break a uniqueness constraint
        // instead of failing with an error.
        sb.append("INSERT OR REPLACE INTO ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getName() );
        sb.append(" ( ");
        sb.append( AppDb.TABLE_CONFIGTABLE.getColumns() );
        sb.append(" ) ");
        sb.append(" VALUES ( ?,?,? ) ");
		return sb;
	}
	
}
