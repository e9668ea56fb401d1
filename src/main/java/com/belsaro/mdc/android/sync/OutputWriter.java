/*
 * Builds the text payload of locally modified records for the sync server. unloadData writes a
 * "VERSION=1" line and then one block per table, in this fixed order: answers, answersext,
 * answersgroups, answersextra, calendarevents, actionlog. Each block comes from a private method
 * that fetches modified records from the DAO and writes header lines (TH with table name and
 * record count, T, TF field names, TFT per-field codes, TKF key fields, TKT key codes). It then
 * writes, for each record, an RO=0 line, a V line of all values and a VK line of key values, with
 * fields separated by "|?|". The optional listener gets per-record progress and, at the end, the
 * idq and idgr vectors collected from answers and answersgroups.
 */
package com.belsaro.mdc.android.sync;

import android.content.Context;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.ActionLog;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.model.CalendarEvent;

import java.util.Vector;

/**
 * Si occupa di preparare la stringa dei dati di output in modo da poter inviare i dati agli server di sincronizzazione
 */
class OutputWriter {

    /**
     * Optional progress listener. While it is null, no callbacks are made. It is set and cleared
     * only through the two methods below.
     */
    private OutputWriterListener owl = null;
    private Context context = null;

    // vettore di tutti idq dell'ultimo questionario sincronizzato
    private Vector<Integer> vOfIdqSended = null;
    /**
     * Gets one entry per exported answersgroups record, with repeats allowed, unlike the idq
     * vector, which skips values it already holds. Both vectors keep growing across unloadData
     * calls on the same instance.
     */
    private Vector<Integer> vOfIdgrSended = null;

    /**
     * The two id vectors are created here and nowhere else, so they start empty only for a new
     * writer.
     */
    OutputWriter(Context context) {
        this.context = context;
        vOfIdgrSended = new Vector<Integer>();
        vOfIdqSended = new Vector<Integer>();
    }

    void setOutputWriterListener(OutputWriterListener owl) {
        this.owl = owl;
    }

    public void removeOutputWriterListener() {
        this.owl = null;
    }

    /**
     * The table blocks are appended in the same order as these calls, and the end callback fires
     * only after all six have run, so the listener receives the complete id vectors. For example,
     * with one modified answer and nothing else, the output is VERSION=1, an answers block with
     * TH=answers|?|1 and one RO/V/VK triple, then five headers whose TH count is 0 and which have
     * no records.
     */
    StringBuffer unloadData() {
        // stringa
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);

        // Estrazione dati tabelle
        buffer.append("VERSION=1\n");
        buffer.append(unloadAnswers().toString());
        buffer.append(unloadAnswersExt().toString());
        buffer.append(unloadAnswersGroups().toString());
        buffer.append(unloadAnswersExtra().toString());
        buffer.append(unloadCalendarEvents().toString());
        buffer.append(unloadActionLog().toString());

        // listener
        if (this.owl != null) {
            // The vectors are passed as they are, so the listener sees the same objects this
            // writer keeps appending to.
            this.owl.onEndProcessOutRecord(vOfIdqSended, vOfIdgrSended);
        }

        return buffer;
    }

    /*
     * Carico la tabella sul buffer: answersgroups
     */
    private StringBuffer unloadAnswersGroups() {
        StringBuffer buffer = new StringBuffer();
        AnswerGroup structRecord;

        // preparo la stringa header
        Vector<AnswerGroup> recordset = AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getModifiedRecord();

        // The count comes from the same recordset the loop walks, so it always equals the number
        // of RO/V/VK triples written below.
        buffer.append("TH=answersgroups|?|" + recordset.size() + "\n");
        buffer.append("T=answersgroups\n");
        // The ten TF names and the ten TFT codes are positional and must line up with the ten
        // values in each V line. The spelling "dtttimeend" is what gets sent.
        buffer.append("TF=idq|?|idgr|?|dttimestart|?|dtttimeend|?|location|?|custom1|?|custom2|?|custom3|?|custom4|?|custom5\n");
        buffer.append("TFT=1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3\n");
        // TKF names the key columns, and each VK line repeats those values in the same order: idq,
        // then idgr.
        buffer.append("TKF=idq|?|idgr\n");
        buffer.append("TKT=1|?|1\n");

        int totalRecords = recordset.size();
        int numRecord = 0;

        // Scorro recordset
        for (int i = 0; i < totalRecords; i++) {

            // numRecord counts from 1 and always equals i + 1, so the listener receives 1, 2, 3
            // and so on as progress within this table.
            numRecord++;

            // Carica singolo record
            structRecord = recordset.elementAt(i);
            // String concatenation writes a null field as the text "null".
            String recValueString = "V=" + structRecord.getIdq() + "|?|" + structRecord.getIdgr() + "|?|" + structRecord.getDttimestart() +
                    "|?|" + structRecord.getDtttimeend() + "|?|" + structRecord.getLocation() + "|?|" + structRecord.getCustom1() + "|?|" +
                    structRecord.getCustom2() + "|?|" + structRecord.getCustom3() + "|?|" + structRecord.getCustom4() + "|?|" +
                    structRecord.getCustom5() + "\n";

            String recKeyString = "VK=" + structRecord.getIdq() + "|?|" + structRecord.getIdgr() + "\n";

            // Every record block in every table starts with the constant line RO=0.
            buffer.append("RO=0\n");
            buffer.append(recValueString);
            buffer.append(recKeyString);

            // listener
            if (this.owl != null) {
                this.owl.onProcessOutRecord("answersgroups", numRecord);
            }

            // Aggiungo il valore IdGr ad un vettore in modo da sapere quali IdGr ho sincronizzato
            vOfIdgrSended.add(structRecord.getIdgr());
        }

        // Azzero il vettore
        recordset.clear();

        // Return buffer
        return buffer;
    }

    /*
     * Carico la tabella sul buffer: answers
     */
    private StringBuffer unloadAnswers() {
        StringBuffer buffer = new StringBuffer();
        Answer structRecord;

        // preparo la stringa header
        Vector<Answer> recordset = AppDb.getInstance().getDAOFactory().getDAOAnswers().getModifiedRecord();

        // The answers block has five fields, and its key is idq, idgr and idd.
        buffer.append("TH=answers|?|" + recordset.size() + "\n");
        buffer.append("T=answers\n");
        buffer.append("TF=idq|?|idgr|?|idd|?|val|?|dttime\n");
        buffer.append("TFT=1|?|1|?|1|?|3|?|3\n");
        buffer.append("TKF=idq|?|idgr|?|idd\n");
        buffer.append("TKT=1|?|1|?|1\n");

        int totalRecords = recordset.size();
        int numRecord = 0;

        // Scorro recordset
        for (int i = 0; i < totalRecords; i++) {

            numRecord++;

            // Carica singolo record
            structRecord = recordset.elementAt(i);
            // The V order (idq, idgr, idd, val, dttime) must match the TF line above.
            String recValueString = "V=" + structRecord.getIdq() + "|?|" + structRecord.getIdgr() + "|?|" + structRecord.getIdd() + "|?|" + structRecord.getVal() + "|?|" + structRecord.getDttime() + "\n";
            String recKeyString = "VK=" + structRecord.getIdq() + "|?|" + structRecord.getIdgr() + "|?|" + structRecord.getIdd() + "\n";

            buffer.append("RO=0\n");
            buffer.append(recValueString);
            buffer.append(recKeyString);

            // listener
            if (this.owl != null) {
                // The table name passed here matches the T line, so the listener can tell which
                // block the count belongs to.
                this.owl.onProcessOutRecord("answers", numRecord);
            }

            // Aggiungo il valore IdQ ad un vettore in modo da sapere quali IdQ ho sincronizzato
            if (!vOfIdqSended.contains(structRecord.getIdq())) {
                // Runs only when the idq is not yet listed, so each questionnaire id appears once.
                // For example, answers with idq 7, 7 and 9 leave the vector holding [7, 9].
                vOfIdqSended.add(structRecord.getIdq());
            }
        }

        // Azzero il vettore
        recordset.clear();

        // Return buffer
        return buffer;
    }

    /*
     * Carico la tabella sul buffer: calendarevents
     */
    private StringBuffer unloadCalendarEvents() {
        StringBuffer buffer = new StringBuffer();
        CalendarEvent structRecord;

        // preparo la stringa header
        Vector<CalendarEvent> recordset = AppDb.getInstance().getDAOFactory().getDAOCalendarEvents().getModifiedRecord();

        buffer.append("TH=calendarevents|?|" + recordset.size() + "\n");
        buffer.append("T=calendarevents\n");
        // The calendarevents block has 24 fields and 24 TFT codes, keyed by eventkey alone.
        buffer.append("TF=eventkey|?|progressivo|?|deleted|?|sourcetabname|?|sourcereckey|?|reckey|?|tabname|?|idri|?|idi|?|title|?|description|?|idd|?|idq|?|startmillis|?|endmillis|?|color|?|custom1|?|custom2|?|custom3|?|custom4|?|custom5|?|flag1|?|flag2|?|flag3\n");
        buffer.append("TFT=3|?|1|?|1|?|3|?|3|?|3|?|3|?|1|?|3|?|3|?|3|?|1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|1|?|1|?|1\n");
        buffer.append("TKF=eventkey\n");
        buffer.append("TKT=3\n");

        int totalRecords = recordset.size();
        int numRecord = 0;

        // Scorro recordset
        for (int i = 0; i < totalRecords; i++) {

            numRecord++;

            // Carica singolo record
            structRecord = recordset.elementAt(i);
            // The idi column is filled from getIdisString, and the other 23 values follow the TF
            // order exactly.
            String recValueString = "V=" + structRecord.getEventkey() + "|?|" + structRecord.getProgressivo() + "|?|" + structRecord.getDeleted() + "|?|" +
                    structRecord.getSourcetabname() + "|?|" + structRecord.getSourcereckey() + "|?|" + structRecord.getReckey() + "|?|" +
                    structRecord.getTabname() + "|?|" + structRecord.getIdri() + "|?|" + structRecord.getIdisString() + "|?|" +
                    structRecord.getTitle() + "|?|" + structRecord.getDescription() + "|?|" + structRecord.getIdd() + "|?|" +
                    structRecord.getIdq() + "|?|" + structRecord.getStartmillis() + "|?|" + structRecord.getEndmillis() + "|?|" +
                    structRecord.getColor() + "|?|" + structRecord.getCustom1() + "|?|" + structRecord.getCustom2() + "|?|" +
                    structRecord.getCustom3() + "|?|" + structRecord.getCustom4() + "|?|" + structRecord.getCustom5() + "|?|" +
                    structRecord.getFlag1() + "|?|" + structRecord.getFlag2() + "|?|" + structRecord.getFlag3() + "\n";

            String recKeyString = "VK=" + structRecord.getEventkey() + "\n";

            buffer.append("RO=0\n");
            buffer.append(recValueString);
            buffer.append(recKeyString);

            // listener
            if (this.owl != null) {
                // This table, like answersext, answersextra and actionlog, only reports progress
                // and adds nothing to the id vectors.
                this.owl.onProcessOutRecord("calendarevents", numRecord);
            }
        }

        // Azzero il vettore
        recordset.clear();

        // Return buffer
        return buffer;
    }

    /*
     * Carico la tabella sul buffer: AnswersExt
     */
    private StringBuffer unloadAnswersExt() {
        StringBuffer buffer = new StringBuffer();
        AnswerExt structRecord;

        // preparo la stringa header
        Vector<AnswerExt> recordset = AppDb.getInstance().getDAOFactory().getDAOAnswersExt().getModifiedRecord();

        buffer.append("TH=answersext|?|" + recordset.size() + "\n");
        buffer.append("T=answersext\n");
        // answersext and answersextra use identical TF, TFT, TKF and TKT lines. Only the table
        // name and the DAO they read from differ.
        buffer.append("TF=idq|?|idd|?|idgr|?|progressivo|?|keyval|?|Val01|?|Val02|?|Val03|?|Val04|?|Val05|?|Val06|?|Val07|?|Val08|?|Val09|?|Val10\n");
        buffer.append("TFT=1|?|1|?|1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3\n");
        // The four-part key is idq, idd, idgr and progressivo, in that order. Note that this
        // differs from the answers key order, where idgr comes before idd.
        buffer.append("TKF=idq|?|idd|?|idgr|?|progressivo\n");
        buffer.append("TKT=1|?|1|?|1|?|1\n");

        int totalRecords = recordset.size();
        int numRecord = 0;

        // Scorro recordset
        for (int i = 0; i < totalRecords; i++) {

            numRecord++;

            // Carica singolo record
            structRecord = recordset.elementAt(i);
            // The fifteen values follow the TF order: four key columns, keyval, then Val01 to
            // Val10.
            String recValueString = "V=" + structRecord.getIdq() + "|?|" + structRecord.getIdd() + "|?|" + structRecord.getIdgr() + "|?|" +
                    structRecord.getProgressivo() + "|?|" + structRecord.getKeyval() + "|?|" + structRecord.getVal01() + "|?|" + structRecord.getVal02() + "|?|" +
                    structRecord.getVal03() + "|?|" + structRecord.getVal04() + "|?|" + structRecord.getVal05() + "|?|" +
                    structRecord.getVal06() + "|?|" + structRecord.getVal07() + "|?|" + structRecord.getVal08() + "|?|" +
                    structRecord.getVal09() + "|?|" + structRecord.getVal10() + "\n";

            String recKeyString = "VK=" + structRecord.getIdq() + "|?|" + structRecord.getIdd() + "|?|" +
                    structRecord.getIdgr() + "|?|" + structRecord.getProgressivo() + "\n";

            buffer.append("RO=0\n");
            buffer.append(recValueString);
            buffer.append(recKeyString);

            // listener
            if (this.owl != null) {
                this.owl.onProcessOutRecord("answersext", numRecord);
            }
        }

        // Azzero il vettore
        recordset.clear();

        // Return buffer
        return buffer;
    }

    /*
     * Carico la tabella sul buffer: AnswersExtra
     */
    private StringBuffer unloadAnswersExtra() {
        StringBuffer buffer = new StringBuffer();
        AnswerExtra structRecord;

        // preparo la stringa header
        Vector<AnswerExtra> recordset = AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().getModifiedRecord();

        buffer.append("TH=answersextra|?|" + recordset.size() + "\n");
        buffer.append("T=answersextra\n");
        // This layout is the same as answersext's, so a column change must be made in both
        // methods.
        buffer.append("TF=idq|?|idd|?|idgr|?|progressivo|?|keyval|?|Val01|?|Val02|?|Val03|?|Val04|?|Val05|?|Val06|?|Val07|?|Val08|?|Val09|?|Val10\n");
        buffer.append("TFT=1|?|1|?|1|?|1|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3\n");
        buffer.append("TKF=idq|?|idd|?|idgr|?|progressivo\n");
        buffer.append("TKT=1|?|1|?|1|?|1\n");

        int totalRecords = recordset.size();
        int numRecord = 0;

        // Scorro recordset
        for (int i = 0; i < totalRecords; i++) {

            numRecord++;

            // Carica singolo record
            structRecord = recordset.elementAt(i);
            // The V and VK lines are built exactly as in unloadAnswersExt, using the AnswerExtra
            // getters.
            String recValueString = "V=" + structRecord.getIdq() + "|?|" + structRecord.getIdd() + "|?|" + structRecord.getIdgr() + "|?|" +
                    structRecord.getProgressivo() + "|?|" + structRecord.getKeyval() + "|?|" + structRecord.getVal01() + "|?|" + structRecord.getVal02() + "|?|" +
                    structRecord.getVal03() + "|?|" + structRecord.getVal04() + "|?|" + structRecord.getVal05() + "|?|" + structRecord.getVal06() + "|?|" +
                    structRecord.getVal07() + "|?|" + structRecord.getVal08() + "|?|" + structRecord.getVal09() + "|?|" + structRecord.getVal10() + "\n";

            String recKeyString = "VK=" + structRecord.getIdq() + "|?|" + structRecord.getIdd() + "|?|" +
                    structRecord.getIdgr() + "|?|" + structRecord.getProgressivo() + "\n";

            buffer.append("RO=0\n");
            buffer.append(recValueString);
            buffer.append(recKeyString);

            // listener
            if (this.owl != null) {
                this.owl.onProcessOutRecord("answersextra", numRecord);
            }
        }

        // Azzero il vettore
        recordset.clear();

        // Return buffer
        return buffer;
    }

    /*
     * Carico la tabella sul buffer: actionlog
     */
    private StringBuffer unloadActionLog() {
        StringBuffer buffer = new StringBuffer();
        ActionLog structRecord;

        // preparo la stringa header
        Vector<ActionLog> recordset = AppDb.getInstance().getDAOFactory().getDAOActionLog().getModifiedRecord();

        buffer.append("TH=actionlog|?|" + recordset.size() + "\n");
        buffer.append("T=actionlog\n");
        // The actionlog block has twelve fields, all with code 3, and is keyed by millis and
        // action.
        buffer.append("TF=millis|?|action|?|Val01|?|Val02|?|Val03|?|Val04|?|Val05|?|Val06|?|Val07|?|Val08|?|Val09|?|Val10\n");
        buffer.append("TFT=3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3|?|3\n");
        buffer.append("TKF=millis|?|action\n");
        buffer.append("TKT=3|?|3\n");

        int totalRecords = recordset.size();
        int numRecord = 0;

        // Scorro recordset
        for (int i = 0; i < totalRecords; i++) {

            numRecord++;

            // Carica singolo record
            structRecord = recordset.elementAt(i);
            // The twelve values follow the TF order: millis, action, then Val01 to Val10.
            String recValueString = "V=" + structRecord.getMillis() + "|?|" + structRecord.getAction() + "|?|" + structRecord.getVal01() + "|?|" +
                    structRecord.getVal02() + "|?|" + structRecord.getVal03() + "|?|" + structRecord.getVal04() + "|?|" + structRecord.getVal05() + "|?|" +
                    structRecord.getVal06() + "|?|" + structRecord.getVal07() + "|?|" + structRecord.getVal08() + "|?|" + structRecord.getVal09() + "|?|" + structRecord.getVal10() + "\n";

            String recKeyString = "VK=" + structRecord.getMillis() + "|?|" + structRecord.getAction() + "\n";

            buffer.append("RO=0\n");
            buffer.append(recValueString);
            buffer.append(recKeyString);

            // listener
            if (this.owl != null) {
                this.owl.onProcessOutRecord("actionlog", numRecord);
            }
        }

        // Azzero il vettore
        recordset.clear();

        // Return buffer
        return buffer;
    }
}
