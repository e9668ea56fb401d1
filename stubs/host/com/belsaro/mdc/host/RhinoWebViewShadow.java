/*
 * Host part (Robolectric on the JVM): a stand-in for the phone's JavaScript engine in WebView.
 * Robolectric's own ShadowWebView runs no JavaScript and never finishes a page, so the app's
 * script engine (ScriptWebView/JSEvaluator, the HTML panels) would wait for its page forever. This
 * shadow hands the work to Rhino (org.mozilla:rhino 1.7.15); the driver and the tests use it under
 * Robolectric. Everything else keeps ShadowWebView's behaviour (settings, clients, history, ...).
 *
 * Register: @Config(shadows = RhinoWebViewShadow.class) on a test, or globally in
 * robolectric.properties: shadows=com.belsaro.mdc.host.RhinoWebViewShadow
 *
 * What it does, per WebView:
 * - addJavascriptInterface(obj, name): obj's public @JavascriptInterface methods become the JS
 *   global `name` from the next page load on (as on the phone). Arguments are coerced like
 *   Chromium's Java bridge (String, int/long/short/byte/char, float/double, boolean, primitive
 *   and String arrays); results come back as JS strings/numbers/booleans (a null String as
 *   undefined, another object as a new bound object). A Java exception becomes the JS error
 *   "Java exception was raised during method invocation" (and is printed and kept, see
 *   getBridgeExceptions).
 * - loadUrl("file://...", "file:///android_asset/..." or "http(s)://..."), loadDataWithBaseURL,
 *   loadData: the page is parsed into a small DOM, its <script> elements (inline, or src=
 *   relative to the page/base URL, absolute file://, file:///android_asset/ (assets, else
 *   src/main/assets), http(s), data:) run in order in one new Rhino scope (type-less or
 *   JavaScript-typed scripts only; defer ones last), then DOMContentLoaded and load fire, then
 *   WebChromeClient.onProgressChanged(100) and WebViewClient.onPageFinished(view, url).
 *   onPageStarted (and onProgressChanged(10)) come first.
 *   An http(s) page is fetched (GET) with java.net.HttpURLConnection, so the JVM's proxy
 *   settings apply as they are (the host driver points http.proxyHost at the sync stand-in;
 *   127.*, localhost go direct), and its URL is the base. A missing page file gives
 *   onReceivedError(ERROR_FILE_NOT_FOUND) then an empty page; a web page that can't be had
 *   likewise gives onReceivedError (ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT,
 *   ERROR_FAILED_SSL_HANDSHAKE; an HTTP error status ERROR_UNKNOWN, where the phone would call
 *   onReceivedHttpError and show the server's error page) then an empty page. A missing script
 *   file gives the console error "Failed to load resource: net::ERR_FILE_NOT_FOUND".
 *   Reported URL (onPageStarted/onPageFinished): the page URL; loadDataWithBaseURL: historyUrl,
 *   else "about:blank" (the document's URL, location.href and inline scripts' console source,
 *   is the base URL there); loadData: the data: URL. Other URLs (about:, content:, ...) are not
 *   fetched: an empty page with that URL (no scripts, interfaces bound) and the same callbacks.
 * - Nothing is drawn (a screenshot is blank there); getVisibleText(view, ms) gives the text the
 *   page shows now, a line per block, as the host driver's shown texts list it (no layout: only
 *   the hidden attribute and inline display:none / visibility:hidden hide text, no CSS rule).
 * - loadUrl("javascript:code") (tabs/newlines dropped, then %XX decoded, as Chromium treats the
 *   URL) and evaluateJavascript(code, cb) (taken as is) run in the current page's scope (a blank
 *   page if none was loaded); evaluateJavascript hands the JSON of the result ("null" for
 *   undefined and errors) to cb on the main looper.
 * - Console: console.log/info (LOG), debug (DEBUG), warn (WARNING), error/assert (ERROR), with
 *   the calling script's source and line. An uncaught error in a script, timer, event listener,
 *   javascript: URL or evaluateJavascript reaches WebChromeClient.onConsoleMessage at ERROR as
 *   "Uncaught <Name>: <message>" with source and line (a syntax error: "Uncaught SyntaxError: ...").
 *   The message texts are Rhino's (e.g. 'Uncaught ReferenceError: "f" is not defined.' where V8
 *   says 'Uncaught ReferenceError: f is not defined'). Messages no client takes go to Log (tag
 *   "chromium"). getConsoleMessages keeps them all.
 * - The page may use: ES5 and Rhino 1.7.15's ES2015 subset (let/const, arrow functions, template
 *   literals, Promise, Map/Set, Symbol; no class, async/await, spread calls, default params);
 *   window (= the global object; self/top/parent/globalThis), document, console, setTimeout/
 *   setInterval/clearTimeout/clearInterval (run later on the JS thread, by the Robolectric clock),
 *   requestAnimationFrame, queueMicrotask, localStorage/sessionStorage (getItem/setItem/...,
 *   not property-style), atob/btoa, location (href/assign/replace/reload navigate:
 *   shouldOverrideUrlLoading then loadUrl), navigator, screen, performance.now, matchMedia,
 *   getComputedStyle (the element's style), alert/confirm/prompt (see onJsAlert below),
 *   Event/CustomEvent and add/remove/dispatchEvent (capture, target, bubble; on<type> properties
 *   and attributes). Minimal DOM: document.getElementById/querySelector(All), getElementsBy...,
 *   createElement/createTextNode/createDocumentFragment/write, head/body/title/readyState/
 *   currentScript; elements with attributes, id/className/classList/dataset/style/value/checked,
 *   innerHTML/outerHTML/textContent (parsed and serialised), children/parentNode/siblings,
 *   appendChild/insertBefore/removeChild/remove/append/insertAdjacentHTML/cloneNode, matches/
 *   closest, click(); selectors: tag, #id, .class, [attr op value], :first-child/:last-child/
 *   :nth-child/:not/..., combinators ' ', >, +, ~ and ','. No layout (sizes are 0), no CSS, no
 *   images (img onload/onerror never fire), no XMLHttpRequest/fetch, no frames. The whole page is
 *   parsed before the first script runs (so getElementById finds later elements too).
 * - alert/confirm/prompt go to WebChromeClient.onJsAlert/onJsConfirm/onJsPrompt on the main
 *   looper; if the client takes it (returns true) the script waits for JsResult.confirm/cancel.
 *   Without a client, or if it returns false: dismissed at once (confirm false, prompt null).
 * - WebSettings.setJavaScriptEnabled(true) is needed, as on the phone (default off): without it a
 *   page's scripts and load events don't run and javascript: URLs are ignored (the page callbacks
 *   still come; evaluateJavascript still runs).
 * - WebView methods must be called on the main looper thread (targetSdk >= 18 on the phone throws
 *   "A WebView method was called on thread ..."): so does this shadow; enforceThreadChecking = false
 *   turns that off.
 *
 * Threading: all Rhino work of all WebViews runs on one HandlerThread named "JavaBridge" (as on
 * the phone all pages' JavaScript runs on one renderer thread and bridge calls block it). Bridge
 * methods therefore run on that thread, which has a Looper; a bridge call that waits for the UI
 * thread (JSMUi) blocks it until the main looper has done that work. Load, javascript: and
 * evaluateJavascript calls are queued on it in call order and return at once; getVisibleText
 * queues its read there too and waits for it. Callbacks to
 * WebViewClient/WebChromeClient and ValueCallbacks, and anything the app's bridge objects post,
 * go to the main looper.
 *
 * Under Robolectric's PAUSED looper mode (the test thread is the main looper thread):
 * - after loadUrl, loadData(WithBaseURL), evaluateJavascript or javascript: the JS work runs by
 *   itself on "JavaBridge", but its results (onPageStarted/onPageFinished, onConsoleMessage,
 *   evaluateJavascript callbacks, the app's Handler messages, e.g. JSEvaluator's FunctionResult)
 *   sit on the main looper until it is idled: call waitIdle(webView, ms) or waitAllIdle(ms), which
 *   wait for the JS queue and run the main looper's due tasks meanwhile, until both are idle
 *   (so a blocking JSMUi call that needs the UI thread gets it). ShadowLooper.idleMainLooper()
 *   alone does not wait for the JS thread.
 * - delayed work runs by the Robolectric clock, not wall time: JS timers (setTimeout(f, 500))
 *   and the app's own delays (JSEvaluator's 2000 ms retry when the page is not ready yet,
 *   AppDataCollectionScript's 100 ms before onScriptLoaded) need
 *   ShadowLooper.idleFor(Duration) / shadowMainLooper().idleFor(...) (which advances the clock),
 *   then waitIdle again. waitIdle does not advance the clock; timers not yet due don't count as
 *   busy.
 * - waitIdle returns false on timeout: e.g. the script waits for a user answer (JSMUi dialog,
 *   a taken alert); answer it in the test, then waitIdle again.
 * Each test (new Application) gets a fresh JavaBridge thread; WebViews of earlier tests stop.
 */
package com.belsaro.mdc.host;

import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(value = WebView.class)
public class RhinoWebViewShadow extends ShadowWebView {

    /** When true (default), WebView methods called off the main looper thread throw, as on the phone. */
    public static volatile boolean enforceThreadChecking = true;

    @RealObject
    private WebView webView;

    private RhinoWebViewEngine engine;

    // ------------------------------------------------------------------ static helpers for tests

    /**
     * Waits until this WebView's JavaScript queue is idle (no task running or due now) and, when
     * called on the main looper thread, the main looper too (running its due tasks meanwhile).
     * Returns false on timeout.
     */
    public static boolean waitIdle(WebView view, long timeoutMs) {
        RhinoWebViewEngine e = of(view).engine;
        if (e == null) return RhinoWebViewEngine.settle(Collections::emptyList, timeoutMs, true);
        return RhinoWebViewEngine.settle(() -> Collections.singletonList(e), timeoutMs, true);
    }

    /**
     * Like waitIdle for every live WebView of the current test (also those the app creates itself,
     * e.g. ScriptWebView's hidden one, and those created while waiting).
     */
    public static boolean waitAllIdle(long timeoutMs) {
        return RhinoWebViewEngine.settle(RhinoWebViewEngine::liveEngines, timeoutMs, true);
    }

    /** Waits for this WebView's JS queue only; never runs the main looper. */
    public static boolean waitJsIdle(WebView view, long timeoutMs) {
        RhinoWebViewEngine e = of(view).engine;
        if (e == null) return true;
        return RhinoWebViewEngine.settle(() -> Collections.singletonList(e), timeoutMs, false);
    }

    /** True when no JS task of this WebView is running or due now. */
    public static boolean isIdle(WebView view) {
        RhinoWebViewEngine e = of(view).engine;
        return e == null || e.isIdle();
    }

    /** Every console message (and uncaught error) of this WebView so far, oldest first. */
    public static List<ConsoleMessage> getConsoleMessages(WebView view) {
        RhinoWebViewEngine e = of(view).engine;
        return e == null ? Collections.emptyList() : e.consoleMessages();
    }

    /** Exceptions thrown by @JavascriptInterface methods of this WebView so far. */
    public static List<Throwable> getBridgeExceptions(WebView view) {
        RhinoWebViewEngine e = of(view).engine;
        return e == null ? Collections.emptyList() : e.bridgeExceptions();
    }

    /** The document URL the scripts currently run in (location.href; "about:blank" before any load). */
    public static String getPageUrl(WebView view) {
        RhinoWebViewEngine e = of(view).engine;
        return e == null ? "about:blank" : e.pageUrl();
    }

    /**
     * The text the page shows (its document as the scripts left it): the body's text without
     * script/style contents and hidden elements, whitespace collapsed, a line per block (paragraph,
     * heading, list item, table row with its cells joined by " | ", ...) and per &lt;br&gt;. Read on
     * the JavaBridge thread, waiting at most timeoutMs for it; "" before any load; null when that
     * thread is busy for longer (a script running, or a bridge call waiting for this thread).
     */
    public static String getVisibleText(WebView view, long timeoutMs) {
        RhinoWebViewEngine e = of(view).engine;
        return e == null ? "" : e.visibleText(timeoutMs);
    }

    /** Whether this WebView has this shadow (else the other static methods throw). */
    public static boolean isShadowed(WebView view) {
        return Shadow.extract(view) instanceof RhinoWebViewShadow;
    }

    private static RhinoWebViewShadow of(WebView view) {
        Object s = Shadow.extract(view);
        if (!(s instanceof RhinoWebViewShadow)) {
            throw new IllegalStateException("RhinoWebViewShadow is not the WebView's shadow: add "
                    + "@Config(shadows = RhinoWebViewShadow.class) or shadows= in robolectric.properties");
        }
        return (RhinoWebViewShadow) s;
    }

    // ------------------------------------------------------------------ WebView methods

    /** Created on first use; after destroy() it stays destroyed and ignores further work. */
    private synchronized RhinoWebViewEngine engine() {
        if (engine == null) engine = new RhinoWebViewEngine(this, webView);
        return engine;
    }

    private static void checkThread() {
        if (!enforceThreadChecking) return;
        Looper main = Looper.getMainLooper();
        Looper mine = Looper.myLooper();
        if (mine != main) {
            throw new RuntimeException(new Throwable("A WebView method was called on thread '"
                    + Thread.currentThread().getName() + "'. All WebView methods must be called on the same thread. "
                    + "(Expected Looper " + main + " called on " + mine + ", FYI main Looper is " + main + ")"));
        }
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        checkThread();
        super.addJavascriptInterface(object, name);
        engine().addInterface(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        checkThread();
        super.removeJavascriptInterface(name);
        engine().removeInterface(name);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        checkThread();
        if (url == null) return;
        String trimmed = url.trim();
        if (trimmed.regionMatches(true, 0, "javascript:", 0, 11)) {
            if (!jsEnabled()) return; // ignored with JavaScript off, as on the phone
            // As a URL: tabs and newlines are dropped, then %XX sequences decoded (Chromium does both).
            engine().javascriptUrl(RhinoWebViewEngine.percentDecode(trimmed.substring(11).replaceAll("[\\t\\n\\r]", "")));
            return;
        }
        withoutShadowCallbacks(() -> super.loadUrl(url, additionalHttpHeaders));
        String lower = trimmed.toLowerCase(Locale.ROOT);
        boolean fetch = lower.startsWith("file:") || lower.startsWith("data:")
                || lower.startsWith("http://") || lower.startsWith("https://");
        engine().load(new RhinoWebViewEngine.Load(trimmed, trimmed, fetch ? null : "", trimmed, fetch, jsEnabled()));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        checkThread();
        withoutShadowCallbacks(() -> super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl));
        String html = data == null ? "" : data;
        if ("base64".equalsIgnoreCase(encoding)) html = decodeBase64(html);
        if (!isHtml(mimeType)) html = "";
        String base = baseUrl == null || baseUrl.trim().isEmpty() || baseUrl.regionMatches(true, 0, "data:", 0, 5) ? null : baseUrl.trim();
        String reported = historyUrl == null || historyUrl.isEmpty() ? "about:blank" : historyUrl;
        engine().load(new RhinoWebViewEngine.Load(reported, base != null ? base : "about:blank", html, base, false, jsEnabled()));
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        checkThread();
        withoutShadowCallbacks(() -> super.loadData(data, mimeType, encoding));
        String raw = data == null ? "" : data;
        boolean base64 = "base64".equalsIgnoreCase(encoding);
        String html = base64 ? decodeBase64(raw) : RhinoWebViewEngine.percentDecode(raw);
        if (!isHtml(mimeType)) html = "";
        String mime = mimeType == null || mimeType.isEmpty() ? "text/html" : mimeType;
        String reported = "data:" + mime + (base64 ? ";base64" : "") + "," + raw;
        engine().load(new RhinoWebViewEngine.Load(reported, reported, html, null, false, jsEnabled()));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        checkThread();
        super.evaluateJavascript(script, callback);
        engine().evaluate(script == null ? "" : script, callback);
    }

    @Implementation
    @Override
    protected void reload() {
        checkThread();
        super.reload();
        engine().reload();
    }

    @Implementation
    @Override
    protected void destroy() {
        checkThread();
        super.destroy();
        RhinoWebViewEngine e;
        synchronized (this) {
            e = engine;
        }
        if (e != null) e.destroy();
    }

    // ------------------------------------------------------------------ helpers

    private boolean jsEnabled() {
        return webView.getSettings().getJavaScriptEnabled();
    }

    private static boolean isHtml(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) return true;
        String m = mimeType.toLowerCase(Locale.ROOT);
        return m.contains("html") || m.contains("xml");
    }

    private static String decodeBase64(String s) {
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static Field pageLoadTypeField;
    private static boolean pageLoadTypeLookedUp;

    /**
     * ShadowWebView fires its own (script-less) page callbacks when a test chose
     * performSuccessfulPageLoadClientCallbacks(); here the engine fires them after the scripts,
     * so ShadowWebView's are suppressed while it records the load.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void withoutShadowCallbacks(Runnable superCall) {
        Field f = pageLoadType();
        Object saved = null;
        if (f != null) {
            try {
                saved = f.get(this);
                f.set(this, Enum.valueOf((Class) f.getType(), "UNDEFINED"));
            } catch (ReflectiveOperationException | RuntimeException e) {
                f = null;
            }
        }
        try {
            superCall.run();
        } finally {
            if (f != null) {
                try {
                    f.set(this, saved);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // keep UNDEFINED
                }
            }
        }
    }

    private static synchronized Field pageLoadType() {
        if (!pageLoadTypeLookedUp) {
            pageLoadTypeLookedUp = true;
            try {
                Field f = ShadowWebView.class.getDeclaredField("pageLoadType");
                f.setAccessible(true);
                pageLoadTypeField = f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                pageLoadTypeField = null;
            }
        }
        return pageLoadTypeField;
    }
}
