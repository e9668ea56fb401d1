/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.SupportMapFragment (part of Google
 * Play services, a host program on the phone, not served here), written from its callers in this
 * app.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment holding a {@link GoogleMap}. Its view is a frame where no map is drawn: a tap on it
 * is a tap on the map's centre; an open info window shows there as its marker's title.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    /** Hands the map to {@code callback} on the main thread, after the current message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        mMap.attach(frame);
        return frame;
    }
}
