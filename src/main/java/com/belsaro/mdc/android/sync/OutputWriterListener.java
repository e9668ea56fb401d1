package com.belsaro.mdc.android.sync;

import java.util.Vector;

/**
 * Interfaccia che definisce i metodi applicabili del listener che continene i metodi di callback
 * per la gestione del caricamento dei dati
 */
interface OutputWriterListener {

    /**
     * i is the 1-based position of the record within the named table.
     */
    void onProcessOutRecord(String table, int i);

    /**
     * Called once per unloadData, after all tables are written, with the idq and idgr lists
     * collected during the run.
     */
    void onEndProcessOutRecord(Vector<Integer> vOfIdqSended, Vector<Integer> vOfIdgrSended);

}
