/*
 * Stand-in for Google Play services' LocationServices (play-services-location): not served at the
 * version this code calls. The fused provider here hands on to Android's own GPS provider.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
