/*
 * Runs the tracking path from start to end. Location and the GPS provider are switched on in
 * Robolectric's LocationManager, then the Driver activates the app against its local servers with
 * extra tracking settings appended. A sync from the drawer starts the service. The test checks the
 * start intent and the running service, feeds one GPS fix, and polls the user's folder on the
 * server until the fix's latitude appears. The Driver field is shared with the teardown, which
 * closes it after each test.
 */
package com.belsaro.mdc.android.advancedfeatures.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The GPS tracker: with the server's settings loctype = 2, the sync starts LocationService (as
 * AppLocation starts it, and the phone, the Driver, runs it); the positions Robolectric's
 * LocationManager gives go up to serverurl?gpstracker, and the sync stand-in keeps them in
 * gpstracker/USER/.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationServiceTest {

    private Driver d;

    /**
     * Runs even when the test fails; the null check covers a failure that happens before the
     * Driver was built.
     */
    @After
    public void close() {
        if (d != null) d.close(); // destroys the service too
    }

    @Test
    public void positionsReachTheServer() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both switches are set before the Driver starts, so the GPS provider is usable by the
        // time the sync starts the service.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the app asks for fine location only; on the phone that grant takes the coarse one along
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        d = new Driver();
        String url = d.startServers();
        Path data = d.server().getDataDir();
        // APPEND keeps what the server already wrote to settings.txt, and the leading newline
        // keeps the first new key off the end of the last existing line.
        Files.writeString(data.resolve("settings.txt"),
                "\nloctype = 2\nlocints = 1\nlocsyncintervalsec = 1\nlocmode = 101\n", StandardOpenOption.APPEND);
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize");

        // Of the started services whose component is LocationService, reduce keeps the last one,
        // so a later start wins over an earlier one. If there is none the result is null, and the
        // assertion below fails with the Driver's report.
        Intent start = d.startedServices().stream()
                .filter(i -> LocationService.class.getName().equals(i.getComponent().getClassName())).reduce((a, b) -> b).orElse(null);
        assertNotNull("LocationService not started\n" + d.report(), start);
        assertEquals("START", start.getAction());
        LocationService service = d.runningService(LocationService.class);
        assertNotNull("LocationService not run by the phone\n" + d.report(), service);
        assertNotNull("foreground notification", shadowOf(service).getLastForegroundNotification());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        Path dir = data.resolve("gpstracker/demo");
        String sent = "";
        // Polls up to 40 times. Each round sleeps 500 ms of real time for the service's own
        // threads and lets 100 ms of simulated time pass for the paused looper, so the upload gets
        // at least 20 s of wall time before the assertion fails.
        for (int i = 0; i < 40 && !sent.contains("45.4642"); i++) {
            Thread.sleep(500);
            d.waitMs(100);
            sent = read(dir);
        }
        assertTrue("no position at the server: " + sent, sent.contains("45.4642") && sent.contains("9.19"));
    }

    /**
     * Concatenates every file in the folder in name order. A folder that does not exist yet reads
     * as the empty string, so the poll loop simply tries again.
     */
    private static String read(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) return "";
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> files = s.sorted().toList();
            StringBuilder b = new StringBuilder();
            for (Path f : files) b.append(Files.readString(f));
            return b.toString();
        }
    }
}
