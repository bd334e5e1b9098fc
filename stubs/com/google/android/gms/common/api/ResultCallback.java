/*
 * Stand-in for Google Play services' ResultCallback (play-services-base): not served at the
 * version this code calls. The code implements it raw, with onResult(Result).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
