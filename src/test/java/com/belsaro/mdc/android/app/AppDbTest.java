/*
 * Opens AppDb, then reads its database file read-only and, for every public DAOTableDesc field,
 * selects that descriptor's columns with LIMIT 0, so a missing table or column makes the query
 * throw while no rows are read.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertNotNull;

import android.database.sqlite.SQLiteDatabase;

import com.belsaro.android.lib.db.DAOTableDesc;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDbTest {

    /**
     * Closes the singleton's database after the test.
     */
    @After
    public void closeDb() {
        AppDb.getInstance().close();
    }

    /** The file AppDb opens holds every table its descriptors name, with all their columns. */
    @Test
    public void openedDatabaseHasEveryDescribedTableAndColumn() throws Exception {
        AppDb db = AppDb.getInstance();
        assertNotNull("AppDb did not open", db);
        String path = App.getInstance().getDatabasePath(db.getDatabaseName()).getPath();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            int tables = 0;
            // getFields returns public fields only, and f.get(null) requires them to be static.
            for (Field f : AppDb.class.getFields()) {
                if (f.getType() != DAOTableDesc.class) continue;
                DAOTableDesc t = (DAOTableDesc) f.get(null);
                // throws "no such table/column" when the schema lacks what the DAOs use
                file.rawQuery("SELECT " + t.getColumns() + " FROM " + t.getName() + " LIMIT 0", null).close();
                tables++;
            }
            // This count must change whenever a table descriptor field is added to or removed from
            // AppDb.
            org.junit.Assert.assertEquals(30, tables);
        } finally {
            file.close();
        }
    }
}
