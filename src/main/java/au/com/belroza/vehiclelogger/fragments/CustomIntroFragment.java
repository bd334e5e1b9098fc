/*
 * Shows one onboarding page with a title, a description and a background colour, and lets the user
 * add a first vehicle from a registration and an optional odometer reading. newInstance packs the
 * page settings into the arguments Bundle, onCreate copies them into fields, and onCreateView
 * applies them to the inflated layout and wires the add button. A valid click stores the odometer
 * reading in the app preferences, registers the vehicle through Globals and locks the form. It
 * then refreshes whichever other vehicle screens currently expose a static instance.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.crashlytics.android.Crashlytics;

public class CustomIntroFragment extends Fragment {
	private int drawableRes;
	private String title;
	private String desc;
	private int bgColor;
	private int titleColor;
	private int descColor;

	public static CustomIntroFragment newInstance(String title, String desc, int drawableRes, int bgColor){
		CustomIntroFragment frag = new CustomIntroFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("desc", desc);
		args.putInt("drawable", drawableRes);
		args.putInt("bg_color", bgColor);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty or missing Bundle leaves every field at its default: null text and 0 for the
		// drawable and colours.
		if(getArguments() != null && getArguments().size() != 0){
			drawableRes = getArguments().getInt("drawable");
			title = getArguments().getString("title");
			desc = getArguments().getString("desc");
			bgColor = getArguments().getInt("bg_color");
			// newInstance sets neither "title_color" nor "desc_color", so both colours stay 0 for
			// fragments it builds, and onCreateView then keeps the layout's own text colours.
			titleColor = getArguments().containsKey("title_color") ? getArguments().getInt("title_color") : 0;
			descColor = getArguments().containsKey("desc_color")  ? getArguments().getInt("desc_color") : 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_custom_intro_vehicle, container, false);

		// Find views
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView descView = (TextView) view.findViewById(R.id.description);
		final EditText registrationInput = (EditText) view.findViewById(R.id.addRegistration);
		final EditText odomterReadingInput = (EditText)view.findViewById(R.id.addOdometerReading);
		final Button addVehicle = (Button)view.findViewById(R.id.addVehicle);

		final TextView registrationLbl = (TextView)view.findViewById(R.id.addRegistrationLabel);
		final TextView odometerLbl = (TextView)view.findViewById(R.id.addOdometerReadingLabel);

		//check if the vehicle has been added already
		if (!(registrationInput.getText().length() <= 0) && !(odomterReadingInput.getText().length() <= 0)) {
			// We have a vehicle, so disable the input controls
			registrationInput.setEnabled(false);
			odomterReadingInput.setEnabled(false);
			addVehicle.setEnabled(false);

			// Colour the items to show they are disabled
			getGlobals().bindEditTextColor(registrationInput, registrationLbl);
			getGlobals().bindEditTextColor(odomterReadingInput, odometerLbl);

			// Update the button text
			addVehicle.setText(getString(R.string.done));
			addVehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.done, 0, 0, 0);

			// This runs after bindEditTextColor, so the hint colour set here is the one the labels
			// end up with.
			registrationLbl.setTextColor(getResources().getColor(R.color.hint_opaque_light_text));
			odometerLbl.setTextColor(getResources().getColor(R.color.hint_opaque_light_text));
		}

		LinearLayout mainLL = (LinearLayout) view.findViewById(R.id.main);

		titleView.setText(title);
		// A colour of 0 means none was supplied, so the layout's colour is kept.
		if (titleColor != 0) {
			titleView.setTextColor(titleColor);
		}
		descView.setText(desc);
		if (descColor != 0) {
			descView.setTextColor(descColor);
		}

		addVehicle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// Clear the field error icons
					registrationInput.setError(null);
					odomterReadingInput.setError(null);

					View focusView = null;
					Boolean error = false;
					// Get the standard values being entered
					String vehicleRego = registrationInput.getText().toString();

					// Check that the registration was entered
					if (TextUtils.isEmpty(vehicleRego)) {
						// If the registration is blank, the vehicle is not added, but the odometer
						// is still checked so both errors can show together.
						registrationInput.setError(getString(R.string.error_field_required), null);
						focusView = registrationInput;
						error = true;
						getGlobals().setErrorColor(registrationLbl);
					}

					// A blank odometer field leaves this at 0. That is valid input, and it skips
					// the preference write below.
					float odometerReading = 0;
					// If the odometer entry is not blank, then we must be able to parse it
					if (!TextUtils.isEmpty(odomterReadingInput.getText())) {
						try {
							// Any exception from parsing, such as for "abc", marks the field
							// invalid instead of failing the whole click.
							odometerReading = Globals.parseLocaleFloat(odomterReadingInput.getText().toString());
						} catch (Exception e) {
							odomterReadingInput.setError(getString(R.string.error_field_invalid_float), null);
							focusView = odomterReadingInput;
							error = true;
							getGlobals().setErrorColor(odometerLbl);
						}
					}

					// Set focus to the invalid field
					if (error) {
						// Each path that sets error also sets focusView, so it is never null here.
						// If both fields are invalid, the odometer field gets focus because it was
						// assigned last.
						focusView.requestFocus();
					} else {
						// Update the odometer reading
						if (odometerReading != 0) {
							try {
								SharedPreferences.Editor editor = getGlobals().getPrefs().edit();
								// The key joins a fixed prefix with the trimmed registration, so "
								// ABC123 " is stored under "lastOdometerValueABC123". A failed
								// write is only logged, and the vehicle is still added.
								editor.putFloat("lastOdometerValue" + registrationInput.getText().toString().trim(), odometerReading);
								editor.commit();
							} catch (Exception e) {
								Crashlytics.logException(e);
							}
						}

						// Only the trimmed registration comes from the form. The other constructor
						// values are fixed.
						Vehicle vehicle = new Vehicle("", "", "", registrationInput.getText().toString().trim(), false);

						getGlobals().addVehicle(vehicle);
						Toast.makeText(getActivity(), getString(R.string.add_vehicle_success), Toast.LENGTH_SHORT).show();
						AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.GettingStartedActivityAddVehicle);
						// These lines lock the form exactly as the already-added branch does,
						// which stops a second click from adding the same vehicle again.
						registrationInput.setEnabled(false);
						odomterReadingInput.setEnabled(false);
						addVehicle.setEnabled(false);

						getGlobals().bindEditTextColor(registrationInput, registrationLbl);
						getGlobals().bindEditTextColor(odomterReadingInput, odometerLbl);

						addVehicle.setText(getString(R.string.done));
						addVehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.done, 0, 0, 0);

						registrationLbl.setTextColor(getResources().getColor(R.color.hint_opaque_light_text));
						odometerLbl.setTextColor(getResources().getColor(R.color.hint_opaque_light_text));

						try {
							// Errors from here on only log a warning, because the vehicle has
							// already been added and the user has been told so.
							getGlobals().getDefaultTrip().reload(getActivity().getApplicationContext());

							// Rebuild the vehicle names
							getGlobals().rebuildVehicleNames();

							// The name is formatted after rebuildVehicleNames, so the trip wizard
							// selects it under the same name its refreshed list uses.
							String vehicleName = getGlobals().formatVehicleName(vehicle);

							// Refresh the vehicle list if it is displayed
							if (VehicleAdapters.instance != null)
								VehicleAdapters.instance.refresh();

							// Update the trip wizard if is displayed
							if (TripWizardFragment.instance != null) {
								// Each static instance is null-checked, so screens that are not
								// displayed are skipped.
								TripWizardFragment.instance.refreshVehicles();
								TripWizardFragment.instance.selectVehicle(vehicleName);
							}

							// Update the maintenance entry vehicle list if is displayed
							if (MaintenanceEntryFragment.instance != null) {
								MaintenanceEntryFragment.instance.refreshVehicleList();
							}

							// Update the fuel entry vehicle list if is displayed
							if (FuelEntryFragment.instance != null) {
								FuelEntryFragment.instance.loadVehicles();
							}
						} catch (Exception e) {
							Crashlytics.log(Log.WARN, "CustomIntroVehicleFragment", "Failed to refresh vehicle lists, " + Globals.stackTraceToString(e));
						}
					}
				} catch (Exception ex) {
					// This catches failures outside the refresh block, including the addVehicle
					// call itself. It logs the error and shows an error toast instead of crashing.
					Crashlytics.log(Log.ERROR, "CustomIntroVehicleFragment", "Failed to create Vehicle entry, " + Globals.stackTraceToString(ex));
					Crashlytics.logException(ex);
					Toast.makeText(getActivity(), getString(R.string.error_adding_vehicle), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// This applies the background passed to newInstance. It is 0 when no arguments were
		// supplied.
		mainLL.setBackgroundColor(bgColor);
		return view;
	}

	/**
	 * This needs the fragment to be attached, because getActivity() is dereferenced. It also
	 * assumes the Application object is a Globals.
	 */
	private Globals getGlobals() {
		return (Globals)getActivity().getApplication();
	}
}
