/*
 * Stand-in for Google Play services' MetadataChangeSet (play-services-drive): not served at the
 * version this code calls. A new file's title.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    public static class Builder {
        private String title;

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
