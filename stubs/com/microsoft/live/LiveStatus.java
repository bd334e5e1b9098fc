/*
 * Stand-in for the Microsoft Live SDK's LiveStatus (sign-in state). The Live SDK is not served by
 * any registry here; the app only compares against CONNECTED.
 */
package com.microsoft.live;

public enum LiveStatus {
    CONNECTED
}
