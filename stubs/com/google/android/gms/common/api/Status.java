/*
 * Stand-in for Google Play services' Status (play-services-base): not served at the version this
 * code calls. Code 0 is success.
 */
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
