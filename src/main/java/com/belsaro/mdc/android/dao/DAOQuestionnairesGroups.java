/*
 * Maps QuestionnairesGroups objects to rows of the questionnaire-groups table and back, with idqg
 * as the row key. Each write builds SQL from the table's name and column list, binds values by
 * position on a DAOStatement and runs it through a DAO2 execute method. Reads turn each row into a
 * model object through getRecordFromResultSet. The modified flag passed to each write is stored as
 * 1 or 0, but reads never load it back into the model.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionnairesGroups;

import java.util.Vector;

/**
 * Package-private, so only this package can create it; the constructor ties the base DAO to the
 * app's SQLite handle and the questionnaire-groups table definition.
 */
class DAOQuestionnairesGroups extends DAO2 {


	DAOQuestionnairesGroups(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRESGROUPS);
	}

	/**
	 * The id is bound as a parameter, and the matching row is built into a model by
	 * getRecordFromResultSet.
	 */
	public QuestionnairesGroups getRecord(int idqg) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns());
		sql.append(" FROM  ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName());
		sql.append(" WHERE idqg= ? ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setInt(1, idqg);
		return (QuestionnairesGroups) executeOneQuerySQL(daoStatement);
	}

	/**
	 * No WHERE or ORDER BY, so every row comes back in whatever order SQLite returns.
	 */
	@Override
	public Vector getRecord() throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns());
		sql.append(" FROM  ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName());
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		return executeQuerySQL(daoStatement);
	}

	/**
	 * The ten values are bound in a fixed order: five strings, then flag1 to flag3, idqg and
	 * modified. The column list comes from getColumns(), so this order has to match that list, or
	 * values land in the wrong columns.
	 */
	@Override
	public int insertRecord(ModelInterface mi, boolean modified) throws Exception{
		QuestionnairesGroups questionnairesgroups = (QuestionnairesGroups) mi;
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName()).append(" ( ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns()).append(" ) ");
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,? ) ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setString(1,questionnairesgroups.getDescrizione());
		daoStatement.setString(2,questionnairesgroups.getFlag4());
		daoStatement.setString(3,questionnairesgroups.getFlag5());
		daoStatement.setString(4,questionnairesgroups.getIdqStringList());
		daoStatement.setString(5,questionnairesgroups.getImg());
		daoStatement.setInt(6, questionnairesgroups.getFlag1());
		daoStatement.setInt(7, questionnairesgroups.getFlag2());
		daoStatement.setInt(8, questionnairesgroups.getFlag3());
		daoStatement.setInt(9, questionnairesgroups.getIdqg());
		daoStatement.setInt(10, modified ? 1 : 0 );
		return executeUpdateSQL(daoStatement);
	}

	/**
	 * Binds the same ten values in the same order as insertRecord, but on the reusable statement
	 * from getMassiveInsertOrReplaceStatement, so these two methods must change together.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(ModelInterface mi, boolean modified) throws Exception {
		QuestionnairesGroups questionnairesgroups = (QuestionnairesGroups) mi;
		DAOStatement daoStatement = getMassiveInsertOrReplaceStatement();
		daoStatement.setString(1,questionnairesgroups.getDescrizione());
		daoStatement.setString(2,questionnairesgroups.getFlag4());
		daoStatement.setString(3,questionnairesgroups.getFlag5());
		daoStatement.setString(4,questionnairesgroups.getIdqStringList());
		daoStatement.setString(5,questionnairesgroups.getImg());
		daoStatement.setInt(6, questionnairesgroups.getFlag1());
		daoStatement.setInt(7, questionnairesgroups.getFlag2());
		daoStatement.setInt(8, questionnairesgroups.getFlag3());
		daoStatement.setInt(9, questionnairesgroups.getIdqg());
		daoStatement.setInt(10, modified ? 1 : 0 );
		return executeMassiveInsertOrReplaceSQL();
	}


	/**
	 * The WHERE clause comes after the SET placeholders, so modified is bound at 9 and idqg at 10,
	 * unlike insertRecord. The id list goes into the idqlist column, and the key itself is never
	 * changed.
	 */
	@Override
	public int updateRecord(ModelInterface mi, boolean modified) throws Exception {
		QuestionnairesGroups questionnairesgroups = (QuestionnairesGroups) mi;
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName());
		sql.append(" SET ");
		sql.append(" descrizione = ? ");
		sql.append(",flag4 = ? ");
		sql.append(",flag5 = ? ");
		sql.append(",idqlist = ? ");
		sql.append(",img = ? ");
		sql.append(",flag1 = ? ");
		sql.append(",flag2 = ? ");
		sql.append(",flag3 = ? ");
		sql.append(",modified = ? ");
		sql.append(" WHERE ");
		sql.append(" idqg = ? ");

		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setString(1,questionnairesgroups.getDescrizione());
		daoStatement.setString(2,questionnairesgroups.getFlag4());
		daoStatement.setString(3,questionnairesgroups.getFlag5());
		daoStatement.setString(4,questionnairesgroups.getIdqStringList());
		daoStatement.setString(5,questionnairesgroups.getImg());
		daoStatement.setInt(6, questionnairesgroups.getFlag1());
		daoStatement.setInt(7, questionnairesgroups.getFlag2());
		daoStatement.setInt(8, questionnairesgroups.getFlag3());
		daoStatement.setInt(9, modified ? 1 : 0 );
		daoStatement.setInt(10, questionnairesgroups.getIdqg());
		return executeUpdateSQL(daoStatement);
	}

	/**
	 * Only the idqg of the given model is used.
	 */
	@Override
	public int deleteRecord(ModelInterface mi) throws Exception {
		QuestionnairesGroups questionnairesgroups = (QuestionnairesGroups) mi;
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName());
		sql.append(" WHERE idqg= ? ");
		DAOStatement daoStatement = DAOStatement.prepareStatement(sql.toString());
		daoStatement.setInt(1, questionnairesgroups.getIdqg());
		return executeUpdateSQL(daoStatement);
	}

	/**
	 * In SQLite, INSERT OR REPLACE deletes a row that clashes on a uniqueness constraint and then
	 * inserts the new one, so sending the same group again overwrites it instead of failing.
	 */
	@Override
	protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
		StringBuffer sql = new StringBuffer();
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName()).append(" (  ");
		sql.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns()).append(" ) ");
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,? ) ");
		return sql;
	}
	
	/**
	 * Columns are read by name, so their order in the query doesn't matter, but the arguments must
	 * follow the constructor's order; modified is not read.
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultSet) throws Exception {
		return new QuestionnairesGroups(
			resultSet.getString("descrizione")	
			,resultSet.getString("flag4")	
			,resultSet.getString("flag5")	
			,resultSet.getString("idqlist")	
			,resultSet.getString("img")	
			,resultSet.getInt("flag1")	
			,resultSet.getInt("flag2")	
			,resultSet.getInt("flag3")	
			,resultSet.getInt("idqg")	
		);
	}

	/**
	 * Gives the key as text, for example idqg 42 becomes "42".
	 */
	protected Object getRecordKeyFromModelInterface(ModelInterface mi) {
		return String.valueOf(((QuestionnairesGroups) mi).getIdqg());
	}
}
