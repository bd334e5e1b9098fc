/*
 * Stand-in for Google Play services' DriveApi (play-services-drive): not served at the version
 * this code calls. New contents are an empty file in the app's cache folder; the create-file
 * builder opens CreateFileActivity, which stores them in the local Drive folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    DriveApi() {
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContents contents = null;
        try {
            contents = new DriveContents(File.createTempFile("drive-contents", null, client.getContext().getCacheDir()));
        } catch (IOException e) {
            // Reported through the result's status.
        }
        final DriveContents result = contents;
        final Status status = new Status(result != null ? 0 : 8);
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DriveContents getDriveContents() {
                return result;
            }
        });
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }
}
