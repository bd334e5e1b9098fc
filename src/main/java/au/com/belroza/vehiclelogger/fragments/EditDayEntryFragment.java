package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

/**
 * Dialog that edits the day entry in logEntry, or creates a new one when logEntry is null.
 */
public class EditDayEntryFragment extends DialogFragment {

    /**
     * Static, so every instance shares it and the latest newInstance call decides create or edit
     * mode.
     */
    private static Trip logEntry = null;

    private DatePicker datePicker;
    private boolean fieldsFilled = false;

    public EditDayEntryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditDayEntryFragment.
     */
    public static EditDayEntryFragment newInstance(Trip editLogEntry) {
        EditDayEntryFragment fragment = new EditDayEntryFragment();
        // The entry is kept in the static field, not in the fragment's arguments.
        EditDayEntryFragment.logEntry = editLogEntry;

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.fragment_edit_day_entry, null);
        if (v == null) {
            return null;
        } else {
            // The button reads Update when editing and Create when logEntry is null.
            int positiveButton = R.string.update;
            if (logEntry == null) {
                positiveButton = R.string.create;
            }
            // Inflate and set the layout for the dialog
            builder.setView(v)
                    // Add action buttons
                    .setPositiveButton(positiveButton, null)
                    .setNegativeButton(R.string.cancel, null);
        }

        // Return the dialog
        return builder.create();
    }

    @Override
    public void onResume() {
        // All views are wired here rather than in onCreateView, because DialogFragment shows the
        // dialog in onStart. Before that, findViewById and getButton have nothing to return. Only
        // the first resume applies the adapter, listeners and stored values, so a later one keeps
        // the user's edits.
        super.onResume();

        // Get the alertdialog to manipulate or populate items
        final AlertDialog dialog = (AlertDialog) getDialog();

        // Get description label and field
        final EditText descriptionField = (EditText) dialog.findViewById(R.id.dayDescription);
        final TextView descriptionLabel = (TextView) dialog.findViewById(R.id.dayDescriptionLabel);

        // Get vehicle selected
        final TextView vehicleLabel = (TextView) dialog.findViewById(R.id.dayVehicleLabel);
        datePicker = ((DatePicker) dialog.findViewById(R.id.dayDate));
        final Spinner vehicleSpinner = (Spinner) dialog.findViewById(R.id.dayVehicle);

        // Default date to today at zero time
        Calendar defCal = Calendar.getInstance();
        defCal.set(Calendar.HOUR_OF_DAY, 0);
        defCal.set(Calendar.MINUTE, 0);
        defCal.set(Calendar.SECOND, 0);
        defCal.set(Calendar.MILLISECOND, 0);

        // Style dialog
        DialogUtils.styleDialog(getActivity(), dialog);
        if (fieldsFilled)
            return;
        fieldsFilled = true;

        if (logEntry == null) {
            // Only in create mode: focusing this field forces the soft keyboard to stay visible.
            getDialog().findViewById(R.id.createOdomStart).setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    }
            );
        }

        // Set default values here, if defined
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, getGlobals().getVehicleNameList(false));

        // Specify the layout to use when the list of choices appears
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        vehicleSpinner.setAdapter(spinnerArrayAdapter);
        if (logEntry != null) {
            // Set all values
            try {
                descriptionField.setText(logEntry.getDescription());

                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis(logEntry.getStartDate().getTime());
                // Stored date to picker fields. Calendar and DatePicker both use zero-based
                // months.
                datePicker.updateDate(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, "EditLogEntryFragment",
                        "Couldn't populate input fields with stored data, " + Globals.stackTraceToString(e));
                // On failure the user is told, but vehicle pre-selection below still runs.
                Crashlytics.logException(e);

                // Notify user issue occured
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            }

            // Pre-select vehicle
            String vName = getGlobals().formatVehicleName(logEntry.getVehicle());
            // Computed from the original name; the fallback below recomputes it for the first vehicle.
            int spinnerPosition = spinnerArrayAdapter.getPosition(vName);
            try {
                if (TextUtils.isEmpty(vName)) {
                    Log.w("EditLogEntryFragment", "Resetting Vehicle selection. Vehicle not found?");
                    // Falls back to the first vehicle. With no vehicles, get(0) throws and the
                    // catch below ignores it.
                    logEntry.setVehicle(getGlobals().getVehicles().get(0));
                    spinnerPosition = spinnerArrayAdapter.getPosition(getGlobals().formatVehicleName(logEntry.getVehicle()));
                }
            } catch (Exception e) {
                // No vehicle to fall back to
            }
            vehicleSpinner.setSelection(spinnerPosition);
        }

        // Custom manipulation of the positive button click
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (positive != null) {
            // Setting the listener on the Button replaces the dialog's default dismiss-on-click.
            // The dialog then closes only through dismiss(), so failed validation leaves it open.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every check runs so all errors are marked. The last failing check decides
                    // which view gets focus.
                    boolean cancel = false;
                    View focusView = null;

                    // Re-fetch the input views
                    EditText descriptionField = (EditText) dialog.findViewById(R.id.dayDescription);
                    Spinner vehicleSpinner = (Spinner) dialog.findViewById(R.id.dayVehicle);

                    // Reset errors or highlights
                    getGlobals().bindEditTextColor(descriptionField, descriptionLabel);
                    getGlobals().bindSpinnerColor(vehicleSpinner, vehicleLabel);

                    // Check for a valid description
                    if (TextUtils.isEmpty(descriptionField.getText().toString())) {
                        descriptionField.setError(getString(R.string.error_field_required), null);
                        getGlobals().setErrorColor(descriptionLabel);
                        focusView = descriptionField;
                        cancel = true;
                    }

                    // Check vehicle selected
                    if (vehicleSpinner.getSelectedItem() == null ||
                            TextUtils.isEmpty(String.valueOf(vehicleSpinner.getSelectedItem()))) {
                        getGlobals().setErrorColor(vehicleLabel);
                        focusView = vehicleSpinner;
                        cancel = true;
                    }

                    // Vehicle error checking also handles if user has no vehicles
                    Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
                    if (vehicle == null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error_select_vehicle), Toast.LENGTH_SHORT).show();
                        cancel = true;
                        focusView = vehicleSpinner;
                    }

                    // Every path that sets cancel also sets focusView, so it is never null here.
                    if (cancel) {
                        // There was an error. Don't attempt the DB stuff and
                        // give the user another attempt by leaving the dialog open
                        focusView.requestFocus();
                    } else {

                        // Store data in DB
                        try {

                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(0);
                            // Midnight with zero milliseconds, as in DayEntryFragment, so entries
                            // for the same day get equal dates.
                            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);

                            // Update in DB
                            if (logEntry != null) {
                                logEntry.begin(descriptionField.getText().toString().trim(), vehicle, cal.getTime());
                                logEntry.update(getActivity(), getGlobals().getDefaultTrip().getLogId());
                            } else {
                                Trip newLog = new Trip();
                                newLog.begin(descriptionField.getText().toString().trim(), vehicle, cal.getTime());

                                getGlobals().getDefaultTrip().addLogEntry(newLog);
                                getGlobals().incrementTripCount();

                                newLog.save(getActivity(), getGlobals().getDefaultTrip().getLogId());
                            }

                        } catch (Exception e) {
                            Crashlytics.log(Log.ERROR, "EditLogEntryFragment",
                                    "Error storing log entry in DB, " + Globals.stackTraceToString(e));
                            Crashlytics.logException(e);
                            ErrorDialog.newInstance(getString(R.string.error_save_entry_title), getString(R.string.error_save_entry_desc)).show(getActivity().getSupportFragmentManager(), "show_error");

                            // Returning keeps the dialog open and skips the refresh below, since
                            // nothing was stored.
                            return;
                        }

                        // The refresh calls are outside any try, so an exception here propagates
                        // and dismiss() is not reached.
                        getGlobals().getDistanceTotals(true);

                        try {
                            HistoryFragment.instance.reloadOnUiThread();
                            ReportsFragment.instance.updateSummary();
                        }
                        catch (Exception e) {
                            // Dont care, no promises
                        }

                        // Close the dialog
                        dismiss();
                    }
                }
            });
        }
    }

    /*
     * Get Globals
     */
    private Globals getGlobals() {
        // Valid only while attached to an activity whose application is a Globals.
        return ((Globals)getActivity().getApplication());
    }
}
