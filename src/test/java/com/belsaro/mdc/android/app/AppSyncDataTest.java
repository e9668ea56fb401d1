package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.dao.ADAOFactory;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;
import com.belsaro.mdc.host.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * The data sync the drawer's Synchronize starts (AppSync.asyncSyncData), on loopback: the stored
 * answers go up and are cleared locally; questionnaires and the paged lookup table come down.
 */
@RunWith(FreshAppRunner.class)
public class AppSyncDataTest {

    private Driver d;
    /**
     * Written on the sync's callback thread and polled by the test thread, hence volatile.
     */
    private volatile boolean ended;
    private boolean ok;
    private int sentIdgr;
    private boolean refresh;

    @Before
    public void startBehindActivation() throws Exception {
        d = Loopback.servers();
        d.behindActivation(d.serverUrl(), "demo", "demo123", "NORTH");
    }

    @After
    public void stop() {
        Loopback.close(d);
    }

    @Test
    public void uploadsAnswersAndDownloadsQuestionnairesAndPagedLookups() throws Exception {
        ADAOFactory db = AppDb.getInstance().getDAOFactory();
        // These five values reappear in the upload, joined by |?|:
        // "V=1|?|7001|?|1|?|Sunny|?|20250102103000".
        db.getDAOAnswers().insertRecord(new Answer(1, 7001, 1, "Sunny", "20250102103000"), true);
        db.getDAOAnswersGroups().insertRecord(new AnswerGroup(1, 7001, "20250102102500", "20250102103000"), true);

        assertTrue(AppSync.getInstance().asyncSyncData(d.foreground(), new SyncProcessSyncDataListener() {
            @Override public void onSyncProcessShowMessage(String message) { }
            @Override public void onSyncProcessStartSync() { }
            @Override
            public void onSyncProcessEndSyncData(boolean success, boolean deleteAll, boolean reloadGui,
                                                 int idgrCount, int files, boolean refreshActivity) {
                ok = success;
                sentIdgr = idgrCount;
                refresh = refreshActivity;
                // Set last, so the three fields written before it are visible once the test thread
                // reads ended as true.
                ended = true;
            }
        }));
        // Also waiting for isSyncDataRunning to turn false keeps the table checks below from
        // racing the rest of the sync.
        Loopback.await(() -> ended && !AppSync.getInstance().isSyncDataRunning(), "end of data sync");
        assertTrue("sync reported failure", ok);
        // One answer group was inserted, so one idgr is reported as sent.
        assertEquals(1, sentIdgr);
        assertTrue(refresh);

        // the upload, in the stand-in's folder
        Path uploads = d.server().getDataDir().resolve("uploads").resolve("demo");
        List<Path> files;
        try (Stream<Path> s = Files.list(uploads)) {
            files = s.toList();
        }
        assertEquals(1, files.size());
        String up = Files.readString(files.get(0), StandardCharsets.UTF_8);
        assertTrue(up, up.contains("T=answers\n"));
        assertTrue(up, up.contains("V=1|?|7001|?|1|?|Sunny|?|20250102103000\n"));
        // Only a prefix is matched, because the group line carries more fields after the end time.
        assertTrue(up, up.contains("V=1|?|7001|?|20250102102500|?|20250102103000|?|"));

        // local answers cleared after the server stored them
        assertEquals(0, db.getDAOAnswers().getRecordCount());
        assertEquals(0, db.getDAOAnswersGroups().getRecordCount());
        assertEquals(0, db.getDAOActionLog().getRecordCount());

        // downloaded: questionnaires with their questions, and the lookup rows of all three CMD_TABGEN pages
        assertEquals(5, db.getDAOQuestionnaires().getRecordCount());
        assertEquals("Site visit", db.getDAOQuestionnaires().getRecord(1).getDesc());
        assertEquals(35, db.getDAOQuestions().getRecordCount());
        assertTrue("last send of the questionnaire answered", db.getDAOQuestionnaires().getRecord(1).getmLastSyncTime().getTime() > 0);
        assertEquals(6, db.getDAOTabGen().getRecordCount("CUSTOMERS"));
        assertEquals(5, db.getDAOTabGen().getRecordCount("PRODUCTS"));
        assertEquals("Rossi Hardware", db.getDAOTabGen().getRecord("CUSTOMERS", "C001").getVal01());
        assertFalse(AppParams.getInstance().getStringValue("lastsyncdatedone").isEmpty());
        // the server's settings (configtable) are the app's parameters now
        assertEquals(AppLogin.LoginType.NORMAL, AppLogin.getInstance().getLoginType());
    }
}
