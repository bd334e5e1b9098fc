/*
 * Asks the user to rate the app and saves the answer in the preferences reached through the
 * Globals application object. Building the dialog stamps the current time under rateAppLastDate.
 * The never and rate-now choices both set rateAppLastKm to -1, while later sets it to the current
 * total distance plus 100. Rate now opens the store listing through the market scheme, or through
 * the web address when no app handles that. Each choice logs an analytics event and then closes
 * the dialog.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import java.util.Date;

public class RateAppFragment extends DialogFragment {
    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The window animation is applied only when a dialog exists, since getDialog can
            // return null.
            dialog.getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_rate_app, null);
        // A null inflation result skips all setup and returns no dialog.
        if(view != null) {
            // update new time
            try {
                Log.d("RateAppFragment", "Setting update date");
                // Stores the show time in epoch milliseconds. The try block keeps a preferences
                // failure from stopping the dialog being built.
                SharedPreferences.Editor prefsEditor = getGlobals().getPrefs().edit();
                prefsEditor.putLong("rateAppLastDate", new Date().getTime());
                prefsEditor.commit();
                Log.d("RateAppFragment", "Updated date set");
            }
            catch (Exception e){
                // don't let this effect the rest of the fragment code
            }

            // local click events
            view.findViewById(R.id.rateNever).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // never remind
                    SharedPreferences.Editor prefsEditor = getGlobals().getPrefs().edit();
                    // Never and rate now both write the same -1 value, so the two cannot be told
                    // apart later from this preference.
                    prefsEditor.putLong("rateAppLastKm",-1);
                    prefsEditor.commit();
                    AnalyticsProvider.logEvent(
                            AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Promotion,
                            AnalyticsProvider.AnalyticLabel.RateAppNever);
                    dismiss();
                }
            });
            view.findViewById(R.id.rateLater).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remind later by reshowing after another 100km
                    SharedPreferences.Editor prefsEditor = getGlobals().getPrefs().edit();

                    long km;
                    try {
                        // The distance is the sum of the first two entries of
                        // getDistanceTotals(false), cut down to a whole number. For example,
                        // 1234.7 + 56.2 = 1290.9 becomes 1290, and 1390 is then stored.
                        km = (long) (getGlobals().getDistanceTotals(false)[0] + getGlobals().getDistanceTotals(false)[1]);
                    }
                    catch(Exception e){
                        // If the totals can't be read, the fallback is the stored threshold, or
                        // 100 if none is stored. So with nothing stored the new value is 200, and
                        // a stored -1 becomes 99.
                        km = getGlobals().getPrefs().getLong("rateAppLastKm", 100);
                    }

                    prefsEditor.putLong("rateAppLastKm",km + 100);
                    prefsEditor.commit();
                    AnalyticsProvider.logEvent(
                            AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Promotion,
                            AnalyticsProvider.AnalyticLabel.RateAppLater);
                    dismiss();
                }
            });
            view.findViewById(R.id.rateNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // rate now - mark it as not to be shown again
                    SharedPreferences.Editor prefsEditor = getGlobals().getPrefs().edit();
                    prefsEditor.putLong("rateAppLastKm",-1);
                    prefsEditor.commit();

                    AnalyticsProvider.logEvent(
                            AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Promotion,
                            AnalyticsProvider.AnalyticLabel.RateAppNow);

                    try {
                        // The market scheme throws ActivityNotFoundException when nothing can
                        // handle it, and the catch then opens the same listing as a web address.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Globals.appPackage)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Globals.appPackage)));
                    }

                    dismiss();
                }
            });

            // set view for the dialog to use
            builder.setView(view);

            // create and return the object
            AlertDialog alertDialog = builder.create();

            return alertDialog;
        }

        return null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AlertDialog alertDialog = (AlertDialog) getDialog();

        // Styling runs here because the dialog has already been shown by onResume.
        DialogUtils.styleDialog(getActivity(), alertDialog);
    }

    /**
     * Casts the application to Globals. This only works while the fragment is attached, since
     * getActivity is used without a check.
     */
    private Globals getGlobals(){
        return (Globals) getActivity().getApplication();
    }
}
