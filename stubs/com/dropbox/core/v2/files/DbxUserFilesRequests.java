/*
 * Stand-in for the Dropbox core SDK's file requests (com.dropbox.core.v2.files), reached through
 * DbxClientV2.files(). Dropbox's hosts can't be reached here, so upload is a small working
 * replacement: it stores the stream at its Dropbox path ("/folder/name.ext") in the local folder
 * standing for the user's Dropbox, replacing a file already there, and returns its metadata.
 */
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxUserFilesRequests {
    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
    }

    /** Uploads the whole stream to path (synchronously). Does not close the stream. */
    public FileMetadata upload(String path, InputStream in) throws IOException {
        if (path == null || !path.startsWith("/") || path.endsWith("/"))
            throw new IllegalArgumentException("Bad Dropbox path: " + path);

        File target = new File(root, path.substring(1));
        File folder = target.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create folder for " + path);

        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } finally {
            out.close();
        }
        return new FileMetadata();
    }
}
