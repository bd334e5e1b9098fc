/*
 * Draws one item's recorded route on a Google map. The "itemId" and "title" intent extras choose
 * the item and the screen title. The id is used to fetch route points from the default trip, which
 * are drawn as a blue line with start and end markers. When the id is not -1 the menu offers a
 * clear action, which deletes that item's location data, reloads history and closes the screen.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class MapViewActivity extends FragmentActivity {

	/**
	 * Parsed from the "itemId" extra in onCreate; confirmClearMap uses it to choose which location
	 * data to delete.
	 */
	private int itemId;
	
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
		} catch (Exception e) {
			// Stop failures are logged at INFO level only.
			Crashlytics.log(android.util.Log.INFO, "MapViewActivity", Globals.stackTraceToString(e));
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			// The clear menu is added only when the id is not -1. A missing or non-numeric extra
			// throws and is ignored, leaving the menu empty.
			int id = Integer.parseInt(getIntent().getSerializableExtra("itemId").toString());
			if(id != -1) getMenuInflater().inflate(R.menu.menu_mapview, menu);
		}
		catch (Exception e) {
			// do nothing
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon (action bar)
			finish();
			overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
			return true;

		case R.id.inline_delete:
			// clear map data
			confirmClearMap();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void confirmClearMap() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
		builder.setMessage(getString(R.string.confirm_delete_map_desc))
		.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
			
			// The data is removed before history reloads, so the history list no longer shows this
			// item's points.
			public void onClick(DialogInterface dialog, int id) {
				
				
				// Clears this item's points, reloads history (when its page exists) so it matches,
				// then closes the now empty map.
				getGlobals().getDefaultTrip().clearLocationData(getApplicationContext(), itemId);
				if (HistoryFragment.instance != null) HistoryFragment.instance.reloadOnUiThread();
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.setCustomTitle(DialogUtils.createTitleView(this, R.string.confirm_delete_map_title, R.drawable.alerts_and_states_warning_light));
		dialog.show();
		DialogUtils.styleDialog(this, dialog);
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// super.onCreate runs before the layout is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);

		try {
			// A missing "title" extra throws and also skips the up-arrow setup in this block.
			setTitle(getIntent().getSerializableExtra("title").toString());
			if (Build.VERSION.SDK_INT >= 11) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception e) {
			// do nothing
		}

		try {
			final AdView ad = (AdView)findViewById(R.id.ad);
			if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {
				ad.setAdListener(new AdLoadListener());
				AdRequest adRequest = new AdRequest.Builder().build();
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

			Log.d("MapViewActivity", "Initialising Map and Location data - Start");
			
			// If the parse fails, the catch below reports the error and shows a failure toast, and
			// nothing is drawn.
			itemId = Integer.parseInt(getIntent().getSerializableExtra("itemId").toString());
			ArrayList<LatLng> points = getGlobals().getDefaultTrip().getRoutePoints(this, itemId);
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// getMap can return null when the map is not ready; that case falls through to the
			// no-data toast.
			GoogleMap map = mapFragment.getMap();

			// Drawing needs a map and at least one point; with a single point, the start and end
			// markers sit at the same place.
			if (map != null && points != null && !points.isEmpty()) {

				map.addPolyline(new PolylineOptions().addAll(points).width(10).color(Color.BLUE));
				map.addMarker(new MarkerOptions().position(points.get(0)).title(getString(R.string.trip_map_start)));
				map.addMarker(new MarkerOptions().position(points.get(points.size()-1)).title(getString(R.string.trip_map_end)));

				// The camera jumps to the start point at zoom 10, then animates to zoom 15 over
				// 2000 ms.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 10));
				map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
				
			} else {
				Toast.makeText(this, getString(R.string.error_no_location_data), Toast.LENGTH_LONG).show();
			}

			Log.d("MapViewActivity", "Initialising Map and Location data - Complete");

		} catch (Exception e) {
			Crashlytics.log(android.util.Log.ERROR, "MapViewActivity", "Failed to render map with location data: " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
			Toast.makeText(this, getString(R.string.error_location_data_failed), Toast.LENGTH_LONG).show();
		}
	}
	
	private Globals getGlobals() {
		// Assumes the application class is Globals.
		return (Globals) getApplication();
	}

}
