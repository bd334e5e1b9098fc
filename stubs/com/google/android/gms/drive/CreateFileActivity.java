/*
 * Stand-in for Google Drive's create-file screen (play-services-drive): not served at the version
 * this code calls. Drive is a cloud server; here the user's Drive is the local folder
 * files/google-drive/. The screen stores the contents there under their title (a clash gets
 * " (2)", " (3)", ... before the extension, since Drive keeps both files) and answers RESULT_OK,
 * as Drive's own does once the file is saved; RESULT_CANCELED if it cannot be stored.
 * Declare it in the manifest.
 */
package com.google.android.gms.drive;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CreateFileActivity extends Activity {

    static final String EXTRA_CONTENTS = "com.google.android.gms.drive.CONTENTS";
    static final String EXTRA_TITLE = "com.google.android.gms.drive.TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File source = new File(getIntent().getStringExtra(EXTRA_CONTENTS));
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null || title.length() == 0) title = source.getName();

        File folder = new File(getFilesDir(), "google-drive");
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot make " + folder);
            File target = freeName(folder, title);
            copy(source, target);
            Log.d("Drive", "Stored " + target);
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.e("Drive", "Cannot store " + title, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static File freeName(File folder, String title) {
        File target = new File(folder, title);
        int dot = title.lastIndexOf('.');
        String base = dot > 0 ? title.substring(0, dot) : title;
        String extension = dot > 0 ? title.substring(dot) : "";
        for (int n = 2; target.exists(); n++) {
            target = new File(folder, base + " (" + n + ")" + extension);
        }
        return target;
    }

    private static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
