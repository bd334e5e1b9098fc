/*
 * Stand-in for Google Play services' analytics Tracker (play-services-analytics, v4): not served
 * at the version this code calls. Plain: logs each hit and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.d("GoogleAnalytics", "hit (not sent): " + hit);
    }
}
