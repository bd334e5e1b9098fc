package au.com.belroza.vehiclelogger.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the vehicle a home screen widget works with. It is opened when a widget is placed and
 * from a widget's config button, with the widget id in the "appWidgetId" extra. The choice is
 * stored in the default prefs as widget_vehicle_<id> (vehicle id) and widget_vehicle_string_<id>
 * (display name), which every widget reads.
 */
public class MainWidgetConfigActivity extends Activity {

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Leaving without a choice, e.g. with back, cancels placing the widget.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.e("MainWidgetConfigActivity", "No widget id given");
			finish();
			return;
		}

		setContentView(R.layout.activity_main_widget_config);

		final Globals globals = getGlobals();
		final List<Vehicle> vehicles = globals.getVehicles();
		final List<String> names = new ArrayList<String>();
		for (Vehicle vehicle : vehicles) {
			names.add(globals.formatVehicleName(vehicle));
		}

		ListView list = (ListView) findViewById(R.id.widgetVehicleList);
		list.setEmptyView(findViewById(R.id.widgetVehicleEmpty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				selectVehicle(vehicles.get(position), names.get(position));
			}
		});
	}

	private void selectVehicle(Vehicle vehicle, String vehicleName) {
		try {
			SharedPreferences.Editor editor = getGlobals().getPrefs().edit();
			editor.putInt("widget_vehicle_" + appWidgetId, vehicle.getVehicleId());
			editor.putString("widget_vehicle_string_" + appWidgetId, vehicleName);
			editor.commit();
			Log.d("MainWidgetConfigActivity", "Widget " + appWidgetId + " set to vehicle: " + vehicleName + " (" + vehicle.getVehicleId() + ")");

			// Redraw the widgets of this widget's provider; sent to the provider itself when it is
			// known.
			Intent updateIntent = new Intent("au.com.belroza.vehiclelogger.intent.UpdateWidgets");
			AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
			if (info != null) {
				updateIntent.setComponent(info.provider);
			}
			sendBroadcast(updateIntent);

			Intent result = new Intent();
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, result);
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "MainWidgetConfigActivity", "Failed to configure widget, " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
		}
		finish();
	}

	private Globals getGlobals() {
		return (Globals) getApplication();
	}
}
