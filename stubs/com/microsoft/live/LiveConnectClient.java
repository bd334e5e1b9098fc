/*
 * Stand-in for the Microsoft Live SDK's LiveConnectClient. The Live SDK is not served by any
 * registry here and OneDrive can't be reached. upload is a small working replacement: it copies
 * the file into a local folder standing for the user's OneDrive (files/onedrive in the app's data;
 * "me/skydrive" is its root, any other path a folder in it). With OverwriteOption.Rename a taken
 * name gets a free one ("name (1).ext", "name (2).ext", ...) and the existing file is kept.
 */
package com.microsoft.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LiveConnectClient {
    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    /**
     * Runs synchronously and returns the stored file.
     */
    public File upload(String path, String filename, File file, OverwriteOption overwrite) throws IOException {
        File root = new File(session.getContext().getFilesDir(), "onedrive");
        File folder = "me/skydrive".equals(path) ? root : new File(root, path);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create folder " + path);

        File target = new File(folder, filename);
        if (target.exists() && overwrite == OverwriteOption.Rename) {
            int dot = filename.lastIndexOf('.');
            String base = dot > 0 ? filename.substring(0, dot) : filename;
            String ext = dot > 0 ? filename.substring(dot) : "";
            for (int n = 1; target.exists(); n++)
                target = new File(folder, base + " (" + n + ")" + ext);
        }

        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }
}
