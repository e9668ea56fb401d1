/*
 * Stand-in for the MuPDF viewer class com.belsaro.mupdf.MuPDFPageAdapter (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Gives {@link MuPDFReaderView} one view per page of a {@link MuPDFCore}: the drawn page, or a
 * grey placeholder naming the page where it cannot be drawn.
 */
public class MuPDFPageAdapter extends BaseAdapter {

    /** Widest page bitmap drawn, in pixels. */
    private static final int MAX_PAGE_WIDTH = 2048;

    private final Context mContext;
    private final MuPDFCore mCore;
    private final OnClickFieldListener mOnClickFieldListener;

    /**
     * @param onClickFieldListener hears taps on the pages; may be null
     */
    public MuPDFPageAdapter(Context context, MuPDFCore core, OnClickFieldListener onClickFieldListener) {
        mContext = context;
        mCore = core;
        mOnClickFieldListener = onClickFieldListener;
    }

    OnClickFieldListener getOnClickFieldListener() {
        return mOnClickFieldListener;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int width = parent != null ? parent.getWidth() : 0;
        if (width <= 0) {
            width = mContext.getResources().getDisplayMetrics().widthPixels;
        }
        Bitmap bitmap = mCore.renderPage(position, Math.min(width, MAX_PAGE_WIDTH));
        if (bitmap != null) {
            ImageView image = new ImageView(mContext);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            return image;
        }
        TextView placeholder = new TextView(mContext);
        placeholder.setText("Page " + (position + 1) + " / " + getCount());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        // Portrait page proportions (about 1 : 1.41).
        placeholder.setMinHeight(Math.round(width * 1.41f));
        return placeholder;
    }
}
