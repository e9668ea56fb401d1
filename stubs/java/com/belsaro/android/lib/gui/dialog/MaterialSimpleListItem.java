/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.MaterialSimpleListItem
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One row of a {@link MaterialSimpleListAdapter}: an id, a text and an optional icon. */
public class MaterialSimpleListItem {

    private final long id;
    private final CharSequence content;
    private final Drawable icon;
    private final int backgroundColor;

    private MaterialSimpleListItem(Builder b) {
        id = b.id;
        content = b.content;
        icon = b.icon;
        backgroundColor = b.backgroundColor;
    }

    public long getId() {
        return id;
    }

    public CharSequence getContent() {
        return content;
    }

    public Drawable getIcon() {
        return icon;
    }

    /** The colour behind the icon; 0 means none. */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public static class Builder {

        private final Context context;
        private long id;
        private CharSequence content;
        private Drawable icon;
        private int backgroundColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder icon(int drawableRes) {
            this.icon = context.getDrawable(drawableRes);
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public MaterialSimpleListItem build() {
            return new MaterialSimpleListItem(this);
        }
    }
}
