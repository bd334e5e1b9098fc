/*
 * Keeps the title, message and Play Services flag in the fragment's argument Bundle rather than in
 * fields, so the dialog can be rebuilt with the same content when the system recreates the
 * fragment. onCreateDialog reads them back into an AlertDialog, and onResume then applies the
 * app's dialog styling to the dialog that was built.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

/**
 * Shows an error title and message with an OK button. The Play Services form adds a button that
 * opens the store page of Google Play services so the user can install or update it.
 */
public class ErrorDialog extends DialogFragment {

    public static ErrorDialog newInstance(String title, String message) {
        // Passes false, so this form shows only the OK button.
        return newInstance(title, message, false);
    }

    public static ErrorDialog newInstance(String title, String message, boolean playServices) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("playServices", playServices);
        // Arguments are restored with the fragment, unlike fields set after construction.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, null);

        // Defaults to false, so a dialog built without the flag shows only OK.
        if (getArguments().getBoolean("playServices", false)) {
            builder.setNeutralButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.GooglePlayServices, AnalyticsProvider.AnalyticLabel.UpdateAttempt);
                    try {
                        // The market: scheme needs a store app; without one startActivity throws,
                        // and the catch below logs it so the click just closes the dialog.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "ErrorDialog", "Cannot open store for Google Play Services, " + e.getMessage());
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Styling is applied here because getDialog() returns the dialog built in onCreateDialog
        // by this point.
        DialogUtils.styleDialog(getActivity(), getDialog());
    }
}
