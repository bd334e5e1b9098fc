/*
 * Stand-in for Google Play services' InterstitialAd (play-services-ads): not served at the
 * version this code calls. Plain: it serves no ads, so it is never loaded and show() shows
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "loadAd: no ads are served");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
