package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.model.IncludedLibFile;

import java.util.Vector;

/**
 * Interfaccia che definisce i metodi applicabili del listener che continene i metodi di callback
 * per la gestione dell importazione dei dati
 */
interface InputReaderListener {

    void onStartProcessInputData();

    void onProcessInputRecord(String table, int i);

    /**
     * This is the last callback of an import. The cancelled and error flags tell how it ended.
     */
    void onEndProcessInputData(boolean cancelled, boolean error, String txt, Vector<String> cmTables, IncludedLibFile[] libfiles);

    void onDeleteAllCommand();

}
