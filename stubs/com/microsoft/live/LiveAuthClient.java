/*
 * Stand-in for the Microsoft Live SDK's LiveAuthClient. The Live SDK is not served by any
 * registry here. Sign-in is plain: login answers CONNECTED with a new session at once, and the
 * shrunk a(listener) signs out (forgets the session).
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
    private final Context context;
    private LiveConnectSession session;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context.getApplicationContext();
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        session = new LiveConnectSession(context);
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
    }

    /**
     * Sign out. The app always passes null, so no callback is made.
     */
    public void a(LiveAuthListener listener) {
        session = null;
    }
}
