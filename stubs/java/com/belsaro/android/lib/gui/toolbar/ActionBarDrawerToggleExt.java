/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.toolbar.ActionBarDrawerToggleExt
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.toolbar;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

/** The support drawer toggle, forwarding the drawer callbacks to one extra listener. */
public class ActionBarDrawerToggleExt extends ActionBarDrawerToggle {

    public interface OnActionBarDrawerToggleListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private OnActionBarDrawerToggleListener listener;

    public ActionBarDrawerToggleExt(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescRes, int closeDescRes) {
        super(activity, drawerLayout, toolbar, openDescRes, closeDescRes);
    }

    public void setOnActionBarDrawerToggleListener(OnActionBarDrawerToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        if (listener != null) listener.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (listener != null) listener.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (listener != null) listener.onDrawerClosed(drawerView);
    }
}
