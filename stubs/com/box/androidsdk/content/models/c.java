/*
 * Stand-in for the Box Android SDK's session, under the shrunk name the app uses
 * (com.box.androidsdk.content.models.c = BoxSession). The Box SDK is not served by any registry
 * here. Sign-in is plain: i() (authenticate) creates the auth info, calls the listener's created
 * callback b(info), and returns a task that has already succeeded. j() logs out.
 */
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.e;
import com.box.androidsdk.content.requests.h;

public class c {
    private final Context context;
    private BoxAuthentication.a authListener;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    public c(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the session's auth listener. */
    public void a(BoxAuthentication.a listener) {
        authListener = listener;
    }

    /** Authenticates. */
    public e<c> i() {
        authInfo = new BoxAuthentication.BoxAuthenticationInfo();
        if (authListener != null)
            authListener.b(authInfo);
        e<c> task = new e<c>();
        task.complete(new h<c>(this, null));
        return task;
    }

    /** The current auth info, or null when signed out. */
    public BoxAuthentication.BoxAuthenticationInfo f() {
        return authInfo;
    }

    /** Logs out. */
    public void j() {
        BoxAuthentication.BoxAuthenticationInfo info = authInfo;
        authInfo = null;
        if (authListener != null)
            authListener.b(info, null);
    }

    public Context getApplicationContext() {
        return context;
    }
}
