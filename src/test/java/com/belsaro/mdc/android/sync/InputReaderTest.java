package com.belsaro.mdc.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.TabGen;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputReaderTest {

    private final boolean[] alarm = {false};

    @After
    public void closeDb() {
        AppDb.getInstance().close();
    }

    private void load(String payload) throws Exception {
        InputReader reader = new InputReader(App.getInstance());
        reader.setInputReaderListener(new InputReaderListener() {
            public void onStartProcessInputData() { }
            public void onProcessInputRecord(String table, int i) { }
            public void onDeleteAllCommand() { }
            public void onEndProcessInputData(boolean playAlarm, boolean update, String url,
                    Vector<String> tables, IncludedLibFile[] libs) {
                alarm[0] = playAlarm;
            }
        });
        reader.loadData(payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Field lists and values split on the whole "|?|" (a lone "|" stays in the value), an empty
     * value keeps its place, and a field the server did not send (index 0) reads as "".
     */
    @Test
    public void rowSplitsOnWholeSeparatorKeepingEmptyValues() throws Exception {
        load("T=tabgen\nTF=tabname|?|reckey|?|val01|?|val02\nRO=1\nV=T1|?|A|B|?||?|x\n");

        TabGen row = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord("T1", "A|B");
        assertEquals("", row.getVal(1));
        assertEquals("x", row.getVal(2));
        assertEquals("", row.getVal(3));
    }

    /** Table definitions read back as TabGenDefs: rows appended to a flag2 table raise the alarm. */
    @Test
    public void rowsOfAnAlarmTableRaiseTheAlarm() throws Exception {
        load("T=tabgendef\nTF=tabname|?|tabdesc|?|flag2\nRO=1\nV=T1|?|Orders|?|1\n"
                + "RO=1\nV=T2|?|Items|?|0\n");
        load("T=tabgen\nTF=tabname|?|reckey\nRO=1\nV=T2|?|k\n");
        assertFalse(alarm[0]);
        load("T=tabgen\nTF=tabname|?|reckey\nRO=1\nV=T1|?|k\n");
        assertTrue(alarm[0]);
    }
}
