/*
 * Drives the trip wizard from start to end. Each test seeds vehicles and preferences, starts the
 * logger activity, types into and clicks the wizard's panels, and then checks the shown panel, the
 * menu title, widget broadcasts, database rows and preferences. The helpers look up every id in
 * the view field, so start, rotate and restart reload it together with the activity field each
 * time the activity is rebuilt. GPS trips run the recorded service start by hand and feed location
 * fixes timed by the shared fixTime clock.
 */
package au.com.belroza.vehiclelogger;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.MapViewActivity;
import au.com.belroza.vehiclelogger.fragments.EntryFragment;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripsTest extends AppTestSupport {

    /**
     * Replaced on each start, rotation and restart; a stale value would point at a detached
     * screen.
     */
    private LoggerActivity activity;
    private View view;
    private Vehicle vehicle;

    @Test
    public void manualTripIsStoredWithItsDistance() {
        start();
        pickVehicle();
        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Client visit");
        // Marks the trip personal, so the stored row has personal 1 and business 0.
        click(R.id.tripPersonal);
        // Clicking clears the tick, so the row gets gps 0 and the wizard goes straight to the
        // in-progress panel.
        click(R.id.createGPS); // ticked by default
        click(R.id.createButton);
        // Checks that the running trip survives a configuration change mid-trip.
        rotate();
        assertStep(R.id.trip_inprogress, R.string.action_trip_stop, "inprogress");

        click(R.id.progressStop);
        assertStep(R.id.trip_finish, R.string.action_trip_end, "confirm");
        // The end reading starts out as the start reading, formatted as a float.
        assertEquals("1000.0", text(R.id.endOdomEnd));
        type(R.id.endOdomEnd, "1012.5");
        click(R.id.endButton);
        assertStep(R.id.trip_create, R.string.action_trip_start, "idle");

        // Polled, since the row need not exist yet when the end click returns.
        waitFor(() -> count("SELECT * FROM logentries") == 1);
        Cursor row = row("SELECT * FROM logentries");
        assertEquals("Client visit", row.getString(row.getColumnIndex("description")));
        assertEquals(1000f, row.getFloat(row.getColumnIndex("odomoter_start")), 0.01);
        assertEquals(1012.5f, row.getFloat(row.getColumnIndex("odomoter_end")), 0.01);
        // 1012.5 − 1000 gives a distance of 12.5.
        assertEquals(12.5f, row.getFloat(row.getColumnIndex("distance")), 0.01);
        assertEquals(vehicle.getVehicleId(), row.getInt(row.getColumnIndex("vehicle")));
        assertEquals(0, row.getInt(row.getColumnIndex("gps")));
        assertEquals(0, row.getInt(row.getColumnIndex("business")));
        assertEquals(1, row.getInt(row.getColumnIndex("personal")));
        row.close();
        // The last reading is kept per vehicle, under the key prefix followed by the registration.
        assertEquals(1012.5f, globals().getPrefs().getFloat("lastOdometerValueABC123", 0), 0.01);
        // The next trip's start field is prefilled from that stored reading.
        assertEquals("1012.5", text(R.id.createOdomStart));
        waitFor(() -> globals().getDistanceTotals(false)[1] == 12.5f);
        ListView history = (ListView) HistoryFragment.instance.getView().findViewById(R.id.logHistory);
        // Subtracting headers and footers leaves only the data rows, here the one trip.
        assertEquals(1, history.getAdapter().getCount() - history.getHeaderViewsCount() - history.getFooterViewsCount());
        TextView trips = (TextView) ReportsFragment.instance.getView().findViewById(R.id.reportTotalTrips);
        assertEquals(activity.getString(R.string.report_summary_trips) + " 1", trips.getText().toString());
    }

    @Test
    public void tripEndsFromItsOwnReadingAfterTheFormIsLeft() {
        addVehicle(new Vehicle("Toyota", "", "", "VAN001", false));
        // The van's stored reading must not take the place of the 1500 typed for this trip.
        globals().getPrefs().edit().putBoolean("rememberVehicle", false).putFloat("lastOdometerValueVAN001", 88131.2f).commit();
        start();
        ((Spinner) view.findViewById(R.id.createVehicle)).setSelection(1); // not the first, which a refresh selects
        idle(100);
        type(R.id.createOdomStart, "1500");
        type(R.id.createDesc, "Trip");
        ((CompoundButton) view.findViewById(R.id.createGPS)).setChecked(false);
        click(R.id.createButton);
        ViewPager entries = (ViewPager) EntryFragment.instance.getView().findViewById(R.id.entryPager);
        // Leaves the wizard page and comes back while the trip runs, so the panel is rebuilt from
        // its saved state.
        entries.setCurrentItem(1); // the day form, and back
        idle(300);
        entries.setCurrentItem(0);
        idle(300);
        click(R.id.progressStop);
        type(R.id.endOdomEnd, "1512");
        click(R.id.endButton);
        // Passes only if the start is 1500 and the distance is 1512 − 1500 = 12.
        waitFor(() -> count("SELECT * FROM logentries WHERE odomoter_start = 1500 AND distance = 12") == 1);
    }

    @Test
    public void changingVehicleFillsItsReadingAfterTrips() {
        addVehicle(new Vehicle("Toyota", "", "", "VAN001", false));
        globals().getPrefs().edit().putFloat("lastOdometerValueVAN001", 88131.2f).commit();
        start();
        pickVehicle("ABC123");
        // ABC123 has no stored reading, so the field is empty.
        assertEquals("", text(R.id.createOdomStart));
        manualTrip("15000", "15042.7");
        pickVehicle("VAN001");
        // Switching vehicles fills in each vehicle's own last reading, whether seeded or left by a
        // trip.
        assertEquals("88131.2", text(R.id.createOdomStart));
        pickVehicle("ABC123");
        assertEquals("15042.7", text(R.id.createOdomStart));
    }

    @Test
    public void gpsTripTracksItsRouteAndPauses() {
        startWithGps();
        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Site run");
        click(R.id.createButton);
        assertStep(R.id.trip_findgps, R.string.action_trip_skipGps, "gpsfind");
        // The service runs only once this hand call is made, so fixes before it would not be
        // tracked.
        runStartedService();
        assertEquals(activity.getString(R.string.trip_notification_content), notificationText());

        fix(0); // the first fix is only a warm-up
        fix(0);
        assertStep(R.id.trip_inprogress, R.string.action_trip_stop, "inprogress");
        // Each 0.001° of latitude is about 111 m.
        fix(0.001);
        fix(0.002);
        rotate();
        // Fixes at 0, 0.001 and 0.002 give two steps of about 111 m: 0.22 km.
        assertEquals("0.22km", ((TextView) view.findViewById(R.id.progressOutput)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.progressOutputSpeed)).getText().toString().endsWith("km/h"));

        click(R.id.progressPause);
        assertEquals(activity.getString(R.string.trip_notification_paused_content), notificationText());
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_paused).getVisibility());
        fix(0.010); // no updates while paused
        click(R.id.progressResume);
        assertEquals(activity.getString(R.string.trip_notification_content), notificationText());
        fix(0.003);
        // One more 111 m step from 0.002 to 0.003 gives 0.33 km. Had the paused fix at 0.010
        // counted, the total would be far larger.
        assertEquals("0.33km", ((TextView) view.findViewById(R.id.progressOutput)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.progressOutputTime)).getText().toString().matches("\\d\\d:\\d\\d"));

        click(R.id.progressStop);
        assertStep(R.id.trip_finish, R.string.action_trip_end, "confirm");
        // 1000 + 0.33 km, shown to one decimal.
        assertEquals("1000.3", text(R.id.endOdomEnd));
        click(R.id.endButton);

        // Four fixes are stored: 0, 0.001, 0.002 and 0.003. The warm-up and the paused fix are
        // not.
        waitFor(() -> count("SELECT * FROM locations") == 4);
        Cursor row = row("SELECT * FROM logentries");
        assertEquals(1, row.getInt(row.getColumnIndex("gps")));
        assertEquals(0.3f, row.getFloat(row.getColumnIndex("distance")), 0.01);
        assertEquals(-33.868, row.getDouble(row.getColumnIndex("location_start_lat")), 1e-6);
        // -33.868 − 0.003, the last accepted fix.
        assertEquals(-33.871, row.getDouble(row.getColumnIndex("location_end_lat")), 1e-6);
        row.close();
        // Ending the trip stops the GPS service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(GpsService.class.getName(), stopped.getComponent().getClassName());
    }


    @Test
    public void parkedVehiclesJitterAddsNoDistance() {
        startWithGps();
        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Parked");
        click(R.id.createButton);
        runStartedService();
        fix(0);
        fix(0);
        fixTime += 180000; // three minutes parked, no fix accepted
        // The first two zero fixes start tracking at the start point; the check is that this
        // wobble adds nothing.
        fix(0.0001); // an 11 m wobble
        assertEquals("0.00km", ((TextView) view.findViewById(R.id.progressOutput)).getText().toString());
    }

    @Test
    public void wrongInputShowsFieldErrorsAndCancelLeavesNoRow() {
        startWithGps();
        type(R.id.createOdomStart, "");
        click(R.id.createButton);
        // An empty odometer fails float parsing, and the empty description fails as required.
        assertEquals(activity.getString(R.string.error_field_invalid_float), error(R.id.createOdomStart));
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.createDesc));
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());

        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Errand");
        click(R.id.createButton); // GPS ticked: the search step
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_findgps).getVisibility());
        // Each cancel asks for confirmation, and the wizard returns to the create panel only after
        // it.
        click(R.id.findCancel);
        confirmLatestDialog();
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());

        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Errand");
        click(R.id.createGPS);
        click(R.id.createButton);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_inprogress).getVisibility());
        click(R.id.progressCancel);
        confirmLatestDialog();
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());

        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Errand");
        click(R.id.createGPS);
        click(R.id.createButton);
        // The description can also be cleared mid-trip, and stopping is refused until it is filled
        // again.
        type(R.id.inProgDesc, "");
        click(R.id.progressStop);
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.inProgDesc));
        type(R.id.inProgDesc, "Errand");
        click(R.id.progressStop);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_finish).getVisibility());
        // 999 is below the start reading of 1000, so it is rejected.
        type(R.id.endOdomEnd, "999");
        click(R.id.endButton);
        assertEquals(activity.getString(R.string.error_field_odom_invalid), error(R.id.endOdomEnd));
        click(R.id.endCancel);
        confirmLatestDialog();
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());
        assertEquals(activity.getString(R.string.trip_cancel), ShadowToast.getTextOfLatestToast());

        idle(500);
        assertEquals(0, count("SELECT * FROM logentries"));
        // No row is written after a cancel, and the saved start reading is removed.
        assertFalse(globals().getPrefs().contains("odomStartValue"));
    }

    @Test
    public void skippedOrTimedOutGpsSearchGivesManualTrip() {
        startWithGps();
        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Skipped search");
        click(R.id.createButton);
        // During the GPS search the trip menu item is titled as the skip action.
        shadowOf(activity).clickMenuItem(R.id.action_trip); // Skip GPS
        idle(100);
        assertStep(R.id.trip_inprogress, R.string.action_trip_stop, "inprogress");
        click(R.id.progressStop);
        type(R.id.endOdomEnd, "1004");
        click(R.id.endButton);

        type(R.id.createOdomStart, "1004");
        type(R.id.createDesc, "Timed out search");
        click(R.id.createButton);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_findgps).getVisibility());
        // 301 s of simulated time, just over five minutes, lets the search time out.
        idle(301000);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_gps_failed).getVisibility());
        assertStep(R.id.trip_inprogress, R.string.action_trip_stop, "inprogress");
        click(R.id.progressStop);
        // No end reading is typed, so the prefilled start reading of 1004 is kept.
        click(R.id.endButton);

        waitFor(() -> count("SELECT * FROM logentries") == 2);
        // Both trips are stored without GPS, whether the search was skipped or ran out of time.
        assertEquals(0, count("SELECT * FROM logentries WHERE gps = 1"));
    }

    @Test
    public void mapShowsRouteOfRunningTrip() {
        startWithGps();
        type(R.id.createOdomStart, "1000");
        type(R.id.createDesc, "Mapped");
        click(R.id.createButton);
        fix(0);
        fix(0);
        fix(0.001);
        fix(0.002);
        click(R.id.progressStop);
        // The map button is on the finish panel before the trip is stored.
        assertEquals(View.VISIBLE, view.findViewById(R.id.mapButton).getVisibility());
        click(R.id.mapButton);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), intent.getComponent().getClassName());
        // The running trip is asked for as itemId -1 rather than by a stored row's id.
        assertEquals(-1, intent.getIntExtra("itemId", 0));
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(1, googleMap.getPolylines().size());
        // The three route points are the fixes after the warm-up: 0, 0.001 and 0.002.
        assertEquals(3, googleMap.getPolylines().get(0).getPoints().size());
        assertEquals(2, googleMap.getMarkers().size());
        assertEquals(-33.868, googleMap.getMarkers().get(0).getPosition().latitude, 1e-6);
        // The markers are the first point and the last, -33.868 − 0.002.
        assertEquals(-33.870, googleMap.getMarkers().get(1).getPosition().latitude, 1e-6);
        assertEquals("Mapped", map.getTitle().toString());
    }

    @Test
    public void tagAndCalendarEventFillDescription() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        CalendarRows.events.clear();
        long now = System.currentTimeMillis();
        // The values are in COLUMNS order: calendar id, title, description, a start one hour
        // ahead, an end two hours ahead, and location.
        CalendarRows.events.add(new Object[] { "1", "Meeting with Acme", "Bring contract", String.valueOf(now + 3600000), String.valueOf(now + 7200000), "Acme House" });
        Robolectric.setupContentProvider(CalendarRows.class, "com.android.calendar");
        // One saved tag: the size entry followed by entry 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("userTags", 0).edit()
                .putInt("userTags_size", 1).putString("userTags_0", "Delivery").commit();
        start();

        click(R.id.createGetTag);
        rotate(); // the pickers' host is kept: their target fields stay the shown ones
        clickListRow(R.id.tagSelect, 0);
        assertEquals("Delivery", text(R.id.createDesc));

        click(R.id.createBtnCalendar);
        rotate();
        clickListRow(R.id.calendarSelect, 0);
        // The event fills the description as the title followed by its description in brackets.
        assertEquals("Meeting with Acme (Bring contract)", text(R.id.createDesc));
    }

    /** A screen recreated by the system (e.g. a night mode change) would restore the pickers with the old screen's field. */
    @Test
    public void pickersOpenWhenTheScreenIsRecreatedClose() {
        // The permission and provider let the calendar picker open, so the second recreate has a
        // dialog to drop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        CalendarRows.events.clear();
        Robolectric.setupContentProvider(CalendarRows.class, "com.android.calendar");
        start();
        click(R.id.createGetTag);
        controller.recreate();
        idle(500);
        // After the rebuild, the tag picker opened before it is gone.
        assertNull(TripWizardFragment.instance.getFragmentManager().findFragmentByTag("tag_select"));
        TripWizardFragment.instance.getView().findViewById(R.id.createBtnCalendar).performClick();
        idle(100);
        controller.recreate();
        idle(500);
        assertNull(TripWizardFragment.instance.getFragmentManager().findFragmentByTag("calendar_Select"));
    }

    @Test
    public void automatedTripStartsAndEnds() {
        startWithGps();
        globals().getPrefs().edit().putString("automatedTripDesc", "Auto run").putString("automatedTripType", "Personal")
                .putBoolean("automatedTripZeroDistance", false).putFloat("lastOdometerValueABC123", 2000f).commit();
        globals().startAutomatedTrip(vehicle.getVehicleId());
        idle(100);
        assertEquals("2000.0", text(R.id.createOdomStart));
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_findgps).getVisibility());
        globals().stopTrip(); // no distance: dropped
        idle(100);
        assertEquals(activity.getString(R.string.bluetooth_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());

        // With GPS off by default, the next automated trip skips the search and starts at once.
        globals().getPrefs().edit().putBoolean("useGPSDefault", false).commit();
        // Clears the form left by the dropped first trip before the second starts.
        TripWizardFragment.instance.resetForm();
        globals().startAutomatedTrip(vehicle.getVehicleId());
        idle(100);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_inprogress).getVisibility());
        globals().stopTrip();
        idle(100);

        waitFor(() -> count("SELECT * FROM logentries") == 1);
        Cursor row = row("SELECT * FROM logentries");
        assertEquals("Auto run", row.getString(row.getColumnIndex("description")));
        assertEquals(vehicle.getVehicleId(), row.getInt(row.getColumnIndex("vehicle")));
        assertEquals(2000f, row.getFloat(row.getColumnIndex("odomoter_start")), 0.01);
        assertEquals(1, row.getInt(row.getColumnIndex("personal")));
        assertEquals(0, row.getInt(row.getColumnIndex("business")));
        row.close();
    }

    @Test
    public void interruptedTripIsOfferedBackOnNextStart() {
        Vehicle van = addVehicle(new Vehicle("Toyota", "", "", "VAN001", false)); // used last
        globals().getPrefs().edit().putString("lastVehicleValue", globals().formatVehicleName(van))
                .putFloat("lastOdometerValueVAN001", 88131.2f).commit();
        start(); // the location permission is not granted
        pickVehicle();
        type(R.id.createOdomStart, "1500");
        type(R.id.createDesc, "Never started");
        click(R.id.createButton);
        // GPS is ticked but the permission is missing, so the trip does not start and no start
        // reading is saved.
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());
        assertFalse(globals().getPrefs().contains("odomStartValue"));

        // Unticking GPS lets the same form start a manual trip.
        click(R.id.createGPS);
        type(R.id.createDesc, "Interrupted");
        click(R.id.createButton);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_inprogress).getVisibility());
        // Destroys the activity while the trip runs, without ending it.
        controller.pause().stop().destroy();

        restart();
        assertEquals(1500f, Float.parseFloat(text(R.id.createOdomStart)), 0.01);
        assertEquals("Interrupted", text(R.id.createDesc));
        // The restored trip selects its own vehicle, ABC123, even though the last-used vehicle
        // stored is the van.
        assertEquals(globals().formatVehicleName(vehicle), ((Spinner) view.findViewById(R.id.createVehicle)).getSelectedItem());
        // The saved start reading is used up by the restore.
        assertFalse(globals().getPrefs().contains("odomStartValue"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_crash_restore_desc), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void rateAppPromptFollowsDistanceAndDateRules() {
        start();
        pickVehicle();
        manualTrip("1000", "1150");
        assertNull(TripWizardFragment.instance.getFragmentManager().findFragmentByTag("rate_app")); // first check only dates
        // 1150 − 1000 = 150 in the first totals entry.
        waitFor(() -> globals().getDistanceTotals(false)[0] == 150f);

        // Eight days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms.
        globals().getPrefs().edit().putLong("rateAppLastDate", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        manualTrip("1150", "1160");
        assertNotNull(TripWizardFragment.instance.getFragmentManager().findFragmentByTag("rate_app"));
    }

    // ---- helpers ----

    private void start() {
        // Each start adds ABC123 first, so tests that add a van earlier see it listed before
        // ABC123.
        vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        activity = startApp();
        view = TripWizardFragment.instance.getView();
    }

    /** Turns the phone to landscape, as a driver does with a trip running. */
    private void rotate() {
        // "+land" is added to the current qualifiers; configurationChange then applies it and may
        // rebuild the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(100);
        // Re-read after the change, since a rebuilt activity is a new object.
        activity = controller.get();
        view = TripWizardFragment.instance.getView();
    }

    /**
     * Simulated fix clock in ms. Each fix adds 3000, and tests add more to fake a pause.
     */
    private long fixTime = 1000000L;

    /** A trip with GPS ready: the location permission granted and the GPS provider on. */
    private void startWithGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without an enabled provider, simulated fixes would not reach the listeners.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        pickVehicle();
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The host's part of startService: Robolectric records the start but runs no onStartCommand. */
    private void runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as the framework passes on a first start.
        gpsService.onStartCommand(started, 0, 1);
        idle(100);
    }

    private String notificationText() {
        Notification notification = shadowOf(gpsService).getLastForegroundNotification();
        assertEquals(532571, shadowOf(gpsService).getLastForegroundNotificationId());
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** A GPS fix north-south of the start point, 3 s after the last one. */
    private void fix(double latOffset) {
        // The clock moves by the same 3 s the looper idles below, so fix times and scheduler time
        // stay in step.
        fixTime += 3000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The offset moves south from -33.868; for example, fix(0.002) gives -33.870.
        location.setLatitude(-33.868 - latOffset);
        location.setLongitude(151.209);
        location.setAccuracy(5);
        location.setTime(fixTime);
        // Elapsed time in ns is fixTime × 1,000,000, matching the wall time in ms.
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        idle(3000);
        shadowOf(locationManager()).simulateLocation(location);
        idle(100);
    }

    /** The device's calendar: instance rows, answered in the projection's column order. */
    public static class CalendarRows extends ContentProvider {
        /**
         * Static and shared between tests, so each test clears it before seeding.
         */
        static final List<Object[]> events = new ArrayList<Object[]>();
        static final String[] COLUMNS = { CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.DTSTART, CalendarContract.Instances.DTEND,
                CalendarContract.Instances.EVENT_LOCATION };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection asks for every column, in COLUMNS order.
            String[] columns = projection == null ? COLUMNS : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only instance queries by time get rows; any other path gets an empty cursor that
            // still has the columns.
            if (!uri.getPath().startsWith("/instances/when"))
                return cursor;
            for (Object[] event : events) {
                Object[] values = new Object[columns.length];
                // Each requested column is taken from its position in COLUMNS. A projection of
                // TITLE and DTSTART, for example, takes entries 1 and 3.
                for (int i = 0; i < columns.length; i++)
                    values[i] = event[Arrays.asList(COLUMNS).indexOf(columns[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: getType and the writes below report nothing and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void restart() {
        // The returned activity is not used; the controller's current one is read instead.
        startApp();
        activity = controller.get();
        view = TripWizardFragment.instance.getView();
    }

    /**
     * setChecked turns GPS off whatever its state was, whereas a click would only toggle it.
     */
    private void manualTrip(String startOdometer, String endOdometer) {
        type(R.id.createOdomStart, startOdometer);
        type(R.id.createDesc, "Trip");
        ((CompoundButton) view.findViewById(R.id.createGPS)).setChecked(false);
        click(R.id.createButton);
        click(R.id.progressStop);
        type(R.id.endOdomEnd, endOdometer);
        click(R.id.endButton);
    }

    private String error(int id) {
        CharSequence error = ((EditText) view.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private void confirmLatestDialog() {
        // Presses the confirm button of the newest alert dialog, then lets its handlers run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private void clickListRow(int listId, int row) {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(listId);
        // Creates the list's child views, so getChildAt returns a row to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle(100);
    }

    private void pickVehicle() {
        pickVehicle(vehicle.getRegistration());
    }

    private void pickVehicle(String registration) {
        Spinner spinner = (Spinner) view.findViewById(R.id.createVehicle);
        // Selects the last item whose label starts with the registration. With no match, the
        // selection is left as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(registration))
                spinner.setSelection(i);
        }
        // Lets the selection listener fill the odometer field before the test reads it.
        idle(100);
    }

    /**
     * setText fires the field's text watchers, as typing would.
     */
    private void type(int id, String value) {
        ((EditText) view.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((EditText) view.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        // Posted work from the click runs before the next step.
        idle(100);
    }

    /** The visible panel, the trip menu item's title and the last widget broadcast's state. */
    private void assertStep(int panel, int menuTitle, String widgetState) {
        assertEquals(View.VISIBLE, view.findViewById(panel).getVisibility());
        assertEquals(activity.getString(menuTitle), activity.getTripMenuItem().getTitle().toString());
        assertEquals(widgetState, lastWidgetIntent().getStringExtra("au.com.belroza.vehiclelogger.trip.state"));
    }

    private Intent lastWidgetIntent() {
        // Copied to a list so it can be scanned from the end.
        List<Intent> sent = new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        // Scans from the newest broadcast, skipping widget updates that carry no trip state; null
        // if none match.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("au.com.belroza.vehiclelogger.intent.UpdateTripWidgets".equals(sent.get(i).getAction())
                    && sent.get(i).hasExtra("au.com.belroza.vehiclelogger.trip.state"))
                return sent.get(i);
        }
        return null;
    }

    /** Queries under the app's own lock: its workers close the shared database when done. */
    private int count(String sql) {
        // The string literal is interned, so every piece of code locking on "dblock" shares this
        // one monitor.
        synchronized ("dblock") {
            Cursor c = globals().getDatabase().getReadableDatabase().rawQuery(sql, null);
            int n = c.getCount();
            c.close();
            return n;
        }
    }

    private Cursor row(String sql) {
        synchronized ("dblock") {
            Cursor c = globals().getDatabase().getReadableDatabase().rawQuery(sql, null);
            // Fails if the query has no rows. The cursor is left on the first row, and the caller
            // must close it.
            assertTrue(c.moveToFirst());
            return c;
        }
    }
}
