package com.belsaro.mdc.android.gui;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.belsaro.mdc.host.Views;

import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app from its launcher under Robolectric with the host {@link Driver}, as AppDriver does.
 * Each test class holds one test: an app start is a new process (surefire forks a JVM per class).
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /** Raw text of the first shown view with this id name ("(toolbar)" for the toolbar title), or null. */
    static String text(Driver d, String id) {
        for (Views.Shown s : d.shownTexts()) {
            if (s.id.equals(id)) return s.rawText;
        }
        return null;
    }

    /** Raw texts of all shown views with this id name, in order. */
    static List<String> all(Driver d, String id) {
        List<String> out = new ArrayList<>();
        for (Views.Shown s : d.shownTexts()) {
            if (s.id.equals(id)) out.add(s.rawText);
        }
        return out;
    }

    /** A file of the sync server stand-in's data folder. */
    static Path serverFile(Driver d, String name) {
        return d.server().getDataDir().resolve(name);
    }

    /** Appends a line to a file of the server's data folder (e.g. an app setting to settings.txt). */
    static void appendServer(Driver d, String name, String line) throws IOException {
        Files.writeString(serverFile(d, name), "\n" + line + "\n", StandardOpenOption.APPEND);
    }
}
