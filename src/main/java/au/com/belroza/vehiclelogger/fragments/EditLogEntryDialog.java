/*
 * Shows a dialog that creates a new trip log entry or edits the one handed to newInstance.
 * onCreateDialog builds the form and the date, time and odometer/distance toggles. The first
 * onResume fills the vehicle list and any stored values, and it replaces the positive button's
 * handler so the form can be checked before the dialog closes. Two shared calendars hold the start
 * and end instants; the picker listeners write to them and refreshDateTimeText shows them. When
 * every check passes, the entry is populated, saved or updated under the default trip's log id,
 * the open history and report screens are refreshed, and the dialog is dismissed.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditLogEntryDialog extends DialogFragment {
	/**
	 * Static, so every instance of the class shares it: the latest newInstance call decides
	 * whether a dialog edits that trip or, when it is null, creates a new one.
	 */
	private static Trip entry = null;
	
	private EditText descriptionInput;	
	
	private TextView dateStartText;
	private TextView dateEndText;
	private TextView timeStartText;
	private TextView timeEndText;
	private RadioGroup tripTypeGroup;
		
	private EditText endOdometerInput;
	private EditText distanceInput;

	/**
	 * Set by whichever start or end field was tapped last; the picker listeners read it to decide
	 * whether the start calendar changes too.
	 */
	private boolean editingStart = true;
	private Calendar startCalendar;
	private Calendar endCalendar;
	private int pickerYear, pickerMonth, pickerDay, pickerHour, pickerMinute;

	/**
	 * Last odometer reading written into the start field by the vehicle spinner; it lets a later
	 * vehicle change tell whether the user has since typed over that value.
	 */
	private String previousOdometerReading;
	/**
	 * Chooses which inputs the save handler checks: odometer start and end when true, distance
	 * with an optional start when false.
	 */
	private boolean useOdometer = true;
	/** Set by the first onResume, which alone fills the fields, so a later resume keeps the edits. */
	private boolean fieldsFilled = false;
	
	/**
	 * Pass an existing trip entry as an optional argument
	 */
	public static EditLogEntryDialog newInstance(Trip trip) {
		EditLogEntryDialog fragment = new EditLogEntryDialog();
		// Only the static field is set; no arguments bundle is used, so the trip is not carried by
		// the fragment itself.
		entry = trip;
		
		return fragment;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Skipped when the fragment has no dialog, so the open animation is only applied to a real
		// dialog window.
		if(getDialog() == null)
			return;
		
		getDialog().getWindow().setWindowAnimations(
			R.style.fragment_animation_open
		);	
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View dialogView = inflater.inflate(R.layout.fragment_edit_log_entry, null);
	    
	    if(dialogView==null) {
	    	// A null view means no dialog is created at all.
	    	return null;
	    }
	    
	    int saveText;
	    if(entry == null) {
	    	saveText = R.string.create;
	    } else {
	    	saveText = R.string.update;
	    }
	    
	    builder.setView(dialogView)
	    	.setPositiveButton(saveText, null) // Callback registered in onResume to prevent auto dismiss
	    	.setNegativeButton(R.string.cancel, null);
	    
	    startCalendar = Calendar.getInstance();
	    // Milliseconds are cleared as the pickers clear them, so picking only the end keeps the
	    // start no later than it.
	    startCalendar.set(Calendar.MILLISECOND, 0);
	    // The end starts as an exact copy of the start, so an untouched form passes the
	    // start-not-after-end check.
	    endCalendar = (Calendar) startCalendar.clone();
	    
	    dateStartText = (TextView) dialogView.findViewById(R.id.dateStart);
	    dateEndText = (TextView) dialogView.findViewById(R.id.dateEnd);
	    timeStartText = (TextView) dialogView.findViewById(R.id.timeStart);
	    timeEndText = (TextView) dialogView.findViewById(R.id.timeEnd);
	    tripTypeGroup = (RadioGroup) dialogView.findViewById(R.id.tripType);
	    endOdometerInput = (EditText) dialogView.findViewById(R.id.endOdomEnd); 
	    distanceInput = (EditText) dialogView.findViewById(R.id.distance);

	    final FrameLayout odometerLayout = (FrameLayout) dialogView.findViewById(R.id.entry_odometer);
	    final FrameLayout distanceLayout = (FrameLayout) dialogView.findViewById(R.id.entry_distance);
	  
	    // New forms always open in odometer mode; onResume may switch an existing distance-only
	    // entry to distance mode.
	    odometerLayout.setVisibility(View.VISIBLE);
	    distanceLayout.setVisibility(View.GONE);
	    useOdometer = true;
	    
	    ImageButton triptypeToggle = (ImageButton) dialogView.findViewById(R.id.tripTypeToggle);
	    triptypeToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between the two modes, swaps which input block is visible, and shows a
				// toast naming the mode now in use.
				if(!useOdometer) {					
					odometerLayout.setVisibility(View.VISIBLE);
					distanceLayout.setVisibility(View.GONE);
					Toast.makeText(getActivity(), getActivity().getString(R.string.trip_odometer), Toast.LENGTH_SHORT).show();
					useOdometer = true;
				} else if(useOdometer) {
					odometerLayout.setVisibility(View.GONE);
					distanceLayout.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), getActivity().getString(R.string.trip_distance), Toast.LENGTH_SHORT).show();
					useOdometer = false;
				}
			}
		});
	    
	    View startDateText = dialogView.findViewById(R.id.dateStart);
	    startDateText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editingStart = true;
				pickerYear = startCalendar.get(Calendar.YEAR);
				pickerMonth = startCalendar.get(Calendar.MONTH);
				pickerDay = startCalendar.get(Calendar.DAY_OF_MONTH);
				
				// The picker opens on the start calendar's current date; its result goes to the
				// shared dateSetListener.
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, pickerYear, pickerMonth, pickerDay);
				dialog.setCustomTitle( DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1) );
		    	dialog.show();
				
		    	DialogUtils.styleDialog(getActivity(), dialog);
			}
	    });

	    View endDateText = dialogView.findViewById(R.id.dateEnd);
	    endDateText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editingStart = false;
				pickerYear = endCalendar.get(Calendar.YEAR);
				pickerMonth = endCalendar.get(Calendar.MONTH);
				pickerDay = endCalendar.get(Calendar.DAY_OF_MONTH);
				
				// Opens on the end calendar's date; editingStart is false, so the listener changes
				// only the end.
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, pickerYear, pickerMonth, pickerDay);
				dialog.setCustomTitle( DialogUtils.createTitleView(getActivity(), R.string.report_select_date, -1) );
		    	dialog.show();
		    	
		    	DialogUtils.styleDialog(getActivity(), dialog);
			}
	    });
	    
	    View timeStartText = dialogView.findViewById(R.id.timeStart);
	    timeStartText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editingStart = true;
				pickerHour = startCalendar.get(Calendar.HOUR_OF_DAY);
				pickerMinute = startCalendar.get(Calendar.MINUTE);
				
				// Follows the device's 12 or 24 hour setting for the time picker.
				Boolean is24h = android.text.format.DateFormat.is24HourFormat(getActivity());
		    	TimePickerDialog dialog = new TimePickerDialog(getActivity(), timeSetListener, pickerHour, pickerMinute, is24h);
		    	dialog.setCustomTitle( DialogUtils.createTitleView(getActivity(), R.string.report_select_time, -1) );
		    	dialog.show();
		    	
		    	DialogUtils.styleDialog(getActivity(), dialog);
			}
	    });
	    
	    View timeEndText = dialogView.findViewById(R.id.timeEnd);
	    timeEndText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editingStart = false;
				pickerHour = endCalendar.get(Calendar.HOUR_OF_DAY);
				pickerMinute = endCalendar.get(Calendar.MINUTE);
				
				Boolean is24h = android.text.format.DateFormat.is24HourFormat(getActivity());
		    	TimePickerDialog dialog = new TimePickerDialog(getActivity(), timeSetListener, pickerHour, pickerMinute, is24h);
		    	dialog.setCustomTitle( DialogUtils.createTitleView(getActivity(), R.string.report_select_time, -1) );
		    	dialog.show();
		    	
		    	DialogUtils.styleDialog(getActivity(), dialog);
			}
	    });
	    
    	// Fills the four date and time labels with the initial "now" values before the dialog is
    	// shown.
    	refreshDateTimeText();
		
		return builder.create();
	}
	
    private DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {            	
                // The end date is always set, so picking a start date copies it to the end as
                // well. For example, with start 3 Mar 09:00 and end 5 Mar 17:00, picking 4 Mar as
                // the start date gives start 4 Mar 09:00 and end 4 Mar 17:00.
                endCalendar.set(Calendar.YEAR, year);
                endCalendar.set(Calendar.MONTH, monthOfYear);
                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                endCalendar.set(Calendar.MILLISECOND, 0); 
                
                if(editingStart) {
                	 startCalendar.set(Calendar.YEAR, year);
                	 startCalendar.set(Calendar.MONTH, monthOfYear);
                	 startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                	 startCalendar.set(Calendar.MILLISECOND, 0);  
                }
            	
            	refreshDateTimeText();
            }
        };
    
    private TimePickerDialog.OnTimeSetListener timeSetListener =
        new TimePickerDialog.OnTimeSetListener() { 
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	// As with dates, picking a start time also moves the end time. For example, with
            	// start 09:00 and end 17:00, picking 10:00 for the start sets both to 10:00, while
            	// picking an end time changes only the end.
            	endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            	endCalendar.set(Calendar.MINUTE, minute); 
            	endCalendar.set(Calendar.MILLISECOND, 0); 

                if(editingStart) {
               	 startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
               	 startCalendar.set(Calendar.MINUTE, minute);
               	 startCalendar.set(Calendar.MILLISECOND, 0); 
               }
            	
            	refreshDateTimeText();
            }
        };

    
	@Override
	public void onResume() {
		super.onResume();
		
		// The cast holds because onCreateDialog returns an AlertDialog.
		final AlertDialog dialog = (AlertDialog) this.getDialog();
		
		ImageButton tagButton = (ImageButton) dialog.findViewById(R.id.createGetTag);
		
		descriptionInput = (EditText) dialog.findViewById(R.id.createDesc);
		
		final Spinner vehicleSpinner = (Spinner) dialog.findViewById(R.id.createVehicle);
		// Final because the vehicle spinner listener below reads and writes it.
		final EditText odomStartInput = (EditText) dialog.findViewById(R.id.createOdomStart); 
	    
		// Handles the keyboard opening and closing. Stops it from clipping the window.
		DialogUtils.styleDialog(getActivity(), dialog);
		// The styling above runs on every resume. Filling the fields and registering the listeners
		// below happen only on the first resume.
		if(fieldsFilled)
			return;
		fieldsFilled = true;
		
		// Open the keyboard when odometer input is selected on creation.
		if(entry == null) {
			// Only new entries get this; as soon as the start odometer field gains focus, the soft
			// keyboard is forced open.
			getDialog().findViewById(R.id.createOdomStart).setOnFocusChangeListener(new OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus) {
			            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			        }
			    }
			});
		}
		
		// Populate vehicle list.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				getActivity(), android.R.layout.simple_spinner_item, 
				getGlobals().getVehicleNameList(false)
		);
		// The list comes from getVehicleNameList(false), and the later lookups find a position by
		// the same vehicle name strings.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		vehicleSpinner.setAdapter(adapter);

		// If an existing entry has been passed, populate the fields with the stored data.
		if(entry != null) {
			try {
				final EditText odomEndInput = (EditText) dialog.findViewById(R.id.endOdomEnd); 
				final EditText distanceInput = (EditText) dialog.findViewById(R.id.distance); 
				
				final EditText descInput = (EditText) dialog.findViewById(R.id.createDesc);
				final CheckBox gpsInput = (CheckBox) dialog.findViewById(R.id.createGPS);
				final RadioButton businessInput = (RadioButton) dialog.findViewById(R.id.tripBusiness);
				final RadioButton personalInput = (RadioButton) dialog.findViewById(R.id.tripPersonal);
				final RadioButton otherInput = (RadioButton) dialog.findViewById(R.id.tripOther);
				
				// Both odometer values are shown with two decimals, even if the entry turns out to
				// be in distance mode.
				odomStartInput.setText(Globals.formatFloat("%.2f", entry.getOdometerStart()));
				odomEndInput.setText(Globals.formatFloat("%.2f", entry.getOdometerEnd()));
				
				final FrameLayout odometerLayout = (FrameLayout) dialog.findViewById(R.id.entry_odometer);
				final FrameLayout distanceLayout = (FrameLayout) dialog.findViewById(R.id.entry_distance);
			    
				// An entry counts as distance-only when it has a nonzero distance and a zero start
				// odometer. For example, distance 12.5 with start 0 opens in distance mode, while
				// the same distance with start 1000 opens in odometer mode. The single & evaluates
				// both sides but gives the same result as &&.
				boolean hasDistanceOnly = (entry.getDistance() != 0 & entry.getOdometerStart() == 0);
				
				if(hasDistanceOnly) {										
					odometerLayout.setVisibility(View.GONE);
					distanceLayout.setVisibility(View.VISIBLE);
					distanceInput.setText(Globals.formatFloat("%.2f", entry.getDistance()));
					useOdometer = false;
				} else {						
					odometerLayout.setVisibility(View.VISIBLE);
					distanceLayout.setVisibility(View.GONE);
					useOdometer = true;
				}
				
				descInput.setText(entry.getDescription());
				gpsInput.setChecked(entry.isGps());
				
				// Business is checked first, then personal; anything else selects the third
				// option, so exactly one radio button ends up checked.
				if(entry.isBusiness()) {
					businessInput.setChecked(true);
					personalInput.setChecked(false);
					otherInput.setChecked(false);
					
				} else if(entry.isPersonal()) {
					businessInput.setChecked(false);
					personalInput.setChecked(true);
					otherInput.setChecked(false);
				} else {
					businessInput.setChecked(false);
					personalInput.setChecked(false);
					otherInput.setChecked(true);
				}
				
				// The start's milliseconds are cleared to match what the pickers produce; the end
				// is taken as stored.
				startCalendar.setTime(entry.getStartDate());
				startCalendar.set(Calendar.MILLISECOND, 0); 
				
				endCalendar.setTime(entry.getEndDate());
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, "EditLogEntryFragment", "Couldn't populate input fields with stored data, " + Globals.stackTraceToString(e));
				Crashlytics.logException(e);
				Toast.makeText(getActivity(), getActivity().getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
			}
						
			// Runs after the calendars have been loaded from the entry so the labels show the
			// stored times.
			refreshDateTimeText();
			
			// Find the ordinal position of this entry's linked Vehicle by it's name.
			String veh = getGlobals().formatVehicleName(entry.getVehicle());
			// ArrayAdapter.getPosition returns -1 when the formatted name is not in the list.
			int pos = adapter.getPosition(veh);
			
			try {
				// An empty vehicle name resets the entry's vehicle to the first one in the list,
				// and any exception from that, for example on an empty list, is ignored. The
				// position used below was found before this reset.
				if(TextUtils.isEmpty(veh)) {
					Log.w("EditLogEntryFragment", "Resetting Vehicle selection. Vehicle not found?");
					entry.setVehicle(getGlobals().getVehicles().get(0));
				}
			} catch(Exception ee) {}
			
			// Select Vehicle from Spinner based on entry's stored Vehicle.
			vehicleSpinner.setSelection(pos);
		} else {
			// GPS is hidden for new entries; the create path below always saves it as false.
			dialog.findViewById(R.id.createGPS).setVisibility(View.GONE);
			
			// Register the change listener after the adapter has been populated.
			vehicleSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
	
				// Fills the start odometer with the selected vehicle's last reading, but only if
				// the field is empty, was never auto-filled, or still holds the value last
				// auto-filled.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Set the odometer picker to the last odometer value.
					Vehicle v = getGlobals().findVehicleByName(String.valueOf(vehicleSpinner.getSelectedItem()));
					
					if(v != null) {
						// Only clear the edit text if it hasn't been changed by user and is not currently editing.
						if(previousOdometerReading == null || odomStartInput.getText().length() == 0 || previousOdometerReading.equals(odomStartInput.getText().toString())) {
							previousOdometerReading = getGlobals().getLastOdometerReading(v.getRegistration());
							odomStartInput.setText(previousOdometerReading);
						}
					}
				}
			});
			
			// The setting is on unless the preference says otherwise.
			Boolean rememberVehicle = getGlobals().getPrefs().getBoolean("rememberVehicle", true);
						
			if(rememberVehicle) {
				// Looks up the saved last vehicle name, which defaults to the empty string, in the
				// adapter and selects it.
				int pos = adapter.getPosition(
						rememberVehicle ? getGlobals().getPrefs().getString("lastVehicleValue", "") : ""
				);
				vehicleSpinner.setSelection(pos);
			} else {
				vehicleSpinner.setSelection(0);
			}
						
			// Fills the start odometer at once from the vehicle now selected. This path does not
			// record previousOdometerReading, so the spinner listener's null case still allows a
			// later overwrite.
			Vehicle v = getGlobals().findVehicleByName( String.valueOf(vehicleSpinner.getSelectedItem()) );
			
			if(v != null) {
				odomStartInput.setText(getGlobals().getLastOdometerReading(v.getRegistration()));		
			}
		}
				
		// Opens the tag picker with the description input and the user's tags.
		tagButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				TagSelectFragment.newInstance(descriptionInput, getGlobals().getUserTags()).show(getFragmentManager(), "tag_select");
			}
		});
		
		// Override the positiveButton listener so we can handle validation before the dialog auto-closes.
		Button createButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		// Handler set directly on the button, so a failed check leaves the dialog open instead of
		// letting AlertDialog close it.
		if(createButton != null) {
			createButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Used to focus the view with an error.
					View focusView = null;
							
					// The views are looked up again on every click rather than taken from the
					// fields.
					EditText odomStartInput = (EditText) dialog.findViewById(R.id.createOdomStart);
					EditText odomEndInput = (EditText) dialog.findViewById(R.id.endOdomEnd);
					EditText distanceInput = (EditText) dialog.findViewById(R.id.distance);
					EditText descInput = (EditText) dialog.findViewById(R.id.createDesc);
					Spinner vehicleInput = (Spinner) dialog.findViewById(R.id.createVehicle);
					CheckBox gpsInput = (CheckBox) dialog.findViewById(R.id.createGPS);
					
					TextView descriptionLabel = (TextView) dialog.findViewById(R.id.createDescLabel);
					TextView odomStartLabel = (TextView) dialog.findViewById(R.id.createOdomStartLabel);
					TextView odomEndLabel = (TextView) dialog.findViewById(R.id.endOdomEndLabel);
					TextView distanceLabel = (TextView) dialog.findViewById(R.id.distanceLabel);
					TextView vehicleLabel = (TextView) dialog.findViewById(R.id.createVehicleLabel);
					
					// When neither business nor personal is checked, both flags are false, which
					// the stored entry treats as the third type.
					int checkedId = tripTypeGroup.getCheckedRadioButtonId();
					boolean isBusiness = (checkedId == R.id.tripBusiness);
					boolean isPersonal = (checkedId == R.id.tripPersonal);

					// Used to indicate an error to the user
					boolean hasError = false;
					
					// Zero defaults mean that a distance-only trip with no start odometer is saved
					// with start and end both 0.
					float f_odomStart = 0;
					float f_odomEnd = 0;
					float f_distance = 0;

					// Clears date errors left by an earlier attempt before checking again.
					dateStartText.setError(null);
					dateEndText.setError(null);
					
					// Label colours are bound before any check, so setErrorColor below marks only
					// the fields failing this attempt.
					getGlobals().bindEditTextColor(descInput, descriptionLabel);
					getGlobals().bindEditTextColor(odomStartInput, odomStartLabel);
					getGlobals().bindEditTextColor(odomEndInput, odomEndLabel);
					getGlobals().bindSpinnerColor(vehicleInput, vehicleLabel);
					
					// Description error checking
					if (TextUtils.isEmpty(descInput.getText().toString())) {
						descInput.setError(getString(R.string.error_field_required), null);
						focusView = descInput;
						hasError = true;
						
						getGlobals().setErrorColor(descriptionLabel);
					}
					
					// Only the inputs for the current mode are checked; the hidden ones are
					// ignored.
					if(useOdometer) {					
						// Odometer error checking
						if (TextUtils.isEmpty(odomEndInput.getText().toString())) {
							odomEndInput.setError(getString(R.string.error_field_required), null);
							focusView = odomEndInput;
							hasError = true;
							
							getGlobals().setErrorColor(odomEndLabel);
						}
						
						// The parse runs even when the field is empty, so an empty field fails
						// here too; the later invalid-number setError replaces the required
						// message on the same field.
						try {
							f_odomEnd = Globals.parseLocaleFloat(odomEndInput.getText().toString());
							
							// The cap throws into the catch so it reuses the invalid-number
							// message. For example, 50000001 is rejected and 50000000 is accepted.
							if(f_odomEnd > 50000000)
								throw new Exception();
						} catch (Exception e) {
							odomEndInput.setError(getString(R.string.error_field_invalid_float), null);
							focusView = odomEndInput;
							hasError = true;
							
							getGlobals().setErrorColor(odomEndLabel);
						}
						
						// ODOMETER (START)
						if (TextUtils.isEmpty(odomStartInput.getText().toString())) {
							odomStartInput.setError(getString(R.string.error_field_required), null);
							focusView = odomStartInput;
							hasError = true;
							
							getGlobals().setErrorColor(odomStartLabel);
						}
						
						// The start is checked after the end, so when both fail, the start field
						// gets the focus.
						try {
							f_odomStart = Globals.parseLocaleFloat(odomStartInput.getText().toString());
							
							if(f_odomStart > 50000000)
								throw new Exception();
						} catch (Exception e) {
							odomStartInput.setError(getString(R.string.error_field_invalid_float), null);
							focusView = odomStartInput;
							hasError = true;
							
							getGlobals().setErrorColor(odomStartLabel);
						}
					} else {
						// DISTANCE
						if (TextUtils.isEmpty(distanceInput.getText().toString())) {
							distanceInput.setError(getString(R.string.error_field_required), null);
							focusView = distanceInput;
							hasError = true;
							
							getGlobals().setErrorColor(distanceLabel);
						}
						
						try {
							f_distance = Globals.parseLocaleFloat(distanceInput.getText().toString());
							
							if(f_distance > 50000000)
								throw new Exception();
						} catch (Exception e) {
							// Distance uses its own invalid-number message; the odometer fields
							// use the float message.
							distanceInput.setError(getString(R.string.error_field_invalid_number), null);
							focusView = distanceInput;
							hasError = true;
							
							getGlobals().setErrorColor(distanceLabel);
						}			
						
						// ODOMETER (START)
						if (!TextUtils.isEmpty(odomStartInput.getText().toString())) {
						
							try {
								f_odomStart = Globals.parseLocaleFloat(odomStartInput.getText().toString());
								
								if(f_odomStart > 50000000)
									throw new Exception();
								
								// The end is derived from the start and distance. For example,
								// start 1000 and distance 12.5 give end 1012.5.
								f_odomEnd = f_odomStart + f_distance;
							} catch (Exception e) {
								odomStartInput.setError(getString(R.string.error_field_invalid_float), null);
								focusView = odomStartInput;
								hasError = true;
								
								getGlobals().setErrorColor(odomStartLabel);
							}
						}
					}
					
					// Vehicle error checking
					if (vehicleInput.getSelectedItem() == null || TextUtils.isEmpty(String.valueOf(vehicleInput.getSelectedItem()))) {
						focusView = vehicleInput;
						hasError = true;
						
						getGlobals().setErrorColor(vehicleLabel);
					}
					
					// date/time Validation
					if(startCalendar.getTime().getTime() > endCalendar.getTime().getTime()) {
						dateStartText.setError(getString(R.string.error_field_date_invalid));
						Toast.makeText(getActivity(), getActivity().getString(R.string.error_field_date_invalid), Toast.LENGTH_SHORT).show();
						focusView = dateStartText;
						hasError = true;
					}
										
					// A name with no matching vehicle is also an error, even if the spinner shows
					// a value.
					Vehicle vehicleEntity = getGlobals().findVehicleByName( String.valueOf(vehicleInput.getSelectedItem()) );
					
					if(vehicleEntity == null) {
						getGlobals().setErrorColor(vehicleLabel);
						focusView = vehicleInput;
						hasError = true;
					}

					if(hasError) {
						// Every branch that sets hasError also sets focusView, so it is non-null
						// here.
						focusView.requestFocus();
					} else {
						// Checked only once everything else passes. In odometer mode, start 1000
						// and end 990 fail here. In distance mode the end is start plus distance,
						// so only a negative distance fails, and a blank start leaves both at 0,
						// which passes.
						if(f_odomEnd < f_odomStart) {
							odomEndInput.setError(getString(R.string.error_field_odom_invalid), null);
							getGlobals().setErrorColor(odomEndLabel);
							
							odomEndInput.requestFocus();
							return;
						}
						
						try {							
							// Editing updates the shared trip in place; otherwise a new Trip is
							// built.
							if(entry != null) {
								entry.populate(
										startCalendar.getTime(),
										endCalendar.getTime(),
										descInput.getText().toString().trim(),
										vehicleEntity,
										f_odomStart,
										f_odomEnd,
										f_distance,
										isBusiness,
										isPersonal,
										gpsInput.isChecked()
								);
								
								// Stores the changes under the default trip's log id, including
								// the GPS box as the user left it.
								entry.update(getActivity(), getGlobals().getDefaultTrip().getLogId());
							} else {
								Trip newEntry = new Trip();
								
								newEntry.populate(
									startCalendar.getTime(),
									endCalendar.getTime(),
									descInput.getText().toString().trim(),
									vehicleEntity,
									f_odomStart,
									f_odomEnd,
									f_distance,
									isBusiness,
									isPersonal,
									false
								);
								
								// The new entry is added to the default trip's list and the trip
								// count goes up before it is saved under the same log id.
								getGlobals().getDefaultTrip().addLogEntry(newEntry);
								getGlobals().incrementTripCount();
								
								newEntry.save(getActivity(), getGlobals().getDefaultTrip().getLogId());
							}
						} catch (Exception e) {
							Crashlytics.log(Log.ERROR, "EditLogEntryFragment", "Error storing log entry in DB, " + Globals.stackTraceToString(e));
							Crashlytics.logException(e);
							
							ErrorDialog.newInstance(getString(R.string.error_save_entry_title), getString(R.string.error_save_entry_desc))
								.show(getActivity().getSupportFragmentManager(), "show_error");
							
							return;
						}	
						
						// The list already holds the trip; reading the trips now could race the
						// save, so the saved trip reloads the trips and report data itself once
						// it is stored.
						
						try {
							// Reload the history list from the DB when a log entry is edited / created.
							if(HistoryFragment.instance != null)
								HistoryFragment.instance.reloadOnUiThread();
						
							// Each refresh runs only when that fragment's static instance is set;
							// any exception from either refresh is ignored so the dialog still
							// closes.
							if(ReportsFragment.instance != null)
								ReportsFragment.instance.updateSummary();
						} catch(Exception ee) {}
						
						// Reached only after a successful save or update.
						dismiss();
					}
				}
			});
		}
	}
    
	/**
	 * Returns the global application state
	 */
	private Globals getGlobals() {
		// Relies on the Application object being the Globals subclass; the cast throws otherwise.
		return (Globals) getActivity().getApplication();
	}
	
	/**
	 * Shows the meta data for start/end date, time fields.
	 */
	private void refreshDateTimeText() {
		java.text.DateFormat df;
		SimpleDateFormat tf;
		
		try {
    		// The date uses the system's date format for the current locale; the time uses the
    		// app's own format from Globals.
    		df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
        	tf = Globals.getTimeFormat(getActivity());

            dateStartText.setText(df.format(startCalendar.getTime()));
            dateEndText.setText(df.format(endCalendar.getTime()));
            timeStartText.setText(tf.format(startCalendar.getTime()));
            timeEndText.setText(tf.format(endCalendar.getTime()));
    	} catch (Exception e) {
    		// If formatting fails for any reason, all four labels are blanked rather than left
    		// partly updated.
    		dateStartText.setText("");
            dateEndText.setText("");
            timeStartText.setText("");
            timeEndText.setText("");
    	}
	}
}
