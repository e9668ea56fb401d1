/*
 * Maps rows of TABLE_QUESTIONSEXT to QuestionExt objects and back, handing each built statement to
 * DAO2's execute methods. A row is addressed by idd, idq and type, which the single-row read, the
 * update and the delete all filter on. The model's key string joins their decimal forms with no
 * separator, so idd=5, idq=10, type=2 gives "5102". The text fields data01 to data05 are the
 * payload. Inserts bind them first, then the three ids, then the modified flag as 1 or 0. Updates
 * rewrite only the payload and the flag and keep the ids for the WHERE clause.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionExt;

import java.util.Vector;

class DAOQuestionsExt extends DAO2 {

	// --------------------------------------------------------------------------- 
	// Costructor																			   													
	// --------------------------------------------------------------------------- 	
	DAOQuestionsExt(AppDb db) {
		// Every SQL string below takes its table name and column list from this descriptor.
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONSEXT);
	}

	// --------------------------------------------------------------------------- 
	// Methods                                                   							  													
	// --------------------------------------------------------------------------- 
	
	public QuestionExt getRecord(int idd, int idq, int type) throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_QUESTIONSEXT.getColumns()+" FROM  "+AppDb.TABLE_QUESTIONSEXT.getName()+" WHERE idd= ? AND idq= ? AND type= ? " );
		// Key values bind in the order the WHERE clause names them (idd, idq, type), which is also
		// the parameter order of this method.
		ps.setInt(1, idd);
		ps.setInt(2, idq);
		ps.setInt(3, type);

		// Get the result of the query and return the expected value
		return (QuestionExt) executeOneQuerySQL(ps);
	}

	/**
	 * Returns all rows, with no filter and no ORDER BY.
	 */
	@Override
	public Vector getRecord() throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_QUESTIONSEXT.getColumns()+" FROM  "+AppDb.TABLE_QUESTIONSEXT.getName());
		
		// Get the result of the query and return the expected value
		return (Vector) executeQuerySQL(ps);
	}

	/**
	 * Uses a plain INSERT, so a row that conflicts with an existing key is rejected rather than
	 * replaced; massiveInsertOrReplaceRecord is the replacing path.
	 */
	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		QuestionExt object = (QuestionExt) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement(
				"INSERT INTO "+AppDb.TABLE_QUESTIONSEXT.getName() + " ( "+AppDb.TABLE_QUESTIONSEXT.getColumns()+" ) "
						+ " VALUES ( "
						+ "?,?,?,?,?,?,?,?,?"
						+ " ) " );
		// The nine positional values must follow getColumns(): data01 to data05, then idd, idq and
		// type, then the flag at 9 as 1 for true and 0 for false.
		ps.setString(1, object.getData01() );
		ps.setString(2, object.getData02() );
		ps.setString(3, object.getData03() );
		ps.setString(4, object.getData04() );
		ps.setString(5, object.getData05() );
		ps.setInt(6, object.getIdd() );
		ps.setInt(7, object.getIdq() );
		ps.setInt(8, object.getType() );
		ps.setInt(9, modified ? 1 : 0 );

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}


	/**
	 * Binds the statement handed out by the base class in the same order as insertRecord, then
	 * runs it through executeMassiveInsertOrReplaceSQL without passing it back.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		QuestionExt object = (QuestionExt) modelInterface;

		// Get statement
		DAOStatement ps = getMassiveInsertOrReplaceStatement();
		ps.setString(1, object.getData01() );
		ps.setString(2, object.getData02() );
		ps.setString(3, object.getData03() );
		ps.setString(4, object.getData04() );
		ps.setString(5, object.getData05() );
		ps.setInt(6, object.getIdd() );
		ps.setInt(7, object.getIdq() );
		ps.setInt(8, object.getType() );
		ps.setInt(9, modified ? 1 : 0 );

		// Get the result of the query and return the expected value
		return executeMassiveInsertOrReplaceSQL();
	}

	/**
	 * The ids are only matched and never written, so this cannot move a row to another key. An
	 * object whose ids match no row changes nothing.
	 */
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		QuestionExt object = (QuestionExt) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement(
				"UPDATE "+AppDb.TABLE_QUESTIONSEXT.getName() 
					+ " SET "
					+ " data01 = ? "
					+ ",data02 = ? "
					+ ",data03 = ? "
					+ ",data04 = ? "
					+ ",data05 = ? "
					+ ",modified = ? "
				+ " WHERE "
					+ " idd = ? "
					+ " AND idq = ? "
					+ " AND type = ? "
				);
		ps.setString(1, object.getData01() );
		ps.setString(2, object.getData02() );
		ps.setString(3, object.getData03() );
		ps.setString(4, object.getData04() );
		ps.setString(5, object.getData05() );
		// The flag sits at 6, right after the payload, which shifts the key fields to positions 7
		// to 9.
		ps.setInt(6, modified ? 1 : 0 );
		ps.setInt(7, object.getIdd() );
		ps.setInt(8, object.getIdq() );
		ps.setInt(9, object.getType() );

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}
	
	/**
	 * Only idd, idq and type of the passed object decide which row is removed.
	 */
	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {

		// Cast Model interface 
		QuestionExt object = (QuestionExt) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("DELETE FROM "+AppDb.TABLE_QUESTIONSEXT.getName()+" WHERE idd= ? AND idq= ? AND type= ? " );
		ps.setInt(1, object.getIdd());
		ps.setInt(2, object.getIdq());
		ps.setInt(3, object.getType());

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
		// The nine placeholders must equal both the column count of getColumns() and the nine
		// bindings in massiveInsertOrReplaceRecord. With INSERT OR REPLACE, SQLite swaps out a row
		// that clashes on a unique key.
		stringBuffer.append("INSERT OR REPLACE INTO "+AppDb.TABLE_QUESTIONSEXT.getName() + " (  "+AppDb.TABLE_QUESTIONSEXT.getColumns()+" ) " + " VALUES ( ?,?,?,?,?,?,?,?,? ) ");
		
		return stringBuffer;
	}

	// --------------------------------------------------------------------------- 
	// Key methods
	// --------------------------------------------------------------------------- 

	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {

		// Cast Model interface 
		QuestionExt object = (QuestionExt) modelInterface;
		
		// Compose the key
		String key = String.valueOf(object.getIdd()) + String.valueOf(object.getIdq()) + String.valueOf(object.getType());
		
		// return the value
		return key;
	}
	
	// --------------------------------------------------------------------------- 
	// Override methods (DAO2)
	// --------------------------------------------------------------------------- 

	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {

		// Reads by column name and leaves out modified. The values go to the QuestionExt
		// constructor in its parameter order.
		return new QuestionExt(
			rs.getString("data01"),
			rs.getString("data02"),
			rs.getString("data03"),
			rs.getString("data04"),
			rs.getString("data05"),
			rs.getInt("idd"),
			rs.getInt("idq"),
			rs.getInt("type")
		);
	}

}
