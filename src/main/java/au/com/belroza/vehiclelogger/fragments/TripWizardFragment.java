/*
 * Runs a trip wizard in which the visible layout is the state: create form, GPS search,
 * in-progress monitor and finish form, with exactly one shown at a time. advanceTrip,
 * broadcastWidgetUpdate, startTrip and the Bluetooth hooks all branch on which layout is visible,
 * and the static tripStep is set to 0 on reset and 1 once a trip starts. Start validates the form,
 * builds a Trip, writes crash-restore keys to shared preferences and binds GpsService, whose
 * connection callback hands the monitor views to the logger. Stop turns the final GPS figures into
 * an end odometer reading, and End saves the trip, stores that reading for the vehicle and resets
 * the form. A five-minute countdown falls back to a manual trip if TripTracker.hasFix stays false.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.GpsService;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.GettingStartedActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.MapViewActivity;
import au.com.belroza.vehiclelogger.activities.WhatsNewActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.TripTracker;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

/**
 * onCreateView stores the fragment whose view was built last in the static instance field.
 * Handlers call each other through performClick, so automated paths such as startTrip and
 * onBluetoothDisconnected run the same validation as user taps.
 */
public class TripWizardFragment extends Fragment {

    // The Service
    private static GpsService gpsService;
    // GPS Service intent and connection
    private Intent gpsServiceIntent = null;
    /**
     * Binding is asynchronous, so the trip and every view field must already be set when
     * onServiceConnected runs. The Start handler creates the trip before it calls bindGpsService.
     * For a manual trip the service is still bound and gpsService is set, but no logger trip is
     * started.
     */
    private ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("ServiceConnection", "GPS Service Connected");
            // gpsService is static, so every instance of this fragment class shares it and it
            // outlives a recreated view. It is cleared only on a forced disconnect or in
            // unbindGpsService.
            gpsService = ((GpsService.LocalBinder) service).getService();
            // gpsActive is read when the callback fires, not when binding was requested. If the
            // user skips GPS between bind and connect, which clears gpsActive, the logger is not
            // started.
            if (gpsActive) {
                try {
                    gpsService.initLogger();
                    // The logger receives the monitor's output TextViews, the search, lost and
                    // paused layouts, both dividers and the trip. Apart from clearing the outputs
                    // in resetForm, this fragment does not write distance, time or speed during a
                    // trip.
                    gpsService.getLogger().startTrip(getActivity(), distanceOutput, timeOutput, speedOutput,
                            findGpsLayout, inProgressLayout, gpsLostLayout, divider, secondDivider,
                            trip, pausedLayout, pausedText);
                    Log.d("ServiceConnection", "GPS Trip initiated");
                } catch (Exception e) {
                    Log.d("ServiceConnection", "GPS Failed to init: " + e.getMessage());
                    // If something went wrong, reset the form
                    createLayout.setVisibility(View.VISIBLE);
                    findGpsLayout.setVisibility(View.GONE);
                    inProgressLayout.setVisibility(View.GONE);
                    finishLayout.setVisibility(View.GONE);
                    // broadcastWidgetUpdate must follow the visibility changes, because it chooses
                    // the widget state and menu icon from whichever step layout is visible at the
                    // moment it runs.
                    broadcastWidgetUpdate();
                    tripStep = 0;
                    // Show the error.
                    Toast.makeText(getActivity(), globals().getString(R.string.error_init_gps), Toast.LENGTH_LONG).show();
                    unbindGpsService();
                }
            } else {
                Log.d("ServiceConnection", "Non GPS trip, not enabling GPS receiver");
                // This is a manual trip
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A forced disconnect only nulls the shared reference; gpsActive and the layouts keep
            // their values. Pause then does nothing, getTripDistance returns 0, and stopTrip takes
            // its non-GPS branch, which seeds the end reading from the start odometer.
            Log.w("ServiceConnection", "GPS Service Disconnected Forcefully");
            gpsService = null;
        }
    };
    // The parent activity
    private LoggerActivity loggerActivity;
    // Step one controls
    // Linear layouts used to hide/show sections of the trip wizard
    private LinearLayout createLayout;
    /**
     * advanceTrip and broadcastWidgetUpdate test createLayout, findGpsLayout, inProgressLayout and
     * finishLayout in that order and act on the first visible one. A new step or a change of order
     * must keep that scheme consistent.
     */
    private LinearLayout findGpsLayout;
    /**
     * Handed to the logger at trip start. This fragment only hides it, in resetForm.
     */
    private LinearLayout gpsLostLayout;
    private LinearLayout gpsTimeoutLayout;
    private LinearLayout inProgressLayout;
    private LinearLayout finishLayout;
    /**
     * Shown by TripTimeoutTimer.onFinish inside the in-progress step after the GPS search times
     * out, and hidden again only by resetForm.
     */
    private LinearLayout gpsFailedLayout;
    /**
     * Together with distanceLayout, hidden for manual trips and when GPS is skipped, and made
     * visible again by resetForm for the next trip.
     */
    private LinearLayout statsLayout;
    private LinearLayout distanceLayout;
    // Map button
    private Button mapButton;
    /**
     * Read by the End handler: when unticked, the route is cleared from the trip before saving.
     * stopTrip shows it only when rememberLocation is on and the GPS stats were read.
     */
    private CheckBox mapCheckbox;    // User controlled field
    // Start UI elements
    private EditText odomStartInput;
    private EditText descInput;
    private Spinner vehicleSpinner;
    /**
     * At End, the checked state of this box, not gpsActive, decides between finishGps and finish.
     * This is why the skip-GPS and timeout paths untick it.
     */
    private CheckBox gpsCheckbox;    // User controlled field
    private RadioGroup tripTypeGroup;
    private RadioButton businessButton;
    private RadioButton personalButton;
    private RadioButton otherButton;
    private Button startButton;
    // Monitor UI
    private TextView distanceOutput;
    private TextView speedOutput;
    private TextView timeOutput;
    private Button stopButton;
    private Button pauseButton;
    private Button resumeButton;
    private Button progressCancelButton;
    /**
     * Used only as an argument to the logger's startTrip, together with pausedText.
     */
    private LinearLayout pausedLayout;
    private TextView pausedText;
    private View divider;
    private View secondDivider;
    // Finish UI
    private EditText inProgressDescInput;
    private EditText odomEndInput;
    private Button endButton;
    private Button endCancelButton;
    // Labels
    private TextView odomEndLabel;
    private TextView odomStartLabel;
    private TextView descLabel;
    private TextView inProgressDescLabel;
    private TextView vehicleLabel;
    private Button gpsSearchCancelButton;
    private Button findCancelButton;
    /**
     * Written once a second by TripTimeoutTimer.onTick with the remaining seconds of the GPS
     * search.
     */
    private TextView timeoutLabel;
    /**
     * startLocation and endLocation are filled from the logger in stopTrip's GPS branch and passed
     * to finishGps at End. resetForm nulls them, so a manual trip passes nulls.
     */
    private Location startLocation;
    private Location endLocation;
    /**
     * Created by loadInterstitialAd when a trip stops, and shown after End. It stays null when ads
     * are unlocked, when fewer than 10 trips exist, or after a load or show failure.
     */
    public InterstitialAd interstitialAd;
    /**
     * Static and fetched lazily from LoggerActivity.instance on the first widget update. Its icon
     * and title follow the visible step: play, cancel, stop or confirm.
     */
    public static MenuItem tripMenuItem;
    // Whether GPS is active or not
    private boolean gpsActive;
    // Instance of the globals object
    private static Globals app;
    // Trip data
    private Trip trip;
    /**
     * Read from the firstTime preference, which defaults to true, and consumed by
     * showStartupDialogs, which writes it back as false.
     */
    private boolean firstTime;
    /**
     * Inside the anonymous listeners, this refers to the listener, so the fragment is kept here
     * for AddVehicleDialog.newInstance.
     */
    private Fragment thisFragment;
    /**
     * Set when End asks to show an ad that has not finished loading; onAdLoaded then shows it as
     * soon as loading completes.
     */
    private boolean adPending = false;
    /**
     * Holds the GPS-search countdown so cancelTimeout can stop it. It stays null until the first
     * GPS trip starts.
     */
    private CountDownTimer timeoutTimer = null;
    // Trip step, used to keep track of trip status
    public static int tripStep = 0;
    // For singleton access
    public static TripWizardFragment instance;

    /**
     * Inflates the wizard, looks up every view, resets the form and then applies any crash-restore
     * values over those defaults. It then wires every button and shows the startup dialogs.
     * resetForm must come after all the lookups, because it writes to most of these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("TripWizardFragment", "Initiate New Trip Fragment");

        View newTripView = null;

        loggerActivity = (LoggerActivity) getActivity();

        // Cleared before resetForm runs below, so the reset skips the logger's cancelTrip and only
        // calls unbindGpsService.
        gpsActive = false;
        newTripView = inflater.inflate(R.layout.fragment_create_entry, container, false);

        // Keeps the Application in a static field, so globals() can still return it later when
        // getActivity() is null.
        TripWizardFragment.app = (Globals) getActivity().getApplication();

        if (newTripView != null) {
            // If FirstTime use the Getting Started Activity
            firstTime = globals().getPrefs().getBoolean("firstTime", true);

            // Start data
            odomEndLabel = (TextView) newTripView.findViewById(R.id.endOdomLabel);
            odomStartLabel = (TextView) newTripView.findViewById(R.id.createOdomStartLabel);
            descLabel = (TextView) newTripView.findViewById(R.id.createDescLabel);
            inProgressDescLabel = (TextView) newTripView.findViewById(R.id.inProgDescLabel);
            createLayout = (LinearLayout) newTripView.findViewById(R.id.trip_create);
            findGpsLayout = (LinearLayout) newTripView.findViewById(R.id.trip_findgps);
            gpsLostLayout = (LinearLayout) newTripView.findViewById(R.id.trip_gps_lost);
            gpsTimeoutLayout = (LinearLayout) newTripView.findViewById(R.id.trip_gps_trip_timeout);
            mapButton = (Button) newTripView.findViewById(R.id.mapButton);
            mapCheckbox = (CheckBox) newTripView.findViewById(R.id.mapCheckbox);
            divider = newTripView.findViewById(R.id.tripDivider);
            secondDivider = newTripView.findViewById(R.id.tripDivider2);
            inProgressLayout = (LinearLayout) newTripView.findViewById(R.id.trip_inprogress);
            pausedLayout = (LinearLayout) newTripView.findViewById(R.id.trip_paused);
            pausedText = (TextView) newTripView.findViewById(R.id.trip_paused_text);
            statsLayout = (LinearLayout) newTripView.findViewById(R.id.gpsTripStats);
            distanceLayout = (LinearLayout) newTripView.findViewById(R.id.gpsTripStatsDistance);
            finishLayout = (LinearLayout) newTripView.findViewById(R.id.trip_finish);
            vehicleLabel = (TextView) newTripView.findViewById(R.id.createVehicleLabel);
            startLocation = null;
            endLocation = null;

            // Start
            odomStartInput = (EditText) newTripView.findViewById(R.id.createOdomStart);
            ImageButton tagButton = (ImageButton) newTripView.findViewById(R.id.createGetTag);
            ImageButton calendarButton = (ImageButton) newTripView.findViewById(R.id.createBtnCalendar);
            ImageButton quickAddButton = (ImageButton) newTripView.findViewById(R.id.createBtnVehicle);
            descInput = (EditText) newTripView.findViewById(R.id.createDesc);
            inProgressDescInput = (EditText) newTripView.findViewById(R.id.inProgDesc);
            vehicleSpinner = (Spinner) newTripView.findViewById(R.id.createVehicle);
            gpsCheckbox = (CheckBox) newTripView.findViewById(R.id.createGPS);
            tripTypeGroup = (RadioGroup) newTripView.findViewById(R.id.tripType);
            businessButton = (RadioButton) newTripView.findViewById(R.id.tripBusiness);
            personalButton = (RadioButton) newTripView.findViewById(R.id.tripPersonal);
            otherButton = (RadioButton) newTripView.findViewById(R.id.tripOther);
            startButton = (Button) newTripView.findViewById(R.id.createButton);

            timeoutLabel = (TextView) newTripView.findViewById(R.id.findStatusTimeout);
            gpsFailedLayout = (LinearLayout) newTripView.findViewById(R.id.trip_gps_failed);
            findCancelButton = (Button) newTripView.findViewById(R.id.findCancel);
            gpsSearchCancelButton = (Button) newTripView.findViewById(R.id.gpsSearchCancel);

            // GPS Monitor
            distanceOutput = (TextView) newTripView.findViewById(R.id.progressOutput);
            timeOutput = (TextView) newTripView.findViewById(R.id.progressOutputTime);
            speedOutput = (TextView) newTripView.findViewById(R.id.progressOutputSpeed);
            stopButton = (Button) newTripView.findViewById(R.id.progressStop);
            pauseButton = (Button) newTripView.findViewById(R.id.progressPause);
            resumeButton = (Button) newTripView.findViewById(R.id.progressResume);
            progressCancelButton = (Button) newTripView.findViewById(R.id.progressCancel);

            // End
            odomEndInput = (EditText) newTripView.findViewById(R.id.endOdomEnd);
            endButton = (Button) newTripView.findViewById(R.id.endButton);
            endCancelButton = (Button) newTripView.findViewById(R.id.endCancel);

            // Store in memory
            thisFragment = this;

            // Initialise form
            resetForm();

            try {
                // Start writes odomStartValue, and End, every cancel and the short-trip discard
                // remove it. Finding it here means a trip was started and never finished, so its
                // start reading and description are put back into the form.
                if (globals().getPrefs().contains("odomStartValue")) {
                    odomStartInput.setText(globals().getPrefs().getString("odomStartValue", ""));
                    descInput.setText(globals().getPrefs().getString("lastTripDescription", ""));

                    // Both keys are removed as soon as the values are restored, so the notice
                    // appears once even if the user never restarts the trip. lastTripDescription
                    // is kept for the rememberTripDescription option.
                    SharedPreferences.Editor editor = globals().getPrefs().edit();
                    editor.remove("odomStartValue");
                    editor.remove("lastTripDateTime");
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(globals().getString(R.string.error_crash_restore_desc))
                            .setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.error_crash_restore_title, -1));
                    dialog.show();
                    DialogUtils.styleDialog(getActivity(), dialog);
                }
            } catch (Exception e) {
                // Fail silently, not important
            }
            // Runs on every selection, whether by the user or by setSelection in selectVehicle. It
            // replaces the start odometer with the chosen vehicle's last stored reading, or with
            // an empty field when the vehicle is not found.
            vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    // Vehicles are matched by the spinner item's display string. A name that
                    // findVehicleByName cannot resolve leaves selectedVehicle null and clears the
                    // field.
                    Vehicle selectedVehicle = globals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));

                    String lastOdometerValue = "";

                    if (selectedVehicle != null) {
                        lastOdometerValue = globals().getLastOdometerReading(selectedVehicle.getRegistration());
                    }

                    odomStartInput.setText(lastOdometerValue);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            newTripView.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Below API 14 the help text appears as a plain dialog. Newer devices log an
                    // analytics event and open the general help section instead.
                    if (Build.VERSION.SDK_INT < 14) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(globals().getString(R.string.help_trip))
                                .setPositiveButton(R.string.ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        DialogUtils.styleDialog(getActivity(), dialog);
                    } else {
                        AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.OpenFAQ, 6);
                        ZendeskUtils.showHelpSection(getActivity(), ZendeskUtils.Section.General);
                    }
                }
            });
            tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag picker gets descInput, so a chosen tag lands in the create
                    // description.
                    TagSelectFragment dialogFragment = TagSelectFragment.newInstance(descInput, globals().getUserTags());
                    dialogFragment.show(getFragmentManager(), "tag_select");
                }
            });
            quickAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing this fragment lets the quick-add vehicle dialog work with the wizard
                    // that opened it; the two remaining arguments are null.
                    AddVehicleDialog dialogFragment = AddVehicleDialog.newInstance(thisFragment, null, null);
                    dialogFragment.show(getFragmentManager(), "add_vehicle");
                }
            });
            calendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The calendar picker opens only if checkPermission reports READ_CALENDAR as
                    // granted at the moment of the tap. Otherwise the user sees the
                    // calendar-denied message resource.
                    if (Globals.checkPermission(getActivity(), android.Manifest.permission.READ_CALENDAR, R.string.error_permission_denied_calendar)) {
                        CalendarSelectFragment dialogFragment = CalendarSelectFragment
                                .newInstance(descInput);
                        dialogFragment.show(getFragmentManager(), "calendar_Select");
                    }
                }
            });
            // Validates the form, creates and starts the Trip, saves crash-restore keys, then
            // moves to the GPS search step or straight to the in-progress step. Each failing check
            // sets focusView, so the last failing field in check order gets focus: vehicle before
            // description before odometer.
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset errors.
                    globals().bindEditTextColor(odomStartInput, odomStartLabel);
                    globals().bindEditTextColor(descInput, descLabel);
                    globals().bindSpinnerColor(vehicleSpinner, vehicleLabel);

                    boolean cancel = false;
                    View focusView = null;

                    Float odom = 0.0f;

                    // Check odometer is entered
                    if (TextUtils.isEmpty(odomStartInput.getText().toString())) {
                        odomStartInput.setError(globals().getString(R.string.error_field_required), null);
                        globals().setErrorColor(odomStartLabel);
                        focusView = odomStartInput;
                        cancel = true;
                    }

                    // Check odometer is an actual decimal
                    try {
                        odom = Globals.parseLocaleFloat(odomStartInput.getText().toString());
                        // Readings above 5E07F, that is 50,000,000, are handled like unparseable
                        // text: 60000000 is rejected and 49999999 passes.
                        if (odom > 5E07F)
                            throw new Exception();
                    } catch (Exception e) {
                        odomStartInput.setError(globals().getString(R.string.error_field_invalid_float), null);
                        globals().setErrorColor(odomStartLabel);
                        focusView = odomStartInput;
                        cancel = true;
                    }

                    // Check description is entered
                    if (TextUtils.isEmpty(descInput.getText().toString())) {
                        descInput.setError(globals().getString(R.string.error_field_required), null);
                        globals().setErrorColor(descLabel);
                        focusView = descInput;
                        cancel = true;
                    }

                    // Check vehicle is selected
                    if (vehicleSpinner.getSelectedItem() == null || TextUtils.isEmpty(String.valueOf(vehicleSpinner.getSelectedItem()))) {
                        focusView = vehicleSpinner;
                        globals().setErrorColor(vehicleLabel);
                        cancel = true;
                    }

                    if (cancel) {
                        // There was an error; focus the last form field with an error.
                        focusView.requestFocus();
                    } else {
                        // With Other checked, both flags are false, which is how trip.start
                        // receives the third type.
                        int selectedType = tripTypeGroup.getCheckedRadioButtonId();
                        boolean isBusiness = selectedType == R.id.tripBusiness;
                        boolean isPersonal = selectedType == R.id.tripPersonal;

                        // A GPS trip that cannot start yet leaves no trip and no saved start values
                        if (gpsCheckbox.isChecked() && !checkGpsReady()) {
                            return;
                        }

                        // Initialise the trip object
                        trip = new Trip();

                        // Resolved by display name, as in the spinner listener. It may be null,
                        // which the preference block below depends on.
                        Vehicle selectedVehicle = globals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));

                        // Save description to in progress text box
                        inProgressDescInput.setText(descInput.getText().toString());

                        // Save trip information to the trip object
                        trip.start(isBusiness, isPersonal, descInput.getText().toString().trim(), selectedVehicle, odom);
                        // Update Shared Prefs
                        try {
                            // These keys mark a trip as in progress so it can be restored after a
                            // crash. The start reading is also stored per vehicle registration
                            // under lastOdometerValue, and the vehicle as lastVehicleValue, so the
                            // restored form shows the trip's own vehicle with that reading. A null
                            // vehicle throws at the registration lookup before commit, so then
                            // none of these values are written.
                            SharedPreferences.Editor editor = globals().getPrefs().edit();
                            // The raw text is stored rather than the parsed float, so a restore
                            // puts back exactly what the user typed.
                            editor.putString("odomStartValue", odomStartInput.getText().toString());
                            editor.putLong("lastTripDateTime", new Date().getTime());
                            editor.putString("lastTripDescription", descInput.getText().toString().trim());
                            editor.putFloat("lastOdometerValue" + selectedVehicle.getRegistration(), Globals.parseLocaleFloat(odomStartInput.getText().toString()));
                            // The vehicle's display name is saved so resetForm and refreshVehicles
                            // can reselect it when rememberVehicle is on.
                            editor.putString("lastVehicleValue", String.valueOf(vehicleSpinner.getSelectedItem()));
                            editor.commit();
                        } catch (Exception ex) {
                            // No error
                        }

                        // Start GPS monitor if gps checkbox is checked
                        if (gpsCheckbox.isChecked()) {
                            // A GPS trip starts unpaused, so only Pause is offered.
                            pauseButton.setVisibility(View.VISIBLE);
                            resumeButton.setVisibility(View.GONE);

                            // Must be set before bindGpsService, because onServiceConnected reads
                            // it to decide whether to start the logger.
                            gpsActive = true;
                            try {
                                bindGpsService();
                            } catch (Exception e) {
                                Crashlytics.log(Log.ERROR, "TripWizardFragment", "Error binding GPS service, " + Globals.stackTraceToString(e));
                                Crashlytics.logException(e);
                                // Failed to bind GPS Service, show error.
                                ErrorDialog.newInstance(globals().getString(R.string.error_gps_bind_title),
                                        globals().getString(R.string.error_gps_bind_desc)).show(getActivity().getSupportFragmentManager(), "show_error");
                                // Progress to GPS Monitor if the service failed to bind.
                                createLayout.setVisibility(View.GONE);
                                findGpsLayout.setVisibility(View.GONE);
                                inProgressLayout.setVisibility(View.VISIBLE);
                                finishLayout.setVisibility(View.GONE);
                                broadcastWidgetUpdate();
                                tripStep = 1;
                                // Hide keyboard
                                try {
                                    InputMethodManager inputManager = (InputMethodManager)
                                            loggerActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(odomStartInput.getWindowToken(), 0);
                                } catch (Exception ex) {

                                }
                            }

                            // Starts the 300-second search countdown. If TripTracker.hasFix is
                            // still false when it ends, the trip drops to manual mode.
                            startTimeout();

                            // The GPS search layout is shown while the service connects and the
                            // logger looks for a position; the in-progress layout appears from
                            // code outside this fragment or through the skip and timeout paths.
                            createLayout.setVisibility(View.GONE);
                            findGpsLayout.setVisibility(View.VISIBLE);
                            inProgressLayout.setVisibility(View.GONE);
                            finishLayout.setVisibility(View.GONE);

                            broadcastWidgetUpdate();

                            AnalyticsProvider.logEvent(
                                    AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Start, AnalyticsProvider.AnalyticLabel.Gps);
                        } else {
                            // A manual trip still binds the service, but with gpsActive false the
                            // connection callback only logs.
                            gpsActive = false;
                            bindGpsService();
                            pauseButton.setVisibility(View.GONE);
                            resumeButton.setVisibility(View.GONE);
                            // A manual trip has no live GPS figures, so the stats and distance
                            // rows are hidden until resetForm shows them again.
                            statsLayout.setVisibility(View.GONE);
                            distanceLayout.setVisibility(View.GONE);
                            createLayout.setVisibility(View.GONE);
                            findGpsLayout.setVisibility(View.GONE);
                            inProgressLayout.setVisibility(View.VISIBLE);
                            finishLayout.setVisibility(View.GONE);

                            broadcastWidgetUpdate();

                            AnalyticsProvider.logEvent(
                                    AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Start, AnalyticsProvider.AnalyticLabel.Manual);
                        }
                        // Set trip step
                        tripStep = 1;

                        // Try to hide keyboard
                        try {
                            // Done after the step change so the keyboard opened for the create
                            // form does not cover the monitor.
                            InputMethodManager inputManager = (InputMethodManager)
                                    loggerActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(odomStartInput.getWindowToken(), 0);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            // Cancels during the GPS search after a confirmation dialog. The Yes button clears the
            // crash-restore keys and calls resetForm, which cancels the logger's trip when
            // gpsActive is set and unbinds the service.
            findCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(globals().getString(R.string.trip_cancel_prompt_desc))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel Trip
                                    Toast.makeText(getActivity(), globals().getString(R.string.trip_cancel), Toast.LENGTH_SHORT).show();
                                    // Clear saved preferences
                                    try {
                                        SharedPreferences.Editor editor = globals().getPrefs().edit();
                                        // Only the in-progress markers are removed.
                                        // lastTripDescription and the per-vehicle odometer written
                                        // at Start stay.
                                        editor.remove("odomStartValue");
                                        editor.remove("lastTripDateTime");
                                        editor.commit();
                                    } catch (Exception e) {
                                        // No error
                                    }

                                    resetForm();
                                }
                            })
                            .setNegativeButton(R.string.no, null);
                    AlertDialog dialog = builder.create();

                    dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(),
                            R.string.trip_cancel_prompt_title,
                            R.drawable.alerts_and_states_warning_light));

                    dialog.show();
                    DialogUtils.styleDialog(getActivity(), dialog);
                }
            });
            // Step Two - In Progress
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pause Trip
                    if (gpsService != null) {
                        // A tap is ignored while the service is not bound, so the buttons only
                        // swap when the pause actually reached the service.
                        gpsService.pauseTrip();

                        pauseButton.setVisibility(View.GONE);
                        resumeButton.setVisibility(View.VISIBLE);

                        broadcastWidgetUpdate();
                    }
                }
            });
            // Counterpart of Pause: it resumes through the service and swaps the buttons back.
            resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resume Trip
                    gpsService.resumeTrip();

                    pauseButton.setVisibility(View.VISIBLE);
                    resumeButton.setVisibility(View.GONE);

                    broadcastWidgetUpdate();
                }
            });
            // Step Two - In Progress GPS Search cancel
            gpsSearchCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Unbind GPS Service if active
                        if (gpsActive && gpsService != null && gpsService.getLogger() != null) {
                            gpsService.getLogger().cancelTrip();
                        }
                    }catch (Exception e){
                        Crashlytics.log(Log.ERROR, "TripWizardFragment", "Failed to unbind GPS service, " + Globals.stackTraceToString(e));
                        Crashlytics.logException(e);
                    }

                    // Unticking the box makes End store the trip as manual.
                    gpsCheckbox.setChecked(false);
                    // The trip, the checkbox and gpsActive are all switched to manual, so End
                    // calls trip.finish and stopTrip uses the start odometer.
                    trip.setGps(false);
                    gpsActive = false;
                    pauseButton.setVisibility(View.GONE);
                    resumeButton.setVisibility(View.GONE);
                    statsLayout.setVisibility(View.GONE);
                    distanceLayout.setVisibility(View.GONE);
                    // Without this, onFinish would still run after 300 seconds and move the screen
                    // to the GPS-failed layout.
                    cancelTimeout();

                    // Set in progress mode
                    createLayout.setVisibility(View.GONE);
                    findGpsLayout.setVisibility(View.GONE);
                    inProgressLayout.setVisibility(View.VISIBLE);
                    finishLayout.setVisibility(View.GONE);

                    broadcastWidgetUpdate();

                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Start, AnalyticsProvider.AnalyticLabel.GpsCanceled);
                }
            });
            // Same confirm, clear-keys and resetForm sequence as the search cancel, offered from
            // the in-progress step.
            progressCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(globals().getString(R.string.trip_cancel_prompt_desc))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel Trip
                                    Toast.makeText(getActivity(), globals().getString(R.string.trip_cancel), Toast.LENGTH_SHORT).show();
                                    // Clear saved preferences
                                    try {
                                        SharedPreferences.Editor editor = globals().getPrefs().edit();
                                        editor.remove("odomStartValue");
                                        editor.remove("lastTripDateTime");
                                        editor.commit();
                                    } catch (Exception e) {
                                        // No error
                                    }

                                    resetForm();
                                }
                            })
                            .setNegativeButton(R.string.no, null);
                    AlertDialog dialog = builder.create();
                    dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(),
                            R.string.trip_cancel_prompt_title,
                            R.drawable.alerts_and_states_warning_light));
                    dialog.show();
                    DialogUtils.styleDialog(getActivity(), dialog);
                }
            });
            // false marks a user stop, so the finish step hides the automatic-timeout notice.
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop Trip
                    stopTrip(false);
                }
            });
            // Step Three - Finish Trip
            endButton.setOnClickListener(new View.OnClickListener() {
                // Validates the end reading, finishes the trip as GPS or manual, saves it to the
                // default log and records the end reading for the vehicle. It then resets the
                // wizard and may show an ad and a rating prompt.
                @Override
                public void onClick(View v) {
                    // Reset errors.
                    globals().bindEditTextColor(odomEndInput, odomEndLabel);

                    // Stays 0 only if parsing throws, and in that case the handler returns before
                    // using it.
                    float distance = 0;

                    // Check odometer is an actual decimal
                    try {
                        // The start value is the trip's own reading; the start field may have been
                        // refilled since. For example, start 12345.6 and end 12360.1 give a
                        // distance of 14.5. A distance of 0 is accepted; only negative values are
                        // rejected below.
                        distance = Globals.parseLocaleFloat(odomEndInput.getText().toString()) - trip.getOdometerStart();
                        // The same 50,000,000 ceiling as the start reading applies to the end
                        // reading.
                        if (Globals.parseLocaleFloat(odomEndInput.getText().toString()) > 5E07F)
                            throw new Exception();
                    } catch (Exception e) {
                        odomEndInput.setError(globals().getString(R.string.error_field_invalid_float), null);
                        globals().setErrorColor(odomEndLabel);
                        odomEndInput.requestFocus();
                        return;
                    }

                    // Check distance is positive
                    if (distance < 0) {
                        // Example: start 12345.6 and end 12300.0 give −45.6, which is rejected
                        // here and leaves the finish step on screen.
                        odomEndInput.setError(globals().getString(R.string.error_field_odom_invalid), null);
                        globals().setErrorColor(odomEndLabel);
                        odomEndInput.requestFocus();
                        return;
                    }

                    try {
                        // Remove the polyline from the trip, save space in the log
                        if (mapCheckbox != null) {
                            // The checkbox is hidden for manual trips, yet its checked state is
                            // still read here.
                            if (!mapCheckbox.isChecked()) {
                                trip.clearRoute();
                            }
                        }
                    } catch (Exception ex) {
                        Crashlytics.log(Log.ERROR, "TripWizardFragment", "Failed to remove Path Data, " + Globals.stackTraceToString(ex));
                    }

                    // Trips switched to manual through skip or timeout reach the else branch
                    // because those paths untick this box.
                    if (gpsCheckbox.isChecked()) {

                        // The locations come from stopTrip's GPS branch and are null if that
                        // branch was not taken.
                        trip.finishGps(distance, startLocation, endLocation);

                        AnalyticsProvider.logEventWithValue(
                                AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.End, AnalyticsProvider.AnalyticLabel.Gps, (long) distance);
                    } else {
                        trip.finish(distance);

                        AnalyticsProvider.logEventWithValue(
                                AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.End, AnalyticsProvider.AnalyticLabel.Manual, (long) distance);
                    }

                    // Add to the log
                    globals().getDefaultTrip().addLogEntry(trip);

                    Log.d("LogEntry", "Stored LogEntry into Log with id:" + globals().getDefaultTrip().getLogId());
                    // Saved after being added to the default log, using that log's id as the
                    // parent.
                    trip.save(app, globals().getDefaultTrip().getLogId());

                    // The trip count feeds loadInterstitialAd, which stays quiet below 10 trips.
                    globals().incrementTripCount();

                    try {
                        // Read back from the trip after finishing, so the next selection of this
                        // vehicle prefills the start odometer with this end reading. The
                        // in-progress markers are removed in the same commit.
                        float odomEnd = trip.getOdometerEnd();
                        SharedPreferences.Editor editor = globals().getPrefs().edit();
                        editor.putFloat("lastOdometerValue" + trip.getVehicle().getRegistration(), odomEnd);
                        editor.putString("lastVehicleValue", String.valueOf(vehicleSpinner.getSelectedItem()));
                        editor.remove("odomStartValue");
                        editor.remove("lastTripDateTime");
                        editor.commit();
                    } catch (Exception e) {
                        // No error
                    }

                    // The application context is used for this toast.
                    Toast.makeText(app, globals().getString(R.string.trip_complete), Toast.LENGTH_SHORT).show();

                    try {
                        // Any exception here is swallowed; by this point the trip is already saved
                        // and counted.
                        globals().getDistanceTotals(true);

                        // Refresh the trip log
                        HistoryFragment.instance.reloadOnUiThread();
                    } catch (Exception ex) {

                    }


                    // The trip reference is dropped and a fresh default log entry is created
                    // before the form resets for the next trip.
                    trip = null;
                    globals().createDefaultTrip();

                    // Reset trip form
                    resetForm();

                    // Show the interstitial ad if one was loaded
                    showInterstitialAd();

                    // Prompt for App Rating
                    promptRateApp();
                }
            });
            // Google Play Services is required for the map. The map screen receives −1 as itemId
            // instead of a saved entry's id, plus the current trip's description as its title.
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only function if google play services is supported
                    if (Globals.playServicesMissing) {
                        // Show the error dialogue.
                        ErrorDialog.newInstance(globals().getString(R.string.error_play_services_support_title), globals().getString(R.string.error_play_services_support), true).show(getActivity().getSupportFragmentManager(), "show_error");
                        Log.e("MapViewActivity", "Cannot render map, device does not support Google Play Services");
                    } else {
                        Intent i = new Intent(getActivity(), MapViewActivity.class);
                        i.putExtra("itemId", -1);
                        i.putExtra("title", trip.getDescription());
                        startActivity(i);
                    }
                }
            });
            // Same confirm, clear-keys and resetForm sequence, offered from the finish step, so a
            // stopped trip can still be discarded unsaved.
            endCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(globals().getString(R.string.trip_cancel_prompt_desc))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel Trip
                                    Toast.makeText(getActivity(), globals().getString(R.string.trip_cancel), Toast.LENGTH_SHORT).show();
                                    // Clear saved preferences
                                    try {
                                        SharedPreferences.Editor editor = globals().getPrefs().edit();
                                        editor.remove("odomStartValue");
                                        editor.remove("lastTripDateTime");
                                        editor.commit();
                                    } catch (Exception e) {
                                        // No error
                                    }
                                    resetForm();
                                }
                            })
                            .setNegativeButton(R.string.no, null);
                    AlertDialog dialog = builder.create();
                    dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(),
                            R.string.trip_cancel_prompt_title,
                            R.drawable.alerts_and_states_warning_light));
                    dialog.show();
                    DialogUtils.styleDialog(getActivity(), dialog);
                }
            });
            // Set only after every listener is wired, so code reaching the fragment through
            // instance sees a fully built form.
            instance = this;
            // Show the startup dialogs, but only the first one that appears
            showStartupDialogs();
        }

        return newTripView;
    }

    /**
     * Performs the primary action of the visible step. Create starts a trip, with full validation;
     * search skips GPS; in progress stops; finish ends. If validation fails, the wizard stays on
     * the same step.
     */
    public void advanceTrip() {
        // Resolves to which ever step the Trip Wizard is on
        if (createLayout.getVisibility() == View.VISIBLE) {
            startButton.performClick();
        } else if (findGpsLayout.getVisibility() == View.VISIBLE) {
            gpsSearchCancelButton.performClick();
        } else if (inProgressLayout.getVisibility() == View.VISIBLE) {
            stopButton.performClick();
        } else if (finishLayout.getVisibility() == View.VISIBLE) {
            endButton.performClick();
        }
    }

    /**
     * Updates the trip menu item and broadcasts the wizard state to the home-screen widgets. Any
     * exception, such as a missing LoggerActivity.instance leaving tripMenuItem null, cancels the
     * update silently.
     */
    private void broadcastWidgetUpdate(){
        try {
            // Trigger the update widget intent
            if (tripMenuItem == null) tripMenuItem = LoggerActivity.instance.getTripMenuItem();

            Intent updateWidgetIntent = new Intent("au.com.belroza.vehiclelogger.intent.UpdateTripWidgets");
            updateWidgetIntent.putExtra("appWidgetIds", new int[]{R.xml.widget_main, R.xml.widget_medium_entry});

            // Each step sends a description, a state key and time, distance and speed extras. Idle
            // sends empty stats, the search step sends the trip start time, and manual trips send
            // the start time with No GPS.
            if (createLayout.getVisibility() == View.VISIBLE) {
                // Confirm trip - Switch the button to start
                tripMenuItem.setIcon(R.drawable.icon_play);
                tripMenuItem.setTitle(R.string.action_trip_start);

                // Widget Elements to show on update
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.desc", "Ready");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.state", "idle");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.time", "");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.distance", "");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.speed", "");
            } else if (findGpsLayout.getVisibility() == View.VISIBLE) {
                // Confirm trip - Switch the button to cancel
                tripMenuItem.setIcon(R.drawable.icon_cancel);
                tripMenuItem.setTitle(R.string.action_trip_skipGps);

                // Widget Elements to show on update
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.desc", "GPS Search");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.state", "gpsfind");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.time", Globals.getTimeFormat(globals()).format(trip.getStartDate()));
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.distance", "");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.speed", "");
            } else if (inProgressLayout.getVisibility() == View.VISIBLE) {
                // Confirm trip - Switch the button to stop
                tripMenuItem.setIcon(R.drawable.icon_stop);
                tripMenuItem.setTitle(R.string.action_trip_stop);

                // Widget Elements to show on update
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.desc", "In progress");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.state", "inprogress");
                // For GPS trips only the description and state are sent; the time, distance and
                // speed extras are left out of this intent.
                if(!gpsActive) {
                    updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.time", Globals.getTimeFormat(globals()).format(trip.getStartDate()));
                    updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.distance", "No GPS");
                    updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.speed", "");
                }
            } else if (finishLayout.getVisibility() == View.VISIBLE) {
                // Confirm trip - Switch the button to confirm
                tripMenuItem.setIcon(R.drawable.icon_confirm);
                tripMenuItem.setTitle(R.string.action_trip_end);

                // Widget Elements to show on update
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.desc", "Confirm");
                updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.state", "confirm");

                if(!gpsActive) {
                    updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.time", Globals.getTimeFormat(globals()).format(trip.getStartDate()));
                    updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.distance", "No GPS");
                    updateWidgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.speed", "");
                }
            }

            globals().sendBroadcast(updateWidgetIntent);
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Starts a trip without user input, but only while the create step is visible. It fills
     * vehicle, odometer, description and trip type from preferences, then clicks Start. For
     * example, vehicleId −1 with an empty odometer field produces the reading 0.
     */
    public void startTrip(int vehicleId) {
        if (createLayout.getVisibility() == View.VISIBLE) {
            Log.v("TripWizardFragment", "Starting trip now. vehicleId: " + vehicleId);
            // Set the vehicle in the spinner
            if (vehicleId != -1) {
                Vehicle vehicle = globals().findVehicleById(vehicleId);
                if (vehicle != null) {
                    // The vehicle is selected and the odometer written after that, so the reading
                    // set here is what Start validates. A vehicle with no stored reading gets 0 so
                    // the required-field check passes.
                    String odometerValue = globals().getLastOdometerReading(vehicle.getRegistration());
                    odometerValue = odometerValue.isEmpty() ? "0" : odometerValue;
                    // Set the vehicle in the spinner
                    selectVehicle(globals().formatVehicleName(vehicle));
                    // Set the initial odometer value
                    odomStartInput.setText(odometerValue);
                }
            } else if (odomStartInput.getText().toString().isEmpty()) {
                // Likewise "0" when the selected vehicle has no stored reading
                odomStartInput.setText("0");
            }

            // Set the initial description
            descInput.setText(globals().getPrefs().getString("automatedTripDesc", globals().getString(R.string.automated_trip_desc)));

            // Only the exact strings Personal and Other change the type; anything else, including
            // Business, checks Business.
            String preferredTripType = globals().getPrefs().getString("automatedTripType", "Business");
            // Set the initial trip type
            switch (preferredTripType) {
                case "Business":
                default:
                    businessButton.setChecked(true);
                    personalButton.setChecked(false);
                    otherButton.setChecked(false);
                    break;
                case "Personal":
                    businessButton.setChecked(false);
                    personalButton.setChecked(true);
                    otherButton.setChecked(false);
                    break;
                case "Other":
                    businessButton.setChecked(false);
                    personalButton.setChecked(false);
                    otherButton.setChecked(true);
                    break;
            }

            // Runs Start's validation and checkGpsReady. Whether the trip uses GPS follows the
            // checkbox as left by resetForm's useGPSDefault.
            startButton.performClick();
        }
    }

    /**
     * When automatedTripZeroDistance is off, a GPS trip of 0.5 or less in the logger's units is
     * discarded. Otherwise the trip is driven to completion: the search step is skipped, which
     * shows the in-progress layout, so the next check also runs Stop and then End in the same
     * call.
     */
    public void onBluetoothDisconnected() {
        // If user has opted not to store short GPS trips
        if (!globals().getPrefs().getBoolean("automatedTripZeroDistance", true)) {
            // Check the GPS distance travelled, if equal to or less than 500m, trash the trip
            if (gpsActive && trip != null && gpsService != null && gpsService.getLogger() != null &&
                    (float) gpsService.getLogger().getDistance() <= 0.5f) {
                Toast.makeText(getActivity(), globals().getString(R.string.bluetooth_too_short), Toast.LENGTH_SHORT).show();
                // Clear saved preferences
                try {
                    SharedPreferences.Editor editor = globals().getPrefs().edit();
                    editor.remove("odomStartValue");
                    editor.remove("lastTripDateTime");
                    editor.commit();
                } catch (Exception e) {
                    // No error
                }
                resetForm();
                return;
            }
        }

        // Leaving the search step first makes the in-progress layout visible, so the following if
        // also runs.
        if (findGpsLayout.getVisibility() == View.VISIBLE) {
            gpsSearchCancelButton.performClick();
        }
        // End validates on its own. If Stop returned early because the in-progress description is
        // empty, End's parse fails and the form stays open for the user.
        if (inProgressLayout.getVisibility() == View.VISIBLE) {
            // Stop the trip
            stopButton.performClick();
            // Finish with the trip stored as-is
            endButton.performClick();
        }
    }

    /**
     * Skipping the search clears gpsActive, so in that case the pause check below fails and the
     * trip simply continues as manual. Only a trip whose GPS was already running gets paused.
     */
    public void pauseOnBluetoothLoss() {
        if (findGpsLayout.getVisibility() == View.VISIBLE) {
            gpsSearchCancelButton.performClick();
        }
        if (inProgressLayout.getVisibility() == View.VISIBLE) {
            if (isGpsActive())
                pauseButton.performClick();
        }
    }

    /**
     * Returns true only when location permission is granted, Play Services is present and the GPS
     * provider is enabled. A disabled provider first shows the settings prompt, and any exception
     * returns false. Globals.initActivity runs only after the first two checks pass.
     */
    private boolean checkGpsReady() {
        try {
            // Check location permission
            if (!Globals.checkPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION, R.string.error_permission_denied_gps))
                return false;

            // Only function if google play services is supported
            if (Globals.playServicesMissing) {
                // Show the error dialogue.
                ErrorDialog.newInstance(globals().getString(R.string.error_play_services_support_title), globals().getString(R.string.error_play_services_support), true).show(getActivity().getSupportFragmentManager(), "show_error");
                Log.e("FeatureController", "Google Play Services Disabled");
                return false;
            }

            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!isGpsEnabled)
                showEnableGpsDialog();


            Globals.initActivity(getActivity());

            return isGpsEnabled;

        } catch (Exception ex) {
            // Fail silently
            return false;
        }
    }

    /**
     * Opens the system location settings. Nothing waits for the result, so the user must tap Start
     * again after enabling GPS.
     */
    private void showEnableGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(globals().getString(R.string.gps_enable_desc))
                .setPositiveButton(R.string.gps_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(),
                R.string.gps_enable_title,
                R.drawable.alerts_and_states_warning_light));
        dialog.show();
        DialogUtils.styleDialog(getActivity(), dialog);
    }

    /**
     * Nothing is added to the bundle; an unfinished trip is recovered through the odomStartValue
     * preference in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes the vehicle list whenever the hint is set while the fragment is visible, so
     * vehicles added on other screens appear in the spinner. Before the view exists, isVisible is
     * false and the method returns early.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            super.setUserVisibleHint(isVisibleToUser);
            if (!this.isVisible())
                return;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return;
        }

        try {
            Log.d("TripWizardFragment", "Refreshing UI lists");
            refreshVehicles();
        } catch (Exception ex) {

        }
    }

    /**
     * Shows at most one startup screen. On first run it stores firstTime false and marks the
     * current version as seen, so What's New is skipped on a fresh install. On later runs, a
     * version without a true flag under v plus its versionName shows What's New and migrates
     * odometer keys once.
     */
    public void showStartupDialogs() {

        try {
            // Get Version Name
            String versionName = "";
            try {
                PackageManager manager = getActivity().getPackageManager();
                if (manager != null) {
                    PackageInfo info = manager.getPackageInfo(
                            getActivity().getPackageName(), 0);
                    versionName = "v" + info.versionName;
                }
            } catch (Exception ex) {

            }
            // Dialog to show on first time (i.e. Welcome message)
            if (firstTime) {
                // Update the shared preferences
                SharedPreferences.Editor editor = globals().getPrefs().edit();
                editor.putBoolean("firstTime", false);
                editor.putBoolean(versionName, true);
                // Set the default separator into the reports
                editor.putString("reportSeparator", ",");
                editor.commit();

                globals().getCurrencySymbol();
                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        loggerActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the keyboard before the welcome screen or Getting Started activity
                // appears.
                inputManager.hideSoftInputFromWindow(odomStartInput.getWindowToken(), 0);

                // Below API 11 the welcome screen is a non-cancelable dialog fragment; newer
                // devices get a full activity.
                if (Build.VERSION.SDK_INT < 11) {
                    // Display our welcome dialog
                    WelcomeFragment frag = WelcomeFragment.newInstance();
                    frag.setCancelable(false);
                    frag.show(getFragmentManager(), "welcome_fragment");
                } else {
                    // Launch the Getting Started Activity
                    Intent i = new Intent(getActivity(), GettingStartedActivity.class);
                    startActivity(i);
                }
            }
            // If First time has already run, and this is a different version, show What's new
            else if (!globals().getPrefs().getBoolean(versionName, false)) {
                // Update the shared preferences
                SharedPreferences.Editor editor = globals().getPrefs().edit();
                editor.putBoolean(versionName, true);
                editor.commit();

                // Runs once for each new version, because the version flag is committed just
                // before.
                globals().migrateOdometerKey();

                if (Build.VERSION.SDK_INT < 11) {
                    // Display the what's new dialog
                    WhatsNewDialog frag = WhatsNewDialog.newInstance(((Globals) getActivity().getApplication()));
                    frag.setCancelable(false);
                    frag.show(getFragmentManager(), "whatsnew_fragment");
                } else {
                    // Launch the What's New Activity
                    Intent i = new Intent(getActivity(), WhatsNewActivity.class);
                    startActivity(i);
                }
            }
        } catch (Exception ex) {
            // Log error
            Log.e("TripWizardFragment", Log.getStackTraceString(ex));
        }
    }

    /**
     * Switches to the in-progress layout and refreshes the widgets, but does not change tripStep,
     * gpsActive or the trip.
     */
    public void showInProgress() {
        // Show the in progress step
        createLayout.setVisibility(View.GONE);
        findGpsLayout.setVisibility(View.GONE);
        inProgressLayout.setVisibility(View.VISIBLE);
        finishLayout.setVisibility(View.GONE);

        broadcastWidgetUpdate();
    }

    /**
     * Cancels without a confirmation dialog. The logger's trip is cancelled and the service
     * unbound only when a logger exists. resetForm then calls unbindGpsService again, and its own
     * catch absorbs any error from that second call.
     */
    public void cancelTrip() {

        // Unbind GPS Service if active
        try {
            if (gpsService != null && gpsService.getLogger() != null) {
                gpsService.getLogger().cancelTrip();
                unbindGpsService();
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "TripWizardFragment", "Failed to unbind GPS service, " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }

        // Notify User
        try {
            Toast.makeText(getActivity(), globals().getString(R.string.trip_cancel), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }

        // Clear saved preferences
        try {
            SharedPreferences.Editor editor = globals().getPrefs().edit();
            editor.remove("odomStartValue");
            editor.remove("lastTripDateTime" );
            editor.commit();
        } catch (Exception e) {
        }

        // Reset Form
        resetForm();
    }

    /**
     * Returns the wizard to the create step with preference defaults, stops any GPS session,
     * cancels the search countdown, clears the monitor outputs and end reading, and sets tripStep
     * to 0. It does not null the trip or remove the crash-restore keys; callers do that.
     */
    public void resetForm() {
        // Unbind GPS Service if active
        try {
            // The logger's trip is cancelled only when this fragment started it with GPS. The
            // unbind below runs in every case, so manual trips also release the service.
            if (gpsActive && gpsService != null && gpsService.getLogger() != null) {
                gpsService.getLogger().cancelTrip();
            }
            unbindGpsService();
        } catch (Exception e) {
            Log.e("TripWizardFragment", "Failed to unbind GPS service, " + e);
            Crashlytics.logException(e);
        }

        // Get preferences
        Boolean useGps = globals().getPrefs().getBoolean("useGPSDefault", true);
        // With useBusinessDefault false, Personal is checked. Other is never the default.
        Boolean useBusiness = Boolean.valueOf(globals().getPrefs().getBoolean("useBusinessDefault", true));
        // rememberVehicle defaults to true; when it is off, the remembered vehicle is ignored and
        // selectVehicle falls back to the first item.
        String vehicleValue = Boolean.valueOf(globals().getPrefs().getBoolean("rememberVehicle", true)) ? globals().getPrefs().getString("lastVehicleValue", "") : "";

        Vehicle selectedVehicle = globals().findVehicleByName(vehicleValue);

        String lastOdomValue = "";

        if (selectedVehicle != null) {
            lastOdomValue = globals().getLastOdometerReading(selectedVehicle.getRegistration());
        }

        // rememberTripDescription defaults to false, so the description is normally cleared
        // between trips.
        String descriptionValue = Boolean.valueOf(globals().getPrefs().getBoolean("rememberTripDescription", false)) ? globals().getPrefs().getString("lastTripDescription", "") : "";

        // Refresh and sort the vehicles list
        refreshVehicles();
        // Clear edit text field values
        odomStartInput.setText(lastOdomValue);
        selectVehicle(vehicleValue);
        gpsCheckbox.setChecked(useGps);
        businessButton.setChecked(useBusiness);
        personalButton.setChecked(!useBusiness);
        otherButton.setChecked(false);
        distanceOutput.setText("");
        timeOutput.setText("");

        speedOutput.setText("");
        descInput.setText(descriptionValue);
        odomEndInput.setText("");
        // Restored for the next trip after a manual trip or a skipped search hid them.
        statsLayout.setVisibility(View.VISIBLE);
        distanceLayout.setVisibility(View.VISIBLE);
        // Stops a running search countdown so it cannot move a reset form to the GPS-failed layout
        // later.
        cancelTimeout();

        // Layout setting
        createLayout.setVisibility(View.VISIBLE);
        findGpsLayout.setVisibility(View.GONE);
        inProgressLayout.setVisibility(View.GONE);
        finishLayout.setVisibility(View.GONE);
        gpsLostLayout.setVisibility(View.GONE);
        gpsFailedLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        secondDivider.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);

        tripStep = 0;
        startLocation = null;
        endLocation = null;

        // Runs after the layout reset, so the widgets and menu show the idle, ready state.
        broadcastWidgetUpdate();

        // Clear Errors
        globals().bindEditTextColor(odomStartInput, odomStartLabel);
        globals().bindEditTextColor(descInput, descLabel);
        globals().bindSpinnerColor(vehicleSpinner, vehicleLabel);

    }

    /**
     * Shows the rating prompt once total distance reaches rateAppLastKm, which defaults to 100 and
     * is disabled by −1, and the stored date is at least a week old. The first check stores the
     * current time, so a new user waits a week. Example: totals 120 with a date eight days old
     * shows it; three days old does not.
     */
    public void promptRateApp() {
        try {
            long rateKm = globals().getPrefs().getLong("rateAppLastKm", 100);
            long rateDate = globals().getPrefs().getLong("rateAppLastDate", 0);

            // The two totals are summed; each getDistanceTotals call is made separately.
            float totals = globals().getDistanceTotals(false)[0] + globals().getDistanceTotals(false)[1];

            // Store the date the first time the prompt is checked
            if (rateDate == 0) {

                try {
                    Log.d("TripWizardFragment", "Prompt rate - New user, set current date to today");
                    // Update the shared preferences
                    Date date = new Date();
                    SharedPreferences.Editor editor = globals().getPrefs().edit();
                    editor.putLong("rateAppLastDate", date.getTime());
                    editor.commit();
                    Log.d("RateAppFragment", "Updated date set");
                } catch (Exception ex) {
                    // Fail silently
                }


                // The date is read back from preferences; if the commit above failed it is still
                // 0, which passes the week check below.
                rateDate = globals().getPrefs().getLong("rateAppLastDate", 0);
            }

            Log.d("TripWizardFragment", "Prompt to rate, rateKm: " + rateKm + ", totals: " + totals + ", lastDate: " + rateDate);

            if (rateKm != -1 && totals >= rateKm) {
                // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week.
                Date weekAgo = new Date(new Date().getTime() - 604800000L);

                // The stored date must be at least a week old
                if ((rateDate <= weekAgo.getTime())) {
                    RateAppFragment frag = new RateAppFragment();
                    frag.setCancelable(false);
                    frag.show(getFragmentManager(), "rate_app");
                }
            }
        } catch (Exception ex) {
            // Fail silently
        }
    }

    /**
     * Replaces the spinner's adapter, which loses the current selection. It then reselects the
     * remembered vehicle, or the first item when rememberVehicle is off or the name is not found.
     */
    public void refreshVehicles() {
        try {
            if (vehicleSpinner != null) {
                // Refresh and sort the vehicles list
                vehicleSpinner.setAdapter(VehicleAdapters.getVehicleAdapter());
            }

            String vehicleValue = Boolean.valueOf(globals().getPrefs().getBoolean("rememberVehicle", true)) ? globals().getPrefs().getString("lastVehicleValue", "") : "";

            selectVehicle(vehicleValue);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "TripWizardFragment", "Failed to refresh vehicle list, " + Globals.stackTraceToString(ex));
            Crashlytics.logException(ex);
        }
    }

    /**
     * Prefers the current activity's Application and caches the activity. When the fragment is
     * detached and getActivity() is null, it falls back to the static app set in onCreateView.
     */
    private Globals globals() {
        if(loggerActivity == null)
            loggerActivity = (LoggerActivity) getActivity();

        if(loggerActivity != null) {
            return (Globals) loggerActivity.getApplication();
        } else {
            return app;
        }
    }

    /**
     * A name the adapter does not contain gives position −1 and selects the first item instead.
     * For example, a remembered vehicle that was since deleted falls back to index 0.
     */
    public void selectVehicle(String value) {
        // Set the vehicle list selected item
        if(VehicleAdapters.getVehicleAdapter() != null && vehicleSpinner != null) {
            int spinnerPosition = VehicleAdapters.getVehicleAdapter().getPosition(value);
            if(spinnerPosition == -1)
                vehicleSpinner.setSelection(0);
            else
                vehicleSpinner.setSelection(spinnerPosition);
        }
    }

    /**
     * Returns the start odometer plus the logger's distance, so the result is an estimated current
     * reading rather than the distance alone. For example, 12345.6 plus 3.2 gives 12348.8. It
     * returns 0 whenever no GPS logger is running.
     */
    public float getTripDistance() {
        if (gpsActive && trip != null && gpsService != null && gpsService.getLogger() != null) {
            return Float.valueOf(trip.getOdometerStart() + (float) gpsService.getLogger().getDistance());
        }
        return 0;
    }

    /**
     * True only from a GPS Start until a skip, timeout or new view.
     */
    public boolean isGpsActive() {
        return gpsActive;
    }

    /**
     * Null before the first Start and after End.
     */
    public Trip getTrip() {
        return trip;
    }

    /**
     * Stops the countdown but keeps the reference.
     */
    private void cancelTimeout() {
        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Counts down 300,000 ms, which is 300 seconds, ticking every 1,000 ms. Each start replaces
     * the timeoutTimer reference.
     */
    private void startTimeout() {
        try {
            timeoutTimer = new TripTimeoutTimer(300000L, 1000);
            timeoutTimer.start();
        } catch (Exception e) {

        }
    }

    /**
     * An inner, non-static class, so its callbacks reach the fragment's views, trip and service
     * directly and switch the screen when the search times out.
     */
    public class TripTimeoutTimer extends CountDownTimer {

        public TripTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // On timeout without a fix, cancel the GPS trip and show the GPS failed layout
            if (!TripTracker.hasFix) {

                try {
                    // Unbind GPS Service if active
                    if (gpsService != null && gpsService.getLogger() != null) {
                        // Only the logger's trip is cancelled; the service stays bound, and the
                        // Trip carries on as a manual trip.
                        gpsService.getLogger().cancelTrip();
                    }
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "TripWizardFragment", "Failed to unbind GPS service, " + Globals.stackTraceToString(e));
                    Crashlytics.logException(e);
                }
                gpsCheckbox.setChecked(false);
                gpsActive = false;
                // The checkbox, gpsActive and the trip are all switched to manual, so End later
                // calls trip.finish.
                trip.setGps(false);
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);

                cancelTimeout();

                // The failure notice and both dividers appear inside the in-progress step, which
                // keeps Stop and Cancel available for the manual trip.
                gpsFailedLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                secondDivider.setVisibility(View.VISIBLE);

                createLayout.setVisibility(View.GONE);
                findGpsLayout.setVisibility(View.GONE);
                inProgressLayout.setVisibility(View.VISIBLE);
                finishLayout.setVisibility(View.GONE);

                broadcastWidgetUpdate();

                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Start, AnalyticsProvider.AnalyticLabel.GpsTimeout);

            }
        }

        /**
         * Every second it either stops the countdown once TripTracker.hasFix is set, so onFinish
         * never fires, or shows the remaining seconds. Integer division turns 299,400 ms into
         * Timeout in 299 seconds.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (timeoutLabel != null) {

                // If a GPS fix is delivered, cancel this timer
                if (TripTracker.hasFix) {
                    cancelTimeout();
                } else {
                    try {
                        timeoutLabel.setText("Timeout in " + millisUntilFinished / 1000 + " seconds");
                    } catch (Exception e) {
                        // Do nothing, fail silently
                    }
                }
            }
        }
    }

    /**
     * Called from stopTrip so the ad can load while the user confirms the end reading. It does
     * nothing when ads are unlocked or fewer than 10 trips are counted. Any failure leaves
     * interstitialAd null, and then End shows nothing.
     */
    private void loadInterstitialAd() {
        try {
            if (FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads))
                return;

            Log.d("Ads", "Attempting to load interstitial ad");

            int tripCount = globals().getTripCount(false);

            // Don't load ad if this is a new user, they must have at least 10 trips before the ad activates
            if (tripCount < 10) {
                Log.d("Ads", "Not loading interstitial ad, minimum number of trips not reached");
                return;
            }

            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(globals().getString(R.string.ad_unitid_fullscreen));
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            // Load the interstitial ad
            interstitialAd.loadAd(adRequest);
            // Covers the case where End already asked for the ad: adPending makes it appear as
            // soon as loading finishes.
            interstitialAd.setAdListener(new AdLoadListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("Ads", "Interstitial ad loaded");
                    if (adPending) {
                        Log.d("Ads", "Interstitial ad waiting to be shown. Showing now.");
                        showInterstitialAd();
                    }
                }
            });

            Log.d("Ads", "Interstitial ad request complete, loading...");
        } catch (Exception ex) {
            Log.e("Ads", "Failed to load interstitial ad, " +  ex);
            interstitialAd = null;
        }
    }

    /**
     * Shows a loaded ad and clears adPending. An ad still loading sets adPending so onAdLoaded
     * shows it later. With no ad object, or with ads unlocked, nothing happens.
     */
    public void showInterstitialAd() {
        try {
            if (FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads))
                return;

            Log.d("Ads", "Interstitial ad, attempting to show...");

            // If an interstitial ad was loaded
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.AdMob, AnalyticsProvider.AnalyticLabel.InterstitialAdShown);
                try {
                    Toast.makeText(getActivity(), globals().getString(R.string.remove_ads), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    // Fail silently
                }
                adPending = false;
                Log.d("Ads", "Interstitial ad shown success.");
            } else if (interstitialAd != null) {
                adPending = true;
                Log.d("Ads", "Interstitial ad, not ready, will show later.");
            }
        } catch (Exception ex) {
            Log.e("Ads", "Failed to show interstitial ad, "+ ex);
            interstitialAd = null;
        }
    }

    /**
     * Starts the service and binds it through the application context. The service keeps running
     * between unbind and the stopService call in unbindGpsService. Failures are logged and
     * swallowed, so callers never see an exception from here.
     */
    private void bindGpsService() {
        try {
            // Start Service
            gpsServiceIntent = new Intent(globals(), GpsService.class);
            globals().startService(gpsServiceIntent);
            globals().bindService(gpsServiceIntent, gpsConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "TripWizardFragment", "connectService, " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }

    /**
     * Unbinds, stops the started service, and clears both the shared gpsService and the intent.
     * Any exception ends the method silently, skipping the steps after it.
     */
    public void unbindGpsService() {
        try {
            // Unbind GPS Service if active
            if (gpsConnection != null) {
                globals().unbindService(gpsConnection);
            }
            if (gpsServiceIntent != null) {
                globals().stopService(gpsServiceIntent);
            }
            gpsService = null;
            gpsServiceIntent = null;
        } catch (Exception e) {

        }
    }

    /**
     * Moves an in-progress trip to the finish step. It needs a non-empty in-progress description,
     * which it writes to the trip. A GPS trip gets an end reading of offset plus start plus logger
     * distance; otherwise the start reading is used. An automatic stop with no service and no trip
     * returns at once.
     */
    public void stopTrip(boolean automaticStop) {
        if (automaticStop && gpsService == null && trip == null)
            return;

        globals().bindEditTextColor(inProgressDescInput, inProgressDescLabel);

        if (TextUtils.isEmpty(inProgressDescInput.getText().toString())) {
            inProgressDescInput.setError(globals().getString(R.string.error_field_required), null);
            globals().setErrorColor(inProgressDescLabel);
            inProgressDescInput.requestFocus();
            return;
        } else {
            trip.setDescription(inProgressDescInput.getText().toString());
        }

        // Begins loading the ad now, so it may be ready once the user confirms the end reading.
        loadInterstitialAd();

        if (gpsActive && gpsService != null && gpsService.getLogger() != null) {
            try {
                gpsService.getLogger().endTrip();

                float offset = 0;

                try {
                    // An empty distanceOffset counts as 0, and text that cannot be parsed is
                    // logged and also left at 0.
                    String offsetStr = globals().getPrefs().getString("distanceOffset", "0");
                    if (!offsetStr.equals(""))
                        offset = Float.parseFloat(offsetStr);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                // Example: offset 0.2, start 12345.6 and a logger distance of 14.53 give 12360.33,
                // which is formatted with the %.1f pattern below.
                Double odomEnd = offset + Double.valueOf(trip.getOdometerStart() + gpsService.getLogger().getDistance());

                odomEndInput.setText(Globals.formatDoubleOrRounded("%.1f",
                        odomEnd.doubleValue()));

                // Captured here because the End handler runs later and passes them to finishGps.
                startLocation = gpsService.getLogger().getInitialLocation();
                endLocation = gpsService.getLogger().getLastLocation();

                cancelTimeout();

                // Show the map button, or hide if the user does not want to store GPS Trips
                if (globals().getPrefs().getBoolean("rememberLocation", true)) {
                    mapButton.setVisibility(View.VISIBLE);
                    mapCheckbox.setVisibility(View.VISIBLE);
                } else {
                    mapButton.setVisibility(View.GONE);
                    mapCheckbox.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Could not read the final stats from the GPS service
                Crashlytics.log(Log.ERROR, "TripWizardFragment", "Failed to receive final stats from GPS, " + Globals.stackTraceToString(ex));
                Crashlytics.logException(ex);

                // If the final stats cannot be read, the end reading falls back to the start
                // reading and the map controls are hidden.
                Toast.makeText(getActivity(), globals().getString(R.string.error_ending_gps_session), Toast.LENGTH_LONG).show();

                odomEndInput.setText(Globals.formatFloat("%.1f", trip.getOdometerStart()));

                // Hide the map button
                mapButton.setVisibility(View.GONE);
                mapCheckbox.setVisibility(View.GONE);
            }
        } else {
            // Use the starting odometer as the initial end value
            odomEndInput.setText(Globals.formatFloat("%.1f", trip.getOdometerStart()));

            // Hide the map button - No GPS stored
            mapButton.setVisibility(View.GONE);
            mapCheckbox.setVisibility(View.GONE);
        }

        createLayout.setVisibility(View.GONE);
        findGpsLayout.setVisibility(View.GONE);
        inProgressLayout.setVisibility(View.GONE);
        finishLayout.setVisibility(View.VISIBLE);

        broadcastWidgetUpdate();

        // Only an automatic stop shows the timeout notice on the finish step; a user stop hides
        // one left from an earlier trip.
        if (automaticStop) {
            gpsTimeoutLayout.setVisibility(View.VISIBLE);
        } else {
            gpsTimeoutLayout.setVisibility(View.GONE);
        }
    }
}
