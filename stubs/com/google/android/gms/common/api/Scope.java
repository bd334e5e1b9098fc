/*
 * Stand-in for Google Play services' Scope (play-services-base): not served at the version this
 * code calls. Only names an OAuth scope handed to GoogleApiClient.Builder.addScope.
 */
package com.google.android.gms.common.api;

public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
