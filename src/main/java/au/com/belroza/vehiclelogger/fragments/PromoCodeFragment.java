/*
 * Shows a dialog that collects an email address and a promo code, checks both locally, passes them
 * to PromoController and then shows the outcome. The dialog has three panels: entry, waiting and
 * result. Only one panel is visible at a time, and the positive button's single click handler
 * decides what to do from which panel is showing. Results come back through showSuccess or
 * showFailure, which switch to the UI thread. The static instance field set by newInstance gives
 * other code a handle to call them on. Views are bound in onCreateDialog and the buttons in
 * onResume, so both must have run before a result can be shown.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.PromoController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

public class PromoCodeFragment extends DialogFragment {
    /**
     * Holds the fragment most recently made by newInstance. It is overwritten on each call and
     * never cleared in this class.
     */
    public static PromoCodeFragment instance;

    /**
     * Records the trimmed code when a validation request is sent, so showSuccess can attach it to
     * the success event. It stays empty until then.
     */
    private String promoCode = "";

    private LinearLayout promo_code_enter;

    private LinearLayout promo_code_result;

    private LinearLayout promo_code_validate;

    private EditText txtPromoCode;

    private EditText txtEmail;

    private TextView txtPromoResult;

    private Button positiveButton;
    private Button negativeButton;

    public PromoCodeFragment() {
    }

    public static PromoCodeFragment newInstance() {
        instance = new PromoCodeFragment();
        return instance;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsProvider.logEvent(
                AnalyticsProvider.AnalyticCategory.Global,
                AnalyticsProvider.AnalyticAction.Promotion,
                AnalyticsProvider.AnalyticLabel.PromoCodeWindowOpen);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The guard matters because getDialog can return null, and then there is no window to
            // animate.
            dialog.getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_promo_code, null);
        // If inflation gives no view, no dialog is returned, and none of the panel or field
        // references are set.
        if(view == null){
            return null;
        }

        promo_code_enter = (LinearLayout)view.findViewById(R.id.promo_code_enter);
        promo_code_result = (LinearLayout)view.findViewById(R.id.promo_code_result);
        promo_code_validate = (LinearLayout)view.findViewById(R.id.promo_code_validate);
        txtPromoCode = (EditText)view.findViewById(R.id.txtPromoCode);
        txtEmail = (EditText)view.findViewById(R.id.txtEmail);
        txtPromoResult = (TextView)view.findViewById(R.id.txtPromoResult);

        // Both buttons get null listeners here, and the real positive handler is attached in
        // onResume. A listener set through the builder makes the dialog close on every click, but
        // the dialog must stay open while validation runs.
        builder.setView(view).setPositiveButton(R.string.enter, null).setNegativeButton(R.string.cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AlertDialog alertDialog = (AlertDialog)getDialog();
        // AlertDialog only creates its buttons once the dialog is shown, so they are looked up
        // here rather than in onCreateDialog.
        positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        if(positiveButton != null) {
            // Setting the listener directly on the button replaces the builder's auto-dismiss. A
            // click on the entry panel validates and sends, a click on the result panel closes,
            // and a click on the waiting panel does nothing.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(promo_code_enter.getVisibility() == View.VISIBLE){
                        // validate input
                        try {
                            // validate email and promo code
                            View focusView = null;
                            // Both fields are checked before returning, so every problem is
                            // flagged in one pass and not one at a time.
                            boolean isError = false;

                            // clear errors
                            txtPromoCode.setError(null);
                            txtEmail.setError(null);

                            // Email is checked before the code. When both fail, focusView ends up
                            // on the promo code field, while both fields still show their error.
                            if (TextUtils.isEmpty(txtEmail.getText().toString().trim())) {
                                txtEmail.setError(getString(R.string.error_field_required));
                                focusView = txtEmail;
                                isError = true;
                            } else if (!Globals.isValidEmail(txtEmail.getText().toString().trim())) {
                                txtEmail.setError(getString(R.string.error_invalid_email));
                                focusView = txtEmail;
                                isError = true;
                            }

                            if (TextUtils.isEmpty(txtPromoCode.getText().toString().trim())) {
                                txtPromoCode.setError(getString(R.string.error_field_required));
                                focusView = txtPromoCode;
                                isError = true;
                            }

                            // focusView is never null here, because each branch that sets isError
                            // also sets focusView.
                            if (isError) {
                                focusView.requestFocus();
                                return;
                            }

                            // send validation request
                            promo_code_enter.setVisibility(View.GONE);
                            promo_code_result.setVisibility(View.GONE);
                            promo_code_validate.setVisibility(View.VISIBLE);
                            positiveButton.setEnabled(false);
                            promoCode = txtPromoCode.getText().toString().trim();
                            // The outcome is not returned from this call; the result panel appears
                            // only when showSuccess or showFailure is called on this fragment.
                            PromoController.validatePromoCode(getActivity().getApplicationContext(),
                                    txtPromoCode.getText().toString().trim(),
                                    txtEmail.getText().toString().trim(),
                                    true);
                        }
                        catch(Exception ex){
                            // Any exception from the checks or the send ends on the result panel
                            // with the generic failure text (code 1).
                            Log.w("PromoController", "Failed to send promo code validation request, stack: " + ex);
                            showFailure(1);
                        }
                    }
                    else if(promo_code_result.getVisibility() == View.VISIBLE){
                        dismiss();
                    }
                    else if(promo_code_validate.getVisibility() == View.VISIBLE){
                        // do nothing
                    }
                }
            });
            DialogUtils.styleDialog(getActivity(), alertDialog);
        }
    }

    /**
     * Posts to the UI thread, so a background callback can call it. It fills the result text,
     * turns the positive button into Close and hides Cancel. It depends on getActivity and on the
     * buttons captured in onResume.
     */
    public void showSuccess(final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtPromoResult.setText(message);
                promo_code_enter.setVisibility(View.GONE);
                promo_code_result.setVisibility(View.VISIBLE);
                promo_code_validate.setVisibility(View.GONE);
                positiveButton.setEnabled(true);
                positiveButton.setText(R.string.close);
                negativeButton.setVisibility(View.GONE);
                AnalyticsProvider.logEventWithText(
                        AnalyticsProvider.AnalyticCategory.Global,
                        AnalyticsProvider.AnalyticAction.Promotion,
                        AnalyticsProvider.AnalyticLabel.PromoCodeActivateSuccess,
                        promoCode);
            }
        });
    }

    /**
     * Code 1 shows the unknown-failure text and code 2 the bad-code text. Any other value leaves
     * txtPromoResult as it was, yet still switches panels and logs the failure.
     */
    public void showFailure(final int errorCode){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(errorCode == 1){
                        txtPromoResult.setText(getString(R.string.promo_code_failure_unknown));
                    }
                    else if(errorCode == 2){
                        txtPromoResult.setText(getString(R.string.promo_code_failure_code));
                    }
                    promo_code_enter.setVisibility(View.GONE);
                    promo_code_result.setVisibility(View.VISIBLE);
                    promo_code_validate.setVisibility(View.GONE);
                    positiveButton.setEnabled(true);
                    positiveButton.setText(R.string.close);
                    negativeButton.setVisibility(View.GONE);
                    AnalyticsProvider.logEvent(
                            AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Promotion,
                            AnalyticsProvider.AnalyticLabel.PromoCodeActivateFailure);
                }
                catch(Exception ex){
                    // If updating the views throws, the stack trace and the exception go to
                    // Crashlytics and the dialog closes rather than staying half updated.
                    Crashlytics.log(Log.ERROR, "PromoController", "Failed to recover from promo code validation errro, closing fragment, stack: " + Globals.stackTraceToString(ex));

                    Crashlytics.logException(ex);
                    dismiss();
                }
            }
        });
    }
}
