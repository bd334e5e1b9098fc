/*
 * Stand-in for Google Play services' fused LocationListener (play-services-location): not served
 * at the version this code calls. TripTracker overrides onLocationChanged only.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
