/*
 * Exposes generic table rows, keyed by table name and record key and optionally carrying segments,
 * to JavaScript in a WebView through @JavascriptInterface methods. Read methods ask the TabGen DAO
 * from AppDb for rows, wrap each in a JSTabGen (with or without segment data) and return
 * pretty-printed Gson JSON. Write methods go the other way: they parse JSON into JSTabGen, check
 * that table name and key are non-empty, and insert or replace the row plus its first segment.
 * Public methods catch exceptions, report them to the script side through printJsExceprion and
 * return a sentinel: an empty string for reads, -1 for counts, single writes and deletes.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGen;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.dao.AExtDAOTabGen;
import com.belsaro.mdc.android.dao.AExtDAOTabGenSegment;
import com.belsaro.mdc.android.dao.DAOTabGen;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.model.TabGenSegment.RecType;

import java.util.Vector;

/**
 * Bridge object whose public methods run when page JavaScript calls them. It holds no state of its
 * own and reads the database singleton fresh on every call.
 */
public class JSMTabGen extends AJSM {

    public JSMTabGen(FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        // call the super constructor
        super(frmMdcApp, jsmEventListener);
    }


    /**
     * Loads every row of one table and serialises the list as a JSON array. A null result from the
     * DAO yields the empty string, while an empty vector yields "[]", so callers can tell the two
     * apart.
     */
    private String _getTgRecords(String tabname, boolean loadSegmentsData) throws Exception{
        Vector<TabGen> vct = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabname);
        String tab = "";
        if (vct != null){
            Vector<JSTabGen> results = new Vector<JSTabGen>();
            for (TabGen fld : vct){
                results.add(new JSTabGen(fld, loadSegmentsData));
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            tab = gson.toJson(results);
        }
        return tab;
    }

    /**
     * Shorthand for the two-argument form with segment data off. Any failure is reported to the
     * script, logged, and turned into an empty string.
     */
    @JavascriptInterface
    public String getTgRecords(String tabname){
        String ret = "";
        try {
            ret = _getTgRecords(tabname, false);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "getTgRecords(String tabname)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Same as the one-argument form, but the caller chooses whether each JSTabGen also loads its
     * segment data.
     */
    @JavascriptInterface
    public String getTgRecords(String tabname, boolean loadSegmentsData){
        String ret = "";
        try {
            ret = _getTgRecords(tabname, loadSegmentsData);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "getTgRecords(String tabname, boolean tgCompleteVal)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Looks up a single row by table and key and returns one JSON object instead of an array.
     * There is no null branch here, so the DAO result goes straight into JSTabGen.
     */
    private String _getTgRecord(String tabName, String key, boolean loadSegmentsData) throws Exception{
        String tab = "";
        TabGen fld = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabName, key);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        tab = gson.toJson(new JSTabGen(fld, loadSegmentsData));
        return tab;
    }

    /**
     * Failures here are reported to the script only; unlike the list readers, they are not also
     * written to Logger.
     */
    @JavascriptInterface
    public String getTgRecord(String tabname, String key){
        String ret = "";
        try {
            ret = _getTgRecord(tabname, key, false);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "getTgRecord(String tableName, String key)", ex);
        }
        return ret;
    }

    @JavascriptInterface
    public String getTgRecord(String tabname, String key, boolean loadSegmentsData){
        String ret = "";
        try {
            ret = _getTgRecord(tabname, key, loadSegmentsData);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "getTgRecord(String tableName, String key, boolean tgCompleteVal)", ex);
        }
        return ret;
    }

    /**
     * Returns the DAO count for the whole table. The -1 start value is kept on error, so a failed
     * call is distinct from an empty table, which gives 0.
     */
    @JavascriptInterface
    public int getRecordCountSimple(String tabname){
        int ret = -1;
        try {
            ret = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecordCount(tabname);
        } catch (Exception ex) {
            // Log the exception
            printJsExceprion(getClass().getName(), "getRecordCountSimple(String tableName)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * keyValue and like go to the DAO unchanged; the DAO decides how a partial key is matched. The
     * result is -1 on failure.
     */
    @JavascriptInterface
    public int getRecordCount(String tabname, String keyValue, boolean like){
        int ret = -1;
        try {
            ret = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecordCount(tabname, keyValue, like);
        } catch (Exception ex) {
            // Log the exception
            printJsExceprion(getClass().getName(), "getRecordCount(String tableName, String recKey, boolean partialRecKey)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Searches one field, given by index, for a value and serialises the hits. The null and empty
     * results behave as in _getTgRecords.
     */
    private String _searchSimple(String tabname, int fieldIndex, String toSearch, boolean loadSegmentsData) throws Exception{
        Vector<TabGen> vct = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabname, fieldIndex, toSearch);
        String tab = "";
        if (vct != null){
            Vector<JSTabGen> results = new Vector<JSTabGen>();
            for (TabGen fld : vct){
                results.add(new JSTabGen(fld, loadSegmentsData));
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            tab = gson.toJson(results);
        }
        return tab;
    }

    @JavascriptInterface
    public String searchSimple(String tabname, int fieldIndex, String toSearch){
        String ret = "";
        try {
            ret = _searchSimple(tabname, fieldIndex, toSearch, false);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "searchSimple(String tabname, int fieldIdx, String partialVal)", ex);
        }
        return ret;
    }

    @JavascriptInterface
    public String searchSimple(String tabname, int fieldIndex, String toSearch, boolean loadSegmentsData){
        String ret = "";
        try {
            ret = _searchSimple(tabname, fieldIndex, toSearch, loadSegmentsData);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "searchSimple(String tabname, int fieldIdx, String partialVal, boolean tgCompleteVal)", ex);
        }
        return ret;
    }

    /**
     * The sign of sortByFieldIndex encodes the direction and its magnitude the field. For example,
     * 3 sorts ascending by field 3, -3 sorts descending by field 3, and 0 sorts ascending by field
     * 0.
     */
    private String _search(String tabname, int searchFieldIndex, String value, int sortByFieldIndex, int limit, RecType segmentRecType, boolean loadSegmentsData) throws Exception{

        String tab = "";
        DAOTabGen.SearchOrderType sortOrder = DAOTabGen.SearchOrderType.ASC;
        if (sortByFieldIndex < 0){
            sortOrder = DAOTabGen.SearchOrderType.DESC;
        }
        // The DAO receives the absolute field index together with the chosen order, the row limit
        // and the segment record type.
        Vector<TabGen> vct = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabname, searchFieldIndex, value, Math.abs(sortByFieldIndex), sortOrder, limit, segmentRecType, 0 , 0);
        if (vct != null){
            Vector<JSTabGen> results = new Vector<JSTabGen>();
            for (TabGen fld : vct){
                results.add(new JSTabGen(fld, loadSegmentsData));
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            tab = gson.toJson(results);
        }
        return tab;

    }

    /**
     * The record-type string is converted with TabGenSegment.getRecTypeFromString before the
     * query. An error in that conversion is caught and reported like a query error.
     */
    @JavascriptInterface
    public String search(String tabname, int searchFieldIndex, String value, int sortByFieldIndex, int limit, String segmentRecType){
        String ret = "";
        try {
            ret = _search(tabname, searchFieldIndex, value, sortByFieldIndex, limit, TabGenSegment.getRecTypeFromString(segmentRecType), false);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "search(String tabname, int searchFieldIndex, String partialVal, int orderFieldIndex, int limit, String firstSegmentRecType)", ex);
        }
        return ret;
    }

    /**
     * Same as the six-argument form, with the caller choosing whether segment data is loaded into
     * each result.
     */
    @JavascriptInterface
    public String search(String tabname, int searchFieldIndex, String value, int sortByFieldIndex, int limit, String segmentRecType, boolean loadSegmentsData){
        String ret = "";
        try {
            ret = _search(tabname, searchFieldIndex, value, sortByFieldIndex, limit, TabGenSegment.getRecTypeFromString(segmentRecType), loadSegmentsData);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "search(String tabname, int searchFieldIndex, String partialVal, int orderFieldIndex, int limit, String firstSegmentRecType, boolean tgCompleteVal)", ex);
        }
        return ret;
    }

    /**
     * Inlines the _search logic, using the same sign-as-direction sort rule, but filters by a
     * where string. The DAO receives that string as given instead of a field index and value.
     */
    @JavascriptInterface
    public String searchWhere(String tabname, String where, int sortByFieldIndex, int limit, String segmentRecType, boolean loadSegmentsData){
        String ret = "";
        try {
            DAOTabGen.SearchOrderType sortOrder = DAOTabGen.SearchOrderType.ASC;
            if (sortByFieldIndex < 0){
                sortOrder = DAOTabGen.SearchOrderType.DESC;
            }
            Vector<TabGen> vct = AppDb.getInstance().getDAOFactory().getDAOTabGen().search(tabname, where, Math.abs(sortByFieldIndex), sortOrder, limit, TabGenSegment.getRecTypeFromString(segmentRecType));
            if (vct != null){
                Vector<JSTabGen> results = new Vector<JSTabGen>();
                for (TabGen fld : vct){
                    results.add(new JSTabGen(fld, loadSegmentsData));
                }
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                ret = gson.toJson(results);
            }
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "search(String tabname, int searchFieldIndex, String where, int limit, String firstSegmentRecType, boolean tgCompleteVal)", ex);
        }
        return ret;
    }

    /**
     * Passes a null table name, so each record keeps the table name carried in its own JSON.
     */
    @JavascriptInterface
    public int massiveInsertOrReplace(String jsonListOfObjects) {
        return massiveInsertOrReplace(jsonListOfObjects, null);
    }

    /**
     * Writes a JSON array of records in one SQLite transaction and returns the sum of the DAO
     * results for the records it wrote. Records with an empty table name or key are skipped with
     * an error message, but the batch goes on. For example, with three records where one has an
     * empty key, if the DAO returns 1 for each of the other two, the result is 2. Any exception
     * sets -1, and the whole batch is then rolled back.
     */
    @JavascriptInterface
    public int massiveInsertOrReplace(String jsonListOfObjects, String tabName) {
        int ret = 0;
        long start = System.currentTimeMillis();
        try {
            // Start a transaction
            AppDb.getInstance().getSqliteDb().beginTransaction();
            // Parsing happens after beginTransaction, so malformed JSON still passes through the
            // finally block and ends the transaction. An empty input makes Gson return null, which
            // makes the loop throw, so the call returns -1.
            JSTabGen[] vctJSTabGen = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonListOfObjects, JSTabGen[].class);
            AExtDAOTabGen daoTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen();
            AExtDAOTabGenSegment daoTabGenSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();
            // loop all items in the vct of objects
            for (JSTabGen jsTabGen : vctJSTabGen) {
                // get a reference to TabGen
                TabGen tabGen = jsTabGen.getTabGen();
                // force the tabName when one is given
                if (tabName != null){
                    // The override is applied before validation, so a non-null but empty tabName
                    // makes every record in the batch fail the name check.
                    tabGen.setTabName(tabName);
                }
                // now let's check if the tabgen is well defined
                boolean writeRecord = true;
                if (tabGen.getTabName().length() <= 0){
                    writeRecord = false;
                    if (tabName == null){
                        printJsError(getClass().getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen)", "tabname must be valued.");
                    } else {
                        printJsError(getClass().getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname)", "tabname must be valued.");
                    }
                }
                // Both checks always run, so a record missing both name and key produces two
                // separate error messages.
                if (tabGen.getKey().length() <= 0){
                    writeRecord = false;
                    if (tabName == null){
                        printJsError(getClass().getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen)", "key must be valued.");
                    } else {
                        printJsError(getClass().getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname)", "key must be valued.");
                    }
                }
                // If the object is ok
                if (writeRecord){
                    // the tabgen is valid
                    ret += daoTabGen.massiveInsertOrReplaceRecord(tabGen, true);
                    // also store the first segment, if present
                    if (tabGen.getTabGenFirstSegment() != null){
                        // A first segment with no reckey inherits the record's key, which keeps it
                        // linked to the row it was stored with.
                        TabGenSegment tabGenSegment = tabGen.getTabGenFirstSegment();
                        if (tabGenSegment.getReckey() == null || tabGenSegment.getReckey().isEmpty()){
                            tabGenSegment.setReckey(tabGen.getKey());
                        }
                        // When a table name is forced, the segment gets it too, so the row and its
                        // segment land in the same table.
                        if (tabName != null){
                            tabGenSegment.setTabname(tabName);
                        }
                        // store the segment as not updated
                        tabGenSegment.setIsUpdated(0);
                        // The segment write result is not added to ret, so the return value counts
                        // rows, not segments.
                        daoTabGenSegment.massiveInsertOrReplaceRecord(tabGenSegment, true);
                    }
                }
            }
            // Commit all data
            AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
        } catch (Exception ex) {
            ret = -1;
            if (tabName == null){
                printJsExceprion(getClass().getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen)", ex);
            } else {
                printJsExceprion(getClass().getName(), "massiveInsertOrReplace(String jsonListOfJSTabGen, String tabname)", ex);
            }
            Logger.e(ex);
        } finally {
            // Commits when the whole batch was written, else rolls it back
            AppDb.getInstance().getSqliteDb().endTransaction();
        }
        // The elapsed time is logged on both success and failure, since this runs after the
        // finally block.
        long end = System.currentTimeMillis();
        Logger.d("massiveInsertOrReplace timeSpent: " + (end - start));
        return ret;
    }

    /**
     * Single-record form of the batch write. It runs without an explicit transaction and offers no
     * table-name override, so the segment keeps its own table name. The result is -1 when
     * validation fails or an exception occurs; otherwise it is the DAO result for the row.
     */
    @JavascriptInterface
    public int insertOrReplace(String jsonJSTabGen) {
        int ret = -1;
        try {
            JSTabGen jsTabGen = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSTabGen, JSTabGen.class);
            // get a reference to TabGen
            TabGen tabGen = jsTabGen.getTabGen();
            // now let's check if the tabgen is well defined
            boolean writeRecord = true;
            if (tabGen.getTabName().length() <= 0){
                writeRecord = false;
                printJsError(getClass().getName(), "insertOrReplace(String jsonJSTabGen)", "tabname must be valued.");
            }
            if (tabGen.getKey().length() <= 0){
                writeRecord = false;
                printJsError(getClass().getName(), "insertOrReplace(String jsonJSTabGen)", "key must be valued.");
            }
            // If the object is ok
            if (writeRecord){
                // the tabgen is valid
                ret = AppDb.getInstance().getDAOFactory().getDAOTabGen().massiveInsertOrReplaceRecord(tabGen, true);
                // also store the first segment, if present
                if (tabGen.getTabGenFirstSegment() != null){
                    AExtDAOTabGenSegment daoTabGenSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();
                    TabGenSegment tabGenSegment = tabGen.getTabGenFirstSegment();
                    if (tabGenSegment.getReckey() == null || tabGenSegment.getReckey().isEmpty()){
                        tabGenSegment.setReckey(tabGen.getKey());
                    }
                    // store the segment as not updated
                    tabGenSegment.setIsUpdated(0);
                    daoTabGenSegment.massiveInsertOrReplaceRecord(tabGenSegment, true);
                }
            }
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "insertOrReplace(String jsonJSTabGen)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Deprecated alias that behaves exactly like deleteRecord(tabname, key).
     */
    @JavascriptInterface
    @Deprecated
    public int delete(String tabname, String key){
        return deleteRecord(tabname, key);
    }

    /**
     * Defaults to deleting the record's segments along with it.
     */
    @JavascriptInterface
    public int deleteRecord(String tabname, String key){
        return deleteRecord(tabname, key, true);
    }

    /**
     * Deletes one row by table and key and returns the DAO result for the row. The result is -1 if
     * validation fails or an exception occurs.
     */
    @JavascriptInterface
    public int deleteRecord(String tabname, String key, boolean clearSegmentsToo){
        int ret = -1;
        try {
            // Trimming first means whitespace-only arguments count as empty and are rejected by
            // the checks below.
            tabname = StringUtils.trim(tabname);
            key     = StringUtils.trim(key);
            boolean delete = true;
            if (tabname.length() <= 0){
                delete = false;
                printJsError(getClass().getName(), "deleteRecord(String tabname, String key)", "tabname must be valued.");
            }
            if (key.length() <= 0){
                delete = false;
                printJsError(getClass().getName(), "deleteRecord(String tabname, String key)", "key must be valued.");
            }
            // If the object is ok
            if (delete){
                TabGen tab = new TabGen();
                tab.setTabName(tabname);
                tab.setKey(key);
                ret = AppDb.getInstance().getDAOFactory().getDAOTabGen().deleteRecord(tab);
                // The segment deletion result is discarded; only the row deletion decides the
                // return value.
                if (clearSegmentsToo){
                    // also delete the record's segments
                    AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().deleteRecord(tabname, key);
                }
            }
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "deleteRecord(String tabname, String key)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Defaults to deleting the table's segments as well.
     */
    @JavascriptInterface
    public int deleteTg(String tabname){
        return deleteTg(tabname, true);
    }

    /**
     * Removes every row of a table after the same trim-and-check step used by deleteRecord. It
     * returns the DAO result of the table delete, or -1.
     */
    @JavascriptInterface
    public int deleteTg(String tabname, boolean clearSegmentsToo){
        int ret = -1;
        try {
            tabname = StringUtils.trim(tabname);
            boolean delete = true;
            if (tabname.length() <= 0){
                delete = false;
                printJsError(getClass().getName(), "deleteTg(String tabname)", "tabname must be valued.");
            }
            // If the object is ok
            if (delete){
                ret = AppDb.getInstance().getDAOFactory().getDAOTabGen().deleteTable(tabname);
                if (clearSegmentsToo){
                    // also delete the table's segments
                    AppDb.getInstance().getDAOFactory().getDAOTabGenSegment().deleteTable(tabname);
                }
            }
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "deleteTg(String tabname)", ex);
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Resolves a value stored in a record's segment into an app resource and returns what
     * getResource gives back, or an empty string on any exception.
     */
    @JavascriptInterface
    public String getImage(String tabname, String key, int ftype, int findex) {
        String ret = "";
        // findex is clamped to the range 1 to 10. For example, 0 becomes 1 and 15 becomes 10.
        if (findex <= 0) findex = 1;
        if (findex > 10) findex = 10;
        try {
            AExtDAOTabGenSegment daoTabGenSegment = AppDb.getInstance().getDAOFactory().getDAOTabGenSegment();
            // Any ftype other than 2 reads the LIST segment; only 2 selects DETAIL.
            String rectype = TabGenSegment.getRecTypeString(RecType.LIST);
            if (ftype == 1) {
                rectype = TabGenSegment.getRecTypeString(RecType.LIST);
            } else if (ftype == 2) {
                rectype = TabGenSegment.getRecTypeString(RecType.DETAIL);
            }
            TabGenSegment tabGenSegment = daoTabGenSegment.getRecord(tabname, key, rectype);
            // The resource id is the segment's record type, a slash, then the segment value at
            // findex - 1, so findex 1 reads value index 0.
            String idapp = tabGenSegment.getRectype() + "/" + tabGenSegment.getVal(findex - 1);
            // The download is forced only when the stored segment is marked updated, which the
            // write methods here never do because they store 0.
            ret = AppResources.with(getFrmMdcApp()).loadDefault(idapp).forceDownload(tabGenSegment.getIsUpdated() > 0).getResource(true);
        } catch (Exception ex) {
            printJsExceprion(getClass().getName(), "getImage(String jsonJSTabGen, int type, int index)", ex);
        }
        return ret;
    }

    /**
     * Returns the fixed identifier string "JSMTg" for this bridge.
     */
    public static final String getName(){
        return "JSMTg";
    }
}
