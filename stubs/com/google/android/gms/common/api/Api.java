/*
 * Stand-in for Google Play services' Api (play-services-base): not served at the version this
 * code calls. Only names an API handed to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
