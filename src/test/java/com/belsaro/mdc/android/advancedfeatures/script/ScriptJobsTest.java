/*
 * Runs the Script demo questionnaire as synced from the server and checks each of its scripts by
 * what it visibly does. That covers the first question's enter script, its exit script that either
 * blocks or skips, an action that counts visitors, the questionnaire's exit script and the log
 * line from its enter script. Each test opens a fresh session. action() is shared with the other
 * script tests for tapping a question's action.
 */
package com.belsaro.mdc.android.advancedfeatures.script;

import static com.belsaro.mdc.android.advancedfeatures.script.ScriptSession.question;
import static com.belsaro.mdc.android.advancedfeatures.script.ScriptSession.text;
import static com.belsaro.mdc.android.advancedfeatures.script.ScriptSession.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The scripts of the example questionnaire "Script demo" (stubs/server-data/sync, tables/scripts.txt)
 * as the sync stand-in serves them: what they change on screen and in what is saved.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScriptJobsTest {

    @Test
    public void questionEnterScriptSetsValueTitleAndFlag() throws Exception {
        try (Driver d = new ScriptSession().open("Script demo")) {
            assertEquals(d.report(), "Visitor name", question(d));
            assertEquals("Ann", text(d, "txtInput"));
            assertEquals("Hello visitor (demo scripts 1.0)", title(d));
            assertTrue("flag 121 shows the barcode button", ScriptSession.shown(d, "btnTakeBarcode"));
        }
    }

    @Test
    public void questionExitScriptKeepsTheUserThere() throws Exception {
        try (Driver d = new ScriptSession().open("Script demo")) {
            // An empty name makes the exit script keep the user on the question and explain why in
            // a toast.
            d.type("txtInput", "").menu("Next");
            assertEquals("A name, please", d.lastToast());
            assertEquals(d.report(), "Visitor name", question(d));
        }
    }

    @Test
    public void questionExitScriptSkipsAQuestion() throws Exception {
        try (Driver d = new ScriptSession().open("Script demo")) {
            // With the prefilled name Ann, Next jumps to Visitors. Going back and entering Bob
            // leads to Company instead, so the skip depends on the name entered.
            d.menu("Next");
            assertEquals(d.report(), "Visitors", question(d));
            d.back();
            assertEquals(d.report(), "Visitor name", question(d));
            d.type("txtInput", "Bob").menu("Next");
            assertEquals(d.report(), "Company", question(d));
        }
    }

    @Test
    public void actionScriptSetsTheValueThatIsSaved() throws Exception {
        try (Driver d = new ScriptSession().open("Script demo")) {
            d.menu("Next");
            action(d, "Add one");
            action(d, "Add one");
            assertEquals("Visitors: 2", d.lastToast());
            assertEquals(d.report(), "2", text(d, "txtInput"));
            d.menu("Save");
            assertEquals("the questionnaire's exit script", "Script demo closed", d.lastToast());
            d.click("OK").drawer("Synchronize");
            String up = ScriptSession.uploads(d);
            // The uploads come as one text; (?s) lets .* cross line breaks, so each pattern finds
            // a single upload line anywhere in it. Lines starting with V=4 are expected to carry
            // 10 with Ann and 30 with 2 in the fields shown, and no such line may have 20 there.
            assertTrue(up, up.matches("(?s).*\nV=4\\|\\?\\|\\d+\\|\\?\\|10\\|\\?\\|Ann\\|.*"));
            assertFalse("the skipped question has no answer", up.matches("(?s).*\nV=4\\|\\?\\|\\d+\\|\\?\\|20\\|.*"));
            assertTrue(up, up.matches("(?s).*\nV=4\\|\\?\\|\\d+\\|\\?\\|30\\|\\?\\|2\\|.*"));
        }
    }

    @Test
    public void questionnaireEnterScriptLogsToTheDebugForm() throws Exception {
        try (Driver d = new ScriptSession().open("Script demo")) {
            d.menu("Debug");
            assertEquals("FrmJsDebug", d.foreground().getClass().getSimpleName());
            String log = text(d, "txtLog");
            assertTrue(d.report(), log != null && log.contains("Script demo entered by demo"));
        }
    }

    /** Opens the question's action menu and taps the action, as a user does. */
    static void action(Driver d, String label) {
        // The floating menu opens without animation, and settle lays out its items so the label
        // can be clicked.
        FloatingActionMenu menu = d.foreground().findViewById(R.id.fab_qactions);
        menu.open(false);
        d.settle().click(label);
    }
}
