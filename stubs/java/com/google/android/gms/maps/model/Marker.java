/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.model.Marker (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a map. It keeps what is set on it; nothing is drawn but its info window. Made by
 * {@link com.google.android.gms.maps.GoogleMap#addMarker}.
 */
public final class Marker {

    private final Collection<Marker> mOwner;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private String mTitle;
    private Object mTag;
    private final java.util.function.Consumer<Marker> mInfoWindow;

    /**
     * @param owner the markers of the map, which {@link #remove} takes this one out of
     * @param infoWindow what opens the marker's info window on its map
     */
    public Marker(MarkerOptions options, Collection<Marker> owner, java.util.function.Consumer<Marker> infoWindow) {
        mInfoWindow = infoWindow;
        mPosition = options.position;
        mTitle = options.title;
        mIcon = options.icon;
        mOwner = owner;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Opens the marker's info window (its title, in the map's view). */
    public void showInfoWindow() {
        mInfoWindow.accept(this);
    }

    /** Takes the marker off its map. */
    public void remove() {
        mOwner.remove(this);
    }
}
