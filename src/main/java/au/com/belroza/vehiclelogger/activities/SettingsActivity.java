/*
 * Shows the general preference screen from a resource, slides it up on start and slides it down
 * when left through back or the home button. The change listener is registered in onStart and
 * removed in onStop, so the distance-unit warning dialog can only appear while the screen is
 * visible. On stop it has the application reload unit preferences and asks any open history,
 * reports and trip-wizard fragments to refresh or reset so they pick up the new settings.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onStart() {
		// Sets the slide-up entry animation paired with a fade-out of the screen underneath.
		this.overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_fade_out);
		super.onStart();

		AnalyticsProvider.logActivityStart(this);

		// Paired with the unregister in onStop; without it onSharedPreferenceChanged never fires.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The exit transition is overridden right after finish so the screen slides down instead
		// of using the default animation.
		this.finish();
		this.overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
	}


	@Override
	public void onStop() {
		// Any exception during the stop sequence is logged to Crashlytics as a warning rather than
		// crashing the app.
		try {
			super.onStop();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			
			// Unit preferences are reloaded before the fragments below refresh, so a refresh can
			// use a changed unit.
			getGlobals().loadUnitPreferences();
			
			// The history and reports refreshes run only when a history fragment instance exists.
			if (HistoryFragment.instance != null) {
				HistoryFragment.instance.reloadOnUiThread();
				ReportsFragment.instance.updateSummary();
			}
			
			// The trip wizard form is reset so it is rebuilt with the current settings.
			if (TripWizardFragment.instance != null) {
				TripWizardFragment.instance.resetForm();
			}
			AnalyticsProvider.logActivityStop(this);
		} catch (Exception e) {
			Crashlytics.log(Log.WARN, "SettingsActivity", Globals.stackTraceToString(e));
		}
	}

	private Globals getGlobals() {
		return (Globals) getApplication();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// The action bar up button behaves like back, with the same slide-down exit.
		case android.R.id.home:
			this.finish();
			this.overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Up navigation is enabled only on API 11 and later; any exception, such as having no
			// action bar, is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception ignore) {
		}

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Only a distance unit change shows the warning; the OK button just closes the dialog.
		if (key.equals("distanceUnit")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.pref_distance_change_desc))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCustomTitle(DialogUtils.createTitleView(this, R.string.pref_distance_change_title, R.drawable.warning_blue));
			dialog.show();
			DialogUtils.styleDialog(this, dialog);
		}
	}
}
