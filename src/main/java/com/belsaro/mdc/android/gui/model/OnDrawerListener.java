package com.belsaro.mdc.android.gui.model;

import android.view.View;

/**
 * Events of the FrmModel drawer layout (see setDrawerLayoutListener).
 */
public interface OnDrawerListener {

    /**
     * @param slideOffset from 0 (closed) to 1 (open)
     */
    public void onDrawerSlide(View drawerView, float slideOffset);

    public void onDrawerOpened(View drawerView);

    public void onDrawerClosed(View drawerView);

}
