package au.com.belroza.vehiclelogger.providers.dropbox;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import au.com.belroza.vehiclelogger.providers.ReportProvider;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads the latest report (ReportProvider.filePath) to the root of the user's Dropbox under
 * ReportProvider.fileName, then reports the stored file or the error on the UI thread.
 */
public class UploadFileTask extends AsyncTask<Void, Void, FileMetadata> {

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception error);
    }

    private final DbxClientV2 client;
    private final Callback callback;
    private Exception error;

    /**
     * The activity is the screen that started the upload; the callback reaches it.
     */
    public UploadFileTask(Activity activity, DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(Void... params) {
        try {
            Log.d("ReportProvider", "Dropbox - Uploading " + ReportProvider.filePath);
            InputStream in = new FileInputStream(new File(ReportProvider.filePath));
            try {
                return client.files().upload("/" + ReportProvider.fileName, in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onUploadComplete(result);
        }
    }
}
