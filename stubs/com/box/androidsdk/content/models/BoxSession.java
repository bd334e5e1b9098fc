/*
 * Stand-in for the Box Android SDK's session (com.box.androidsdk.content.models.BoxSession). The
 * Box SDK is not served by any registry here. Sign-in is plain: authenticate() creates the auth
 * info, calls the listener's onAuthCreated(info), and returns a task that has already succeeded.
 */
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.requests.BoxResponse;

public class BoxSession {
    private final Context context;
    private BoxAuthentication.AuthListener authListener;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    public BoxSession(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the session's auth listener. */
    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        authListener = listener;
    }

    /** Authenticates. */
    public BoxFutureTask<BoxSession> authenticate() {
        authInfo = new BoxAuthentication.BoxAuthenticationInfo();
        if (authListener != null)
            authListener.onAuthCreated(authInfo);
        BoxFutureTask<BoxSession> task = new BoxFutureTask<BoxSession>();
        task.complete(new BoxResponse<BoxSession>(this, null));
        return task;
    }

    /** The current auth info, or null when signed out. */
    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    /** Logs out. */
    public void logout() {
        BoxAuthentication.BoxAuthenticationInfo info = authInfo;
        authInfo = null;
        if (authListener != null)
            authListener.onLoggedOut(info, null);
    }

    public Context getApplicationContext() {
        return context;
    }
}
