/*
 * Stand-in for the MuPDF viewer class com.belsaro.mupdf.MuPDFReaderView (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one page of a {@link MuPDFPageAdapter} at a time. A vertical drag scrolls the page, a
 * horizontal fling moves to the next or previous page, and a tap is reported to the adapter's
 * {@link OnClickFieldListener} as a tap outside any field. No zoom, and links are not detected.
 *
 * <p>{@link #onMoveToChild} is called on the layout pass after the shown page changes; as in
 * MuPDF, not for the first page a new adapter shows (callers label that one themselves, before
 * their menu exists).
 */
public class MuPDFReaderView extends ViewGroup {

    private final GestureDetector mGestures;
    private MuPDFPageAdapter mAdapter;
    private View mPageView;
    private int mIndex = 0;
    private int mNotifiedIndex = -1;
    private boolean mFitWidth = false;
    private boolean mLinksEnabled = false;
    private OnClickLinkListener mOnClickLinkListener;

    public MuPDFReaderView(Context context) {
        super(context);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                OnClickFieldListener listener = mAdapter != null ? mAdapter.getOnClickFieldListener() : null;
                if (listener != null) {
                    listener.onClickOutOfField();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(0, clampScroll(getScrollY() + Math.round(dy)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > 2 * Math.abs(vy)) {
                    if (vx < 0) {
                        moveToNext();
                    } else {
                        moveToPrevious();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /** Shows the pages of {@code adapter}, starting with the first. */
    public void setAdapter(MuPDFPageAdapter adapter) {
        mAdapter = adapter;
        mIndex = 0;
        mNotifiedIndex = 0;
        showPage();
    }

    /** When true, pages are scaled to the view's width; otherwise they keep their own size. */
    public void setFitWidth(boolean fitWidth) {
        mFitWidth = fitWidth;
        requestLayout();
    }

    /** Index (0-based) of the shown page. */
    public int getDisplayedViewIndex() {
        return mIndex;
    }

    /** Shows page {@code index} (0-based); out-of-range values are ignored. */
    public void setDisplayedViewIndex(int index) {
        if (mAdapter == null || index < 0 || index >= mAdapter.getCount() || index == mIndex) {
            return;
        }
        mIndex = index;
        showPage();
    }

    /** Shows page {@code pageNumber}, counted from 1. */
    public void moveTo(int pageNumber) {
        setDisplayedViewIndex(pageNumber - 1);
    }

    public void moveToNext() {
        setDisplayedViewIndex(mIndex + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(mIndex - 1);
    }

    /** Draws the shown page again; {@code update} is accepted for either kind of refresh. */
    public void refresh(boolean update) {
        showPage();
    }

    /** Draws the shown page again, after its document changed. */
    public void update() {
        showPage();
    }

    /** Enables link handling; kept only, as links are not detected. */
    public void setLinksEnabled(boolean internalLinks, boolean externalLinks) {
        mLinksEnabled = internalLinks || externalLinks;
    }

    /** Sets who hears taps on links; kept only, as links are not detected. */
    public void setOnClickLinkListener(OnClickLinkListener listener) {
        mOnClickLinkListener = listener;
    }

    /** Drops the pages and the adapter. */
    public void destroy() {
        removeAllViews();
        mPageView = null;
        mAdapter = null;
    }

    /** Called after page {@code i} (0-based) has become the shown one. */
    protected void onMoveToChild(int i) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mPageView != null) {
            int childWidthSpec = mFitWidth && width > 0
                    ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mPageView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                height = mPageView.getMeasuredHeight();
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPageView != null) {
            int w = mPageView.getMeasuredWidth();
            int h = mPageView.getMeasuredHeight();
            int left = Math.max(0, (getWidth() - w) / 2);
            int top = Math.max(0, (getHeight() - h) / 2);
            mPageView.layout(left, top, left + w, top + h);
            scrollTo(0, clampScroll(getScrollY()));
        }
        if (mAdapter != null && mNotifiedIndex != mIndex) {
            mNotifiedIndex = mIndex;
            onMoveToChild(mIndex);
        }
    }

    private void showPage() {
        removeAllViews();
        mPageView = null;
        if (mAdapter != null && mIndex < mAdapter.getCount()) {
            mPageView = mAdapter.getView(mIndex, null, this);
            addView(mPageView);
        }
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    private int clampScroll(int y) {
        int max = mPageView == null ? 0 : Math.max(0, mPageView.getBottom() - getHeight());
        return Math.max(0, Math.min(y, max));
    }
}
