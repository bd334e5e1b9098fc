/*
 * Stand-in for the Box Android SDK's response of a finished request
 * (com.box.androidsdk.content.requests.BoxResponse). The Box SDK is not served by any registry
 * here; the app only asks isSuccess().
 */
package com.box.androidsdk.content.requests;

public class BoxResponse<E> {
    private final E result;
    private final Exception exception;

    public BoxResponse(E result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null && result != null;
    }
}
