/*
 * Stand-in for the AndroidSwipeLayout library class com.daimajia.swipe.adapters.BaseSwipeAdapter
 * (not served by any registry), written from its callers in this app.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list adapter whose rows hold a {@link SwipeLayout}. Subclasses make a row's view in
 * {@link #generateView} and fill it in {@link #fillValues}; reused rows are closed first. In
 * {@link Attributes.Mode#Single} mode, opening a row closes the others.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    private Attributes.Mode mMode = Attributes.Mode.Multiple;
    private final Set<SwipeLayout> mLayouts = Collections.newSetFromMap(new WeakHashMap<>());

    /** Id of the {@link SwipeLayout} in the row at {@code position} (the row's root may have it). */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Makes a new row view. */
    public abstract View generateView(int position, ViewGroup parent);

    /** Fills {@code convertView} with the data at {@code position}. */
    public abstract void fillValues(int position, View convertView);

    public void setMode(Attributes.Mode mode) {
        mMode = mode;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : generateView(position, parent);
        View found = view.findViewById(getSwipeLayoutResourceId(position));
        if (found instanceof SwipeLayout) {
            SwipeLayout swipeLayout = (SwipeLayout) found;
            swipeLayout.closeNow();
            if (mLayouts.add(swipeLayout)) {
                swipeLayout.setSwipeListener(this::onOpen);
            }
        }
        fillValues(position, view);
        return view;
    }

    private void onOpen(SwipeLayout opened) {
        if (mMode == Attributes.Mode.Single) {
            for (SwipeLayout layout : mLayouts) {
                if (layout != opened) {
                    layout.close();
                }
            }
        }
    }
}
