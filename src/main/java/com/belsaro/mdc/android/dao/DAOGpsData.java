/*
 * Persists LocationData fixes in the GPS tracking table. Each fix is keyed by its time in
 * milliseconds, stored as text in the millis column. Writes store altitude, latitude, longitude
 * and speed from the object, always write 0.0 into direction and distance, and add the modified
 * flag. Reads convert millis back to a long and rebuild LocationData with fixed default values for
 * the fields the table does not hold.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.LocationData;

import java.util.Vector;

class DAOGpsData extends DAO2 {
	
	DAOGpsData(AppDb cDb) {
		super(cDb.getSqliteDb(), AppDb.TABLE_GPSTRACKER);
	}

	
	/**
	 * The time key is matched as a string. Callers must pass it in the same decimal form that
	 * String.valueOf(getTime()) writes on insert.
	 */
	public LocationData getRecord(String pMILLIS) throws Exception{
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_GPSTRACKER.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_GPSTRACKER.getName() );
        sb.append(" WHERE millis= ? ");		
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		stm.setString(1, pMILLIS);
		return (LocationData) super.executeOneQuerySQL(stm);
	}

	

	@Override
	public Vector getRecord() throws Exception{
		// Returns all stored fixes, unfiltered, each built by getRecordFromResultSet.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
        sb.append( AppDb.TABLE_GPSTRACKER.getColumns() );
        sb.append(" FROM  ");
		sb.append( AppDb.TABLE_GPSTRACKER.getName() );
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		return super.executeQuerySQL(stm);
	}
	
	
	@Override
	public int insertRecord(ModelInterface  modElement, boolean isModified) throws Exception {	
		LocationData mdlLoc = (LocationData) modElement;		
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO ");
        sb.append( AppDb.TABLE_GPSTRACKER.getName() );
        sb.append(" ( ");
        sb.append( AppDb.TABLE_GPSTRACKER.getColumns() );
        sb.append(" ) ");
        // The eight placeholders are bound by position against getColumns(). That list must run
        // millis, altitude, direction, distance, latitude, longitude, speed, modified.
        sb.append(" VALUES ( ?,?,?,?,?,?,?,? ) ");
        
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		// The long time value becomes its decimal string; for example, 1500 is stored as "1500".
		stm.setString(1, String.valueOf(mdlLoc.getTime()));
		stm.setDouble(2, mdlLoc.getAltitude());
		// Direction and distance are always written as 0.0; nothing from the LocationData is used
		// for them.
		stm.setDouble(3, 0.0D);
		stm.setDouble(4, 0.0D);
		stm.setDouble(5, mdlLoc.getLatitude());
		stm.setDouble(6, mdlLoc.getLongitude());
		stm.setDouble(7, mdlLoc.getSpeed());
		stm.setInt(8, (isModified)?1:0);
		return super.executeUpdateSQL(stm);        
                          
	}	

	
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modElement, boolean isModified) throws Exception {	
		LocationData mdlLoc = (LocationData) modElement;		
        DAOStatement stm = getMassiveInsertOrReplaceStatement();
		// Uses the same positions and constants as insertRecord, matching the INSERT OR REPLACE
		// text from getSqlStatementForMassiveInsertOrReplace.
		stm.setString(1, String.valueOf(mdlLoc.getTime()));
		stm.setDouble(2, mdlLoc.getAltitude());
		stm.setDouble(3, 0.0D);
		stm.setDouble(4, 0.0D);
		stm.setDouble(5, mdlLoc.getLatitude());
		stm.setDouble(6, mdlLoc.getLongitude());
		stm.setDouble(7, mdlLoc.getSpeed());
		stm.setInt(8, (isModified)?1:0);
		return super.executeMassiveInsertOrReplaceSQL();        
	}			
	
	
	@Override
	public int updateRecord(ModelInterface modElement, boolean isModified) throws Exception {		
		LocationData mdlLoc = (LocationData) modElement;				        
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append( AppDb.TABLE_GPSTRACKER.getName() );
        sb.append(" SET ");
        sb.append( " altitude = ? ");
        sb.append( ",direction = ? ");
        sb.append( ",distance = ? ");
        sb.append( ",latitude = ? ");
        sb.append( ",longitude = ? ");
        sb.append( ",speed = ? ");
        sb.append( ",modified = ? ");
        sb.append(" WHERE ");
        sb.append(" millis = ? ");
	   
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
	    stm.setDouble(1, mdlLoc.getAltitude());
	    // Direction and distance are reset to 0.0 on every update.
	    stm.setDouble(2, 0.0D);
	    stm.setDouble(3, 0.0D);
	    stm.setDouble(4, mdlLoc.getLatitude());
	    stm.setDouble(5, mdlLoc.getLongitude());
	    stm.setDouble(6, mdlLoc.getSpeed());
	    stm.setInt(7, (isModified) ? 1 : 0);	    
	    // The time key is bound last because its placeholder is in the WHERE clause, after the
	    // seven SET values.
	    stm.setString(8, String.valueOf(mdlLoc.getTime()));
		return super.executeUpdateSQL(stm);
	}

	
	
	@Override
	public int deleteRecord(ModelInterface modElement) throws Exception {
		LocationData mdlLoc = (LocationData) modElement;
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ");
        sb.append( AppDb.TABLE_GPSTRACKER.getName() );
        sb.append(" WHERE millis= ? ");
		DAOStatement stm = DAOStatement.prepareStatement(sb.toString());
		// The key is turned into a string the same way as on insert, so the WHERE comparison finds
		// the stored text.
		stm.setString(1, String.valueOf(mdlLoc.getTime()));
		return executeUpdateSQL(stm);
	}

	
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        // INSERT OR REPLACE makes SQLite overwrite a row that would break a uniqueness constraint
        // instead of failing.
        sb.append("INSERT OR REPLACE INTO ");
        sb.append( AppDb.TABLE_GPSTRACKER.getName() );
        sb.append(" ( ");
        sb.append( AppDb.TABLE_GPSTRACKER.getColumns() );
        sb.append(" ) ");
        sb.append(" VALUES ( ?,?,?,?,?,?,?,? ) ");
		return sb;
	}
	
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rst) throws Exception {		
		final String fMILLIS = "millis";		
		
		// millis is read as text and parsed to a long by NumberUtils.convertStringToLong.
		// Direction, distance and modified are not read. The remaining constructor arguments get
		// the fixed values false, 0.0, 0.0 and three empty strings.
		LocationData mdlLoc = new LocationData(NumberUtils.convertStringToLong(rst.getString(fMILLIS)),
				                               rst.getDouble("latitude"),
							                   rst.getDouble("longitude"),
							                   rst.getDouble("altitude"),

							                   rst.getDouble("speed"),
							                   false, 
							                   0.0D,
							                   0.0D,
							                   "",
							                   "",
							                   "");
		return mdlLoc;
	}
	
}
