/*
 * Shows a two-tab dialog that edits one expense, either a fuel purchase or another expense type,
 * and writes the edited values, date and receipt photo back to it. The expense is passed in
 * through newInstance and kept in a static field. onCreateDialog builds the views, and onResume
 * then fills the fields once and wires up the positive button. Camera and gallery images both pass
 * through a crop screen into one capture file, which loadPhoto reads, setting photo and
 * photoReplaced; the Delete choice clears photo and sets photoDeleted. On save, these decide
 * whether the attachment is added, kept or deleted; the record is then updated, a sync is
 * attempted, and any open expense list and summary are refreshed.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.AttachmentStorage;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;
import com.yalantis.ucrop.UCrop;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Create or update an expense.
 */
public class ExpenseEditDialog extends DialogFragment {

    /**
     * Static reference to the last dialog whose view was built, set in onCreateDialog, so other
     * code can reach the live dialog, for example to call reloadPhoto.
     */
    public static ExpenseEditDialog instance;

    /**
     * Bitmap shown on the photo button. Null means no photo is shown, either because none has been
     * loaded yet or because the user deleted it. It is loaded lazily from the expense's first
     * attachment on a tap or on save.
     */
    private Bitmap photo = null;
    private ImageButton photoButton;
    /**
     * Scratch values for the date picker, copied from selectedDate each time the date field is
     * tapped. The month is zero-based, as in Calendar.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Set by the Delete choice of the photo dialog. On save it stops the existing attachment from
     * being loaded back into photo, so the delete branch runs.
     */
    private boolean photoDeleted = false;
    /**
     * Set once a new image has been read from the capture file. On save, only then is photo added
     * as an attachment, and the photo button views the capture file instead of the stored
     * attachment.
     */
    private boolean photoReplaced = false;
    /**
     * Guards onResume so the fields are filled and the save listener attached only once for this
     * dialog.
     */
    private boolean fieldsFilled = false;
    private EditText dateField;
    /**
     * The date that is saved. Both the picker listener and onResume hold it at midnight.
     */
    private Calendar selectedDate;
    /**
     * Static, so it is shared by every instance and replaced by each newInstance call. Every other
     * method reads the expense from here.
     */
    private static Expense expense = null;

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, the same as the picker's monthOfYear. Time is
            // forced to midnight so the saved date carries no time of day.
            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            ExpenseEditDialog.this.selectedDate = calendar;

            updateDateText();
        }
    };

    /**
     * Stores the expense in the static field rather than in fragment arguments. The dialog edits
     * this object in place and calls its update method on save.
     */
    public static ExpenseEditDialog newInstance(Expense expense) {
        ExpenseEditDialog dialog = new ExpenseEditDialog();
        ExpenseEditDialog.expense = expense;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, so the window
        // animation is set only when a dialog exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated without a parent because the AlertDialog hosts the view. If inflation yields
        // null, no dialog is built and null is returned.
        View v = inflater.inflate(R.layout.fragment_edit_expense_entry, null);
        if (v == null) {
            return null;
        }

        // Set only after the view exists, so instance is never pointed at a dialog whose layout
        // failed to inflate.
        instance = this;

        dateField = (EditText) v.findViewById(R.id.maintDate);

        final TabHost host = (TabHost) v.findViewById(android.R.id.tabhost);
        // setup must run before tabs are added when the TabHost is found with findViewById. Each
        // spec below maps one tab, the entry fields or the image, to a child layout.
        host.setup();

        //Tab 1
        TabHost.TabSpec entrySpec = host.newTabSpec(getString(R.string.expense_edit_tab_entry));
        entrySpec.setContent(R.id.tabMain);
        entrySpec.setIndicator(getString(R.string.expense_edit_tab_entry));

        TabHost.TabSpec imageSpec = host.newTabSpec(getString(R.string.expense_edit_tab_image));
        imageSpec.setContent(R.id.tabImage);
        imageSpec.setIndicator(getString(R.string.expense_edit_tab_image));

        host.addTab(entrySpec);
        host.addTab(imageSpec);

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the picker at the selected date
                year = selectedDate.get(Calendar.YEAR);
                month = selectedDate.get(Calendar.MONTH);
                day = selectedDate.get(Calendar.DAY_OF_MONTH);

                // DatePickerDialog takes a zero-based month, the same as Calendar.MONTH, so no
                // adjustment is needed. The chosen date comes back through dateSetListener.
                DatePickerDialog dialog = new DatePickerDialog(
                        getActivity(), dateSetListener, year, month, day);
                dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1));
                dialog.show();

                DialogUtils.styleDialog(getActivity(), dialog);
            }
        });

        photoButton = (ImageButton) v.findViewById(R.id.maintenanceImage);
        photoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // If no photo is loaded yet, the first attachment's bitmap is fetched so that
                // showPhotoDialog offers New or Delete rather than the source chooser.
                if (photo == null && expense.getAttachments() != null && expense.getAttachments().get(0) != null) {
                    photo = expense.getAttachments().get(0).getBitmap();
                }
                showPhotoDialog();
                return true;
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo == null && expense.getAttachments() != null && expense.getAttachments().get(0) != null) {
                    photo = expense.getAttachments().get(0).getBitmap();
                }
                // With no photo, a tap goes to the source chooser. With a photo, it opens an
                // external viewer on it: a new one is still in the capture file.
                if (photo == null) {
                    showPhotoDialog();
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String path = photoReplaced ? AttachmentStorage.getImageUri(getActivity()).getPath() : expense.getAttachments().get(0).getUri();
                        intent.setDataAndType(Uri.parse("file://" + path), "image/*");
                        startActivity(intent);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error_load_gallery), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The saved thumbnail is loaded into the button only when the expense reports that it has
        // attachments. The full bitmap is fetched later, on demand.
        if (expense.hasAttachmentsFlag()) {
            expense.loadThumbnail(getActivity(), photoButton);
        }

        int titleRes = expense == null ? R.string.create : R.string.update;
        // The positive button gets a null listener here. onResume replaces the button's click
        // listener, so a failed validation leaves the dialog open instead of dismissing it.
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(titleRes, null)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, including the return from the camera, gallery or crop screens.
        // Only the first fills the fields from expense and attaches the positive-button listener,
        // so what was typed before taking a photo is kept.
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Styling is applied on every resume, before the fieldsFilled guard.
        DialogUtils.styleDialog(getActivity(), dialog);
        if (fieldsFilled)
            return;
        fieldsFilled = true;
        final Spinner vehicleSpinner = (Spinner) dialog.findViewById(R.id.maintVehicle);
        final Spinner typeSpinner = (Spinner) dialog.findViewById(R.id.maintType);
        final EditText odometerField = (EditText) dialog.findViewById(R.id.maintOdomReading);
        final EditText costField = (EditText) dialog.findViewById(R.id.maintCost);
        final EditText descField = (EditText) dialog.findViewById(R.id.maintDesc);
        final EditText amountField = (EditText) dialog.findViewById(R.id.fuelAmount);
        final CheckBox businessCheckBox = (CheckBox) dialog.findViewById(R.id.maintBusiness);
        final TextView costLabel = (TextView) dialog.findViewById(R.id.maintCostText);
        final TextView amountLabel = (TextView) dialog.findViewById(R.id.maintAmountText);
        final TextView odometerLabel = (TextView) dialog.findViewById(R.id.maintOdomReadingLabel);
        final TextView vehicleLabel = (TextView) dialog.findViewById(R.id.maintVehicleLabel);
        final TextView typeLabel = (TextView) dialog.findViewById(R.id.maintTypeLabel);
        final FrameLayout amountFrame = (FrameLayout) dialog.findViewById(R.id.fuelAmountFrame);
        final FrameLayout typeFrame = (FrameLayout) dialog.findViewById(R.id.maintTypeFrame);

        // The cost label is formatted with the app's currency symbol.
        final String currencyText = String.format(getString(R.string.maintenance_log_cost), getApp().getCurrencySymbol());
        TextView labelField = (TextView) dialog.findViewById(R.id.maintCostText);
        labelField.setText(currencyText);

        // The spinner uses the shared vehicle adapter. The same adapter is used below to find the
        // position of the expense's vehicle.
        vehicleSpinner.setAdapter(VehicleAdapters.getVehicleAdapter());

        // Fuel expenses show the amount field and hide the type spinner. Other types hide the
        // amount frame and its label, list the type names, and select the entry whose text equals
        // the expense type's desc.
        if (expense.getType() == Globals.EXPENSE_TYPE.FUEL) {
            //Hide maintenance specific options
            typeFrame.setVisibility(View.GONE);
            // String concatenation gives Java's default text for the number, not a
            // locale-formatted one. Save reads it back with Globals.parseLocaleFloat.
            amountField.setText(expense.getAmount() + "");
        } else {
            //Hide fuel specific options
            amountFrame.setVisibility(View.GONE);
            TextView amount = (TextView) dialog.findViewById(R.id.maintAmountText);
            final ArrayAdapter<String> adapter;
            amount.setVisibility(View.GONE);

            adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, Globals.getExpenseTypeNames(1, false));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            typeSpinner.setAdapter(adapter);
            int pos = adapter.getPosition(expense.getType().desc);
            typeSpinner.setSelection(pos);
        }

        //Set date text
        if (expense.getDate() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(expense.getDate());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            this.selectedDate = cal;
        } else {
            Calendar cal =  Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            this.selectedDate = cal;
        }
        updateDateText();

        //Set odometer text
        odometerField.setText(expense.getOdometer() + "");

        //Set cost
        costField.setText(expense.getCost() + "");

        //Set desc
        descField.setText(expense.getDescription() );

        //Set business checkbox
        businessCheckBox.setChecked(expense.isBusiness());

        //Set vehicle
        String vehicleName = getApp().formatVehicleName(expense.getVehicle());
        // The name built with formatVehicleName must match the adapter's item text to be found. On
        // save, the selected text is turned back into a Vehicle with findVehicleByName.
        int vPos = VehicleAdapters.getVehicleAdapter().getPosition(vehicleName);
        vehicleSpinner.setSelection(vPos);

        // getButton returns the button only after the dialog is shown, which a DialogFragment does
        // in onStart, before onResume. Replacing the button's listener stops the AlertDialog from
        // dismissing itself on every click.
        Button dlgButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (dlgButton != null) {
            dlgButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    float odometer = 0f;
                    float amount = 0f;
                    float cost = 0f;
                    boolean cancel = false;
                    View focusView = null;

                    getApp().bindEditTextColor(odometerField, odometerLabel);
                    getApp().bindSpinnerColor(vehicleSpinner, vehicleLabel);
                    getApp().bindSpinnerColor(typeSpinner, typeLabel);
                    getApp().bindEditTextColor(costField, costLabel);
                    getApp().bindEditTextColor(amountField, amountLabel);

                    // Each failed check sets cancel and overwrites focusView, so focus goes to the
                    // last failing field in the order vehicle, type, odometer, amount, cost. For
                    // example, an invalid odometer plus an empty cost focuses the cost field.
                    if (vehicleSpinner.getSelectedItem() == null || TextUtils.isEmpty(vehicleSpinner.getSelectedItem() + "")) {
                        vehicleSpinner.requestFocus();
                        cancel = true;
                        getApp().setErrorColor(vehicleLabel);
                        focusView = vehicleSpinner;
                    }

                    // The type is required only for non-fuel expenses, whose type spinner is
                    // visible.
                    if (expense.getType() != Globals.EXPENSE_TYPE.FUEL) {
                        if (typeSpinner.getSelectedItem() == null || TextUtils.isEmpty(typeSpinner.getSelectedItem() + "")) {
                            typeSpinner.requestFocus();
                            cancel = true;
                            getApp().setErrorColor(typeLabel);
                            focusView = typeSpinner;
                        }
                    }

                    try {
                        odometer = 0f;
                        // An empty odometer is saved as 0. Only non-empty text that the parser
                        // rejects is an error; the amount field below follows the same rule.
                        if (!TextUtils.isEmpty(odometerField.getText().toString())) {
                            odometer = Globals.parseLocaleFloat(odometerField.getText().toString());
                        }
                    } catch(Exception ex) {
                        odometerField.setError(ExpenseEditDialog.this.getString(R.string.error_field_invalid_float), null);
                        cancel = true;
                        getApp().setErrorColor(odometerLabel);
                        focusView = odometerField;
                    }

                    if (expense.getType() == Globals.EXPENSE_TYPE.FUEL) {
                        try {
                            amount = 0f;
                            if (!TextUtils.isEmpty(amountField.getText().toString())) {
                                amount = Globals.parseLocaleFloat(amountField.getText().toString());
                            }
                        } catch(Exception ex) {
                            amountField.setError(ExpenseEditDialog.this.getString(R.string.error_field_invalid_number), null);
                            cancel = true;
                            getApp().setErrorColor(amountLabel);
                            focusView = amountField;
                        }
                    }

                    // Unlike odometer and amount, cost is required. Empty text fails here and the
                    // parse below is skipped, so only one cost error shows at a time.
                    if (TextUtils.isEmpty(costField.getText().toString())) {
                        costField.setError(ExpenseEditDialog.this.getString(R.string.error_field_required), null);
                        cancel = true;
                        getApp().setErrorColor(costLabel);
                        focusView = costField;
                    }
                    try {
                        if (!TextUtils.isEmpty(costField.getText().toString())) {
                            cost = Globals.parseLocaleFloat(costField.getText().toString());
                        }
                    } catch(Exception ex) {
                        costField.setError(ExpenseEditDialog.this.getString(R.string.error_field_invalid_number), null);
                        cancel = true;
                        getApp().setErrorColor(costLabel);
                        focusView = costField;
                    }

                    if (cancel) {
                        // There was an error; don't attempt to update and focus.
                        focusView.requestFocus();
                    } else {
                        // Save Record
                        if (!photoDeleted && photo == null && expense.getAttachments() != null && expense.getAttachments().get(0) != null) {
                            photo = expense.getAttachments().get(0).getBitmap();
                        }

                        Vehicle vehicle = getApp().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
                        // The type is read for every expense but used only in the non-fuel branch.
                        // Fuel expenses go through setFuel, which takes the amount instead.
                        Globals.EXPENSE_TYPE type = Globals.expenseTypeByDesc(String.valueOf(typeSpinner.getSelectedItem()));
                        if (expense.getType() == Globals.EXPENSE_TYPE.FUEL) {
                            expense.setFuel(vehicle, odometer, amount, cost, businessCheckBox.isChecked(), descField.getText().toString(), selectedDate.getTime());
                        } else {
                            expense.setValues(type, vehicle, odometer, cost, businessCheckBox.isChecked(), descField.getText().toString(), selectedDate.getTime());
                        }

                        // Save attachments
                        if (photo != null && photoReplaced) {
                            expense.addAttachment(getActivity(), photo, true);
                        } else if(photo == null && expense.getAttachments() != null) {
                            expense.deleteAttachments();
                        }

                        Log.d("LogEntry", "Stored Expense in database");

                        // The expense is written before syncing. A sync failure is swallowed, so
                        // the save still ends in dismiss.
                        expense.update(getActivity());
                        try {
                            DataSync.instance.sync();
                        } catch(Exception ex) {
                            //Suppress
                        }

                        // Show the changes in the expenses list and the summary
                        try {
                            // Each static holder is used only when it is set. Any exception while
                            // refreshing is ignored, so the dialog still closes.
                            if (ExpenseListHolder.instance != null)
                                ExpenseListHolder.instance.reloadOnUiThread();

                            if (ReportsFragment.instance != null)
                                ReportsFragment.instance.updateSummary();
                        } catch(Exception ex) {
                            //Suppress
                        }

                        // Reached only on the valid path. When validation fails, the dialog stays
                        // open with focus on the failing field.
                        ExpenseEditDialog.this.dismiss();
                    }
                }
            });
        }
    }

    private void launchCamera() {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // prepare filename
            AttachmentStorage.setImagePath(AttachmentStorage.getImageUri(getActivity()).toString());

            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, AttachmentStorage.getImageUri(getActivity()));

            // The toast and the analytics event fire before checking whether any app can handle
            // the intent. If none resolves, nothing starts.
            Toast.makeText(getActivity(), getActivity().getString(R.string.camera_loading), Toast.LENGTH_SHORT).show();

            // Analytics
            if (expense.getType() == Globals.EXPENSE_TYPE.FUEL) {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Camera, AnalyticsProvider.AnalyticLabel.FuelReceipt);
            } else {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.Camera, AnalyticsProvider.AnalyticLabel.MaintenanceReceipt);
            }

            // start the image capture Intent
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                // Started through the host activity rather than this fragment, under request code
                // 30499.
                getActivity().startActivityForResult(i, 30499);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_camera_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 30499: camera capture, 30479: gallery pick, 30489: cropped image
        if (requestCode == 30499 && resultCode == Activity.RESULT_OK) {
            // Camera result: the captured image is shown at once. The crop screen then opens with
            // both source and destination set to the capture file, so the cropped result
            // overwrites it.
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());

            try {
                Uri source = AttachmentStorage.getImageUri(getActivity());
                UCrop uCrop = UCrop.of(source, source);

                UCrop.Options options = new UCrop.Options();
                options.setFreeStyleCropEnabled(true);
                uCrop.withOptions(options);

                uCrop.start(getActivity());
            } catch (ActivityNotFoundException e) {
                // Without a crop screen, the uncropped capture that was already loaded stays in
                // use; the failure is only logged.
                Crashlytics.log(Log.ERROR, "Camera Capture - Crop not supported by device", Globals.stackTraceToString(e));
            }
        } else if(requestCode == 30479 && resultCode == Activity.RESULT_OK) {
            // Gallery result: the picked content uri is cropped into the capture file. Every new
            // photo therefore ends up at the same path, whether it came from the camera or the
            // gallery.
            Uri source = data.getData();
            Uri destination = AttachmentStorage.getImageUri(getActivity());
            if (source != null) {
                UCrop uCrop = UCrop.of(source, destination);

                UCrop.Options options = new UCrop.Options();
                options.setFreeStyleCropEnabled(true);
                uCrop.withOptions(options);

                uCrop.start(getActivity());
            } else {
                Toast.makeText(getActivity(), R.string.select_error_image, Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == 30489 && resultCode == Activity.RESULT_OK) {
            // Crop result: the capture file, which now holds the cropped image, is read again.
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());
        }
    }

    /**
     * With no photo, this goes straight to the source chooser. Otherwise it asks whether to take a
     * new photo or delete the current one.
     */
    private void showPhotoDialog() {
        if (photo == null) {
            showImageSourceChooser();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.expense_photo_desc))
                    .setPositiveButton(R.string.new_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showImageSourceChooser();
                        }
                    })
                    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete only clears the in-memory photo and resets the button image.
                            // The attachment itself is removed on save, when photo is still null.
                            photo = null;
                            photoButton.setImageBitmap(((BitmapDrawable)getActivity().getResources().getDrawable(R.drawable.capture_image)).getBitmap());
                            photoDeleted = true;
                        }
                    });
            // Create the AlertDialog object
            AlertDialog dialog = builder.create();
            dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(),  R.string.expense_photo, R.drawable.alerts_and_states_warning_light));

            dialog.show();
            DialogUtils.styleDialog(getActivity(), dialog);
        }
    }

    private void showImageSourceChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The gallery and camera choices are mapped to the positive and negative buttons.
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
        // Create the AlertDialog object
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(),  R.string.select_image_type, R.drawable.capture_image));

        dialog.show();
        DialogUtils.styleDialog(getActivity(), dialog);
    }

    private void loadPhoto(String fileUri) {
        // If loadBitmap returns null, the button and photoReplaced stay unchanged, so a failed
        // load neither shows nor saves anything new.
        photo = AttachmentStorage.loadBitmap(fileUri);
        if (photo != null) {
            photoButton.setImageBitmap(photo);
            photoReplaced = true;
        }
    }

    private void updateDateText() {
        try {
            // Formats with the user's date format setting. Any failure, such as selectedDate not
            // yet being set, leaves the field empty.
            DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            StringBuilder dateText = new StringBuilder().append(df.format(selectedDate.getTime()));
            dateField.setText(dateText);
        } catch(Exception ex) {
            dateField.setText("");
        }
    }

    private Globals getApp() {
        // The application object is cast to Globals, which provides the vehicle lookups,
        // formatting and colour helpers used here.
        return (Globals) getActivity().getApplication();
    }

    private void pickImageFromGallery() {
        // checkPermission gates the picker. When it returns false, nothing is started.
        if (Globals.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, R.string.error_permission_denied_image_pick)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Started from this fragment, so the result arrives in this fragment's
            // onActivityResult under request code 30479.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 30479);
        }
    }

    public void reloadPhoto() {
        try {
            // Re-reads the capture file through loadPhoto. Any exception is ignored, leaving the
            // current photo as it was.
            loadPhoto(AttachmentStorage.getImageUri(getActivity()).getPath());
        } catch (Exception ex) {
            //Suppress
        }
    }
}
