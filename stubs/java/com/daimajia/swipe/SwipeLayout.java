/*
 * Stand-in for the AndroidSwipeLayout library view com.daimajia.swipe.SwipeLayout (not served by
 * any registry), written from its callers in this app.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame whose last child (the surface) can be dragged to the left to uncover the children
 * under it (the bottom views, e.g. a delete button at the right edge). Released past half way,
 * the surface opens by the width of the first bottom view; otherwise it closes again.
 */
public class SwipeLayout extends FrameLayout {

    /** Hears the layout open. */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);
    }

    private static final long SETTLE_MILLIS = 200;

    private final int mTouchSlop;
    private SwipeListener mSwipeListener;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        mSwipeListener = listener;
    }

    /** Slides the surface back over the bottom views. */
    public void close() {
        View surface = surface();
        if (surface != null) {
            surface.animate().translationX(0).setDuration(SETTLE_MILLIS).start();
        }
    }

    /** Slides the surface aside, uncovering the bottom views. */
    public void open() {
        View surface = surface();
        if (surface != null) {
            surface.animate().translationX(-openDistance()).setDuration(SETTLE_MILLIS).start();
            if (mSwipeListener != null) {
                mSwipeListener.onOpen(this);
            }
        }
    }

    /** Closes without animation, e.g. before the layout is reused for another row. */
    public void closeNow() {
        View surface = surface();
        if (surface != null) {
            surface.animate().cancel();
            surface.setTranslationX(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return isHorizontalDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = surface();
        if (surface == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || isHorizontalDrag(ev)) {
                    float x = mStartTranslation + ev.getX() - mDownX;
                    surface.setTranslationX(Math.max(-openDistance(), Math.min(0, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (-surface.getTranslationX() > openDistance() / 2f) {
                        open();
                    } else {
                        close();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        View surface = surface();
        mStartTranslation = surface != null ? surface.getTranslationX() : 0;
        mDragging = false;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (!mDragging && dx > mTouchSlop && dx > dy) {
            mDragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int openDistance() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }
}
