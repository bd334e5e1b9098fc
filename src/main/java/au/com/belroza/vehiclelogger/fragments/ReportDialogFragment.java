package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.ReportProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Fragment to display report generation form to user
 */
public class ReportDialogFragment extends DialogFragment {
    // The set of report types
    private static final String[] reportCategories = {"Trip Log Book", "Expense Report"};

    // The set of usage types as strings
    private static final String[] usageTypes = {"All", "Business", "Personal", "Other"};
    // Spinner references
    private Spinner categorySpinner, typeSpinner, vehicleSpinner, expenseTypeSpinner;
    // Text fields representing the report start and end dates
    private TextView startDateView, endDateView;
    // The report format and sort order
    private RadioGroup formatGroup, sortOrderGroup;
    // A frame to hide the expense spinner for the expense type combo box containing frame
    private FrameLayout expenseFrame;

    // An instance of the globals class to access global app state
    private static Context appContext;
    // A reference to a progress dialog to display while report generation is in progress
    private ReportCompleteFragment progressDialog;
    /*
     * Date selection fields
     */
    // The start date of the report
    private Calendar startDate;
    // The end date of the report
    private Calendar endDate;
    // Selecting start or end date in date picker
    private boolean selectingStart = true;
    // The currently selected year in the date picker
    private int pickerYear;
    // The currently selected month in the date picker
    private int pickerMonth;
    // The currently selected day in the date picker
    private int pickerDay;

    public ReportDialogFragment() {
    }

    /**
     * appContext is static, so the most recent call sets it for every instance. getGlobals falls
     * back to the activity's application context when it is null.
     */
    public static ReportDialogFragment newInstance(Context appContext) {
        ReportDialogFragment.appContext = appContext;
        return new ReportDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the fragment animation
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout for the entries widget
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_create_report, null);

        if (dialogView == null)
            return null;

        // Create the progress dialog
        progressDialog = ReportCompleteFragment.newInstance();
        // A non-cancelable progress dialog cannot be dismissed by back or outside taps while a
        // report is being generated.
        progressDialog.setCancelable(false);

        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.create, null)
                .setNegativeButton(R.string.cancel, null);

        categorySpinner = (Spinner) dialogView.findViewById(R.id.reportCategory);
        formatGroup = (RadioGroup) dialogView.findViewById(R.id.reportFormat);
        sortOrderGroup = (RadioGroup) dialogView.findViewById(R.id.reportSortOrder);
        typeSpinner = (Spinner) dialogView.findViewById(R.id.reportType);
        vehicleSpinner = (Spinner) dialogView.findViewById(R.id.reportVehicle);
        startDateView = (TextView) dialogView.findViewById(R.id.reportStart);
        endDateView = (TextView) dialogView.findViewById(R.id.reportEnd);
        expenseTypeSpinner = (Spinner) dialogView.findViewById(R.id.expenseType);
        expenseFrame = (FrameLayout) dialogView.findViewById(R.id.expenseFrameType);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, usageTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        ArrayAdapter vehicleAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getGlobals().getVehicleNameList(true));
        vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(vehicleAdapter);

        ArrayAdapter<String> rtAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, reportCategories);
        rtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(rtAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The expense-type spinner only applies to the expense report. INVISIBLE rather
                // than GONE keeps its space, so the form does not shift when the category changes.
                if (position != 0)
                    expenseFrame.setVisibility(View.VISIBLE);
                else
                    expenseFrame.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> etAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, Globals.getExpenseTypeNames(0, true));
        etAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expenseTypeSpinner.setAdapter(etAdapter);

        // Set up date pickers
        dialogView.findViewById(R.id.reportStartSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both selectors share dateSetListener, and this flag tells it which calendar to
                // overwrite.
                selectingStart = true;
                // Start the picker at the current start date
                pickerYear = startDate.get(Calendar.YEAR);
                pickerMonth = startDate.get(Calendar.MONTH);
                pickerDay = startDate.get(Calendar.DAY_OF_MONTH);
                // Show the date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, pickerYear, pickerMonth, pickerDay);
                datePickerDialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1));
                datePickerDialog.show();
                DialogUtils.styleDialog(getActivity(), datePickerDialog);
            }
        });
        // Set up date pickers
        dialogView.findViewById(R.id.reportEndSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingStart = false;
                // Start the picker at the current end date
                pickerYear = endDate.get(Calendar.YEAR);
                pickerMonth = endDate.get(Calendar.MONTH);
                pickerDay = endDate.get(Calendar.DAY_OF_MONTH);
                // Show the date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, pickerYear, pickerMonth, pickerDay);
                datePickerDialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1));
                datePickerDialog.show();
                DialogUtils.styleDialog(getActivity(), datePickerDialog);
            }
        });

        // Set the initial start and end dates
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        // The start date defaults to midnight on the 1st of the current month. For example, any
        // day in March gives 1 March 00:00:00.000, as a picked end of that day has.
        startDate.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), 1, 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        // The end date defaults to midnight at the start of the last day of the current month.
        // getActualMaximum gives the month's length, for example 28 for a non-leap February or 31
        // for March. Calendar.set leaves MILLISECOND as it was from getInstance.
        endDate.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().getActualMaximum(Calendar.DATE), 0, 0, 0);

        // Update the dates shown on the form
        updateDateLabels();

        // Return the constructed entries dialog
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog) getDialog();
        DialogUtils.styleDialog(getActivity(), dialog);

        // Handle the positive button
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (positiveButton != null)
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Store the report category, format and sort order
                    final int category, format;
                    category = categorySpinner.getSelectedItemPosition();
                    format = formatGroup.getCheckedRadioButtonId();

                    // Clear all fields
                    startDateView.setError(null);
                    endDateView.setError(null);

                    boolean isError = false;

                    // Only a start strictly later than the end is rejected, so equal dates produce
                    // a one-day range. Both fields are flagged because either one could be the
                    // wrong one.
                    if (startDate.getTime().getTime() > endDate.getTime().getTime()) {
                        startDateView.setError(getString(R.string.error_field_date_invalid));
                        endDateView.setError(getString(R.string.error_field_date_invalid));
                        isError = true;
                    }

                    // If we do not have a vehicle name, then fail the report generation
                    else if (vehicleSpinner.getSelectedItem() == null || TextUtils.isEmpty(String.valueOf(vehicleSpinner.getSelectedItem()))) {
                        isError = true;
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error_select_vehicle), Toast.LENGTH_SHORT).show();
                    }

                    if (!isError) {
                        int vehicleId;
                        // If we selected the all option, then set vehicle id to -1 and generate a report without vehicle information
                        if (vehicleSpinner.getSelectedItemPosition() == 0)
                            vehicleId = -1;
                        else
                            vehicleId = getGlobals().getVehicleIdByName(String.valueOf(vehicleSpinner.getSelectedItem()));

                        // Determine the type of report that we should run
                        final ReportProvider.ReportType reportType;
                        final String userType = String.valueOf(typeSpinner.getSelectedItem());
                        // The enum is chosen by comparing against the entries of usageTypes by
                        // index. Reordering that array changes which label maps to which
                        // ReportType.
                        if (userType.equals(usageTypes[0])) {
                            reportType = ReportProvider.ReportType.ALL;
                        } else if (userType.equals(usageTypes[1])) {
                            reportType = ReportProvider.ReportType.BUSINESS;
                        } else if (userType.equals(usageTypes[2])) {
                            reportType = ReportProvider.ReportType.PERSONAL;
                        } else if (userType.equals(usageTypes[3])) {
                            reportType = ReportProvider.ReportType.OTHER;
                        } else {
                            // This is reached only if the spinner shows text outside usageTypes;
                            // such a report covers all usage types.
                            reportType = ReportProvider.ReportType.ALL;
                        }

                        // Determine the sort order
                        final String sortOrder;
                        // Any id other than sortAsc, including -1 when nothing is checked, gives
                        // descending order.
                        if (sortOrderGroup.getCheckedRadioButtonId() == R.id.sortAsc) {
                            sortOrder = "ASC";
                        } else {
                            sortOrder = "DESC";
                        }

                        // Generate the report, initialize by getting trip details
                        if (category == 1 || category == 2) {
                            Integer expenseType = null;
                            // If we selected the all option, then set expenseTypeId to null which results in all expense types being shown
                            if (expenseTypeSpinner.getSelectedItemPosition() == 0)
                                expenseType = null;
                            else
                                expenseType = Globals.expenseTypeByDesc(String.valueOf(expenseTypeSpinner.getSelectedItem())).dbId;

                            // PDF export first asks for user details in a second dialog, and the
                            // export only starts from that dialog's Create button. CSV exports
                            // immediately. Neither branch runs if no format radio is checked.
                            if (format == R.id.reportPDF) {
                                // Get a reference to the prompt for user info
                                final View userInput = LayoutInflater.from(getActivity()).inflate(R.layout.prompt_user_info, null);
                                if (userInput != null) {
                                    // Build an alert dialog asking for the user details to display in the report
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setView(userInput);
                                    // Find text fields for user name and user employer
                                    final EditText userName = (EditText) userInput.findViewById(R.id.userName);
                                    final EditText userEmployer = (EditText) userInput.findViewById(R.id.userEmployer);
                                    final EditText reportText = (EditText) userInput.findViewById(R.id.reportText);

                                    // Set default values for the text box if we have them stored in settings
                                    try {
                                        userName.setText(getGlobals().getPrefs().getString("userName", "").trim());
                                        userEmployer.setText(getGlobals().getPrefs().getString("userEmployer", "").trim());
                                    } catch (Exception ignored) {
                                    }

                                    // vehicleId and expenseType are assigned in more than one
                                    // place, so they are not effectively final. Copying them into
                                    // final locals lets the anonymous click handler below capture
                                    // them.
                                    final int finalVehicleId = vehicleId;
                                    final ReportProvider.ReportType finalReportType = reportType;
                                    final String finalSortOrder = sortOrder;
                                    final Integer finalExpenseType = expenseType;
                                    builder.setCancelable(false)
                                            .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Show the progress dialog
                                                    if (progressDialog == null) {
                                                        progressDialog = ReportCompleteFragment.newInstance();
                                                        progressDialog.setCancelable(false);
                                                    }
                                                    progressDialog.show(getFragmentManager(), "report_share");
                                                    // Create a provider and export the PDF
                                                    new ReportProvider().exportExpensePdf(getActivity().getApplicationContext(), finalExpenseType, startDate.getTime(), endDate.getTime(), finalVehicleId, finalReportType, userName.getText().toString().trim(), userEmployer.getText().toString().trim(), reportText.getText().toString(), finalSortOrder);
                                                    // Dismiss the dialog
                                                    ReportDialogFragment.this.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog userDetailsDialog = builder.create();

                                    // This requests the keyboard as soon as the prompt appears,
                                    // since the prompt is a text entry form.
                                    userDetailsDialog.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                                    userDetailsDialog.show();
                                    DialogUtils.styleDialog(getActivity(), userDetailsDialog);
                                }
                            } else if (format == R.id.reportCSV) {
                                // Show the progress dialog
                                progressDialog.show(getFragmentManager(), "report_share");
                                // Create a provider and export the CSV
                                new ReportProvider().exportExpenseCsv(getActivity().getApplicationContext(), expenseType, startDate.getTime(), endDate.getTime(), vehicleId, reportType, sortOrder);
                                // Dismiss the dialog
                                dismiss();
                            }
                        } else {
                            if (format == R.id.reportPDF) {
                                // Get a reference to the prompt for user info
                                final View userInput = LayoutInflater.from(getActivity()).inflate(R.layout.prompt_user_info, null);

                                if (userInput != null) {
                                    // Build an alert dialog asking for the user details to display in the report
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setView(userInput);
                                    // Find text fields for user name and user employer
                                    final EditText userName = (EditText) userInput.findViewById(R.id.userName);
                                    final EditText userEmployer = (EditText) userInput.findViewById(R.id.userEmployer);
                                    final EditText reportText = (EditText) userInput.findViewById(R.id.reportText);

                                    // Set default values for the text box if we have them stored in settings
                                    try {
                                        userName.setText(getGlobals().getPrefs().getString("userName", "").trim());
                                        userEmployer.setText(getGlobals().getPrefs().getString("userEmployer", "").trim());
                                    } catch (Exception ignored) {
                                    }

                                    final int finalVehicleId = vehicleId;
                                    final ReportProvider.ReportType finalReportType = reportType;
                                    final String finalSortOrder = sortOrder;
                                    builder.setCancelable(false)
                                            .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Show the progress dialog
                                                    if (progressDialog == null) {
                                                        progressDialog = ReportCompleteFragment.newInstance();
                                                        progressDialog.setCancelable(false);
                                                    }
                                                    progressDialog.show(getFragmentManager(), "report_share");
                                                    // Create a provider and export the PDF
                                                    new ReportProvider().exportTripPdf(getActivity().getApplicationContext(), startDate.getTime(), endDate.getTime(), finalVehicleId, finalReportType, userName.getText().toString().trim(), userEmployer.getText().toString().trim(), reportText.getText().toString(), finalSortOrder);
                                                    // Dismiss the dialog
                                                    ReportDialogFragment.this.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog userDetailsDialog = builder.create();
                                    //noinspection ConstantConditions
                                    userDetailsDialog.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                                    userDetailsDialog.show();
                                    DialogUtils.styleDialog(getActivity(), userDetailsDialog);
                                }
                            } else if (format == R.id.reportCSV) {
                                // Show the progress dialog
                                progressDialog.show(getFragmentManager(), "report_share");
                                // Create a provider and export the CSV
                                new ReportProvider().exportTripCsv(getActivity().getApplicationContext(), startDate.getTime(), endDate.getTime(), vehicleId, reportType, sortOrder);
                                // Dismiss the dialog
                                dismiss();
                            }
                        }
                    }
                }
            });
    }

    private Globals getGlobals() {
        if (appContext == null)
            appContext = getActivity().getApplicationContext();
        // The cast requires the application object to be a Globals.
        return (Globals) appContext;
    }

    /**
     * Once a date is selected, apply that date to either the start or end date and update the labels shown on the form to show the selected dates
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Create a new calendar to hold the date
            Calendar selectedDate = Calendar.getInstance();
            // DatePicker months are zero-based like Calendar.MONTH, so they pass through
            // unchanged. Time is reset to midnight to match the defaults.
            selectedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);
            if (selectingStart) {
                startDate = selectedDate;
            } else {
                endDate = selectedDate;
            }

            updateDateLabels();
        }
    };

    /**
     * Update the labels showing the start and end dates
     */
    private void updateDateLabels() {
        try {
            // The date format follows the user's system date settings.
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            startDateView.setText(df.format(startDate.getTime()));
            endDateView.setText(df.format(endDate.getTime()));
        } catch (Exception ignored) {
            startDateView.setText("");
            endDateView.setText("");
        }
    }
}
