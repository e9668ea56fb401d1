/*
 * Stores questionnaire drafts, each identified by the pair iddr and idq, in the drafts table of
 * AppDb's SQLite database. Reads select the table's column list and map each row through
 * getRecordFromResultSet into a QuestionnaireDraft. Writes bind twelve text fields, the two ids
 * and a modified flag by position. Lookup, update and delete all match on both ids together, so a
 * draft cannot be reached with only one of them. The bulk path fills the statement DAO2 returns
 * and runs it through executeMassiveInsertOrReplaceSQL, using the SQL from
 * getSqlStatementForMassiveInsertOrReplace.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionnaireDraft;

import java.util.Vector;

class DAOQuestionnairesDrafts extends DAO2 {

    //-----------------------------------------------------
    DAOQuestionnairesDrafts(AppDb appdb){
        // Binds this DAO to AppDb's SQLite database and to the drafts table descriptor used by the
        // DAO2 helpers.
        super(appdb.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRESDRAFTS);
    }


    //-----------------------------------------------------
    public QuestionnaireDraft getRecord(int iddr, int idq) throws Exception {

        // Both ids must match, so a draft with the right iddr but a different idq is not returned.
        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName())
                .append(" WHERE iddr= ? AND idq= ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setInt(1,iddr);
        stm.setInt(2,idq);
        // The one matching row is mapped by getRecordFromResultSet and cast to the draft model.
        QuestionnaireDraft rec =  (QuestionnaireDraft) executeOneQuerySQL(stm);

        return rec;

    }


    //-----------------------------------------------------
    @Override
    public Vector getRecord() throws Exception {

        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName());

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        // Returns the drafts of every questionnaire together, with no filter and no ORDER BY.
        return executeQuerySQL(stm);

    }


    //-----------------------------------------------------
    @Override
    public int insertRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        QuestionnaireDraft bozza = (QuestionnaireDraft) modelInterface;

        // The fifteen values are bound by position, so they land in the columns in the order
        // getColumns() lists them. The setters below must stay in step with that list and with
        // massiveInsertOrReplaceRecord.
        StringBuffer stmt = new StringBuffer()
                .append("INSERT INTO ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName())
                .append(" ( ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());

        // custom10 is bound second, right after custom1 and before custom2. The same sequence is
        // repeated in massiveInsertOrReplaceRecord, updateRecord and getRecordFromResultSet, so
        // changing it in one place means changing it in all of them.
        stm.setString(1, bozza.getCustom1());
        stm.setString(2, bozza.getCustom10());
        stm.setString(3, bozza.getCustom2());
        stm.setString(4, bozza.getCustom3());
        stm.setString(5, bozza.getCustom4());
        stm.setString(6, bozza.getCustom5());
        stm.setString(7, bozza.getCustom6());
        stm.setString(8, bozza.getCustom7());
        stm.setString(9, bozza.getCustom8());
        stm.setString(10, bozza.getCustom9());
        stm.setString(11, bozza.getDatetime());
        stm.setString(12, bozza.getDescrizione());

        // The two ids come after the twelve text fields, and the modified flag is last.
        stm.setInt(13, bozza.getIddr());
        stm.setInt(14, bozza.getIdq());
        // isModified is stored as 1 or 0.
        stm.setInt(15, isModified ? 1 : 0);

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        QuestionnaireDraft bozza = (QuestionnaireDraft) modelInterface;

        // DAO2 hands out the prepared statement, and executeMassiveInsertOrReplaceSQL takes no
        // argument. All fifteen parameters must therefore be set on this statement before that
        // call.
        DAOStatement stm = getMassiveInsertOrReplaceStatement();

        // Uses the same positional order as insertRecord, because both SQL texts use the table's
        // column list.
        stm.setString(1, bozza.getCustom1());
        stm.setString(2, bozza.getCustom10());
        stm.setString(3, bozza.getCustom2());
        stm.setString(4, bozza.getCustom3());
        stm.setString(5, bozza.getCustom4());
        stm.setString(6, bozza.getCustom5());
        stm.setString(7, bozza.getCustom6());
        stm.setString(8, bozza.getCustom7());
        stm.setString(9, bozza.getCustom8());
        stm.setString(10, bozza.getCustom9());
        stm.setString(11, bozza.getDatetime());
        stm.setString(12, bozza.getDescrizione());

        stm.setInt(13, bozza.getIddr());
        stm.setInt(14, bozza.getIdq());
        stm.setInt(15, isModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }


    //-----------------------------------------------------
    @Override
    public int updateRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        QuestionnaireDraft bozza = (QuestionnaireDraft) modelInterface;

        // The SET columns are named, so their order only has to match the setter indexes below.
        // Both key columns follow them in the WHERE clause.
        StringBuffer stmt = new StringBuffer()
                .append("UPDATE ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName())
                .append(" SET ")
                .append(" custom1 = ? ")
                .append(",custom10 = ? ")
                .append(",custom2 = ? ")
                .append(",custom3 = ? ")
                .append(",custom4 = ? ")
                .append(",custom5 = ? ")
                .append(",custom6 = ? ")
                .append(",custom7 = ? ")
                .append(",custom8 = ? ")
                .append(",custom9 = ? ")
                .append(",datetime = ? ")
                .append(",descrizione = ? ")
                .append(",modified = ? ")

                .append(" WHERE ").append(" iddr = ? ")
                .append(" AND idq = ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setString(1, bozza.getCustom1());
        stm.setString(2, bozza.getCustom10());
        stm.setString(3, bozza.getCustom2());
        stm.setString(4, bozza.getCustom3());
        stm.setString(5, bozza.getCustom4());
        stm.setString(6, bozza.getCustom5());
        stm.setString(7, bozza.getCustom6());
        stm.setString(8, bozza.getCustom7());
        stm.setString(9, bozza.getCustom8());
        stm.setString(10, bozza.getCustom9());
        stm.setString(11, bozza.getDatetime());
        stm.setString(12, bozza.getDescrizione());

        // Worked indexes: modified takes 13, iddr takes 14 and idq takes 15, because the two WHERE
        // placeholders follow the thirteen SET placeholders.
        stm.setInt(13, isModified ? 1 : 0);
        stm.setInt(14, bozza.getIddr());
        stm.setInt(15, bozza.getIdq());

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int deleteRecord(ModelInterface modelInterface) throws Exception {

        QuestionnaireDraft bozza = (QuestionnaireDraft) modelInterface;

        // Removes only rows that match both iddr and idq, so other drafts of the same
        // questionnaire stay.
        StringBuffer stmt = new StringBuffer()
                .append("DELETE FROM ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName())
                .append(" WHERE iddr= ? AND idq= ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setInt(1, bozza.getIddr());
        stm.setInt(2, bozza.getIdq());

        return executeUpdateSQL(stm);
    }


    /*
     * -----------------------------------------------------------------
     * ------- DAO2 METHODS --------------------------------------------
     * -----------------------------------------------------------------
     */

    //-----------------------------------------------------
    @Override
    protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {

        StringBuffer stmt = new StringBuffer();
        stmt.setLength(0);
        // In SQLite, INSERT OR REPLACE swaps out a row that clashes on a unique or primary key
        // instead of failing, so resending a draft overwrites the stored one.
        stmt.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName())
                .append(" (  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

        return stmt;
    }

    //-----------------------------------------------------
    protected Object getRecordKeyFromModelInterface(ModelInterface modelInterface) {
        QuestionnaireDraft bozza = (QuestionnaireDraft) modelInterface;
        // Joins the decimal text of both ids with no separator, so iddr 12 and idq 3 give "123".
        return String.valueOf(bozza.getIddr())+String.valueOf(bozza.getIdq());
    }

    //-----------------------------------------------------
    @Override
    protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {

        // Columns are read by name, and the constructor takes custom1, custom10 and custom2 in the
        // same order the writes use. The modified column is not read back into the model.
        QuestionnaireDraft record = new QuestionnaireDraft(  rs.getString("custom1")
                                                           , rs.getString("custom10")
                                                           , rs.getString("custom2")
                                                           , rs.getString("custom3")
                                                           , rs.getString("custom4")
                                                           , rs.getString("custom5")
                                                           , rs.getString("custom6")
                                                           , rs.getString("custom7")
                                                           , rs.getString("custom8")
                                                           , rs.getString("custom9")
                                                           , rs.getString("datetime")
                                                           , rs.getString("descrizione")
                                                           , rs.getInt("iddr")
                                                           , rs.getInt("idq")
                                                          );
        return record;
    }


}
