/*
 * Reads and writes rows of the first-segment tabgen table. Each row is identified by the triple
 * s1_reckey, s1_rectype and s1_tabname, and holds an s1_isupdated integer, ten string values
 * s1_val01 to s1_val10 and an s1_modified flag. Lookups, insert, update and delete each prepare a
 * fresh parameterised statement. massiveInsertOrReplaceRecord instead binds into a statement
 * obtained from the DAO2 base class, whose INSERT OR REPLACE text this class supplies. Writers
 * take the modified flag as a boolean and store it as 1 or 0, and reads map columns back into
 * TabGenSegment by name.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.Vector;

/**
 * Accesso ai dati della tabella TABLE_TABGEN_FIRST_SEGMENT, con i valori s1_valxx della prima parte del marker
 * e il flag s1_isupdated.
 */
class DAOTabGenFirstSegment extends DAO2 {

	/**
	 * Binds the DAO to the SQLite database held by AppDb and to the first-segment table
	 * descriptor, whose name and column list every statement below is built from.
	 */
	DAOTabGenFirstSegment(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_TABGEN_FIRST_SEGMENT);
	}
	

	/**
	 * Looks up one row by the three key columns. The arguments arrive as tabname, reckey, rectype
	 * but are bound in WHERE order reckey, rectype, tabname, so reordering the clause means
	 * reordering the setString calls.
	 */
	protected TabGenSegment getRecord (String tabname, String reckey, String rectype) throws Exception {
		final String sqlStatement = "SELECT " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +
			" FROM  " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() +
			" WHERE s1_reckey= ? AND s1_rectype= ? AND s1_tabname= ? ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, reckey);
		stmt.setString(2, rectype);
		stmt.setString(3, tabname);
		return (TabGenSegment) executeOneQuerySQL(stmt);
	}

	/** Cerca il record confrontando reckey, rectype, tabname e isUpdated.
	 */
	protected TabGenSegment getRecord (String tabname, String reckey, String rectype, int isUpdated) throws Exception {
		// Same lookup as the three-key variant with s1_isupdated as a fourth filter, so a row
		// stored with 1 is not matched when 0 is asked for.
		final String sqlStatement = "SELECT " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +
				" FROM  " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() +
				" WHERE s1_reckey= ? AND s1_rectype= ? AND s1_tabname= ? AND s1_isupdated = ?";
			DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
			stmt.setString(1, reckey);
			stmt.setString(2, rectype);
			stmt.setString(3, tabname);
			stmt.setInt(4, isUpdated);
			return (TabGenSegment) executeOneQuerySQL(stmt);		
	}
	
	
	@Override
	public Vector getRecord() throws Exception {
		// Selects every row with no filter or ORDER BY, so the Vector holds the whole table in
		// whatever order SQLite yields.
		final String sqlStatement = "SELECT " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +
				" FROM  " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName();
		return executeQuerySQL(DAOStatement.prepareStatement(sqlStatement));
	}

	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		TabGenSegment tabGenSegment = (TabGenSegment) modelInterface;
		
		// VALUES are positional against the column list from getColumns. The 15 bindings below
		// must follow that list's order: the key triple, isUpdated, val01 to val10, then the
		// modified flag.
		final String sqlStatement = "INSERT INTO " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() + " ( " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() + " ) " +
		" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, tabGenSegment.getReckey());
		stmt.setString(2, tabGenSegment.getRectype());
		stmt.setString(3, tabGenSegment.getTabname());
		stmt.setInt(4, tabGenSegment.getIsUpdated()); 		
		stmt.setString(5, tabGenSegment.getVal01());
		stmt.setString(6, tabGenSegment.getVal02());
		stmt.setString(7, tabGenSegment.getVal03());
		stmt.setString(8, tabGenSegment.getVal04());
		stmt.setString(9, tabGenSegment.getVal05());
		stmt.setString(10, tabGenSegment.getVal06());
		stmt.setString(11, tabGenSegment.getVal07());
		stmt.setString(12, tabGenSegment.getVal08());
		stmt.setString(13, tabGenSegment.getVal09());
		stmt.setString(14, tabGenSegment.getVal10());
		// The boolean is stored as an integer, true as 1 and false as 0.
		stmt.setInt(15, modified ? 1 : 0); 
		return executeUpdateSQL(stmt);
	}
	
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		TabGenSegment tabGenSegment = (TabGenSegment) modelInterface;
		
		// Rewrites every column except the key triple, which appears only in WHERE. A model whose
		// key matches no row leaves the table unchanged and is not inserted.
		final String sqlStatement =  "UPDATE " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() + 
			" SET " +
			 " s1_isupdated = ? " +
			",s1_val01 = ? " +
			",s1_val02 = ? " +
			",s1_val03 = ? " +
			",s1_val04 = ? " +
			",s1_val05 = ? " +
			",s1_val06 = ? " +
			",s1_val07 = ? " +
			",s1_val08 = ? " +
			",s1_val09 = ? " +
			",s1_val10 = ? " +
			",s1_modified = ? " +
			" WHERE " +
			 " s1_reckey = ? " +
			" AND s1_rectype = ? " +
			" AND s1_tabname = ? " ;

		// Positions 1 to 12 fill the SET list and 13 to 15 the WHERE keys, so the binding order
		// here is not the one insertRecord uses.
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);		
		stmt.setInt(1, tabGenSegment.getIsUpdated());
		stmt.setString(2, tabGenSegment.getVal01()); 
		stmt.setString(3, tabGenSegment.getVal02()); 
		stmt.setString(4, tabGenSegment.getVal03()); 
		stmt.setString(5, tabGenSegment.getVal04()); 
		stmt.setString(6, tabGenSegment.getVal05()); 
		stmt.setString(7, tabGenSegment.getVal06()); 
		stmt.setString(8, tabGenSegment.getVal07()); 
		stmt.setString(9, tabGenSegment.getVal08()); 
		stmt.setString(10, tabGenSegment.getVal09()); 
		stmt.setString(11, tabGenSegment.getVal10()); 
		stmt.setInt(12, modified ? 1 : 0); 
		stmt.setString(13, tabGenSegment.getReckey());
		stmt.setString(14, tabGenSegment.getRectype());	
		stmt.setString(15, tabGenSegment.getTabname());
		return executeUpdateSQL(stmt);
	}

	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {
		TabGenSegment tabGenSegment = (TabGenSegment) modelInterface;
		
		// Deletes by the key triple only; the value columns and isUpdated of the passed model play
		// no part.
		final String sqlStatement = "DELETE FROM " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() + " WHERE s1_reckey= ? AND s1_rectype= ? AND s1_tabname= ? ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, tabGenSegment.getReckey());
		stmt.setString(2, tabGenSegment.getRectype());
		stmt.setString(3, tabGenSegment.getTabname());
		return executeUpdateSQL(stmt);            
	}
	
	/**
	 * Aggiunge un modello al batch del massive insert or replace.
	 * 
	 * @param modelInterface
	 *            Modello da inserire/aggiornare
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		// No statement is prepared here. The bindings go into the statement returned by
		// getMassiveInsertOrReplaceStatement, in the same 15 positions as insertRecord, and
		// executeMassiveInsertOrReplaceSQL then runs it.
		TabGenSegment tabGenSegment = (TabGenSegment) modelInterface;
		
		DAOStatement stmt = getMassiveInsertOrReplaceStatement();
		stmt.setString(1, tabGenSegment.getReckey());
		stmt.setString(2, tabGenSegment.getRectype());
		stmt.setString(3, tabGenSegment.getTabname());
		stmt.setInt(4, tabGenSegment.getIsUpdated()); 		
		stmt.setString(5, tabGenSegment.getVal01());
		stmt.setString(6, tabGenSegment.getVal02());
		stmt.setString(7, tabGenSegment.getVal03());
		stmt.setString(8, tabGenSegment.getVal04());
		stmt.setString(9, tabGenSegment.getVal05());
		stmt.setString(10, tabGenSegment.getVal06());
		stmt.setString(11, tabGenSegment.getVal07());
		stmt.setString(12, tabGenSegment.getVal08());
		stmt.setString(13, tabGenSegment.getVal09());
		stmt.setString(14, tabGenSegment.getVal10());
		stmt.setInt(15, modified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}

	/** Compone lo statement sql per il massive insert or replace.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sqlStatement = new StringBuffer();
		// INSERT OR REPLACE makes SQLite remove a row that conflicts on a uniqueness constraint
		// and insert the new one, so a repeated key overwrites instead of failing. The 15
		// placeholders must stay in step with the bindings in massiveInsertOrReplaceRecord.
		sqlStatement.append("INSERT OR REPLACE INTO ")
		.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName())
		.append(" ( ")
		.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns())
		.append(" ) ") 
		.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sqlStatement;
	}
	

	/** Costruisce il modello con i valori del resultset.
	 * 
	 * @param resultset
	 * @return ModelInterface
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Columns are read by name, so their position in the column list does not matter here.
		// s1_modified is not read, so a loaded model carries no modified flag.
		TabGenSegment tabGen = new TabGenSegment(
				resultset.getString("s1_reckey"),
				resultset.getString("s1_rectype"),
				resultset.getString("s1_tabname"),
				resultset.getInt("s1_isupdated"),
				resultset.getString("s1_val01"),
				resultset.getString("s1_val02"),
				resultset.getString("s1_val03"),
				resultset.getString("s1_val04"),
				resultset.getString("s1_val05"),
				resultset.getString("s1_val06"),
				resultset.getString("s1_val07"),
				resultset.getString("s1_val08"),
				resultset.getString("s1_val09"),
				resultset.getString("s1_val10")
				);
		return tabGen;
	}
	

	
}
