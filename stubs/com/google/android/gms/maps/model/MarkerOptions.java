/*
 * Stand-in for Google Play services' MarkerOptions (play-services-maps): not served at the
 * version this code calls. Keeps a marker's position and title; GoogleMap keeps the added ones.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
