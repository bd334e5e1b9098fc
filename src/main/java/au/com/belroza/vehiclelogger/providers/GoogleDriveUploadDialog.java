/*
 * Shows a loading dialog while a report file is uploaded to Google Drive through GoogleApiClient
 * and the Drive create-file screen. Creating the dialog builds the client once and connects it,
 * and onConnected calls startDriveUpload. On a worker thread, that method requests new Drive
 * contents, copies the report file into them and launches the create-file activity with request
 * code 20192. A connection failure that has a resolution is retried through request code 20193,
 * and onActivityResult reconnects on success. Each ending path sets finished and calls
 * finishUpload, which disconnects the client and dismisses the dialog on the UI thread.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GoogleDriveUploadDialog extends DialogFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built lazily in onCreateDialog and reused if the dialog is created again. finishUpload
     * disconnects it but does not clear the field.
     */
    private GoogleApiClient apiClient;

    /**
     * Set by newInstance, so the most recently created dialog can be reached statically.
     */
    public static GoogleDriveUploadDialog instance;
    /**
     * Gates dismissal in finishUpload. Each path that ends the upload sets it to true before
     * calling finishUpload.
     */
    private boolean finished = false;

    public static GoogleDriveUploadDialog newInstance() {
        instance = new GoogleDriveUploadDialog();
        return instance;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_loading, null);

        // connect() runs every time the dialog is created, including when the client was kept from
        // before.
        if(apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        apiClient.connect();
        dialog.setView(layout);

        return dialog.create();
    }

    /**
     * Runs on its own thread. Only exceptions thrown while requesting new contents reach the catch
     * below. Failures inside the result callback end the upload there.
     */
    private void startDriveUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Drive.DriveApi.newDriveContents(apiClient)
                            .setResultCallback(new ResultCallback() {
                                public void onResult(Result r) {
                                    DriveApi.DriveContentsResult result = (DriveApi.DriveContentsResult) r;
                                    if (!result.getStatus().isSuccess()) {
                                        Log.i("ReportProvider", "Failed to create new contents.");
                                        showToast(getString(R.string.report_drive_failure));
                                        finished = true;
                                        finishUpload();
                                        return;
                                    }

                                    // The MIME type follows the report's extension; any other
                                    // extension leaves it as an empty string.
                                    String mimeType = "";
                                    if (ReportProvider.filePath.endsWith(".pdf"))
                                        mimeType = "application/pdf";
                                    else if (ReportProvider.filePath.endsWith(".csv"))
                                        mimeType = "text/csv";

                                    Log.i("ReportProvider", "New contents created.");
                                    OutputStream outputStream = result.getDriveContents().getOutputStream();
                                    try {
                                        File file = new File(ReportProvider.filePath);
                                        FileInputStream fis = new FileInputStream(file);
                                        try {
                                            // The whole file is read into one buffer sized from
                                            // file.length(), so its size must fit in an int. A
                                            // single read call fills the buffer before its bytes
                                            // go to the Drive contents stream.
                                            byte[] data = new byte[(int) file.length()];
                                            fis.read(data);
                                            outputStream.write(data);
                                        } finally {
                                            fis.close();
                                        }
                                    } catch (IOException ioe) {
                                        Log.i("ReportProvider", "Unable to write file contents.");
                                        showToast(getString(R.string.report_drive_failure));
                                        finished = true;
                                        finishUpload();
                                        return;
                                    }

                                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                            .setMimeType(mimeType)
                                            .setTitle(ReportProvider.fileName)
                                            .build();
                                    // Hands the metadata and the filled contents to the Drive
                                    // create-file activity, which completes the save. Its result
                                    // comes back under request code 20192.
                                    IntentSender intentSender = Drive.DriveApi
                                            .newCreateFileActivityBuilder()
                                            .setInitialMetadata(changeSet)
                                            .setInitialDriveContents(result.getDriveContents())
                                            .build(apiClient);
                                    try {
                                        getActivity().startIntentSenderForResult(
                                                intentSender, 20192, null, 0, 0, 0);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.i("ReportProvider", "Failed to launch file chooser.");
                                    }
                                }
                            });
                } catch(Exception e) {
                    Crashlytics.log(Log.ERROR, "ReportProvider", "Google Drive - Upload File error, " + Globals.stackTraceToString(e));
                    Crashlytics.logException(e);
                    showToast(getString(R.string.report_drive_failure));
                    finished = true;
                    finishUpload();
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread because startDriveUpload's worker thread calls it. Failures while
     * showing the toast are ignored.
     */
    public void showToast(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } catch(Exception e) { }
            }
        });
    }

    /**
     * Disconnects first, then dismisses on the UI thread only when finished is set. An exception
     * from dismiss is caught there.
     */
    private void finishUpload() {
        if(apiClient != null)
            apiClient.disconnect();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (finished) {
                        dismiss();
                    }
                } catch(Exception e) {
                    finished = true;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 20192 is the create-file result: either outcome shows a toast and ends the upload. 20193
        // is the connection-resolution result: on success the client reconnects, which leads back
        // to onConnected and a new upload attempt.
        switch (requestCode) {
            case 20192:
                if(resultCode == Activity.RESULT_OK) {
                    Log.d("ReportProvider", "Google Drive - Upload File Complete");
                    showToast(getString(R.string.report_drive_success) + " " + ReportProvider.fileName);
                    finished = true;
                    finishUpload();
                } else {
                    Log.d("ReportProvider", "Google Drive - Upload File Failed");
                    showToast(getString(R.string.report_drive_failure));
                    finished = true;
                    finishUpload();
                }
                break;
            case 20193:
                if(resultCode == Activity.RESULT_OK)
                    apiClient.connect();
                else {
                    Log.d("ReportProvider", "Google Drive - Upload File Failed");
                    showToast(getString(R.string.report_drive_failure));
                    finished = true;
                    finishUpload();
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("ReportProvider", "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result.getErrorCode(), 0).show();
            Log.d("ReportProvider", "Google Drive - Upload File Failed");
            showToast(getString(R.string.report_drive_failure));
            finished = true;
            finishUpload();
            return;
        }
        try {
            result.startResolutionForResult(getActivity(), 20193);
        } catch (IntentSender.SendIntentException e) {
            Log.e("ReportProvider", "Exception while starting resolution activity", e);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("ReportProvider", "API client connected.");
        // Each successful connection, including the reconnect after a resolution, starts a new
        // upload attempt.
        startDriveUpload();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("ReportProvider", "GoogleApiClient connection suspended");
    }
}
