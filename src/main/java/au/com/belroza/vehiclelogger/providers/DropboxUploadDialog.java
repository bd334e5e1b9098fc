/*
 * Shows a loading dialog while a report file is uploaded to Dropbox, getting an access token first
 * if needed. onResume drives the flow: it takes the token saved in preferences or, failing that,
 * one returned by the Dropbox auth flow, which it saves. It hands the token to onAccessToken,
 * which initialises the shared client and starts UploadFileTask. With no token at all it launches
 * OAuth, and the next onResume after the user returns picks up the token. The task's callback
 * dismisses the dialog and reports the outcome with a toast.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.dropbox.DropboxClientProvider;
import au.com.belroza.vehiclelogger.providers.dropbox.UploadFileTask;

import com.crashlytics.android.Crashlytics;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;

public class DropboxUploadDialog extends DialogFragment {

    public static DropboxUploadDialog newInstance() {
        DropboxUploadDialog fragment = new DropboxUploadDialog();
        return fragment;
    }

    /**
     * Shows only the loading layout; the upload starts from onResume, not here.
     */
    public Dialog onCreateDialog(Bundle args) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_loading, null);
        dialog.setView(layout);

        return dialog.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ReportProvider", "Dropbox - onResume");
        // Preferences are reached through the application context held statically by
        // AnalyticsProvider, not through this fragment's activity.
        Globals globals = (Globals) AnalyticsProvider.context.getApplicationContext();
        SharedPreferences prefs = globals.getPrefs();
        String accessToken = prefs.getString("dropbox-access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("dropbox-access-token", accessToken).apply();
                onAccessToken(accessToken);
            }
        } else {
            onAccessToken(accessToken);
        }
        // The Dropbox user id is written only when it is non-null and differs from the stored one.
        String uid = Auth.getUid();
        String userId = prefs.getString("dropbox-user-id", null);
        if (uid != null && !uid.equals(userId)) {
            prefs.edit().putString("dropbox-user-id", uid).apply();
        }
        // accessToken is still null only when neither preferences nor Auth supplied one, so
        // authentication starts and no upload runs on this pass.
        if (accessToken == null)
            Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
    }

    private void onAccessToken(String token) {
        DropboxClientProvider.init(token);
        uploadFile();
    }

    private void uploadFile() {
        new UploadFileTask(getActivity(), DropboxClientProvider.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                // ReportProvider.shareToDropbox runs before the success toast and the dismissal.
                ReportProvider.shareToDropbox();
                showToast(getString(R.string.report_dropbox_success) + " " + ReportProvider.fileName);
                dismiss();
            }

            @Override
            public void onError(Exception error) {
                dismiss();
                Crashlytics.log(Log.ERROR, "ReportProvider", "Dropbox - Upload File error, " + Globals.stackTraceToString(error));
                Crashlytics.logException(error);
                showToast(getString(R.string.report_dropbox_failure));
            }
        }).execute();
    }

    public void showToast(final String message) {
        // Posts the toast to the UI thread so it can be called from any thread. Any exception
        // while showing it is swallowed.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        });
    }
}
