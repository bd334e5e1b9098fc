/*
 * Stand-in for the Microsoft Live SDK's LiveAuthException. The Live SDK is not served by any
 * registry here; the app reads the error text through getError().
 */
package com.microsoft.live;

public class LiveAuthException extends Exception {
    private final String error;

    public LiveAuthException(String error) {
        super(error);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
