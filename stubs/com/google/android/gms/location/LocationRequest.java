/*
 * Stand-in for Google Play services' LocationRequest (play-services-location): not served at the
 * version this code calls. Holds the fastest interval that FusedLocationProviderApi hands on to
 * Android's LocationManager, which always uses GPS.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
