package com.belsaro.mdc.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsaro.mdc.host.Driver;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The app against the sync server stand-in on loopback, for tests. {@link Driver} starts the
 * server on a fresh temporary copy of the example data and sets the JVM proxy (so the licence host
 * reaches the refusing activation stand-in); the app is started from its launcher.
 */
final class Loopback {

    private static final long TIMEOUT_MS = 30000;

    private Loopback() {
    }

    /**
     * A Driver with the servers started. The app's singletons outlive a Robolectric test: the
     * previous test closed its database ({@link #close}), so the parameter cache is read anew.
     */
    static Driver servers() throws IOException {
        AppParams.getInstance().reload();
        Driver d = new Driver(System.out);
        d.startServers();
        return d;
    }

    /** Closes the app's activities, stops the server, and shuts the app down as it does itself. */
    static void close(Driver d) {
        if (d != null) d.close();
        App.getInstance().shutDown();
    }

    /** Runs the main looper until done (the app's threads report through it), real-time bounded. */
    static void await(BooleanSupplier done, String what) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " within " + TIMEOUT_MS + " ms");
            main.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
        main.idle();
    }
}
