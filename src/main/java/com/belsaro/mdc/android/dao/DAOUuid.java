/*
 * Maps rows of the uid table to Uuid models, each row holding a name, an integer value and a
 * modified flag. Reads, inserts, updates and deletes all go through DAO2's execute helpers with
 * parameterised statements. Single rows are addressed by uidname, so getRecord(String),
 * updateRecord and deleteRecord all match on that column. Inserts bind values by position, so the
 * three placeholders rely on TABLE_UID.getColumns() listing uidname, uid and modified in that
 * order.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Uuid;

import java.util.Vector;

class DAOUuid extends DAO2 {

    /**
     * Values meant for the uidname column, which is the key every single-row query here matches
     * on.
     */
    public final static String UUID_NAME_ANSWERSGROUP = "answersgroup";
    public final static String UUID_NAME_QUESTIONNAIRESDRAFTS = "questionnairesdrafts";

    DAOUuid(AppDb appDb) {
        super(appDb.getSqliteDb(), AppDb.TABLE_UID);
    }

    /**
     * Returns the one row whose uidname equals uidName, cast to Uuid; the result for zero matches
     * is whatever executeOneQuerySQL yields.
     */
    public Uuid getRecord(String uidName) throws Exception {
        String sql = "SELECT " + AppDb.TABLE_UID.getColumns() + " FROM  " + AppDb.TABLE_UID.getName() + " WHERE uidname= ? ";
        DAOStatement daoStatement = DAOStatement.prepareStatement(sql);
        daoStatement.setString(1, uidName);
        return (Uuid) executeOneQuerySQL(daoStatement);
    }

    @Override
    public Vector getRecord() throws Exception {
        String sql = "SELECT " + AppDb.TABLE_UID.getColumns() + " FROM  " + AppDb.TABLE_UID.getName();
        DAOStatement daoStatement = DAOStatement.prepareStatement(sql);
        return executeQuerySQL(daoStatement);
    }




    @Override
    public int insertRecord(ModelInterface modelInterface, boolean toSync) throws Exception {
        Uuid uuid = (Uuid)modelInterface;
        String sql = "INSERT INTO " + AppDb.TABLE_UID.getName() +
                " ( " + AppDb.TABLE_UID.getColumns() + " ) " +
                " VALUES ( ?,?,? ) ";
        DAOStatement daoStatement = DAOStatement.prepareStatement(sql);
        daoStatement.setString(1, uuid.getUidName());
        daoStatement.setInt(2, uuid.getUid());
        // toSync is stored as an integer flag in the modified column, e.g. true becomes 1 and
        // false becomes 0.
        daoStatement.setInt(3, toSync ? 1:0);
        return executeUpdateSQL(daoStatement);
    }


    @Override
    public int updateRecord(ModelInterface modelInterface, boolean toSync) throws Exception {
        Uuid uuid = (Uuid)modelInterface;
        // Only uid and modified change here; uidname is the match key, so renaming an entry takes
        // a delete followed by an insert.
        String sql = "UPDATE "+AppDb.TABLE_UID.getName()+
                " SET "+
                " uid = ? "+
                ",modified = ? "+
                " WHERE "+
                " uidname = ? ";
        DAOStatement daoStatement = DAOStatement.prepareStatement(sql);
        daoStatement.setInt(1, uuid.getUid());
        daoStatement.setInt(2, toSync ? 1:0);
        daoStatement.setString(3, uuid.getUidName());
        return executeUpdateSQL(daoStatement);
    }


    @Override
    public int deleteRecord(ModelInterface modelInterface) throws Exception {
        Uuid uuid = (Uuid)modelInterface;
        String sql = "DELETE FROM " + AppDb.TABLE_UID.getName() + " WHERE uidname= ? ";
        DAOStatement daoStatement = DAOStatement.prepareStatement(sql);
        daoStatement.setString(1, uuid.getUidName());
        return executeUpdateSQL(daoStatement);
    }


    @Override
    public int massiveInsertOrReplaceRecord(ModelInterface modelInterface, boolean toSync) throws Exception {
        Uuid uuid = (Uuid) modelInterface;
        // Binds the same three values as insertRecord, but into the INSERT OR REPLACE statement,
        // so a row clashing on a unique key is replaced instead of making the insert fail.
        DAOStatement daoStatement = getMassiveInsertOrReplaceStatement();
        daoStatement.setString(1, uuid.getUidName());
        daoStatement.setInt(2, uuid.getUid());
        daoStatement.setInt(3, toSync ? 1:0);
        // Return the result
        return executeMassiveInsertOrReplaceSQL();
    }


    @Override
    protected ModelInterface getRecordFromResultSet(DAOResultset daoResultset) throws Exception {
        // Only uidname and uid are read back; the modified flag is not carried into the model.
        return new Uuid(daoResultset.getString("uidname"), daoResultset.getInt("uid"));
    }


    @Override
    protected StringBuffer getSqlStatementForMassiveInsertOrReplace() {
        StringBuffer sql = new StringBuffer();
        // Restituisce la query SQL
        sql.setLength(0);
        // The placeholder order matches the bindings in massiveInsertOrReplaceRecord: name, value,
        // sync flag.
        return sql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_UID.getName())
                .append(" ( ").append(AppDb.TABLE_UID.getColumns()).append(" ) ")
                .append(" VALUES ( ?,?,? ) ");
    }
}
