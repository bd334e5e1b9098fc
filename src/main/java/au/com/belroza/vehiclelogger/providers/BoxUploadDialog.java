/*
 * Shows a loading dialog while it signs in to Box and uploads the report file at
 * ReportProvider.filePath. Each onResume calls authenticate, which starts a session only when none
 * exists; on success, onAuthCreated builds the files API and uploadFile sends the file on a
 * background thread. When the upload ends, whether it succeeds or fails, the session is cleared, a
 * toast reports the result and the dialog dismisses itself. The hosting activity is captured in a
 * static field in onCreateDialog and used for strings and toasts from the worker thread.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxResponse;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;

public class BoxUploadDialog extends DialogFragment implements BoxAuthentication.AuthListener {
    /**
     * Set in onCreateDialog and read by the upload thread and showToast, so onCreateDialog must
     * have run before an upload starts.
     */
    private static Activity activity;

    /**
     * Built in onAuthCreated and null until then; uploadFile depends on it, which is why
     * onAuthCreated is called first.
     */
    private BoxApiFile boxFilesApi;
    /**
     * Non-null while sign-in or upload is under way; authenticate does nothing while it is set.
     */
    private BoxSession boxSession = null;

    public BoxUploadDialog() { }

    public static BoxUploadDialog newInstance() {
        BoxUploadDialog dialog = new BoxUploadDialog();
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_loading, null);

        activity = getActivity();

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ReportProvider", "Box - onResume");

        // Runs on every resume; the null check in authenticate keeps a later resume from starting
        // a second session.
        authenticate();
    }

    private void uploadFile() {
        // The upload runs off the UI thread because send blocks until Box answers; results come
        // back through showToast and dismissOnUiThread.
        new Thread(new Runnable() {
                public void run() {
                    try {
                        File file = new File(ReportProvider.filePath);

                        Log.d("ReportProvider", "Box - Found file: " + file.getAbsolutePath());
                        Log.d("ReportProvider", "Box - Upload File Begin");

                        FileInputStream inStream = new FileInputStream(file);
                        try {
                            // Folder id "0" is the root of the user's Box account; the finally
                            // block closes the stream even when send throws.
                            boxFilesApi.getUploadRequest(inStream, file.getName(), "0").send();
                        } finally {
                            inStream.close();
                        }

                        ReportProvider.shareToBox();

                        Log.d("ReportProvider", "Box - Upload File Complete");
                        showToast(activity.getString(R.string.report_box_success) + " " + ReportProvider.fileName);

                        // Clearing the session lets a later authenticate call build a fresh one.
                        boxSession = null;
                        DialogUtils.dismissOnUiThread(BoxUploadDialog.this);
                    } catch (Exception ex) {
                        Log.e("ReportProvider", "Box - Upload File error, " + ex);
                        Crashlytics.logException(ex);

                        showToast(activity.getString(R.string.report_box_failure));

                        // On failure the session is also logged out before it is cleared.
                        if (boxSession != null)
                            boxSession.logout();

                        boxSession = null;
                        DialogUtils.dismissOnUiThread(BoxUploadDialog.this);
                    }
                }
            }).start();
    }

    private void authenticate() {
        if (boxSession == null) {
            // The SDK reads its client credentials from these static BoxConfig fields, so they are
            // set before the BoxSession is created.
            BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID"; //Box Key
            BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET"; //Box Secret

            boxSession = new BoxSession(getActivity());
            boxSession.setSessionAuthListener(this);
            boxSession.authenticate().addOnCompletedListener(new BoxFutureTask.OnCompletedListener<BoxSession>() {
                @Override
                public void onCompleted(BoxResponse<BoxSession> response) {
                    // When response.isSuccess() is false the upload never starts and the dialog
                    // stays open.
                    if (response.isSuccess()) {
                        BoxAuthentication.BoxAuthenticationInfo info = boxSession.getAuthInfo();
                        // Must run before uploadFile, because onAuthCreated creates the boxFilesApi
                        // the upload uses.
                        BoxUploadDialog.this.onAuthCreated(info);
                        uploadFile();
                    }
                }
            });
        }
    }

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) { }

    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
        boxFilesApi = new BoxApiFile(boxSession);
    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
        authenticate();
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {}

    /**
     * Posts to the UI thread because it is called from the upload thread; any error while showing
     * the toast is ignored.
     */
    public void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {}
                }
            });
    }
}
