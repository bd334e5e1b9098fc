/*
 * Stand-in for Google Play services' CreateFileActivityBuilder (play-services-drive): not served
 * at the version this code calls. build() gives an IntentSender that opens CreateFileActivity,
 * the stand-in for Drive's create-file screen.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class CreateFileActivityBuilder {

    private MetadataChangeSet metadata;
    private DriveContents contents;

    CreateFileActivityBuilder() {
    }

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        this.metadata = metadata;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
        this.contents = contents;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent intent = new Intent(context, CreateFileActivity.class);
        intent.putExtra(CreateFileActivity.EXTRA_CONTENTS, contents.getFile().getPath());
        intent.putExtra(CreateFileActivity.EXTRA_TITLE, metadata != null ? metadata.getTitle() : null);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
