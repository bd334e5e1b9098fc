/*
 * Holds the app-wide state that every screen reads: preferences, the database helper, one default
 * LogEntries, the vehicle list with its display names, cached distance totals and trip count, user
 * tags and report entries. onCreate sets up crash reporting, Zendesk and the unit settings, and
 * scheduleDataLoad then fills the caches on background threads once the first screen has had time
 * to draw. Edits such as deleting a trip or adding a vehicle change the in-memory lists at once on
 * the calling thread and write to the database on a new thread, and setTripsChanged and
 * setSummaryChanged post the follow-up reloads to the main thread. The licence check runs in a
 * fixed order: initFeatureController, then scheduleLicenceCheck, then checkLicence 30 seconds
 * later. Static helpers format numbers according to useDecimalPlaces, which loadUnitPreferences
 * sets.
 */
package au.com.belroza.vehiclelogger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.fragments.AboutFragment;
import au.com.belroza.vehiclelogger.fragments.EntryFragment;
import au.com.belroza.vehiclelogger.fragments.HistoryHolderFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.model.DeviceInfo;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.LogEntries;
import au.com.belroza.vehiclelogger.model.Reminder;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.CalendarQuery;
import au.com.belroza.vehiclelogger.providers.CheckpointProvider;
import au.com.belroza.vehiclelogger.providers.DatabaseHelper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Globals extends Application {

	/**
	 * Replaced by loadPackageName. onCreate tests whether it ends in "debug", so that test sees
	 * whatever value the field holds at that moment.
	 */
	public static String	appPackage					= "au.com.belroza.vehiclelogger";
	/**
	 * Filled on first use by getPrefs, so read it through getPrefs and not directly.
	 */
	private SharedPreferences	prefs							= null;
	/**
	 * Built when the object is constructed. getDatabase creates a new helper if this is ever null.
	 */
	private DatabaseHelper		database						= new DatabaseHelper(this);
	/**
	 * Stays null until initFeatureController runs. checkLicence, scheduleLicenceCheck and
	 * onTerminate all go through getFeatureController, so that setup must happen first.
	 */
	private FeatureController featureController = null;

	public static String		promoCodeUrl					= "https://service.vehicle-app.example/promo_code.php";

	/**
	 * Stays null until the calendar query thread in scheduleDataLoad assigns it, so getCheckpoints
	 * can return null early on.
	 */
	private ArrayList<Reminder>	checkpoints						= null;

	/**
	 * Only element 0 is ever read, through getDefaultTrip. The constructor adds it, so the list
	 * has that element before any method can run.
	 */
	private List<LogEntries>	trips							= new ArrayList<LogEntries>();
	/**
	 * Null until loadVehicles runs. findVehicleByName, findVehicleById, getVehicles and
	 * getVehicleNameList load it on demand. getVehicleIdByName and findVehicleByIdUnchecked expect
	 * it to be loaded already.
	 */
	private ArrayList<Vehicle>		vehicles;
	/**
	 * Holds the display names in the same order as vehicles, so index i names vehicles.get(i).
	 * rebuildVehicleNames must run after every change to vehicles.
	 */
	private String[]			vehicleNames;

    /**
     * Set during scheduleDataLoad from the Google Play services availability check.
     */
    public static boolean playServicesMissing = false;

    /**
     * Null until loadUnitPreferences runs. After that it follows the device's date format setting.
     */
    public static DateFormat dateFormat;

	// Cached odometer totals and trip count, these are refreshed
	// once actions for adding/removing entries have occurred
	private float[]				odometerReadings				= null;
	/**
	 * Adjusted in place by incrementTripCount and decrementTripCount between database reloads.
	 */
	private int					tripCount						= 0;
	/**
	 * loadUserTags fills it while holding this object's lock, and saveUserTags copies it under the
	 * same lock.
	 */
	private ArrayList<String>	userTags;

    /**
     * True from the moment scheduleLicenceCheck queues a check. checkLicence clears it only after
     * the purchase query and the timestamp write both succeed.
     */
    public static boolean licenceCheckPending = false;
    /**
     * Read by formatFloat and formatDoubleOrRounded. When false, values are rounded to whole
     * numbers.
     */
    public static boolean useDecimalPlaces = true;
    /**
     * 1000*60*60*24 = 86,400,000 ms, the shortest gap scheduleLicenceCheck allows between two
     * licence checks.
     */
    public static long oneDayMillis = 1000*60*60*24;

    /**
     * Kilometre defaults, which loadUnitPreferences overwrites from the resources for the unit the
     * user chose.
     */
    public static String distanceUnitAbbrev = "km"; // Distance Units
    public static String distanceUnitName = "Kilometers"; // Distance Units

    /**
     * Replaced as a whole by the loadReportData thread. getReportEntries returns an empty list
     * while it is still null.
     */
    private ArrayList<ServiceSchedule> reportEntries;

    /**
     * The default trip is added here, so getDefaultTrip works before onCreate. AnalyticsProvider
     * receives this application object as its context.
     */
    public Globals() {

		// Setup THE default LogEntry
		trips.add(createDefaultTrip());

        AnalyticsProvider.context = this;
    }

    // Enable multidex support
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context, which is why it comes after
        // super.attachBaseContext.
        MultiDex.install(this);
    }

	public void onCreate() {
		// Order of setup: crash reporting, the StrictMode relaxation, Zendesk logging off, Zendesk
		// setup, then the unit preferences.
		super.onCreate();

        // Disabling crashlytics on Debug
        try {
            // Debug builds skip Crashlytics. This relies on appPackage holding the real package
            // name at this point.
            if(appPackage.endsWith("debug")){
                Log.d("AnalyticsProvider", "DEBUG version, not enabling Crashlytics!");
            } else {
                Fabric.with(this, new Crashlytics());
            }
        } catch (Exception exc) {
            // If the package test throws for any reason, Crashlytics is enabled anyway.
            Fabric.with(this, new Crashlytics());
        }

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Turns off the Zendesk SDK's own logging.
        Logger.setLoggable(false);

		initZendesk();
        loadUnitPreferences();
    }

    private void initZendesk() {
		// Sets up the Zendesk SDK from three string resources and then attaches an anonymous
		// identity, so support requests carry no user details.
		ZendeskConfig.INSTANCE.init(getApplicationContext(),
                getString(R.string.com_zendesk_sdk_url),
                getString(R.string.com_zendesk_sdk_identifier),
                getString(R.string.com_zendesk_sdk_clientIdentifier));
        Identity identity = new AnonymousIdentity.Builder()
                .build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one. About 1500ms later that thread starts the load on a worker thread.
	 */
	public void scheduleDataLoad(Activity activity) {
		// Copied into a final local so the inner event thread can pass it to the calendar query.
		final Activity finalActivity = activity;
		
		Handler handler = new Handler();
		Log.d("Globals", "########## Scheduled data load");
		// Created now but started only when the delayed runnable fires.
		final Thread loadThread = new Thread(new Runnable() {

			public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Log.d("Globals", "########## Data load started");
				
				// Runs alongside the main load. It queries calendar events into checkpoints and
				// then starts yet another thread that reloads the user tags.
				Thread eventThread = new Thread(new Runnable(){
					public void run(){
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						checkpoints = CalendarQuery.queryEvents(finalActivity);
						loadUserTagsAsync();
					}});
				eventThread.start();

                // Runs again here on the worker thread, so the static unit fields are rewritten
                // from this thread.
                loadUnitPreferences();

                // Any result other than SUCCESS counts as missing, for example when the services
                // are out of date or disabled.
                playServicesMissing = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS;
                if(playServicesMissing){
                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.GooglePlayServices, AnalyticsProvider.AnalyticLabel.Missing);
                }

                // Vehicles load first on this same thread, so by the time loadReportData starts
                // below, its wait for vehicles ends at once.
                loadVehicles();
                // Need to load the last x entries right now
                getDefaultTrip().loadLogEntries(getApplicationContext(), -1, false, false);
                getDefaultTrip().loadExpenses(getApplicationContext(), -1, false);
                // The cached totals and count are replaced directly here. The screen learns of the
                // new values only through the updateSummary call below.
                odometerReadings = getDatabase().getDistanceTotals(-1, -1, -1); // Load Odometer totals
				tripCount = getDatabase().getTripCount(-1, -1); // Load trip count
                // Starts its own thread and returns at once, so the finished log below does not
                // mean the report data is loaded.
                loadReportData();
                // If the reports screen does not exist yet, nothing is redrawn here.
                if(ReportsFragment.instance != null){
                    ReportsFragment.instance.updateSummary();
                }
				Log.d("Globals", "########## Data load finished");
				
			}});
		/*
		Delay the data query to allow the UI to "Render" first so the
		home screen can show and stay responsive
		*/
		handler.postDelayed(new Runnable() {
			// Fires on the thread whose Looper the handler bound to, 1500 ms after scheduling.
			public void run() {
				loadThread.start();
			}}, 1500);
	}
	
	/**
	 * Falls back to the fixed default name if getPackageName throws.
	 */
	public static void loadPackageName(Context context){
		try {
			appPackage = context.getPackageName();
		} catch (Exception e) {
			Log.e("Globals", "Failed to find PackageName");
			appPackage = "au.com.belroza.vehiclelogger";
		}
	}

	public void loadReportData(){
        // Does nothing unless the advanced report feature is unlocked.
        if(FeatureController.isFeatureUnlocked(FeatureController.FeatureList.advancedreport)) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // Wait for the vehicle list to load.
                    try {
                        // Sleeps for attempts 0 through 10, so the wait lasts at most 11 seconds.
                        // Interrupts are swallowed, and validation goes ahead even if vehicles is
                        // still null.
                        int attempt = 0;
                        while (vehicles == null && attempt <= 10) {
                            Log.d("Checkpoints", "Vehicle Data not ready, sleeping 1000ms, attempt: " + attempt);
                            Thread.sleep(1000);
                            ++attempt;
                        }
                    } catch (Exception e) {
                    }

                    // Checks every checkpoint against the default trip's log id and replaces
                    // reportEntries with the result.
                    reportEntries =  CheckpointProvider.validateAllCheckpoints(getApplicationContext(), getDatabase(), getDefaultTrip().getLogId());

                    try {
                        // Wait for about 15secs tops
                        int attempt = 0;
                        // Sleeps for attempts 0 through 15, which is at most 16 one-second waits
                        // for the reports screen to appear.
                        while (attempt <= 15 && ReportsFragment.instance == null) {
                            Thread.sleep(1000);
                            ++attempt;
                            Log.d("Checkpoints", "ReportsFragment not ready, waiting 1000ms. Count:" + attempt);
                        }

                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "Checkpoints", "Failed to wait for ReportsFragment to initiate");
                        Crashlytics.logException(e);
                    }

                    // If the screen never appears, the result stays in reportEntries for
                    // getReportEntries to return later.
                    if(ReportsFragment.instance != null){
                        ReportsFragment.instance.updateCheckpoints();
                    }
                }
            });
            t.start();
        }
	}

	public void initFeatureController(){
		// Runs only once. Later calls neither reload the feature states nor schedule another
		// licence check.
		if(featureController == null){
			featureController = new FeatureController(this);
			featureController.loadFeatureStates(getPrefs());
            scheduleLicenceCheck();
		}
	}

	/**
	 * If LoggerActivity is not running, it is launched with START and the vehicle id as extras.
	 * NEW_TASK is needed because an Application context is not an Activity. If it is running, the
	 * trip starts directly on that instance.
	 */
	public void startAutomatedTrip(int vehicleId){
		if(LoggerActivity.instance == null){
			Log.v("Globals", "Starting LoggerActivity intent");
			Intent i = new Intent(this, LoggerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  );
			i.putExtra("INTENT_TRIP_ACTION", "START");
			i.putExtra("INTENT_TRIP_VEHICLE_ID", vehicleId);
			this.startActivity(i);
		} else {
			Log.v("Globals", "Init automatedTrip");
			LoggerActivity.instance.startTrip(vehicleId);
		}

	}

	/**
	 * Same pattern as startAutomatedTrip, with STOP as the action and no vehicle id.
	 */
	public void stopTrip(){
		if(LoggerActivity.instance == null){
			Intent i = new Intent(this, LoggerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  );
			i.putExtra("INTENT_TRIP_ACTION", "STOP");
			this.startActivity(i);
		} else {
			LoggerActivity.instance.onAutomatedTripEnd();
		}
	}

	/**
	 * Same pattern again, with PAUSE as the action.
	 */
	public void pauseTrip(){
		if(LoggerActivity.instance == null){
			Intent i = new Intent(this, LoggerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  );
			i.putExtra("INTENT_TRIP_ACTION", "PAUSE");
			this.startActivity(i);
		} else {
			LoggerActivity.instance.pauseTrip();
		}
	}

    /**
     * Runs from the handler that scheduleLicenceCheck posted. It queries purchases, records when
     * the check happened and clears the pending flag. Any exception is only logged, so no
     * timestamp is saved and the next scheduleLicenceCheck tries again.
     */
    private void checkLicence(){
        try{
            Log.i("FeatureController", "Licence Check - Started");
            SharedPreferences prefs = getPrefs();
            getFeatureController().checkPurchasedFeatures(prefs, this);

            SharedPreferences.Editor editor = getPrefs().edit();
            // The time is written only after checkPurchasedFeatures returns without throwing.
            editor.putLong("dateLastLicenseeCheck", new Date().getTime());
            editor.commit();
            licenceCheckPending = false;

            /*
                Kick off the unbind task a couple minutes later
                 */
            Handler handler = new Handler();
            // Two minutes later (1000*60*2 = 120,000 ms), the billing connection is released,
            // unless billing services are disabled or the helper has already gone.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(!FeatureController.servicesDisabled && FeatureController.billingHelper != null){
                        getFeatureController().disposeBilling(getApplicationContext());
                    }
                }
            }, 1000*60*2);

            Log.i("FeatureController", "Licence Check - Complete");
        } catch (Exception e) {
            Log.w("FeatureController", "Licence Check - Failed: " + e);
        }
    }

    /**
     * Queues a check when none has ever been recorded (the default 0), or when the last one is at
     * least a day old. Example: if the last check was 90,000,000 ms ago, that is more than
     * 86,400,000, so a check is queued.
     */
    public void scheduleLicenceCheck(){
        try{
            Long dateLastLicenseeCheck = getPrefs().getLong("dateLastLicenseeCheck", 0);
            // Despite its name, this holds the current time.
            Long dateIn24Hours = new Date().getTime();
            Log.i("FeatureController", "Licence Check - Init, now: " + dateIn24Hours + ", previous: " + dateLastLicenseeCheck);
            if(dateLastLicenseeCheck == 0 || dateLastLicenseeCheck <= dateIn24Hours - oneDayMillis){

                // Starts the Google Play billing binding only if no helper exists yet. The check
                // then runs 30 seconds after this point.
                if(FeatureController.billingHelper == null){
                    Log.d("FeatureController", "Licence Check - Attempting to bind to Google Play Service");
                    getFeatureController().setupBilling(this);
                }

                licenceCheckPending = true;
                // Binds to this thread's Looper, so the caller needs one, as the main thread has.
                Handler handler = new Handler();
                Log.i("FeatureController", "Licence Check - Scheduled License check in: 30seconds");

                handler.postDelayed(new Runnable() {
                    public void run() {
                        checkLicence();
                    }
                }, 1000*30);
            }
        } catch (Exception e) {
            Log.w("FeatureController", "Licence Check - Failed in thread start: " + e);
        }
    }

    /**
     * Follows the device's 24-hour setting. At 14:05 the 24-hour pattern gives "14:05" and the
     * other gives "02:05 PM" in an English locale. A new formatter is returned on every call.
     */
    public static SimpleDateFormat getTimeFormat(Context context){

        String pattern;
        if(android.text.format.DateFormat.is24HourFormat(context.getApplicationContext()) == true){
            pattern = "HH:mm";
        } else {
            pattern = "hh:mm aa";
        }
        return new SimpleDateFormat(pattern);
    }

	// Return just the currency symbol, not the full description because of space constraints.
    public String getCurrencySymbol(){

        // Once a symbol is stored, it is reused even if the device locale changes later.
        String symbol = getPrefs().getString("currencySymbol", null);
        if(symbol == null){
            try {
                // If the default locale has no currency, Currency.getInstance throws. The result
                // is then "$", which is not stored, so the lookup runs again on the next call.
                symbol = Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putString("currencySymbol", symbol);
                editor.commit();
            } catch (Exception ex){
                symbol = "$";
            }
        }

		return symbol;
	}

    /**
     * Readings are stored per registration. For example, registration ABC123 uses the key
     * lastOdometerValueABC123. Returns "" when remembering is switched off or when nothing other
     * than 0 has been stored.
     */
    public String getLastOdometerReading(String registration) {

        Boolean rememberReading = getPrefs().getBoolean("rememberOdometerReading", true);
		String key =  "lastOdometerValue"+registration;
        float newOdometerValue = getPrefs().getFloat(key, 0);
        Log.d("Globals", "Found new odometer reading value: "+newOdometerValue);

        if(rememberReading && newOdometerValue != 0){
            // Gives "12345.6" for 12345.6 with decimals on, or "12346" when they are off.
            // String.format follows the default locale, so the result may use a decimal comma.
            return formatFloat("%.1f", newOdometerValue);
        } else {
            return "";
        }

    }

    public void saveOdometerReading(int vehicleId, String registration) {
        try {
            // Takes the highest reading in the database for this vehicle and stores it under the
            // registration key.
            float newOdometerValue = getDatabase().getMaxOdometerReading(vehicleId);
            // A day entry has no odometer reading (0), so the remembered one is kept.
            if (newOdometerValue == 0) {
                return;
            }
            Log.d("Globals", "Updated odometer reading value: "+newOdometerValue);

            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putFloat("lastOdometerValue" + registration, newOdometerValue);
            editor.commit();
        } catch (Exception e){
            Crashlytics.logException(e);
        }
	}

	public void migrateOdometerKey(){
    	try {
			// Moves the old single key to the per-registration key of the vehicle named in
			// lastVehicleValue. If no last vehicle name is stored, the old key stays and the move
			// is tried again on the next call.
			if (getPrefs().contains("lastOdometerValue")) {
				String lastVehicleName = getPrefs().getString("lastVehicleValue", "");
				if (!TextUtils.isEmpty(lastVehicleName)) {
					// The lookup matches formatVehicleName output. If no vehicle matches, the old
					// value is removed without being copied.
					Vehicle v = findVehicleByName(lastVehicleName);

					SharedPreferences.Editor editor = getPrefs().edit();
					if (v != null) {
						String key = "lastOdometerValue" + v.getRegistration();
						editor.putFloat(key, getPrefs().getFloat("lastOdometerValue", 0));
					}

					editor.remove("lastOdometerValue");
					editor.commit();
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	public LogEntries createDefaultTrip() {

		// A new default LogEntries that starts and ends at the current time.
		return new LogEntries(1, new Date(), new Date());
	}

	public void onTerminate(){
		super.onTerminate();

        // Releases the billing connection if one is still open. Any failure is ignored.
        try {
            // Dispose of payments helper
            if(FeatureController.billingHelper != null){
                Log.d("FeatureController", "Application closing - unbinding service");
                getFeatureController().disposeBilling(this);
            }
        } catch (Exception ignored){
        }
	}

	public void loadUnitPreferences(){
		// Only the miles value selects miles. Anything else, including a missing setting, gives
		// kilometres.
		String preferredUnits = getPrefs().getString("distanceUnit", getString(R.string.pref_units_km));
		if(preferredUnits.equals(getString(R.string.pref_units_m))){
			distanceUnitName = getString(R.string.pref_units_m_name);
			distanceUnitAbbrev = getString(R.string.pref_units_m_abrev);
		} else { // km default
			distanceUnitName = getString(R.string.pref_units_km_name);;
			distanceUnitAbbrev = getString(R.string.pref_units_km_abrev);;
        }

		useDecimalPlaces = getPrefs().getBoolean("useDecimalPlaces", true);

        // Reflects the device's date format, so a change to that setting takes effect on the next
        // call here.
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
	}

    /**
     * Must run on the main thread, because the totals reload can redraw the reports summary. The
     * database delete runs in the background, while the in-memory list, totals, trip count and
     * date range update straight away.
     */
    public void deleteTrip(Trip trip) {
        final int tripId = trip.getTripId();

        Thread t = new Thread(new Runnable(){
            public void run(){
                android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                getDatabase().deleteLogEntry(tripId);
                setSummaryChanged(true); // The totals read below can still hold the trip
            }});
        t.start();

        getDefaultTrip().getLogEntries().remove(trip);
        getDistanceTotals(true); // Reload distance totals
        decrementTripCount();

        getDefaultTrip().loadDateRange(getApplicationContext());
    }

    /**
     * Removes the expense from the in-memory list at once and deletes the database row on another
     * thread. No totals are refreshed.
     */
    public void deleteFillup(Expense fillup) {
        final int fillupId = fillup.getId();

        Thread t = new Thread(new Runnable(){
            public void run(){
                android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                getDatabase().deleteExpense(fillupId);
            }});
        t.start();

        getDefaultTrip().getExpenses().remove(fillup);
    }

    /**
     * dbId is the value stored in the database, and desc is the display text. The declaration
     * order is not the dbId order (PARKING, with dbId 7, is second), so positions in
     * getExpenseTypeNames must be turned back into types with expenseTypeByDesc.
     */
    public enum EXPENSE_TYPE {

        FUEL(1, "Fuel"), PARKING(7, "Parking"), TOLL(8, "Toll"), REGISTRATION(2, "Registration"), INSURANCE(3, "Insurance"),
        MEMBERSHIP_FEE(4, "Membership Fee"), CLIENT(9, "Client Expense"), SERVICE(5, "Service"), OTHER(6, "Other");

        public int dbId;
        public String desc;

        EXPENSE_TYPE(int dbId, String desc) {
            this.dbId = dbId;
            this.desc = desc;
        }
    }

    /**
     * offset skips leading constants, and allRow puts "All" first. Example: with offset 1 and
     * allRow true, the size is 9 - 1 + 1 = 9, slot 0 is "All" and slot 1 is "Parking" (i=1 gives
     * 1-1+1). offset must be between 0 and 9.
     */
    public static String[] getExpenseTypeNames(int offset, boolean allRow) {
        EXPENSE_TYPE[] expenseObjs = EXPENSE_TYPE.values();
        String[] expenseNames = new String[expenseObjs.length-offset + (allRow ? 1 : 0)];

        if(allRow) {
            expenseNames[0] = "All";
        }

        for(int i = offset; i < expenseObjs.length; i++) {
            expenseNames[i-offset+(allRow ? 1 : 0)] = expenseObjs[i].desc;
        }

        return expenseNames;
    }

    public enum BLOB_TYPE {

        /**
         * The only blob kind, stored in the database as 1.
         */
        BITMAP(1);

        public int dbId;

        BLOB_TYPE(int dbId) {
            this.dbId = dbId;
        }
    }

    /**
     * Loads on first use. With reload set, it queries the database again and tries to redraw the
     * reports summary, ignoring any failure, such as the screen not existing.
     */
    public float[] getDistanceTotals(Boolean reload) {

        if(odometerReadings == null){
            odometerReadings = getDatabase().getDistanceTotals(-1, -1, -1); // Load Odometer totals
        } else if(reload) {
            odometerReadings = getDatabase().getDistanceTotals(-1, -1, -1); // Load Odometer totals

            try {
                ReportsFragment.instance.updateSummary();
            } catch (Exception exc) {}
        }

        return odometerReadings;
    }

    public void incrementTripCount(){
		++tripCount;
	}
	public void decrementTripCount(){
		--tripCount;
	}
	/**
	 * Without reload, returns the cached count, including any in-memory increments or decrements.
	 * With reload, it queries the database and tries to redraw the summary.
	 */
	public int getTripCount(Boolean reload){
		if(tripCount == -1){
			tripCount = getDatabase().getTripCount(-1, -1); // Load
		} else if(reload) {
			tripCount = getDatabase().getTripCount(-1, -1); // Load
			try {
				ReportsFragment.instance.updateSummary();
			} catch (Exception e){
			}
		}
		return tripCount;
	}
	/**
	 * Sets the cached count to 0 without touching the database. A later getTripCount(true) reloads
	 * the real value.
	 */
	public void resetTripCount() {
		tripCount = 0;
	}

    /**
     * Called on the worker thread once a trip is stored or updated; the count is read again on the
     * main thread, after the caller's own increment there, and the trips, so the history list
     * shows the stored order.
     */
    public void setTripsChanged(boolean changed){
        if(changed){
            // Posting to the main Looper runs the reloads on the UI thread, after any work already
            // queued there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    getTripCount(true);
                    getDefaultTrip().reload(getApplicationContext());
                }
            });
        }
    }

    /**
     * Called on the worker thread once a trip is stored, updated or deleted; the distance totals
     * are read again and the summary redrawn, on the main thread, and the checkpoints validated
     * again.
     */
    public void setSummaryChanged(boolean changed){
        if(changed){
            // Same main-thread posting as in setTripsChanged. loadReportData then starts its own
            // background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    getDistanceTotals(true);
                    loadReportData();
                }
            });
        }
    }

    /**
     * Remembers the vehicle of the last stored trip: its display name, which the forms select
     * next time, and its highest odometer reading.
     */
    public void setLastVehicle(int vehicleId, String registration){
        // If the id is not in the vehicle list, the name is not stored, but the odometer reading
        // is still saved.
        Vehicle v = findVehicleById(vehicleId);
        if(v != null){
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("lastVehicleValue", formatVehicleName(v));
            editor.commit();
        }
        saveOdometerReading(vehicleId, registration);
    }
	
	// Rebuild the display names for the vehicle list
	public void rebuildVehicleNames() {
		// Assumes vehicles is loaded. Each name goes at the same index as its vehicle.
		vehicleNames = new String[vehicles.size()];
		int i = 0;
		for(Vehicle item : vehicles){
			vehicleNames[i] = formatVehicleName(item);
			++i;
		}
	}
	
	/**
	 * Examples: ABC123 with make Ford and model Focus gives "ABC123 (Ford - Focus)", with only the
	 * make gives "ABC123 (Ford)", and with neither gives "ABC123". This text is also the key for
	 * findVehicleByName, getVehicleIdByName and the stored lastVehicleValue, so changing the
	 * format breaks matches against saved names.
	 */
	public String formatVehicleName(Vehicle v){
		
		String name = "";
		try {
			name = v.getRegistration();

			if(v.getMake() != null && !v.getMake().isEmpty() && v.getModel() != null && !v.getModel().isEmpty()){
				name += " ("+v.getMake()+" - "+v.getModel()+")";
			} else if (v.getMake() != null && !v.getMake().isEmpty()){
				name += " ("+v.getMake()+")";
			} else if (v.getModel() != null && !v.getModel().isEmpty()){
				name += " ("+v.getModel()+")";
			}
		} catch (Exception e){
			// Any exception, such as a null vehicle, gives an empty name.
			name = "";
		}
		
		return name;
	}
	
	public static boolean isValidEmail(String email) {
	       boolean isValid = false;

	       String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	       CharSequence inputStr = email;

	       Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	       Matcher matcher = pattern.matcher(inputStr);
	       if (matcher.matches()) {
	           isValid = true;
	       }
	       return isValid;
	}

    public static String formatFloat(String baseFormat, float value){
        if(!useDecimalPlaces) {
            // Rounds half up, so 12.5 becomes "13". Otherwise the value is formatted with the
            // caller's pattern in the default locale.
            return String.valueOf(Math.round(value));
        } else {
            return String.format(baseFormat, value);
        }
    }

    /**
     * Same as formatFloat, for doubles.
     */
    public static String formatDoubleOrRounded(String baseFormat, double value){
        if(!useDecimalPlaces) {
            return String.valueOf(Math.round(value));
        } else {
            return String.format(baseFormat, value);
        }
    }

    /**
     * Always applies the pattern, whatever useDecimalPlaces says.
     */
    public static String formatDouble(String baseFormat, double value){
        return String.format(baseFormat, value);
    }

    public static float parseLocaleFloat(String value){
        // Every comma becomes a dot, so "12,5" parses as 12.5. Input such as "1,234.5" becomes
        // "1.234.5" and throws NumberFormatException, and null throws as well.
        if(value.contains(",")){
            value = value.replace(',', '.');
        }
        return Float.parseFloat(value);
    }

	/**
	 * Linear search by stored id. Returns null for an unknown id such as 10.
	 */
	public static EXPENSE_TYPE expenseTypeById(int id){
        for (EXPENSE_TYPE obj : EXPENSE_TYPE.values()) {
            if(obj.dbId == id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against the English descriptions. Returns null otherwise.
     */
    public static EXPENSE_TYPE expenseTypeByDesc(String desc){
        for (EXPENSE_TYPE obj : EXPENSE_TYPE.values()) {
            if(obj.desc.equals(desc)) {
                return obj;
            }
        }
        return null;
    }

	/**
	 * Returns null for any id other than those declared.
	 */
	public static BLOB_TYPE blobTypeById(int id){
        for (BLOB_TYPE obj : BLOB_TYPE.values()) {
            if(obj.dbId == id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * The default preferences file. User tags live in a separate file named userTags.
     */
    public SharedPreferences getPrefs() {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    /**
     * Each fragment is tried on its own. A null static instance throws, which is caught and
     * logged, so the other fragments still reload.
     */
    public static void reloadAds() {
        try {
            EntryFragment.instance.loadAds();
        } catch (Exception e){
            Log.w("Ads", "reloadAds - Failed to reload EntryFragment ads, stack: "+e);
        }

        try {
            HistoryHolderFragment.instance.updateAds();
        } catch (Exception e){
            Log.w("Ads", "reloadAds - Failed to reload HistoryHolderFragment ads, stack: "+e);
        }

        try {
            ReportsFragment.instance.loadAds();
        } catch (Exception e){
            Log.w("Ads", "reloadAds - Failed to reload ReportsFragment ads, stack: "+e);
        }

        try {
            AboutFragment.instance.loadAds();
        } catch (Exception e){
            Log.w("Ads", "reloadAds - Failed to reload AboutFragment ads, stack: "+e);
        }
    }

    public DatabaseHelper getDatabase() {
        if(database == null) {
            database = new DatabaseHelper(this);
        }
        return database;
    }

    public LogEntries getDefaultTrip() {
        return trips.get(0);
    }

    public ArrayList<Reminder> getCheckpoints() {
        return checkpoints;
    }

    /**
     * When the tags are missing, they load synchronously on the caller's thread. The live list is
     * returned, not a copy.
     */
    public ArrayList<String> getUserTags() {
        if(userTags == null){
            loadUserTags();
        }
        return userTags;
    }

    public ArrayList<DeviceInfo> getBluetoothDevices(){
        String jsonString = getPrefs().getString("bluetooth_devices", null);

        Type listType = new TypeToken<List<DeviceInfo>>(){}.getType();
        // Gson returns null for a missing (null) string, and that becomes an empty list. A new
        // list is built on every call, so changes are kept only through saveBluetoothDevices.
        ArrayList<DeviceInfo> devices = new Gson().fromJson(jsonString, listType);
        if(devices == null){
            devices = new ArrayList<DeviceInfo>();
        }

        return devices;

    }

    public void saveBluetoothDevices(List<DeviceInfo> devices){
        // Replaces the whole stored list with this one.
        String jsonString = new Gson().toJson(devices);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("bluetooth_devices", jsonString);
        editor.commit();
    }

    /**
     * Returns the live list, so callers that change it must also call rebuildVehicleNames.
     */
    public List<Vehicle> getVehicles() {
        if(vehicles == null){
            loadVehicles();
        }

        return vehicles;
    }

    public FeatureController getFeatureController() {
        return featureController;
    }

    public ArrayList<ServiceSchedule> getReportEntries() {
        if(reportEntries == null){
            return new ArrayList<ServiceSchedule>();
        }
        return reportEntries;
    }

    /**
     * Raw comparator used to sort the tags. A null tag throws in compareToIgnoreCase.
     */
    class CaseInsensitiveComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {

            String s1 = (String) obj1;
            String s2 = (String) obj2;
            return compareIgnoreCase(s1, s2);
        }
        public int compareIgnoreCase(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    }

    public void saveUserTags() {

        // Writes the count plus one key per index. Old keys beyond the new count stay but are
        // never read, because loading stops at userTags_size. The tags are copied here, on the
        // thread that edits them, and not while a load refills them.
        final ArrayList<String> tags;
        synchronized (this) {
            tags = new ArrayList<String>(userTags);
        }
        Thread t = new Thread(new Runnable(){
            public void run(){
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Mode 0 is Context.MODE_PRIVATE, on the userTags preferences file.
                SharedPreferences prefs = Globals.this.getSharedPreferences("userTags", 0);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putInt("userTags_size", tags.size());
                int i = 0;
                for (String tag : tags) {
                    editor.putString("userTags_" + i++, tag);
                }

                editor.commit();
            }});
        t.start();
    }

    public void loadUserTagsAsync(){

        Thread t = new Thread(new Runnable(){
            public void run(){
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                loadUserTags();
            }});
        t.start();
    }

    /**
     * Clears and refills the same list object, so existing references see the new tags. On any
     * failure, including a null entry breaking the sort, the field is replaced by a new empty list
     * and the error is reported.
     */
    private synchronized void loadUserTags() {
        try {
            if(userTags == null) {
                userTags = new ArrayList<String>();
            }
            userTags.clear();

            SharedPreferences prefs = getSharedPreferences("userTags", 0);
            int size = prefs.getInt("userTags_size", 0);
            for (int i = 0; i < size; i++) {
                // A missing key gives a null entry here.
                userTags.add(prefs.getString("userTags_" + i, null));
            }

            Collections.sort(userTags, new CaseInsensitiveComparator());

        } catch (Exception e) {
            userTags = new ArrayList<String>();
            Crashlytics.log(Log.ERROR, "Globals", stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }

    private void loadVehicles() {
        try {
            // On failure, vehicles becomes empty but vehicleNames is not rebuilt, so it keeps its
            // earlier contents or stays null.
            vehicles = getDatabase().getVehicleList();

            rebuildVehicleNames();
        } catch (Exception e) {
            vehicles = new ArrayList<Vehicle>();
            Crashlytics.log(Log.ERROR, "Globals", stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }

    /**
     * Example: with names ["A","B"] and allRow set, the result is ["All Vehicles","A","B"]. The
     * pre-increment puts the first name at index 1. Without allRow, the cached array itself is
     * returned.
     */
    public String[] getVehicleNameList(boolean allRow){

        if(vehicleNames == null) {
            loadVehicles();

        }

        String[] returnedNames;
        if(allRow) {
            String[] names = vehicleNames;
            if (names == null) {
                names = new String[]{};
            }
            returnedNames = new String[names.length + 1];

            returnedNames[0] = "All Vehicles";

            int i = 0;
            for (String name : names) {
                returnedNames[++i] = name;
            }
        } else {
            if (vehicleNames == null) {
                returnedNames = new String[]{};
            } else {
                returnedNames = vehicleNames;
            }
        }

        return returnedNames;
    }

    /**
     * Matches the exact formatted display name. Returns null when nothing matches or when loading
     * fails.
     */
    public Vehicle findVehicleByName(String name){

        try {
            if (vehicles == null) {
                loadVehicles();
            }

            for (Vehicle item : vehicles) {
                if (formatVehicleName(item).equals(name)) {
                    return item;
                }
            }
        }catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Globals", "Failed to loadVehicle, stack: "+ stackTraceToString(e));
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Loads the list if needed. Returns null when no vehicle matches or on failure.
     */
    public Vehicle findVehicleById(int vehicleId){
        try {
            if (vehicles == null) {
                loadVehicles();
            }

            for (Vehicle item : vehicles) {
                if (item.getVehicleId() == vehicleId) {
                    return item;
                }
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Globals", "Failed to loadVehicle, stack: "+ stackTraceToString(e));
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Does not load the list and catches nothing, so vehicles must already be loaded.
     */
    public Vehicle findVehicleByIdUnchecked(int vehicleId){
        for(Vehicle item : vehicles){
            if(item.getVehicleId() == vehicleId){
                return item;
            }
        }
        return null;
    }


    /**
     * Returns -1 when no display name matches. The list must already be loaded.
     */
    public int getVehicleIdByName(String name){

		for(Vehicle item : vehicles){
			if(formatVehicleName(item).equals(name)){
				return item.getVehicleId();
			}
		}
		return -1;
	}

	/**
	 * The vehicle goes to the front of the list and the names are rebuilt at once. Its database id
	 * is set only later on the worker thread, so until the insert finishes the item keeps the id
	 * it held before.
	 */
	public void addVehicle(final Vehicle item){
		Thread t = new Thread(new Runnable(){
			public void run(){
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				int vehicleId = getDatabase().addVehicle(item.toContentValues());
				item.setVehicleId(vehicleId);
			}});
		t.start();

		vehicles.add(0, item);
		rebuildVehicleNames();
	}

	/**
	 * After the database delete, the totals and trip count reload on the worker thread. The list
	 * and names update at once.
	 */
	public void removeVehicle(Vehicle item){

        final int vehicleId = item.getVehicleId();
        Thread t = new Thread(new Runnable(){
            public void run(){
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                getDatabase().deleteVehicle(vehicleId);
                getDistanceTotals(true); // Reload distance totals
                getTripCount(true); // Reload trip count
            }});
        t.start();

        vehicles.remove(item);
		rebuildVehicleNames();
	}

	/**
	 * Only writes to the database. The caller has already changed the item, and the display names
	 * are not rebuilt here.
	 */
	public void updateVehicle(final Vehicle item){

        Thread t = new Thread(new Runnable(){
            public void run(){
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                getDatabase().updateVehicle(item.getVehicleId(), item.toContentValues());
            }});
        t.start();
    }

	/**
	 * Returns the full printed stack trace, or just toString if printing fails.
	 */
	public static String stackTraceToString(Exception e){
		String newMessage;
		try{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			newMessage = sw.toString();
		} catch (Exception nestedException){
			newMessage = e.toString();
		}
		return newMessage;
	}

    /**
     * Resets the label to the hint colour now and on every selection. The spinner's current
     * listener is wrapped, so call this after the form sets its own listener, or the form's later
     * listener will replace this one.
     */
    public void bindSpinnerColor(Spinner spinner, final TextView label){
        label.setTextColor(getResources().getColor(R.color.hint_opaque_text));
        // The form's own listener, e.g. the one that fills the vehicle's odometer, keeps running
        final AdapterView.OnItemSelectedListener formListener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                label.setTextColor(getResources().getColor(R.color.hint_opaque_text));
                if (formListener != null)
                    formListener.onItemSelected(adapterView, view, position, id);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
    }

    /**
     * Clears the error state now and on every text change. Each call adds another watcher.
     */
    public void bindEditTextColor(final EditText editText, final TextView label){
        editText.setError(null); // One reason of clearing errors would be if the user fixes the error
        label.setTextColor(getResources().getColor(R.color.hint_opaque_text));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                label.setTextColor(getResources().getColor(R.color.hint_opaque_text));
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Marks a label as invalid. The bind methods above restore the hint colour once the user
     * changes the field.
     */
    public void setErrorColor(TextView label){
        label.setTextColor(Color.RED);
    }

    public static void initActivity(Activity activity){
    }

    /**
     * Checks whether a permission is granted and requests it when missing.
     */
    public static boolean checkPermission(Activity activity, String permissionName, int messageId ) {

        // Returns true only if the permission is already granted. Otherwise it shows a toast of
        // the message followed by the permission name, logs the request, asks for the permission
        // and returns false, and the answer arrives later through the activity's permission
        // callback.
        boolean hasPermission = false;
        if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, ""+activity.getString(messageId)+" "+permissionName, Toast.LENGTH_LONG).show();

            // This is true when the user has already denied the permission once, which is logged
            // as an error. A first-time request is logged as a warning.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                Crashlytics.log(Log.ERROR, "Permissions", "Missing permission: "+permissionName);
            } else {
                Crashlytics.log(Log.WARN, "Permissions", "Permission requested: "+permissionName);
            }

            if(permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                // Storage permissions share one request code
                ActivityCompat.requestPermissions(activity,
                        new String[]{ permissionName },
                        201);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{ permissionName },
                        202);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

}
