/*
 * Reads and writes questionnaire extension rows, one per idq, each holding an img value and five
 * flag columns, in AppDb's SQLite database. SQL is built from the table name and column list,
 * parameters are bound by position on a DAOStatement, and the DAO2 helpers execute it. Rows are
 * mapped back to QuestionnaireExt by getRecordFromResultSet. The model's getter names differ from
 * the column names: getCustom1 to getCustom3 hold the integer flag1 to flag3, and getCustom4 and
 * getCustom5 hold the text flag4 and flag5. Every write adds a modified value of 1 or 0 from
 * isModified.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionnaireExt;

import java.util.Vector;

class DAOQuestionnairesExt extends DAO2 {

    //-----------------------------------------------------
    DAOQuestionnairesExt(AppDb appdb){
        // Binds this DAO to AppDb's SQLite database and to the extension table descriptor used by
        // the DAO2 helpers.
        super(appdb.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRESEXT);
    }


    //-----------------------------------------------------
    public QuestionnaireExt getRecord(int idq) throws Exception {

        // Matches on idq alone, the same key that update and delete use.
        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getName())
                .append(" WHERE idq= ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setInt(1,idq);
        // The one matching row is mapped by getRecordFromResultSet and cast to QuestionnaireExt.
        QuestionnaireExt rec = (QuestionnaireExt) executeOneQuerySQL(stm);

        return rec;

    }

    //-----------------------------------------------------
    @Override
    public Vector getRecord() throws Exception {

        StringBuffer stmt = new StringBuffer()
                .append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getColumns())
                .append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getName());

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        // Returns every extension row, with no filter and no ORDER BY.
        return executeQuerySQL(stm);

    }


    //-----------------------------------------------------
    @Override
    public int insertRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        QuestionnaireExt questExt = (QuestionnaireExt) modelInterface;

        // The eight values are bound by position, so they land in the columns in the order
        // getColumns() lists them. The setters below must follow that list and stay in step with
        // massiveInsertOrReplaceRecord.
        StringBuffer stmt = new StringBuffer()
                .append("INSERT INTO ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getName())
                .append(" ( ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,?,?,?,?,?,? ) ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());

        // The text values getCustom4, getCustom5 and img come first. The integer values getCustom1
        // to getCustom3, idq and modified follow.
        stm.setString(1, questExt.getCustom4());
        stm.setString(2, questExt.getCustom5());
        stm.setString(3, questExt.getImg());

        stm.setInt(4, questExt.getCustom1());
        stm.setInt(5, questExt.getCustom2());
        stm.setInt(6, questExt.getCustom3());
        stm.setInt(7, questExt.getIdq());
        // isModified is stored as 1 or 0 in the last placeholder.
        stm.setInt(8, isModified ? 1 : 0);

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int updateRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        QuestionnaireExt questExt = (QuestionnaireExt) modelInterface;

        // Here each getter is tied to a column by name: getCustom4 to flag4, getCustom5 to flag5,
        // and getCustom1 to getCustom3 to flag1 to flag3.
        StringBuffer stmt = new StringBuffer()
                .append("UPDATE ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getName())
                .append(" SET ")
                .append(" flag4 = ? ")
                .append(",flag5 = ? ")
                .append(",img = ? ")

                .append(",flag1 = ? ")
                .append(",flag2 = ? ")
                .append(",flag3 = ? ")
                .append(",modified = ? ")

                .append(" WHERE ").append(" idq = ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setString(1, questExt.getCustom4());
        stm.setString(2, questExt.getCustom5());
        stm.setString(3, questExt.getImg());

        stm.setInt(4, questExt.getCustom1());
        stm.setInt(5, questExt.getCustom2());
        stm.setInt(6, questExt.getCustom3());

        // modified takes index 7 and idq takes 8, because the WHERE placeholder follows the seven
        // SET placeholders.
        stm.setInt(7, isModified ? 1 : 0);
        stm.setInt(8, questExt.getIdq());

        return executeUpdateSQL(stm);
    }


    //-----------------------------------------------------
    @Override
    public int deleteRecord(ModelInterface modelInterface) throws Exception {

        QuestionnaireExt bozza = (QuestionnaireExt) modelInterface;

        StringBuffer stmt = new StringBuffer()
                .append("DELETE FROM ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getName())
                .append(" WHERE idq= ? ");

        DAOStatement stm = DAOStatement.prepareStatement(stmt.toString());
        stm.setInt(1, bozza.getIdq());

        return executeUpdateSQL(stm);
    }

    //-----------------------------------------------------
    @Override
    public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean isModified) throws Exception {

        QuestionnaireExt questExt = (QuestionnaireExt) modelInterface;

        // DAO2 supplies the prepared statement, and executeMassiveInsertOrReplaceSQL takes no
        // argument. All eight parameters must be set on it before that call.
        DAOStatement stm = getMassiveInsertOrReplaceStatement();

        // Uses the same positional order as insertRecord, since both SQL texts use the table's
        // column list.
        stm.setString(1, questExt.getCustom4());
        stm.setString(2, questExt.getCustom5());
        stm.setString(3, questExt.getImg());

        stm.setInt(4, questExt.getCustom1());
        stm.setInt(5, questExt.getCustom2());
        stm.setInt(6, questExt.getCustom3());
        stm.setInt(7, questExt.getIdq());
        stm.setInt(8, isModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }


    /*
     * -----------------------------------------------------------------
     * ------- DAO2 METHODS --------------------------------------------
     * -----------------------------------------------------------------
     */

    //-----------------------------------------------------
    @Override
    protected ModelInterface getRecordFromResultSet(DAOResultset rs) throws Exception {

        // The constructor order differs from the write order: idq, img, the three integer flags
        // read with getInt, then the two text flags read with getString.
        QuestionnaireExt record = new QuestionnaireExt(  rs.getInt("idq")
                                                       , rs.getString("img")

                                                       , rs.getInt("flag1")
                                                       , rs.getInt("flag2")
                                                       , rs.getInt("flag3")

                                                       , rs.getString("flag4")
                                                       , rs.getString("flag5")
                                                       );
        return record;
    }

    //-----------------------------------------------------
    @Override
    protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {

        StringBuffer stmt = new StringBuffer();
        stmt.setLength(0);
        // In SQLite, INSERT OR REPLACE replaces a row that clashes on a unique or primary key
        // instead of failing, so resending an existing record overwrites it.
        stmt.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getName())
                .append(" ( ").append(AppDb.TABLE_QUESTIONNAIRESEXT.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,?,?,?,?,?,? ) ");

        return stmt;
    }




}
