/*
 * Stand-in for the Dropbox core SDK's file metadata, under the shrunk name the app uses
 * (com.dropbox.core.v2.files.e = FileMetadata), which the served jar lacks. Returned by
 * DbxUserFilesRequests.upload for the stored file.
 */
package com.dropbox.core.v2.files;

public class e {
    private final String name;
    private final String pathDisplay;
    private final long size;

    public e(String name, String pathDisplay, long size) {
        this.name = name;
        this.pathDisplay = pathDisplay;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }

    public long getSize() {
        return size;
    }
}
