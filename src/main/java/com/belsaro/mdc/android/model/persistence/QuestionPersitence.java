/*
 * Stores per-question data as Gson JSON records in the shared DcPersistence table, all under the
 * key built from the question's idgr, idq and idd. Each kind of data has a get and a set method,
 * and every kind except the single answer also has a clear method; a PTYPE constant tells the
 * kinds apart within that key. Getters decode the stored text back into typed objects, while
 * setters encode the whole value and hand it to the DAO's insert-or-replace call. Every get, set
 * and clear method catches any exception and only logs it, so a failed read looks like missing
 * data and a failed write gives the caller no sign.
 */
package com.belsaro.mdc.android.model.persistence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerExtraMedia;
import com.belsaro.mdc.android.model.DcPersistence;
import com.belsaro.mdc.android.model.Question;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Vector;

public class QuestionPersitence extends Persistence {

    //Private constant
    private static final String PTYPE_QUESTION_ANSWER = "QA";
    /**
     * Each record type is stored beside the question key, so one question holds at most one record
     * per kind; the getter, setter and clear method of a kind must pass the same constant to reach
     * the same record.
     */
    private static final String PTYPE_QUESTION_ANSWER_EXT = "QAEXT";
    private static final String PTYPE_QUESTION_ANSWER_EXTRA = "QAEXTRA";
    private static final String PTYPE_QUESTION_ANSWER_EXTRA_MEDIA = "QAEXTRAMEDIA";
    private static final String PTYPE_QUESTION_SUMMARY_ROW = "QSUMMARYROW";
    private static final String PTYPE_QUESTION_EXTRA_INFO = "QEXTRAINFO";


    /**
     * Every record this object reads, writes or deletes uses the key assembled from these three
     * values of the question.
     */
    public QuestionPersitence(Question question){
        addPKeyField("idgr", question.getIdgr());
        addPKeyField("idq", question.getIdq());
        addPKeyField("idd", question.getIdd());
    }

    //*****************************************************
    //-----------------------------------------------------
    //Methods for the Answers from "Answer" of the question
    //-----------------------------------------------------
    //*****************************************************
    public Answer getAnswer(){
        // Stays null when no QA record is found, when the stored text decodes to null, or when the
        // lookup or decoding throws, so callers must handle a null answer.
        Answer answer = null;
        try {
            DcPersistence record = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER);;
            if (record != null) answer = new Gson().fromJson(record.getData(), Answer.class);
        } catch (Exception e) {
            Logger.e(e);
        }
        return answer;
    }
    public void setAnswer(Answer answer){
        try {
            //Save the answer
            String data = new Gson().toJson(answer);
            // The whole Answer becomes one JSON string; a null answer is encoded by Gson as the
            // text null, which getAnswer later decodes back to null.
            DcPersistence record = new DcPersistence(data, getPkey(), PTYPE_QUESTION_ANSWER);
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(record, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }




    //*********************************************
    //---------------------------------------------
    //Methods for the Answers of the valueSUBFIELDS
    //---------------------------------------------
    //*********************************************
    public Vector<AnswerExtra> getListOfExtraValueAnswersExtra(){
        // Starts as an empty Vector, so the caller gets an empty list rather than null when no
        // record exists or when the lookup or decoding throws before the assignment below.
        Vector<AnswerExtra> vAnswersExtra = new Vector();
        try {
            DcPersistence record = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA);;
            if (record != null) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds AnswerExtra objects instead of generic maps for each array element.
                Type listType = new TypeToken<Vector<AnswerExtra>>() {}.getType();
                vAnswersExtra = gson.fromJson(record.getData(), listType);
                // Gson returns null for empty or null JSON text, so this swap keeps the result
                // non-null on every path.
                vAnswersExtra = vAnswersExtra!=null?vAnswersExtra:new Vector();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return vAnswersExtra;
    }
    public void setListOfExtraValueAnswersExtra(Vector<AnswerExtra> vAnswersExtra){
        try {
            //Save the answers extra
            String data = new Gson().toJson(vAnswersExtra);
            // The full list is saved as a single JSON array record, so changing one element means
            // reading the list, editing it and writing it all back.
            DcPersistence record = new DcPersistence(data, getPkey(), PTYPE_QUESTION_ANSWER_EXTRA);
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(record, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
    /**
     * Removes the record itself instead of saving an empty list; afterwards the getter returns an
     * empty Vector, the same as for a stored empty array.
     */
    public void clearListOfExtraValueAnswersExtra() {
        try {
            //Delete the answers extra from the persistence
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA);
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    //*********************************************
    //---------------------------------------------
    //Methods for the Answers extended
    //---------------------------------------------
    //*********************************************
    public Vector<AnswerExt> getListOfAnswersExt(){
        // Same read path as the extra answers but under the QAEXT type; the empty default is what
        // callers see on a missing record or on any failure.
        Vector<AnswerExt> vAnswersExt = new Vector();
        try {
            DcPersistence record = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXT);;
            if (record != null) {
                Gson gson = new Gson();
                Type listType = new TypeToken<Vector<AnswerExt>>() {}.getType();
                vAnswersExt = gson.fromJson(record.getData(), listType);
                // Replaces a null decode with an empty Vector so callers can iterate without a
                // null check.
                vAnswersExt = vAnswersExt!=null?vAnswersExt:new Vector();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return vAnswersExt;
    }
    public void setListOfAnswersExt(Vector<AnswerExt> vAnswersExt){
        try {
            //Save the answers extended
            String data = new Gson().toJson(vAnswersExt);
            // Stored under QAEXT, separate from the extra answers, so writing one list never
            // overwrites the other.
            DcPersistence record = new DcPersistence(data, getPkey(), PTYPE_QUESTION_ANSWER_EXT);
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(record, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
    /**
     * Deletes only the QAEXT record of this question; the other kinds under the same key stay
     * stored.
     */
    public void clearAnswersExt() {
        try {
            //Delete the answers extended from the persistence
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXT);
        } catch (Exception e) {
            Logger.e(e);
        }
    }




    //*********************************************
    //---------------------------------------------
    //Methods for the Media Answers of the valueSUBFIELDS
    //---------------------------------------------
    //*********************************************
    public Vector<AnswerExtraMedia> getListOfExtraValueAnswersExtraMedia(){
        // Media extras live in their own QAEXTRAMEDIA record, so they can be read, replaced or
        // cleared without touching the plain extra answers.
        Vector<AnswerExtraMedia> vAnswersExtra = new Vector();
        try {
            DcPersistence record = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA_MEDIA);;
            if (record != null) {
                Gson gson = new Gson();
                // The element type must match the setter's list type, or Gson would decode the
                // array elements as maps instead of AnswerExtraMedia objects.
                Type listType = new TypeToken<Vector<AnswerExtraMedia>>() {}.getType();
                vAnswersExtra = gson.fromJson(record.getData(), listType);
                vAnswersExtra = vAnswersExtra!=null?vAnswersExtra:new Vector();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return vAnswersExtra;
    }
    public void setListOfExtraValueAnswersExtraMedia(Vector<AnswerExtraMedia> vAnswersExtra){
        try {
            //Save the media answers extra
            String data = new Gson().toJson(vAnswersExtra);
            // Writes the whole media list as one JSON array under QAEXTRAMEDIA, replacing what the
            // getter would return next.
            DcPersistence record = new DcPersistence(data, getPkey(), PTYPE_QUESTION_ANSWER_EXTRA_MEDIA);
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(record, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
    public void clearListOfExtraValueAnswersExtraMedia() {
        try {
            //Delete the media answers extra from the persistence
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_ANSWER_EXTRA_MEDIA);
        } catch (Exception e) {
            Logger.e(e);
        }
    }





    //*********************************************************
    //---------------------------------------------------------
    //Methods for additinal information on the question summary
    //---------------------------------------------------------
    //*********************************************************
    public Vector<AppDataCollectionSummary.SummaryRow> getSummaryRow() {
        // Empty unless a QSUMMARYROW record decodes to a non-null list; exceptions leave it empty
        // and are only logged.
        Vector<AppDataCollectionSummary.SummaryRow> vSummaryRow = new Vector();
        try {
            DcPersistence record = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_SUMMARY_ROW);;
            if (record != null) {
                Gson gson = new Gson();
                // Uses the nested SummaryRow class of AppDataCollectionSummary as the element
                // type, so the stored JSON must match that class's fields to decode.
                Type listType = new TypeToken<Vector<AppDataCollectionSummary.SummaryRow>>() {}.getType();
                vSummaryRow = gson.fromJson(record.getData(), listType);
                vSummaryRow = vSummaryRow!=null?vSummaryRow:new Vector();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return vSummaryRow;
    }
    public void setSummaryRow(Vector<AppDataCollectionSummary.SummaryRow> vSummaryRow){
        try {
            //Save the summary row
            String data = new Gson().toJson(vSummaryRow);
            // The whole set of summary rows for the question is kept in one record, so a call with
            // a shorter list drops the rows left out.
            DcPersistence record = new DcPersistence(data, getPkey(), PTYPE_QUESTION_SUMMARY_ROW);
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(record, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
    public void clearSummaryRow() {
        try {
            //Delete all summary row from the persistence
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_SUMMARY_ROW);
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    //*********************************************************
    //---------------------------------------------------------
    //Methods for the extra info of the question
    //---------------------------------------------------------
    //*********************************************************
    public Hashtable<String, String> getExtraInfo() {
        // A fresh Hashtable is the result when no QEXTRAINFO record exists, when the text decodes
        // to null, or on any exception.
        Hashtable<String, String> hExtraInfo = new Hashtable<>();
        try {
            DcPersistence record = AppDb.getInstance().getDAOFactory().getDAODcPersistence().getRecord(getPkey(), PTYPE_QUESTION_EXTRA_INFO);;
            if (record != null) {
                Gson gson = new Gson();
                // Gson needs this full generic type to decode a JSON object into a
                // String-to-String Hashtable rather than a generic map type.
                Type listType = new TypeToken<Hashtable<String, String>>() {}.getType();
                hExtraInfo = gson.fromJson(record.getData(), listType);
                hExtraInfo = hExtraInfo!=null?hExtraInfo:new Hashtable<>();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return hExtraInfo;
    }

    public void setExtraInfo(Hashtable<String, String> hashtable){
        try {
            //Save the extra info
            String data = new Gson().toJson(hashtable);
            DcPersistence record = new DcPersistence(data, getPkey(), PTYPE_QUESTION_EXTRA_INFO);
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().massiveInsertOrReplaceRecord(record, true);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
    public void clearExtraInfo() {
        try {
            //Delete the extra info from the persistence
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecord(getPkey(), PTYPE_QUESTION_EXTRA_INFO);
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Deletes the extended, extra, extra media and summary row records one after another; the QA
     * answer and QEXTRAINFO records are not touched here. Each clear method logs its own failure,
     * so a failed delete does not stop the later ones.
     */
    @Override
    public void clearPersistence() {
        //Clear all persistiece data
        clearAnswersExt();
        clearListOfExtraValueAnswersExtra();
        clearListOfExtraValueAnswersExtraMedia();
        clearSummaryRow();
    }
}
