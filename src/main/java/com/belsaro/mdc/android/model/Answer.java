/*
 * Holds one stored answer value and its timestamp string, keyed by the ids idq, idgr and idd, each
 * of which can be changed after construction.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

public class Answer implements ModelInterface, Serializable {

    private static final long serialVersionUID = 3995643577360484743L;

    /**
     * Public "|" separator for code that joins or splits field values; this class itself stores
     * val exactly as given.
     */
    public static final String FIELD_VALUES_SEPARATOR = "|";

    private String dttime;
    private String val;

    private int idd;
    private int idgr;
    private int idq;

    /**
     * Takes the ids in the order idq, idgr, idd, which differs from the field order and from
     * AnswerExt's constructor, so check argument order at call sites.
     */
    public Answer(int idq, int idgr, int idd, String val, String dttime) {
        this.dttime = dttime;
        this.val = val;
        this.idd = idd;
        this.idgr = idgr;
        this.idq = idq;
    }

    public String getDttime() {
        return dttime;
    }

    public String getVal() {
        return val;
    }

    public int getIdd() {
        return idd;
    }

    public int getIdgr() {
        return idgr;
    }

    public int getIdq() {
        return idq;
    }

    public void setDttime(String dttime) {
        this.dttime = dttime;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public void setIdd(int idd) {
        this.idd = idd;
    }

    public void setIdgr(int idgr) {
        this.idgr = idgr;
    }

    public void setIdq(int idq) {
        this.idq = idq;
    }

    @Override
    public String toString() {
        return "Answer{" +
                "val='" + val + '\'' +
                ", dttime='" + dttime + '\'' +
                ", idd=" + idd +
                ", idgr=" + idgr +
                ", idq=" + idq +
                '}';
    }

    /**
     * Returns an empty string; no XML form is built.
     */
    @Override
    public String toXML() {
        return "";
    }
}
