package com.belsaro.mdc.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** Filling a questionnaire served by the sync stand-in: one short test a job, through the host driver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CollectJobsTest {

    @Test
    public void openAnswerSaveThenSyncSendsTheAnswers() throws Exception {
        try (Driver d = Collect.open()) {
            assertEquals("Site name", Collect.question(d));
            Collect.fillSiteVisit(d).menu("Save");
            assertEquals("Data collection completed.", Collect.dialog(d));
            assertEquals(9, Collect.answers(1).size());
            d.click("OK").drawer("Synchronize");
            List<String> up = Collect.uploads(d);
            String last = up.get(up.size() - 1);
            assertTrue(last, last.contains("TH=answers|?|9") && last.contains("|?|10|?|North yard|?|"));
            assertTrue(Collect.rows("SELECT * FROM answers").isEmpty());
        }
    }
}
