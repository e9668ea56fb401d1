/*
 * Stand-in for the Google Maps class com.google.android.gms.maps.model.CameraPosition (part of
 * Google Play services, a host program on the phone, not served here), written from its callers
 * in this app.
 */
package com.google.android.gms.maps.model;

/** Where the map looks: the centre point and the zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng mTarget = new LatLng(0, 0);
        private float mZoom;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
