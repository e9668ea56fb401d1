/*
 * Maps rows of TABLE_SCRIPTS to MdcScript objects and back, handing each built statement to DAO2's
 * execute methods. The four ints idd, idq, idref and type address a row. The single-row read, the
 * update and the delete all filter on all four. The model's key string joins their decimal forms
 * with nothing between, so idd=1, idq=2, idref=30, type=4 gives "12304". Each row carries five
 * custom text fields and the script text, and writes bind those six first and then the ids. A
 * modified flag stored as 1 or 0 goes last on insert and before the ids on update.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.MdcScript;

import java.util.Vector;

class DAOScripts extends DAO2 {

	// --------------------------------------------------------------------------- 
	// Costructor																			   													
	// --------------------------------------------------------------------------- 
	
	DAOScripts(AppDb db) {
		// The descriptor gives the table name and the column list used in every SQL string below.
		super(db.getSqliteDb(), AppDb.TABLE_SCRIPTS);
	}

	// --------------------------------------------------------------------------- 
	// Methods                                                   							  													
	// --------------------------------------------------------------------------- 
	
	public MdcScript getRecord(int idd, int idq, int idref, int type) throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_SCRIPTS.getColumns()+" FROM  "+AppDb.TABLE_SCRIPTS.getName()+" WHERE idd= ? AND idq= ? AND idref= ? AND type= ? " );
		// The four key values bind in the WHERE order idd, idq, idref, type; executeOneQuerySQL's
		// single model is cast to MdcScript.
		ps.setInt(1, idd);
		ps.setInt(2, idq);
		ps.setInt(3, idref);
		ps.setInt(4, type);

		// Get the result of the query and return the expected value
		return (MdcScript) executeOneQuerySQL(ps);
	}

	/**
	 * Returns every row, with no filter and no ORDER BY.
	 */
	@Override
	public Vector getRecord() throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_SCRIPTS.getColumns()+" FROM  "+AppDb.TABLE_SCRIPTS.getName());
		
		// Get the result of the query and return the expected value
		return (Vector) executeQuerySQL(ps);
	}

	/**
	 * Uses a plain INSERT, so SQLite rejects a row that clashes on a unique key instead of
	 * replacing it as massiveInsertOrReplaceRecord does.
	 */
	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		MdcScript object = (MdcScript) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement(
				"INSERT INTO "+AppDb.TABLE_SCRIPTS.getName() + " ( "+AppDb.TABLE_SCRIPTS.getColumns()+" ) "
						+ " VALUES ( "
						+ "?,?,?,?,?,?,?,?,?,?,?"
						+ " ) " );
		// The eleven positions must follow getColumns(): custom1 to custom5, script, then idd,
		// idq, idref and type, then the flag at 11.
		ps.setString(1, object.getCustom1() );
		ps.setString(2, object.getCustom2() );
		ps.setString(3, object.getCustom3() );
		ps.setString(4, object.getCustom4() );
		ps.setString(5, object.getCustom5() );
		ps.setString(6, object.getScript() );
		ps.setInt(7, object.getIdd() );
		ps.setInt(8, object.getIdq() );
		ps.setInt(9, object.getIdref() );
		ps.setInt(10, object.getType() );
		ps.setInt(11, modified ? 1 : 0 );

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}


	/**
	 * Binds the base class's statement in the same order as insertRecord, since both use the same
	 * column list, then runs it through executeMassiveInsertOrReplaceSQL.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		MdcScript object = (MdcScript) modelInterface;

		// Get statement
		DAOStatement ps = getMassiveInsertOrReplaceStatement();
		ps.setString(1, object.getCustom1() );
		ps.setString(2, object.getCustom2() );
		ps.setString(3, object.getCustom3() );
		ps.setString(4, object.getCustom4() );
		ps.setString(5, object.getCustom5() );
		ps.setString(6, object.getScript() );
		ps.setInt(7, object.getIdd() );
		ps.setInt(8, object.getIdq() );
		ps.setInt(9, object.getIdref() );
		ps.setInt(10, object.getType() );
		ps.setInt(11, modified ? 1 : 0 );

		// Get the result of the query and return the expected value
		return executeMassiveInsertOrReplaceSQL();
	}

	/**
	 * Rewrites the five custom fields, the script and the flag of the row matching all four ids.
	 * The ids themselves are never written, so edited ids point the update at a different row, or
	 * none.
	 */
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		MdcScript object = (MdcScript) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement(
				"UPDATE "+AppDb.TABLE_SCRIPTS.getName() 
					+ " SET "
					+ " custom1 = ? "
					+ ",custom2 = ? "
					+ ",custom3 = ? "
					+ ",custom4 = ? "
					+ ",custom5 = ? "
					+ ",script = ? "
					+ ",modified = ? "
				+ " WHERE "
					+ " idd = ? "
					+ " AND idq = ? "
					+ " AND idref = ? "
					+ " AND type = ? "
				);
		ps.setString(1, object.getCustom1() );
		ps.setString(2, object.getCustom2() );
		ps.setString(3, object.getCustom3() );
		ps.setString(4, object.getCustom4() );
		ps.setString(5, object.getCustom5() );
		ps.setString(6, object.getScript() );
		// The flag takes position 7 because it closes the SET list, which pushes the four key
		// values to 8 to 11.
		ps.setInt(7, modified ? 1 : 0 );
		ps.setInt(8, object.getIdd() );
		ps.setInt(9, object.getIdq() );
		ps.setInt(10, object.getIdref() );
		ps.setInt(11, object.getType() );

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}
	
	/**
	 * Only the four ids of the passed object are read to pick the row to delete.
	 */
	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {

		// Cast Model interface 
		MdcScript object = (MdcScript) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("DELETE FROM "+AppDb.TABLE_SCRIPTS.getName()+" WHERE idd= ? AND idq= ? AND idref= ? AND type= ? " );
		ps.setInt(1, object.getIdd());
		ps.setInt(2, object.getIdq());
		ps.setInt(3, object.getIdref());
		ps.setInt(4, object.getType());

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}
	
	// --------------------------------------------------------------------------- 
	// Abstract methods definition (DAO2)
	// --------------------------------------------------------------------------- 

	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.setLength(0);
		// The eleven placeholders must match both the column count of getColumns() and the eleven
		// bindings in massiveInsertOrReplaceRecord. With INSERT OR REPLACE, SQLite replaces a row
		// that conflicts on a unique key.
		stringBuffer.append("INSERT OR REPLACE INTO "+AppDb.TABLE_SCRIPTS.getName() + " (  "+AppDb.TABLE_SCRIPTS.getColumns()+" ) " + " VALUES ( ?,?,?,?,?,?,?,?,?,?,? ) ");
		
		return stringBuffer;
	}

	// --------------------------------------------------------------------------- 
	// Key methods
	// --------------------------------------------------------------------------- 

	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {

		// Cast Model interface 
		MdcScript object = (MdcScript) modelInterface;
		
		// Compose the key
		String key = String.valueOf(object.getIdd()) + String.valueOf(object.getIdq()) + String.valueOf(object.getIdref()) + String.valueOf(object.getType());
		
		// return the value
		return key;
	}

	// --------------------------------------------------------------------------- 
	// Override methods (DAO2)
	// --------------------------------------------------------------------------- 

	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {

		// Reads by column name, so SELECT order is irrelevant, and leaves out modified. The values
		// are passed by position in the order MdcScript's constructor takes them.
		return new MdcScript(
			rs.getString("custom1"),
			rs.getString("custom2"),
			rs.getString("custom3"),
			rs.getString("custom4"),
			rs.getString("custom5"),
			rs.getString("script"),
			rs.getInt("idd"),
			rs.getInt("idq"),
			rs.getInt("idref"),
			rs.getInt("type")
		);
	}


}
