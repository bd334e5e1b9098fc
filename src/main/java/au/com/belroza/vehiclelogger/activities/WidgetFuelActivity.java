/*
 * Dialog-style screen, started with a vehicle id extra, for quickly logging a fuel expense.
 * onCreate binds the views, initialises the feature controller, starts billing when expenses are
 * locked, and installs the log button handler. onResume resolves the vehicle, prefills the
 * odometer and sets the labels. Tapping log either offers to unlock the expenses feature through
 * FeatureManagerActivity or validates the fields, stores a fuel Expense in the database and the
 * default trip, refreshes any open fragments through their static instances and finishes.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.ExpenseListHolder;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

public class WidgetFuelActivity extends Activity {

	private EditText odometerField;
	private EditText amountField;
	private EditText costField;
	private EditText descriptionField;
	private CheckBox businessCheckBox;
	private TextView costLabel;
	private TextView odometerLabel;
	private TextView amountLabel;
	private TextView headerText;

	/**
	 * Resolved from the intent in onResume and used both for the odometer prefill and for the
	 * saved expense.
	 */
	private Vehicle vehicle;
	/**
	 * Self reference used as the context inside the anonymous listeners.
	 */
	private WidgetFuelActivity activity;

	@Override
	protected void onResume() {
		super.onResume();

		Globals globals = (Globals) getApplication();
		this.activity = this;

		// Defaults to -1 when the extra is missing; if no vehicle matches the id, the activity
		// finishes.
		int vehicleId = getIntent().getIntExtra("au.com.belroza.vehiclelogger.intent.vehicleId", -1);
		Log.d("WidgetFuelActivity", "onCreate - vehicleId: " + vehicleId);

		this.vehicle = globals.findVehicleById(vehicleId);

		if (this.vehicle == null) {
			finish();
		}

		// Runs on every resume, so the odometer prefill reflects the latest trip or reading.
		refreshFuelHeader();
		// The cost label is a format string filled with the currency symbol from Globals.
		String costLabelTxt = String.format(getString(R.string.fuel_log_cost), globals.getCurrencySymbol());
		this.costLabel.setText(costLabelTxt);

		// Any exception while building the header, such as having no vehicle, is ignored and the
		// header is left unchanged.
		try {
			this.headerText.setText(String.format(getString(R.string.widget_small_fuel_dialog_text), this.vehicle.getRegistration()));
		} catch (Exception ignore) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_widget_fuel);

		final Globals globals = (Globals) getApplication();
		this.activity = this;

		// The controller is initialised before the feature check; billing is set up only while
		// expenses are still locked.
		globals.initFeatureController(); // init billing

		if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.expenses)) {
			globals.getFeatureController().setupBilling(this);
		}

		this.odometerField = (EditText) findViewById(R.id.fuelOdomReading);
		this.amountField = (EditText) findViewById(R.id.fuelAmount);
		this.costField = (EditText) findViewById(R.id.fuelCost);
		this.descriptionField = (EditText) findViewById(R.id.fuelDesc);
		this.businessCheckBox = (CheckBox) findViewById(R.id.fuelBusiness);
		this.costLabel = (TextView) findViewById(R.id.fuelCostLabel);
		this.odometerLabel = (TextView) findViewById(R.id.fuelOdomReadingLabel);
		this.amountLabel = (TextView) findViewById(R.id.fuelAmountLabel);
		this.headerText = (TextView) findViewById(R.id.fuelHeader);
		Button logButton = (Button) findViewById(R.id.logFuelEntry);

		logButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				/*
				 * Check whether the expenses feature is unlocked
				 */
				if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.expenses)) {
					// Locked
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(WidgetFuelActivity.this.activity, R.style.Theme_UserDialog));
					// In the locked path nothing is saved; the user can only unlock or dismiss.
					builder.setMessage(getString(R.string.expenses_unlock_desc))
							.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Unlocking logs the entry point, re-initialises the
									// controller and its billing with this activity, and sets the
									// shared selected feature to expenses before opening
									// FeatureManagerActivity.
									AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.PaymentsEntry, AnalyticsProvider.AnalyticLabel.FuelEntry);

									globals.initFeatureController();

									globals.getFeatureController().setupBilling(WidgetFuelActivity.this.activity);
									FeatureController.selectedFeature = FeatureController.FeatureList.expenses;
									Intent intent = new Intent(WidgetFuelActivity.this.activity, FeatureManagerActivity.class);
									startActivity(intent);
								}
							})
							.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Cancelled
								}
							});

					AlertDialog dialog = builder.create();
					dialog.setCustomTitle(DialogUtils.createTitleView(WidgetFuelActivity.this.activity, R.string.expenses_unlock_title, R.drawable.expenses));
					dialog.show();
				} else {
					// Unlocked
					boolean cancel = false;
					// Holds the last field that failed. Checks run in the order odometer, amount,
					// cost, so when several fail the focus lands on the cost field.
					View focusView = null;

					// Reset label colors
					globals.bindEditTextColor(WidgetFuelActivity.this.odometerField, WidgetFuelActivity.this.odometerLabel);
					globals.bindEditTextColor(WidgetFuelActivity.this.amountField, WidgetFuelActivity.this.amountLabel);
					globals.bindEditTextColor(WidgetFuelActivity.this.costField, WidgetFuelActivity.this.costLabel);

					// An empty odometer or amount stays 0 and is accepted; only cost is required.
					float odometer = 0;
					float amount = 0;
					float cost = 0;

					// TODO: refactor validations

					// Store values at the time of the fuel entry attempt.
					try {
						// Text that parseLocaleFloat rejects marks the field and its label as
						// errors and cancels the save.
						odometer = (!TextUtils.isEmpty(WidgetFuelActivity.this.odometerField.getText().toString()) ? Globals
								.parseLocaleFloat(WidgetFuelActivity.this.odometerField.getText().toString()) : 0);
					} catch (Exception e) {
						WidgetFuelActivity.this.odometerField.setError(getString(R.string.error_field_invalid_float), null);
						globals.setErrorColor(WidgetFuelActivity.this.odometerLabel);
						focusView = WidgetFuelActivity.this.odometerField;
						cancel = true;
					}

					try {
						amount = (!TextUtils.isEmpty(WidgetFuelActivity.this.amountField.getText().toString()) ? Globals
								.parseLocaleFloat(WidgetFuelActivity.this.amountField.getText().toString()) : 0);
					} catch (Exception e) {
						WidgetFuelActivity.this.amountField.setError(getString(R.string.error_field_invalid_number), null);
						globals.setErrorColor(WidgetFuelActivity.this.amountLabel);
						focusView = WidgetFuelActivity.this.amountField;
						cancel = true;
					}

					// An empty cost gets the required error; the parse below then yields 0 without
					// throwing, so only that one error shows. For example, odometer "abc" with an
					// empty cost marks both fields and focuses cost.
					if (TextUtils.isEmpty(WidgetFuelActivity.this.costField.getText().toString())) {
						WidgetFuelActivity.this.costField.setError(getString(R.string.error_field_required), null);
						globals.setErrorColor(WidgetFuelActivity.this.costLabel);
						focusView = WidgetFuelActivity.this.costField;
						cancel = true;
					}

					try {
						cost = (!TextUtils.isEmpty(WidgetFuelActivity.this.costField.getText().toString()) ? Globals
								.parseLocaleFloat(WidgetFuelActivity.this.costField.getText().toString()) : 0);
					} catch (Exception e) {
						// Reached when cost text is present but not a number.
						WidgetFuelActivity.this.costField.setError(getString(R.string.error_field_invalid_number), null);
						globals.setErrorColor(WidgetFuelActivity.this.costLabel);
						focusView = WidgetFuelActivity.this.costField;
						cancel = true;
					}

					// On any error the save is skipped and the activity stays open.
					if (cancel) {
						focusView.requestFocus();
					} else {
						// expense entry passes initial validation.
						Expense expense = new Expense();
						// The expense is stamped with the current time and carries the business
						// checkbox state and the description text.
						expense.setFuel(WidgetFuelActivity.this.vehicle, odometer, amount, cost, WidgetFuelActivity.this.businessCheckBox.isChecked(),
								WidgetFuelActivity.this.descriptionField.getText().toString(), new Date());
						Log.d("LogEntry", "Stored Expense in database");
						// Stored with the application context before the expense is added to the
						// in-memory default trip.
						expense.insert(getApplicationContext());

						// set in-memory trip object
						globals.getDefaultTrip().addExpense(expense);

						Toast.makeText(WidgetFuelActivity.this.activity, getString(R.string.fuel_log_success), Toast.LENGTH_SHORT).show();

						// The analytics label text is "Expense_" followed by the Fuel label.
						AnalyticsProvider.logEventWithLabelText(AnalyticsProvider.AnalyticCategory.Trip, AnalyticsProvider.AnalyticAction.End,
								"Expense_" + AnalyticsProvider.AnalyticLabel.Fuel);

						// The first refresh that fails, for example when a fragment is not open,
						// skips the refreshes after it; the exception is ignored.
						try {
							HistoryFragment.instance.reloadOnUiThread();
							ExpenseListHolder.instance.reloadOnUiThread();
							ReportsFragment.instance.updateSummary();
						} catch (Exception ignore) {
						}

						finish();
					}
				}
			}
		});
	}

	/**
	 * Prefills the odometer. When a trip is in progress with GPS active for a vehicle with the
	 * same registration, it uses the trip distance to one decimal, so 12.34 shows as 12.3;
	 * otherwise it uses the vehicle's last odometer reading from Globals. Any exception is logged
	 * to Crashlytics.
	 */
	public void refreshFuelHeader() {
		try {
			Globals globals = (Globals) getApplication();

			String reading = "";

			// trip is in progress, set fuel log odometer
			if (TripWizardFragment.tripStep != 0 && TripWizardFragment.instance.isGpsActive() && TripWizardFragment.instance.getTrip() != null
					&& TripWizardFragment.instance.getTrip().getVehicle() != null
					&& TripWizardFragment.instance.getTrip().getVehicle().getRegistration().equals(this.vehicle.getRegistration())) {
				reading = Globals.formatFloat("%.1f", TripWizardFragment.instance.getTripDistance());
			} else if (this.vehicle != null && globals != null) {
				reading = globals.getLastOdometerReading(this.vehicle.getRegistration());
			}

			// Left empty when neither source applies.
			this.odometerField.setText(reading);
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
	}

}
