/*
 * Shows a form for creating or editing a service checkpoint, a schedule with a start date, a
 * repeat frequency and interval, a trip type, an optional vehicle and a minimum or maximum rule.
 * newInstance puts the checkpoint into a static field. onCreateDialog fills the spinners and, when
 * a checkpoint is set, preselects its values. onResume replaces the positive button's click
 * handler so it can validate the input, insert or update the record in the database, refresh the
 * host list and only then dismiss. The date picker and the frequency spinner write to the shared
 * calendar and label fields that the save path reads.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.CheckpointManagerActivity;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.CheckpointProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Fragment used to display the information for an advanced checkpoint.
 */
public class AdvancedCheckpointDialog extends DialogFragment
{
   /**
    * Log tag shared by the debug output and the Crashlytics error log.
    */
   private static final String TAG = "AdvancedReportCheckpointFragment";

   /**
    * Static, so it is shared by every instance. It is read when the dialog is built and again on
    * save; null means the save creates a new record.
    */
   private static ServiceSchedule editCheckpoint;

   private TextView dateText;

   private Spinner frequencySpinner;
   private Spinner frequencyIntervalSpinner;
   private Spinner tripTypeSpinner;
   private Spinner vehicleSpinner;
   private Spinner ruleTypeSpinner;
   private Spinner ruleMinMaxSpinner;
   private TextView frequencyTypeText;
   private EditText ruleNumberField;

   /**
    * Start date of the checkpoint, kept at midnight (hour, minute, second and millisecond zero)
    * both here and in the date listener.
    */
   private Calendar calendar;

   /**
    * Scratch copy of the calendar's date, used only to seed the date picker.
    */
   private int selectedYear;
   private int selectedMonth;
   private int selectedDay;

   private static final String[] tripTypes = { "All", "Business", "Personal" };
   /**
    * The first entry comes from Globals.distanceUnitAbbrev once, when the class initialises; the
    * save passes the chosen label through CheckpointProvider.shortenUnit.
    */
   private static final String[] ruleTypes = { Globals.distanceUnitAbbrev, "%", "days" };
   private static final String[] ruleMinMaxoptions = { "At least", "At most" };
   /**
    * Order matters: onCreateDialog selects index 2 as the default, which is "Monthly".
    */
   private static final String[] frequencies = { "Daily", "Weekly", "Monthly", "Yearly" };
   /**
    * Null until onCreateDialog creates it after the first loadIntervals call.
    */
   private ArrayAdapter<Integer> intervalAdapter;

   private Integer[] intervals = {};
   /**
    * Position 0 is always "Any"; the rest follow the order returned by Globals.
    */
   private String[] vehicleNames = {};

   /**
    * Creates an advanced checkpoint dialog that will display the information of a checkpoint.
    * 
    * @param checkpoint the checkpoint to edit, or null to create a new one
    * @return the new dialog
    */
   public static AdvancedCheckpointDialog newInstance(final ServiceSchedule checkpoint)
   {
      // A null checkpoint makes the dialog create a new record on save instead of updating one.
      AdvancedCheckpointDialog.editCheckpoint = checkpoint;

      return new AdvancedCheckpointDialog();
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // The animation is applied here because the dialog window exists only after onCreateDialog
      // has run.
      if (getDialog() != null) {
         getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
      }
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState)
   {
      final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

      final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_adv_checkpoint, null);

      // A null return lets DialogFragment fall back to its default dialog handling.
      if (view == null)
         return null;

      dateText = (TextView) view.findViewById(R.id.advChkDateTxt);

      calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      tripTypeSpinner = (Spinner) view.findViewById(R.id.advChkTripType);
      ruleMinMaxSpinner = (Spinner) view.findViewById(R.id.advChkRuleMinMax);
      ruleTypeSpinner = (Spinner) view.findViewById(R.id.advChkRuleType);
      frequencySpinner = (Spinner) view.findViewById(R.id.advChkFrequency);
      frequencyIntervalSpinner = (Spinner) view.findViewById(R.id.advChkFrequencyInterval);
      vehicleSpinner = (Spinner) view.findViewById(R.id.advChkVehicle);
      frequencyTypeText = (TextView) view.findViewById(R.id.advChkFrequencyTypeTxt);
      ruleNumberField = (EditText) view.findViewById(R.id.advChkRuleNumber);

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, tripTypes);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      tripTypeSpinner.setAdapter(adapter);

      ArrayAdapter<String> ruleTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ruleTypes);
      ruleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      ruleTypeSpinner.setAdapter(ruleTypeAdapter);

      ArrayAdapter<String> adapterRuleMinMax = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ruleMinMaxoptions);
      adapterRuleMinMax.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      ruleMinMaxSpinner.setAdapter(adapterRuleMinMax);

      ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, frequencies);
      frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      frequencySpinner.setAdapter(frequencyAdapter);
      // Defaults to "Monthly", so the following updateFrequencyType call sets the unit label to
      // "months".
      frequencySpinner.setSelection(2);

      // Intervals must be loaded before the adapter is built, because the adapter takes the array
      // as it stands at that point.
      loadIntervals();
      updateFrequencyType();

      intervalAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, intervals);
      intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      frequencyIntervalSpinner.setAdapter(intervalAdapter);

      // Fills vehicleNames before the adapter wraps it, so "Any" ends up at position 0.
      loadVehicles();

      final ArrayAdapter<String> vehicleAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, vehicleNames);

      vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      vehicleSpinner.setAdapter(vehicleAdapter);

      final View selectDateButton = view.findViewById(R.id.advChkDate);

      selectDateButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            // The picker opens on the currently stored date, which may be today or the start date
            // of the checkpoint being edited.
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH);
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

            final DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, selectedYear, selectedMonth, selectedDay);

            dialog.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1));
            dialog.show();
            DialogUtils.styleDialog(getActivity(), dialog);
         }
      });

      // The positive button label changes to "update" when a checkpoint is being edited.
      int buttonTitleStringId = R.string.create;

      if (editCheckpoint != null) {
         Log.d(TAG, editCheckpoint.toString());

         buttonTitleStringId = R.string.update;
         calendar.setTime(editCheckpoint.getStartDate());
         // Each spinner is matched by its display string through getPosition. The stored rule type
         // is mapped back to its display name so it can match an entry in ruleTypes.
         frequencySpinner.setSelection(frequencyAdapter.getPosition(editCheckpoint.getPeriodType()));
         frequencyIntervalSpinner.setSelection(intervalAdapter.getPosition(editCheckpoint.getPeriodInterval()));
         tripTypeSpinner.setSelection(adapter.getPosition(editCheckpoint.getTripType()));
         ruleMinMaxSpinner.setSelection(adapterRuleMinMax.getPosition(editCheckpoint.getRuleMinMax()));
         ruleNumberField.setText(editCheckpoint.getRuleValue() + "");
         ruleTypeSpinner.setSelection(ruleTypeAdapter.getPosition(CheckpointProvider.unitDisplayName(editCheckpoint.getRuleType())));

         // A vehicle id of -1 means "Any", so the spinner keeps its default position 0.
         if (editCheckpoint.getVehicleId() != -1) {
            final Vehicle v = getGlobals().findVehicleByIdUnchecked(editCheckpoint.getVehicleId());
            final String vehicleName = getGlobals().formatVehicleName(v);

            vehicleSpinner.setSelection(vehicleAdapter.getPosition(vehicleName));
         }
      }

      // The listener is attached after the preselection. The label then follows later user
      // changes, and updateFrequencyType has already run once for the default.
      frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(final AdapterView<?> parent, final View child, final int position, final long id)
         {
            updateFrequencyType();
         }

         @Override
         public void onNothingSelected(final AdapterView<?> parent)
         {
         }
      });

      // Shows either today's date or the loaded start date, whichever the calendar now holds.
      updateDateText();

      // The positive button gets a null listener here and is rewired in onResume. This stops
      // AlertDialog from dismissing by itself, so invalid input can keep the dialog open.
      builder.setView(view).setPositiveButton(buttonTitleStringId, null).setNegativeButton(R.string.close, null);

      final android.app.AlertDialog dialog = builder.create();

      return dialog;
   }

   @Override
   public void onResume()
   {
      super.onResume();

      final android.app.AlertDialog dialog = (android.app.AlertDialog) getDialog();
      // getButton returns null until the dialog has been shown. In that case no save handler is
      // attached.
      final Button button = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);

      if (button != null) {
         button.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(final View v)
            {
               // Clears any earlier error so that only the failing rule from this attempt is
               // shown.
               ruleNumberField.setError(null);

               try {
                  // The checks run in order and stop at the first failure. A non-numeric value
                  // makes Integer.parseInt throw, and the catch below reports that as a save
                  // failure rather than a field error.
                  if (TextUtils.isEmpty(ruleNumberField.getText().toString())) {
                     ruleNumberField.setError(getString(R.string.error_field_required));
                     ruleNumberField.requestFocus();
                     return;

                  } else if ((ruleTypeSpinner.getSelectedItem().toString().equals("%")) && (Integer.parseInt(ruleNumberField.getText().toString()) > 100)
                        || (Integer.parseInt(ruleNumberField.getText().toString()) < 0)) {
                     // This error appears for "%" values above 100, and also for any negative
                     // value whatever the unit, because the "< 0" test sits outside the "%"
                     // condition. For example, "%" with 150 fails here, and so does "days" with
                     // -3.
                     ruleNumberField.setError(getString(R.string.error_field_chk_percentage));
                     ruleNumberField.requestFocus();
                     return;

                  } else if (!(ruleTypeSpinner.getSelectedItem().toString().equals("%")) && (Integer.parseInt(ruleNumberField.getText().toString()) <= 0)) {
                     // For non-percentage units, zero is rejected too, so "days" with 0 fails here
                     // while "%" with 0 passes.
                     ruleNumberField.setError(getString(R.string.error_field_chk_distance));
                     ruleNumberField.requestFocus();
                     return;

                  } else if ((ruleTypeSpinner.getSelectedItem().toString().equals("%")) && tripTypeSpinner.getSelectedItem().toString().equals("All")
                        && (vehicleSpinner.getSelectedItem().toString().equals("Any"))) {
                     // A percentage rule is rejected only when the trip type is "All" and the
                     // vehicle is "Any" together.
                     ruleNumberField.setError(getString(R.string.error_field_chk_percentage_case));
                     ruleNumberField.requestFocus();
                     return;

                  }

                  // The selected name is looked up again, and a null result becomes id -1. That is
                  // the same value checked as "Any" when an edit is loaded.
                  final Vehicle vehicle = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
                  final int vehicleId = vehicle == null ? -1 : vehicle.getVehicleId();

                  Log
                        .d(TAG, calendar.getTime() + " - " + frequencySpinner.getSelectedItem() + " - " + frequencyIntervalSpinner.getSelectedItem() + " - " + tripTypeSpinner.getSelectedItem()
                              + " - " + vehicle + " - " + ruleNumberField.getText().toString() + " - " + ruleMinMaxSpinner.getSelectedItem());

                  // Whether to insert or update depends on the static checkpoint set by
                  // newInstance.
                  if (editCheckpoint == null) {

                     final ServiceSchedule schedule = new ServiceSchedule(calendar.getTime(), frequencySpinner.getSelectedItem().toString(), Integer.parseInt(frequencyIntervalSpinner
                           .getSelectedItem().toString()), tripTypeSpinner.getSelectedItem().toString(), vehicleId, ruleMinMaxSpinner.getSelectedItem().toString(), Integer.parseInt(ruleNumberField
                           .getText().toString()), CheckpointProvider.shortenUnit(ruleTypeSpinner.getSelectedItem().toString()));

                     // The id returned by addCheckpoint is stored on the new schedule. An
                     // analytics event is logged only for additions, not for updates.
                     schedule.setId(getGlobals().getDatabase().addCheckpoint(schedule.toContentValues()));

                     AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Add, AnalyticsProvider.AnalyticLabel.Checkpoint);
                  } else {

                     // The shared checkpoint object is changed in place before its values are
                     // written back under its existing id.
                     editCheckpoint.update(calendar.getTime(), frequencySpinner.getSelectedItem().toString(), Integer.parseInt(frequencyIntervalSpinner.getSelectedItem().toString()),
                           tripTypeSpinner.getSelectedItem().toString(), vehicleId, ruleMinMaxSpinner.getSelectedItem().toString(), Integer.parseInt(ruleNumberField.getText().toString()),
                           CheckpointProvider.shortenUnit(ruleTypeSpinner.getSelectedItem().toString()));
                     getGlobals().getDatabase().updateCheckpoint(editCheckpoint.getId(), editCheckpoint.toContentValues());
                  }
               } catch (final Exception e) {
                  // Any failure while validating or saving lands here. The dialog stays open and a
                  // toast is shown, so the user can correct the input and retry.
                  Crashlytics.log(Log.ERROR, TAG, "Failed to save checkpoint, stack: " + Globals.stackTraceToString(e));
                  Crashlytics.logException(e);

                  Toast.makeText(getActivity(), getActivity().getString(R.string.error_save_checkpoint), Toast.LENGTH_LONG).show();
                  return;
               }

               // Refreshes the list when the host is a CheckpointManagerActivity. Any exception,
               // including a failed cast, is ignored so the dialog still dismisses.
               try {
                  ((CheckpointManagerActivity) getActivity()).refreshList();
               } catch (final Exception e) {
               }

               dismiss();
            }

         });

         // Styling is applied only after the button exists, that is, once the dialog is showing.
         DialogUtils.styleDialog(getActivity(), dialog);
      }
   }

   /**
    * @return the global object for the application.
    */
   private Globals getGlobals()
   {
      // Assumes the application object is the Globals subclass, and needs the fragment to be
      // attached to an activity.
      return (Globals) getActivity().getApplication();
   }

   /**
    * Loads all of the vehicles into the vehicle names list, with "Any" as the first entry.
    */
   private void loadVehicles()
   {
      // Passes false to the Globals name list. The copy is shifted one place to make room for
      // "Any", so 3 names give an array of length 4.
      final String[] vehicleNamesOld = getGlobals().getVehicleNameList(false);
      vehicleNames = new String[vehicleNamesOld.length + 1];

      vehicleNames[0] = "Any";

      for (int i = 0; i < vehicleNamesOld.length; i++) {
         vehicleNames[i + 1] = vehicleNamesOld[i];
      }
   }

   /**
    * Sets the date at midnight so the stored start date carries no time of day. The month is
    * zero-based, as in Calendar and DatePicker.
    */
   private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
   {
      @Override
      public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
      {
         calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
         calendar.set(Calendar.MILLISECOND, 0);

         updateDateText();
      }
   };

   private void updateDateText()
   {
      try {
         // Uses the device's locale short date format.
         final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getGlobals());
         dateText.setText(dateFormat.format(calendar.getTime()));
      } catch (final Exception e) {
         // On any formatting failure the field is left blank instead of showing a partial date.
         dateText.setText("");
      }
   }

   /**
    * Load the allowed frequency intervals that can be selected.
    */
   private void loadIntervals()
   {
      // Offers intervals 1 to 30, so index 0 holds 1 and index 29 holds 30.
      intervals = new Integer[30];

      for (int i = 1; i <= 30; i++) {
         intervals[i - 1] = i;
      }

      // When this runs from onCreateDialog, intervalAdapter is still null; the exception that
      // follows is swallowed here.
      try {
         intervalAdapter.notifyDataSetChanged();
         frequencyIntervalSpinner.notify();
      } catch (final Exception e) {
      }
   }

   private void updateFrequencyType()
   {
      // String.valueOf turns a null selection into "null", which matches none of the branches and
      // leaves the label unchanged.
      final String value = String.valueOf(frequencySpinner.getSelectedItem());

      // Each frequency in the frequencies array maps to its plural unit word shown beside the
      // interval spinner, so "Weekly" with interval 2 reads as 2 weeks.
      if (value.equals("Daily"))
         frequencyTypeText.setText("days");
      else if (value.equals("Weekly"))
         frequencyTypeText.setText("weeks");
      else if (value.equals("Monthly"))
         frequencyTypeText.setText("months");
      else if (value.equals("Yearly"))
         frequencyTypeText.setText("years");
   }

}
