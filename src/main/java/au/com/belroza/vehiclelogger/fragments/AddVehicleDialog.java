/*
 * Shows a dialog that creates a vehicle or edits an existing one, then saves it and refreshes
 * whichever screens list vehicles. newInstance records the host as target fragment and stores the
 * vehicle in a static field, with its ID as an argument. onCreateDialog recovers the vehicle from
 * that ID when the static field is empty. onResume fills the fields once and replaces the positive
 * button's handler. That handler validates, stores any odometer reading in preferences, saves
 * through Globals, refreshes the lists and closes the dialog only on success.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.ManageVehiclesActivity;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

/**
 * A fragment for adding and editing vehicles.
 */
public class AddVehicleDialog extends DialogFragment {

    /**
     * The static vehicle is shared by every instance, and each newInstance call overwrites it. A
     * null vehicle means create mode; otherwise the vehicle is edited in place. The host is kept
     * as the target fragment, which a recreated screen restores with the dialog.
     */
    private static Vehicle vehicle = null;
    /**
     * Per instance, unlike the static vehicle, so each new dialog fills its fields again on its
     * first resume.
     */
    private boolean fieldsFilled = false;

    /**
     * Instantiates the fragment. The activity is not kept: after a save the dialog refreshes the
     * screen it is shown on.
     */
    public static AddVehicleDialog newInstance(Fragment host,
                                               Activity activity,
                                               Vehicle vehicle) {
        // Create an instance of the dialog fragment
        AddVehicleDialog frag = new AddVehicleDialog();
        // The host may be null; the save handler then refreshes ManageVehiclesActivity if that is
        // the current activity.
        frag.setTargetFragment(host, 0);
        // Passing null here also clears any vehicle left by an earlier edit, which is what puts
        // the next dialog into create mode.
        AddVehicleDialog.vehicle = vehicle;
        // Also kept as an argument: a dialog restored in a new process has no newInstance call
        if (vehicle != null) {
            // Create mode sets no arguments, so onCreateDialog sees null arguments and stays in
            // create mode.
            Bundle args = new Bundle();
            args.putInt("vehicleId", vehicle.getVehicleId());
            frag.setArguments(args);
        }
        return frag;
    }

    /**
     * Lifecycle method OnStart. Sets the opening animation.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            // The window exists only once the dialog has been created, hence the null check.
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    /**
     * Creates the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View custom = inflater.inflate(R.layout.fragment_add_vehicle, null);
        // Only runs when the static field is empty, so a vehicle set by newInstance takes
        // precedence over the stored ID.
        if (vehicle == null && getArguments() != null) {
            vehicle = getGlobals().findVehicleById(getArguments().getInt("vehicleId"));
        }

        // The button label is chosen once, when the dialog is built: Update when editing, Create
        // otherwise.
        int positiveButton = R.string.create;
        if (vehicle != null) {
            positiveButton = R.string.update;
        }
        
        // The positive button gets a null listener here; onResume attaches the real handler.
        builder.setView(custom)
                .setPositiveButton(positiveButton, null)
                .setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Lifecycle method OnResume.
     * Applies styling to the dialog, validates input and initialises buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        final AlertDialog d = (AlertDialog)getDialog();
        DialogUtils.styleDialog(getActivity(), d);
        
        // Keep the soft keyboard visible once the make field gains focus
        getDialog().findViewById(R.id.addMake).setOnFocusChangeListener(new View.OnFocusChangeListener() { 
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The window's soft input mode is set to always visible, so the keyboard stays
                    // up after the field gains focus.
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        
        // Only the first resume fills the fields from the vehicle, so a later one keeps the edits.
        if (vehicle != null && !fieldsFilled) {
            EditText vehicleMake = (EditText) getDialog().findViewById(R.id.addMake);
            EditText vehicleModel = (EditText) getDialog().findViewById(R.id.addModel);
            EditText vehicleEngine = (EditText) getDialog().findViewById(R.id.addEngine);
            EditText vehicleReg = (EditText) getDialog().findViewById(R.id.addRegistration);
            EditText vehicleOdo = (EditText) getDialog().findViewById(R.id.addOdometerReading);
            EditText vehicleNickname = (EditText) getDialog().findViewById(R.id.addNickName);
            CheckBox vehicleClub = (CheckBox) d.findViewById(R.id.addClub);

            vehicleMake.setText(vehicle.getMake());
            vehicleModel.setText(vehicle.getModel());
            vehicleEngine.setText(vehicle.getEngine());
            vehicleReg.setText(vehicle.getRegistration());
            // The odometer is not read from the vehicle; Globals looks it up by registration. The
            // save below writes readings to preferences under the trimmed registration.
            vehicleOdo.setText(getGlobals().getLastOdometerReading(vehicle.getRegistration()));
            vehicleNickname.setText(vehicle.getNickname());
            vehicleClub.setChecked(vehicle.isClub());
        }
        // Set in create mode too, where it has no effect.
        fieldsFilled = true;
        
        // Setting the button's own click listener replaces AlertDialog's default of closing on
        // click. The dialog therefore stays open after a validation error and closes only through
        // dismiss() at the end.
        Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set on either save path and used after the try to select the saved vehicle
                    // in the trip wizard.
                    String vehicleName = "";
                    try {

                        EditText vehicleMake = (EditText) getDialog().findViewById(R.id.addMake);
                        EditText vehicleModel = (EditText) getDialog().findViewById(R.id.addModel);
                        EditText vehicleEngine = (EditText) getDialog().findViewById(R.id.addEngine);
                        EditText vehicleReg = (EditText) getDialog().findViewById(R.id.addRegistration);
                        EditText vehicleOdo = (EditText) getDialog().findViewById(R.id.addOdometerReading);
                        EditText vehicleNickname = (EditText) getDialog().findViewById(R.id.addNickName);
                        CheckBox vehicleClub = (CheckBox) d.findViewById(R.id.addClub);

                        // Earlier errors are cleared so that a retry shows only the problems with
                        // the current input; the nickname never gets an error.
                        vehicleMake.setError(null);
                        vehicleModel.setError(null);
                        vehicleEngine.setError(null);
                        vehicleReg.setError(null);
                        vehicleOdo.setError(null);

                        getGlobals().bindEditTextColor(vehicleReg, (TextView)getDialog().findViewById(R.id.addRegistrationLabel));
                        getGlobals().bindEditTextColor(vehicleEngine, (TextView)getDialog().findViewById(R.id.addEngineLabel));
                        getGlobals().bindEditTextColor(vehicleModel, (TextView)getDialog().findViewById(R.id.addModelLabel));
                        getGlobals().bindEditTextColor(vehicleMake, (TextView)getDialog().findViewById(R.id.addMakeLabel));
                        getGlobals().bindEditTextColor(vehicleOdo, (TextView)getDialog().findViewById(R.id.addOdometerReadingLabel));

                        // Registration is checked before the odometer, so when both fail the
                        // odometer field takes focus.
                        View focusView = null;
                        Boolean cancel = false;

                        // Registration is the only required field; make, model, engine and
                        // nickname may be empty.
                        if (TextUtils.isEmpty(vehicleReg.getText().toString())) {
                            vehicleReg.setError(getString(R.string.error_field_required), null);
                            getGlobals().setErrorColor((TextView) getDialog().findViewById(R.id.addRegistrationLabel));
                            focusView = vehicleReg;
                            cancel = true;
                        }

                        // Stays 0 when the field is empty. Zero also means no reading below, so an
                        // entered "0" is never stored.
                        float odoReading = 0;
                        if (!TextUtils.isEmpty(vehicleOdo.getText())) {
                            try {
                                // Any exception from parsing marks the field invalid rather than
                                // failing the save.
                                odoReading = Globals.parseLocaleFloat(vehicleOdo.getText().toString());
                            } catch (Exception e3) {
                                vehicleOdo.setError(getString(R.string.error_field_invalid_float), null);
                                cancel = true;
                                focusView = vehicleOdo;
                                getGlobals().setErrorColor((TextView) getDialog().findViewById(R.id.addOdometerReadingLabel));
                            }
                        }

                        // Every branch that sets cancel also sets focusView, so focusView is
                        // non-null here.
                        if (cancel) {
                            focusView.requestFocus();
                            return;
                        }

                        // If it's a valid new odometer reading - store it
                        if (odoReading != 0) {
                            try {
                                SharedPreferences prefs = getGlobals().getPrefs();
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putFloat(
                                        "lastOdometerValue"
                                                + vehicleReg.getText().toString().trim(),
                                        odoReading);
                                // commit writes synchronously. A failure here is only logged and
                                // does not stop the vehicle being saved.
                                edit.commit();
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }

                        // Edit mode changes the shared vehicle object in place and passes it to
                        // updateVehicle. If the registration changes, readings stored under the
                        // old registration stay under the old key.
                        if (vehicle != null) {
                            vehicle.setMake(vehicleMake.getText().toString().trim());
                            vehicle.setModel(vehicleModel.getText().toString().trim());
                            vehicle.setEngine(vehicleEngine.getText().toString().trim());
                            vehicle.setRegistration(vehicleReg.getText().toString().trim());
                            vehicle.setNickname(vehicleNickname.getText().toString().trim());
                            vehicle.setClub(vehicleClub.isChecked());
                            // The name is formatted from the edited fields before the update, so
                            // it matches what the trip wizard is asked to select.
                            vehicleName = getGlobals().formatVehicleName(vehicle);
                            getGlobals().updateVehicle(vehicle);
                        } else {
                            // The constructor takes no nickname, so it is set separately before
                            // the vehicle is added.
                            Vehicle v = new Vehicle(
                                    vehicleMake.getText().toString().trim(),
                                    vehicleModel.getText().toString().trim(),
                                    vehicleEngine.getText().toString().trim(),
                                    vehicleReg.getText().toString().trim(),
                                    vehicleClub.isChecked());
                            v.setNickname(vehicleNickname.getText().toString().trim());
                            vehicleName = getGlobals().formatVehicleName(v);
                            getGlobals().addVehicle(v);

                            // Only creation shows a success toast; an update closes silently.
                            Toast.makeText(getActivity(),
                                    getString(R.string.add_vehicle_success),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e2) {
                        // A failed save is logged and reported, and the dialog stays open with
                        // the entered values.
                        Crashlytics.log(Log.ERROR, "AddVehicleFragment",
                                "Failed to update/create Vehicle entry, "
                                        + Globals.stackTraceToString(e2));
                        Crashlytics.logException(e2);

                        Toast.makeText(getActivity(),
                                getString(R.string.error_adding_vehicle),
                                Toast.LENGTH_SHORT)
                                .show();
                        // Returning here skips the refresh, the analytics event and dismiss().
                        return;
                    }

                    // Refresh the vehicle list
                    try
                    {
                        // This runs only after a successful save. Any failure while refreshing is
                        // logged as a warning, and the dialog still closes.
                        getGlobals().
                                getDefaultTrip().
                                reload(getActivity().getApplicationContext());
                        // Rebuilt before the trip wizard is refreshed and asked to select the
                        // saved vehicle by name.
                        getGlobals().rebuildVehicleNames();
                        Fragment fragment = getTargetFragment();
                        if (fragment != null) {
                            // Force refresh of adapters
                            if (VehicleAdapters.instance != null) {
                                // These screens are reached through static instances and refreshed
                                // only if they currently exist.
                                VehicleAdapters.instance.refresh();
                            }
                            TripWizardFragment tripWizard = (TripWizardFragment)fragment;
                            if (tripWizard != null) {
                                // Refresh vehicles list and select added vehicle
                                tripWizard.refreshVehicles();
                                tripWizard.selectVehicle(vehicleName);    
                            }
                            // The maintenance and fuel entry refreshes happen only when the dialog
                            // has a target fragment.
                            MaintenanceEntryFragment maintenanceEntry = MaintenanceEntryFragment.instance;
                            if (maintenanceEntry != null) {
                                maintenanceEntry.refreshVehicleList();
                            }   
                            FuelEntryFragment fuelEntry = FuelEntryFragment.instance;
                            if (fuelEntry != null) {
                                fuelEntry.loadVehicles();
                            }
                        } else if (getActivity() instanceof ManageVehiclesActivity) {
                            // If we're adding from the Manage Vehicles page, refresh its list
                            ((ManageVehiclesActivity)getActivity()).refreshVehicles();
                        }
                    } catch (Exception e3) { 
                        // Logged at warning level because the vehicle is already saved when this
                        // fails.
                        Crashlytics.log(Log.WARN, "AddVehicleFragment",
                                "Failed to refresh vehicle lists, " + Globals.stackTraceToString(e3));
                    }

                    // The Add/Vehicle event is logged for both create and update.
                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Add, AnalyticsProvider.AnalyticLabel.Vehicle);

                    // Once the save succeeds, the dialog closes; validation errors and a failed
                    // save keep it open.
                    dismiss();
                }
            });
        }

    }

    /**
     * Gets an instances of the global settings.
     */
    private Globals getGlobals() {
        // The application object is the Globals instance, so vehicles and preferences are shared
        // across every screen.
        return (Globals)getActivity().getApplication();
    }
}
