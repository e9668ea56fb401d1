/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.helper.color.ColorHelper (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.helper.color;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.internal.MDTintHelper;

/** Colour arithmetic and parsing, and accent tinting of a view tree. */
public final class ColorHelper {

    private static final int DEFAULT_DARKEN_PERCENT = 20;

    private ColorHelper() {
    }

    /** The colour with its brightness lowered by 20%, alpha kept. */
    public static int getDarkerColor(int color) {
        return getDarkerColor(color, DEFAULT_DARKEN_PERCENT);
    }

    /** The colour with its brightness (HSV value) lowered by {@code percent} percent, alpha kept. */
    public static int getDarkerColor(int color, int percent) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float factor = 1f - Math.max(0, Math.min(100, percent)) / 100f;
        hsv[2] = hsv[2] * factor;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Tints the input widgets under {@code root} (check boxes, radio buttons, switches, edit
     * texts, progress and seek bars) with {@code accentColor}.
     */
    public static void applyAccentColor(View root, int accentColor) {
        if (root == null) return;
        if (root instanceof RadioButton) {
            MDTintHelper.setTint((RadioButton) root, accentColor);
        } else if (root instanceof CheckBox) {
            MDTintHelper.setTint((CheckBox) root, accentColor);
        } else if (root instanceof CompoundButton) {
            tintCompound((CompoundButton) root, accentColor);
        } else if (root instanceof SeekBar) {
            MDTintHelper.setTint((SeekBar) root, accentColor);
        } else if (root instanceof ProgressBar) {
            MDTintHelper.setTint((ProgressBar) root, accentColor);
        } else if (root instanceof EditText) {
            MDTintHelper.setTint((EditText) root, accentColor);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyAccentColor(group.getChildAt(i), accentColor);
            }
        }
    }

    /** Parses "#RRGGBB", "#AARRGGBB", "#RGB" (the '#' may be missing) or a colour name; else {@code defaultColor}. */
    public static int getFromHex(String hex, int defaultColor) {
        if (hex == null) return defaultColor;
        String s = hex.trim();
        if (s.isEmpty()) return defaultColor;
        if (s.charAt(0) != '#' && s.matches("[0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) s = "#" + s;
        if (s.length() == 4 && s.charAt(0) == '#') {
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        }
        try {
            return Color.parseColor(s);
        } catch (RuntimeException e) {
            return defaultColor;
        }
    }

    /** "#RRGGBB" (alpha dropped), as used in CSS. */
    public static String getHexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static void tintCompound(CompoundButton button, int color) {
        int off = Color.argb(0x8A, 0, 0, 0);
        ColorStateList list = new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                new int[]{Color.argb(0x42, 0, 0, 0), color, off});
        button.setButtonTintList(list);
    }
}
