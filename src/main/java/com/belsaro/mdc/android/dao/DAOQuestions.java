/*
 * Maps Question objects to rows of the questions table, where a row is keyed by the pair idd and
 * idq. Write methods build SQL from the table's name and column list, bind values by position on a
 * DAOStatement and run it through DAO2's execute methods. Reads turn each row into a Question
 * through getRecordFromResultSet. getQuestionsOfQuestionnaire returns the questions sharing one
 * idq, sorted by qorder. The modified argument of each write is stored as 1 or 0 and is not read
 * back into the model.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Question;

import java.util.Vector;

/**
 * Package-private DAO bound to the app's SQLite handle and the questions table definition.
 */
class DAOQuestions extends DAO2 {

	DAOQuestions(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONS);
	}

	/**
	 * A question is identified only by both keys together; idd is bound first and idq second,
	 * matching the WHERE clause.
	 */
	protected Question getRecord(int idd, int idq) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(AppDb.TABLE_QUESTIONS.getColumns());
		sql.append(" FROM  ");
		sql.append(AppDb.TABLE_QUESTIONS.getName());
		sql.append(" WHERE idd= ? AND idq= ? ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setInt(1, idd);
		daoStatement.setInt(2, idq);
		return (Question) executeOneQuerySQL(daoStatement);
	}

	/**
	 * Returns every question in the table, unfiltered and unsorted.
	 */
	@Override
	protected Vector getRecord() throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(AppDb.TABLE_QUESTIONS.getColumns());
		sql.append(" FROM  ");
		sql.append(AppDb.TABLE_QUESTIONS.getName());
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		return executeQuerySQL(daoStatement);
	}

	/**
	 * Eighteen columns are read by name, so their order in the query doesn't matter. The arguments
	 * must follow the Question constructor's order, which takes idq before idd. The modified
	 * column is not read.
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultSet) throws Exception {
		return new Question(
			resultSet.getInt("idq")	
			,resultSet.getInt("idd")	
			,resultSet.getString("descrizione")	
			,resultSet.getInt("tipo")	
			,resultSet.getInt("idri")	
			,resultSet.getInt("qorder")	
			,resultSet.getString("valdef")	
			,resultSet.getInt("required")	
			,resultSet.getString("condizioneval")	
			,resultSet.getString("condizione")	
			,resultSet.getString("condizioneP1")	
			,resultSet.getString("condizioneP2")	
			,resultSet.getString("azione")	
			,resultSet.getString("azioneelse")	
			,resultSet.getString("azioneP1")	
			,resultSet.getString("azioneP2")	
			,resultSet.getString("azioneelseP1")	
			,resultSet.getString("azioneelseP2")	
		);
	}

	/**
	 * Binds nineteen values: twelve strings, then idd, idq, idri, qorder, required, tipo and
	 * modified, with getDesc supplying descrizione. The SQL takes its column list from
	 * getColumns(), so this sequence must follow that column order exactly. A change in that order
	 * would shift values into the wrong columns without any error.
	 */
	@Override
	public int insertRecord(ModelInterface mi, boolean modified) throws Exception{
		Question question = (Question) mi;
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append(AppDb.TABLE_QUESTIONS.getName()).append(" ( ");
		sql.append(AppDb.TABLE_QUESTIONS.getColumns()).append(" ) ");
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setString(1,question.getAzione());
		daoStatement.setString(2,question.getAzioneelse());
		daoStatement.setString(3,question.getAzioneelsep1());
		daoStatement.setString(4,question.getAzioneelsep2());
		daoStatement.setString(5,question.getAzionep1());
		daoStatement.setString(6,question.getAzionep2());
		daoStatement.setString(7,question.getCondizione());
		daoStatement.setString(8,question.getCondizionep1());
		daoStatement.setString(9,question.getCondizionep2());
		daoStatement.setString(10,question.getCondizioneval());
		daoStatement.setString(11,question.getDesc());
		daoStatement.setString(12,question.getValdef());
		daoStatement.setInt(13, question.getIdd());
		daoStatement.setInt(14, question.getIdq());
		daoStatement.setInt(15, question.getIdri());
		daoStatement.setInt(16, question.getQorder());
		daoStatement.setInt(17, question.getRequired());
		daoStatement.setInt(18, question.getTipo());
		daoStatement.setInt(19, modified ? 1 : 0 );
		return executeUpdateSQL(daoStatement);
	}

	/**
	 * Same nineteen bindings in the same order as insertRecord, applied to the reusable statement
	 * from getMassiveInsertOrReplaceStatement, so both methods must change together.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface mi, boolean modified) throws Exception {
		Question question = (Question) mi;
		DAOStatement daoStatement = getMassiveInsertOrReplaceStatement();
		daoStatement.setString(1,question.getAzione());
		daoStatement.setString(2,question.getAzioneelse());
		daoStatement.setString(3,question.getAzioneelsep1());
		daoStatement.setString(4,question.getAzioneelsep2());
		daoStatement.setString(5,question.getAzionep1());
		daoStatement.setString(6,question.getAzionep2());
		daoStatement.setString(7,question.getCondizione());
		daoStatement.setString(8,question.getCondizionep1());
		daoStatement.setString(9,question.getCondizionep2());
		daoStatement.setString(10,question.getCondizioneval());
		daoStatement.setString(11,question.getDesc());
		daoStatement.setString(12,question.getValdef());
		daoStatement.setInt(13, question.getIdd());
		daoStatement.setInt(14, question.getIdq());
		daoStatement.setInt(15, question.getIdri());
		daoStatement.setInt(16, question.getQorder());
		daoStatement.setInt(17, question.getRequired());
		daoStatement.setInt(18, question.getTipo());
		daoStatement.setInt(19, modified ? 1 : 0 );
		return executeMassiveInsertOrReplaceSQL();
	}

	/**
	 * Sets every non-key column on the row matching both idd and idq. The two keys sit in the
	 * WHERE clause after the seventeen SET placeholders, so they are bound at 18 and 19, while
	 * insertRecord binds them at 13 and 14. The keys themselves are never rewritten, and if no row
	 * matches, nothing changes.
	 */
	@Override
	public int updateRecord(ModelInterface mi, boolean modified) throws Exception {
		Question question = (Question) mi;
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append(AppDb.TABLE_QUESTIONS.getName());
		sql.append(" SET ");
		sql.append(" azione = ? ");
		sql.append(",azioneelse = ? ");
		sql.append(",azioneelsep1 = ? ");
		sql.append(",azioneelsep2 = ? ");
		sql.append(",azionep1 = ? ");
		sql.append(",azionep2 = ? ");
		sql.append(",condizione = ? ");
		sql.append(",condizionep1 = ? ");
		sql.append(",condizionep2 = ? ");
		sql.append(",condizioneval = ? ");
		sql.append(",descrizione = ? ");
		sql.append(",valdef = ? ");
		sql.append(",idri = ? ");
		sql.append(",qorder = ? ");
		sql.append(",required = ? ");
		sql.append(",tipo = ? ");
		sql.append(",modified = ? ");
		sql.append(" WHERE ");
		sql.append(" idd = ? ");
		sql.append(" AND idq = ? ");

		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setString(1,question.getAzione());
		daoStatement.setString(2,question.getAzioneelse());
		daoStatement.setString(3,question.getAzioneelsep1());
		daoStatement.setString(4,question.getAzioneelsep2());
		daoStatement.setString(5,question.getAzionep1());
		daoStatement.setString(6,question.getAzionep2());
		daoStatement.setString(7,question.getCondizione());
		daoStatement.setString(8,question.getCondizionep1());
		daoStatement.setString(9,question.getCondizionep2());
		daoStatement.setString(10,question.getCondizioneval());
		daoStatement.setString(11,question.getDesc());
		daoStatement.setString(12,question.getValdef());
		daoStatement.setInt(13, question.getIdri());
		daoStatement.setInt(14, question.getQorder());
		daoStatement.setInt(15, question.getRequired());
		daoStatement.setInt(16, question.getTipo());
		daoStatement.setInt(17, modified ? 1 : 0 );
		daoStatement.setInt(18, question.getIdd());
		daoStatement.setInt(19, question.getIdq());
		return executeUpdateSQL(daoStatement);
	}

	/**
	 * Deletes by the full composite key only, so other questions sharing the same idq or idd are
	 * left in place.
	 */
	@Override
	public int deleteRecord(ModelInterface mi) throws Exception {
		Question question = (Question) mi;
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");
		sql.append(AppDb.TABLE_QUESTIONS.getName());
		sql.append(" WHERE idd= ? AND idq= ? ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setInt(1, question.getIdd());
		daoStatement.setInt(2, question.getIdq());
		return executeUpdateSQL(daoStatement);
	}

	/**
	 * Filters on idq alone, so every idd under that idq is included, sorted ascending by qorder.
	 */
	protected Vector getQuestionsOfQuestionnaire(int idq) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(AppDb.TABLE_QUESTIONS.getColumns());
		sql.append(" FROM  ");
		sql.append(AppDb.TABLE_QUESTIONS.getName());
		sql.append(" WHERE idq= ? ");
		sql.append(" ORDER BY qorder ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setInt(1, idq);
		return executeQuerySQL(daoStatement);
	}

	/**
	 * Supplies the INSERT OR REPLACE text with the same nineteen placeholders as insertRecord. In
	 * SQLite, a row that clashes on a uniqueness constraint is deleted and replaced, so loading
	 * the same question again overwrites it instead of failing.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sql = new StringBuffer();
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO ");
		sql.append(AppDb.TABLE_QUESTIONS.getName()).append(" ( ");
		sql.append(AppDb.TABLE_QUESTIONS.getColumns()).append(" ) ");
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sql;
	}
}
