/*
 * Robolectric tests drive the advanced reporting features through the app's own screens: the
 * Advanced dialog on the Reports page, the reminder form, the checkpoint manager and its form, and
 * the checkpoint rows the Reports page draws. Each test builds its state through the private
 * helpers at the end of the class or by writing preferences directly. It then checks stored
 * preferences, database rows, scheduled alarms and posted notifications. The helpers must run in
 * order: openAdvanced needs the activity from startApp, openCheckpoints takes the dialog
 * openAdvanced returns, and newCheckpointForm and fillCheckpoint work on what those return.
 */
package au.com.belroza.vehiclelogger;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.belroza.vehiclelogger.activities.CheckpointManagerActivity;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController.FeatureList;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.ReminderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so Android classes work on the JVM and shadowOf reaches the test doubles
 * for activities, dialogs, alarms and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedReportingTest extends AppTestSupport {

    /**
     * Each test assigns this from startApp before calling openAdvanced or openCheckpoints, which
     * both read it. The last test reassigns it when the app is started a second time.
     */
    private LoggerActivity activity;

    /**
     * own is not called here, so every check in this test is of the unpaid paths.
     */
    @Test
    public void unpaidAdvancedReportingOffersTheStore() {
        activity = startApp();
        // getNextStartedActivity consumes the queued intent. Without this call, the later read in
        // openCheckpoints would get this intent instead of the checkpoint screen's.
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen
        AlertDialog menu = openAdvanced();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.advReportPremium).getVisibility());
        assertFalse(((ToggleButton) menu.findViewById(R.id.advRemSwitch)).isChecked());

        // The reminder can be ticked, but Close stores it off and sets no alarm
        menu.findViewById(R.id.advRemLayout).performClick();
        idle(100);
        // latestAlert returns whichever dialog was shown last, so the reminder dialog must be
        // opened just before this.
        AlertDialog reminder = latestAlert();
        ((CheckBox) reminder.findViewById(R.id.advRemEnable)).setChecked(true);
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // A default of true makes this pass only if false was actually written, not merely left
        // unset.
        assertFalse(globals().getPrefs().getBoolean("reminderEnabled", true));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(((ToggleButton) menu.findViewById(R.id.advRemSwitch)).isChecked());

        // The checkpoint screen forces the flag off and its banner opens the store
        globals().getPrefs().edit().putBoolean("checkpointsEnabled", true).commit();
        CheckpointManagerActivity manager = openCheckpoints(menu);
        // The flag was set to true just above, and the true default again means only a written
        // false passes.
        assertFalse(globals().getPrefs().getBoolean("checkpointsEnabled", true));
        manager.findViewById(R.id.advReportPremium).performClick();
        // The store is started from the manager's own activity, so its started intents are read,
        // not those of the main activity.
        assertEquals(FeatureManagerActivity.class.getName(),
                shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderSetsAlarmThatPostsNotificationAndCanBeTurnedOff() {
        // The grant comes before startApp, and the GONE banner checked next confirms the app
        // starts in the paid state.
        own(FeatureList.advancedreport);
        activity = startApp();
        AlertDialog menu = openAdvanced();
        assertEquals(View.GONE, menu.findViewById(R.id.advReportPremium).getVisibility());
        menu.findViewById(R.id.advRemLayout).performClick();
        idle(100);
        AlertDialog reminder = latestAlert();
        ((CheckBox) reminder.findViewById(R.id.advRemEnable)).setChecked(true);

        Calendar when = Calendar.getInstance();
        // Three days ahead keeps the reminder in the future. Only its year, month and day go into
        // the date picker.
        when.add(Calendar.DATE, 3);
        reminder.findViewById(R.id.advRemDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        reminder.findViewById(R.id.advRemTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:30 is the time the expected trigger is set to further down.
        time.updateTime(9, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ((CheckBox) reminder.findViewById(R.id.advRemReoccurring)).setChecked(true);
        ((Spinner) reminder.findViewById(R.id.advRemFrequency)).setSelection(1); // Weekly
        ((Spinner) reminder.findViewById(R.id.advRemFrequencyInterval)).setSelection(1); // every 2
        idle(100);
        // The spinners are set by position, so interval position 1 is saved as 2 below, and Weekly
        // gives the weeks label.
        assertEquals("weeks", ((TextView) reminder.findViewById(R.id.advRemFrequencyTypeTxt)).getText().toString());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        // Rebuilds the expected trigger as the picked date at 09:30:00.000, so no seconds or
        // milliseconds from the current time remain in the value compared with reminderCalendar.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertTrue(globals().getPrefs().getBoolean("reminderEnabled", false));
        assertEquals(when.getTimeInMillis(), globals().getPrefs().getLong("reminderCalendar", 0));
        assertTrue(globals().getPrefs().getBoolean("reminderReoccurring", false));
        assertEquals("Weekly", globals().getPrefs().getString("reminderFrequency", null));
        assertEquals(2, globals().getPrefs().getInt("reminderFrequencyInterval", 0));
        // peekNextScheduledAlarm returns the earliest alarm without removing it, so it is still
        // counted after the reminder fires.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(((ToggleButton) menu.findViewById(R.id.advRemSwitch)).isChecked());

        // The alarm fires: the reminder is posted with sound and the next alarm stays set
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Delivers the alarm's saved intent straight to the receiver, as the alarm would, without
        // moving the clock.
        new ReminderProvider().onReceive(globals(), fired);
        // 35123 is the notification id the reminder is read back under. The later firing test
        // checks the same id.
        Notification posted = shadowOf(notifications()).getNotification(35123);
        assertEquals(activity.getString(R.string.report_advanced_reminder_title),
                shadowOf(posted).getContentTitle().toString());
        // The mask isolates DEFAULT_SOUND, so other default flags on the notification do not
        // affect the check.
        assertEquals(Notification.DEFAULT_SOUND, posted.defaults & Notification.DEFAULT_SOUND);
        // After firing, the repeating reminder leaves exactly one scheduled alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Turning the reminder off removes its settings and its alarm
        menu.findViewById(R.id.advRemLayout).performClick();
        idle(100);
        reminder = latestAlert();
        ((CheckBox) reminder.findViewById(R.id.advRemEnable)).setChecked(false);
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // contains is used rather than a default value, because turning the reminder off must
        // remove these keys, not just write empty values.
        assertFalse(globals().getPrefs().contains("reminderCalendar"));
        assertFalse(globals().getPrefs().contains("reminderFrequency"));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(((ToggleButton) menu.findViewById(R.id.advRemSwitch)).isChecked());
    }

    @Test
    public void firedReminderMovesOnByWholeIntervalsOrEndsWhenNotRepeating() {
        own(FeatureList.advancedreport);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -10);
        // The settings are written directly, and the fired intent below carries no extras, so the
        // receiver's result depends only on these preferences.
        globals().getPrefs().edit().putBoolean("reminderEnabled", true)
                .putLong("reminderCalendar", start.getTimeInMillis())
                .putBoolean("reminderReoccurring", true)
                .putString("reminderFrequency", "Weekly")
                .putInt("reminderFrequencyInterval", 1).commit();
        new ReminderProvider().onReceive(globals(), new Intent(globals(), ReminderProvider.class));
        // Weekly every 1 from ten days ago: after 7 days the date is still 3 days in the past, and
        // after 14 days it is 4 days ahead. That first future occurrence is the one expected.
        start.add(Calendar.DATE, 14);
        assertEquals(start.getTimeInMillis(), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        globals().getPrefs().edit().putBoolean("reminderReoccurring", false).commit();
        // With repeating off, a fired reminder posts its notification, removes the enabled key and
        // schedules no further alarm.
        new ReminderProvider().onReceive(globals(), new Intent(globals(), ReminderProvider.class));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(globals().getPrefs().contains("reminderEnabled"));
        assertNotNull(shadowOf(notifications()).getNotification(35123));
    }

    @Test
    public void checkpointsAreAddedEditedAndDeleted() {
        Vehicle vehicle = addVehicle("CHK001");
        own(FeatureList.advancedreport);
        activity = startApp();
        CheckpointManagerActivity manager = openCheckpoints(openAdvanced());
        ((CheckBox) manager.findViewById(R.id.advChkEnable)).setChecked(true);
        assertTrue(globals().getPrefs().getBoolean("checkpointsEnabled", false));

        AlertDialog form = newCheckpointForm(manager);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MARCH, 4, 0, 0, 0);
        // set leaves milliseconds from the current time, so they are cleared separately to match
        // the stored midnight start.
        start.set(Calendar.MILLISECOND, 0);
        form.findViewById(R.id.advChkDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MARCH, 4);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The arguments are spinner positions plus the vehicle's display text and the rule number.
        // Interval position 2 is saved as a period interval of 3, as checked below.
        fillCheckpoint(form, 1 /* Weekly */, 2 /* every 3 */, 1 /* Business */,
                globals().formatVehicleName(vehicle), 0 /* At least */, "80", 1 /* % */);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        // The row is read from the database, so these checks cover what was saved, not just what
        // the list shows.
        List<ServiceSchedule> rows = globals().getDatabase().getCheckpoints();
        assertEquals(1, rows.size());
        ServiceSchedule row = rows.get(0);
        assertEquals(start.getTimeInMillis(), row.getStartDate().getTime());
        assertEquals("Weekly", row.getPeriodType());
        assertEquals(3, row.getPeriodInterval());
        assertEquals("Business", row.getTripType());
        assertEquals(vehicle.getVehicleId(), row.getVehicleId());
        assertEquals("At least", row.getRuleMinMax());
        assertEquals(80, row.getRuleValue());
        assertEquals("%", row.getRuleType());
        ListView list = (ListView) manager.findViewById(R.id.checkpointList);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no recycled view builds a fresh row from the adapter, so the text comes
        // from the saved row.
        View line = list.getAdapter().getView(0, null, list);
        assertEquals("Condition: At least 80%", ((TextView) line.findViewById(R.id.checkpointLine3)).getText().toString());

        // Edit: the form opens with the row's values; change the rule to at most 500 distance
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The row is clicked before the menu action, the same order the delete step keeps below.
        shadowOf(manager).clickMenuItem(R.id.inline_edit);
        idle(100);
        form = latestAlert();
        assertEquals("80", ((EditText) form.findViewById(R.id.advChkRuleNumber)).getText().toString());
        assertEquals("Business", ((Spinner) form.findViewById(R.id.advChkTripType)).getSelectedItem());
        // Monthly, the Any vehicle entry, At most and unit position 0 are saved as a vehicle id of
        // -1 and a rule type of di, as the checks below show.
        fillCheckpoint(form, 2, 0, 0, "Any", 1, "500", 0);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        row = globals().getDatabase().getCheckpoints().get(0);
        assertEquals("Monthly", row.getPeriodType());
        assertEquals(-1, row.getVehicleId());
        assertEquals("At most", row.getRuleMinMax());
        assertEquals(500, row.getRuleValue());
        assertEquals("di", row.getRuleType());

        // Delete asks first
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(manager).clickMenuItem(R.id.inline_delete);
        idle(100);
        // Deleting shows a confirmation first, so nothing is removed until its positive button is
        // clicked.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, globals().getDatabase().getCheckpoints().size());
        // The open list already shows the deletion without the screen being reopened.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void checkpointFormRefusesWhatItsChecksRefuse() {
        own(FeatureList.advancedreport);
        activity = startApp();
        CheckpointManagerActivity manager = openCheckpoints(openAdvanced());
        AlertDialog form = newCheckpointForm(manager);
        EditText number = (EditText) form.findViewById(R.id.advChkRuleNumber);

        // Each value pairs with the error at the same index: empty, over 100 percent, and 40,
        // which is in range but refused with its own message for this rule on all trips and any
        // vehicle.
        String[] values = { "", "120", "40" };
        int[] messages = { R.string.error_field_required, R.string.error_field_chk_percentage,
                R.string.error_field_chk_percentage_case };
        for (int i = 0; i < values.length; i++) {
            fillCheckpoint(form, 2, 0, 0, "Any", 0, values[i], 1 /* %, all trips, any vehicle */);
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            // String.valueOf turns the CharSequence error, or null when none was set, into text to
            // compare.
            assertEquals(manager.getString(messages[i]), String.valueOf(number.getError()));
            // A refused save leaves the form open, so the loop reuses the same form and field.
            assertTrue(form.isShowing());
        }
        // No refused attempt may leave a row behind.
        assertEquals(0, globals().getDatabase().getCheckpoints().size());
    }

    @Test
    public void reportsPageShowsProgressOfLoggedTrips() {
        Vehicle ute = addVehicle("CHK002");
        Vehicle other = addVehicle("CHK004");
        own(FeatureList.advancedreport);
        activity = startApp();
        // Another vehicle's trip, which the ute's checkpoint leaves out
        globals().getPrefs().edit().putString("lastVehicleValue", globals().formatVehicleName(other)).commit();
        logTrip(false, "5000", "5150");
        globals().getPrefs().edit().putString("lastVehicleValue", globals().formatVehicleName(ute)).commit();
        logTrip(true, "1000", "1100");
        logTrip(false, "1100", "1150");

        CheckpointManagerActivity manager = openCheckpoints(openAdvanced());
        ((CheckBox) manager.findViewById(R.id.advChkEnable)).setChecked(true);
        AlertDialog form = newCheckpointForm(manager);
        // Business trips of the ute only, at least 50 percent.
        fillCheckpoint(form, 2, 0, 1 /* Business */, globals().formatVehicleName(ute), 0 /* At least */, "50", 1 /* % */);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        manager.onBackPressed();

        ViewGroup rows = (ViewGroup) ReportsFragment.instance.getView().findViewById(R.id.reportCheckpoints);
        // The rows appear after the manager is backed out of, so the test waits for the count
        // instead of checking at once.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(View.VISIBLE, rows.getVisibility());
        View row = rows.getChildAt(0);
        // Only the ute's trips count: 100 business km of 150 total is 66.67 percent, shown as 66,
        // which is above the required 50.
        assertEquals("On track: Business trips, CHK002: 66% (required 50%)",
                ((TextView) row.findViewById(R.id.chkMessage)).getText().toString());
        assertEquals(R.drawable.alert_ok,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.chkImage)).getDrawable()).getCreatedFromResId());
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.chkProgress)).getProgress());

        // A trip saved from the trip form shows at once: 200 of 250 business
        logTrip(true, "1150", "1250");
        // The condition fetches child 0 afresh on each try, so it still holds if the row view is
        // replaced when the page refreshes.
        waitFor(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.chkMessage)).getText().toString()
                .equals("On track: Business trips, CHK002: 80% (required 50%)"));
    }

    @Test
    public void distanceRulesWarnOnlyWhenAheadOfThePeriod() {
        addVehicle("CHK003");
        own(FeatureList.advancedreport);
        activity = startApp();
        // One business trip of 150 km is the only distance the three checkpoints measure.
        logTrip(true, "2000", "2150");

        CheckpointManagerActivity manager = openCheckpoints(openAdvanced());
        ((CheckBox) manager.findViewById(R.id.advChkEnable)).setChecked(true);
        // A yearly period that began eleven months ago: about 90% of it has passed
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -11);
        // 150 km against each limit is 15, 150 and about 97 percent. With about 92 percent of the
        // year gone, the expected icons are ok, error and warning.
        String[] limits = { "1000", "100", "155" };
        for (String limit : limits) {
            AlertDialog form = newCheckpointForm(manager);
            form.findViewById(R.id.advChkDate).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            // Position 0 for trip type with Any vehicle lets the single trip count toward every
            // checkpoint.
            fillCheckpoint(form, 3 /* Yearly */, 0, 0, "Any", 1 /* At most */, limit, 0 /* distance */);
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
        }
        manager.onBackPressed();

        ViewGroup rows = (ViewGroup) ReportsFragment.instance.getView().findViewById(R.id.reportCheckpoints);
        waitFor(() -> rows.getChildCount() == 3);
        // 150 of 1000 is well behind the elapsed time, 150 of 100 is over, 150 of 155 is ahead
        int[] icons = { R.drawable.alert_ok, R.drawable.alert_error, R.drawable.alert_warning };
        // Row i is expected to match limit i, so the rows must follow the order in which the
        // checkpoints were saved.
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) rows.getChildAt(i)
                    .findViewById(R.id.chkImage)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void reopenedAppShowsCheckpointRowsOfItsOwnScreen() {
        own(FeatureList.advancedreport);
        activity = startApp();
        CheckpointManagerActivity manager = openCheckpoints(openAdvanced());
        ((CheckBox) manager.findViewById(R.id.advChkEnable)).setChecked(true);
        AlertDialog form = newCheckpointForm(manager);
        fillCheckpoint(form, 2, 0, 0, "Any", 1 /* At most */, "1000", 0 /* distance */);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        manager.onBackPressed();
        waitFor(() -> ((ViewGroup) ReportsFragment.instance.getView().findViewById(R.id.reportCheckpoints)).getChildCount() == 1);

        // Backed out of and opened again: the new page's rows are built for the new screen
        LoggerActivity closed = activity;
        // The first activity goes through pause, stop and destroy before startApp builds a new
        // one.
        controller.pause().stop().destroy();
        activity = startApp();
        openCheckpoints(openAdvanced()).onBackPressed();
        ViewGroup rows = (ViewGroup) ReportsFragment.instance.getView().findViewById(R.id.reportCheckpoints);
        waitFor(() -> rows.getChildCount() == 1);
        // Identity comparison: a row built with the destroyed activity as its context would fail
        // here.
        assertTrue(rows.getChildAt(0).getContext() != closed);
    }

    private Vehicle addVehicle(String registration) {
        Vehicle vehicle = new Vehicle("Holden", "Astra", "1.6", registration, false);
        // The nickname is the registration, which is the text the reports test expects to see in
        // its row message.
        vehicle.setNickname(registration);
        return addVehicle(vehicle);
    }

    /** Logs a manual trip with the trip wizard on the entry page. */
    private void logTrip(boolean business, String odometerStart, String odometerEnd) {
        TripWizardFragment wizard = TripWizardFragment.instance;
        View view = wizard.getView();
        // The count taken before the trip is compared in the final wait to tell when this trip has
        // been saved.
        final int before = globals().getDatabase().getTripCount(-1, -1);
        // The vehicle list is reloaded first, since vehicles may have been added or chosen after
        // the wizard page was built.
        wizard.refreshVehicles();
        ((EditText) view.findViewById(R.id.createOdomStart)).setText(odometerStart);
        ((EditText) view.findViewById(R.id.createDesc)).setText("Site visit");
        ((CheckBox) view.findViewById(R.id.createGPS)).setChecked(false);
        ((RadioButton) view.findViewById(business ? R.id.tripBusiness : R.id.tripPersonal)).setChecked(true);
        view.findViewById(R.id.createButton).performClick();
        // Start, stop, then end with the closing odometer. Each click is followed by a pause
        // before the next step's views are used.
        idle(500);
        view.findViewById(R.id.progressStop).performClick();
        idle(500);
        ((EditText) view.findViewById(R.id.endOdomEnd)).setText(odometerEnd);
        view.findViewById(R.id.endButton).performClick();
        idle(500);
        // The wait ends only once the database holds more trips than before, so callers can read
        // the new trip straight after.
        waitFor(() -> globals().getDatabase().getTripCount(-1, -1) > before);
    }

    /** Shows the Reports page and taps its Advanced button. */
    private AlertDialog openAdvanced() {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle(500);
        ReportsFragment.instance.getView().findViewById(R.id.advancedReport).performClick();
        idle(500);
        // The menu is found by its fragment tag. If the Advanced button showed nothing, this is
        // null and the next line fails the test.
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("advanced_reporting");
        return (AlertDialog) menu.getDialog();
    }

    private CheckpointManagerActivity openCheckpoints(AlertDialog menu) {
        menu.findViewById(R.id.advChkLayout).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckpointManagerActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities, so the intent is checked and the manager
        // is built from it by hand. setup runs it through to resumed.
        CheckpointManagerActivity manager = Robolectric.buildActivity(CheckpointManagerActivity.class, started).setup().get();
        idle(100);
        return manager;
    }

    private AlertDialog newCheckpointForm(CheckpointManagerActivity manager) {
        shadowOf(manager).clickMenuItem(R.id.inline_new);
        idle(100);
        // The form is taken as the newest dialog, so nothing else may be shown between the click
        // and this read.
        return latestAlert();
    }

    /**
     * Spinner arguments are positions, so callers depend on the order of each spinner's entries.
     */
    private static void fillCheckpoint(AlertDialog form, int frequency, int interval, int tripType, String vehicle,
            int minMax, String number, int unit) {
        ((Spinner) form.findViewById(R.id.advChkFrequency)).setSelection(frequency);
        ((Spinner) form.findViewById(R.id.advChkFrequencyInterval)).setSelection(interval);
        ((Spinner) form.findViewById(R.id.advChkTripType)).setSelection(tripType);
        Spinner vehicles = (Spinner) form.findViewById(R.id.advChkVehicle);
        for (int i = 0; i < vehicles.getCount(); i++) {
            // The vehicle entry is matched by exact text. With no match, the spinner keeps its
            // current selection.
            if (vehicle.equals(vehicles.getItemAtPosition(i)))
                vehicles.setSelection(i);
        }
        ((Spinner) form.findViewById(R.id.advChkRuleMinMax)).setSelection(minMax);
        ((EditText) form.findViewById(R.id.advChkRuleNumber)).setText(number);
        ((Spinner) form.findViewById(R.id.advChkRuleType)).setSelection(unit);
        // The pause lets spinner selection callbacks run before the caller saves the form.
        idle(100);
    }

    private static AlertDialog latestAlert() {
        // The cast fails if the newest dialog is a date or time picker that has not been replaced.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ShadowAlarmManager alarms() {
        // The alarm service is fetched from the test application on each call, so alarms set by
        // the app and by the receiver show up in the same shadow.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
