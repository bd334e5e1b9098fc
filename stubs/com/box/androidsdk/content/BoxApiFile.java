/*
 * Stand-in for the Box Android SDK's file API (com.box.androidsdk.content.BoxApiFile); its upload
 * request stands for the SDK's BoxRequestsFile.UploadFile. The Box SDK is not served by any
 * registry here and Box can't be reached. The upload is a small working
 * replacement: it stores the stream under its name in a local folder standing for the user's Box
 * (files/box in the app's data; folder id "0" is its root, any other id a folder in it). A file of
 * the same name is replaced.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    /** The upload request for a stream, to be sent with send(). */
    public UploadFile getUploadRequest(InputStream stream, String name, String folderId) {
        return new UploadFile(stream, name, folderId);
    }

    public class UploadFile {
        private final InputStream stream;
        private final String name;
        private final String folderId;

        UploadFile(InputStream stream, String name, String folderId) {
            this.stream = stream;
            this.name = name;
            this.folderId = folderId;
        }

        /** Sends the upload (synchronously) and returns the stored file. */
        public File send() throws IOException {
            if (session.getAuthInfo() == null)
                throw new IOException("Not signed in to Box");

            File root = new File(session.getApplicationContext().getFilesDir(), "box");
            File folder = "0".equals(folderId) ? root : new File(root, folderId);
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Cannot create folder " + folderId);

            File target = new File(folder, name);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                } finally {
                    out.close();
                }
            } finally {
                stream.close();
            }
            return target;
        }
    }
}
