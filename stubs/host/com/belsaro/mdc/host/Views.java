/*
 * Host side (Robolectric), test source root stubs/host: walks the app's view trees the way a user
 * reads a screen (ids, texts, buttons), for the Driver. Stands in for nothing of the app.
 */
package com.belsaro.mdc.host;

import android.content.res.Resources;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** View-tree helpers: id names, the shown texts of a window, finding a view by id name or text. */
@DoNotInstrument
public final class Views {

    private Views() {
    }

    /** One shown text (or a clickable view with an id) of a window. */
    public static final class Shown {
        /** "activity" or "dialog". */
        public final String window;
        /** The view's own id name ("android:" before framework ids), or "(name)" of the nearest ancestor with an id, or "". */
        public final String id;
        /** Simple class name of the view. */
        public final String type;
        /** The text as the driver prints it (password fields masked, hint when empty). */
        public final String text;
        /** The raw text (TextView.getText(), a line of a WebView's page, or the content description of other views). */
        public final String rawText;
        public final boolean enabled;
        public final View view;

        Shown(String window, String id, String type, String text, String rawText, boolean enabled, View view) {
            this.window = window;
            this.id = id;
            this.type = type;
            this.text = text;
            this.rawText = rawText;
            this.enabled = enabled;
            this.view = view;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%-28s %-22s %s%s", id.isEmpty() ? "-" : id, type, text,
                    enabled ? "" : "  (disabled)");
        }
    }

    /** The id name of a view ("android:name" for framework ids), or "" when it has none or none with a name. */
    public static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || id == 0) return "";
        try {
            Resources res = v.getResources();
            String name = res.getResourceEntryName(id);
            String pkg = res.getResourcePackageName(id);
            return "android".equals(pkg) ? "android:" + name : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** The id name of the view or of its nearest ancestor with an id, the latter in parentheses. */
    static String idOrAncestor(View v) {
        String own = idName(v);
        if (!own.isEmpty()) return own;
        ViewParent p = v.getParent();
        while (p instanceof View) {
            String n = idName((View) p);
            if (!n.isEmpty() && !n.startsWith("android:")) return "(" + n + ")";
            p = p.getParent();
        }
        return "";
    }

    /** Whether an id name given by a user names this view ("name" or "android:name", "@id/name" accepted). */
    static boolean idMatches(View v, String wanted) {
        String w = wanted.trim();
        if (w.startsWith("@+id/")) w = w.substring(5);
        else if (w.startsWith("@id/")) w = w.substring(4);
        else if (w.startsWith("@android:id/")) w = "android:" + w.substring(12);
        String n = idName(v);
        return !n.isEmpty() && (n.equals(w) || n.equals("android:" + w));
    }

    /**
     * The views of a window a user could see, depth first: VISIBLE views whose ancestors are VISIBLE,
     * leaving out subtrees lying wholly beside the screen (closed drawers, other ViewPager pages).
     * Views below the fold of a scrolling view are kept: a user scrolls to them.
     */
    public static List<View> visibleViews(View root) {
        List<View> out = new ArrayList<>();
        int screenW = root.getResources().getDisplayMetrics().widthPixels;
        collect(root, out, screenW);
        return out;
    }

    private static void collect(View v, List<View> out, int screenW) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (besideScreen(v, screenW)) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, screenW);
            }
        }
    }

    private static boolean besideScreen(View v, int screenW) {
        if (v.getWidth() <= 0 || !v.isAttachedToWindow()) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return loc[0] + v.getWidth() <= 0 || loc[0] >= screenW;
    }

    /** Longest wait for a WebView's JavaScript thread to read its page's text. */
    private static final long PAGE_TEXT_WAIT_MS = 2000;
    /** Lines of a page listed at most. */
    private static final int PAGE_LINES_MAX = 100;

    /**
     * The shown texts of a window: TextViews (Buttons, EditTexts, ...) with text, the text of the
     * page a WebView shows (a line per block, each under the WebView's id name), and clickable
     * views with an id.
     */
    public static List<Shown> shownTexts(View root, String window) {
        List<Shown> out = new ArrayList<>();
        for (View v : visibleViews(root)) {
            if (v instanceof WebView && RhinoWebViewShadow.isShadowed((WebView) v)) {
                pageTexts((WebView) v, window, out);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String raw = String.valueOf(tv.getText());
                boolean edit = v instanceof EditText;
                if (raw.isEmpty() && !edit) continue;
                out.add(new Shown(window, idOrAncestor(v), v.getClass().getSimpleName(), display(tv), raw,
                        v.isEnabled(), v));
            } else {
                String id = idName(v);
                boolean clickable = v.isClickable() || v.hasOnClickListeners();
                if (!id.isEmpty() && clickable && (v instanceof ImageView || !(v instanceof ViewGroup)
                        || v.getContentDescription() != null)) {
                    String cd = v.getContentDescription() == null ? "" : v.getContentDescription().toString();
                    out.add(new Shown(window, id, v.getClass().getSimpleName(),
                            cd.isEmpty() ? "[clickable]" : "[" + cd + "]", cd, v.isEnabled(), v));
                }
            }
        }
        return out;
    }

    /** The lines of the page a WebView shows (its DOM as its scripts left it), quoted. */
    private static void pageTexts(WebView web, String window, List<Shown> out) {
        String id = idOrAncestor(web);
        String type = web.getClass().getSimpleName();
        String text = RhinoWebViewShadow.getVisibleText(web, PAGE_TEXT_WAIT_MS);
        if (text == null) {
            out.add(new Shown(window, id, type, "(page text not read: its script is still busy)", "", web.isEnabled(), web));
            return;
        }
        String[] lines = text.isEmpty() ? new String[0] : text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i == PAGE_LINES_MAX) {
                out.add(new Shown(window, id, type, "(" + (lines.length - i) + " more lines of the page)", "", web.isEnabled(), web));
                break;
            }
            out.add(new Shown(window, id, type, '"' + lines[i] + '"', lines[i], web.isEnabled(), web));
        }
    }

    private static String display(TextView tv) {
        String raw = String.valueOf(tv.getText());
        StringBuilder sb = new StringBuilder();
        if (tv instanceof CompoundButton) sb.append(((CompoundButton) tv).isChecked() ? "[x] " : "[ ] ");
        if (tv instanceof EditText) {
            int type = tv.getInputType();
            int variation = type & InputType.TYPE_MASK_VARIATION;
            boolean pwd = (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                    && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                    && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            if (raw.isEmpty()) {
                CharSequence hint = tv.getHint();
                sb.append("\"\"");
                if (hint != null && hint.length() > 0) sb.append("  hint \"").append(oneLine(hint.toString())).append('"');
                return sb.toString();
            }
            if (pwd) raw = "*".repeat(raw.length());
        }
        sb.append('"').append(oneLine(raw)).append('"');
        return sb.toString();
    }

    static String oneLine(String s) {
        return s.replace("\r", "").replace("\n", "\\n");
    }

    /** First view of root named by id name ("name#n": the n-th of that name), or null. */
    public static View findById(View root, String idName) {
        // "name#n": the n-th (from 1) of the views with that id (rows of a list, a grid, ...)
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(idName.trim());
        String id = nth.matches() ? nth.group(1) : idName;
        int left = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        for (View v : visibleViews(root)) {
            if (idMatches(v, id) && --left == 0) return v;
        }
        return null;
    }

    /**
     * First view of root showing this text: exact text, then the same ignoring case and outer spaces,
     * then the content description, then the first line of a text of several (a list item's title);
     * null when none.
     */
    public static View findByText(View root, String text) {
        List<View> views = visibleViews(root);
        for (View v : views) {
            if (v instanceof TextView && String.valueOf(((TextView) v).getText()).equals(text)) return v;
        }
        String t = text.trim();
        for (View v : views) {
            if (v instanceof TextView && String.valueOf(((TextView) v).getText()).trim().equalsIgnoreCase(t)) return v;
        }
        for (View v : views) {
            CharSequence cd = v.getContentDescription();
            if (cd != null && cd.toString().trim().equalsIgnoreCase(t)) return v;
        }
        for (View v : views) {
            if (v instanceof TextView && String.valueOf(((TextView) v).getText()).split("\n", 2)[0].trim().equalsIgnoreCase(t)) return v;
        }
        return null;
    }

    /**
     * Clicks as a finger would: the view itself or its nearest clickable ancestor gets performClick; an
     * item of an AdapterView (ListView, GridView) gets performItemClick. Returns what was clicked.
     */
    public static String click(View target) {
        View v = target;
        while (v != null) {
            ViewParent parent = v.getParent();
            if ((v.isClickable() || v.hasOnClickListeners()) && !(v instanceof AdapterView)) {
                if (!v.isEnabled()) throw new IllegalStateException("disabled: " + describe(v));
                v.performClick();
                return describe(v);
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) parent;
                int pos = av.getPositionForView(v);
                if (pos != AdapterView.INVALID_POSITION) {
                    av.performItemClick(v, pos, av.getItemIdAtPosition(pos));
                    return "item " + pos + " of " + describe(av);
                }
            }
            v = parent instanceof View ? (View) parent : null;
        }
        // Nothing clickable around it: a tap still reaches the view.
        if (!target.isEnabled()) throw new IllegalStateException("disabled: " + describe(target));
        target.performClick();
        return describe(target);
    }

    /** "id Type "text"" of a view, for messages. */
    public static String describe(View v) {
        StringBuilder sb = new StringBuilder();
        String id = idOrAncestor(v);
        if (!id.isEmpty()) sb.append(id).append(' ');
        sb.append(v.getClass().getSimpleName());
        if (v instanceof TextView) sb.append(" \"").append(oneLine(String.valueOf(((TextView) v).getText()))).append('"');
        return sb.toString();
    }

    /** The first EditText at or below v, or null. */
    public static EditText editTextIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editTextIn(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Whether v is a button of a dialog (material-dialogs md_button*, AlertDialog button1..3, any Button). */
    static boolean isDialogButton(View v) {
        String id = idName(v);
        return v instanceof Button || id.startsWith("md_button") || id.matches("android:button[123]");
    }

    /** All views of a type at or below root (visible or not). */
    public static <T> List<T> allOfType(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        allOfType(root, type, out);
        return out;
    }

    private static <T> void allOfType(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) allOfType(g.getChildAt(i), type, out);
        }
    }
}
