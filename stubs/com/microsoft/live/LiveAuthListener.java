/*
 * Stand-in for the Microsoft Live SDK's LiveAuthListener (sign-in callbacks). The Live SDK is not
 * served by any registry here; these are the two callbacks the app implements.
 */
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
