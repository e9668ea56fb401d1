/*
 * Shows a chosen LookupItem in an edit field, where the item wraps a TabGen record and is rendered
 * as the plain text of its first value with HTML markup removed. setItem stores the item and
 * replaces the shown text. Every text change, including the one setItem causes, clears any error
 * set on the field, and the cursor is hidden when the field is created.
 */
package com.belsaro.mdc.android.gui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.belsaro.mdc.android.model.TabGen;

public class LookupEditText extends AppCompatEditText {

    /**
     * Null until setItem is called; text typed straight into the field does not change it, so only
     * setItem keeps the item and the shown text in step.
     */
    private LookupItem mItem = null;

    public LookupEditText(Context context) {
        super(context);
        init();
    }

    public LookupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LookupEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LookupItem getItem() {
        return mItem;
    }

    public void setItem(LookupItem item) {
        mItem = item;
        if (mItem != null) {
            setText(mItem.toString());
        } else {
            setText("");
        }
    }

    /**
     * Run by each constructor after super, so each instance gets exactly one watcher.
     */
    private void init() {
        setCursorVisible(false);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                setError(null);
            }
        });

    }

    public static class LookupItem {
        private TabGen tg;
        public LookupItem(TabGen tg) {
            this.tg = tg;
        }
        public TabGen getTg() {
            return tg;
        }
        @Override
        public String toString() {
            // A null TabGen renders as empty text, matching what setItem(null) shows.
            if (tg != null) {
                return Html.fromHtml(tg.getVal01()).toString();
            }
            return "";
        }
    }
}
