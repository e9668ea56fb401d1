/*
 * Each test builds a ScriptSession whose first question is an HTML panel, opens it through a
 * Driver, and checks the log lines its scripts print (via assertLogged), the shown question, or
 * the Debug form. panel() supplies the question and its questionsext record, and tests chain
 * further records and scripts onto the returned session before open(). shownPages walks the
 * foreground activity's view tree for WebViews and reads each page's code element through
 * evaluateJavascript, settling the driver before it joins the results.
 */
package com.belsaro.mdc.android.advancedfeatures.script;

import static com.belsaro.mdc.android.advancedfeatures.script.ScriptModulesTest.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
 * The HTML panels (question types 19 and 190, on a WebView of their own with ejs.min.js and
 * panelhtml.css from the assets): their templates rendered, their scripts run with the modules,
 * and the Debug form.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScriptPanelsTest {

    /** A panel question (first in the questionnaire) with this template and document-ready script. */
    static ScriptSession panel(int tipo, String extra, String template, String onReady) {
        // The qorder of 5 sorts before the session's built-in questions (10 and 20), so the panel
        // is shown first; the questionsext record shares idd 30 with the question, and extra adds
        // further field lines (empty for type 19).
        return new ScriptSession()
                .question("idd = 30\nqorder = 5\ntipo = " + tipo + "\ndescrizione = Panel\n" + extra)
                .records("questionsext", "idq = 9\nidd = 30\ntype = 0\ndata01 = " + template + "\ndata05 = " + onReady);
    }

    @Test
    public void inputPanelRendersItsTemplateAndRunsItsScripts() throws Exception {
        // The EJS expression builds "Ann" from three letters, so "Hello Ann" in the log proves the
        // template was evaluated rather than copied as text.
        ScriptSession s = panel(19, "", "<p id=\"who\">Hello <%= ['A', 'n', 'n'].join('') %></p>",
                "JSMLog.println('panel ' + document.getElementById('who').textContent);")
                .records("questionsactions", "idq = 9\nidd = 30\nida = 1\naction = SCRIPT\ndescrizione = Poke")
                .script(30, 101, 1, "JSMUtil.fireHtmlPanelEvent('poked');")
                .script(30, 203, 0, "JSMLog.println('panel event ' + param);\nJSMDc.setCurrentFormValue(JSON.stringify({value: param, dttime: ''}));");
        // Try-with-resources closes the Driver even when an assertion fails.
        try (Driver d = s.open()) {
            assertEquals(d.report(), "Panel", ScriptSession.question(d));
            assertLogged("panel Hello Ann");
            // The Poke action has ida 1, matching idref 1 of the type-101 script that fires the
            // panel event; the next assertion expects the type-203 script of question 30 to log it
            // with param "poked".
            ScriptJobsTest.action(d, "Poke");
            assertLogged("panel event poked");
        }
    }

    @Test
    public void lookupPanelRendersARowPerRecord() throws Exception {
        // condizionep1 names the lookup table; the expected log has one .row text per PRODUCTS
        // record, key then val01, and it must match exactly, order included.
        ScriptSession s = panel(190, "condizionep1 = PRODUCTS", "<span class=\"row\"><%= tg.key %> <%= tg.val01 %></span>",
                "JSMLog.println('rows ' + Array.prototype.map.call(document.querySelectorAll('.row'),"
                        + " function (e) { return e.textContent; }).join(', '));");
        try (Driver d = s.open()) {
            assertLogged("rows P04 Aluminium ladder 3 m, P01 Cordless drill, P05 Measuring tape 5 m, P02 Safety helmet,"
                    + " P03 Work gloves (pair)");
        }
    }

    @Test
    public void debugFormShowsTheLogAndTheScripts() throws Exception {
        ScriptSession s = panel(19, "", "<p>Hi</p>", "JSMLog.println('from the panel');");
        try (Driver d = s.open()) {
            // The Debug menu item must bring FrmJsDebug to the front; its txtLog then has to
            // contain the panel's own log line.
            d.menu("Debug");
            assertEquals("FrmJsDebug", d.foreground().getClass().getSimpleName());
            assertEquals(d.report(), true, ScriptSession.text(d, "txtLog").contains("from the panel"));
            // The Script page must show the questionnaire's script code, and the HTML page the
            // generated panel page.
            d.click("Script");
            assertTrue(d.report(), shownPages(d).contains("function demoGreeting(name)"));
            d.click("HTML");
            assertTrue(d.report(), shownPages(d).contains("<noscript id=\"MDC_noscript_content\">"));
        }
    }

    /** The texts shown by the WebViews of the activity in front (the Debug form's code pages), joined. */
    static String shownPages(Driver d) {
        List<WebView> views = new ArrayList<>();
        collect(d.foreground().getWindow().getDecorView(), views);
        StringBuilder got = new StringBuilder();
        // Results come back through callbacks, appended to got in the order they run.
        for (WebView w : views) w.evaluateJavascript("document.getElementById('code').value", got::append);
        // Settling lets the queued callbacks deliver before got is read.
        d.settle();
        // evaluateJavascript hands each value back JSON-encoded, so escaped newlines and quotes
        // are turned back into real ones before the contains checks.
        return got.toString().replace("\\n", "\n").replace("\\\"", "\"");
    }

    // Depth-first search; WebView is itself a ViewGroup, so its children are searched too.
    private static void collect(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
