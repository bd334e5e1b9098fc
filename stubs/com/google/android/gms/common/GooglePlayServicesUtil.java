/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): not served at
 * the version this code calls. The Play services app is a host on the phone; here it is always
 * available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
