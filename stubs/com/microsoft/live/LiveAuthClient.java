/*
 * Stand-in for the Microsoft Live SDK's LiveAuthClient. The Live SDK is not served by any
 * registry here. Sign-in is plain: login answers CONNECTED with a new session on the main thread
 * once the caller has returned, as a sign-in does, and logout forgets the session.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LiveAuthClient {
    private final Context context;
    private LiveConnectSession session;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context.getApplicationContext();
    }

    public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
        session = new LiveConnectSession(context);
        final LiveConnectSession signedIn = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAuthComplete(LiveStatus.CONNECTED, signedIn, null);
            }
        });
    }

    /**
     * Sign out. The app always passes null, so no callback is made.
     */
    public void logout(LiveAuthListener listener) {
        session = null;
    }
}
