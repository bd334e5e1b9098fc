/*
 * Records a fuel purchase as an Expense through a form, stores it in the database and adds it to
 * the default trip. onCreateView finds the controls, sets today's date at midnight, fills the
 * vehicle spinner and odometer, and wires the listeners. The save button first checks the expenses
 * feature unlock, then validates the fields, builds the Expense and clears part of the form.
 * Photos from the camera or gallery pass through onActivityResult and UCrop into one shared
 * AttachmentStorage image URI, which loadPhoto reads into _photo. The static instance points at
 * the fragment whose view was created most recently.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.AttachmentStorage;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;

import com.crashlytics.android.Crashlytics;
import com.yalantis.ucrop.UCrop;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Quickly log fuel / gas purchase or refills
 */
public class FuelEntryFragment extends Fragment {
    /**
     * Set in every onCreateView call, so it refers to the most recently created view, not
     * necessarily one still on screen.
     */
    public static FuelEntryFragment instance;
    private EditText odometerField;
    private EditText amountField;
    private EditText costField;
    private EditText descriptionField;
    private CheckBox businessCheckBox;
    private ImageButton imageButton;
    private EditText dateField;
    private LoggerActivity activity;
    private Spinner vehicleSpinner;
    /**
     * year, month and day are only filled just before the date picker opens, to seed it with the
     * current selection.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Holds the expense date at local midnight; it is never null after onCreateView and is saved
     * through getTime().
     */
    private Calendar _selectedDate;
    /**
     * Null means no receipt photo. This decides whether a tap opens the photo or the source
     * options, and whether save adds an attachment.
     */
    private Bitmap _photo = null;
    private TextView _costLabel;
    private TextView _odometerLabel;
    private TextView _amountLabel;
    private TextView _vehicleLabel;

    // Select Date Callback
    private DatePickerDialog.OnDateSetListener _datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // The picker passes a zero-based month, as Calendar expects, so choosing 5 March gives
        // selectedMonth 2. The time is zeroed so picked dates match the midnight value set in
        // onCreateView.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            Calendar cal = Calendar.getInstance();
            cal.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
            // Calendar.set with year to second leaves milliseconds untouched, so they are cleared
            // separately to get an exact midnight.
            cal.set(Calendar.MILLISECOND, 0);
            _selectedDate = cal;
            updateDateText();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fuel_entry, container, false);
        // Without an inflated view nothing below can find its controls, so the fragment returns no
        // view.
        if (rootView == null) return null;

        instance = this;

        // Get Controls
        businessCheckBox = (CheckBox) rootView.findViewById(R.id.fuelBusiness);

        vehicleSpinner = (Spinner) rootView.findViewById(R.id.fuelVehicle);

        odometerField = (EditText) rootView.findViewById(R.id.fuelOdomReading);

        amountField = (EditText) rootView.findViewById(R.id.fuelAmount);

        costField = (EditText) rootView.findViewById(R.id.fuelCost);

        descriptionField = (EditText) rootView.findViewById(R.id.fuelDesc);

        imageButton = (ImageButton) rootView.findViewById(R.id.fuelImage);

        dateField = (EditText) rootView.findViewById(R.id.fuelDate);

        _costLabel = (TextView) rootView.findViewById(R.id.fuelCostLabel);

        _vehicleLabel = (TextView) rootView.findViewById(R.id.fuelVehicleLabel);

        _odometerLabel = (TextView) rootView.findViewById(R.id.fuelOdomReadingLabel);

        _amountLabel = (TextView) rootView.findViewById(R.id.fuelAmountLabel);

        // Set current date
        Calendar cal = Calendar.getInstance();
        // The current time is cut back to midnight, so a save made later in the day still stores
        // only the date.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        _selectedDate = cal;
        updateDateText();

        // Set Cost Label With Unit
        String label = String.format(getString(R.string.fuel_log_cost), getGlobals().getCurrencySymbol());
        _costLabel.setText(label);

        // The spinner must have its adapter before updateOdometer, which reads the selected
        // vehicle's name.
        loadVehicles();

        updateOdometer();

        // Add listener
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Changing vehicle always replaces the odometer text, including a typed value,
                // with that vehicle's reading: the running GPS trip's, else the last stored one.
                updateOdometer();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Image selection
        rootView.findViewById(R.id.fuelImage).setOnLongClickListener(new View.OnLongClickListener() {

            // Long press to clear / swap image
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener below does not
                // also fire.
                showPhotoOptions();
                return true;
            }
        });
        rootView.findViewById(R.id.fuelImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photo a tap offers to add one. Otherwise the image is opened from the
                // shared image path, which is the file loadPhoto last read, not the in-memory
                // bitmap.
                if (_photo == null) {
                    showPhotoOptions();
                } else {
                    // Display Image
                    try {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + AttachmentStorage.getImageUri(getActivity()).getPath()), "image/*");
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any failure, such as no app able to view the image, is logged and shown
                        // as a short toast.
                        Crashlytics.logException(e);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error_load_gallery), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        // Select Date
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select current date from calendar
                year = _selectedDate.get(Calendar.YEAR);
                month = _selectedDate.get(Calendar.MONTH);
                day = _selectedDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), _datePickerListener, year, month, day);
                dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1));
                dialog.show();
                DialogUtils.styleDialog(getActivity(), dialog);
            }
        });

        // Help Button
        rootView.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Ice Cream Sandwich a plain help dialog is shown. Newer devices log an
                // analytics event and open the help section instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.help_fuel))
                            .setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    DialogUtils.styleDialog(getActivity(), dialog);
                } else {
                    AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global,
                            AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.OpenFAQ, 7L);
                    ZendeskUtils.showHelpSection(getActivity(), ZendeskUtils.Section.Expenses);
                }
            }
        });

        // Save fuel entry to database
        rootView.findViewById(R.id.logFuelEntry).setOnClickListener(new View.OnClickListener() {
            // Saving has three stages: a feature-lock gate that returns early, field validation
            // that marks labels and collects a focus target, and, only when nothing failed,
            // building and storing the Expense.
            @Override
            public void onClick(View view) {

                // Display unlock if not active
                if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.expenses)) {

                    // Display Unlock
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.expenses_unlock_desc))
                            .setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Start Billing

                                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.PaymentsEntry,
                                            AnalyticsProvider.AnalyticLabel.FuelEntry);
                                    // The controller is set up again before billing starts, and
                                    // the chosen feature is set in static state before
                                    // FeatureManagerActivity opens.
                                    getGlobals().initFeatureController();
                                    getGlobals().getFeatureController().setupBilling(getActivity());


                                    // Display Expense Payment View
                                    FeatureController.selectedFeature = FeatureController.FeatureList.expenses;
                                    Intent i = new Intent(getActivity(), FeatureManagerActivity.class);
                                    startActivity(i);
                                }
                            })
                            .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.expenses_unlock_title,
                            R.drawable.expenses));
                    dialog.show();
                    DialogUtils.styleDialog(getActivity(), dialog);
                    // Returning here means nothing is validated or saved while expenses are
                    // locked, whatever the form holds.
                    return;
                }

                // The label colours are bound before any check runs; failing checks then mark
                // their labels through setErrorColor.
                getGlobals().bindEditTextColor(odometerField, _odometerLabel);
                getGlobals().bindEditTextColor(amountField, _amountLabel);
                getGlobals().bindEditTextColor(costField, _costLabel);
                getGlobals().bindSpinnerColor(vehicleSpinner, _vehicleLabel);

                // Validate Fields
                boolean cancel = false;
                // Each failing check overwrites focusView, so the last failure in order (vehicle,
                // odometer, amount, cost) gets focus. For example, a bad amount and an empty cost
                // focus the cost field.
                View focusView = null;

                // Check for a vehicle
                if (vehicleSpinner.getSelectedItem() == null || TextUtils.isEmpty(String.valueOf(vehicleSpinner.getSelectedItem()))) {
                    focusView = vehicleSpinner;
                    getGlobals().setErrorColor(_vehicleLabel);
                    cancel = true;
                }

                // Check for OdomReading
                float odometerReading = 0.0f;
                // An empty odometer or amount is allowed and saves as 0.0. Only non-empty text
                // that parseLocaleFloat rejects counts as an error.
                try {
                    if (!TextUtils.isEmpty(odometerField.getText().toString())) {
                        odometerReading = Globals.parseLocaleFloat(odometerField.getText().toString());
                    }
                } catch (Exception nfe) {
                    odometerField.setError(getString(R.string.error_field_invalid_float), null);
                    getGlobals().setErrorColor(_odometerLabel);
                    focusView = odometerField;
                    cancel = true;
                }

                // Check for a amount
                float amount = 0.0f;
                try {
                    if (!TextUtils.isEmpty(amountField.getText().toString())) {
                        amount = Globals.parseLocaleFloat(amountField.getText().toString());
                    }
                } catch (Exception nfe) {
                    amountField.setError(getString(R.string.error_field_invalid_number), null);
                    getGlobals().setErrorColor(_amountLabel);
                    focusView = amountField;
                    cancel = true;
                }

                // Check for a cost
                if (TextUtils.isEmpty(costField.getText().toString())) {
                    // Cost is the only required number. If it is empty, the parse below is
                    // skipped, cost stays 0.0, and the save is already cancelled.
                    costField.setError(getString(R.string.error_field_required), null);
                    getGlobals().setErrorColor(_costLabel);
                    focusView = costField;
                    cancel = true;
                }

                // Check for a valid cost
                float cost = 0.0f;
                // A non-empty cost that will not parse replaces the required-field error with an
                // invalid-number error on the same field.
                try {
                    if (!TextUtils.isEmpty(costField.getText().toString())) {
                        cost = Globals.parseLocaleFloat(costField.getText().toString());
                    }
                } catch (Exception nfe) {
                    costField.setError(getString(R.string.error_field_invalid_number), null);
                    getGlobals().setErrorColor(_costLabel);
                    focusView = costField;
                    cancel = true;
                }

                if (cancel) {
                    // focusView is always set whenever cancel is true, because every failing
                    // branch sets both.
                    focusView.requestFocus();
                } else {

                    // Store expense in the database
                    Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
                    // The vehicle is looked up by the spinner item's string form, the same lookup
                    // updateOdometer uses.
                    Expense expense = new Expense();
                    expense.setFuel(vehicle,
                            odometerReading,
                            amount,
                            cost,
                            businessCheckBox.isChecked(),
                            descriptionField.getText().toString(),
                            _selectedDate.getTime());

                    // Add Photo
                    if (_photo != null) {
                        // The in-memory bitmap is attached only when a photo was loaded. Deleting
                        // the photo earlier leaves _photo null, so nothing is attached.
                        expense.addAttachment(getActivity(), _photo, false);
                    }

                    // Store in database
                    Log.d("LogEntry", "Stored Expense in database");
                    // The expense is written to the database first and then added to the default
                    // trip.
                    expense.insert(getActivity());

                    getGlobals().getDefaultTrip().addExpense(expense);

                    // Show the User Success and reset the form
                    Toast.makeText(getActivity(), getActivity().getString(R.string.fuel_log_success), Toast.LENGTH_SHORT).show();
                    // Amount, cost, description and the photo are cleared. Vehicle, odometer, date
                    // and the business box keep their values for the next entry.
                    amountField.setText("");
                    costField.setText("");
                    descriptionField.setText("");
                    _photo = null;
                    imageButton.setImageBitmap(((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.capture_image)).getBitmap());

                    // A failed DataSync refresh is swallowed, so the save still counts as done and
                    // the success toast stays.
                    try {
                        if (DataSync.instance != null) {
                            DataSync.instance.refresh();
                        }
                    } catch (Exception e) {
                        // Ignored
                    }

                    AnalyticsProvider.logEventWithLabelText(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.End,
                            "Expense_" + AnalyticsProvider.AnalyticLabel.Fuel);
                }
            }

        });


        return rootView;
    }

    /**
     * Replaces the spinner's adapter with the shared vehicle adapter. A failure is logged to
     * Crashlytics and the spinner keeps whatever adapter it had.
     */
    public void loadVehicles() {
        // Load Spinner List
        try {
            vehicleSpinner.setAdapter(VehicleAdapters.getVehicleAdapter());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "FuelEntryFragment", "Failed to refresh vehicle list, " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }

    /**
     * With no photo this goes straight to choosing a source. With a photo the user can take a new
     * one or delete it; deleting only drops the bitmap and restores the placeholder button.
     */
    private void showPhotoOptions() {
        if (_photo == null) {
            showImageSourceDialog();
        } else {
            // Confirm Deletion
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.expense_photo_desc))
                    .setPositiveButton(R.string.new_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // New Photo
                            showImageSourceDialog();
                        }
                    })
                    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete Photo
                            _photo = null;

                            // Reset button
                            imageButton.setImageBitmap(
                                    ((BitmapDrawable) getActivity().getResources()
                                            .getDrawable(R.drawable.capture_image)).getBitmap());

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.expense_photo,
                    R.drawable.alerts_and_states_warning_light));
            dialog.show();
            DialogUtils.styleDialog(getActivity(), dialog);

        }
    }

    /**
     * The positive button opens the gallery and the negative button opens the camera.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.select_option_gallery, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Gallery
                pickImageFromGallery();
            }
        })
                .setNegativeButton(R.string.select_option_camera, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Camera
                        launchCamera();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.select_image_type,
                R.drawable.capture_image));
        dialog.show();
        DialogUtils.styleDialog(getActivity(), dialog);
    }

    /**
     * The same shared image URI is recorded as the image path and passed as EXTRA_OUTPUT, so the
     * camera writes to the file that onActivityResult later loads and crops.
     */
    private void launchCamera() {
        // Capture Photo of Receipt
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Set Image Path
            AttachmentStorage.setImagePath(AttachmentStorage.getImageUri(getActivity())
                    .toString());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AttachmentStorage.getImageUri(getActivity()));
            Toast.makeText(getActivity(), getActivity().getString(R.string.camera_loading), Toast.LENGTH_SHORT).show();
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Camera,
                    AnalyticsProvider.AnalyticLabel.FuelReceipt);
            // The capture is skipped when no app handles the intent. Because it starts on the host
            // activity, the result goes to the activity rather than straight to this fragment.
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivityForResult(cameraIntent, 30496);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_camera_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the odometer with the running GPS trip's distance, or else the last stored reading for
     * the selected vehicle. It is called on create and on every spinner change.
     */
    public void updateOdometer() {
        try {
            Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
            String km = "";

            // The GPS value is used only when a trip step is active, GPS is running, and the
            // trip's vehicle has the same registration as the selected one. The tests run in
            // order, each guarding the next dereference.
            if (TripWizardFragment.tripStep == 0 || !TripWizardFragment.instance.isGpsActive() || TripWizardFragment.instance.getTrip() == null || TripWizardFragment.instance.getTrip().getVehicle() == null || !TripWizardFragment.instance.getTrip().getVehicle().getRegistration().equals(vehicle.getRegistration())) {
                // Default
                km = vehicle != null ? getGlobals().getLastOdometerReading(vehicle.getRegistration()) : "";
            } else {
                // GPS Active
                km = Globals.formatFloat("%.1f", TripWizardFragment.instance.getTripDistance());
            }


            odometerField.setText(km);
        } catch (Exception e) {
            // Any exception, such as a null selected vehicle reaching the registration check, is
            // logged and leaves the odometer text as it was.
            Crashlytics.logException(e);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri imageUri;
        // 30496: camera capture, 30476: gallery pick, 30486: cropped image
        if (requestCode == 30496 && resultCode == getActivity().RESULT_OK) {

            // The captured photo is shown before cropping, so a cancelled or unsupported crop
            // still leaves the uncropped image in place.
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());

            try {
                final Uri uri = AttachmentStorage.getImageUri(getActivity());
                // The source and destination are the same URI, so the crop overwrites the captured
                // file in place.
                UCrop uCrop = UCrop.of(uri, uri);
                UCrop.Options options = new UCrop.Options();
                options.setFreeStyleCropEnabled(true);
                uCrop.withOptions(options);
                uCrop.start(getActivity());
            } catch (ActivityNotFoundException e) {
                // When no crop activity exists the error is only logged, and the uncropped photo
                // loaded above is kept.
                Crashlytics.log(Log.ERROR, "Camera Capture - Crop not supported by device",
                        Globals.stackTraceToString(e));
            }

        } else if (requestCode == 30476 && resultCode == getActivity().RESULT_OK) {
            // Handle the image
            imageUri = data.getData();
            // The gallery image is cropped into the shared image URI, so the 30486 branch and
            // refreshPhoto read it from the same place as a camera photo.
            Uri dstUri = AttachmentStorage.getImageUri(getActivity());
            if (imageUri != null) {
                UCrop uCrop = UCrop.of(imageUri, dstUri);
                UCrop.Options options = new UCrop.Options();
                options.setFreeStyleCropEnabled(true);
                uCrop.withOptions(options);
                uCrop.start(getActivity());
            } else {
                // A result with no image URI leaves any existing photo alone and only shows a
                // toast.
                Toast.makeText(getActivity(), R.string.select_error_image, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 30486 && resultCode == getActivity().RESULT_OK) {
            // Reloads the cropped file from the shared URI, replacing whichever bitmap was loaded
            // before.
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());

        }
    }

    /**
     * _photo always takes the loaded result, null if loading fails. The button changes only for a
     * non-null bitmap.
     */
    private void loadPhoto(String path) {

        // Handle the image
        _photo = AttachmentStorage.loadBitmap(path);
        if (_photo != null) {
            imageButton.setImageBitmap(_photo);
        }
    }

    private void updateDateText() {
        try {
            // Uses the device's locale date format. Any failure, such as no attached activity,
            // blanks the field instead of throwing.
            DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            dateField.setText(df.format(_selectedDate.getTime()));
        } catch (Exception e) {
            dateField.setText("");
        }
    }

    /**
     * Caches the host activity on first use. The host must be a LoggerActivity whose Application
     * is a Globals, or the cast throws.
     */
    private Globals getGlobals() {
        if (activity == null)
            activity = (LoggerActivity) getActivity();

        return (Globals) activity.getApplication();
    }

    private void pickImageFromGallery() {
        // Nothing is launched when checkPermission returns false for storage read access.
        if (Globals.checkPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE, R.string.error_permission_denied_image_pick)) {

            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Started from the fragment, not the activity, so code 30476 comes back to this
            // fragment's onActivityResult.
            startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_image)),
                    30476);
        }
    }

    /**
     * Reloads the shared image URI into the photo button; any failure is ignored and leaves the
     * current state.
     */
    public void refreshPhoto() {
        try {
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());
        } catch (Exception e) {
            // Ignored
        }
    }
}
