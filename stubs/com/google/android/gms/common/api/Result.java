/*
 * Stand-in for Google Play services' Result (play-services-base): not served at the version this
 * code calls. The outcome of an API call, read through its Status.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
