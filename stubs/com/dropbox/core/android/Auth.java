/*
 * Stand-in for the Dropbox core SDK's Android sign-in helper (com.dropbox.core.android.Auth).
 * The served Dropbox SDK talks only to Dropbox's own hosts, which can't be reached here, so
 * sign-in is plain: startOAuth2Authentication signs the user in at once (getOAuth2Token and getUid
 * answer from then on) and opens AuthActivity, which closes itself, so the caller resumes as it
 * would on coming back from Dropbox's sign-in screen.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class Auth {
    private static String oauth2Token;
    private static String uid;

    private Auth() { }

    public static void startOAuth2Authentication(Context context, String appKey) {
        oauth2Token = UUID.randomUUID().toString();
        uid = "local";

        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The token of the last sign-in, or null if none has been started. */
    public static String getOAuth2Token() {
        return oauth2Token;
    }

    /** The user id of the last sign-in, or null if none has been started. */
    public static String getUid() {
        return uid;
    }
}
