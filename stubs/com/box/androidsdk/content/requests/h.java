/*
 * Stand-in for the Box Android SDK's response of a finished request, under the shrunk name the
 * app uses (com.box.androidsdk.content.requests.h = BoxResponse). The Box SDK is not served by any
 * registry here; the app only asks c() = whether it succeeded.
 */
package com.box.androidsdk.content.requests;

public class h<E> {
    private final E result;
    private final Exception exception;

    public h(E result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean c() {
        return exception == null && result != null;
    }
}
