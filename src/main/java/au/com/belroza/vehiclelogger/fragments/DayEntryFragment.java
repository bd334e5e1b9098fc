/*
 * Lets the user record a whole day's driving for one chosen vehicle and date as a single trip.
 * onCreateView inflates the layout, publishes the fragment through the static current field, fills
 * the vehicle spinner via refreshVehicleList, and wires a help button and a log button. The log
 * handler checks the selected vehicle against the application's Globals, builds a Trip dated at
 * midnight of the picked day, and adds it to the default trip's log. If the entry is accepted, it
 * saves the trip and asks the history and reports fragments to refresh. getGlobals caches the
 * hosting LoggerActivity on first use.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

public class DayEntryFragment extends Fragment {

    /**
     * Holds the fragment whose view was created most recently; it is assigned in onCreateView and
     * never cleared here.
     */
    public static DayEntryFragment current;

    private LoggerActivity activity;
    private Spinner vehicleSpinner;
    private TextView vehicleLabel;
    private DatePicker datePicker;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_day_entry, container, false);

        // Returning null leaves the fragment without a view and skips setting current, the spinner
        // and both click listeners.
        if (v == null) {
            return null;
        }

        current = this;

        vehicleSpinner = ((Spinner) v.findViewById(R.id.dayVehicle));
        vehicleLabel = ((TextView) v.findViewById(R.id.dayVehicleLabel));

        datePicker = ((DatePicker) v.findViewById(R.id.dayDate));

        // Refresh vehicle list
        refreshVehicleList();

        v.findViewById(R.id.btnHelp)
            .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 14 the help text is shown in a plain dialog; otherwise an analytics
                // event is logged and the in-app help section opens.
                if(Build.VERSION.SDK_INT < 14) {

                    // Show the help text in a simple dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.help_dayentry))
                           .setPositiveButton(R.string.ok, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Styling comes after show because an AlertDialog builds its views when it is
                    // first shown.
                    DialogUtils.styleDialog(getActivity(), dialog);
                }
                else {

                    // Send Analytics Event (Promotion, OpenFAQ with value 6)
                    AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Promotion,
                            AnalyticsProvider.AnalyticLabel.OpenFAQ, 6l);

                    // Open Zendesk Help page
                    ZendeskUtils.showHelpSection(getActivity(), ZendeskUtils.Section.LogEntries);
                }
            }
        });

        v.findViewById(R.id.logClubEntry)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any earlier error highlight on the label before the selection is
                    // checked again.
                    getGlobals().bindSpinnerColor(vehicleSpinner, vehicleLabel);

                    // Record Log Entry with data
                    if (vehicleSpinner.getSelectedItem() == null ||
                            TextUtils.isEmpty(String.valueOf(vehicleSpinner.getSelectedItem()))) {
                        getGlobals().setErrorColor(vehicleLabel);
                        vehicleSpinner.requestFocus();
                    }
                    else {
                        // The spinner holds display names, so the selection is matched back to a
                        // Vehicle by name; a null result means no vehicle has that name.
                        Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
                        if (vehicle == null) {
                            getGlobals().setErrorColor(vehicleLabel);
                            vehicleSpinner.requestFocus();
                        } else {
                            Trip trip = new Trip();

                            Calendar cal = Calendar.getInstance();
                            // The six-field set leaves milliseconds untouched, so zeroing first
                            // matters. Picking 5 March gives exactly 00:00:00.000 that day, so two
                            // entries for the same day carry identical times.
                            cal.setTimeInMillis(0);
                            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);

                            trip.begin(getString(R.string.club_log_description), vehicle, cal.getTime());
                            // A false result is treated as a duplicate for that day: a toast is
                            // shown and the trip is neither saved nor counted in analytics.
                            boolean isInserted = getGlobals().getDefaultTrip().addLogEntry(trip);
                            if (!isInserted) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.club_trip_duplicate), Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d("LogEntry", "Stored LogEntry into Log with id:" + getGlobals().getDefaultTrip().getLogId());
                                // The trip is saved under the default trip's log id only after the
                                // in-memory log has accepted it.
                                trip.save(getActivity(), getGlobals().getDefaultTrip().getLogId());
                                Toast.makeText(getActivity(), getActivity().getString(R.string.club_trip_complete), Toast.LENGTH_SHORT).show();

                                // Any exception from these refreshes is ignored, for example when
                                // either static instance is unset, so the analytics event below
                                // still fires.
                                try {
                                    HistoryFragment.instance.reloadOnUiThread();
                                    ReportsFragment.instance.updateSummary();
                                }
                                catch (Exception e) {
                                    // Dont care, no promises
                                }

                                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip,
                                        AnalyticsProvider.AnalyticAction.End,
                                        AnalyticsProvider.AnalyticLabel.Day);
                            }
                        }
                    }
                }
            });

        // Return
        return v;
    }

    public void refreshVehicleList() {
        try {
            // If building or applying the adapter throws, the error is sent to Crashlytics and the
            // spinner keeps its previous adapter.
            vehicleSpinner.setAdapter(VehicleAdapters.getVehicleAdapter());

        }catch(Exception e){
            Crashlytics.log(Log.ERROR, "FuelEntryFragment",
                            "Failed to refresh vehicle list, " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }
    
    /*
     * Get Globals
     */
    private Globals getGlobals() {
        // The activity is cached on first call; the cast requires the host to be a LoggerActivity.
        if (activity == null) {
            activity = (LoggerActivity) getActivity();
        }
        return (Globals) activity.getApplication();
    }
}
