/*
 * Stand-in for Google Play services' AdRequest (play-services-ads): not served at the version
 * this code calls. Plain: nothing is ever requested.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
