/*
 * Stand-in for the Microsoft Live SDK's LiveConnectSession. The Live SDK is not served by any
 * registry here; the app only hands the session from LiveAuthClient.login to LiveConnectClient.
 * It remembers the app context, where the local folder standing for OneDrive lives.
 */
package com.microsoft.live;

import android.content.Context;

public class LiveConnectSession {
    private final Context context;

    LiveConnectSession(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }
}
