/*
 * Holds one logged action: its name, its time as a millisecond string and ten free string slots,
 * val01 to val10. Slots are set by name or by a 1-based index through setVal, which forwards to
 * the named setter. toString and toXML both return an empty string, so neither gives a readable
 * form of the record.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.io.Serializable;

public class ActionLog implements ModelInterface, Serializable {

    private String action;
    /**
     * Kept as a String, not a number; nothing here parses or checks it.
     */
    private String millis;
    /**
     * Ten untyped slots whose meaning depends on the action; nothing in this class fixes it.
     */
    private String val01;
    private String val02;
    private String val03;
    private String val04;
    private String val05;
    private String val06;
    private String val07;
    private String val08;
    private String val09;
    private String val10;

    /**
     * Takes every slot explicitly; null arguments are stored as null.
     */
    public ActionLog(String action, String millis,
                     String val01, String val02, String val03, String val04, String val05,
                     String val06, String val07, String val08, String val09, String val10) {
        this.action = action;
        this.millis = millis;
        this.val01 = val01;
        this.val02 = val02;
        this.val03 = val03;
        this.val04 = val04;
        this.val05 = val05;
        this.val06 = val06;
        this.val07 = val07;
        this.val08 = val08;
        this.val09 = val09;
        this.val10 = val10;
    }

    /**
     * Sets all ten slots to empty strings rather than leaving them null, so getters return ""
     * until a value is set.
     */
    public ActionLog(String action, String millis) {
        this.action = action;
        this.millis = millis;
        this.val01 = "";
        this.val02 = "";
        this.val03 = "";
        this.val04 = "";
        this.val05 = "";
        this.val06 = "";
        this.val07 = "";
        this.val08 = "";
        this.val09 = "";
        this.val10 = "";
    }

    public String getAction() {
        return action;
    }

    public String getMillis() {
        return millis;
    }

    public String getVal01() {
        return val01;
    }

    public String getVal02() {
        return val02;
    }

    public String getVal03() {
        return val03;
    }

    public String getVal04() {
        return val04;
    }

    public String getVal05() {
        return val05;
    }

    public String getVal06() {
        return val06;
    }

    public String getVal07() {
        return val07;
    }

    public String getVal08() {
        return val08;
    }

    public String getVal09() {
        return val09;
    }

    public String getVal10() {
        return val10;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMillis(String millisValue) {
        this.millis = millisValue;
    }

    public void setVal01(String val01) {
        this.val01 = val01;
    }

    public void setVal02(String val02) {
        this.val02 = val02;
    }

    public void setVal03(String val03) {
        this.val03 = val03;
    }

    public void setVal04(String val04) {
        this.val04 = val04;
    }

    public void setVal05(String val05) {
        this.val05 = val05;
    }

    public void setVal06(String val06) {
        this.val06 = val06;
    }

    public void setVal07(String val07) {
        this.val07 = val07;
    }

    public void setVal08(String val08) {
        this.val08 = val08;
    }

    public void setVal09(String val09) {
        this.val09 = val09;
    }

    public void setVal10(String val10) {
        this.val10 = val10;
    }

    /**
     * Maps idx 1 to 10 onto val01 to val10, e.g. setVal(3, "x") sets val03; any other index, such
     * as 0 or 11, falls through the switch and changes nothing, with no error.
     */
    public void setVal(int idx, String val) {
        switch (idx) {
            case 1:
                setVal01(val);
                break;
            case 2:
                setVal02(val);
                break;
            case 3:
                setVal03(val);
                break;
            case 4:
                setVal04(val);
                break;
            case 5:
                setVal05(val);
                break;
            case 6:
                setVal06(val);
                break;
            case 7:
                setVal07(val);
                break;
            case 8:
                setVal08(val);
                break;
            case 9:
                setVal09(val);
                break;
            case 10:
                setVal10(val);
                break;
        }
    }

    /**
     * Returns "" whatever the field values, so logging or concatenating an ActionLog shows
     * nothing.
     */
    public String toString() {
        return "";
    }

    /**
     * Also empty; no XML is produced for this record.
     */
    public String toXML() {
        return "";
    }
}
