/*
 * Shows a loading dialog while it signs in to SkyDrive and uploads the report file that
 * ReportProvider names. onCreateDialog builds the auth client. The first onResume starts login
 * with this dialog as the listener. A CONNECTED result in onAuthComplete builds connectClient from
 * the session and starts uploadFile on a worker thread. The upload then marks the report as
 * shared, shows a toast, logs out and dismisses. Each failure path logs to Crashlytics and
 * dismisses the dialog. Every path except a non-CONNECTED status also shows the failure toast.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Implements LiveAuthListener itself, so login passes this and the sign-in result arrives in
 * onAuthComplete or onAuthError.
 */
public class SkyDriveUploadDialog extends DialogFragment implements LiveAuthListener {

	private LiveAuthClient authClient;
	/**
	 * Built from the session only after a CONNECTED status, before uploadFile starts; failure
	 * paths reset it to null.
	 */
	private LiveConnectClient connectClient;
	/** Set once login has started, so a later resume does not sign in and upload again. */
	private boolean loginStarted;

	public static SkyDriveUploadDialog newInstance() {
		return new SkyDriveUploadDialog();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent, because the AlertDialog built from it hosts the view.
		View content = inflater.inflate(R.layout.fragment_loading, null);
		
        authClient = new LiveAuthClient(getActivity(), "YOUR_LIVE_CLIENT_ID");
        
		builder.setView(content);
		return builder.create();
	}
	
	
	/**
	 * authClient is created in onCreateDialog, which runs before onResume, so login can use it
	 * here, once per dialog. Any failure dismisses.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("ReportProvider","SkyDrive - onResume");
		if (loginStarted)
			return;
		loginStarted = true;
		try {
			// The second scope is the one that allows writing files to SkyDrive, which the upload
			// needs.
			List<String> scopes = Arrays.asList("wl.signin", "wl.skydrive_update");
			authClient.login(getActivity(), scopes, this);
		}catch (Exception e) {
			Crashlytics.log(Log.ERROR, "ReportProvider", "SkyDrive - onResume Error, stack: " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
			showToast(getString(R.string.report_skydrive_failure));
			
			connectClient = null;
			dismiss();
		}
	}
	
	
	/**
	 * The upload runs off the UI thread, so messages go through showToast, which posts back to the
	 * UI thread. Its texts are read here, while the dialog is attached: it can leave its activity
	 * before the upload ends.
	 */
	private void uploadFile() {
		final String success = getString(R.string.report_skydrive_success) + " " + ReportProvider.fileName;
		final String failure = getString(R.string.report_skydrive_failure);
		new Thread(
				new Runnable() { 
					public void run() {
						try {
							File file = new File(ReportProvider.filePath);
							Log.d("ReportProvider","SkyDrive - Found file: " + file.getAbsolutePath());
							
							// Upload the report to SkyDrive
							Log.d("ReportProvider","SkyDrive - Upload File Begin");
							// This call blocks the worker thread until the transfer ends or
							// throws; OverwriteOption.Rename stores a clashing name under a new
							// name rather than replacing the existing file.
							connectClient.upload("me/skydrive", ReportProvider.fileName, file, OverwriteOption.Rename);
							
							// Reached only when the upload returned without throwing.
							ReportProvider.shareToSkyDrive();
							Log.d("ReportProvider","SkyDrive - Upload File Complete");
							
							// Done.
							showToast(success);
							// Success and failure end the same way: log out of the session, then
							// dismiss through the UI thread, because this code runs on the worker
							// thread.
							authClient.logout(null);
							DialogUtils.dismissOnUiThread(SkyDriveUploadDialog.this);
						}catch (Exception e) {
							Crashlytics.log(Log.ERROR, "ReportProvider", "SkyDrive - Upload File error, " + Globals.stackTraceToString(e));
							Crashlytics.logException(e);
							showToast(failure);
							authClient.logout(null);
							DialogUtils.dismissOnUiThread(SkyDriveUploadDialog.this);
						}
					}
				}
		).start();
	}
	
	
	/**
	 * Posts the toast to the UI thread so it can be called from the upload thread. If the dialog
	 * has left its activity, getActivity() returns null, and the resulting exception is reported
	 * rather than thrown. Errors inside the posted toast are dropped.
	 */
	public void showToast(final String message) {
		try {
			SkyDriveUploadDialog.this.getActivity().runOnUiThread(
					new Runnable() {
						public void run() {
							try {
								Toast.makeText(SkyDriveUploadDialog.this.getActivity().getApplicationContext(),  message, Toast.LENGTH_LONG).show();
							}catch (Exception e) {}
						}
					}
			);
		}catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	
	
	// OAuth authentication callback
	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session,	Object userData) {
		try {
			// Any other status logs out and dismisses without a toast.
			if (status == LiveStatus.CONNECTED) {
				Log.d("ReportProvider","SkyDrive - Authentication Success");
				connectClient = new LiveConnectClient(session);
				
				// connectClient is assigned first because the upload thread reads it.
				SkyDriveUploadDialog.this.uploadFile();
			}else {
				Log.d("ReportProvider","SkyDrive - Authentication Failed");
				connectClient = null;
				authClient.logout(null);
				dismiss();
			}
		}catch (Exception e) {
			Crashlytics.log(Log.ERROR, "ReportProvider", "SkyDrive - Authentication Complete Error, stack: " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
			
			showToast(getString(R.string.report_skydrive_failure));
			
			connectClient = null;
			dismiss();
		}
	}

	// OAuth authentication error callback
	@Override
	public void onAuthError(LiveAuthException e, Object userData) {
		try {
			// Only the error text goes into this log line; logException records the full
			// exception.
			Crashlytics.log(Log.ERROR, "ReportProvider", "SkyDrive - Authentication Error, stack: " + e.getError());
			Crashlytics.logException(e);
			showToast(getString(R.string.report_skydrive_failure));
	
			connectClient = null;
			authClient.logout(null);
		}catch (Exception ex) {
		}finally {
			// Dismisses whether or not the cleanup above threw.
			dismiss();
		}
	}


}
