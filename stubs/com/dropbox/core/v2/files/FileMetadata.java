/*
 * Stand-in for the Dropbox core SDK's file metadata (com.dropbox.core.v2.files.FileMetadata).
 * Returned by DbxUserFilesRequests.upload once the file is stored.
 */
package com.dropbox.core.v2.files;

public class FileMetadata {
}
