/*
 * Stand-in for Google Play services' DriveContents (play-services-drive): not served at the
 * version this code calls. New contents are a local file that the create-file step copies into
 * the local Drive folder.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DriveContents {

    private final File file;
    private OutputStream outputStream;

    DriveContents(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    /** Always the same stream; null if the file cannot be opened. */
    public OutputStream getOutputStream() {
        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return outputStream;
    }
}
