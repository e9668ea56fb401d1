package com.belsaro.mdc.android.advancedfeatures.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A code from each barcode source reaches the text answer of the current question (the first one
 * of "Site visit", "Site name", given the source's option by the server's questions table).
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BarcodeSourcesTest {

    private Driver d;

    @After
    public void close() {
        if (d != null) d.close();
    }

    /** A third-party app writes a line to the loopback port of internalbarcodetype "IP:port". */
    @Test
    public void ipScannerFillsTheAnswer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        open("|P|BSC|", "internalbarcodetype = IP:" + port);
        Socket s = null;
        for (int i = 0; i < 40 && s == null; i++) {
            try { s = new Socket("127.0.0.1", port); } catch (java.io.IOException e) { d.waitMs(250); }
        }
        assertTrue("the app listens on " + port + "\n" + d.report(), s != null);
        try (Socket c = s; OutputStream out = c.getOutputStream()) {
            out.write("IP-4711\nignored\n".getBytes(StandardCharsets.US_ASCII));
        }
        for (int i = 0; i < 20 && answer().isEmpty(); i++) d.waitMs(250);
        assertEquals("IP-4711", answer());
    }

    /** After a sync and login with the given options of "Site name" and settings, its panel is in front. */
    private void open(String condizione, String settings) throws Exception {
        d = new Driver();
        String url = d.startServers();
        Path data = d.server().getDataDir();
        Files.writeString(data.resolve("settings.txt"), "\n" + settings + "\n", StandardOpenOption.APPEND);
        Path questions = data.resolve("tables/questions.txt");
        Files.writeString(questions, Files.readString(questions).replace(
                "descrizione = Site name\nrequired = 1\nidri = 0\nvaldef =\ncondizione = |P|\n",
                "descrizione = Site name\nrequired = 1\nidri = 0\nvaldef =\ncondizione = " + condizione + "\n"));
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize");
        // the synced settings take effect as the main form resumes: turned, it asks for the login
        d.rotate().type("txtUser", "demo").type("txtPwd", "demo123").click("custom_signin_button");
    }

    private String answer() {
        return ((TextView) d.foreground().findViewById(R.id.txtInput)).getText().toString();
    }
}
