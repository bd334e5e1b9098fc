/*
 * Stand-in for the Zendesk SDK's ZendeskConfig. The Zendesk SDK is not served by any registry
 * here; the app calls ZendeskConfig.INSTANCE.init(...) and setIdentity(...). It is plain: it only
 * logs (while Logger is on) and contacts no server. The help centre itself is
 * com.zendesk.sdk.support.HelpCenterActivity (a local screen).
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private static final String TAG = "ZendeskConfig";

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        if (Logger.isLoggable())
            Log.d(TAG, "init " + zendeskUrl);
    }

    public void setIdentity(Identity identity) {
        if (Logger.isLoggable())
            Log.d(TAG, "identity set");
    }
}
