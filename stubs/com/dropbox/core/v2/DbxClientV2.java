/*
 * Stand-in for the Dropbox core SDK's v2 client (com.dropbox.core.v2.DbxClientV2). The served
 * Dropbox SDK talks only to Dropbox's own hosts, which can't be reached here. This client works on
 * a local folder standing for the user's Dropbox (files/dropbox in the app's data), so it takes a
 * Context instead of the SDK's request config.
 */
package com.dropbox.core.v2;

import android.content.Context;

import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

public class DbxClientV2 {
    private final DbxUserFilesRequests files;

    public DbxClientV2(Context context, String accessToken) {
        if (accessToken == null)
            throw new IllegalArgumentException("accessToken");
        files = new DbxUserFilesRequests(new File(context.getApplicationContext().getFilesDir(), "dropbox"));
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}
