/*
 * Holds the data of one media file inside a single AnswerExtra whose key is fixed to
 * MDC_CLIENT_MEDIA. Media concepts map onto the row's generic slots: val01 is the local path,
 * val02 the additional JSON data, val03 the file name and val04 the notes. The id accessors pass
 * straight through to the wrapped row. getAnswerExtra returns that same instance, so changes made
 * through either object show in the other.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

//Media data is stored as an AnswerExtra row with key "MDC_CLIENT_MEDIA"
//So this class is a wrapper to AnswerExtra.java and create a new row with specific data about a media file
public class AnswerExtraMedia implements ModelInterface, Serializable{

    private static final String ANSWER_EXTRA_KEYVAL = "MDC_CLIENT_MEDIA";

    //Instance of AnswerExtra
    private AnswerExtra mAnswerExtra = null;

    public AnswerExtraMedia(String pathLocalFile, String jsonExtraData) {
        // Only the key, path and extra data come from the caller; the other string slots start as
        // empty strings and the four trailing int arguments as 0.
        mAnswerExtra = new AnswerExtra(ANSWER_EXTRA_KEYVAL, pathLocalFile, jsonExtraData, "", "", "", "", "", "", "", "", 0, 0, 0, 0);
    }

    public void setIdq(int idq) {
        mAnswerExtra.setIdq(idq);
    }

    public void setIdd(int idd) {
        mAnswerExtra.setIdd(idd);
    }

    public void setIdgr(int idgr) {
        mAnswerExtra.setIdgr(idgr);
    }

    public void setProgressivo(int progressivo) {
        mAnswerExtra.setProgressivo(progressivo);
    }

    public int getIdq() {
        return mAnswerExtra.getIdq();
    }

    public int getIdd() {
        return mAnswerExtra.getIdd();
    }

    public int getIdgr() {
        return mAnswerExtra.getIdgr();
    }

    public int getProgressivo() {
        return mAnswerExtra.getProgressivo();
    }

    public String getLocalPath(){
        return mAnswerExtra.getVal01();
    }
    /**
     * Reads val03, which stays whatever the constructor put there until setFileName is called.
     */
    public String getFileName(){
        return mAnswerExtra.getVal03();
    }

    public void setLocalPath(String localPath){
        mAnswerExtra.setVal01(localPath);
    }
    public String getAdditionalData(){
        return mAnswerExtra.getVal02();
    }
    public void setAdditionalData(String additionalData){
        mAnswerExtra.setVal02(additionalData);
    }
    public void setFileName(String filename){
        mAnswerExtra.setVal03(filename);
    }
    public void setNotes(String notes){
        mAnswerExtra.setVal04(notes);
    }

    public AnswerExtra getAnswerExtra(){
        return mAnswerExtra;
    }

    @Override
    public String toString() {
        return "AnswerExtraMedia{" +
                "mAnswerExtra=" + mAnswerExtra +
                '}';
    }

    @Override
    public String toXML() {
        // No XML form is produced for media rows; callers always get an empty string.
        return "";
    }


}
