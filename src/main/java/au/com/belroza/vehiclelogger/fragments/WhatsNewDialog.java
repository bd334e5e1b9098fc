/*
 * Shows a what's-new dialog whose title and HTML content are formatted with the app's version
 * name. After the dialog is dismissed, it asks whether to open the tutorial, unless the
 * tutorialShown preference is already true. Yes opens TutorialFragment through the saved
 * activity's fragment manager, and No sets the preference. The Globals passed to newInstance is
 * kept in a static field and takes precedence over the application object.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

/**
 * A fragment for displaying what's new.
 */
public class WhatsNewDialog extends DialogFragment {
    /**
     * Shared by all instances; each newInstance call replaces it.
     */
    private static Globals globals = null;
    /**
     * Saved so the tutorial prompt, which appears after this dialog has been dismissed, can still
     * reach a fragment manager.
     */
    private FragmentActivity activity;

    /**
     * Instantiates the fragment with Globals.
     */
    public static WhatsNewDialog newInstance(Globals g) {
        globals = g;
        WhatsNewDialog frag = new WhatsNewDialog();
        return frag;
    }

    /**
     * Lifecycle method OnStart. Logs an event to analytics.
     */
    @Override
    public void onStart() {
        super.onStart();

        // onStart runs whenever the fragment starts, so this event may be logged more than once
        // for one dialog.
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                AnalyticsProvider.AnalyticAction.Promotion,
                AnalyticsProvider.AnalyticLabel.WhatsNewWindowOpen);

        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    /**
     * Lifecycle method OnResume. Applies styling to the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        AlertDialog d = (AlertDialog)getDialog();
        DialogUtils.styleDialog(getActivity(), d);   
    }

    /**
     * Creates the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View custom = inflater.inflate(R.layout.fragment_whatsnew, null);
        if (custom == null) {
            return null;
        }

        activity = getActivity();

        // Stays empty if the package lookup fails; the title and content are still formatted, just
        // without a version. Otherwise it is the version name prefixed with "v".
        String version = "";
        try {
            PackageManager manager = getActivity().getPackageManager();
            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                version = "v" + info.versionName;
            }
        } catch (Exception e1) {
        }

        TextView title = (TextView)custom.findViewById(R.id.whatsnewTitle);
        title.setText(String.format(getString(R.string.whats_new_title), version));

        TextView content = (TextView)custom.findViewById(R.id.whatsnewContent);
        // The content resource is HTML with a version placeholder, so it is formatted first and
        // then parsed for display.
        content.setText(Html.fromHtml(String.format(getString(R.string.whats_new_content), version)));

        builder.setView(custom)            
                .setNegativeButton(R.string.ok, null)
                .setIcon(R.drawable.ic_launcher);
        return builder.create();
    }

    /**
     * Lifecycle method onDismiss. Offers the tutorial if it hasn't been shown yet.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        SharedPreferences prefs = getGlobals().getPrefs();
        // Checked on every dismissal, so the prompt returns each time until the flag becomes true.
        // Choosing Yes does not set the flag here.
        boolean tutorialShown = prefs.getBoolean("tutorialShown", false);
        if (!tutorialShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.tutorial_updated_user))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                                    AnalyticsProvider.AnalyticAction.Tutorial,
                                    AnalyticsProvider.AnalyticLabel.OpenUpgradeUser);
                            // Uses the saved activity because this fragment is already dismissed
                            // when the button is pressed.
                            TutorialFragment.
                                    newInstance(getGlobals()).
                                    show(activity.getSupportFragmentManager(), "tutorial");
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = getGlobals().getPrefs();
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("tutorialShown", true);
                            edit.commit();
                        }
                    });
            AlertDialog alert = builder.create();
            // The custom title is set before show(); styling is applied after show(), as onResume
            // does for the main dialog.
            alert.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.tutorial_updated_user_title, R.drawable.action_help));
            alert.show();
            DialogUtils.styleDialog(getActivity(), alert);
        }
    }

    /**
     * Gets the global application settings.
     */
    private Globals getGlobals() {
        // A Globals supplied through newInstance takes precedence over the application object.
        if (globals != null)
            return globals;

        return (Globals)getActivity().getApplication();
    }
}
