/*
 * Stand-in for Google Play services' Drive entry point (play-services-drive): not served at the
 * version this code calls (the Drive Android API was dropped later). Drive is a cloud server;
 * here it is a local folder, see DriveApi and CreateFileActivity.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Drive {

    public static final Api API = new Api("Drive.API");

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi();
}
