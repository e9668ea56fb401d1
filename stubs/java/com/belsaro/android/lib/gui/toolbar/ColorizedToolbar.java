/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.toolbar.ColorizedToolbar (not
 * served by any registry), written from its callers. Own code, written from the callers and the
 * lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.toolbar;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Gives a toolbar's title, navigation icon, action icons and overflow icon one colour. */
public final class ColorizedToolbar {

    private ColorizedToolbar() {
    }

    /**
     * Colours the toolbar now, and once more after the activity's pending layout pass, so that
     * menu items inflated after this call get the colour too.
     */
    public static void colorizeToolbar(Toolbar toolbar, int color, Activity activity) {
        if (toolbar == null) return;
        apply(toolbar, color);
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().post(() -> apply(toolbar, color));
        }
    }

    private static void apply(Toolbar toolbar, int color) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        tint(toolbar.getNavigationIcon(), filter);
        tint(toolbar.getOverflowIcon(), filter);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(filter);
            } else if (child instanceof ActionMenuView) {
                tintMenu((ViewGroup) child, color, filter);
            }
        }
    }

    private static void tintMenu(ViewGroup menu, int color, PorterDuffColorFilter filter) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (item instanceof ImageView) {
                ((ImageView) item).setColorFilter(filter);
            } else if (item instanceof TextView) {
                TextView tv = (TextView) item;
                tv.setTextColor(color);
                for (Drawable d : tv.getCompoundDrawables()) tint(d, filter);
            }
        }
    }

    private static void tint(Drawable d, PorterDuffColorFilter filter) {
        if (d != null) d.mutate().setColorFilter(filter);
    }
}
