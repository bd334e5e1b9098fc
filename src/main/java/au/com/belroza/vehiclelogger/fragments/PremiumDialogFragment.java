/*
 * Shows the premium prompt as a dialog fragment. onCreateDialog puts the inflated layout into an
 * AlertDialog with a cancel button, and the layout's feature-manager button logs an analytics
 * event, opens FeatureManagerActivity and dismisses the dialog. onStart sets the opening animation
 * and onResume styles the dialog.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

public class PremiumDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.fragment_premium, null);

        // If the layout fails to inflate, no dialog is returned.
        if (rootView == null) return null;


        ((Button) rootView.findViewById(R.id.btnFeatureMgr)).setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {

                        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                                AnalyticsProvider.AnalyticAction.PaymentsEntry,
                                AnalyticsProvider.AnalyticLabel.PremiumDialog);

                        Intent myIntent = new Intent(getActivity(), FeatureManagerActivity.class);
                        startActivity(myIntent);

                        // The dialog is dismissed after the feature manager has been started.
                        PremiumDialogFragment.this.dismiss();
                    }
                }
        );

        builder.setView(rootView)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast holds because onCreateDialog builds its dialog with AlertDialog.Builder.
        AlertDialog dialog = (AlertDialog) getDialog();
        DialogUtils.styleDialog(getActivity(), dialog);
    }
}
