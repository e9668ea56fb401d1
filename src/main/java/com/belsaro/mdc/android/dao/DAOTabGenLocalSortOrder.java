/*
 * Reads and writes local sort-order rows. Each row is keyed by ls_reckey, ls_tabname and the two
 * integers ls_idd and ls_idq, and holds an integer ls_sortorder plus a modified flag stored as 1
 * or 0. Lookup, insert, update and delete each build a new parameterised statement.
 * massiveInsertOrReplaceRecord binds into the statement the DAO2 base class provides from the
 * INSERT OR REPLACE text defined here. getRecordKeyFromModelInterface flattens the four key fields
 * into one string.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenLocalSortOrder;

import java.util.Vector;

/**
 * <code>DAOTabGenLocalSortOrder</code> contiene l'accesso ai dati della
 * tabella TABLE_TABGEN_LOCAL_SORTORDER, con il sort order locale dei record.
 */
class DAOTabGenLocalSortOrder extends DAO2 {
	
	/**
	 * Binds the DAO to the AppDb SQLite database and the local sort-order table descriptor that
	 * supplies every statement's table name and columns.
	 */
	DAOTabGenLocalSortOrder(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_TABGEN_LOCAL_SORTORDER);
	}

	/**
	 * Fetches a single row by the full four-part key. The binding order follows the WHERE clause,
	 * which here matches the argument order.
	 */
	public TabGenLocalSortOrder getRecord(String reckey, String tabname, int idd, int idq) throws Exception {
		final String sqlStatement = "SELECT " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns() +
			" FROM  " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() +
			" WHERE ls_reckey= ? AND ls_tabname= ? AND ls_idd= ? AND ls_idq= ? ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, reckey);
		stmt.setString(2, tabname);
		stmt.setInt(3, idd);
		stmt.setInt(4, idq);
		return (TabGenLocalSortOrder) executeOneQuerySQL(stmt);
	}

	@Override
	public Vector getRecord() throws Exception {
		// Returns every row of the table, unfiltered and unordered.
		final String sqlStatement = "SELECT " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns() +
				" FROM  " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName();
		return executeQuerySQL(DAOStatement.prepareStatement(sqlStatement));
	}

	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		TabGenLocalSortOrder localSortOrder = (TabGenLocalSortOrder) modelInterface;
		// Six positional values against the getColumns list: reckey, tabname, idd, idq, sortorder,
		// then modified as 1 or 0.
		String sqlStatement = "INSERT INTO " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() + " ( " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns() + " ) " +
		" VALUES ( ?,?,?,?,?,? ) ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, localSortOrder.getLs_reckey());
		stmt.setString(2, localSortOrder.getLs_tabname());
		stmt.setInt(3, localSortOrder.getLs_idd());
		stmt.setInt(4, localSortOrder.getLs_idq());
		stmt.setInt(5, localSortOrder.getLs_sortorder()); 		
		stmt.setInt(6, modified ? 1 : 0); 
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
		TabGenLocalSortOrder localSortOrder = (TabGenLocalSortOrder) modelInterface;
		// Fills the batch statement in the same six positions as insertRecord before
		// executeMassiveInsertOrReplaceSQL runs it.
		DAOStatement stmt = getMassiveInsertOrReplaceStatement();
		stmt.setString(1, localSortOrder.getLs_reckey());
		stmt.setString(2, localSortOrder.getLs_tabname());
		stmt.setInt(3, localSortOrder.getLs_idd());
		stmt.setInt(4,  localSortOrder.getLs_idq());
		stmt.setInt(5, localSortOrder.getLs_sortorder());
		stmt.setInt(6, modified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}
	
	
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {
		TabGenLocalSortOrder menu = (TabGenLocalSortOrder) modelInterface;
		// Only the sort order and the modified flag change. The four key columns sit in WHERE, so
		// a model with an unknown key updates no row.
		String sqlStatement = "UPDATE " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() + " SET " +
				" ls_sortorder = ? " +
				",modified = ? " +
				" WHERE " + 
				" ls_reckey = ? " +
				" AND ls_tabname = ? " +
				" AND ls_idd = ? " +
				" AND ls_idq = ? ";	
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setInt(1, menu.getLs_sortorder());
		stmt.setInt(2, modified ? 1 : 0);
		stmt.setString(3, menu.getLs_reckey());
		stmt.setString(4, menu.getLs_tabname());
		stmt.setInt(5, menu.getLs_idd());
		stmt.setInt(6, menu.getLs_idq());
		return executeUpdateSQL(stmt);
	}
	
	
	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {
		TabGenLocalSortOrder menu = (TabGenLocalSortOrder) modelInterface;
		// A row is removed only when all four key fields match; the model's sort order is not
		// consulted.
		final String sqlStatement = "DELETE FROM " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() + " WHERE ls_reckey= ? AND ls_tabname= ? AND ls_idd= ? AND ls_idq= ? ";
		DAOStatement stmt = DAOStatement.prepareStatement(sqlStatement);
		stmt.setString(1, menu.getLs_reckey());
		stmt.setString(2, menu.getLs_tabname());
		stmt.setInt(3, menu.getLs_idd());
		stmt.setInt(4, menu.getLs_idq());
		return executeUpdateSQL(stmt);            
	}

	/** Compone lo statement sql per il massive insert or replace.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement.setLength(0);
		// The six placeholders must equal the bindings in massiveInsertOrReplaceRecord. A row that
		// conflicts on a uniqueness constraint is replaced rather than rejected.
		sqlStatement.append("INSERT OR REPLACE INTO ")
		.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName())
		.append(" (  ")
		.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns())
		.append(" ) ") 
		.append(" VALUES ( ?,?,?,?,?,? ) ");
		return sqlStatement;
	}

	/** Restituisce la chiave del modello: reckey, tabname, idd e idq concatenati */
	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {
		TabGenLocalSortOrder tab = (TabGenLocalSortOrder) modelInterface;
		// Key fields are joined with no separator. For example, reckey A1, tabname T, idd 2 and
		// idq 30 give A1T230. A null reckey or tabname becomes the text null through string
		// concatenation.
		String reckey = tab.getLs_reckey() + tab.getLs_tabname() + String.valueOf(tab.getLs_idd()) + String.valueOf(tab.getLs_idq());
		return reckey;
	}
	/** Costruisce il modello con i valori del resultset.
	 * 
	 * @param resultset
	 * @return ModelInterface
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Builds the model from five columns read by name; the modified column is not read back.
		TabGenLocalSortOrder sortorder = new TabGenLocalSortOrder(
				resultset.getString("ls_reckey"),
				resultset.getString("ls_tabname"),
				resultset.getInt("ls_idd"), 
				resultset.getInt("ls_idq"), 
				resultset.getInt("ls_sortorder")
				);
		return sortorder;
	}
}
