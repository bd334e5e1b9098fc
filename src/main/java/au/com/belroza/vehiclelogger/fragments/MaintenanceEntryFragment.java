/*
 * Collects one maintenance expense (vehicle, type, odometer, cost, business flag, description,
 * date and an optional photo), checks it and stores it as an Expense that is also added to the
 * default trip. onCreateView binds the widgets, sets today's date, fills both spinners and wires
 * the listeners; the log button first checks that the expenses feature is unlocked, then
 * validates, saves and partly resets the form. Photos come from the camera or a gallery chooser
 * through onActivityResult, which crops them with UCrop into the file at
 * AttachmentStorage.getImageUri. loadPhoto reads that file into the photo field, and the save step
 * attaches that bitmap. The public static instance field points at the fragment that most recently
 * built its view, which leaves refreshVehicleList, updateOdometer and reloadPhoto reachable from
 * other code.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.Manifest;
import android.app.Activity;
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
import android.widget.ArrayAdapter;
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

public class MaintenanceEntryFragment extends Fragment {

    /**
     * Assigned to this fragment each time onCreateView inflates a view, and null until then;
     * nothing in this class clears it again.
     */
    public static MaintenanceEntryFragment instance = null;
    // UI
    private CheckBox businessCheckBox;
    private Spinner vehicleSpinner, typeSpinner;
    private EditText odometerInput, costInput, descriptionInput, dateInput;
    private ImageButton photoButton;
    private TextView vehicleLabel, typeLabel, costLabel, odometerLabel;
    /**
     * Scratch copies of selectedDate's fields. They are refreshed on each tap of the date field
     * and used only to open the picker on that day.
     */
    private int year, month, day;
    /**
     * Expense date. Both the initial value and the picker's value sit at local midnight, and save
     * passes it to the Expense as a Date.
     */
    private Calendar selectedDate;
    /**
     * Bitmap filled by loadPhoto. Null means there is no photo: a tap on the photo button then
     * opens the source chooser instead of a viewer, and save adds no attachment.
     */
    private Bitmap photo = null;
    /**
     * Cached lazily by getGlobals, which casts the host activity to LoggerActivity.
     */
    private LoggerActivity loggerActivity;
    /**
     * Stores the picked day at local midnight. monthOfYear is zero-based, as Calendar expects, so
     * it is passed through unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener
            = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            Calendar date = Calendar.getInstance();
            date.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            // Calendar.set(year, month, day, h, m, s) leaves the milliseconds taken from
            // getInstance untouched, so they are zeroed here to keep the value at exact midnight.
            date.set(Calendar.MILLISECOND, 0);
            selectedDate = date;
            updateDateText();
        }
    };

    public MaintenanceEntryFragment() {
    }

    /*** Controls ***/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_maintenance_entry, container, false);

        // With no inflated view the method returns before any binding, so instance is not set and
        // no listeners exist.
        if (rootView == null)
            return null;

        instance = this;

        this.businessCheckBox = (CheckBox) rootView.findViewById(R.id.maintBusiness);
        this.vehicleSpinner = (Spinner) rootView.findViewById(R.id.maintVehicle);
        this.typeSpinner = (Spinner) rootView.findViewById(R.id.maintType);
        this.odometerInput = (EditText) rootView.findViewById(R.id.maintOdomReading);
        this.costInput = (EditText) rootView.findViewById(R.id.maintCost);
        this.descriptionInput = (EditText) rootView.findViewById(R.id.maintDesc);
        this.photoButton = (ImageButton) rootView.findViewById(R.id.maintenanceImage);
        this.dateInput = (EditText) rootView.findViewById(R.id.maintDate);
        this.costLabel = (TextView) rootView.findViewById(R.id.maintCostLabel);
        this.odometerLabel = (TextView) rootView.findViewById(R.id.maintOdomReadingLabel);
        this.vehicleLabel = (TextView) rootView.findViewById(R.id.maintVehicleLabel);
        this.typeLabel = (TextView) rootView.findViewById(R.id.maintTypeLabel);

        // Initialize UI Values
        Calendar now = Calendar.getInstance();
        // Strips the time of day so today's default matches what the picker produces: for example
        // 14:35:12.250 becomes 00:00:00.000 of the same day.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        this.selectedDate = now;
        updateDateText();

        // The currency symbol from the application object is substituted into the cost label's
        // format string.
        String currencySymbol = getGlobals().getCurrencySymbol();

        String costText = String.format(getString(R.string.maintenance_log_cost), currencySymbol);
        this.costLabel.setText(costText);

        // Initialize controls
        refreshVehicleList();
        updateOdometer();


        this.vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        // Initialize Type Spinner
        ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<CharSequence>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                Globals.getExpenseTypeNames(1, false)
        );
        // Specify the layout to use when the list of choices appears
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        this.typeSpinner.setAdapter(typeAdapter);


        // Auto populate odometer if we can
        Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(this.vehicleSpinner.getSelectedItem()));
        // This runs after updateOdometer, so when the selected name matches a vehicle, its last
        // stored reading replaces whatever updateOdometer wrote. With no match the field keeps
        // updateOdometer's value.
        if (vehicle != null) {
            odometerInput.setText(getGlobals().getLastOdometerReading(vehicle.getRegistration()));
        }

        // Attach event listeners
        this.vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each vehicle change replaces the odometer field with that vehicle's reading: the
            // running GPS trip's for its vehicle, else the last stored one.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                updateOdometer();
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        this.dateInput.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View view) {
                // The picker opens on the current selectedDate. Calendar.MONTH is zero-based,
                // which is what DatePickerDialog takes, so it needs no adjustment.
                year = selectedDate.get(Calendar.YEAR);
                month = selectedDate.get(Calendar.MONTH);
                day = selectedDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(
                        getActivity(), dateSetListener, year, month,
                        day);

                dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1));
                dialog.show();
                DialogUtils.styleDialog(getActivity(), dialog);
            }
        });

        // Prepare photo button
        rootView.findViewById(R.id.maintenanceImage)
                .setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        // Returning true consumes the long press, so the plain click handler below
                        // does not also run.
                        showPhotoOptions();

                        return true;
                    }
                });

        rootView.findViewById(R.id.maintenanceImage)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Without a photo, a tap starts the same flow as a long press. With a
                        // photo, the tap opens the image file in an external viewer.
                        if (photo == null) {
                            showPhotoOptions();
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);

                                Uri uri = AttachmentStorage.getImageUri(getActivity());
                                intent.setDataAndType(Uri.parse("file://" + uri.getPath()), "image/*");
                                startActivity(intent);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                Toast.makeText(getActivity(), getActivity().getString(R.string.error_load_gallery), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        rootView.findViewById(R.id.btnHelp).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Below API 14 the help text is shown in a local dialog. From API 14 on,
                        // an analytics event is logged and the Expenses section of the Zendesk
                        // help opens.
                        if (Build.VERSION.SDK_INT < 14) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.help_maintenance))
                                    .setPositiveButton(R.string.ok, null);

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            DialogUtils.styleDialog(getActivity(), dialog);
                        } else {
                            AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global,
                                    AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.OpenFAQ, 7);
                            ZendeskUtils.showHelpSection(getActivity(), ZendeskUtils.Section.Expenses);
                        }
                    }
                });

        rootView.findViewById(R.id.logMaintenanceEntry).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Globals.EXPENSE_TYPE type;
                        View focusView = null;
                        boolean cancel = false;

                        // When expenses are locked, the dialog offers to unlock them, and the
                        // return stops all validation and saving. Pressing unlock sets up the
                        // feature controller and billing, records expenses as the selected feature
                        // and opens FeatureManagerActivity.
                        if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.expenses)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.expenses_unlock_desc))
                                    .setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                                                    AnalyticsProvider.AnalyticAction.PaymentsEntry,
                                                    AnalyticsProvider.AnalyticLabel.MaintenanceEntry);

                                            // The controller is initialised before
                                            // getFeatureController is used to set up billing
                                            // against this activity.
                                            getGlobals().initFeatureController();
                                            getGlobals().getFeatureController().setupBilling(MaintenanceEntryFragment.this.getActivity());

                                            // Records the wanted feature in a shared static field
                                            // before FeatureManagerActivity starts.
                                            FeatureController.selectedFeature = FeatureController.FeatureList.expenses;

                                            Intent myIntent = new Intent(getActivity(), FeatureManagerActivity.class);
                                            startActivity(myIntent);
                                        }
                                    })
                                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Do nothing
                                        }
                                    });

                            AlertDialog dialog = builder.create();
                            dialog.setCustomTitle(
                                    DialogUtils.createTitleView(getActivity(), R.string.expenses_unlock_title,
                                            R.drawable.expenses));
                            dialog.show();
                            DialogUtils.styleDialog(getActivity(), dialog);

                            return;
                        }

                        // A blank odometer is saved as 0. Cost cannot stay at its default, because
                        // a blank cost cancels the save.
                        float cost = 0, odometer = 0;

                        // Called on each press before the checks below, which then mark any
                        // failing label with setErrorColor.
                        getGlobals().bindEditTextColor(odometerInput, odometerLabel);
                        getGlobals().bindEditTextColor(costInput, costLabel);
                        getGlobals().bindSpinnerColor(vehicleSpinner, vehicleLabel);
                        getGlobals().bindSpinnerColor(typeSpinner, typeLabel);

                        // The null check comes first because String.valueOf(null) yields "null",
                        // which is not empty. Each failing check sets cancel and overwrites
                        // focusView, so focus goes to the last failure in the order vehicle, type,
                        // odometer, cost.
                        if (vehicleSpinner.getSelectedItem() == null ||
                                TextUtils.isEmpty(String.valueOf(vehicleSpinner.getSelectedItem()))) {

                            focusView = vehicleSpinner;
                            cancel = true;
                            getGlobals().setErrorColor(vehicleLabel);
                        }

                        if (typeSpinner.getSelectedItem() == null ||
                                TextUtils.isEmpty(String.valueOf(typeSpinner.getSelectedItem()))) {

                            focusView = typeSpinner;
                            cancel = true;
                            getGlobals().setErrorColor(typeLabel);
                        }

                        // Check for a valid odometer reading.
                        try {
                            // A blank odometer is allowed. Text that parseLocaleFloat cannot parse
                            // throws, and that marks the field invalid.
                            if (!TextUtils.isEmpty(odometerInput.getText().toString()))
                                odometer = Globals.parseLocaleFloat(odometerInput.getText().toString());
                        } catch (Exception e) {
                            odometerInput.setError(getString(R.string.error_field_invalid_float), null);
                            getGlobals().setErrorColor(odometerLabel);

                            focusView = odometerInput;
                            cancel = true;
                        }

                        // Check for a valid cost.
                        if (TextUtils.isEmpty(costInput.getText().toString())) {
                            costInput.setError(getString(R.string.error_field_required), null);
                            getGlobals().setErrorColor(costLabel);

                            focusView = costInput;
                            cancel = true;
                        }

                        try {
                            if (!TextUtils.isEmpty(costInput.getText().toString()))
                                cost = Globals.parseLocaleFloat(costInput.getText().toString());
                        } catch (Exception e) {
                            costInput.setError(getString(R.string.error_field_invalid_number), null);
                            getGlobals().setErrorColor(costLabel);

                            focusView = costInput;
                            cancel = true;
                        }

                        if (cancel) {
                            // focusView is non-null whenever cancel is true, because every branch
                            // that sets cancel also sets focusView.
                            focusView.requestFocus();
                        } else {
                            Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
                            // The expense type is found by matching the spinner's description
                            // text. Its desc is reused later in the analytics label.
                            type = Globals.expenseTypeByDesc(String.valueOf(typeSpinner.getSelectedItem()));

                            Expense expense = new Expense();
                            expense.setValues(type, vehicle, odometer, cost,
                                    businessCheckBox.isChecked(), descriptionInput.getText().toString(),
                                    selectedDate.getTime());

                            if (photo != null) {
                                // The in-memory bitmap is attached to the expense before the
                                // database insert.
                                expense.addAttachment(getActivity(), photo, false);
                            }


                            Log.d("LogEntry", "Stored Expense in database");
                            // The expense is inserted first and only then added to the default
                            // trip.
                            expense.insert(getActivity());

                            // Add to default trip
                            getGlobals().getDefaultTrip().addExpense(expense);

                            // Show success
                            Toast.makeText(getActivity(), getActivity().getString(R.string.maintenance_log_success), Toast.LENGTH_SHORT).show();

                            // Reset form, except vehicle reading, new values may be similar
                            costInput.setText("");
                            descriptionInput.setText("");
                            descriptionInput.setText("");
                            // Clearing the bitmap restores the placeholder image, and the next tap
                            // opens the source chooser. Vehicle, type, odometer, date and the
                            // business box keep their values for the next entry.
                            photo = null;
                            photoButton.setImageBitmap(((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.capture_image)).getBitmap());

                            try {
                                // Any failure while refreshing the sync view is swallowed, so it
                                // cannot affect the expense that has already been saved.
                                if (DataSync.instance != null)
                                    DataSync.instance.refresh();
                            } catch (Exception e) {

                            }

                            // Logged under Trip/End with the label "Expense_" followed by the
                            // type's desc.
                            AnalyticsProvider.logEventWithLabelText(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.End,
                                    "Expense_" + type.desc);
                        }
                    }
                });

        return rootView;
    }

    /**
     * Fills the odometer field for the vehicle selected in the spinner. Any exception thrown by
     * the lookups is logged to Crashlytics, and the field then keeps its previous text.
     */
    public void updateOdometer() {
        try {
            String reading = "";
            Vehicle vehicle;

            vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
            // Use the running trip's distance when it belongs to the selected vehicle
            if (TripWizardFragment.tripStep != 0 &&
                    TripWizardFragment.instance.isGpsActive() &&
                    TripWizardFragment.instance.getTrip() != null &&
                    TripWizardFragment.instance.getTrip().getVehicle() != null &&
                    TripWizardFragment.instance.getTrip().getVehicle().getRegistration().equals(vehicle.getRegistration())) {
                // Formatted with the %.1f pattern, one decimal place; for example, a trip distance
                // of 12.34 becomes 12.3.
                reading = Globals.formatDouble("%.1f", TripWizardFragment.instance.getTripDistance());

            } else {
                // When no vehicle matches, reading stays "", so the field is cleared.
                if (vehicle != null)
                    reading = getGlobals().getLastOdometerReading(vehicle.getRegistration());
            }

            odometerInput.setText(reading);
        } catch (Exception e) {
            Crashlytics.logException(e);

        }
    }

    /**
     * Swaps in the vehicle adapter from VehicleAdapters. On failure the full stack trace is logged
     * and the old adapter stays.
     */
    public void refreshVehicleList() {
        try {
            vehicleSpinner.setAdapter(VehicleAdapters.getVehicleAdapter());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MaintenanceEntryFragment", "Failed to refresh vehicle list, " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }

    /**
     * Stops with a toast on devices without a camera. Otherwise it records the target path in
     * AttachmentStorage and asks the camera to write the full image to that same URI.
     */
    private void launchCamera() {

        if (!getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_camera_not_found), Toast.LENGTH_SHORT).show();
        } else {
            // Open camera
            AttachmentStorage.setImagePath(AttachmentStorage.getImageUri(getActivity()).toString());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AttachmentStorage.getImageUri(getActivity()));

            Toast.makeText(getActivity(), getActivity().getString(R.string.camera_loading), Toast.LENGTH_SHORT).show();
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Camera,
                    AnalyticsProvider.AnalyticLabel.MaintenanceReceipt);

            // The capture starts only if some app resolves the intent. It is started through the
            // activity rather than the fragment, so the activity receives the result under code
            // 30497.
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivityForResult(cameraIntent, 30497);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each branch acts only on RESULT_OK, and all other results are ignored. For a camera
        // capture the uncropped image is loaded at once, then cropped in place because source and
        // destination are the same URI.
        if (requestCode == 30497 && resultCode == Activity.RESULT_OK) { // Camera Capture
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());

            try {
                Uri sourceSavePath = AttachmentStorage.getImageUri(getActivity()),
                        destSavePath = sourceSavePath;

                UCrop.Options options = new UCrop.Options();
                options.setFreeStyleCropEnabled(true);
                UCrop crop = UCrop.of(sourceSavePath, destSavePath);
                crop.withOptions(options);
                crop.start(getActivity());

            } catch (android.content.ActivityNotFoundException anfe) {
                // If the crop screen cannot start, the uncropped photo loaded above stays as the
                // photo.
                Crashlytics.log(Log.ERROR, "Camera Capture - Crop not supported by device", Globals.stackTraceToString(anfe));
            }

        } else if (requestCode == 30477 && resultCode == Activity.RESULT_OK) { // Gallery Import

            Uri destSavePath;
            Uri sourceSavePath = data.getData();

            // For a gallery pick, the chosen content URI is cropped into the shared storage URI.
            // No bitmap is loaded in this branch.
            destSavePath = AttachmentStorage.getImageUri(getActivity());

            if (sourceSavePath != null) {
                UCrop.Options options = new UCrop.Options();
                options.setFreeStyleCropEnabled(true);
                UCrop crop = UCrop.of(sourceSavePath, destSavePath);
                crop.withOptions(options);
                crop.start(getActivity());
            } else {// error selecting image
                Toast.makeText(getActivity(), R.string.select_error_image, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 30487 && resultCode == Activity.RESULT_OK) {
            // For code 30487 the bitmap is reloaded from the storage path without any cropping.
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());

        }
    }

    /**
     * With no photo this goes straight to the source chooser. With a photo it first asks whether
     * to take a new one or delete the current one.
     */
    private void showPhotoOptions() {

        if (photo == null) {
            showImageSourceDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.expense_photo_desc))
                    .setPositiveButton(R.string.new_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showImageSourceDialog();
                        }
                    })
                    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete clears only the in-memory bitmap and the button image; this
                            // fragment does not touch the file on disk.
                            photo = null;
                            photoButton.setImageBitmap(((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.capture_image)).getBitmap());
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.expense_photo, R.drawable.alerts_and_states_warning_light));
            dialog.show();

            DialogUtils.styleDialog(getActivity(), dialog);
        }
    }

    /**
     * The positive button picks from the gallery and the negative button launches the camera.
     */
    private void showImageSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.select_option_gallery, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pickImageFromGallery();
            }
        })
                .setNegativeButton(R.string.select_option_camera, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        launchCamera();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.select_image_type, R.drawable.capture_image));
        dialog.show();

        DialogUtils.styleDialog(getActivity(), dialog);
    }

    private void loadPhoto(String imagePath) {
        // photo takes loadBitmap's result even when that result is null. The button image changes
        // only when a bitmap was loaded.
        this.photo = AttachmentStorage.loadBitmap(imagePath);

        if (photo != null)
            this.photoButton.setImageBitmap(photo);
    }

    /**
     * Uses the device's short date format from android.text.format.DateFormat. Any exception, such
     * as having no attached activity, leaves the field empty.
     */
    private void updateDateText() {
        try {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            this.dateInput.setText(dateFormat.format(selectedDate.getTime()));
        } catch (Exception ex) {
            this.dateInput.setText("");
        }
    }

    /**
     * Resolves the application object through the host activity, which is cast to LoggerActivity
     * and cached on first use.
     */
    private Globals getGlobals() {
        if (this.loggerActivity == null)
            this.loggerActivity = (LoggerActivity) getActivity();

        return ((Globals) this.loggerActivity.getApplication());
    }

    /**
     * Launch an image picker if the storage permission is granted
     */
    private void pickImageFromGallery() {

        // checkPermission is given the message to use if the permission is denied. The picker
        // opens only when it returns true.
        boolean permissionAlreadyGranted = Globals.checkPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.error_permission_denied_image_pick);

        if (permissionAlreadyGranted) {
            // Create intent to Open Image applications like Gallery, Google Photos
            Intent galleryIntent = new Intent();
            // Requests openable image content and wraps it in a chooser; the result comes back to
            // this fragment under code 30477.
            galleryIntent.setType("image/*");

            //Set the action
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            //Add the category - make the chosen item/content "openable" by requesting application
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

            // Start the Intent
            startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_image)),
                    30477);
        }
    }

    /**
     * Reloads the bitmap from the shared image path. Any exception is ignored, and the current
     * photo is then left as it is.
     */
    public void reloadPhoto() {
        try {
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());
        } catch (Exception e) {
        }
    }
}
