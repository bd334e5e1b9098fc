/*
 * Stand-in for the Dropbox core SDK's file metadata, under the shrunk name the app uses
 * (com.dropbox.core.v2.files.e = FileMetadata), which the served jar lacks. Returned by
 * DbxUserFilesRequests.upload once the file is stored.
 */
package com.dropbox.core.v2.files;

public class e {
}
