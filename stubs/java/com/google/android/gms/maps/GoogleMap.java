/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.GoogleMap (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that keeps its markers, camera, type and listeners and draws nothing. A tap on its view
 * (the fragment's frame) is a tap on the camera's target; a marker's open info window shows in
 * that view as its title, and a tap on it calls the info-window listener. A camera move calls the
 * camera-idle listener at once.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Supplies the views of info windows. */
    public interface InfoWindowAdapter {
        /** The whole window for {@code marker}, or null for the default frame. */
        View getInfoWindow(Marker marker);

        /** The window's content for {@code marker}, or null for the default content. */
        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private int mMapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private android.widget.FrameLayout mView;
    private android.widget.TextView mInfoWindow;

    GoogleMap() {}

    /** The view the map is in: a tap there is a tap on the camera's target. */
    void attach(android.widget.FrameLayout view) {
        mView = view;
        view.setOnClickListener(v -> {
            if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(mCameraPosition.target);
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, this::showInfoWindow);
        mMarkers.add(marker);
        return marker;
    }

    /** Shows the marker's title as its info window in the map's view; a tap calls the listener. */
    private void showInfoWindow(Marker marker) {
        if (mView == null) return;
        hideInfoWindow();
        mInfoWindow = new android.widget.TextView(mView.getContext());
        mInfoWindow.setText(marker.getTitle());
        mInfoWindow.setBackgroundColor(0xFFFFFFFF);
        mInfoWindow.setPadding(16, 16, 16, 16);
        mInfoWindow.setOnClickListener(v -> {
            if (mOnInfoWindowClickListener != null) mOnInfoWindowClickListener.onInfoWindowClick(marker);
        });
        mView.addView(mInfoWindow, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
    }

    private void hideInfoWindow() {
        if (mInfoWindow != null && mView != null) mView.removeView(mInfoWindow);
        mInfoWindow = null;
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
        hideInfoWindow();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Moves the camera; the move is done at once. */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.position;
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }
}
