/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.verticalscroll.VerticalScroll
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.verticalscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView that takes over a gesture only when it is mainly vertical, so horizontal swipes
 * keep reaching the children and the activity's swipe detection.
 */
public class VerticalScroll extends ScrollView {

    private final int touchSlop;
    private float downX;
    private float downY;

    public VerticalScroll(Context context) {
        this(context, null);
    }

    public VerticalScroll(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public VerticalScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (dx > touchSlop && dx > dy) return false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
