/*
 * Maps rows of TABLE_QUESTIONSACTIONS to QuestionAction objects and back, handing each built
 * statement to DAO2's execute methods. A row is addressed by the three ints ida, idd and idq. The
 * single-row read, the update and the delete all filter on them. The model's key string joins
 * their decimal forms with no separator, so ida=1, idd=23, idq=4 gives "1234". Every write binds
 * the fifteen text fields, the three ids and a modified flag stored as 1 or 0. Inserts follow the
 * table's column list, while updates put the text fields and the flag first and the ids last for
 * the WHERE clause. Rows read back are rebuilt by column name and leave out the modified flag.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionAction;

import java.util.Vector;

class DAOQuestionsActions extends DAO2 {

	// --------------------------------------------------------------------------- 
	// Costructor																			   													
	// --------------------------------------------------------------------------- 	
	DAOQuestionsActions(AppDb db) {
		// The table descriptor supplies both the table name and the column list that every SQL
		// string below is built from, so a column change there changes all of them at once.
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONSACTIONS);
	}

	// --------------------------------------------------------------------------- 
	// Methods                                                   							  													
	// --------------------------------------------------------------------------- 

	public QuestionAction getRecord(int ida, int idd, int idq) throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_QUESTIONSACTIONS.getColumns()+" FROM  "+AppDb.TABLE_QUESTIONSACTIONS.getName()+" WHERE ida= ? AND idd= ? AND idq= ? " );
		// Binds the key in the order the WHERE clause names it (ida, idd, idq); executeOneQuerySQL
		// yields a single model, which is cast here to QuestionAction.
		ps.setInt(1, ida);
		ps.setInt(2, idd);
		ps.setInt(3, idq);

		// Get the result of the query and return the expected value
		return (QuestionAction) executeOneQuerySQL(ps);
	}

	/**
	 * Reads every row with no filter and no ORDER BY, so the order of the returned Vector is
	 * whatever SQLite produces.
	 */
	@Override
	public Vector getRecord() throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_QUESTIONSACTIONS.getColumns()+" FROM  "+AppDb.TABLE_QUESTIONSACTIONS.getName());
		
		// Get the result of the query and return the expected value
		return (Vector) executeQuerySQL(ps);
	}

	/**
	 * Uses a plain INSERT, so unlike massiveInsertOrReplaceRecord, a row that clashes with an
	 * existing one on a unique constraint is rejected by SQLite instead of replacing it.
	 */
	@Override
	public int insertRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		QuestionAction object = (QuestionAction) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement(
				"INSERT INTO "+AppDb.TABLE_QUESTIONSACTIONS.getName() + " ( "+AppDb.TABLE_QUESTIONSACTIONS.getColumns()+" ) "
						+ " VALUES ( "
						+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
						+ " ) " );
		// Placeholders bind by position to getColumns(), so these 19 positions must follow that
		// list exactly: custom10 sits between custom1 and custom2, the ids take 16 to 18 and the
		// flag takes 19.
		ps.setString(1, object.getAction() );
		ps.setString(2, object.getActionp1() );
		ps.setString(3, object.getActionp2() );
		ps.setString(4, object.getCustom1() );
		ps.setString(5, object.getCustom10() );
		ps.setString(6, object.getCustom2() );
		ps.setString(7, object.getCustom3() );
		ps.setString(8, object.getCustom4() );
		ps.setString(9, object.getCustom5() );
		ps.setString(10, object.getCustom6() );
		ps.setString(11, object.getCustom7() );
		ps.setString(12, object.getCustom8() );
		ps.setString(13, object.getCustom9() );
		ps.setString(14, object.getDescrizione() );
		ps.setString(15, object.getImg() );
		ps.setInt(16, object.getIda() );
		ps.setInt(17, object.getIdd() );
		ps.setInt(18, object.getIdq() );
		// The boolean is stored as an integer, with true written as 1 and false as 0.
		ps.setInt(19, modified ? 1 : 0 );

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}


	/**
	 * Binds the statement handed out by the base class instead of preparing a new one, and then
	 * runs that statement through executeMassiveInsertOrReplaceSQL without passing it back.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		QuestionAction object = (QuestionAction) modelInterface;

		// Get statement
		DAOStatement ps = getMassiveInsertOrReplaceStatement();
		// The order is identical to insertRecord because both target the same column list, and the
		// 19 values must line up with the 19 placeholders in
		// getSqlStatementForMassiveInsertOrReplace.
		ps.setString(1, object.getAction() );
		ps.setString(2, object.getActionp1() );
		ps.setString(3, object.getActionp2() );
		ps.setString(4, object.getCustom1() );
		ps.setString(5, object.getCustom10() );
		ps.setString(6, object.getCustom2() );
		ps.setString(7, object.getCustom3() );
		ps.setString(8, object.getCustom4() );
		ps.setString(9, object.getCustom5() );
		ps.setString(10, object.getCustom6() );
		ps.setString(11, object.getCustom7() );
		ps.setString(12, object.getCustom8() );
		ps.setString(13, object.getCustom9() );
		ps.setString(14, object.getDescrizione() );
		ps.setString(15, object.getImg() );
		ps.setInt(16, object.getIda() );
		ps.setInt(17, object.getIdd() );
		ps.setInt(18, object.getIdq() );
		ps.setInt(19, modified ? 1 : 0 );

		// Get the result of the query and return the expected value
		return executeMassiveInsertOrReplaceSQL();
	}

	/**
	 * Rewrites the 15 text columns and the flag of the row whose ida, idd and idq match. The id
	 * columns are never written, so an object whose ids were edited updates a different row, or
	 * none.
	 */
	@Override
	public int updateRecord(ModelInterface modelInterface, boolean modified) throws Exception {

		// Cast Model interface 
		QuestionAction object = (QuestionAction) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement(
				"UPDATE "+AppDb.TABLE_QUESTIONSACTIONS.getName() 
					+ " SET "
					+ " action = ? "
					+ ",actionp1 = ? "
					+ ",actionp2 = ? "
					+ ",custom1 = ? "
					+ ",custom10 = ? "
					+ ",custom2 = ? "
					+ ",custom3 = ? "
					+ ",custom4 = ? "
					+ ",custom5 = ? "
					+ ",custom6 = ? "
					+ ",custom7 = ? "
					+ ",custom8 = ? "
					+ ",custom9 = ? "
					+ ",descrizione = ? "
					+ ",img = ? "
					+ ",modified = ? "
				+ " WHERE "
					+ " ida = ? "
					+ " AND idd = ? "
					+ " AND idq = ? "
				);
		ps.setString(1, object.getAction() );
		ps.setString(2, object.getActionp1() );
		ps.setString(3, object.getActionp2() );
		ps.setString(4, object.getCustom1() );
		ps.setString(5, object.getCustom10() );
		ps.setString(6, object.getCustom2() );
		ps.setString(7, object.getCustom3() );
		ps.setString(8, object.getCustom4() );
		ps.setString(9, object.getCustom5() );
		ps.setString(10, object.getCustom6() );
		ps.setString(11, object.getCustom7() );
		ps.setString(12, object.getCustom8() );
		ps.setString(13, object.getCustom9() );
		ps.setString(14, object.getDescrizione() );
		ps.setString(15, object.getImg() );
		// Positions differ from insertRecord: the flag is 16 because it closes the SET list, and
		// the ids follow at 17 to 19 for the WHERE clause.
		ps.setInt(16, modified ? 1 : 0 );
		ps.setInt(17, object.getIda() );
		ps.setInt(18, object.getIdd() );
		ps.setInt(19, object.getIdq() );

		// Get the result of the query and return the expected value
		return executeUpdateSQL(ps);
	}
	
	/**
	 * Only the three ids of the passed object are read; its text fields play no part in choosing
	 * the row to delete.
	 */
	@Override
	public int deleteRecord(ModelInterface modelInterface) throws Exception {

		// Cast Model interface 
		QuestionAction object = (QuestionAction) modelInterface;

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("DELETE FROM "+AppDb.TABLE_QUESTIONSACTIONS.getName()+" WHERE ida= ? AND idd= ? AND idq= ? " );
		ps.setInt(1, object.getIda());
		ps.setInt(2, object.getIdd());
		ps.setInt(3, object.getIdq());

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
		// INSERT OR REPLACE makes SQLite delete a row that conflicts on a unique or primary key
		// and insert the new one in its place. The count of 19 placeholders must equal the number
		// of columns in getColumns().
		stringBuffer.append("INSERT OR REPLACE INTO "+AppDb.TABLE_QUESTIONSACTIONS.getName() + " (  "+AppDb.TABLE_QUESTIONSACTIONS.getColumns()+" ) " + " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		
		return stringBuffer;
	}

	// --------------------------------------------------------------------------- 
	// Public Methods
	// --------------------------------------------------------------------------- 

	/**
	 * Get all the record of a question
	 * 
	 * @param idq
	 * @param idd
	 * @return - Vector ( ModelInterface )
	 * @throws Exception
	 */
	public Vector getQuestionsActionsOfQuestion(int idq, int idd) throws Exception {

		// Prepare statement
		DAOStatement ps = DAOStatement.prepareStatement("SELECT "+AppDb.TABLE_QUESTIONSACTIONS.getColumns()+" FROM  "+AppDb.TABLE_QUESTIONSACTIONS.getName()+" "
				+ "WHERE idq= ? AND idd=? "
				+ " ORDER BY ida ");
		// The argument order is idq then idd, unlike getRecord(ida, idd, idq). Results come back
		// sorted by ida ascending.
		ps.setInt(1, idq);
		ps.setInt(2, idd);

		// Get the result of the query and return the expected value
		return (Vector) executeQuerySQL(ps);
	}

	// --------------------------------------------------------------------------- 
	// Key methods
	// --------------------------------------------------------------------------- 

	protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {

		// Cast Model interface 
		QuestionAction object = (QuestionAction) modelInterface;
		
		// Compose the key
		String key = String.valueOf(object.getIda()) + String.valueOf(object.getIdd()) + String.valueOf(object.getIdq());
		
		// return the value
		return key;
	}

	// --------------------------------------------------------------------------- 
	// Override methods (DAO2)
	// --------------------------------------------------------------------------- 

	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {

		// Columns are fetched by name, so the SELECT order does not matter here, but the values
		// are passed by position in the order QuestionAction's constructor takes them. The
		// modified column is never read.
		return new QuestionAction(
			rs.getString("action"),
			rs.getString("actionp1"),
			rs.getString("actionp2"),
			rs.getString("custom1"),
			rs.getString("custom10"),
			rs.getString("custom2"),
			rs.getString("custom3"),
			rs.getString("custom4"),
			rs.getString("custom5"),
			rs.getString("custom6"),
			rs.getString("custom7"),
			rs.getString("custom8"),
			rs.getString("custom9"),
			rs.getString("descrizione"),
			rs.getString("img"),
			rs.getInt("ida"),
			rs.getInt("idd"),
			rs.getInt("idq")
		);
	}
}
