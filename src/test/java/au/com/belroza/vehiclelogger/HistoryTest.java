/*
 * Robolectric tests of the History page and what it opens: the trip list with its header row,
 * paging and rows, the day-entry form, the create, edit and delete flows, and the trip map. Most
 * tests first store vehicles and trips, then start the app and bring the History page up with
 * showHistory, which waits until the list shows the trips the page read again. The list is driven
 * through real layout (rowFor), context menus, and dialog fragments found by tag. Results are
 * checked in the database with count, mostly by polling with waitFor, because stores finish after
 * the click returns.
 */
package au.com.belroza.vehiclelogger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.ManageTagsActivity;
import au.com.belroza.vehiclelogger.activities.MapViewActivity;
import au.com.belroza.vehiclelogger.fragments.DayEntryFragment;
import au.com.belroza.vehiclelogger.fragments.EntryFragment;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.HistoryHolderFragment;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /**
     * Every test vehicle is the same Ford Falcon 4.0 and differs only in registration, so a row or
     * spinner shows, for example, "DAY111 (Ford - Falcon)".
     */
    private Vehicle addVehicle(String registration) {
        return addVehicle(new Vehicle("Ford", "Falcon", "4.0", registration, false));
    }

    /** A GPS trip with its route, stored as TripWizardFragment and TripTracker store one. */
    private Trip storeRoutedTrip(Vehicle vehicle, String description) {
        // The route's first and last points equal the start and end locations. This lets the map
        // test expect a three-point line with markers at latitudes -33.87 and -33.85.
        final Trip trip = new Trip();
        trip.start(true, false, description, vehicle, 500);
        ArrayList<LatLng> route = new ArrayList<LatLng>();
        route.add(new LatLng(-33.87, 151.21));
        route.add(new LatLng(-33.86, 151.20));
        route.add(new LatLng(-33.85, 151.19));
        trip.setRoute(route);
        Location start = new Location("GPS");
        start.setLatitude(-33.87);
        start.setLongitude(151.21);
        Location end = new Location("GPS");
        end.setLatitude(-33.85);
        end.setLongitude(151.19);
        trip.finishGps(4.5f, start, end);
        // The trip is added to the default trip's entries before it is saved under that trip's log
        // id. The wait below ends once the save has given the trip a positive id.
        globals().getDefaultTrip().addLogEntry(trip);
        trip.save(globals(), globals().getDefaultTrip().getLogId());
        waitFor(() -> trip.getTripId() > 0);
        return trip;
    }

    /**
     * This runs SELECT * with the caller's where clause and arguments, so "1" counts every row and
     * "_id = ?" counts one trip. The literal "dblock" is an interned string, so this block shares
     * one lock with any other code in the JVM that synchronizes on that literal.
     */
    private static int count(String table, String where, String... args) {
        synchronized ("dblock") {
            SQLiteDatabase db = ((Globals) RuntimeEnvironment.getApplication()).getDatabase().getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE " + where, args);
            int n = c.getCount();
            c.close();
            db.close();
            return n;
        }
    }

    /** Shows the History page, which reads the trips again; its list must show the ones read. */
    private ListView showHistory(LoggerActivity activity) {
        waitForLoads();
        // The entry list object is captured before switching pages. Reading the trips again
        // installs a new list, which the wait below detects by reference.
        final List<Trip> before = globals().getDefaultTrip().getLogEntries();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle(500);
        final ListView list = (ListView) HistoryFragment.instance.getView().findViewById(R.id.logHistory);
        waitFor(() -> globals().getDefaultTrip().getLogEntries() != before);
        waitForLoads(); // the page and its holder each read them
        // Position 0 of the ListView is the header row, so position 1 is compared with the first
        // entry. An empty log is accepted as it is.
        waitFor(() -> globals().getDefaultTrip().getLogEntries().isEmpty()
                || list.getItemAtPosition(1) == globals().getDefaultTrip().getLogEntries().get(0));
        return list;
    }

    /** Taps the list's header row, which opens the create-trip dialog. */
    private AlertDialog openCreateDialog(LoggerActivity activity, ListView list) {
        // The header's own view is passed as the clicked row, and the dialog is looked up by the
        // manual_create tag after idle(200).
        list.performItemClick(rowFor(list, 0), 0, list.getItemIdAtPosition(0));
        idle(200);
        return dialogOf(activity.getSupportFragmentManager(), "manual_create");
    }

    private View rowFor(ListView list, int position) {
        // A ListView creates row views only during layout, so it is measured and laid out at 480 x
        // 4000 before a row is fetched. Children are indexed from the first visible position: at
        // the top, row 1 is child 1, but after setSelection(25) the index shifts.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void chooseFromContextMenu(ListView list, int position, int title) {
        // The context menu shows as an AlertDialog listing the item titles. The item whose text
        // equals the wanted string resource is clicked, and a missing item fails the test with
        // that text.
        list.showContextMenuForChild(rowFor(list, position));
        idle(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = list.getContext().getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(wanted)) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                idle(200);
                return;
            }
        }
        fail("no menu item " + wanted);
    }

    private static AlertDialog dialogOf(android.support.v4.app.FragmentManager fm, String tag) {
        // The tag doubles as the assertion message, so a missing dialog names the tag it was
        // looked for by.
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void set(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    private static void pickDate(int year, int month, int day) {
        // This assumes the last dialog shown is the date picker opened by the preceding click. The
        // month is zero-based, so pickDate(2024, 4, 10) picks 10 May 2024.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** The next started activity of that class, past the first run's welcome screens. */
    private static Intent nextStarted(LoggerActivity activity, Class<?> cls) {
        // Started intents are drained, skipping others such as the first run's welcome screens,
        // until one targets cls. Running out leaves null, which fails the assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(cls.getName(), intent);
        return intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dayEntryIsLoggedOncePerVehicleAndDay() {
        Vehicle vehicle = addVehicle("DAY111");
        LoggerActivity activity = startApp();
        ((ViewPager) EntryFragment.instance.getView().findViewById(R.id.entryPager)).setCurrentItem(1);
        idle(200);
        // Page 1 of the entry pager is the day-entry form. The date is set to 5 March 2024 (month
        // 2, zero-based), and the spinner preselects the only vehicle.
        View form = DayEntryFragment.current.getView();
        ((DatePicker) form.findViewById(R.id.dayDate)).updateDate(2024, 2, 5);
        assertEquals("DAY111 (Ford - Falcon)", ((Spinner) form.findViewById(R.id.dayVehicle)).getSelectedItem());

        // The first log stores one day entry for this vehicle and raises the trip count to 1.
        // History then shows it as row 1, titled with the club log description.
        form.findViewById(R.id.logClubEntry).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.club_trip_complete), ShadowToast.getTextOfLatestToast());
        waitFor(() -> count("logentries", "dayentry = 1 AND vehicle = ?", String.valueOf(vehicle.getVehicleId())) == 1);
        waitFor(() -> globals().getTripCount(false) == 1);

        ListView list = showHistory(activity);
        assertEquals(activity.getString(R.string.club_log_description), text(rowFor(list, 1), R.id.listTitle));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // Back on page 0, the same form logs again for the same vehicle and date. The duplicate
        // toast refuses it, and after idle(500) the table still holds a single day entry.
        idle(200);
        form.findViewById(R.id.logClubEntry).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.club_trip_duplicate), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(1, count("logentries", "dayentry = 1"));
    }

    @Test
    public void historyListsNewestFirstAndLoadsMoreAtTheEnd() throws Exception {
        Vehicle vehicle = addVehicle("HIS222");
        // Thirty trips one day apart start 40 days ago, so the newest, Trip 29, is 11 days old.
        // Trip i runs from odometer 1000 + 10i to 1010 + 10i, which puts Trip 29 at 1290 to 1300,
        // or 10 km.
        long day = 24L * 3600000;
        long base = new Date().getTime() - 40 * day;
        for (int i = 0; i < 30; i++)
            storeTrip(vehicle, "Trip " + i, base + i * day, 1000 + i * 10, 1000 + i * 10 + 10);
        // reportTimes is set before launch, so the rows are checked with their time and duration
        // lines. A 60-minute trip of 10 km gives the expected average of 10.00 km/h.
        globals().getPrefs().edit().putBoolean("reportTimes", true).commit();
        LoggerActivity activity = startApp();
        // The first load brings 25 of the 30 trips, so the data-row count below leaves out the
        // header and footer.
        waitFor(() -> globals().getDefaultTrip().getLogEntries().size() == 25);

        ListView list = showHistory(activity);
        assertEquals(25, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View row = rowFor(list, 1);
        assertEquals("Trip 29", text(row, R.id.listTitle));
        assertEquals("1290.0 - 1300.0 (10.00km)", text(row, R.id.listDistance));
        assertEquals("HIS222", text(row, R.id.listRego));
        assertEquals("Business", text(row, R.id.listType));
        Trip newest = (Trip) list.getItemAtPosition(1);
        assertEquals(newest.getDateText(activity), text(row, R.id.listDate));
        assertEquals(newest.getTimeText(activity), text(row, R.id.listTime));
        assertEquals("Duration: 60 minutes\nAvg Speed: 10.00km/h", text(row, R.id.listDuration));
        assertEquals(View.GONE, row.findViewById(R.id.mapEnabled).getVisibility());
        // Unpaid: the page keeps its banner
        assertEquals(View.VISIBLE, HistoryHolderFragment.instance.getView().findViewById(R.id.ad).getVisibility());

        // The list does not scroll by itself here. It is moved to its end and laid out, then its
        // private scroll listener is taken from AbsListView by reflection and told the scroll went
        // idle, which is expected to load the remaining trips.
        list.setSelection(25);
        rowFor(list, 25);
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 31); // 30 trips and the header; the footer went
        // The oldest trip comes last: Trip 0 sits at position 30, behind the header and 29 newer
        // trips.
        assertEquals("Trip 0", ((Trip) list.getItemAtPosition(30)).getDescription());
    }

    @Test
    public void tripIsCreatedByHandByDistanceWithTag() throws Exception {
        Vehicle vehicle = addVehicle("NEW444");
        // The tag store is the userTags preferences file, holding a size and indexed entries, here
        // a single tag. The trip from an hour ago is listed before the new back-dated one.
        storeTrip(vehicle, "Airport run", new Date().getTime() - 3600000, 1500, 1540);
        globals().getSharedPreferences("userTags", 0).edit().putInt("userTags_size", 1).putString("userTags_0", "Client visit").commit();
        LoggerActivity activity = startApp();
        ListView list = showHistory(activity);
        AlertDialog dialog = openCreateDialog(activity, list);

        // Choosing tag 0 from the tag_select dialog fills the description with that tag.
        dialog.findViewById(R.id.createGetTag).performClick();
        idle(200);
        ListView tags = (ListView) dialogOf(activity.getSupportFragmentManager(), "tag_select").findViewById(R.id.tagSelect);
        tags.performItemClick(null, 0, 0);
        idle(200);
        assertEquals("Client visit", ((EditText) dialog.findViewById(R.id.createDesc)).getText().toString());

        // The toggle switches the form to a start reading plus a distance, announced by the
        // trip_distance toast. A start of 1000 plus 42.5 gives the stored end of 1042.5 checked
        // below.
        dialog.findViewById(R.id.tripTypeToggle).performClick();
        assertEquals(activity.getString(R.string.trip_distance), ShadowToast.getTextOfLatestToast());
        set(dialog, R.id.createOdomStart, "1000");
        set(dialog, R.id.distance, "42.5");
        dialog.findViewById(R.id.dateStart).performClick();
        pickDate(2024, 4, 10);
        // The trip is marked personal, so the row is expected to hold personal = 1 and business =
        // 0.
        dialog.findViewById(R.id.tripPersonal).performClick();
        // The database is held while the dialog saves, so the save and any reading of the trips
        // queue up together: a read let in first must not drop the new trip from the list
        synchronized ("dblock") {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(200);
            Thread.sleep(300);
        }
        // The second sleep runs outside the lock, so the queued save and reads can proceed before
        // polling starts.
        Thread.sleep(500);

        assertFalse(dialog.isShowing());
        waitFor(() -> count("logentries", "description = ? AND vehicle = ? AND distance = 42.5 AND odomoter_end = 1042.5 AND personal = 1 AND business = 0",
                "Client visit", String.valueOf(vehicle.getVehicleId())) == 1);
        // The open list shows the stored order once the row is written: the back-dated trip below today's
        waitFor(() -> "Client visit".equals(((Trip) list.getItemAtPosition(2)).getDescription()));
        assertEquals("Airport run", ((Trip) list.getItemAtPosition(1)).getDescription());
        Trip created = (Trip) list.getItemAtPosition(2);
        // Calendar months are zero-based, so 4 is the May picked earlier.
        Calendar start = Calendar.getInstance();
        start.setTime(created.getStartDate());
        assertEquals(2024, start.get(Calendar.YEAR));
        assertEquals(4, start.get(Calendar.MONTH));
        assertEquals(10, start.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void createDialogRefusesBadInput() {
        addVehicle("BAD555");
        LoggerActivity activity = startApp();
        ListView list = showHistory(activity);
        AlertDialog dialog = openCreateDialog(activity, list);
        EditText desc = (EditText) dialog.findViewById(R.id.createDesc);
        EditText end = (EditText) dialog.findViewById(R.id.endOdomEnd);

        set(dialog, R.id.createOdomStart, "1000");
        set(dialog, R.id.endOdomEnd, "60000000");
        // With no description and an end of 60000000, a single save flags both fields: one as
        // required and the other as an invalid number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(desc.getError()));
        assertEquals(activity.getString(R.string.error_field_invalid_float), String.valueOf(end.getError()));

        set(dialog, R.id.createDesc, "Depot run");
        set(dialog, R.id.endOdomEnd, "990");
        // An end of 990 is below the start of 1000, so it is flagged as an invalid odometer
        // reading.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_field_odom_invalid), String.valueOf(end.getError()));

        set(dialog, R.id.endOdomEnd, "1010");
        // With valid readings of 1000 to 1010, an end date of 9 May before the start of 10 May is
        // refused by a toast instead of a field error.
        dialog.findViewById(R.id.dateStart).performClick();
        pickDate(2024, 4, 10);
        dialog.findViewById(R.id.dateEnd).performClick();
        pickDate(2024, 4, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_field_date_invalid), ShadowToast.getTextOfLatestToast());

        // The dialog stays open through every refusal, and after idle(300) the table holds no rows
        // at all.
        assertTrue(dialog.isShowing());
        idle(300);
        assertEquals(0, count("logentries", "1"));
    }

    @Test
    public void editOpensPrefilledDialogAndDayDialog() {
        Vehicle vehicle = addVehicle("EDT666");
        Trip trip = storeTrip(vehicle, "Site visit", new Date().getTime() - 7200000, 100, 150);
        // A day entry three days old, saved under log id 1, sorts below the trip from two hours
        // ago. The trip is therefore row 1 and the day entry row 2.
        final Trip day = new Trip();
        day.begin("Day use", vehicle, new Date(new Date().getTime() - 3 * 24L * 3600000));
        day.save(globals(), 1);
        waitFor(() -> day.getTripId() > 0);
        LoggerActivity activity = startApp();
        waitFor(() -> globals().getDefaultTrip().getLogEntries().size() == 2);
        ListView list = showHistory(activity);

        final Object shown = list.getItemAtPosition(1);
        chooseFromContextMenu(list, 1, R.string.edit);
        // Edit on a trip opens edit_log_entry with readings shown to two decimals. Raising the end
        // from 150 to 175 stores a distance of 75 on the same _id.
        AlertDialog dialog = dialogOf(HistoryFragment.instance.getFragmentManager(), "edit_log_entry");
        assertEquals("Site visit", ((EditText) dialog.findViewById(R.id.createDesc)).getText().toString());
        assertEquals("100.00", ((EditText) dialog.findViewById(R.id.createOdomStart)).getText().toString());
        assertEquals("150.00", ((EditText) dialog.findViewById(R.id.endOdomEnd)).getText().toString());
        set(dialog, R.id.createDesc, "Site visit north");
        set(dialog, R.id.endOdomEnd, "175");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        waitFor(() -> count("logentries", "_id = ? AND description = ? AND distance = 75", String.valueOf(trip.getTripId()), "Site visit north") == 1);
        waitFor(() -> list.getItemAtPosition(1) != shown); // read again once stored
        assertEquals("Site visit north", ((Trip) list.getItemAtPosition(1)).getDescription());

        chooseFromContextMenu(list, 2, R.string.edit);
        // Edit on a day entry opens the separate edit_day_entry dialog.
        AlertDialog dayDialog = dialogOf(HistoryFragment.instance.getFragmentManager(), "edit_day_entry");
        assertEquals("Day use", ((EditText) dayDialog.findViewById(R.id.dayDescription)).getText().toString());
        set(dayDialog, R.id.dayDescription, "Club day");
        ((DatePicker) dayDialog.findViewById(R.id.dayDate)).updateDate(2024, 0, 20);
        dayDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // set() leaves the milliseconds untouched, so setTimeInMillis(0) runs first to clear them.
        // cal then holds exactly midnight of 20 January 2024, the value date_start is expected to
        // hold.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(2024, 0, 20, 0, 0, 0);
        waitFor(() -> count("logentries", "_id = ? AND description = ? AND date_start = ? AND dayentry = 1",
                String.valueOf(day.getTripId()), "Club day", String.valueOf(cal.getTimeInMillis())) == 1);
        // There are still two rows, because both edits updated their entries instead of adding new
        // ones.
        assertEquals(2, count("logentries", "1"));
    }

    @Test
    public void newTripWithOnlyItsEndDatePickedIsStored() {
        addVehicle("END777");
        LoggerActivity activity = startApp();
        ListView list = showHistory(activity);
        AlertDialog dialog = openCreateDialog(activity, list);
        set(dialog, R.id.createDesc, "Depot run");
        set(dialog, R.id.createOdomStart, "1000");
        set(dialog, R.id.endOdomEnd, "1010");
        // Only the end date is picked, here today's, and the start date is left as the dialog set
        // it.
        dialog.findViewById(R.id.dateEnd).performClick();
        Calendar today = Calendar.getInstance();
        pickDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertFalse(dialog.isShowing());
        waitFor(() -> count("logentries", "description = ?", "Depot run") == 1);
    }

    @Test
    public void editTripDialogKeepsEditsWhenTheAppIsLeft() {
        storeTrip(addVehicle("RES888"), "Site visit", new Date().getTime() - 7200000, 100, 150);
        ListView list = showHistory(startApp());
        chooseFromContextMenu(list, 1, R.string.edit);
        AlertDialog dialog = dialogOf(HistoryFragment.instance.getFragmentManager(), "edit_log_entry");
        set(dialog, R.id.endOdomEnd, "175");
        controller.pause().resume(); // e.g. the screen locked
        assertEquals("175", ((EditText) dialog.findViewById(R.id.endOdomEnd)).getText().toString());
    }

    @Test
    public void editDayDialogKeepsEditsWhenTheAppIsLeft() {
        final Trip day = new Trip();
        day.begin("Day use", addVehicle("RES999"), new Date(new Date().getTime() - 3 * 24L * 3600000));
        day.save(globals(), 1);
        waitFor(() -> day.getTripId() > 0);
        ListView list = showHistory(startApp());
        // The day entry is the only stored row, so it is row 1.
        chooseFromContextMenu(list, 1, R.string.edit);
        AlertDialog dayDialog = dialogOf(HistoryFragment.instance.getFragmentManager(), "edit_day_entry");
        set(dayDialog, R.id.dayDescription, "Club day");
        controller.pause().resume();
        assertEquals("Club day", ((EditText) dayDialog.findViewById(R.id.dayDescription)).getText().toString());
    }

    @Test
    public void deleteRemovesTripRouteAndTotals() {
        Vehicle vehicle = addVehicle("DEL777");
        // Keep runs from 100 to 120, or 20 km, and Gone carries a three-point route. After Gone is
        // deleted, only Keep's row and its 20 km remain, and no route points are left in
        // locations.
        storeTrip(vehicle, "Keep", new Date().getTime() - 9000000, 100, 120);
        Trip routed = storeRoutedTrip(vehicle, "Gone");
        LoggerActivity activity = startApp();
        waitFor(() -> globals().getDefaultTrip().getLogEntries().size() == 2);
        ListView list = showHistory(activity);
        assertEquals(2, globals().getTripCount(false));

        // Row 1 is the routed trip, which was stored later and so is newest. Delete asks for
        // confirmation before acting.
        chooseFromContextMenu(list, 1, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);

        waitFor(() -> count("logentries", "_id = ?", String.valueOf(routed.getTripId())) == 0);
        assertEquals(0, count("locations", "1"));
        assertEquals(1, count("logentries", "1"));
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Keep", ((Trip) list.getItemAtPosition(1)).getDescription());
        assertEquals(1, globals().getTripCount(false));
        waitFor(() -> globals().getDistanceTotals(false)[0] == 20f);
    }

    @Test
    public void mapShowsRouteAndClearLeavesTrip() {
        Vehicle vehicle = addVehicle("MAP888");
        Trip routed = storeRoutedTrip(vehicle, "Route trip");
        LoggerActivity activity = startApp();
        waitFor(() -> globals().getDefaultTrip().getLogEntries().size() == 1);
        ListView list = showHistory(activity);
        // A row whose trip has a stored route shows the map indicator.
        assertEquals(View.VISIBLE, rowFor(list, 1).findViewById(R.id.mapEnabled).getVisibility());

        // Map starts MapViewActivity for the trip, and the test builds that activity itself from
        // the intent.
        chooseFromContextMenu(list, 1, R.string.map);
        Intent intent = nextStarted(activity, MapViewActivity.class);
        MapViewActivity mapActivity = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
        // The route becomes one three-point polyline, with start and end markers at its first and
        // last points.
        GoogleMap map = ((SupportMapFragment) mapActivity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getMarkers().size());
        assertEquals(mapActivity.getString(R.string.trip_map_start), map.getMarkers().get(0).getTitle());
        assertEquals(-33.87, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(mapActivity.getString(R.string.trip_map_end), map.getMarkers().get(1).getTitle());
        assertEquals(-33.85, map.getMarkers().get(1).getPosition().latitude, 1e-6);
        assertEquals(View.VISIBLE, mapActivity.findViewById(R.id.ad).getVisibility()); // unpaid

        // The map's delete removes only the route: the activity finishes and locations empties,
        // while the trip row stays.
        shadowOf(mapActivity).clickMenuItem(R.id.inline_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(mapActivity.isFinishing());
        waitFor(() -> count("locations", "1") == 0);
        assertEquals(1, count("logentries", "_id = ?", String.valueOf(routed.getTripId())));

        // The open list drops the indicator straight away. The check is repeated after the page
        // returns and a new first-entry object shows the trips were read again.
        assertEquals(View.GONE, rowFor(list, 1).findViewById(R.id.mapEnabled).getVisibility());
        // Shown again, the page reads the trips from the database
        final Trip before = globals().getDefaultTrip().getLogEntries().get(0);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        idle(200);
        list = showHistory(activity);
        waitFor(() -> globals().getDefaultTrip().getLogEntries().get(0) != before);
        HistoryFragment.instance.reloadOnUiThread();
        idle(100);
        assertEquals(View.GONE, rowFor(list, 1).findViewById(R.id.mapEnabled).getVisibility());
    }

    @Test
    public void mapOpenedWithoutHistoryPageClearsAndCloses() {
        Trip routed = storeRoutedTrip(addVehicle("MAP777"), "Route trip");
        // Restored straight into the map: no History page was made in this process
        Intent intent = new Intent(globals(), MapViewActivity.class).putExtra("itemId", routed.getTripId());
        // itemId carries the stored trip's id. Deleting from this screen still clears the route
        // and finishes the activity.
        MapViewActivity mapActivity = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
        shadowOf(mapActivity).clickMenuItem(R.id.inline_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(mapActivity.isFinishing());
        waitFor(() -> count("locations", "1") == 0);
    }

    @Test
    public void olderHistoryListKeepsTheRowsItWasTold() {
        Vehicle vehicle = addVehicle("TWO222");
        storeTrip(vehicle, "First trip", new Date().getTime() - 7200000, 100, 150);
        ListView first = showHistory(startApp());
        // The widget's open-app tap starts a second main screen over the first
        LoggerActivity second = Robolectric.buildActivity(LoggerActivity.class, new Intent(globals(), LoggerActivity.class)).setup().get();
        idle(2000); // its start's data load, as startApp
        showHistory(second);
        // A trip stored after both lists exist changes the shared entries. ListView.getCount is
        // the count the view recorded when last told of a change, so equality with its adapter's
        // count shows the first list's rows did not change without it being told.
        storeTrip(vehicle, "Second trip", new Date().getTime() - 3600000, 150, 200);
        waitFor(() -> globals().getDefaultTrip().getLogEntries().size() == 2);
        waitForLoads();
        idle(100);
        assertEquals(first.getCount(), first.getAdapter().getCount());
    }

    @Test
    public void headerRowsOpenOnlyTheirOwnScreens() {
        Vehicle vehicle = addVehicle("HDR999");
        storeTrip(vehicle, "Earlier trip", new Date().getTime() - 7200000, 100, 150);
        LoggerActivity activity = startApp();
        waitFor(() -> globals().getDefaultTrip().getLogEntries().size() == 1);
        ListView list = showHistory(activity);

        // A trip was tapped before; a long press on the header opens only the create dialog
        list.performItemClick(rowFor(list, 1), 1, list.getItemIdAtPosition(1));
        // Recording the shown-dialog count before the long press lets the test require exactly one
        // new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        list.showContextMenuForChild(rowFor(list, 0));
        idle(200);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = dialogOf(activity.getSupportFragmentManager(), "manual_create");
        assertTrue(dialog.isShowing());

        // With no tags, the tag list's header opens tag management and leaves the description
        set(dialog, R.id.createDesc, "Depot run");
        dialog.findViewById(R.id.createGetTag).performClick();
        idle(200);
        ListView tags = (ListView) dialogOf(activity.getSupportFragmentManager(), "tag_select").findViewById(R.id.tagSelect);
        // nextStarted fails unless a ManageTagsActivity intent was started by the header click.
        tags.performItemClick(null, 0, 0);
        idle(200);
        nextStarted(activity, ManageTagsActivity.class);
        assertEquals("Depot run", ((EditText) dialog.findViewById(R.id.createDesc)).getText().toString());
    }

    @Test
    public void emptyLogShowsEmptyText() {
        LoggerActivity activity = startApp();
        // With no trips stored, the page's historyEmpty view is expected to be visible.
        showHistory(activity);
        assertEquals(View.VISIBLE, HistoryFragment.instance.getView().findViewById(R.id.historyEmpty).getVisibility());
    }
}
