/*
 * Reads one column's value from a pair of parallel strings separated by "|?|": one string lists
 * the column names and the other lists the values in the same order. Names are lowercased both at
 * construction and at lookup, so matching ignores case. Every typed getter goes through getValue,
 * which trims the value and turns the "$#!NL!#$" marker back into a newline. The int and double
 * getters pass 0 and 0.0 to the number converters as fallbacks.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;

/**
 * Estrae dai campi la corrispondente entry dal campivalori
 */
class FieldsValuesUtil {

    StringTokenizerUtils stkFieldValue = null;
    StringTokenizerUtils stkFieldList = null;

    public FieldsValuesUtil(String fields, String values) {

        // Setta gli Array dei valori e dei campi
        stkFieldValue = new StringTokenizerUtils(values, "|?|");
        // Lowercasing here pairs with the lowercased field name in getValue. Without both, a
        // lookup for "IDQ" would not find "idq".
        stkFieldList = new StringTokenizerUtils(fields.toLowerCase(), "|?|");

    }

    /**
     * The position found in the name list is used directly as an index into the value list, so the
     * two strings must keep their entries aligned. For example, fields "idq|?|val" with values
     * "7|?| a " return "a" for "VAL".
     */
    private String getValue(String field) {

        // Trova la posizione del campo
        int pos = stkFieldList.getIndex(field.toLowerCase());

        // Estrae il valore e ripristina gli a capo
        String returnValue = StringUtils.trim(stkFieldValue.getString(pos));
        returnValue = StringUtils.replace(returnValue, "$#!NL!#$", "\n");
        return returnValue;
    }

    public String getValueString(String nomeColonna) {
        return getValue(nomeColonna);
    }

    public int getValueInt(String nomeColonna) {
        String value = getValue(nomeColonna);
        return NumberUtils.convertStringToInteger(value, 0);
    }

    public double getValueDouble(String nomeColonna) {
        String value = getValue(nomeColonna);
        return NumberUtils.convertStringToDouble(value, 0.0);
    }

    @Override
    public String toString() {
        return "FieldsValuesUtil{" +
                "stkFieldValue=" + stkFieldValue +
                ", stkFieldList=" + stkFieldList +
                '}';
    }
}
