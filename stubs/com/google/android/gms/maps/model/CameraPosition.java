/*
 * Stand-in for Google Play services' CameraPosition (play-services-maps): not served at the
 * version this code calls. Where GoogleMap's camera points, for reading back.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
