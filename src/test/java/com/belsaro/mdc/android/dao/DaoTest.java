/*
 * Checks two DAOs reached through the shared AppDb singleton. The answers DAO is tested for
 * insert, keyed read-back and the modified flag that decides what the sync receives. The
 * translation DAO is tested for insert and lookup by its full key. The database is closed after
 * every test.
 */
package com.belsaro.mdc.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.Translation;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @After
    public void closeDb() {
        // AppDb is one instance shared by both tests, so it is closed here after each one.
        AppDb.getInstance().close();
    }

    /** An answer is stored and read back; only rows written as modified are handed to the sync. */
    @Test
    public void answerIsReadBackWithItsModifiedFlag() throws Exception {
        AExtDAOAnswers dao = AppDb.getInstance().getDAOFactory().getDAOAnswers();
        // The third constructor argument is the idd that getIdd returns and getRecord takes first;
        // "12|" and "20240102" come back through getVal and getDttime.
        Answer sent = new Answer(3, 5, 7, "12|", "20240102");
        // Passing true marks this row modified, while the idd 8 row below is written with false
        // and must stay out of getModifiedRecord.
        dao.insertRecord(sent, true);
        dao.insertRecord(new Answer(3, 5, 8, "x", "20240102"), false);

        // The key runs in the reverse order of the constructor's first three values: 7, 5, 3.
        Answer back = dao.getRecord(7, 5, 3);
        assertEquals("12|", back.getVal());
        assertEquals("20240102", back.getDttime());
        Vector<Answer> modified = dao.getModifiedRecord();
        // Exactly one row, because only the idd 7 answer was written as modified.
        assertEquals(1, modified.size());
        assertEquals(7, modified.get(0).getIdd());

        // Rewriting the same answer with false clears its flag, so the modified list becomes
        // empty.
        dao.updateRecord(sent, false);
        assertEquals(0, dao.getModifiedRecord().size());
    }

    /** insertRecord binds idk and tipo to their own columns, so the row is found by its key. */
    @Test
    public void insertedTranslationIsFoundByIdkAndTipo() throws Exception {
        AExtDAOTranslation dao = AppDb.getInstance().getDAOFactory().getDAOTranslation();
        dao.insertRecord(new Translation("", "", "", "", "", "EN", "Customers", 0, 0, "clienti", 6), false);

        // The key is the constructor's values without the translation text: language, the two
        // zeros, the key and tipo 6.
        Translation back = dao.getRecord("EN", 0, 0, "clienti", 6);
        assertNotNull(back);
        assertEquals("Customers", back.getTranslation());
        assertEquals(6, back.getTipo());
    }
}
