/*
 * Host side (Robolectric), test source root stubs/host: the driver that starts the app under
 * Robolectric and works it as a user and the phone would. It stands in for the phone (launcher,
 * activity manager, permission prompt, main loop, services, alarms, GPS); it creates nothing the
 * app itself creates.
 */
package com.belsaro.mdc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsaro.mdc.stubs.server.SyncServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Starts the app under Robolectric from its launcher activity and works it like a user: type, click,
 * menu, drawer, back, rotate, wait, shot. It also does the phone's part: it launches the activities the app
 * starts, hands back activity results, grants the runtime permissions the app asks for, runs the
 * services the app starts, fires the alarms it sets as time passes, gives it a position
 * ({@link #location}), runs the main looper and waits for the app's background threads. Before
 * the app it starts the sync server stand-in in-process and points the JVM's HTTP proxy at it (the
 * licence host {@code activationsmart.example} reaches the refusing activation stand-in that way).
 * <p>
 * Use it inside a Robolectric test ({@code @LooperMode(PAUSED)}, {@code @GraphicsMode(NATIVE)} for
 * {@link #shot}), e.g.
 * <pre>
 * try (Driver d = new Driver()) {
 *     d.behindActivation(d.startServers(), "demo", "demo123", "NORTH");
 *     d.click("Skip");
 *     d.drawer("Synchronize");
 *     System.out.println(d.report());
 * }
 * </pre>
 * Every action ends by settling: main looper idled (delayed tasks up to {@code host.settleMs} of
 * simulated time, default 1500), activities launched/finished/results handed back, permissions
 * granted, services started and stopped, alarms whose time has come fired, background threads of
 * the app waited for (at most {@code host.busyTimeoutMs} real time, default 30000; a thread still
 * working then is reported and not waited for again).
 * System properties: {@code syncdata} (sync server data folder; missing or empty: filled with a copy
 * of the example; default a new temporary copy), {@code host.logcat=true} (the app's log to stdout),
 * {@code host.launcher} (another activity to start from; default {@link #LAUNCHER}).
 */
@DoNotInstrument
public class Driver implements AutoCloseable {

    /** The launcher activity of the manifest. */
    public static final String LAUNCHER = "com.belsaro.mdc.android.gui.FrmStartSplash";

    /** The ANDROID_ID the phone gives the app (Robolectric gives none). */
    public static final String ANDROID_ID = "3f8e2a61c5d09b74";

    private static final long POLL_MS = 10;
    private static final long FRAME_MS = 16;
    private static final long NEW_THREAD_GRACE_MS = 100;

    /** PackageManager's (hidden) names of the permission controller's request and answer. */
    private static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private enum State { RESUMED, PAUSED, STOPPED, DESTROYED }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        Activity activity; // a new instance after a configuration change
        final Intent intent;
        final int requestCode;
        Activity starter;
        State state = State.RESUMED;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity starter) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    /** A service of the app the phone runs: created at its first start, until it is stopped. */
    private static final class RunningService {
        final ServiceController<? extends Service> controller;
        int lastStartId;

        RunningService(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private final PrintStream out;
    private final Application app;
    private final long settleMs;
    private final long busyTimeoutMs;

    private final List<Entry> stack = new ArrayList<>();
    private final Map<Activity, Object> handledPermissionRequests = new IdentityHashMap<>();
    private final Set<Thread> ignoredThreads = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Thread> baseThreads = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Thread, Long> firstSeen = new IdentityHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<Intent> startedServices = new ArrayList<>();
    private final Map<Class<?>, RunningService> services = new LinkedHashMap<>();
    private final List<String> toastTexts = new ArrayList<>();
    private int toastsSeen;
    private int toastsReported;
    private long lastFrameAt = -1;
    private boolean started;

    private final List<OutsideApp> outsideApps = new ArrayList<>();

    /** An app of the phone outside this one (camera, gallery, ...): answers an intent, or null when not its kind. */
    public interface OutsideApp {
        Instrumentation.ActivityResult answer(Intent intent);
    }

    /**
     * Puts an app outside this one on the phone: the intents the app starts that none of its own
     * activities takes are offered to it; its answer goes back as the activity result (without one:
     * CANCELED, as when the user backs out).
     */
    public Driver outsideApp(OutsideApp app) {
        outsideApps.add(app);
        return this;
    }

    private SyncServer server;
    private String oldProxyHost;
    private String oldProxyPort;

    public Driver() {
        this(System.out);
    }

    public Driver(PrintStream out) {
        this.out = out;
        this.app = RuntimeEnvironment.getApplication();
        this.settleMs = Long.getLong("host.settleMs", 1500L);
        this.busyTimeoutMs = Long.getLong("host.busyTimeoutMs", 30000L);
        if (Boolean.getBoolean("host.logcat")) ShadowLog.stream = out;
        baseThreads.addAll(Thread.getAllStackTraces().keySet());
        phone();
    }

    /**
     * What a phone has and Robolectric leaves out: an ANDROID_ID; and the public folders (Download
     * ...) inside the external storage (Robolectric keeps them apart, so a FileProvider's
     * external-path misses them).
     */
    private void phone() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    // ------------------------------------------------------------------ servers

    /**
     * Starts the sync server stand-in (once) on 127.0.0.1 and sets the JVM proxy to it; returns its
     * URL (the app's {@code serverurl}). {@code http.nonProxyHosts} keeps its default
     * ({@code localhost|127.*|[::1]}): the sync server's own 127.0.0.1 URL is reached directly, every
     * other host (the activation host) through the proxy, which is the same server: it routes by host.
     */
    public String startServers() throws IOException {
        if (server != null) return server.getUrl();
        String given = System.getProperty("syncdata");
        Path dir;
        if (given != null && !given.isBlank()) {
            dir = Path.of(given).toAbsolutePath();
            if (isMissingOrEmpty(dir)) copyExample(dir);
        } else {
            dir = Files.createTempDirectory("mdc-sync-");
            copyExample(dir);
        }
        server = new SyncServer().start(0, dir);
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        out.println("sync server: " + server.getUrl() + "   (data folder " + dir + ")");
        out.println("http proxy:  127.0.0.1:" + server.getPort()
                + "   (activationsmart.example -> activation stand-in, always refusing)");
        return server.getUrl();
    }

    private static boolean isMissingOrEmpty(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return true;
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isEmpty();
        }
    }

    private static void copyExample(Path dir) throws IOException {
        if (!Files.isDirectory(SyncServer.EXAMPLE)) {
            throw new IOException("no " + SyncServer.EXAMPLE + " in " + Path.of("").toAbsolutePath()
                    + ": run from the project folder, or give -Dsyncdata=<a data folder>");
        }
        SyncServer.copyExample(dir);
    }

    /** The sync server's URL (after {@link #startServers()}, which start does), or null. */
    public String serverUrl() {
        return server == null ? null : server.getUrl();
    }

    /** The running sync server stand-in, or null. */
    public SyncServer server() {
        return server;
    }

    // ------------------------------------------------------------------ steps

    /**
     * Starts the app from its launcher activity ({@link #LAUNCHER}, or system property
     * {@code host.launcher}), as the phone's launcher does, and settles. Once the app has closed
     * (no activity open), this starts it again, in the same process, as a tap on its icon would.
     */
    public Driver start() throws IOException {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, System.getProperty("host.launcher", LAUNCHER))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return start(launch);
    }

    /**
     * Starts the app with this intent (e.g. a deep link to the launcher activity) and settles; again
     * once the app has closed all its activities (as a user taps the launcher icon again).
     */
    public Driver start(Intent launch) throws IOException {
        if (started && foreground() != null) {
            events.add("the app is already started");
            return this;
        }
        startServers();
        started = true;
        launch(launch, -1, null);
        settle();
        return this;
    }

    /**
     * The licence check stays in force; a try begins behind it: stores what a successful activation
     * stores (see {@link BehindActivation}), with activation code {@code user|password}, then starts
     * the app. Comes before {@link #start()}.
     */
    public Driver behindActivation(String serverUrl, String user, String password, String area) throws IOException {
        return behindActivation(serverUrl, user, password, area, user + "|" + password);
    }

    /** As {@link #behindActivation(String, String, String, String)}, with the activation code given ("email|password"). */
    public Driver behindActivation(String serverUrl, String user, String password, String area, String activationCode)
            throws IOException {
        if (started) {
            throw new IllegalStateException("behind-activation comes before start: it stands for an activation "
                    + "done before this run, and starts the app itself");
        }
        startServers();
        events.add(BehindActivation.store(serverUrl, user, password, area, activationCode));
        return start();
    }

    /**
     * As {@link #behindActivation(String, String, String, String)}, then starts the app with this intent
     * (e.g. a deep link to the launcher activity) instead of from the launcher.
     */
    public Driver behindActivation(String serverUrl, String user, String password, String area, Intent launch)
            throws IOException {
        if (started) throw new IllegalStateException("behind-activation comes before start");
        startServers();
        events.add(BehindActivation.store(serverUrl, user, password, area, user + "|" + password));
        return start(launch);
    }

    /**
     * Types text into the EditText with this id name (or the one inside it, e.g. a TextInputLayout),
     * else into the one showing this hint.
     */
    public Driver type(String idName, String text) {
        View v = null;
        for (View root : inputRoots()) {
            v = Views.findById(root, idName);
            if (v != null) break;
        }
        for (View root : inputRoots()) {
            if (v != null) break;
            for (EditText e : Views.allOfType(root, EditText.class)) {
                if (e.isShown() && e.getHint() != null && e.getHint().toString().trim().equalsIgnoreCase(idName.trim())) {
                    v = e;
                    break;
                }
            }
        }
        if (v == null) throw new IllegalStateException("no view with id \"" + idName + "\"" + inFront() + "; shown: " + shownIds());
        EditText et = Views.editTextIn(v);
        if (et == null) throw new IllegalStateException("not a text field: " + Views.describe(v));
        if (!et.isEnabled()) throw new IllegalStateException("disabled: " + Views.describe(et));
        et.requestFocus();
        et.setText(text);
        try {
            et.setSelection(et.length());
        } catch (RuntimeException ignored) {
            // a field without selection
        }
        settle();
        return this;
    }

    /**
     * Clicks the view with this id name, else the one showing this text (in the dialog in front, if
     * any); a list, grid, recycler or scroll view is scrolled until one comes. A view that takes no
     * click, nor any view around it, but holds one that does (a FloatingActionMenu and its round
     * button) is tapped as a finger taps it: the touch goes through the window to that view.
     */
    public Driver click(String target) {
        View v = findToClick(target);
        if (v == null) v = scrollTo(target);
        if (v == null) {
            throw new IllegalStateException("nothing to click named or showing \"" + target + "\"" + inFront()
                    + "; shown: " + shownSummary());
        }
        View under = takesNoClick(v) ? clickableIn(v) : null;
        if (under != null) {
            touch(under, false, 0.5f, 0.5f, 0.5f, 0.5f);
            events.add("tapped " + Views.describe(under) + " in " + Views.describe(v));
        } else {
            events.add("clicked " + Views.click(v));
        }
        settle();
        return this;
    }

    private View findToClick(String target) {
        for (View root : inputRoots()) {
            View v = Views.findById(root, target);
            if (v != null) return v;
        }
        for (View root : inputRoots()) {
            View v = Views.findByText(root, target);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * A finger scrolls each list, grid, recycler or scroll view in front, down then up, most of a
     * screen at a time, until a view with that id or text comes; that view, or null.
     */
    private View scrollTo(String target) {
        for (View root : inputRoots()) {
            for (View s : Views.visibleViews(root)) {
                if (!(s instanceof ViewGroup)) continue;
                for (int dir = 1; dir >= -1; dir -= 2) {
                    for (int page = 0; page < 200 && s.canScrollVertically(dir); page++) {
                        int dy = dir * Math.max(1, s.getHeight() * 3 / 4);
                        if (s instanceof android.widget.AbsListView) ((android.widget.AbsListView) s).scrollListBy(dy);
                        else s.scrollBy(0, dy);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
                        frame();
                        View v = findToClick(target);
                        if (v != null) {
                            events.add("scrolled " + Views.describe(s));
                            return v;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Whether neither v nor a view around it takes a click (none clickable, not an item of a list or grid). */
    private static boolean takesNoClick(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getParent() instanceof android.widget.AdapterView) return false;
            if ((x.isClickable() || x.hasOnClickListeners()) && !(x instanceof android.widget.AdapterView)) return false;
        }
        return true;
    }

    /** The first shown, clickable view inside v, or null. */
    private static View clickableIn(View v) {
        for (View c : Views.visibleViews(v)) {
            if (c != v && c.isEnabled() && (c.isClickable() || c.hasOnClickListeners())) return c;
        }
        return null;
    }

    /** Selects the item with this title of the popup menu shown, else of the toolbar / options menu (also in overflow and sub-menus). */
    public Driver menu(String title) {
        Activity a = requireForeground();
        View decor = a.getWindow().getDecorView();
        List<Menu> menus = new ArrayList<>();
        for (android.support.v7.widget.Toolbar t : Views.allOfType(decor, android.support.v7.widget.Toolbar.class)) {
            menus.add(t.getMenu());
        }
        for (android.widget.Toolbar t : Views.allOfType(decor, android.widget.Toolbar.class)) {
            menus.add(t.getMenu());
        }
        Menu options = shadowOf(a).getOptionsMenu();
        if (options != null) menus.add(options);
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        MenuHit popped = popup != null && shadowOf(popup).isShowing() ? findMenuItem(popup.getMenu(), title) : null;
        if (popped != null) {
            popup.dismiss(); // as a tap on an item does
            // by the item itself: items the app adds by title alone share id 0
            ((com.android.internal.view.menu.MenuBuilder) popped.menu).performItemAction(popped.item, 0);
            events.add("popup menu item \"" + popped.item.getTitle() + "\"");
            settle();
            return this;
        }
        List<String> titles = new ArrayList<>();
        for (Menu m : menus) {
            MenuHit hit = findMenuItem(m, title);
            if (hit != null) {
                boolean handled = hit.menu.performIdentifierAction(hit.item.getItemId(), 0);
                // A menu wired to the activity has reached it already (an activity may answer
                // false and still act): only an unwired one is handed to the activity.
                if (!handled && !hasCallback(hit.menu)) handled = a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, hit.item);
                events.add("menu item \"" + hit.item.getTitle() + "\"" + (handled ? "" : " (not handled by the app)"));
                settle();
                return this;
            }
            titles.addAll(menuTitles(m));
        }
        throw new IllegalStateException("no menu item \"" + title + "\" in " + a.getClass().getSimpleName()
                + "; menu items: " + titles);
    }

    /** Opens the navigation drawer and selects the item with this title. */
    public Driver drawer(String title) {
        Activity a = requireForeground();
        View decor = a.getWindow().getDecorView();
        List<String> titles = new ArrayList<>();
        for (NavigationView nv : Views.allOfType(decor, NavigationView.class)) {
            MenuHit hit = findMenuItem(nv.getMenu(), title);
            if (hit != null) {
                openDrawerOf(nv);
                hit.menu.performIdentifierAction(hit.item.getItemId(), 0);
                events.add("drawer item \"" + hit.item.getTitle() + "\"");
                settle();
                return this;
            }
            titles.addAll(menuTitles(nv.getMenu()));
        }
        // A drawer made of plain views: open it and tap the text.
        for (DrawerLayout dl : Views.allOfType(decor, DrawerLayout.class)) {
            for (int i = 0; i < dl.getChildCount(); i++) {
                View child = dl.getChildAt(i);
                if (!isDrawer(child)) continue;
                View hit = Views.findByText(child, title);
                if (hit == null) {
                    openDrawer(dl, child);
                    hit = Views.findByText(child, title);
                }
                if (hit != null) {
                    openDrawer(dl, child);
                    events.add("drawer: clicked " + Views.click(hit));
                    settle();
                    return this;
                }
            }
        }
        throw new IllegalStateException("no drawer item \"" + title + "\" in " + a.getClass().getSimpleName()
                + (titles.isEmpty() ? " (no NavigationView)" : "; drawer items: " + titles));
    }

    /** The back key: to the dialog in front if any, else to the foreground activity. */
    public Driver back() {
        Dialog d = lastDialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (d != null) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
            events.add("back (to the dialog)");
        } else {
            Activity a = requireForeground();
            a.dispatchKeyEvent(down);
            a.dispatchKeyEvent(up);
            events.add("back");
        }
        settle();
        return this;
    }

    /**
     * Turns the phone (portrait to landscape and back): the foreground activity goes through a
     * configuration change, recreated as on the phone unless it handles the change itself.
     */
    public Driver rotate() {
        requireForeground();
        Entry e = top();
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        Activity before = e.activity;
        e.controller.configurationChange();
        e.activity = e.controller.get();
        // Robolectric recreates without attaching the new window (so e.g. the toolbar's menu,
        // built on the next animation frame, never comes); the phone shows it.
        if (!e.activity.getWindow().getDecorView().isAttachedToWindow()) e.controller.visible();
        if (e.activity != before) {
            // Robolectric recreates the activity without showing its window (no layout, no frames):
            // the phone shows it
            e.controller.visible();
            for (Entry other : stack) {
                if (other.starter == before) other.starter = e.activity;
            }
            handledPermissionRequests.remove(before);
        }
        events.add("rotated to " + (land ? "portrait" : "landscape") + ", "
                + (e.activity != before ? e.activity.getClass().getSimpleName() + " recreated" : "handled by the activity"));
        settle();
        return this;
    }

    /**
     * The phone's camera or gallery hands back this picture to the app's next request for one (then
     * forgets it); without it such a request is cancelled, as when the user backs out.
     */
    public Driver pick(String file) {
        Path f = Path.of(file).toAbsolutePath();
        if (!Files.isRegularFile(f)) throw new IllegalArgumentException("no file " + f);
        picked = f;
        events.add("picture to hand back: " + f);
        return this;
    }

    private Path picked;

    /**
     * The phone has a position fix at lat, lon: location switched on with its GPS and network
     * providers, and Robolectric's LocationManager given the fix on both (their last known location,
     * and delivered to the listeners the app registered); from then on the phone reports it again
     * every second of the phone's time, as its GPS does (each listener gets it as often as its
     * request's interval allows).
     */
    public Driver location(double lat, double lon) {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        position = new double[] {lat, lon};
        reportPosition();
        events.add("position " + lat + ", " + lon + " (location on: GPS and network providers)");
        settle();
        return this;
    }

    /** The phone's position (lat, lon) once {@link #location} gave one, else null. */
    private double[] position;
    private long positionReportedAt;
    private static final long POSITION_EVERY_MS = 1000;

    /**
     * The position as a fix of the network provider (20 m) and of the GPS provider (5 m; last, so it
     * is also the passive provider's), stamped alike with the phone's clocks: its time of day as the
     * app reads it (the JVM's clock: Robolectric leaves the app's classes as they are) and
     * SystemClock.elapsedRealtimeNanos (simulated).
     */
    private void reportPosition() {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        long time = System.currentTimeMillis();
        long elapsedNanos = SystemClock.elapsedRealtimeNanos();
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(position[0]);
            fix.setLongitude(position[1]);
            fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 5f : 20f);
            fix.setTime(time);
            fix.setElapsedRealtimeNanos(elapsedNanos);
            lm.simulateLocation(fix);
        }
        positionReportedAt = SystemClock.elapsedRealtime();
    }

    /**
     * A finger stroke over the view with this id name through the points given as fractions of its
     * width and height (x1, y1, x2, y2, ...; beyond 0..1 is outside it): down at the first, moves
     * along, up at the last, into the window as a finger's touches go.
     */
    public Driver stroke(String idName, float... xy) {
        return touchPath("stroke", idName, false, xy);
    }

    /** As {@link #stroke}, held first for a long press (dragging a list row, ...). */
    public Driver drag(String idName, float... xy) {
        return touchPath("drag", idName, true, xy);
    }

    private Driver touchPath(String what, String idName, boolean hold, float... xy) {
        if (xy.length < 4 || xy.length % 2 != 0) throw new IllegalArgumentException(what + " needs two points or more");
        View v = null;
        for (View root : inputRoots()) {
            v = Views.findById(root, idName);
            if (v != null) break;
        }
        if (v == null) throw new IllegalStateException("no view with id \"" + idName + "\"" + inFront() + "; shown: " + shownIds());
        touch(v, hold, xy);
        events.add(what + " over " + Views.describe(v) + " (" + (xy.length / 2) + " points)");
        settle();
        return this;
    }

    /** A finger on v through the points (fractions of its size), into its window: down, moves, up. */
    private void touch(View v, boolean hold, float... xy) {
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int w = v.getWidth(), h = v.getHeight();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN,
                at[0] + xy[0] * w, at[1] + xy[1] * h, 0));
        if (hold) main.idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 2; i < xy.length; i += 2) {
            for (int k = 1; k <= 10; k++) {
                float x = at[0] + (xy[i - 2] + (xy[i] - xy[i - 2]) * k / 10f) * w;
                float y = at[1] + (xy[i - 1] + (xy[i + 1] - xy[i - 1]) * k / 10f) * h;
                main.idleFor(Duration.ofMillis(FRAME_MS));
                frame();
                root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                        android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        main.idleFor(Duration.ofMillis(FRAME_MS));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP,
                at[0] + xy[xy.length - 2] * w, at[1] + xy[xy.length - 1] * h, 0));
    }

    /** Lets ms pass: the simulated clock of the main looper and real time (for the app's threads and servers). */
    public Driver waitMs(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        long realEnd = realNow() + ms;
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(50, end - SystemClock.uptimeMillis());
            long realLeft = realEnd - realNow();
            if (realLeft > 0) sleepReal(Math.min(step, realLeft));
            main.idleFor(Duration.ofMillis(step));
            frame();
            pump();
        }
        settle();
        return this;
    }

    /**
     * Draws the foreground activity's window, and the dialogs shown over it, into a PNG (needs
     * {@code @GraphicsMode(NATIVE)}). A relative file is relative to the current folder.
     */
    public Driver shot(String file) throws IOException {
        Activity a = requireForeground();
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : a.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getHeight() > 0 ? decor.getHeight() : a.getResources().getDisplayMetrics().heightPixels;
        layoutIfNeeded(decor, w, h, true);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : showingDialogs()) {
            Window win = d.getWindow();
            if (win == null) continue;
            WindowManager.LayoutParams lp = win.getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            View dv = win.getDecorView();
            layoutIfNeeded(dv, w, h, false);
            int x = (w - dv.getWidth()) / 2;
            int vg = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int y = vg == Gravity.TOP ? 0 : vg == Gravity.BOTTOM ? h - dv.getHeight() : (h - dv.getHeight()) / 2;
            int save = canvas.save();
            canvas.translate(Math.max(0, x), Math.max(0, y));
            dv.draw(canvas);
            canvas.restoreToCount(save);
        }
        File f = new File(file).getAbsoluteFile();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        events.add("shot " + f + " (" + w + "x" + h + ")");
        return this;
    }

    private static void layoutIfNeeded(View v, int w, int h, boolean exact) {
        if (v.getWidth() > 0 && v.getHeight() > 0) return;
        int mode = exact ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    // ------------------------------------------------------------------ what is shown

    /** The activity in front (resumed, not finishing), or null when the app has none open. */
    public Activity foreground() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.state != State.DESTROYED && !e.activity.isFinishing()) return e.activity;
        }
        return null;
    }

    /** The shown texts: of the dialogs in front (top first), then of the foreground activity. */
    public List<Views.Shown> shownTexts() {
        List<Views.Shown> all = new ArrayList<>();
        List<Dialog> ds = showingDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) {
            Window w = ds.get(i).getWindow();
            if (w != null) all.addAll(Views.shownTexts(w.getDecorView(), "dialog"));
        }
        Activity a = foreground();
        if (a != null) all.addAll(Views.shownTexts(a.getWindow().getDecorView(), "activity"));
        return all;
    }

    /** The dialog in front (android.app.Dialog: AlertDialog, material-dialogs, ...), or null. */
    public Dialog lastDialog() {
        List<Dialog> ds = showingDialogs();
        return ds.isEmpty() ? null : ds.get(ds.size() - 1);
    }

    /** The text of the latest toast shown so far, or null. */
    public String lastToast() {
        collectToasts();
        return toastTexts.isEmpty() ? null : toastTexts.get(toastTexts.size() - 1);
    }

    /** The texts of all toasts shown so far. */
    public List<String> toasts() {
        collectToasts();
        return new ArrayList<>(toastTexts);
    }

    /** Title of a dialog (material-dialogs md_title, AlertDialog alertTitle, else the window title). */
    public static String dialogTitle(Dialog d) {
        String t = textOfId(d, "md_title", "android:alertTitle", "alertTitle", "android:title");
        if (t == null) {
            CharSequence st = ((ShadowDialog) Shadow.extract(d)).getTitle();
            t = st == null ? "" : st.toString();
        }
        return t;
    }

    /** Content (message) of a dialog (md_content, AlertDialog message), or "". */
    public static String dialogContent(Dialog d) {
        String t = textOfId(d, "md_content", "android:message", "message");
        return t == null ? "" : t;
    }

    /** The button texts of a dialog. */
    public static List<String> dialogButtons(Dialog d) {
        List<String> b = new ArrayList<>();
        Window w = d.getWindow();
        if (w == null) return b;
        for (View v : Views.visibleViews(w.getDecorView())) {
            if (v instanceof TextView && Views.isDialogButton(v)) {
                String s = String.valueOf(((TextView) v).getText());
                if (!s.isEmpty()) b.add(s);
            }
        }
        return b;
    }

    private static String textOfId(Dialog d, String... ids) {
        Window w = d.getWindow();
        if (w == null) return null;
        List<View> views = Views.visibleViews(w.getDecorView());
        for (String id : ids) {
            for (View v : views) {
                if (v instanceof TextView && Views.idName(v).equals(id)) {
                    return String.valueOf(((TextView) v).getText());
                }
            }
        }
        return null;
    }

    /**
     * What happened since the last report (activities started and finished, results, permissions,
     * toasts) and what is shown now: foreground activity, dialogs, shown texts with id names (a
     * WebView's: the text of its page, a line per block).
     */
    public String report() {
        collectToasts();
        StringBuilder sb = new StringBuilder();
        for (String e : events) sb.append("  > ").append(e).append('\n');
        events.clear();
        for (int i = toastsReported; i < toastTexts.size(); i++) {
            sb.append("toast: \"").append(Views.oneLine(toastTexts.get(i))).append("\"\n");
        }
        toastsReported = toastTexts.size();
        Activity a = foreground();
        sb.append("activity: ").append(a == null ? "(none: the app has no activity open)" : a.getClass().getName())
                .append('\n');
        List<Dialog> ds = showingDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) {
            Dialog d = ds.get(i);
            sb.append("dialog: ").append(d.getClass().getSimpleName())
                    .append("  title \"").append(Views.oneLine(dialogTitle(d))).append('"')
                    .append("  content \"").append(Views.oneLine(dialogContent(d))).append('"')
                    .append("  buttons ").append(dialogButtons(d)).append('\n');
            Window w = d.getWindow();
            if (w != null) {
                for (Views.Shown s : Views.shownTexts(w.getDecorView(), "dialog")) sb.append("    ").append(s).append('\n');
            }
        }
        if (a != null) {
            sb.append(ds.isEmpty() ? "shown:\n" : "behind the dialog:\n");
            for (Views.Shown s : Views.shownTexts(a.getWindow().getDecorView(), "activity")) {
                sb.append("    ").append(s).append('\n');
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the phone's part

    /**
     * Runs the app until it is quiet: main looper tasks that are due, delayed ones up to
     * host.settleMs of simulated time, activities started/finished, permissions asked, the app's
     * background threads (real time, the simulated clock going along).
     */
    public Driver settle() {
        settle(settleMs);
        return this;
    }

    private boolean jsIgnored;

    private void settle(long simBudgetMs) {
        jsIgnored = false;
        jsAsleepSince = -1; // the step may have answered what the script waits for
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long realStart = realNow();
        long simUsed = 0;
        int rounds = 0;
        int stuck = 0;
        while (true) {
            if (++rounds > 200000) {
                events.add("settle: gave up after " + rounds + " rounds");
                return;
            }
            main.idle();
            if (pump()) continue;
            // The pages' JavaScript runs on the WebViews' own thread: wait for it as for the
            // app's threads (a script waiting for the user counts until the busy timeout).
            if (!jsIgnored && !RhinoWebViewShadow.waitAllIdle(POLL_MS) && !jsWaitsOnTheApp()) {
                if (realNow() - realStart > busyTimeoutMs) {
                    jsIgnored = true;
                    events.add("script still running after " + busyTimeoutMs + " ms, not waited for any more");
                }
                continue;
            }
            List<Thread> busy = busyThreads();
            if (!busy.isEmpty()) {
                if (realNow() - realStart > busyTimeoutMs) {
                    ignoredThreads.addAll(busy);
                    events.add("still working after " + busyTimeoutMs + " ms, not waited for any more: " + describe(busy));
                    continue;
                }
                sleepReal(POLL_MS);
                main.idleFor(Duration.ofMillis(POLL_MS));
                frame();
                continue;
            }
            if (frame()) {
                main.idle();
                if (pump()) continue;
            }
            Duration next = main.getNextScheduledTaskTime();
            // A window asked to be drawn again (what moves by drawing, e.g. a drawer opening, asks
            // after each frame): time goes on by one vsync to its next frame, as on the phone.
            boolean dirty = windowDirty();
            if (next.isZero() && !dirty) return;
            long delta = next.isZero() ? Long.MAX_VALUE : next.toMillis() - SystemClock.uptimeMillis();
            if (delta <= 0) {
                if (++stuck > 100) return; // a due task that does not run (held by a sync barrier)
                main.runOneTask();
                continue;
            }
            stuck = 0;
            long step = dirty ? Math.min(delta, FRAME_MS) : delta;
            if (simUsed + step > simBudgetMs) return;
            main.idleFor(Duration.ofMillis(step));
            simUsed += step;
            frame();
        }
    }

    /**
     * A frame, as the phone draws one after each vsync: the foreground window and its dialogs drawn
     * (into a recording that is thrown away). Robolectric lays windows out but does not draw them,
     * and what moves by drawing (computeScroll: DrawerLayout, ViewPager, scrolling views) would
     * stay where it is. At most one frame per 16 ms of simulated time; true when one was drawn.
     */
    private boolean frame() {
        long now = SystemClock.uptimeMillis();
        if (lastFrameAt >= 0 && now - lastFrameAt < FRAME_MS) return false;
        lastFrameAt = now;
        Activity a = foreground();
        if (a == null) return false;
        List<View> windows = new ArrayList<>();
        windows.add(a.getWindow().getDecorView());
        for (Dialog d : showingDialogs()) {
            if (d.getWindow() != null) windows.add(d.getWindow().getDecorView());
        }
        for (View w : windows) {
            if (w.getWidth() <= 0 || w.getHeight() <= 0) continue;
            try {
                Picture p = new Picture();
                Canvas c = p.beginRecording(w.getWidth(), w.getHeight());
                w.draw(c);
                p.endRecording();
            } catch (RuntimeException e) {
                String msg = "drawing " + w.getClass().getSimpleName() + " failed: " + e;
                if (!events.contains(msg)) events.add(msg);
            }
        }
        return true;
    }

    /** Whether the foreground window or a dialog in front was invalidated since its last frame. */
    private boolean windowDirty() {
        Activity a = foreground();
        if (a != null && a.getWindow().getDecorView().isDirty()) return true;
        for (Dialog d : showingDialogs()) {
            if (d.getWindow() != null && d.getWindow().getDecorView().isDirty()) return true;
        }
        return false;
    }

    /** One round of the phone's part; true when something was done. */
    private boolean pump() {
        if (position != null && SystemClock.elapsedRealtime() - positionReportedAt >= POSITION_EVERY_MS) reportPosition();
        boolean acted = fireAlarms();
        acted |= launchStarted();
        acted |= runServices();
        acted |= grantPermissions();
        acted |= closeFinished();
        return acted;
    }

    /**
     * Activity.requestPermissions starts the phone's permission controller for a result: a user
     * grants all, and the controller's answer goes back to the activity that asked (which hands it
     * to onRequestPermissionsResult, of a fragment too).
     */
    private void answerPermissionRequest(ShadowActivity.IntentForResult r) {
        String[] names = r.intent.getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        if (names == null) names = new String[0];
        Entry asker = null;
        for (int i = stack.size() - 1; i >= 0 && asker == null; i--) {
            Entry e = stack.get(i);
            if (e.state == State.DESTROYED) continue;
            ShadowActivity.PermissionsRequest p = shadowOf(e.activity).getLastRequestedPermission();
            if (p != null && handledPermissionRequests.get(e.activity) != p
                    && java.util.Arrays.equals(p.requestedPermissions, names)) {
                handledPermissionRequests.put(e.activity, p);
                asker = e;
            }
        }
        if (asker == null) {
            events.add("permission request from no open activity: " + String.join(", ", names));
            return;
        }
        String granted = grant(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent()
                .putExtra(EXTRA_PERMISSION_NAMES, names)
                .putExtra(EXTRA_PERMISSION_RESULTS, results);
        events.add(granted);
        shadowOf(asker.activity).receiveResult(r.intent, Activity.RESULT_OK, answer);
    }

    /**
     * The user grants these permissions; a grant of ACCESS_FINE_LOCATION takes ACCESS_COARSE_LOCATION
     * along (the app asks for the fine one and its location tracker checks both; on the phone the
     * location grant covers both). Returns the event to print.
     */
    private String grant(String[] names) {
        List<String> all = new ArrayList<>(java.util.Arrays.asList(names));
        String fine = android.Manifest.permission.ACCESS_FINE_LOCATION;
        String coarse = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        boolean along = all.contains(fine) && !all.contains(coarse)
                && app.checkSelfPermission(coarse) != PackageManager.PERMISSION_GRANTED;
        if (along) all.add(coarse);
        if (!all.isEmpty()) shadowOf(app).grantPermissions(all.toArray(new String[0]));
        return "permission granted: " + String.join(", ", names) + (along ? " (" + coarse + " with it)" : "");
    }

    /**
     * The app asked for runtime permissions without the permission controller being started (older
     * paths): a user grants them, and the answer is handed to onRequestPermissionsResult.
     */
    private boolean grantPermissions() {
        boolean acted = false;
        for (Entry e : new ArrayList<>(stack)) {
            if (e.state == State.DESTROYED) continue;
            ShadowActivity.PermissionsRequest r = shadowOf(e.activity).getLastRequestedPermission();
            if (r == null || handledPermissionRequests.get(e.activity) == r) continue;
            handledPermissionRequests.put(e.activity, r);
            String granted = grant(r.requestedPermissions);
            int[] results = new int[r.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            events.add(granted);
            e.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
            acted = true;
        }
        return acted;
    }

    /**
     * Plays another app on the phone: it is installed (resolves intents with this package and
     * action), and an activity intent to it is answered with {@code answer}'s result.
     */
    public Driver playApp(String packageName, String action,
                          java.util.function.Function<Intent, android.app.Instrumentation.ActivityResult> answer) {
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = packageName;
        ri.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action).setPackage(packageName), ri);
        return outsideApp(i -> packageName.equals(i.getPackage()) && action.equals(i.getAction()) ? answer.apply(i) : null);
    }

    /** The services the app started, in order (those of the app the phone runs, see {@link #runningService}). */
    public List<Intent> startedServices() {
        return startedServices;
    }

    /** The app's service of this class that the phone runs now (created, not yet destroyed), or null. */
    public <T extends Service> T runningService(Class<T> cls) {
        RunningService s = services.get(cls);
        return s == null ? null : cls.cast(s.controller.get());
    }

    /** The app started activities: launch the app's activities as the phone would. */
    private boolean launchStarted() {
        boolean acted = false;
        Activity any = anyActivity();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        if (any != null) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(any).getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity(); // the same start, in the plain list
                started.add(r);
            }
        } else {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(new ShadowActivity.IntentForResult(i, -1));
            }
        }
        Activity starter = foreground();
        for (ShadowActivity.IntentForResult r : started) {
            if (ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
                answerPermissionRequest(r);
            } else {
                launch(r.intent, r.requestCode, starter);
            }
            acted = true;
        }
        return acted;
    }

    /**
     * The services the app started and stopped, as the phone runs them: a service of the app is
     * created at its first start (Robolectric's ServiceController) and handed each start
     * (onStartCommand, start ids 1, 2, ...); stopService, or stopSelf (with no start id or the latest
     * one), destroys it (onDestroy); a later start creates it anew. A service of another package is
     * listed only. A stop seen together with a start (the app restarting a service in one go) is
     * done first: Robolectric keeps starts and stops apart, not in their order.
     */
    private boolean runServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<? extends Service> cls = resolve(intent, Service.class);
            if (cls != null && services.containsKey(cls)) {
                destroyService(cls, "stopService");
                acted = true;
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent);
            Class<? extends Service> cls = resolve(intent, Service.class);
            if (cls == null) {
                events.add("service started (not run by the host): " + intent);
                continue;
            }
            RunningService s = services.get(cls);
            if (s == null) {
                events.add("service created " + cls.getName());
                s = new RunningService(Robolectric.buildService(cls, intent).create());
                services.put(cls, s);
            }
            s.lastStartId++;
            events.add("service started " + cls.getName() + " (start " + s.lastStartId + "): " + intent);
            s.controller.get().onStartCommand(intent, 0, s.lastStartId);
            acted = true;
        }
        for (Map.Entry<Class<?>, RunningService> e : new ArrayList<>(services.entrySet())) {
            ShadowService ss = shadowOf(e.getValue().controller.get());
            if (!ss.isStoppedBySelf()) continue;
            int id = Math.max(ss.getStopSelfId(), ss.getStopSelfResultId());
            if (id == 0 || id == e.getValue().lastStartId) {
                destroyService(e.getKey(), "stopSelf");
                acted = true;
            }
        }
        return acted;
    }

    private void destroyService(Class<?> cls, String why) {
        RunningService s = services.remove(cls);
        events.add("service destroyed " + cls.getName() + " (" + why + ")");
        s.controller.destroy();
    }

    private static final String[] ALARM_TYPES = {"RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME"};

    /**
     * The alarms the app set (Robolectric's AlarmManager keeps them) whose time has come, fired as
     * the phone's alarm manager does: RTC ones by the phone's time of day as the app reads it
     * (System.currentTimeMillis: the JVM's clock, as Robolectric leaves the app's classes as they
     * are; it goes on with real time, as in {@link #waitMs}), ELAPSED ones by
     * SystemClock.elapsedRealtime (Robolectric's simulated clock). The PendingIntent's intent goes
     * where it was meant: a broadcast to the app's receiver it names (see {@link #sendBroadcast}) or
     * else to the receivers registered for it, a service is started, an activity launched. A
     * repeating alarm is set again for its next time still to come (missed ones are not made up, as
     * on the phone); an alarm with a listener is run by Robolectric.
     */
    private boolean fireAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager sam = shadowOf(am);
        boolean acted = false;
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(sam.getScheduledAlarms())) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            long now = rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (a.triggerAtTime > now || !sam.getScheduledAlarms().contains(a)) continue; // not yet, or cancelled meanwhile
            acted = true;
            String when = ALARM_TYPES[a.type & 3] + (a.interval > 0 ? ", every " + a.interval + " ms" : "");
            if (a.operation == null) {
                events.add("alarm fired (" + when + "): listener " + a.onAlarmListener);
                sam.fireAlarm(a);
                continue;
            }
            am.cancel(a.operation);
            if (a.interval > 0) {
                am.setRepeating(a.type, a.triggerAtTime + a.interval * ((now - a.triggerAtTime) / a.interval + 1),
                        a.interval, a.operation);
            }
            ShadowPendingIntent pi = shadowOf(a.operation);
            Intent intent = pi.getSavedIntent();
            if (pi.isBroadcast()) {
                events.add("alarm fired (" + when + "): broadcast " + intent);
                sendBroadcast(intent);
            } else if (pi.isService() || pi.isForegroundService()) {
                events.add("alarm fired (" + when + "): service " + intent);
                app.startService(intent);
            } else if (pi.isActivity()) {
                events.add("alarm fired (" + when + "): activity " + intent);
                app.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                events.add("alarm fired (" + when + "): " + intent + " (not a broadcast, service or activity; dropped)");
            }
        }
        return acted;
    }

    /**
     * A broadcast sent by the phone: to the app's receiver it names (a new instance of the manifest's
     * class for each broadcast, onReceive on the main thread, as on the phone), else to the
     * receivers registered for it (Robolectric's sendBroadcast).
     */
    private void sendBroadcast(Intent intent) {
        Class<? extends BroadcastReceiver> cls = intent.getComponent() == null ? null : resolve(intent, BroadcastReceiver.class);
        if (cls == null) {
            app.sendBroadcast(intent);
            return;
        }
        BroadcastReceiver r;
        try {
            r = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("receiver " + cls.getName() + " could not be made: " + e, e);
        }
        events.add("receiver " + cls.getName() + ".onReceive");
        r.onReceive(app, intent);
    }

    private Activity lastActivity;

    /**
     * An activity to reach the shadow instrumentation's list of started activities through; the
     * list is shared, so one that has since been destroyed serves as well.
     */
    private Activity anyActivity() {
        if (!stack.isEmpty()) lastActivity = stack.get(stack.size() - 1).activity;
        return lastActivity;
    }

    private void launch(Intent intent, int requestCode, Activity starter) {
        Class<? extends Activity> cls = resolve(intent, Activity.class);
        if (cls == null && requestCode >= 0 && picked != null && alive(starter) && handBackPicked(intent, starter)) return;
        if (cls == null) {
            Instrumentation.ActivityResult answer = null;
            for (OutsideApp o : outsideApps) {
                if ((answer = o.answer(intent)) != null) break;
            }
            int code = answer == null ? Activity.RESULT_CANCELED : answer.getResultCode();
            events.add("started outside the app (" + (answer == null ? "no such activity here" : "answered by an app outside")
                    + "): " + intent + (requestCode >= 0 ? ", result " + resultName(code) : ""));
            if (requestCode >= 0 && alive(starter)) {
                shadowOf(starter).receiveResult(intent, code, answer == null ? null : answer.getResultData());
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) destroy(stack.get(i));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            Entry existing = null;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.state != State.DESTROYED && !e.activity.isFinishing() && e.activity.getClass() == cls) {
                    existing = e;
                    break;
                }
                if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) break; // single top: only the top one
            }
            if (existing != null) {
                for (int i = stack.size() - 1; i >= 0 && stack.get(i) != existing; i--) destroy(stack.get(i));
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                    if (existing.state == State.STOPPED) existing.controller.restart();
                    if (existing.state == State.RESUMED) existing.controller.pause();
                    existing.controller.newIntent(intent);
                    resume(existing);
                    existing.state = State.RESUMED;
                    events.add("new intent to " + cls.getName());
                    return;
                }
                destroy(existing);
            }
        }
        Entry below = top();
        if (below != null && below.state == State.RESUMED) {
            below.controller.pause();
            below.state = State.PAUSED;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        Entry e = new Entry(c, intent, requestCode, starter);
        stack.add(e);
        events.add("launched " + cls.getName() + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
        c.setup();
        focus(below, false);
        focus(e, true);
        if (below != null && below.state == State.PAUSED && !below.activity.isFinishing()) {
            below.controller.stop();
            below.state = State.STOPPED;
        }
    }

    /**
     * Resumes an activity as the phone does: one whose window was never added (it started another
     * activity while it was created, so it was not going to be visible then) gets its window now.
     */
    private static void resume(Entry e) {
        e.controller.resume();
        if (!e.activity.getWindow().getDecorView().isAttachedToWindow()) e.controller.visible();
        focus(e, true);
    }

    /** The window in front has the focus (Activity.hasWindowFocus), the one it covers loses it. */
    private static void focus(Entry e, boolean has) {
        if (e != null && e.activity.getWindow().getDecorView().isAttachedToWindow()) e.controller.windowFocusChanged(has);
    }

    /**
     * The phone's camera or gallery answering a request of the app with the picture given to
     * {@link #pick}: the camera writes it to the request's EXTRA_OUTPUT; a gallery (ACTION_PICK,
     * GET_CONTENT, OPEN_DOCUMENT) hands back its media store Uri. False for other requests.
     */
    private boolean handBackPicked(Intent intent, Activity starter) {
        String action = String.valueOf(intent.getAction());
        Intent answer = null;
        try {
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                android.net.Uri out = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                if (out != null) {
                    try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
                        Files.copy(picked, os);
                    }
                }
                answer = new Intent();
            } else if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)
                    || Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
                answer = new Intent().setData(PhoneMediaStore.add(picked.toFile()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("handing back " + picked + ": " + e, e);
        }
        if (answer == null) return false;
        events.add((action.endsWith("IMAGE_CAPTURE") ? "camera" : "gallery") + " handed back " + picked.getFileName()
                + " (" + action + ")");
        picked = null;
        shadowOf(starter).receiveResult(intent, Activity.RESULT_OK, answer);
        return true;
    }

    /**
     * The app's class (an Activity, Service or BroadcastReceiver) that takes the intent: the one its
     * component names in the app's package, else (no component) the app's activity or service the
     * package manager resolves it to; null for another package's.
     */
    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> resolve(Intent intent, Class<T> kind) {
        ComponentName cn = intent.getComponent();
        String name = null;
        if (cn != null && app.getPackageName().equals(cn.getPackageName())) {
            name = cn.getClassName();
        } else if (cn == null && kind != BroadcastReceiver.class) {
            PackageManager pm = app.getPackageManager();
            ResolveInfo ri = kind == Service.class ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
            android.content.pm.ComponentInfo ci = ri == null ? null : ri.activityInfo != null ? ri.activityInfo : ri.serviceInfo;
            if (ci != null && app.getPackageName().equals(ci.packageName)) {
                name = ci.name;
            }
        }
        if (name == null) return null;
        try {
            Class<?> c = Class.forName(name);
            return kind.isAssignableFrom(c) ? (Class<? extends T>) c : null;
        } catch (ClassNotFoundException ex) {
            events.add(kind.getSimpleName() + " class not found: " + name);
            return null;
        }
    }

    /** Finished activities: closed, their result handed to the activity that started them. */
    private boolean closeFinished() {
        boolean acted = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i >= stack.size()) continue;
            Entry e = stack.get(i);
            if (e.state == State.DESTROYED || !(e.activity.isFinishing() || e.activity.isDestroyed())) continue;
            acted = true;
            boolean wasTop = e == top();
            if (e.state == State.RESUMED) {
                e.controller.pause();
                e.state = State.PAUSED;
            }
            Entry next = wasTop ? topBelow(e) : null;
            if (next != null && next.state == State.STOPPED) {
                next.controller.restart();
                next.state = State.PAUSED;
            }
            if (e.requestCode >= 0 && alive(e.starter)) {
                ShadowActivity sa = shadowOf(e.activity);
                events.add("result " + resultName(sa.getResultCode()) + " of " + e.activity.getClass().getSimpleName()
                        + " to " + e.starter.getClass().getSimpleName() + " (request " + e.requestCode + ")");
                shadowOf(e.starter).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
            }
            if (next != null && next.state == State.PAUSED && !next.activity.isFinishing()) {
                resume(next);
                next.state = State.RESUMED;
            }
            destroy(e);
            events.add("finished " + e.activity.getClass().getName());
        }
        return acted;
    }

    private static String resultName(int code) {
        return code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : String.valueOf(code);
    }

    private void destroy(Entry e) {
        if (e.state == State.DESTROYED) return;
        if (!e.activity.isFinishing()) e.activity.finish();
        if (e.state == State.RESUMED) e.controller.pause();
        if (e.state != State.STOPPED) e.controller.stop();
        e.controller.destroy();
        e.state = State.DESTROYED;
        stack.remove(e);
        handledPermissionRequests.remove(e.activity);
    }

    private Entry top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).state != State.DESTROYED) return stack.get(i);
        }
        return null;
    }

    private Entry topBelow(Entry e) {
        for (int i = stack.indexOf(e) - 1; i >= 0; i--) {
            Entry b = stack.get(i);
            if (b.state != State.DESTROYED && !b.activity.isFinishing()) return b;
        }
        return null;
    }

    private boolean alive(Activity a) {
        if (a == null || a.isDestroyed()) return false;
        for (Entry e : stack) {
            if (e.activity == a && e.state != State.DESTROYED) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ background threads

    /** Code of the app (and its scripts: Rhino runs them for the WebView stand-in). */
    private static final String[] APP_PACKAGES = {
            "com.belsaro.", "belsaro.com.", "pelvatia.", "it.custom.", "com.dalnedor.", "org.mozilla.javascript.",
    };
    private static final String[] HOST_PACKAGES = {"com.belsaro.mdc.host.", "com.belsaro.mdc.stubs.server."};

    /** Threads running app code now (not the main thread, not idle loopers or server sockets waiting, not the servers). */
    private List<Thread> busyThreads() {
        List<Thread> busy = new ArrayList<>();
        Thread me = Thread.currentThread();
        long now = realNow();
        firstSeen.keySet().removeIf(th -> !th.isAlive());
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread th = t.getKey();
            if (th == me || !th.isAlive() || ignoredThreads.contains(th)) continue;
            StackTraceElement[] st = t.getValue();
            // A thread just started may show no frames of the app yet (none at all, or class
            // loading): a new running thread counts as working for its first moments.
            boolean starting = false;
            Thread.State state = th.getState();
            if (!baseThreads.contains(th) && (state == Thread.State.RUNNABLE || state == Thread.State.NEW)) {
                Long first = firstSeen.putIfAbsent(th, now);
                starting = first == null || now - first < NEW_THREAD_GRACE_MS;
            }
            if (starting || (runsAppCode(st) && !longAsleep(th, st, now))) busy.add(th);
        }
        return busy;
    }

    private final Map<Thread, Long> asleepSince = new java.util.WeakHashMap<>();

    /**
     * The pages' JavaScript thread blocked for over a second in a bridge call that sleeps between
     * polls (JSMUi waiting for the user to answer a dialog): the page waits on the app, like a
     * polling thread of the app; the step ends with the dialog shown.
     */
    private boolean jsWaitsOnTheApp() {
        StackTraceElement[] st = RhinoWebViewEngine.jsThread().thread.getStackTrace();
        boolean asleep = false;
        for (int i = 0; i < Math.min(3, st.length); i++) {
            asleep |= "java.lang.Thread".equals(st[i].getClassName()) && st[i].getMethodName().startsWith("sleep");
        }
        long now = realNow();
        if (!asleep || !runsAppCode(st)) {
            jsAsleepSince = -1;
            return false;
        }
        if (jsAsleepSince < 0) jsAsleepSince = now;
        return now - jsAsleepSince > 1000;
    }

    /** Since when (real time) the JS thread is seen asleep in a bridge call; each step starts anew. */
    private long jsAsleepSince = -1;

    /**
     * A thread that has been in Thread.sleep for over a second is waiting on time, like a
     * polling loop of the app between its rounds: it counts as idle until it wakes.
     */
    private boolean longAsleep(Thread th, StackTraceElement[] stack, long now) {
        boolean asleep = false;
        for (int i = 0; i < Math.min(3, stack.length); i++) {
            asleep |= "java.lang.Thread".equals(stack[i].getClassName()) && stack[i].getMethodName().startsWith("sleep");
        }
        if (!asleep) {
            asleepSince.remove(th);
            return false;
        }
        return now - asleepSince.computeIfAbsent(th, t -> now) > 1000;
    }

    private static boolean runsAppCode(StackTraceElement[] stack) {
        boolean app = false;
        for (StackTraceElement f : stack) {
            String c = f.getClassName();
            if ("android.os.MessageQueue".equals(c) && "next".equals(f.getMethodName())) return false; // idle looper
            if ("java.net.ServerSocket".equals(c) && f.getMethodName().startsWith("accept")) return false; // a server waiting for a client
            if ("java.io.PipedInputStream".equals(c) && "read".equals(f.getMethodName())) return false; // a Bluetooth link waiting for its device
            if (isAppClass(c)) app = true;
        }
        return app;
    }

    private static boolean isAppClass(String c) {
        for (String h : HOST_PACKAGES) {
            if (c.startsWith(h)) return false;
        }
        for (String p : APP_PACKAGES) {
            if (c.startsWith(p)) return true;
        }
        return false;
    }

    private static String describe(List<Thread> threads) {
        StringBuilder sb = new StringBuilder();
        for (Thread t : threads) {
            if (sb.length() > 0) sb.append("; ");
            sb.append('"').append(t.getName()).append('"');
            for (StackTraceElement f : t.getStackTrace()) {
                if (isAppClass(f.getClassName())) {
                    sb.append(" at ").append(f);
                    break;
                }
            }
        }
        return sb.toString();
    }

    private static long realNow() {
        return Clock.systemUTC().millis();
    }

    private static void sleepReal(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    // ------------------------------------------------------------------ helpers

    private Activity requireForeground() {
        Activity a = foreground();
        if (a == null) throw new IllegalStateException(started ? "the app has no activity open" : "the app is not started");
        return a;
    }

    /**
     * Dialogs shown now, oldest first: those of the activity in front and those bound to no activity;
     * a dialog of an activity that another one covers is out of sight until it comes back in front.
     */
    private List<Dialog> showingDialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d == null || !d.isShowing() || out.contains(d)) continue;
            Activity owner = activityOf(d.getContext());
            if (owner != null && owner.isDestroyed()) continue;
            if (owner != null && owner != foreground()) continue; // under the activity in front
            out.add(d);
        }
        return out;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** Where a finger can reach: the dialogs in front (top first) if any, else the foreground activity. */
    private List<View> inputRoots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> ds = showingDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) {
            Window w = ds.get(i).getWindow();
            if (w != null) roots.add(w.getDecorView());
        }
        if (roots.isEmpty()) roots.add(requireForeground().getWindow().getDecorView());
        return roots;
    }

    private String inFront() {
        Dialog d = lastDialog();
        return d == null ? "" : " (a dialog is in front: " + d.getClass().getSimpleName() + " \"" + dialogTitle(d) + "\")";
    }

    private String shownIds() {
        List<String> ids = new ArrayList<>();
        for (View root : inputRoots()) {
            for (View v : Views.visibleViews(root)) {
                String n = Views.idName(v);
                if (!n.isEmpty() && !n.startsWith("android:")) ids.add(n);
            }
        }
        return ids.toString();
    }

    private String shownSummary() {
        List<String> s = new ArrayList<>();
        for (View root : inputRoots()) {
            for (Views.Shown x : Views.shownTexts(root, "")) s.add((x.id.isEmpty() ? "" : x.id + " ") + x.text);
        }
        return s.toString();
    }

    private void collectToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < shown.size(); i++) toastTexts.add(toastText(shown.get(i)));
        toastsSeen = shown.size();
    }

    private static String toastText(Toast t) {
        try {
            Object shadow = Shadow.extract(t);
            Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            Object text = f.get(shadow);
            if (text != null) return text.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall through to the view
        }
        View v = t.getView();
        if (v != null) {
            StringBuilder sb = new StringBuilder();
            for (TextView tv : Views.allOfType(v, TextView.class)) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(tv.getText());
            }
            return sb.toString();
        }
        return "";
    }

    private static final class MenuHit {
        final Menu menu;
        final MenuItem item;

        MenuHit(Menu menu, MenuItem item) {
            this.menu = menu;
            this.item = item;
        }
    }

    private static MenuHit findMenuItem(Menu m, String title) {
        String t = title.trim();
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (!item.isVisible()) continue;
            if (titleMatches(item.getTitle(), t) || titleMatches(item.getTitleCondensed(), t)) return new MenuHit(m, item);
            if (item.hasSubMenu()) {
                MenuHit sub = findMenuItem(item.getSubMenu(), title);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    /** Whether a MenuBuilder (framework or support) hands its items to a callback (the window's). */
    private static boolean hasCallback(Menu m) {
        for (Class<?> c = m.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mCallback");
                f.setAccessible(true);
                return f.get(m) != null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private static boolean titleMatches(CharSequence s, String t) {
        return s != null && s.toString().trim().equalsIgnoreCase(t);
    }

    private static List<String> menuTitles(Menu m) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            titles.add(item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
            if (item.hasSubMenu()) titles.addAll(menuTitles(item.getSubMenu()));
        }
        return titles;
    }

    private void openDrawerOf(View drawerChild) {
        View v = drawerChild;
        ViewParent p = v.getParent();
        while (p instanceof View && !(p instanceof DrawerLayout)) {
            v = (View) p;
            p = p.getParent();
        }
        if (p instanceof DrawerLayout) openDrawer((DrawerLayout) p, v);
    }

    private void openDrawer(DrawerLayout dl, View drawer) {
        if (!isDrawer(drawer) || dl.isDrawerOpen(drawer)) return;
        dl.openDrawer(drawer, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isDrawer(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof DrawerLayout.LayoutParams
                && (((DrawerLayout.LayoutParams) lp).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
    }

    // ------------------------------------------------------------------ end

    /** Destroys the running services, closes the open activities, stops the sync server and puts the proxy setting back. */
    @Override
    public void close() {
        for (Class<?> c : new ArrayList<>(services.keySet())) {
            try {
                destroyService(c, "closing");
            } catch (RuntimeException e) {
                out.println("closing " + c.getName() + ": " + e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                destroy(stack.get(i));
            } catch (RuntimeException e) {
                out.println("closing " + stack.get(i).activity.getClass().getName() + ": " + e);
                stack.remove(i);
            }
        }
        if (server != null) {
            server.stop();
            server = null;
            restore("http.proxyHost", oldProxyHost);
            restore("http.proxyPort", oldProxyPort);
        }
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
