/*
 * Shows the advanced reporting menu: one row opens the reminder dialog, another opens
 * CheckpointManagerActivity, and two toggle buttons mirror the reminderEnabled and
 * checkpointsEnabled preferences. View handles are looked up in onResume, once the dialog exists.
 * refreshSwitches then reads the preferences and shows a premium banner while the advancedreport
 * feature is locked. AdvancedReportReminderFragment calls refreshSwitches again through the static
 * instance after it saves.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.CheckpointManagerActivity;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.controllers.FeatureController.FeatureList;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

public class AdvancedReportingDialogFragment extends DialogFragment {

    /**
     * Set in onStart to the most recently started dialog and cleared when it is destroyed. The
     * reminder dialog uses it to call refreshSwitches on Close.
     */
    public static AdvancedReportingDialogFragment instance;

    /**
     * Static and set only by newInstance. getGlobals casts it to Globals, so callers must pass the
     * Globals application object. A fragment recreated without newInstance uses whatever the last
     * call stored, or the activity's application when none was stored.
     */
    private static Context appContext;

    private ToggleButton reminderSwitch;
    private ToggleButton checkpointSwitch;
    private LinearLayout premiumLayout;

    public static AdvancedReportingDialogFragment newInstance(Context context) {
        appContext = context;
        return new AdvancedReportingDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        instance = this;

        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports,
                AnalyticsProvider.AnalyticAction.AdvancedReporting,
                AnalyticsProvider.AnalyticLabel.OpenAdvancedReporting);

        // Set the animation
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_advanced_reporting, null);
        if (view == null)
            return null;

        // Add listeners
        view.findViewById(R.id.advRemLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Not cancelable, so back presses and outside taps cannot close the reminder
                // dialog; only its Close button, which saves, and its premium banner dismiss it.
                AdvancedReportReminderFragment frag = AdvancedReportReminderFragment.newInstance();
                frag.setCancelable(false);
                frag.show(getFragmentManager(), "adv_reminder");
            }

        });

        view.findViewById(R.id.advChkLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), CheckpointManagerActivity.class);
                startActivity(intent);
            }

        });

        // The Close button has no listener, so it only dismisses.
        builder.setView(view)
                .setNegativeButton(R.string.close, null);

        return builder.create();

    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog)getDialog();

        // Found through the shown dialog; refreshSwitches uses these three fields, so it can only
        // run after this point, including when the reminder dialog calls it.
        reminderSwitch = (ToggleButton)dialog.findViewById(R.id.advRemSwitch);
        checkpointSwitch = (ToggleButton)dialog.findViewById(R.id.advChkSwitch);
        premiumLayout = (LinearLayout)dialog.findViewById(R.id.advReportPremium);

        refreshSwitches();

        DialogUtils.styleDialog(getActivity(), dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drop the static so the closed dialog and its activity can be freed
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Re-reads both flags each time it is called. A failure while reading them is swallowed and
     * the toggles keep their previous state, and the banner's click listener is set again on every
     * call.
     */
    public void refreshSwitches() {
        // Update the states of our switches
        try {
            reminderSwitch.setChecked(getGlobals().getPrefs().getBoolean("reminderEnabled", false));
            checkpointSwitch.setChecked(getGlobals().getPrefs().getBoolean("checkpointsEnabled", false));
        } catch (Exception e) {
            // Do nothing
        }

        if (!FeatureController.isFeatureUnlocked(FeatureList.advancedreport)) {
            premiumLayout.setVisibility(View.VISIBLE);
            premiumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.PaymentsEntry,
                            AnalyticsProvider.AnalyticLabel.AdvancedReporting);

                    // Get the payment options
                    final Intent intent = new Intent(getActivity(), FeatureManagerActivity.class);
                    startActivity(intent);

                    // Close this window
                    dismiss();
                }
            });
        } else {
            premiumLayout.setVisibility(View.GONE);
        }
    }

    private Globals getGlobals() {
        // Prefers the context given to newInstance and falls back to the activity's application.
        return (Globals) (appContext == null ? getActivity().getApplication() : appContext);
    }

}
