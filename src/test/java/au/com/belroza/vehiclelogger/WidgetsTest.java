/*
 * Exercises the app's home-screen widgets end to end under Robolectric: placing and configuring
 * them, what they show during a trip, and what their buttons start or store. Helpers place a
 * widget, run its configure screen with a chosen vehicle row, then tap views on the widget as the
 * host drew it and read back its text and icon. Widget state goes through the shadow
 * AppWidgetManager, shared preferences and the log database. Each test begins from cleared static
 * state so that screens and widget fields from earlier tests do not leak in.
 */
package au.com.belroza.vehiclelogger;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.MainWidgetConfigActivity;
import au.com.belroza.vehiclelogger.activities.WidgetFuelActivity;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.widgets.MainWidgetProvider;
import au.com.belroza.vehiclelogger.widgets.MediumWidgetEntryProvider;
import au.com.belroza.vehiclelogger.widgets.SmallWidgetDayProvider;
import au.com.belroza.vehiclelogger.widgets.SmallWidgetFuelProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base supplying globals(), idle(), waitFor(), startApp() and the Vehicle form of addVehicle
 * used throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTestSupport {

    /**
     * The shadow holds every widget created here; createWidget and getViewFor go through it, so
     * all widget ids are scoped to this one manager.
     */
    private ShadowAppWidgetManager home() {
        return shadowOf(AppWidgetManager.getInstance(globals()));
    }

    /** Static state as a new process has it: earlier tests' screens and widget states are gone. */
    @Before
    public void newProcess() {
        // Robolectric reuses the JVM across tests, so static screen references would otherwise
        // point at activities from an earlier test.
        LoggerActivity.instance = null;
        TripWizardFragment.instance = null;
        // Only these two providers keep trip display fields in statics; the small providers are
        // not reset here.
        for (Class<?> provider : new Class<?>[] { MainWidgetProvider.class, MediumWidgetEntryProvider.class }) {
            // Fields are set by name through reflection, so renaming one in a provider makes this
            // line fail at run time rather than at compile time.
            ReflectionHelpers.setStaticField(provider, "tripState", null);
            ReflectionHelpers.setStaticField(provider, "tripDesc", null);
            for (String field : new String[] { "gpsTime", "tripDistance", "gpsSpeed" })
                ReflectionHelpers.setStaticField(provider, field, null);
        }
    }

    private Vehicle addVehicle(String registration) {
        // Vehicles added through this overload get a stored reading; vehicles added straight
        // through the base helper get none, which tripButtonStartsAndStopsTrip relies on.
        final Vehicle vehicle = addVehicle(new Vehicle("Ford", "Ranger", "3.2", registration, false));
        // The odometer reading the add vehicle form stores with it
        globals().getPrefs().edit().putFloat("lastOdometerValue" + registration, 1000f).commit();
        return vehicle;
    }

    /** Places a widget as the launcher does: the provider draws it, then its configure screen runs. */
    private int placeWidget(Class<? extends AppWidgetProvider> provider, int layout, int vehicleRow) {
        int widgetId = home().createWidget(provider, layout);
        ActivityController<MainWidgetConfigActivity> config = configure(widgetId);
        ListView list = (ListView) config.get().findViewById(R.id.widgetVehicleList);
        // The row is a list position in the adapter; in tripButtonStartsAndStopsTrip row 1 is the
        // second vehicle added, as its saved-trip assertion confirms.
        list.performItemClick(list.getAdapter().getView(vehicleRow, null, list), vehicleRow, vehicleRow);
        // Lets the configure screen's posted work and the resulting widget update run before
        // callers read the widget.
        idle(100);
        return widgetId;
    }

    private ActivityController<MainWidgetConfigActivity> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(globals(), MainWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so the vehicle list is
        // populated before any click.
        return Robolectric.buildActivity(MainWidgetConfigActivity.class, intent).setup();
    }

    /** Taps a view on the widget as the home screen shows it. */
    private void tap(int widgetId, int viewId) {
        // performClick on the drawn view fires the pending intent the provider attached, sending
        // its broadcast or starting its activity.
        home().getViewFor(widgetId).findViewById(viewId).performClick();
        // The longer idle leaves time for the broadcast and any work it posts, such as a redraw or
        // a database write.
        idle(500);
    }

    private String text(int widgetId, int viewId) {
        // String.valueOf turns null text into "null" rather than throwing, so a missing value
        // fails the assertion instead of erroring.
        return String.valueOf(((TextView) home().getViewFor(widgetId).findViewById(viewId)).getText());
    }

    private int icon(int widgetId) {
        ImageView view = (ImageView) home().getViewFor(widgetId).findViewById(R.id.widget_tripAction);
        // Compares by the resource id the drawable was built from, so tests can assert against
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addAndConfigureMainWidget() {
        Vehicle vehicle = addVehicle("WID001");
        int widgetId = home().createWidget(MainWidgetProvider.class, R.layout.widget_main);
        // Before configuration no vehicle is bound, so the name slot is empty.
        assertEquals("", text(widgetId, R.id.vehicleName));

        ActivityController<MainWidgetConfigActivity> config = configure(widgetId);
        ListView list = (ListView) config.get().findViewById(R.id.widgetVehicleList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(100);

        // Selecting a row must both finish the screen with RESULT_OK and echo the widget id; the
        // launcher keeps a widget only when its configure screen answers that way.
        assertTrue(config.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertEquals(widgetId, shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The id and the formatted name are stored per widget under keys that end with the widget
        // id.
        assertEquals(vehicle.getVehicleId(), globals().getPrefs().getInt("widget_vehicle_" + widgetId, 0));
        String name = globals().formatVehicleName(vehicle);
        assertEquals(name, globals().getPrefs().getString("widget_vehicle_string_" + widgetId, null));
        assertEquals(name, text(widgetId, R.id.vehicleName));

        // The widget's config button opens the same screen again for this widget; back cancels it
        tap(widgetId, R.id.widget_config);
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // start.
        Intent started = shadowOf(globals()).getNextStartedActivity();
        assertEquals(MainWidgetConfigActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MainWidgetConfigActivity> again = Robolectric.buildActivity(MainWidgetConfigActivity.class, started).setup();
        // Back gives RESULT_CANCELED yet leaves the earlier binding in preferences untouched.
        again.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again.get()).getResultCode());
        assertEquals(name, globals().getPrefs().getString("widget_vehicle_string_" + widgetId, null));
    }

    /** Location allowed and GPS on, as on a phone set up for GPS trips. */
    private void gpsOn() {
        shadowOf(globals()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) globals().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy, wall time and elapsed-realtime nanos are all set because Location.isComplete
        // requires them for a fix to be accepted.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) globals().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(100);
    }

    /** The host's part in binding GpsService, as startApp plays it. */
    private void bindGpsService() {
        Intent gps = new Intent(globals(), GpsService.class);
        // The service is created outside any bind so that its binder can be registered as the
        // answer to the app's bindService for this component.
        gpsService = Robolectric.buildService(GpsService.class, gps).create().get();
        shadowOf(globals()).setComponentNameAndServiceForBindService(new ComponentName(globals(), GpsService.class), gpsService.onBind(gps));
    }

    private int tripCount() {
        // Counts entries in the default trip log as stored in the database, not in memory.
        return globals().getDatabase().getLogEntryCount(globals().getDefaultTrip().getLogId());
    }

    @Test
    public void tripStateShownOnWidgets() {
        addVehicle("WID002");
        LoggerActivity activity = startApp();
        gpsOn();
        int main = placeWidget(MainWidgetProvider.class, R.layout.widget_main, 0);
        int medium = placeWidget(MediumWidgetEntryProvider.class, R.layout.widget_medium_entry, 0);

        // The wizard's broadcast: a GPS trip searching for a fix
        View wizard = TripWizardFragment.instance.getView();
        ((EditText) wizard.findViewById(R.id.createOdomStart)).setText("1000");
        ((EditText) wizard.findViewById(R.id.createDesc)).setText("Site visit");
        // Starting a trip from the menu sends the wizard's broadcast to both providers.
        shadowOf(activity).clickMenuItem(R.id.action_trip);
        idle(500);
        for (int widgetId : new int[] { main, medium }) {
            // With no fix yet, both widget types show the same searching text and the stop icon.
            assertEquals("GPS Search", text(widgetId, R.id.widget_tripDesc));
            assertFalse(text(widgetId, R.id.widget_tripTime).isEmpty());
            assertEquals(R.drawable.widget_stop, icon(widgetId));
        }

        // TripTracker's broadcast once the GPS has a fix: the distance takes the description slot
        fix(-27.4700, 153.0200);
        // Six seconds of looper time pass between the two fixes.
        idle(6000);
        fix(-27.4700, 153.0210);
        for (int widgetId : new int[] { main, medium }) {
            // Once fixes arrive, the description slot shows distance with two decimals plus the
            // unit abbreviation, and the timer restarts at 00:00.
            assertEquals("0.00" + Globals.distanceUnitAbbrev, text(widgetId, R.id.widget_tripDesc));
            assertEquals("00:00", text(widgetId, R.id.widget_tripTime));
            assertEquals(R.drawable.widget_stop, icon(widgetId));
        }
    }

    @Test
    public void tripButtonStartsAndStopsTrip() {
        addVehicle("WID003");
        // A van that never had a reading, while the trip form shows the other vehicle
        Vehicle vehicle = addVehicle(new Vehicle("Toyota", "Hiace", "2.8", "WID005", false));
        startApp();
        gpsOn();
        int widgetId = placeWidget(MainWidgetProvider.class, R.layout.widget_main, 1);

        // The first tap opens the trip wizard at step 1 and switches the widget icon to stop.
        tap(widgetId, R.id.widget_tripAction);
        assertEquals(1, TripWizardFragment.tripStep);
        assertEquals(R.drawable.widget_stop, icon(widgetId));

        tap(widgetId, R.id.widget_tripAction);
        // The save happens off the tap's immediate path, so the test waits until the log holds
        // exactly one entry; get(0) is then that entry.
        waitFor(() -> tripCount() == 1);
        Trip saved = globals().getDatabase().getLogEntries(globals().getDefaultTrip().getLogId(), globals(), -1, -1, -1, -1, false, false, false, null).get(0);
        assertEquals(vehicle.getVehicleId(), saved.getVehicle().getVehicleId());
        // The widget's van was added with no stored reading, so the trip starts at odometer 0 even
        // though the form shows the other vehicle.
        assertEquals(0f, saved.getOdometerStart(), 0f);
        assertEquals(globals().getString(R.string.automated_trip_desc), saved.getDescription());
        // After saving, the widget returns to "Ready" with the start icon.
        assertEquals("Ready", text(widgetId, R.id.widget_tripDesc));
        assertEquals(R.drawable.widget_start, icon(widgetId));
    }

    @Test
    public void tripStartWithAppClosedOpensAppAndStartsTrip() {
        addVehicle("WID004");
        // Only the GPS service is bound and no activity is started, so the widget acts as if the
        // app were closed.
        bindGpsService();
        int widgetId = placeWidget(MediumWidgetEntryProvider.class, R.layout.widget_medium_entry, 0);
        tap(widgetId, R.id.widget_tripAction);

        Intent started = shadowOf(globals()).getNextStartedActivity();
        assertEquals(LoggerActivity.class.getName(), started.getComponent().getClassName());
        // The widget asks the main screen to start a trip through the INTENT_TRIP_ACTION extra.
        assertEquals("START", started.getStringExtra("INTENT_TRIP_ACTION"));
        gpsOn();
        // GPS is enabled only now, before the main screen handles the START request.
        Robolectric.buildActivity(LoggerActivity.class, started).setup();
        idle(2000);
        // Handling START shows the find-GPS view of the trip wizard.
        assertEquals(View.VISIBLE, TripWizardFragment.instance.getView().findViewById(R.id.trip_findgps).getVisibility());
    }

    @Test
    public void dayButtonLogsDayOnceForWidgetVehicle() {
        Vehicle vehicle = addVehicle("WID005");
        int small = placeWidget(SmallWidgetDayProvider.class, R.layout.widget_small_day, 0);
        int main = placeWidget(MainWidgetProvider.class, R.layout.widget_main, 0);

        tap(small, R.id.widget_logDay);
        // The small day widget confirms with a toast before the entry is written, so the count is
        // awaited afterwards.
        assertEquals(globals().getString(R.string.club_trip_complete), ShadowToast.getTextOfLatestToast());
        waitFor(() -> tripCount() == 1);
        Trip day = globals().getDatabase().getLogEntries(globals().getDefaultTrip().getLogId(), globals(), -1, -1, -1, -1, false, false, false, null).get(0);
        assertTrue(day.isDayEntry());
        assertEquals(vehicle.getVehicleId(), day.getVehicle().getVehicleId());

        // The same day again, from the main widget, is refused
        tap(main, R.id.widget_logDay);
        assertEquals(globals().getString(R.string.club_trip_duplicate), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(1, tripCount());

        // In a new process the log in memory is empty: the stored day is still refused
        globals().getDefaultTrip().clearLists();
        tap(small, R.id.widget_logDay);
        assertEquals(globals().getString(R.string.club_trip_duplicate), ShadowToast.getTextOfLatestToast());

        // The day, with no odometer, leaves the vehicle's remembered reading for the fuel screen
        tap(main, R.id.widget_logFuel);
        WidgetFuelActivity fuel = Robolectric.buildActivity(WidgetFuelActivity.class, shadowOf(globals()).getNextStartedActivity()).setup().get();
        // The day entry carries no odometer, so the fuel screen still offers the 1000f stored at
        // setup, formatted as "1000.0".
        assertEquals("1000.0", ((EditText) fuel.findViewById(R.id.fuelOdomReading)).getText().toString());
    }

    @Test
    public void dayButtonOfUnconfiguredWidgetLogsNothing() {
        addVehicle("WID006");
        // The widget is created without running configure, so no vehicle preference exists for its
        // id.
        int widgetId = home().createWidget(SmallWidgetDayProvider.class, R.layout.widget_small_day);
        tap(widgetId, R.id.widget_logDay);
        idle(500);
        assertEquals(0, tripCount());
        // An unconfigured day button writes no entry and shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void fuelButtonsOpenFuelScreenForWidgetVehicle() {
        Vehicle vehicle = addVehicle("WID007");
        int main = placeWidget(MainWidgetProvider.class, R.layout.widget_main, 0);
        int small = placeWidget(SmallWidgetFuelProvider.class, R.layout.widget_small_fuel, 0);
        for (int widgetId : new int[] { main, small }) {
            tap(widgetId, R.id.widget_logFuel);
            Intent started = shadowOf(globals()).getNextStartedActivity();
            assertEquals(WidgetFuelActivity.class.getName(), started.getComponent().getClassName());
            // The vehicle is passed by id under this fully qualified extra key.
            assertEquals(vehicle.getVehicleId(), started.getIntExtra("au.com.belroza.vehiclelogger.intent.vehicleId", -1));
            WidgetFuelActivity fuel = Robolectric.buildActivity(WidgetFuelActivity.class, started).setup().get();
            // The header is the dialog text formatted with the vehicle's registration.
            assertEquals(String.format(globals().getString(R.string.widget_small_fuel_dialog_text), "WID007"),
                    ((TextView) fuel.findViewById(R.id.fuelHeader)).getText().toString());
        }
    }

    @Test
    public void openAppFromEachWidget() {
        // The open-app button works on widgets that were never configured.
        int[] widgets = { home().createWidget(MainWidgetProvider.class, R.layout.widget_main),
                home().createWidget(MediumWidgetEntryProvider.class, R.layout.widget_medium_entry),
                home().createWidget(SmallWidgetDayProvider.class, R.layout.widget_small_day),
                home().createWidget(SmallWidgetFuelProvider.class, R.layout.widget_small_fuel) };
        for (int widgetId : widgets) {
            tap(widgetId, R.id.widget_openApp);
            Intent started = shadowOf(globals()).getNextStartedActivity();
            assertEquals(LoggerActivity.class.getName(), started.getComponent().getClassName());
            // The widget starts the activity from outside an activity, so the intent must carry
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void removingWidgetClearsItsPreferences() {
        addVehicle("WID008");
        int widgetId = placeWidget(MediumWidgetEntryProvider.class, R.layout.widget_medium_entry, 0);
        assertTrue(globals().getPrefs().contains("widget_vehicle_" + widgetId));

        // What the system sends the provider when the home screen deletes the widget
        globals().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(globals(), MediumWidgetEntryProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle(100);
        // Deletion removes both per-widget keys, the vehicle id and the display name.
        assertFalse(globals().getPrefs().contains("widget_vehicle_" + widgetId));
        assertFalse(globals().getPrefs().contains("widget_vehicle_string_" + widgetId));
    }
}
