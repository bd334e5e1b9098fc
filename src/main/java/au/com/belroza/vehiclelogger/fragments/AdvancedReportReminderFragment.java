/*
 * Lets the user set a report reminder: an enable flag, a start date and time, and an optional
 * repeat of 1 to 30 days, weeks, months or years. onCreateDialog builds the spinners, loads stored
 * values from the app preferences through syncReminderSettings(false), then refreshes the
 * date/time text and control states; the date and time pickers write into the shared calendar
 * field, which updateDateTimeText renders. Pressing Close runs syncReminderSettings(true),
 * reschedules alarms through ReminderProvider, calls refreshSwitches on
 * AdvancedReportingDialogFragment.instance, logs intervalDays and dismisses. The enable checkbox
 * also writes reminderEnabled as soon as it changes, and stores false whenever the advancedreport
 * feature is locked.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.controllers.FeatureController.FeatureList;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.ReminderProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class AdvancedReportReminderFragment extends DialogFragment {

    private TextView dateText, timeText;
    private TextView frequencyTypeText;
    private Spinner frequencySpinner;
    private Spinner intervalSpinner;
    private CheckBox enableCheckBox;
    private CheckBox recurringCheckBox;

    /**
     * The reminder's moment: created as now, overwritten from the stored reminderCalendar value,
     * edited by the two picker listeners and saved on Close as epoch milliseconds.
     */
    private Calendar calendar;
    
    /**
     * Snapshots of calendar taken just before a picker opens, used only as that picker's starting
     * values.
     */
    private int year, month, day, 
    			hour, minute;
    
    /**
     * These strings serve three roles: spinner labels, the value stored as reminderFrequency, and
     * the keys matched by equals in syncReminderSettings and updateIntervalLabel. A change here
     * must be made in all three places, and a stored name that is not in this array is not found
     * by frequencyAdapter.getPosition.
     */
    private final static String[] frequencyNames = new String[] {
      "Daily", "Weekly", "Monthly", "Yearly"  
    };
    
    /**
     * Starts empty and is replaced with 1..30 by populateIntervalValues. That call must run before
     * intervalAdapter is built, because the adapter takes the array that exists at that moment.
     */
    private Integer[] intervalValues = new Integer[] {};
    private ArrayAdapter<String> frequencyAdapter;
    private ArrayAdapter<Integer> intervalAdapter;
    
    /**
     * Reminder period in days, computed on Close from the frequency and interval spinners. It is
     * -1 when the reminder is disabled or the feature is locked, and 0 until Close is pressed; in
     * this class it is only used as the analytics value.
     */
    private long intervalDays = 0;
    
    /**
     * Takes no arguments: all initial state is read from the app preferences in onCreateDialog.
     */
    public static AdvancedReportReminderFragment newInstance() {
        AdvancedReportReminderFragment frag = new AdvancedReportReminderFragment();
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the animation
        if (getDialog() != null) {
            // getDialog() is null when the fragment is not being shown as a dialog, so the
            // animation is applied only when one exists.
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent; setView below attaches it to the dialog. A null view makes
        // onCreateDialog return null instead of a dialog.
        View view = inflater.inflate(R.layout.fragment_adv_reminder, null);
        if (view == null)
            return null;

        // Defaults to the current moment; syncReminderSettings(false) later replaces it with the
        // stored time, or with now plus one hour.
        calendar = Calendar.getInstance();

        // Grab our handles to the view
        dateText = (TextView) view.findViewById(R.id.advRemDateTxt);
        timeText = (TextView) view.findViewById(R.id.advRemTimeTxt);
        frequencyTypeText = (TextView) view.findViewById(R.id.advRemFrequencyTypeTxt);
        frequencySpinner = (Spinner) view.findViewById(R.id.advRemFrequency);
        intervalSpinner = (Spinner) view.findViewById(R.id.advRemFrequencyInterval);
        enableCheckBox = (CheckBox) view.findViewById(R.id.advRemEnable);
        recurringCheckBox = (CheckBox) view.findViewById(R.id.advRemReoccurring);

        // Prepare the Frequency adapter
        frequencyAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, frequencyNames);
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencySpinner.setAdapter(frequencyAdapter);

        // Prepare the Interval adapter
        populateIntervalValues();
        // Runs after frequencySpinner has its adapter, since the label comes from that spinner's
        // selected item; populateIntervalValues, on the line above, must run before the interval
        // adapter below is built.
        updateIntervalLabel();
        intervalAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, intervalValues);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);

        view.findViewById(R.id.advRemDate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Taps are ignored while the reminder is disabled; otherwise the picker opens on
                // the calendar's current date and its result arrives in dateSetListener.
                if (enableCheckBox.isChecked()) {
                    // Capture the current calendar values
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);

                    DatePickerDialog dlg = new DatePickerDialog(
                            getActivity(), dateSetListener, year, month, day);
                    dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(),
                            R.string.report_select_date, -1));
                    dlg.show();
                    DialogUtils.styleDialog(getActivity(), dlg);
                }

            }

        });

        view.findViewById(R.id.advRemTime).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same guard as the date row; the time picker starts at the calendar's hour and
                // minute and reports to timeSetListener.
                if (enableCheckBox.isChecked()) {

                    // Capture the current calendar values
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);

                    // The last argument, false, asks TimePickerDialog for a 12-hour clock rather
                    // than a 24-hour one.
                    TimePickerDialog dlg = new TimePickerDialog(
                            getActivity(), timeSetListener, hour, minute, false);
                    dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(),
                            R.string.report_select_time, -1));
                    dlg.show();
                    DialogUtils.styleDialog(getActivity(), dlg);
                }
            }

        });

        // This listener is registered before syncReminderSettings(false) runs, so loading a stored
        // true calls setChecked, fires it and writes reminderEnabled back (as false if the feature
        // is locked). Unlike the other controls, this value is saved at once rather than on Close.
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEnabledState();

                // If the user modified the checkbox, save the preference
                try {
                    // When advancedreport is locked the checkbox can still show checked, but the
                    // stored flag is always false; syncReminderSettings(true) applies the same
                    // rule on Close.
                    if (!FeatureController.isFeatureUnlocked(FeatureList.advancedreport)) {
                        // If the feature isn't set, force disable the reminder
                        SharedPreferences.Editor prefsEd = getGlobals().getPrefs().edit();
                        prefsEd.putBoolean("reminderEnabled", false);
                        prefsEd.commit();
                    } else {
                        SharedPreferences.Editor prefsEd = getGlobals().getPrefs().edit();
                        prefsEd.putBoolean("reminderEnabled", enableCheckBox.isChecked());
                        prefsEd.commit();
                    }
                } catch (Exception e) {
                    // A failure here is only logged; the checkbox and control states stay as the
                    // user set them.
                    Log.w("AdvancedReportReminderFragment", "onCheckedChanged, failed to toggle check: " + e.getMessage());
                }
            }

        });

        // Only changes which spinners are enabled; the recurring flag itself is stored on Close.
        recurringCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRecurringState();
            }

        });

        // Changing the frequency relabels the unit but keeps the interval position, so an interval
        // of 3 weeks becomes 3 months.
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int location, long id) {
                // Update our interval label based on the selected frequency
                updateIntervalLabel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Not needed
            }


        });

        // Sync up any existing reminder settings
        syncReminderSettings(false);

        // Update the date / time field and fields
        updateDateTimeText();
        // Runs after the stored values are loaded, so the enabled states reflect the saved
        // checkbox values rather than the layout defaults.
        updateEnabledState();

        // The positive button's null listener is replaced in onResume, where the save logic is
        // attached directly to the button.
        builder.setView(view)
                .setPositiveButton(R.string.close, null);

        return builder.create();

    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after the dialog is shown, so getButton can return the real button here;
        // the cast relies on onCreateDialog having built an AlertDialog.
        AlertDialog dialog = (AlertDialog)getDialog();
        DialogUtils.styleDialog(getActivity(), dialog);

        final Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if(okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Order matters here. syncReminderSettings(true) commits the preferences and
                    // computes intervalDays before alarms are rescheduled, before the parent's
                    // switches are re-read and before intervalDays is logged.
                    Log.d("Reminders", "AdvancedReportReminderFragment - Closing window");

                    // Save our settings
                    syncReminderSettings(true);

                    // Update the repeating alarms with our new schedule
                    ReminderProvider rp = new ReminderProvider();
                    rp.scheduleAllAlarms(getGlobals(), true);

                    // Refresh the parent class
                    AdvancedReportingDialogFragment.instance.refreshSwitches();

                    // Log our change
                    AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Reports,
                            AnalyticsProvider.AnalyticAction.AdvancedReporting,
                            AnalyticsProvider.AnalyticLabel.SetReminder,
                            intervalDays);

                    // Close the dialog
                    dismiss();
                }

            });

            // When advancedreport is locked, the premium banner is shown and a tap on it opens
            // FeatureManagerActivity and closes this dialog; otherwise it is hidden. It is set up
            // only when the positive button was found.
            LinearLayout premiumLayout = (LinearLayout)dialog.findViewById(R.id.advReportPremium);
            if (!FeatureController.isFeatureUnlocked(FeatureList.advancedreport)) {
                premiumLayout.setVisibility(View.VISIBLE);
                premiumLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
                                AnalyticsProvider.AnalyticAction.PaymentsEntry,
                                AnalyticsProvider.AnalyticLabel.ReportingReminder);

                        // Get the payment options
                        final Intent intent = new Intent(getActivity(), FeatureManagerActivity.class);
                        startActivity(intent);

                        // Close this window
                        dismiss();
                    }
                });
            } else {
                premiumLayout.setVisibility(View.GONE);
            }
        }
    }

    private Globals getGlobals() {
        // Assumes the application object is Globals and that the fragment is attached to an
        // activity.
        return (Globals) getActivity().getApplication();
    }

    /**
     * Changes only the year, month and day; the time of day already in calendar is kept.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int iYear, int monthOfYear, int dayOfMonth) {

            // Store the updated calendar date
            if (calendar == null) {
                // Recreates calendar if it is missing so the picker result is not lost; a fresh
                // instance carries the current time.
                calendar = Calendar.getInstance();
            }

            // Update the date part of our calendar
            calendar.set(Calendar.YEAR, iYear);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // Update the interface with the updated entry times
            updateDateTimeText();

        }

    };

    /**
     * Sets the hour and minute and zeroes seconds and milliseconds, so choosing 2:30 PM stores
     * exactly 14:30:00.000 on the calendar's existing date.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int iMinute) {

            // Store the updated calendar date
            if (calendar == null)
                calendar = Calendar.getInstance();

            // Update the time part of our calendar
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, iMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Update the interface with the updated entry times
            updateDateTimeText();

        }

    };

    /**
     * Formats calendar with the device's date format and its 12/24-hour time setting; any failure
     * blanks both fields rather than showing stale text.
     */
    private void updateDateTimeText() {

        try {
            // Get system date and time formats in the correct locale
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getGlobals());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getGlobals());

            dateText.setText(dateFormat.format(calendar.getTime()));
            timeText.setText(timeFormat.format(calendar.getTime()));

        } catch (Exception e) {
            dateText.setText("");
            timeText.setText("");
        }

    }

    /**
     * With update true, writes the controls into preferences and computes intervalDays; with
     * false, loads preferences into the controls. Loading needs the views and frequencyAdapter to
     * exist, so it is called at the end of onCreateDialog.
     */
    private void syncReminderSettings(boolean update) {

        if (update) {

            // Update our setting preferences
            SharedPreferences.Editor prefsEd = getGlobals().getPrefs().edit();

            // Disabled or locked: reminderEnabled becomes false and the other keys are removed, so
            // the next load falls back to the defaults (now plus one hour, not recurring, Monthly,
            // interval 1).
            if (!FeatureController.isFeatureUnlocked(FeatureList.advancedreport) || !enableCheckBox.isChecked()) {
                // The advanced report feature is disabled, or the enable is unchecked.
                // If not set then disable the repeats
                intervalDays = -1;
                prefsEd.putBoolean("reminderEnabled", false);
                prefsEd.remove("reminderCalendar");
                prefsEd.remove("reminderReoccurring");
                prefsEd.remove("reminderFrequency");
                prefsEd.remove("reminderFrequencyInterval");
            } else {
                // Update the settings
                prefsEd.putBoolean("reminderEnabled", enableCheckBox.isChecked());
                // Stored as milliseconds since the epoch, the form read back with getLong and
                // setTimeInMillis.
                prefsEd.putLong("reminderCalendar", calendar.getTime().getTime());
                prefsEd.putBoolean("reminderReoccurring", recurringCheckBox.isChecked());
                prefsEd.putString("reminderFrequency", String.valueOf(frequencySpinner.getSelectedItem()));
                // Spinner positions are zero-based while stored intervals are one-based: position
                // 2 is stored as 3, and loading subtracts 1 again.
                prefsEd.putInt("reminderFrequencyInterval", 1 + intervalSpinner.getSelectedItemPosition());

                // Interval calculation
                String freqType = String.valueOf(frequencySpinner.getSelectedItem());
                // Day count = unit length times the 1-based interval, with months taken as 30 days
                // and years as 365; for example, Weekly at position 2 gives 7 * 3 = 21. It is
                // computed even when the recurring box is unchecked, and a frequency that matches
                // none of the names leaves intervalDays at its previous value.
                if (freqType.equals("Daily")) {
                    // Days
                    intervalDays = 1 + intervalSpinner.getSelectedItemPosition();

                } else if (freqType.equals("Weekly")) {
                    // Range 1 - 30 weeks = 7 - 210 days
                    intervalDays = 7 * (1 + intervalSpinner.getSelectedItemPosition());

                } else if (freqType.equals("Monthly")) {
                    // Range 1-30 months = 30 - 900 days
                    intervalDays = 30 * (1 + intervalSpinner.getSelectedItemPosition());

                } else if (freqType.equals("Yearly")) {
                    // Range 1 - 30 years = 365 - 10,950 days
                    intervalDays = 365 * (1 + intervalSpinner.getSelectedItemPosition());

                }
            }
            // commit() writes synchronously, so the values are stored before the caller goes on to
            // reschedule alarms.
            prefsEd.commit();

        } else {
            // Pull date in and update our label
            enableCheckBox.setChecked(getGlobals().getPrefs().getBoolean("reminderEnabled", false));
            // The default is the current time plus 3,600,000 ms, one hour ahead, used when no
            // reminder time has been saved.
            calendar.setTimeInMillis(getGlobals().getPrefs().getLong("reminderCalendar", new Date().getTime() + 3600000));
            recurringCheckBox.setChecked(getGlobals().getPrefs().getBoolean("reminderReoccurring", false));
            
            // Update the frequency
            int spinnerPos = frequencyAdapter.getPosition(
                    getGlobals().getPrefs().getString("reminderFrequency", "Monthly"));
            // A stored frequency is matched back to its position by name, defaulting to Monthly;
            // the stored interval defaults to 1, which is position 0.
            frequencySpinner.setSelection(spinnerPos);

            // Update the interval
            intervalSpinner.setSelection(
                    getGlobals().getPrefs().getInt("reminderFrequencyInterval", 1) - 1);

        }

    }

    /**
     * Enables or disables every control from the enable checkbox. updateRecurringState then runs
     * last, so the two spinners are enabled only when both checkboxes are checked.
     */
    private void updateEnabledState() {
        // Update the frequency, interval, recurring according to the enabled status
        boolean enabled = enableCheckBox.isChecked();
        dateText.setEnabled(enabled);
        timeText.setEnabled(enabled);
        frequencySpinner.setEnabled(enabled);
        intervalSpinner.setEnabled(enabled);
        recurringCheckBox.setEnabled(enabled);

        updateRecurringState();
    }

    private void updateRecurringState() {
        // If the reminder and the recurring checkbox are active, enable the frequency and interval spinners
        boolean enabled = recurringCheckBox.isChecked() && enableCheckBox.isChecked();
        frequencySpinner.setEnabled(enabled);
        intervalSpinner.setEnabled(enabled);
    }

    private void populateIntervalValues() {

        // Index i holds i + 1, giving the choices 1 to 30 that the interval arithmetic in
        // syncReminderSettings multiplies.
        intervalValues = new Integer[30];

        for (int iValue = 1; iValue <= 30; iValue++) {
            intervalValues[iValue - 1] = iValue;
        }

        // Notify the data set
        try {
            intervalAdapter.notifyDataSetChanged();
            intervalSpinner.notify();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Sets the unit word shown beside the interval spinner from the selected frequency; a value
     * that matches none of the four names leaves the text unchanged.
     */
    private void updateIntervalLabel() {

        // Identify the interval type string
        String freqType = String.valueOf(frequencySpinner.getSelectedItem());

        if (freqType.equals("Daily")) {
            // Days
            frequencyTypeText.setText("days");

        } else if (freqType.equals("Weekly")) {
            // Range 1 - 30 weeks = 7 - 210 days
            frequencyTypeText.setText("weeks");

        } else if (freqType.equals("Monthly")) {
            // Range 1-30 months = 30 - 900 days
            frequencyTypeText.setText("months");

        } else if (freqType.equals("Yearly")) {
            // Range 1 - 30 years = 365 - 10,950 days
            frequencyTypeText.setText("years");

        }
    }
    
}
