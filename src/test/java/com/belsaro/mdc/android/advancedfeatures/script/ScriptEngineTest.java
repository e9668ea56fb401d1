/*
 * Drives AppDataCollectionScript directly through its singleton. Each test builds a ScriptSession
 * with scripts for question 10 or 20, opens the Driver, queues calls with actionQuestion and
 * settles the paused looper before reading results. Callbacks from record() append one line per
 * outcome to a shared list, so the list's order shows the order in which calls finished. The
 * script log read by log() shows the order in which script lines ran.
 */
package com.belsaro.mdc.android.advancedfeatures.script;

import static com.belsaro.mdc.android.advancedfeatures.script.ScriptSession.question;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The script engine's rules (AppDataCollectionScript over JSEvaluator and its WebView): one call at
 * a time, each result to its own caller; a console error fails the call that is running; a script
 * error reaches the engine's error path and the script log.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScriptEngineTest {

    @Test
    public void oneCallAtATime() throws Exception {
        // Script 1 blocks on a message dialog between its two log lines, while script 2 only logs
        // and returns, so any overlap between the two would show in the log.
        ScriptSession s = new ScriptSession()
                .script(10, 101, 1, "JSMLog.println('first starts');\n"
                        + "JSMUi.showMessage('First', 'Wait for me', 'OK');\n"
                        + "JSMLog.println('first ends');\nreturn 7;")
                .script(10, 101, 2, "JSMLog.println('second runs');\nreturn 9;");
        try (Driver d = s.open()) {
            List<String> results = new ArrayList<>();
            AppDataCollectionScript engine = AppDataCollectionScript.getInstance();
            engine.actionQuestion(10, 1, record(results, "first"));
            engine.actionQuestion(10, 2, record(results, "second"));
            // After settling, the first call is parked on its dialog and the second has not
            // started: there are no results yet and only the first log line.
            d.settle();
            assertNotNull("the first call waits for the user", d.lastDialog());
            assertEquals(List.of(), results);
            assertTrue(log().contains("first starts") && !log().contains("second runs"));

            // Dismissing the dialog lets script 1 finish with 7, and only then does script 2 run
            // and return 9, in that order.
            d.click("md_buttonDefaultPositive");
            assertEquals(List.of("first 7", "second 9"), results);
            assertTrue(log(), log().indexOf("first ends") < log().indexOf("second runs"));
        }
    }

    @Test
    public void consoleErrorFailsTheCurrentCall() throws Exception {
        // Scripts 1 and 3 each write a console error and script 3 also throws. Four calls are
        // queued so the test sees whether an error in one call stops the ones after it.
        ScriptSession s = new ScriptSession()
                .script(10, 101, 1, "console.error('bad visitor');\nreturn 5;")
                .script(10, 101, 2, "return 6;")
                .script(10, 101, 3, "console.error('bad visitor');\nthrow new Error('boom');")
                .script(10, 101, 4, "return 8;");
        try (Driver d = s.open()) {
            List<String> results = new ArrayList<>();
            AppDataCollectionScript engine = AppDataCollectionScript.getInstance();
            engine.actionQuestion(10, 1, record(results, "first"));
            engine.actionQuestion(10, 2, record(results, "second"));
            engine.actionQuestion(10, 3, record(results, "third"));
            engine.actionQuestion(10, 4, record(results, "fourth"));
            d.settle();
            // Every call gets exactly one callback. The first one is reported as an error carrying
            // the console message, even though its script goes on to return 5.
            assertEquals(results.toString(), 4, results.size());
            assertTrue(results.toString(), results.get(0).startsWith("first error bad visitor"));
            assertEquals("second 6", results.get(1));
            assertEquals("fourth 8", results.get(3));
            assertTrue(log(), log().contains("CONSOLE ERROR: bad visitor"));
        }
    }

    @Test
    public void scriptErrorReachesTheErrorPathAndTheLog() throws Exception {
        // The enter script of question 20 calls an undefined function, so moving there with Next
        // makes it fail.
        ScriptSession s = new ScriptSession().enter(20, "noSuchFunction();");
        try (Driver d = s.open()) {
            d.menu("Next");
            assertNotNull("the app's script error dialog", d.lastDialog());
            String shown = Driver.dialogContent(d.lastDialog());
            assertTrue(shown, shown.contains("noSuchFunction"));
            assertTrue(log(), log().contains("CONSOLE ERROR: Uncaught ReferenceError"));
            d.click("md_buttonDefaultPositive");
            // After the error dialog is closed, the questionnaire stays on the first question.
            assertEquals("the question after the failing enter script is not shown", "First", question(d));
        }
    }

    /** The script log of the questionnaire's debug form (|DBG|). */
    static String log() {
        return AppDataCollectionScript.getInstance().getJslLogMessage();
    }

    // Returns a callback that writes "name value" on return and "name error message" on error; the
    // finished flag is not recorded. Example: record(results, "first") returning 7 adds "first 7".
    static JSReturnCallBack record(List<String> results, String name) {
        return new JSReturnCallBack() {
            @Override
            public void onReturn(int value, boolean finished) {
                results.add(name + " " + value);
            }

            @Override
            public void onError(String message) {
                results.add(name + " error " + message);
            }
        };
    }
}
