/*
 * Lists the vehicles held by Globals through a VehicleListAdapter. Tapping a row stores the
 * vehicle in the static selectedVehicle, which edit and delete read. Adding and editing open
 * AddVehicleDialog, and deleting asks for confirmation first. After a delete, and when the screen
 * is left by back or up, resetData reloads the default trip, rebuilds vehicle names and refreshes
 * each vehicle-dependent screen reachable through static instance fields. Pausing and stopping
 * also refresh the shared vehicle adapters, the report summary and the history list.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.adapters.VehicleListAdapter;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.fragments.AddVehicleDialog;
import au.com.belroza.vehiclelogger.fragments.DayEntryFragment;
import au.com.belroza.vehiclelogger.fragments.VehicleAdapters;
import au.com.belroza.vehiclelogger.fragments.ExpenseListHolder;
import au.com.belroza.vehiclelogger.fragments.FuelEntryFragment;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.MaintenanceEntryFragment;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ManageVehiclesActivity extends FragmentActivity {
	
	/**
	 * The list and its adapter belong to this screen; the static selectedVehicle is shared by every
	 * instance, and null means nothing is picked.
	 */
	private VehicleListAdapter vehicleAdapter;
	/**
	 * Looked up in onCreate; the click listener reads items from it.
	 */
	private ListView vehicleList;
	private static Vehicle selectedVehicle;
	
	
	@Override
	public void onStart() {

		overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_fade_out);

		super.onStart();
		AnalyticsProvider.logActivityStart(this);
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			AnalyticsProvider.logActivityStop(this);
			// History is reloaded on every stop. Any exception from these calls is logged as a
			// warning rather than thrown.
			HistoryFragment.instance.reloadOnUiThread();
		} catch (Exception e) {
			Crashlytics.log(android.util.Log.WARN, "ManageVehiclesActivity", Globals.stackTraceToString(e));
		}
	}
	
	@Override
	protected void onPause() {
		try {
			super.onPause();
			// Refreshes the shared vehicle adapters and the report summary when this screen
			// pauses, so other screens show changes made here; failures are logged as warnings.
			VehicleAdapters.instance.refresh();
			ReportsFragment.instance.updateSummary();
		}
		catch (Exception e) {
			Crashlytics.log(android.util.Log.WARN, "ManageVehiclesActivity", Globals.stackTraceToString(e));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manage_actions, menu);
		return true;
	}

	
	/**
	 * Below API 14 the built-in help string is shown in a dialog; otherwise an analytics event
	 * with value 5 is logged and the vehicles help section is opened.
	 */
	public void showHelp() {
    	
    	if (Build.VERSION.SDK_INT < 14) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(ManageVehiclesActivity.this);
			builder.setMessage(getString(R.string.help_vehicles)).setPositiveButton(R.string.ok, null);

			AlertDialog dialog = builder.create();
			dialog.show();
			DialogUtils.styleDialog(this, dialog);
			
    	} else {
    		
    		AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion,
    				AnalyticsProvider.AnalyticLabel.OpenFAQ, 5);
			ZendeskUtils.showHelpSection(this, ZendeskUtils.Section.Vehicles);
    	}
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// finish does not end this method, so resetData still runs and dependent screens rebuild
		// their vehicle lists before returning to them.
		resetData();
		overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon (action bar)
			finish();
			// The same steps as the back handler: finish, refresh dependent screens, then the
			// slide-down animation.
			resetData();
			overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
			return true;
			
		case R.id.action_show_help:
			// show help
			showHelp();
			return true;
			
		case R.id.inline_new:
			// new vehicle (button)
			addVehicle();
			return true;

		case R.id.inline_edit:
			// edit vehicle (button)
			editSelectedVehicle();
			return true;

		case R.id.inline_delete:
			// confirm vehicle delete (button)
			deleteSelectedVehicle();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The layout is set before the view lookups below.
		setContentView(R.layout.activity_manage_vehicles);
		
		try {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			final AdView ad = (AdView)findViewById(R.id.ad);
			if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {
				ad.setAdListener(new AdLoadListener());
				AdRequest adRequest = new AdRequest.Builder()
		    		.addTestDevice("YOUR_TEST_DEVICE_ID")
		    		.build();
				ad.loadAd(adRequest);
			}
			else {
				ad.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			// do nothing
		}
		
		try {
			vehicleList = (ListView) findViewById(R.id.vehicleList);
			// refreshVehicles needs the adapter set here first and pushes the current vehicle
			// list into it again.
			vehicleAdapter = new VehicleListAdapter(this, getGlobals().getVehicles());
			vehicleList.setAdapter(vehicleAdapter);

			vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View child,
						int position, long recordId) {
					
					// The adapter item is cast to Vehicle; the id and registration are logged only
					// when a vehicle was found.
					selectedVehicle = (Vehicle)vehicleList.getItemAtPosition(position);
					if(selectedVehicle != null) {
						Log.d("ManageVehiclesActivity", "onItemClick, id: " + selectedVehicle.getVehicleId() + ", reg: " + selectedVehicle.getRegistration());
					}
				}
			});
			
			// Fills the adapter right away; any failure in this block shows an error toast and is
			// reported.
			refreshVehicles();
		}
		catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_load_vehicles), Toast.LENGTH_SHORT).show();
			Crashlytics.log(Log.ERROR, "ManageVehiclesActivity", Globals.stackTraceToString(e));
			Crashlytics.logException(e);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onResume() {
		refreshVehicles();
		// The selection is cleared on resume, for example after returning from the add or edit
		// dialog.
		selectedVehicle = null;
		super.onResume();
	}
	
	/**
	 * Replaces the adapter's items with the current Globals list and notifies the list view. It is
	 * called from onCreate, onResume and resetData, so vehicle changes show here on each of those
	 * paths.
	 */
	public void refreshVehicles() {
		
		vehicleAdapter.setItems(getGlobals().getVehicles());
		vehicleAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Nothing is removed until the positive button of the confirmation dialog is pressed.
	 */
	public void deleteSelectedVehicle() {
		
		if (selectedVehicle == null)
			Toast.makeText(ManageVehiclesActivity.this, getString(R.string.error_select_item_delete), Toast.LENGTH_SHORT).show();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ManageVehiclesActivity.this);
			builder.setMessage(getString(R.string.confirm_delete_vehicle_desc))
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   try {	
			        		   // The vehicle is removed before resetData so the refreshed screens
			        		   // no longer list it; any exception only clears the selection.
			        		   getGlobals().removeVehicle(selectedVehicle);
			        		   
			        		   // refresh vehicle names and dependent views
			        		   resetData();
			        		   selectedVehicle = null;
			        	   } catch (Exception e) {
			        		   selectedVehicle = null;
			        	   }
			           }
			       })
			    .setNegativeButton(R.string.cancel, null);

			final AlertDialog dialog = builder.create();
			dialog.setCustomTitle(DialogUtils.createTitleView(this, R.string.confirm_delete_vehicle_title, R.drawable.alerts_and_states_warning_light));
			dialog.show();
			DialogUtils.styleDialog(this, dialog);
		}
	}
	
	/**
	 * The default trip and vehicle names are rebuilt first so the refresh calls below read updated
	 * data. Each static instance is checked for null, since that screen may not exist yet. The
	 * method ends by refreshing this screen's own list.
	 */
	private void resetData() {
		
		getGlobals().getDefaultTrip().reload(getApplicationContext());
		getGlobals().rebuildVehicleNames();
		
		if (VehicleAdapters.instance != null) {
			VehicleAdapters.instance.refresh();
		}
		
		if (TripWizardFragment.instance != null) {
			TripWizardFragment.instance.refreshVehicles();
		}
		
		if (DayEntryFragment.current != null) {
			DayEntryFragment.current.refreshVehicleList();
		}
		
		if (MaintenanceEntryFragment.instance != null) {
			MaintenanceEntryFragment.instance.refreshVehicleList();
		}
		
		if (FuelEntryFragment.instance != null) {
			FuelEntryFragment.instance.loadVehicles();
		}
		
		if (ExpenseListHolder.instance != null) {
			ExpenseListHolder.instance.reloadOnUiThread();
		}
		
		if (HistoryFragment.instance != null) {
			HistoryFragment.instance.reloadOnUiThread();
		}
		
		refreshVehicles();
	}


	public void editSelectedVehicle() {
		
		if (selectedVehicle == null)
			Toast.makeText(ManageVehiclesActivity.this, getString(R.string.error_select_item_edit), Toast.LENGTH_SHORT).show();
		else {
			try {
				// The dialog gets the selected vehicle to edit. The selection is cleared right
				// after the dialog is shown, not when it returns.
				AddVehicleDialog.newInstance(null, this, selectedVehicle).show(getSupportFragmentManager(), "edit_vehicle");
			} catch (Exception e) {
				// do nothing
			}
			selectedVehicle = null;
		}
	}
	
	public void addVehicle() {
		
		selectedVehicle = null;
		// Passing a null vehicle opens the dialog in add mode.
		AddVehicleDialog.newInstance(null, this, null).show(getSupportFragmentManager(), "add_vehicle");
	}
	
	// helpers
	
	private Globals getGlobals() {
		return (Globals) getApplication();
	}
}
