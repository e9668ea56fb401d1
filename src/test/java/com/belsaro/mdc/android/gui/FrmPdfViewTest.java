/*
 * Opens FrmPdfView on PDFs built in memory with iText and checks that its paging controls agree
 * with each other. One test writes a three-page file into the app's files folder and opens it,
 * then replays the activity callbacks of leaving and returning before paging. The other serves a
 * two-page file from a loopback HTTP server and opens its URL. Both tests pass the path through
 * open and check the result with assertPaging, which in turn calls assertPage for each page.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.belsaro.mupdf.MuPDFReaderView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** FrmPdfView on the MuPDF stand-in: a PDF opens on its first page and the menu pages through it. */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrmPdfViewTest {

    /**
     * The local copy of a saved record of questionnaire 1 (files/IDQ_DATE_TIMESTAMP.pdf), as the copies' calendar opens it;
     * the user leaves it (home key) and comes back to it, and it still pages.
     */
    @Test
    public void opensAndPagesLocalCopy() throws Exception {
        try (Driver d = new Driver()) {
            d.behindActivation(d.startServers(), "demo", "demo123", "NORTH").click("Skip");
            // The name is given as a literal, in the shape the calendar of saved copies looks up.
            File copy = new File(d.foreground().getFilesDir(), "1_20240105_1704448800000.pdf");
            Files.write(copy.toPath(), pdf(3));
            // The path is cut at its last dot and ".pdf" is added back, so the opened path equals
            // the copy's path; for example ".../files/a.pdf" becomes ".../files/a", then
            // ".../files/a.pdf" again.
            String key = copy.getAbsolutePath().substring(0, copy.getAbsolutePath().lastIndexOf('.'));
            open(d, key + ".pdf");
            Activity a = d.foreground();
            // Pause, stop, restart, start and resume are called in the order Android uses when the
            // user goes home and comes back; the later paging check then shows the viewer still
            // works after a restart.
            Instrumentation in = InstrumentationRegistry.getInstrumentation();
            in.callActivityOnPause(a);
            in.callActivityOnStop(a);
            in.callActivityOnRestart(a);
            in.callActivityOnStart(a);
            in.callActivityOnResume(a);
            d.settle();
            assertPaging(d, 3);
        }
    }

    /** A PDF on the server, as a record's attachment link opens it: downloaded, then shown. */
    @Test
    public void downloadsAndPagesServerPdf() throws Exception {
        byte[] doc = pdf(2);
        // Binding to port 0 on the loopback address lets the system choose a free port, and a
        // backlog of 0 leaves the queue length to the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/docs/manual.pdf", x -> {
            // The length sent is the exact byte count, so the response carries a Content-Length
            // header rather than chunked encoding.
            x.sendResponseHeaders(200, doc.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(doc);
            }
        });
        http.start();
        try (Driver d = new Driver()) {
            d.behindActivation(d.startServers(), "demo", "demo123", "NORTH").click("Skip");
            open(d, "http://127.0.0.1:" + http.getAddress().getPort() + "/docs/manual.pdf");
            assertPaging(d, 2);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave its port and
            // thread running; the delay of 0 stops it without waiting.
            http.stop(0);
        }
    }

    /**
     * Local paths and http URLs go under the same extra key; the current foreground form must be a
     * FrmModel for the cast to succeed.
     */
    private static void open(Driver d, String pdffilepath) {
        Bundle b = new Bundle();
        b.putSerializable(FrmPdfView.KEY_EXTRA_LOCAL_FILE_PATH, pdffilepath);
        ((FrmModel) d.foreground()).showForm(FrmPdfView.class, 0, b, true, false);
        d.settle();
    }

    /** First page shown, Next page by page to the last one (Next then disabled), Previous back one. */
    private static void assertPaging(Driver d, int pages) {
        // For 3 pages the check is page 1, then Next to page 2 and page 3, then Previous back to
        // page 2.
        Activity a = d.foreground();
        assertTrue(d.report(), a instanceof FrmPdfView);
        assertPage(a, 1, pages);
        for (int p = 2; p <= pages; p++) {
            d.menu("Next");
            assertPage(a, p, pages);
        }
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(3).isEnabled());
        d.menu("Previous");
        assertPage(a, pages - 1, pages);
        assertTrue(menu.findItem(3).isEnabled());
    }

    /**
     * The label counts from 1, while the seek bar progress and the reader view's index count from
     * 0; page 2 of 3 means "2/3", progress 1 and index 1.
     */
    private static void assertPage(Activity a, int page, int pages) {
        assertEquals(page + "/" + pages, ((TextView) a.findViewById(R.id.txtPage)).getText().toString());
        assertEquals(page - 1, ((SeekBar) a.findViewById(R.id.sbPages)).getProgress());
        MuPDFReaderView view = (MuPDFReaderView) ((ViewGroup) a.findViewById(R.id.pdfContentLLayout)).getChildAt(0);
        assertEquals(page - 1, view.getDisplayedViewIndex());
        // Exactly one page view is expected to be attached at a time.
        assertEquals(1, view.getChildCount());
        // the page drawn, or where PdfRenderer has no native part (the JVM) the placeholder naming it
        if (view.getChildAt(0) instanceof TextView) {
            // The placeholder text has spaces around the slash, unlike the page label.
            assertEquals("Page " + page + " / " + pages, ((TextView) view.getChildAt(0)).getText().toString());
        }
    }

    /**
     * Builds a PDF in memory with one paragraph per page; a new page is started before every
     * paragraph except the first, so n paragraphs give n pages.
     */
    private static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 1; i <= pages; i++) {
            if (i > 1) doc.newPage();
            doc.add(new Paragraph("Site visit report, page " + i));
        }
        // Closing the document finishes the PDF in the stream, so the bytes are taken only after
        // close.
        doc.close();
        return out.toByteArray();
    }
}
