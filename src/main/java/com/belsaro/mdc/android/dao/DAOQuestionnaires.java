/*
 * Maps rows of AppDb's questionnaires table to Questionnaire models and back, using the SQLite
 * database that AppDb holds. Each method builds its SQL from the table's name and column list,
 * binds parameters by position on a DAOStatement, and passes it to a DAO2 execute helper. Read
 * results come back as models through getRecordFromResultSet. Every write adds a modified value of
 * 1 or 0, taken from the caller's isModified argument. The bulk path is split in two:
 * getSqlStatementForMassiveInsertOrReplace supplies the SQL, and massiveInsertOrReplaceRecord
 * fills the statement DAO2 returns and runs it.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Questionnaire;

import java.util.Vector;

class DAOQuestionnaires extends DAO2 {

    //-----------------------------------------------------
    DAOQuestionnaires(AppDb appdb){
        // Binds this DAO to AppDb's SQLite database and to the questionnaire table descriptor that
        // the DAO2 helpers below run against.
        super(appdb.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRES);
    }


    //-----------------------------------------------------
    protected Questionnaire getRecord(int idq) throws Exception {

        // Selecting the table's full column list is what lets getRecordFromResultSet find the idq,
        // descrizione, lang and enable columns it reads by name.
        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRES.getName())
                .append(" WHERE idq= ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setInt(1,idq);
        // The matching row is mapped by getRecordFromResultSet and cast, so the cast depends on
        // that mapper building a Questionnaire.
        Questionnaire res = (Questionnaire) executeOneQuerySQL(stm);

        return res;
    }

    //-----------------------------------------------------
    @Override
    protected Vector getRecord() throws Exception {

        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRES.getName());

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        // Returns every row of the table as the Vector the DAO2 helper builds, with no filter and
        // no ORDER BY.
        return executeQuerySQL(stm);
    }


    /*
     * -----------------------------------------------------------------
     * ------- Database Insert,Update,.. -------------------------------
     * -----------------------------------------------------------------
     */

    //-----------------------------------------------------
    @Override
    public int insertRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        Questionnaire questionario = (Questionnaire) modelInterface;

        // The values are bound by position, so they land in the columns in the order getColumns()
        // lists them. The five placeholders and the setters below must keep that count and order,
        // or values shift into the wrong columns.
        StringBuffer stmt = new StringBuffer()
                .append("INSERT INTO ").append(AppDb.TABLE_QUESTIONNAIRES.getName())
                .append(" ( ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,?,?,? ) ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());

        stm.setString(1, questionario.getDesc());
        stm.setString(2, questionario.getLang());
        stm.setInt(3, questionario.getEnabled());

        stm.setInt(4, questionario.getIdq());
        // isModified is stored as an integer, so true becomes 1 and false becomes 0.
        stm.setInt(5, isModified ? 1 : 0);

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int updateRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        Questionnaire quest = (Questionnaire) modelInterface;

        // The SET columns are named, so their order only has to match the setter indexes below.
        // The WHERE key comes after them.
        StringBuffer stmt = new StringBuffer()
                .append("UPDATE ").append(AppDb.TABLE_QUESTIONNAIRES.getName())
                .append(" SET ")
                .append(" descrizione = ? ")
                .append(",lang = ? ")
                .append(",enable = ? ")
                .append(",modified = ? ")
                .append(" WHERE ").append(" idq = ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());

        stm.setString(1, quest.getDesc());
        stm.setString(2, quest.getLang());
        stm.setInt(3, quest.getEnabled());

        // The modified flag takes index 4 and idq takes 5, because the WHERE placeholder follows
        // the four SET placeholders.
        stm.setInt(4, isModified ? 1 : 0);
        stm.setInt(5, quest.getIdq());

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int deleteRecord(ModelInterface modelInterface) throws Exception {

        Questionnaire quest = (Questionnaire) modelInterface;

        StringBuffer stmt = new StringBuffer()
                .append("DELETE FROM ").append(AppDb.TABLE_QUESTIONNAIRES.getName())
                .append(" WHERE idq= ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setInt(1, quest.getIdq());

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        Questionnaire quest = (Questionnaire) modelInterface;

        // The statement comes from DAO2 instead of being prepared here.
        // executeMassiveInsertOrReplaceSQL takes no argument, so all five parameters must be set
        // on that shared statement before the call.
        DAOStatement stm = getMassiveInsertOrReplaceStatement();

        // Uses the same positional order as insertRecord, since both SQL texts use the table's
        // column list.
        stm.setString(1, quest.getDesc());
        stm.setString(2, quest.getLang());
        stm.setInt(3, quest.getEnabled());

        stm.setInt(4, quest.getIdq());
        stm.setInt(5, isModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }


    /*
     * -----------------------------------------------------------------
     * ------- SPECIFIC REQUESTS ---------------------------------------
     * -----------------------------------------------------------------
     */

    //-----------------------------------------------------
    protected Vector getEnabledQuestionnaire() throws Exception {

        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRES.getName())
                .append(" WHERE enable = 1");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        return  executeQuerySQL(stm);
    }


    /*
     * -----------------------------------------------------------------
     * ------- DAO2 METHODS --------------------------------------------
     * -----------------------------------------------------------------
     */

    //-----------------------------------------------------
    @Override
    protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {

        // Columns are read by name, so their place in the column list does not matter here, unlike
        // in the positional writes.
        Questionnaire record = new Questionnaire(  rs.getInt("idq")
                                                 , rs.getString("descrizione")
                                                 , rs.getString("lang")
                                                 , rs.getInt("enable")
                                                );
        return record;
    }

    //-----------------------------------------------------
    @Override
    protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {

        StringBuffer stmt = new StringBuffer();
        stmt.setLength(0);
        // In SQLite, INSERT OR REPLACE removes a row that clashes on a unique or primary key and
        // inserts the new one, so resending an existing record overwrites it instead of failing.
        stmt.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONNAIRES.getName())
                .append(" ( ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,?,?,? ) ");

        return stmt;
    }



}
