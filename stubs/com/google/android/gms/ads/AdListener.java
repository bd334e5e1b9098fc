/*
 * Stand-in for Google Play services' AdListener (play-services-ads): not served at the version
 * this code calls. Empty callbacks for subclasses; the stand-in ads serve nothing, so none is
 * ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
