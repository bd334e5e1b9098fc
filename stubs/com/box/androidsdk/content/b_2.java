/*
 * Stand-in for the Box Android SDK's file API, under the shrunk name the app uses
 * (com.box.androidsdk.content.b_2 = BoxApiFile; a(...) = the upload request, k() = send). The Box
 * SDK is not served by any registry here and Box can't be reached. The upload is a small working
 * replacement: it stores the stream under its name in a local folder standing for the user's Box
 * (files/box in the app's data; folder id "0" is its root, any other id a folder in it). A file of
 * the same name is replaced.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class b_2 {
    private final c session;

    public b_2(c session) {
        this.session = session;
    }

    /** The upload request for a stream, to be sent with k(). */
    public UploadRequest a(InputStream stream, String name, String folderId) {
        return new UploadRequest(stream, name, folderId);
    }

    public class UploadRequest {
        private final InputStream stream;
        private final String name;
        private final String folderId;

        UploadRequest(InputStream stream, String name, String folderId) {
            this.stream = stream;
            this.name = name;
            this.folderId = folderId;
        }

        /** Sends the upload (synchronously) and returns the stored file. */
        public File k() throws IOException {
            if (session.f() == null)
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
