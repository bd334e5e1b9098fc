/*
 * Shows the reporting screen: the default trip's period and trip count, a bar chart of business,
 * personal and other distance, checkpoint progress rows, and buttons that open report dialogs.
 * onCreateView binds the views, loads or hides the banner ad, wires the buttons and fills the
 * summary. updateSummary runs again whenever the page becomes visible, and updateCheckpoints
 * rebuilds the checkpoint rows. Both post their work to the UI thread and read data through
 * getGlobals, which prefers the current activity's application over the Globals passed to
 * newInstance.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.adapters.CheckpointProgressAdapter;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.model.LogEntries;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;

import com.crashlytics.android.Crashlytics;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.PieGraph;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ReportsFragment extends Fragment {
	
	/**
	 * Set in each onCreateView, so it points at the fragment whose view was created last; nothing
	 * in this class clears it.
	 */
	public static ReportsFragment instance;
	
	/**
	 * Static and set by newInstance; getGlobals reads it only when getActivity() returns null.
	 */
	private static Globals				globals;
	private static AdView				adView;
	private static ScrollView			reportHolder;
	private CheckpointProgressAdapter	checkpointAdapter;
	private LinearLayout				checkpointsLayout;
	private LogEntries					summaryData;
	private TextView					periodStart;
	private TextView					periodEnd;
	private TextView					totalTrips;
	private BarGraph					barGraph;
	private PieGraph					pieGraph;
	
	public static ReportsFragment newInstance(Globals g) {
		globals = g;
		return new ReportsFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ReportsFragment", "Initiate Reports Fragment");
		instance = this;
		
		View rootView = inflater.inflate(R.layout.fragment_reports, container, false);
		if(rootView == null) {
			return null;
		}
	
		adView = (AdView)rootView.findViewById(R.id.ad);
		reportHolder = (ScrollView)rootView.findViewById(R.id.reportHolder);
		
		loadAds();
		
		periodStart = (TextView)rootView.findViewById(R.id.reportPeriodStart);
		periodEnd = (TextView)rootView.findViewById(R.id.reportPeriodEnd);
		totalTrips = (TextView)rootView.findViewById(R.id.reportTotalTrips);
		barGraph = (BarGraph)rootView.findViewById(R.id.barGraph);
		pieGraph = (PieGraph)rootView.findViewById(R.id.pieGraph);
		Button createReport = (Button)rootView.findViewById(R.id.createReport);
		Button advReport = (Button)rootView.findViewById(R.id.advancedReport);
		checkpointsLayout = (LinearLayout)rootView.findViewById(R.id.reportCheckpoints);
		
		createReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View ignore) {
				// The report dialog opens only when Globals.checkPermission returns true for
				// writing external storage.
				if(Globals.checkPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.error_permission_denied_reports)) {
					ReportDialogFragment.newInstance(getActivity().getApplicationContext()).show(getFragmentManager(), "create_report");
				}
			}
		});
		
		advReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View ignore) {
				AdvancedReportingDialogFragment.newInstance(getActivity().getApplicationContext()).show(getFragmentManager(), "advanced_reporting");
			}
		});
		
		// summaryData must be set before updateSummary, because the posted runnable formats its
		// start and end dates.
		summaryData = getGlobals().getDefaultTrip();
		updateSummary();
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		try {
			super.setUserVisibleHint(isVisibleToUser);
			// isVisible is false until the view exists and is attached, so a hint delivered before
			// onCreateView skips the refresh; exceptions are logged to Crashlytics instead of
			// propagating.
			if(isVisible()) {
				updateSummary();
			}
		}
		catch(Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	public void updateSummary() {
		try {
			// With no activity, getActivity() is null, the call throws into the empty catch, and
			// nothing is refreshed.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The fragment can leave its activity between the post and this run
					if (!isAdded())
						return;
					Log.d("ReportsFragment", "updateSummary start");
					float[] distanceTotals = getGlobals().getDistanceTotals(false);
					int trips = getGlobals().getTripCount(false);
					
					periodStart.setText(summaryData.formatStartDate(getActivity()));
					periodEnd.setText(summaryData.formatEndDate(getActivity()));
					totalTrips.setText(getString(R.string.report_summary_trips) + " " + trips);
					
					// Indexes 0, 1 and 2 of the totals are passed as business, personal and other
					// distance.
					updateCharts(distanceTotals[0], distanceTotals[1], distanceTotals[2]);
					Log.d("ReportsFragment", "updateSummary complete");
				}
			});
		}
		catch(Exception e) {
		}
	}
	
	private void updateCharts(float business, float personal, float other) {
		
		barGraph.setVisibility(View.VISIBLE);
		pieGraph.setVisibility(View.GONE);
		
		// A zero total gives 0/0, so every percentage is NaN, which formatPercent prints as 0.00%.
		// With business 30, personal 10 and other 0, the labels read 75.00%, 25.00% and 0.00%.
		float personalPercent = (personal / (business + personal + other)) * 100;
		float otherPercent = (other / (business + personal + other)) * 100;
		
		barGraph.getBars().clear();
		
		ArrayList<Bar> datas = new ArrayList<Bar>();
		
		Bar businessReading = new Bar();
		businessReading.setColor(Color.parseColor("#99CC00"));
		businessReading.setName("Business");
		// The bar height is the distance truncated toward zero (12.7 becomes 12), while the label
		// percentage uses the untruncated value.
		businessReading.setValue((float)(int)business);
		businessReading.setValueString(formatPercent((business / (business + personal + other)) * 100));
		
		Bar personalReading = new Bar();
		personalReading.setColor(Color.parseColor("#FFBB33"));
		personalReading.setName("Personal");
		personalReading.setValue((float)(int)personal);
		personalReading.setValueString(formatPercent(personalPercent));
		
		Bar otherReading = new Bar();
		otherReading.setColor(Color.parseColor("#33B5E5"));
		otherReading.setName("Other");
		otherReading.setValue((float)(int)other);
		otherReading.setValueString(formatPercent(otherPercent));
		
		datas.add(businessReading);
		datas.add(personalReading);
		datas.add(otherReading);
		
		barGraph.setBars(datas);
		barGraph.setUnit(Globals.distanceUnitAbbrev);
		barGraph.setShowBarText(true);
		barGraph.appendUnit(true);
	}
	
	public void updateCheckpoints() {
		try {
			if(getActivity() != null) {
				final Activity activity = getActivity();
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d("Checkpoints", "Updating UI components");
						
						// The adapter is built once, seeded with the database checkpoints, and
						// reused; each run then replaces its data with the report entries.
						if(checkpointAdapter == null) {
							checkpointAdapter = new CheckpointProgressAdapter(activity, getGlobals().getDatabase().getCheckpoints());
						}
						
						if(checkpointsLayout == null) {
							// Fetched again from the current view when null; getView() must be
							// non-null at this point or the runnable throws.
							checkpointsLayout = (LinearLayout)getView().findViewById(R.id.reportCheckpoints);
						}
						
						if(getGlobals().getReportEntries().size() > 0) {
							checkpointsLayout.setVisibility(View.VISIBLE);
							
							checkpointAdapter.setCheckpoints(getGlobals().getReportEntries());
							checkpointAdapter.notifyDataSetChanged();
							
							// Old rows are removed and a row is inflated for every item and added
							// straight into the LinearLayout, so rows are not recycled as a list
							// view would do.
							checkpointsLayout.removeAllViews();
							
							int count = checkpointAdapter.getCount();
							for(int i = 0; i < count; i++) {
								View item = checkpointAdapter.getView(i, null, null);
								checkpointsLayout.addView(item);
							}
						}
						else {
							checkpointsLayout.setVisibility(View.GONE);
						}
					}
				});
			}
		}
		catch(Exception e) {
			Crashlytics.log(Log.ERROR, "Checkpoints", "Failed to update UI components, stack: " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
		}
	}
	
	// Falls back to the stored Globals when the fragment has no activity
	private Globals getGlobals() {
		return (getActivity() == null ? (Globals)globals.getApplicationContext() : (Globals)getActivity().getApplication());
	}
	
	private String formatPercent(float p) {
		// NaN prints as 0, and the "%.2f" pattern gives two decimals, so 33.333 becomes "33.33%".
		return Globals.formatDouble("%.2f", Double.isNaN(p) ? 0 : p) + "%";
	}
	
	public void loadAds() {
		
		// Don't load ads at all if they are unlocked
		try {
			if(!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads)) {
				adView.setAdListener(new AdLoadListener());
				
				// Put your test device ID in here to see test ads
				AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
				adView.loadAd(adRequest);
				adView.setVisibility(View.VISIBLE);
			}
			else {
				adView.setVisibility(View.GONE);
				
				// The cast assumes reportHolder's parent is a LinearLayout; a mismatch throws into
				// the empty catch and leaves the margins unchanged.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)reportHolder.getLayoutParams();
				if(params != null) {
					params.setMargins(0, 0, 0, 0);
					reportHolder.setLayoutParams(params);
				}
			}
		}
		catch(Exception e) {
		}
	}
}
