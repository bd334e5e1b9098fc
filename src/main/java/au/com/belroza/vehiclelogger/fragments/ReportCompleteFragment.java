/*
 * Shows a dialog while a report is produced. It starts on a loading panel and switches to share
 * options through notifyReportComplete, or to an error panel through notifyReportFailed. Both post
 * to the UI thread of the activity captured in onCreateDialog. Sharing can go by email, as a local
 * file the user may open, or through four cloud upload dialogs. These are gated by
 * FeatureController and, for two of them, by API level, and locked ones lead to a premium prompt.
 * Much of the state is static: instance, both activity references and the three panels.
 * ReportProvider.reportReady is true from onStart until onDestroy.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.BoxUploadDialog;
import au.com.belroza.vehiclelogger.providers.DropboxUploadDialog;
import au.com.belroza.vehiclelogger.providers.GoogleDriveUploadDialog;
import au.com.belroza.vehiclelogger.providers.ReportProvider;
import au.com.belroza.vehiclelogger.providers.SkyDriveUploadDialog;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import java.io.File;

public class ReportCompleteFragment extends DialogFragment {
    /**
     * The fragment most recently made by newInstance, which gives other code a handle for the
     * notify methods.
     */
    public static ReportCompleteFragment instance;
    /**
     * Set in onCreate, and filled again in onStart and onResume if still null. showPremiumPrompt
     * prefers its fragment manager.
     */
    private static FragmentActivity activity;

    // declare layouts
    private static LinearLayout loadingLayout;
    /**
     * The loading, share and error panels are static, so every instance shares them and they hold
     * the views of the dialog built last. They are set in onCreateDialog and looked up again in
     * onResume if null.
     */
    private static LinearLayout shareLayout;
    private static LinearLayout errorLayout;

    private TextView completeText;

    /**
     * Set in onCreateDialog. Both notify methods post to it, so calling them before the dialog is
     * built fails.
     */
    private static Activity hostActivity;

    /**
     * False from onStart until the end of onResume, then true. This class never reads it.
     */
    public static boolean resumed = false;

    public static ReportCompleteFragment newInstance() {
        instance = new ReportCompleteFragment();
        return instance;
    }

    public ReportCompleteFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the report as ready while the dialog is started; onDestroy sets it back to false.
        ReportProvider.reportReady = true;
        resumed = false;
        if(activity == null) {
            activity = getActivity();
        }

        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ReportProvider.reportReady = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hostActivity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_complete_report, null);

        // The view is given to the builder before the null check, but a null view still ends in
        // returning no dialog.
        builder.setView(view);

        if(view != null) {
            LinearLayout shareEmailLayout = (LinearLayout) view.findViewById(R.id.shareEmail);
            LinearLayout sharePhoneLayout = (LinearLayout) view.findViewById(R.id.sharePhone);
            LinearLayout shareDropboxLayout = (LinearLayout) view.findViewById(R.id.shareDropbox);
            LinearLayout shareGoogleDriveLayout = (LinearLayout) view.findViewById(R.id.shareGoogleDrive);
            LinearLayout shareSkyDriveLayout = (LinearLayout) view.findViewById(R.id.shareSkyDrive);
            LinearLayout shareBoxLayout = (LinearLayout) view.findViewById(R.id.shareBox);
            Button finishButton = (Button) view.findViewById(R.id.btnShareFinish);
            Button finishButton2 = (Button) view.findViewById(R.id.btnShareFinish2);
            completeText = (TextView) view.findViewById(R.id.shareComplete);
            loadingLayout = (LinearLayout) view.findViewById(R.id.report_loading);
            shareLayout = (LinearLayout) view.findViewById(R.id.report_share);
            errorLayout = (LinearLayout) view.findViewById(R.id.report_error);

            shareEmailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email intent comes from ReportProvider and is shown through a chooser,
                    // so the user picks the mail app.
                    Intent i = ReportProvider.createEmailIntent(getActivity());
                    startActivity(Intent.createChooser(i, "Send Report"));
                }
            });
            sharePhoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path message is treated as HTML, and it is shown in a second dialog
                    // whose Open button tries to view the file.
                    String message = ReportProvider.getDeviceSharePath(getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder
                            .setMessage(Html.fromHtml(message))
                            .setPositiveButton(R.string.ok, null)
                            .setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        File openFile = new File(ReportProvider.filePath);

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The MIME type comes from the file extension: .pdf
                                        // becomes application/pdf and .csv becomes text/csv. Any
                                        // other extension sends the intent with no data.
                                        if (ReportProvider.filePath.endsWith(".pdf")) {
                                            intent.setDataAndType(Uri.fromFile(openFile), "application/pdf");
                                        } else if (ReportProvider.filePath.endsWith(".csv")) {
                                            intent.setDataAndType(Uri.fromFile(openFile), "text/csv");
                                        }
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                    } catch (Exception ex) {
                                        // If the viewer can't be started, only .pdf and .csv files
                                        // get a toast; for other extensions the failure stays
                                        // silent.
                                        if (ReportProvider.filePath.endsWith(".pdf")) {
                                            Toast.makeText(getActivity(), getString(R.string.error_open_pdf), Toast.LENGTH_LONG).show();
                                        } else if (ReportProvider.filePath.endsWith(".csv")) {
                                            Toast.makeText(getActivity(), getString(R.string.error_open_csv), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.success, -1));
                    alert.show();
                    // Styling comes after show, since the alert's buttons exist only once it is
                    // shown.
                    DialogUtils.styleDialog(getActivity(), alert);
                }
            });
            shareDropboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeatureController.isFeatureUnlocked(FeatureController.FeatureList.dropbox)) {
                        Log.d("ReportProvider", "Dropbox - Loading Provider");

                        DropboxUploadDialog mDialog = DropboxUploadDialog.newInstance();
                        // Upload dialogs are made non-cancelable, so a back press or outside tap
                        // does not close them during an upload.
                        mDialog.setCancelable(false);
                        mDialog.show(getFragmentManager(), "upload_dropbox");
                    }
                    else {
                        showPremiumPrompt(AnalyticsProvider.AnalyticLabel.ReportDropbox);
                    }
                }
            });
            shareGoogleDriveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeatureController.isFeatureUnlocked(FeatureController.FeatureList.googledrive)) {
                        // Even when Drive is unlocked, it still needs Google Play services;
                        // without them an error dialog is shown and no upload starts.
                        if(Globals.playServicesMissing){
                            Log.e("ReportProvider", "Google Drive - Google Play Services Disabled");
                            ErrorDialog.newInstance(getString(R.string.error_play_services_support_title),getString(R.string.error_play_services_support),true).show(getActivity().getSupportFragmentManager(), "show_error");
                            return;
                        }

                        Log.d("ReportProvider", "Google Drive - Loading Provider");

                        GoogleDriveUploadDialog mDialog = GoogleDriveUploadDialog.newInstance();
                        mDialog.setCancelable(false);
                        mDialog.show(getFragmentManager(), "upload_google_drive");
                    }
                    else {
                        showPremiumPrompt(AnalyticsProvider.AnalyticLabel.ReportDrive);
                    }
                }
            });
            shareSkyDriveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int buildVersion = android.os.Build.VERSION.SDK_INT;
                    // The API level is checked before the unlock state, so a device below level 10
                    // sees the support error even if OneDrive is unlocked.
                    if (buildVersion < 10) {
                        Log.e("ReportProvider", "SkyDrive - User API level is too low, api level: " + buildVersion);
                        AnalyticsProvider.logEvent(
                                AnalyticsProvider.AnalyticCategory.Global,
                                AnalyticsProvider.AnalyticAction.Error,
                                AnalyticsProvider.AnalyticLabel.SkyDriveInvalidAPILevel);
                        ErrorDialog.newInstance(getString(R.string.error_skydrive_support_title), getString(R.string.error_skydrive_support)).show(getActivity().getSupportFragmentManager(), "show_error");
                        return;
                    }

                    if (FeatureController.isFeatureUnlocked(FeatureController.FeatureList.skydrive)) {
                        Log.d("ReportProvider", "SkyDrive - Loading Provider");

                        SkyDriveUploadDialog mDialog = SkyDriveUploadDialog.newInstance();
                        mDialog.setCancelable(false);
                        mDialog.show(getFragmentManager(), "upload_skydrive");
                    }
                    else {
                        showPremiumPrompt(AnalyticsProvider.AnalyticLabel.ReportOneDrive);
                    }
                }
            });
            shareBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int buildVersion = android.os.Build.VERSION.SDK_INT;
                    // Box needs API level 14 or higher, and like OneDrive this check runs before
                    // the unlock check.
                    if (buildVersion < 14) {
                        Log.e("ReportProvider", "Box - User API level is too low, api level: " + buildVersion);
                        AnalyticsProvider.logEvent(
                                AnalyticsProvider.AnalyticCategory.Global,
                                AnalyticsProvider.AnalyticAction.Error,
                                AnalyticsProvider.AnalyticLabel.BoxInvalidAPILevel);
                        ErrorDialog.newInstance(getString(R.string.error_box_support_title), getString(R.string.error_box_support)).show(getActivity().getSupportFragmentManager(), "show_error");
                        return;
                    }

                    if (FeatureController.isFeatureUnlocked(FeatureController.FeatureList.box)) {
                        Log.d("ReportProvider", "Box - Loading Provider");
                        BoxUploadDialog mDialog = BoxUploadDialog.newInstance();
                        mDialog.setCancelable(false);
                        mDialog.show(getFragmentManager(), "upload_box");
                    }
                    else {
                        showPremiumPrompt(AnalyticsProvider.AnalyticLabel.ReportBox);
                    }
                }
            });
            // Both finish buttons just close the dialog, and the report state is reset only when
            // onDestroy runs.
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            finishButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return builder.create();
        }

        return null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Taken as final because the lookups below call findViewById on it.
        final AlertDialog alertDialog = (AlertDialog) getDialog();

        DialogUtils.styleDialog(getActivity(), alertDialog);

        Log.d("ReportCompleteFragment", "onResume");
        // If the static panels are null here, they are found again on the shown dialog, so the
        // notify methods have views to update.
        if(loadingLayout == null) {
            loadingLayout = (LinearLayout) alertDialog.findViewById(R.id.report_loading);
        }
        if(shareLayout == null) {
            shareLayout = (LinearLayout) alertDialog.findViewById(R.id.report_share);
        }
        if(errorLayout == null) {
            errorLayout = (LinearLayout) alertDialog.findViewById(R.id.report_error);
        }
        resumed = true;
        if(activity == null) {
            activity = getActivity();
        }
    }

    /**
     * Hides the loading panel, shows the share panel, and fills the confirmation text with
     * ReportProvider.entryCount through String.format before reading it as HTML. It needs
     * hostActivity, the panels and completeText, all set up by onCreateDialog.
     */
    public void notifyReportComplete(){
        Log.d("ReportCompleteFragment","notifyReportComplete");
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
                completeText.setText(Html.fromHtml(String.format(getString(R.string.report_share_confirmation), ReportProvider.entryCount)));
            }
        });
    }

    /**
     * Logs a PaymentsEntry event with the given feature label, then shows PremiumDialogFragment.
     * The fragment manager used is the stored activity's support one if available, and otherwise
     * this fragment's getFragmentManager.
     */
    private void showPremiumPrompt(AnalyticsProvider.AnalyticLabel label){
        AnalyticsProvider.logEvent(
                AnalyticsProvider.AnalyticCategory.Global,
                AnalyticsProvider.AnalyticAction.PaymentsEntry,
                label);
        PremiumDialogFragment prompt = new PremiumDialogFragment();
        if(activity != null){
            prompt.show(activity.getSupportFragmentManager(), "premium_prompt");
        }
        else{
            prompt.show(getFragmentManager(), "premium_prompt");
        }
    }

    /**
     * Posts to the host activity's UI thread to hide the loading panel and show the error panel.
     * It depends on hostActivity and the static panels just as notifyReportComplete does.
     */
    public void notifyReportFailed(){
        Log.d("ReportCompleteFragment","notifyReportFailed");
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
