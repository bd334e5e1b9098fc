/*
 * Tracks a trip from fused location updates: it adds up the distance between accepted fixes,
 * records route points and refreshes the supplied views and home-screen widgets. startTrip stores
 * the views and the Trip, reads preferences and connects the client. onConnected then requests
 * updates through startLocationUpdates. onLocationChanged drops the very first fix and takes the
 * next as the start. After that, only fixes that isBetterLocation accepts add distance. pauseTrip
 * removes updates; resumeTrip requests them again and adds the paused time to pausedDuration.
 * endTrip and cancelTrip stop the timer, remove updates and disconnect, and only endTrip saves the
 * route. An optional countdown stops the trip after a period with no movement. context, tripActive
 * and hasFix are static, so all trackers share them.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Trip;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

/**
 * Registered as the client's connection callback, failure listener and location listener, so every
 * location event comes back into this object.
 */
public class TripTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	protected GoogleApiClient			apiClient;
	private LocationRequest				mLocationRequest;

	// UI elements
	private static boolean				uiLooperRunning	= false;
	private TextView					distanceView;
	private TextView					timeView;
	private TextView					speedView;
	private View						startView;
	private View						stopView;
	private LinearLayout				searchingLayout;
	private LinearLayout				tripLayout;
	private LinearLayout				summaryLayout;
	private LinearLayout				pausedLayout;
	private TextView					statusText;

	/**
	 * Receives the route points when endTrip runs with rememberLocation on.
	 */
	private Trip						routeStore;
	private CountDownTimer				sleepTimer		= null;

	/**
	 * Milliseconds with no accepted movement before auto-sleep stops the trip; the default is 30 *
	 * 60 * 1000 = 1,800,000 ms, and startTrip may replace it from preferences.
	 */
	private long						sleepTimeout	= 30 * 60 * 1000;
	private boolean						autoSleepEnabled= false;

	/**
	 * Static, so every tracker shares it; startTrip sets it, and it is used to rebuild the client
	 * and to send widget broadcasts.
	 */
	private static Context				context;

	/**
	 * While this is false, onLocationChanged ignores incoming fixes apart from the first one,
	 * which it always drops.
	 */
	private static boolean				tripActive		= false;
	private Thread						uiThread;

	private Location					initialLocation	= null;
	private Location					lastLocation	= null;
	private Date						startTime;
	/**
	 * Metres, summed from the straight-line distances between accepted fixes.
	 */
	private float						totalDistance	= 0;
	/**
	 * Total paused milliseconds, subtracted from elapsed time in updateUi.
	 */
	private float						pausedDuration;
	/**
	 * Wall-clock milliseconds when the last route point was stored.
	 */
	private long						lastPointTime;
	/**
	 * Read from preferences in startTrip, defaulting to true; when false, onLocationChanged adds
	 * no route points.
	 */
	private boolean						rememberLocation= false;
	private boolean						paused			= false;
	private Date						pausedAt;
	private ArrayList<LatLng>			routePoints;
	/**
	 * Starts at 0, so the first refresh that has a fix always broadcasts.
	 */
	private long						lastWidgetUpdate;

	/**
	 * Set by any fix after the dropped first one while a trip is active; startTrip resets it.
	 */
	public static boolean				hasFix			= false;

	/**
	 * startLocationUpdates unboxes this value, so it must be assigned before that runs; startTrip
	 * and resumeTrip set it to true.
	 */
	private Boolean						locationRequested;
	
	private void buildApiClient(Context context) {
		Log.i("LocationManager", "Building GoogleApiClient");
	    apiClient = new GoogleApiClient.Builder(context)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	    // connect returns at once; updates are requested later, from onConnected.
	    apiClient.connect();
	}
	
	/**
	 * Must run before the other methods: it stores the views and Trip that the callbacks use, and
	 * resets the start time, pause state and distance for a new trip.
	 */
	public void startTrip(Activity activity, final TextView distanceView, final TextView timeView, final TextView speedView, final LinearLayout searchingLayout, final LinearLayout tripLayout, final LinearLayout summaryLayout, final View startView, final View stopView, Trip routeStore, LinearLayout pausedLayout, TextView statusText) {
		Log.d("LocationManager", "startTrip");

		context = activity;

		// Set trip active
		tripActive = true;

		// Store UI elements
		this.distanceView = distanceView;
		this.timeView = timeView;
		this.speedView = speedView;
		this.searchingLayout = searchingLayout;
		this.tripLayout = tripLayout;
		this.summaryLayout = summaryLayout;
		this.startView = startView;
		this.stopView = stopView;

		// Init trip parameters

		this.routePoints = new ArrayList<LatLng>();
		this.routeStore = routeStore;

		hasFix = false;
		this.pausedLayout = pausedLayout;
		this.statusText = statusText;
		
		try {
			// If reading the preferences or parsing the timeout throws, for example on a
			// non-numeric string, auto-sleep is turned off instead of the trip failing.
			autoSleepEnabled = ((Globals) activity.getApplicationContext()).getPrefs().getBoolean("enableGPSAutoSleep", false);
			if (autoSleepEnabled) {
				int timeoutMinutes = Integer.parseInt(((Globals) activity.getApplicationContext()).getPrefs().getString("gpsAutoSleepTime", "30"));
				// For example, "30" gives 30 * 60 * 1000 = 1,800,000 ms.
				sleepTimeout = timeoutMinutes * 60 * 1000;
				Log.d("LocationManager", "Timeout Timer Initialised. Time: " + sleepTimeout + "ms");
			}
		}catch (Exception e) {
			autoSleepEnabled = false;
		}

		rememberLocation = ((Globals) activity.getApplicationContext()).getPrefs().getBoolean("rememberLocation", true);
		
		// Asks for high-accuracy updates every 5 s, and accepts them as often as every 2.5 s when
		// they come sooner.
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(5000);
		mLocationRequest.setFastestInterval(2500);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		locationRequested = true;

		// Initialise and connect Google API, once: endTrip and cancelTrip disconnect only this client
		this.buildApiClient(activity);
		
		// Set the start time to now
		startTime = new Date();
		// Clearing these makes elapsed time count from the new startTime.
		pausedAt = null;
		pausedDuration = 0;

		// With initialLocation null, the next usable fix becomes the starting point in
		// onLocationChanged.
		initialLocation = null;
		totalDistance = 0;

		Log.d("LocationManager", "startTrip Complete");
	}

	public void endTrip() {
		Log.d("LocationManager", "endTrip");
		
		// Cancel the timout timer according to preference
		cancelSleepTimer();
		
		tripActive = false;
		stopUiRefresh(); // stop the refresh looper thread

		// The null and connection check lets endTrip run even if the client never connected.
		if ((apiClient != null) && apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			apiClient.disconnect();
		}

		if (rememberLocation) {
			routeStore.setRoute(routePoints);
		}

		Log.d("LocationManager", "endTrip Complete");
	}

	/**
	 * Works like endTrip but discards the route instead of saving it; any exception is reported
	 * and swallowed, so cancelling never throws.
	 */
	public void cancelTrip() {
		try {
			Log.d("LocationManager", "cancelTrip");
			
			// Cancel the timout timer according to preference
			cancelSleepTimer();
			
			// Stop any UI updates going on
			stopUiRefresh(); // stop the refresh looper thread  
			tripActive = false;
			if ((apiClient != null) && apiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
				apiClient.disconnect();
			}
			
			// addRoutePoint creates a fresh list if a fix arrives after this.
			routePoints = null;
			Log.d("LocationManager", "cancelTrip Complete");
		}catch (Exception e) {
			Crashlytics.log(Log.ERROR, "LocationManager", "cancelTrip Failed, " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * Stops location updates but keeps the connection and leaves tripActive true. pausedAt records
	 * when the pause began. Relies on startTrip having run, since apiClient, pausedLayout and
	 * statusText are used directly.
	 */
	public void pauseTrip() {
		paused = true;
		
		// Cancel the timout timer according to preference
		cancelSleepTimer();

		pausedAt = new Date();

		tripActive = true;
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

		// UI controls
		pausedLayout.setVisibility(View.VISIBLE);
		statusText.setText(R.string.trip_ui_paused);
		Log.d("LocationManager", "pauseTrip Complete");

	}

	/**
	 * Requests updates again. The paused layout stays visible until onLocationChanged gets its
	 * next fix after the start and hides it.
	 */
	public void resumeTrip() {
		paused = true;
		tripActive = true;
		statusText.setText(R.string.trip_ui_resumed_search);

		locationRequested= true;
		startLocationUpdates();
		
		// Example: a pause from 10:00:00 to 10:05:00 adds 300,000 ms, so the shown time leaves out
		// those five minutes; a resume with no pause before it adds nothing.
		if (pausedAt != null) {
			pausedDuration += new Date().getTime() - pausedAt.getTime();
			pausedAt = null;
		}
		Log.d("LocationManager", "resumeTrip Complete");
	}

	// Add new location to map points
	private void addRoutePoint(Location location) {

		// Recreates the list after cancelTrip set it to null.
		if (routePoints == null) {
			routePoints = new ArrayList<LatLng>();
		}

		routePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	/**
	 * False until the first fix this tracker receives; that fix is logged and dropped.
	 */
	private boolean initialFixSeen;

	@Override
	public void onLocationChanged(Location location) {
		Log.i("LocationManager", "Location update received, accuracy: " + location.getAccuracy() + ", provider: " + location.getProvider());
		
		// Ignore first fix that came back to make sure the GPS has an acceptable
		// accuracy.
		if (!initialFixSeen) {
			initialFixSeen = true;
			Log.i("LocationManager", "Initial fix not reliable enough, wait for proper GPS fix");
		}
		else if (tripActive) {
			// Set before the start/later split, so a later fix counts here even if
			// isBetterLocation rejects it.
			hasFix = true;
			if (initialLocation == null) {
				Log.d("LocationManager", "locationUpdatedEvent - Initial");

				// Initialise lists, locations and other state
				initialLocation = location;
				lastLocation = initialLocation;

				if (rememberLocation && (location != null)) {
					addRoutePoint(location);
					lastPointTime = System.currentTimeMillis();
				}
				if (routePoints != null) {
					Log.d("LocationManager", "locationUpdatedEvent - Map Point stored, total: " + routePoints.size());
				}
				
				// Setup UI 
				searchingLayout.setVisibility(View.GONE);
				tripLayout.setVisibility(View.VISIBLE);
				try {
					// Exceptions from the wizard fragment are ignored so that tracking goes on.
					TripWizardFragment.instance.showInProgress();
				}catch (Exception e) {}

				updateUi();

				// Starts the inactivity countdown at the first position.
				if (autoSleepEnabled) resetSleepTimer();
			} else {

				// Restore journey if it was paused
				if (pausedLayout != null && paused) {
					pausedLayout.setVisibility(View.GONE);
					paused = false;
				}

				if (isBetterLocation(location)) {
					// Example: a fix 120 m from lastLocation adds 120 to totalDistance in metres;
					// getDistance converts the total when it is read.
					float distance = lastLocation.distanceTo(location);
					Log.i("LocationManager", "Update was a better location. Distance: " + distance);
					totalDistance += distance;

					lastLocation = location;
					
					if (autoSleepEnabled) {
						// Movement restarts the countdown, so it runs out only after sleepTimeout
						// with no accepted movement.
						if (distance > 0) {
							resetSleepTimer();
						}
					}

					updateUi();

					if (rememberLocation) {
						// Keep track of time between
						// timed GPS maps points
						if (lastPointTime < System.currentTimeMillis() - 0L) {
							addRoutePoint(location);
							lastPointTime = System.currentTimeMillis();
							Log.d("LocationManager", "locationUpdatedEvent - Map Point stored, total: " + routePoints.size());
						}
					}
				}
			}

		}
	}

	/**
	 * Builds every value from totalDistance, startTime and pausedDuration, so it can run after any
	 * fix. The time, speed and widget block is skipped while paused, because pausedAt is set then.
	 * Exceptions are reported and swallowed.
	 */
	private void updateUi() {
		try {
			Log.d("LocationManager", "Refreshing UI. Thread: " + Thread.currentThread().getId());

			String distance = Globals.formatDoubleOrRounded("%.2f", getDistance()) + Globals.distanceUnitAbbrev;
			distanceView.setText(distance);

			if (pausedAt == null) {
				// Example: 100 minutes since start with 10 paused gives (6,000,000 − 600,000) /
				// 60000 = 90.0, shown as "01:30"; 45 km over 1.5 h then shows a speed of 30.00
				// km/h.
				double elapsedMinutes = (new Date().getTime() - startTime.getTime() - pausedDuration) / 60000.0;

				String time = String.format("%02d:%02d", (int) elapsedMinutes / 60, (int) elapsedMinutes % 60);
				timeView.setText(time);

				String speed = Globals.formatDoubleOrRounded("%.2f", getDistance() / (elapsedMinutes / 60)) + Globals.distanceUnitAbbrev + "/h";
				speedView.setText(speed);

				if (hasFix && (new Date().getTime() - lastWidgetUpdate >= 30000)) {
					
					// Only start throttling widget updates once some distance has been covered
					if (getDistance() >= 0.5) {
						lastWidgetUpdate = new Date().getTime();
					}

					Intent widgetIntent = new Intent("au.com.belroza.vehiclelogger.intent.UpdateTripWidgets");
					// The extras carry the strings computed above, so the widgets show the same
					// text as the views.
					widgetIntent.putExtra("appWidgetIds", new int[] { R.xml.widget_main , R.xml.widget_medium_entry });
					widgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.time", time);
					widgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.distance", distance);
					widgetIntent.putExtra("au.com.belroza.vehiclelogger.gps.speed", speed);
					widgetIntent.putExtra("au.com.belroza.vehiclelogger.trip.desc", "In progress");
					context.sendBroadcast(widgetIntent);
					
					Log.d("LocationManager", "Sent widget update intent");
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * Clears the shared run flag and interrupts the sleeping thread so that its loop exits; does
	 * nothing when no looper thread is set.
	 */
	private void stopUiRefresh() {
		Log.d("LocationManager", "Killing UI refresh looper. " + uiThread);
		if (uiThread != null) {
			uiLooperRunning = false;
			uiThread.interrupt();
			uiThread = null;
			Log.d("LocationManager", "UI looper thread killed. " + uiThread);
		}
	}
	
	/**
	 * Replaces any running looper, then every 5 s posts updateUi to the activity's UI thread,
	 * since updateUi touches views.
	 */
	private void startUiRefresh(final Activity activity) {
		
		if (uiThread != null) stopUiRefresh();
		
		uiLooperRunning = true;
		Log.d("LocationManager", "Starting UI refresh looper");
		uiThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// An interrupt during sleep is caught and not rethrown; the loop then ends because
				// stopUiRefresh cleared uiLooperRunning before interrupting.
				while (!Thread.interrupted() && uiLooperRunning) {
					try {
						Thread.sleep(5000);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								updateUi();
							}
						});
					}catch (InterruptedException e) {
						// ignore
					}
				}
			}
		});
		
		uiThread.start();
	}

	/*
	 * GoogleApiClient callbacks
	 */
	
	@Override
	public void onConnectionSuspended(int cause) {
		Crashlytics.log(Log.WARN, "LocationManager", "Connection suspended");
		// Reconnects at once; when that succeeds, onConnected requests updates again.
		apiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logged; nothing here tries to connect again.
		Crashlytics.log(Log.WARN, "LocationManager", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("LocationManager", "Connected to GoogleApiClient");
		startLocationUpdates();
	}

	/**
	 * Handles three client states. With no client it builds one and connects; with a disconnected
	 * client it reconnects; only a connected client actually requests updates. The first two cases
	 * come back here through onConnected.
	 */
	protected void startLocationUpdates() {
		if (locationRequested) {
			Log.i("LocationManager", "Starting location update requests");
			
			if (apiClient == null) {
				buildApiClient(context);
			}
			else if (!apiClient.isConnected()) {
				apiClient.connect();
			}
			else {
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
			}
		}
	}
	
	/**
	 * Created on first use and then reused; cancel followed by start restarts the full
	 * sleepTimeout countdown.
	 */
	private void resetSleepTimer() {
		try {
			if (autoSleepEnabled) {
				Log.d("LocationManager", "Timeout Timer, updateTimer");
				// Ticks every 60 s, used only for logging.
				if (sleepTimer == null) sleepTimer = new TimeoutTimer(sleepTimeout, 60000);
				sleepTimer.cancel();
				sleepTimer.start();
			}
		}catch (Exception e) {
			//ignore
		}
	}
	
	private void cancelSleepTimer() {
		try {
			if (autoSleepEnabled && sleepTimer != null) sleepTimer.cancel();
		}catch (Exception e) {
			sleepTimer = null;
		}
	}	
	
	
	/**
	 * Finishing means no accepted movement reset the countdown for sleepTimeout, so it tells the
	 * trip wizard to stop the trip.
	 */
	public class TimeoutTimer extends CountDownTimer {
		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Log.d("LocationManager", "Timeout Timer, onFinish");
			TripWizardFragment.instance.stopTrip(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.d("LocationManager", "Timeout Timer, ontick: " + millisUntilFinished + "ms");
		}
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 */
	protected boolean isBetterLocation(Location location) {
			
		final int MAX_ACCURACY = 25;
		final int TWO_MINUTES = 1000 * 60 * 2;
	    
		try {
			
			// A new location is always better than no location
			if (lastLocation == null) {
				Log.i("LocationManager", "isBetterLocation - true first location");
				return true;
			}
	
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - lastLocation.getTime();
		    // Example: lastLocation at t = 0 and a new fix at t = 130,000 ms give 130,000 >
		    // 120,000, so the new fix is significantly newer.
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
		    
		    // If the new location is more than two minutes older, it must be worse
		    if (isSignificantlyOlder) {
		    	Log.i("LocationManager", "isBetterLocation - false isSignificantlyOlder");
		    	return false;
		    }
		    
		    // Accuracy is a radius in metres, so 25 passes and 30 fails.
		    if (location.getAccuracy() > MAX_ACCURACY) {
		    	Log.i("LocationManager", "isBetterLocation - false too inaccurate");
		    	return false;
		    } 
		
		    // Check whether the new location fix is more or less accurate
		    int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
	
		    boolean isLessAccurate = accuracyDelta > 0;
		    boolean isMoreAccurate = accuracyDelta < 0;
		    boolean isSignificantlyLessAccurate = accuracyDelta > 100;
		
		    // Check if the old and new location are from the same provider
		    boolean isFromSameProvider = sameProvider(location.getProvider(), lastLocation.getProvider());
	
		    // Determine location quality using a combination of timeliness and accuracy
		    
		    // Only accept readings above MIN_DISTANCE
		    float distance = lastLocation.distanceTo(location);
		    final int MIN_DISTANCE = 15;// metres
		    // Example: a fix 10 m away is rejected whatever its age or accuracy, so it adds no
		    // distance.
		    if (distance < MIN_DISTANCE) {
		    	Log.i("LocationManager", "isBetterLocation - false distance < MIN_DISTANCE. distance: " + distance);
		    	return false;
		    }
	
		    // If it's been more than two minutes since the current location, use the new location once
		    // it is accurate and far enough: a stationary vehicle's jitter adds no distance
		    if (isSignificantlyNewer) {
		    	Log.i("LocationManager", "isBetterLocation - true isSignificantlyNewer");
		    	return true;
		    } else if (isMoreAccurate) {
		    	Log.i("LocationManager", "isBetterLocation - true isMoreAccurate");
		    	return true;
		    } else if (isNewer && !isLessAccurate) {
		    	Log.i("LocationManager", "isBetterLocation - true isNewer and !isLessAccurate");
		    	return true;
		    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		    	Log.i("LocationManager", "isBetterLocation - true isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
		    	return true;
		    }
		    
		    return false;
		}catch (Exception e) {
			Crashlytics.log(Log.ERROR, "GpsProvider", "Error comparing location points, stack: " + Globals.stackTraceToString(e));
			Crashlytics.logException(e);
		}
		// A failed comparison accepts the new location
		return true;
	}

	/** Checks whether two providers are the same */
	private boolean sameProvider(String provider1, String provider2) {
	    // Two null providers count as the same; a single null does not.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	

	/**
	 * Null until a trip's first usable fix arrives.
	 */
	public Location getInitialLocation() {
		return initialLocation;
	}

	/**
	 * The last accepted fix; it starts out equal to initialLocation.
	 */
	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Divides the metre total by 1000 for km or by 1609.344 (metres per mile) for miles; for
	 * example, 16093.44 m gives 10.0. On any exception it reports the error and returns 0.
	 */
	public double getDistance() {
		double res = 0;

		try {
			// Kilometres or miles, depending on the distance unit
			if (Globals.distanceUnitAbbrev.equals("km")) res = totalDistance / 1000;
			else res = totalDistance / 1609.344;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		return res;
	}

}
