/*
 * Host side (Robolectric), test source root stubs/host: the start. Runs the app under Robolectric
 * through a step file (system property "steps"). Not named like a test, so the normal test run
 * leaves it out; README "Start" gives the command.
 */
package com.belsaro.mdc.host;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code mvn -q test -Dtest=AppDriver -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=stubs/host/example.steps}
 * <p>
 * Starts the sync server stand-in (its URL is {@code $SERVER} in the steps), then does the steps of
 * the file {@code -Dsteps=...} (see {@link Steps}) with a {@link Driver}, printing after each step the
 * foreground activity, dialogs, toasts and the shown texts with their id names. The SDK comes from
 * robolectric.properties; the Application and launcher from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppDriver {

    @Test
    public void runSteps() throws Exception {
        String steps = System.getProperty("steps");
        if (steps == null || steps.isBlank()) {
            fail("give the step file: -Dsteps=<file> (e.g. stubs/host/example.steps)");
        }
        Path file = Path.of(steps);
        if (!Files.isRegularFile(file)) fail("no step file " + file.toAbsolutePath());
        try (Driver d = new Driver(System.out)) {
            String url = d.startServers();
            Map<String, String> vars = new LinkedHashMap<>();
            vars.put("SERVER", url);
            List<Steps.Step> parsed = Steps.read(file, vars);
            System.out.println("steps:       " + file.toAbsolutePath() + " (" + parsed.size() + ")");
            Steps.run(d, parsed, System.out);
        }
    }
}
