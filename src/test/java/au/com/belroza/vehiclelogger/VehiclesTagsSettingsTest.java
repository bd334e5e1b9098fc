/*
 * Robolectric tests drive the logger's vehicle, tag, settings, about and backup screens through
 * menu clicks and dialog buttons, then check the database, shared preferences and the lists and
 * spinners the app shows. Each test starts the main screen, opens a second screen or dialog
 * fragment through the private helpers at the end, fills fields and presses the positive button.
 * Several tests null static fields by reflection and recreate an activity, to check that a dialog
 * rebuilt after process death still acts as the same add or edit. Lists and spinners are read back
 * as strings so that order and name formatting can be compared directly.
 */
package au.com.belroza.vehiclelogger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.ManageTagsActivity;
import au.com.belroza.vehiclelogger.activities.ManageVehiclesActivity;
import au.com.belroza.vehiclelogger.activities.SettingsActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.fragments.AboutFragment;
import au.com.belroza.vehiclelogger.fragments.AddVehicleDialog;
import au.com.belroza.vehiclelogger.fragments.BackupDialogFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the Android framework in the JVM, so activity controllers, shadows and dialogs
 * can be driven without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTagsSettingsTest extends AppTestSupport {

    /** Trip, day, fuel and maintenance forms. */
    private static final int[] VEHICLE_SPINNERS = { R.id.createVehicle, R.id.dayVehicle, R.id.fuelVehicle, R.id.maintVehicle };

    /**
     * Walks one vehicle through add, edit and delete on the manage screen and checks that each
     * change reaches the database, the odometer preference and all four spinners.
     */
    @Test
    public void manageVehiclesAddsEditsAndDeletes() {
        LoggerActivity app = startApp();
        ManageVehiclesActivity screen = open(app, R.id.action_manage_vehicles, ManageVehiclesActivity.class).get();

        shadowOf(screen).clickMenuItem(R.id.inline_new);
        AlertDialog form = dialog(screen.getSupportFragmentManager(), "add_vehicle");
        type(form, R.id.addMake, "Ford");
        type(form, R.id.addModel, "Falcon");
        type(form, R.id.addEngine, "4.0");
        type(form, R.id.addRegistration, "ABC123");
        // The odometer is typed as text; the form must parse it as a float and store it under a
        // key built from the registration, read back below as lastOdometerValueABC123.
        type(form, R.id.addOdometerReading, "45000.5");
        type(form, R.id.addNickName, "Work ute");
        ((CheckBox) form.findViewById(R.id.addClub)).setChecked(true);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The database is waited on rather than read straight after the click.
        waitFor(() -> vehicles().size() == 1);

        Vehicle row = vehicles().get(0);
        assertEquals("Ford", row.getMake());
        assertEquals("Falcon", row.getModel());
        assertEquals("4.0", row.getEngine());
        assertEquals("ABC123", row.getRegistration());
        assertEquals("Work ute", row.getNickname());
        assertTrue(row.isClub());
        assertEquals(45000.5f, globals().getPrefs().getFloat("lastOdometerValueABC123", 0), 0.01f);
        ListView list = (ListView) screen.findViewById(R.id.vehicleList);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.inline_edit);
        form = dialog(screen.getSupportFragmentManager(), "edit_vehicle");
        assertEquals("ABC123", text(form, R.id.addRegistration));
        // The edit form is filled from the stored row, so the saved float 45000.5 comes back as
        // the text "45000.5".
        assertEquals("45000.5", text(form, R.id.addOdometerReading));
        type(form, R.id.addModel, "Territory");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Territory".equals(vehicles().get(0).getModel()));

        // The spinners are checked only after going back and idling, so the main screen has had
        // its chance to refresh them.
        screen.onBackPressed();
        idle(100);
        // A name is the registration followed by make and model in parentheses: ABC123 with Ford
        // and Territory gives "ABC123 (Ford - Territory)".
        List<String> names = Arrays.asList("ABC123 (Ford - Territory)");
        for (int spinner : VEHICLE_SPINNERS)
            assertEquals(names, items((Spinner) app.findViewById(spinner)));
        // With true passed, the one vehicle is expected at index 1 of the returned array, not 0.
        assertEquals("ABC123 (Ford - Territory)", globals().getVehicleNameList(true)[1]);

        screen = open(app, R.id.action_manage_vehicles, ManageVehiclesActivity.class).get();
        list = (ListView) screen.findViewById(R.id.vehicleList);
        list.performItemClick(null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.inline_delete);
        // Deleting asks for confirmation; confirm presses yes on the latest alert dialog.
        confirm();
        waitFor(() -> vehicles().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        for (int spinner : VEHICLE_SPINNERS)
            assertEquals(0, ((Spinner) app.findViewById(spinner)).getAdapter().getCount());
    }

    /**
     * Adds a vehicle from the trip wizard's own add button and checks that the new one becomes the
     * trip's selection and shows in every spinner.
     */
    @Test
    public void tripFormAddButtonSelectsTheNewVehicle() {
        final Vehicle old = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        LoggerActivity app = startApp();
        TripWizardFragment wizard = TripWizardFragment.instance;

        wizard.getView().findViewById(R.id.createBtnVehicle).performClick();
        AlertDialog form = dialog(wizard.getFragmentManager(), "add_vehicle");
        type(form, R.id.addMake, "Toyota");
        type(form, R.id.addRegistration, "XYZ789");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> vehicles().size() == 2);

        Spinner tripVehicle = (Spinner) wizard.getView().findViewById(R.id.createVehicle);
        // With no model the " - model" part is dropped: XYZ789 with Toyota gives "XYZ789
        // (Toyota)".
        assertEquals("XYZ789 (Toyota)", tripVehicle.getSelectedItem());
        // The new vehicle is listed ahead of the one added before startup.
        List<String> names = Arrays.asList("XYZ789 (Toyota)", "ABC123 (Ford - Falcon)");
        assertEquals(names, items(tripVehicle));
        assertEquals(names, items((Spinner) app.findViewById(R.id.dayVehicle)));
        assertEquals(names, items((Spinner) app.findViewById(R.id.fuelVehicle)));
        assertEquals(names, items((Spinner) app.findViewById(R.id.maintVehicle)));
        // No odometer was typed, so no reading is remembered for XYZ789 and the lookup gives an
        // empty string.
        assertEquals("", globals().getLastOdometerReading("XYZ789"));
    }

    /**
     * Same flow as the test above, but the add dialog must survive a process restart while open
     * and still set the trip spinner when saved.
     */
    @Test
    public void tripFormAddRestoredInANewProcessSelectsTheNewVehicle() throws Exception {
        addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        startApp();
        TripWizardFragment.instance.getView().findViewById(R.id.createBtnVehicle).performClick();
        idle(100);
        // Nulls the dialog's static vehicle field as a freshly started process would have it, so
        // the rebuilt dialog cannot lean on a value kept in memory.
        newProcess(AddVehicleDialog.class, "vehicle");
        controller.recreate();
        idle(2000);
        waitForLoads(); // the recreated screen's start load, which reads the vehicles again
        // Read again because recreation replaced the wizard that opened the dialog.
        TripWizardFragment wizard = TripWizardFragment.instance;
        AlertDialog form = dialog(wizard.getFragmentManager(), "add_vehicle");
        type(form, R.id.addRegistration, "XYZ789");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> vehicles().size() == 2);
        // With only a registration entered, the name is the bare registration, "XYZ789".
        assertEquals("XYZ789", ((Spinner) wizard.getView().findViewById(R.id.createVehicle)).getSelectedItem());
    }

    /**
     * Typed but unsaved edits must still be in the field after the screen is paused and resumed.
     */
    @Test
    public void vehicleEditKeepsItsEditsWhenTheAppIsLeft() {
        addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        ActivityController<ManageVehiclesActivity> screen = open(startApp(), R.id.action_manage_vehicles, ManageVehiclesActivity.class);
        AlertDialog form = editFirstVehicle(screen);
        type(form, R.id.addModel, "Territory");
        screen.pause().resume(); // e.g. a look at another app
        assertEquals("Territory", text(form, R.id.addModel));
    }

    /**
     * After a restart the edit dialog must update the existing row: the count stays at 1 in both
     * database and list.
     */
    @Test
    public void vehicleEditRestoredInANewProcessStaysAnEdit() throws Exception {
        addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        ActivityController<ManageVehiclesActivity> screen = open(startApp(), R.id.action_manage_vehicles, ManageVehiclesActivity.class);
        editFirstVehicle(screen);
        newProcess(AddVehicleDialog.class, "vehicle");
        screen.recreate();
        // Finding the dialog under the edit_vehicle tag shows it was restored as an edit, not an
        // add.
        AlertDialog form = dialog(screen.get().getSupportFragmentManager(), "edit_vehicle");
        type(form, R.id.addModel, "Ranger");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ranger".equals(vehicles().get(0).getModel()));
        assertEquals(1, vehicles().size());
        assertEquals(1, ((ListView) screen.get().findViewById(R.id.vehicleList)).getAdapter().getCount());
    }

    @Test
    public void vehicleFormRefusesMissingRegistrationAndBadOdometer() {
        LoggerActivity app = startApp();
        ManageVehiclesActivity screen = open(app, R.id.action_manage_vehicles, ManageVehiclesActivity.class).get();
        shadowOf(screen).clickMenuItem(R.id.inline_new);
        AlertDialog form = dialog(screen.getSupportFragmentManager(), "add_vehicle");

        // First attempt: odometer present, registration blank, so the registration field must
        // carry the required-field error.
        type(form, R.id.addOdometerReading, "1200");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_field_required), error(form, R.id.addRegistration));

        type(form, R.id.addRegistration, "ABC123");
        // Second attempt: registration filled, "12km" fails float parsing, and the registration
        // error from the first attempt must be cleared.
        type(form, R.id.addOdometerReading, "12km");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_field_invalid_float), error(form, R.id.addOdometerReading));
        assertNull(error(form, R.id.addRegistration));

        // After idling the dialog is still open and nothing was written: no row, and the odometer
        // key is absent so getFloat returns its default 0.
        idle(500);
        assertTrue(form.isShowing());
        assertTrue(vehicles().isEmpty());
        assertEquals(0, globals().getPrefs().getFloat("lastOdometerValueABC123", 0), 0);
    }

    /**
     * Starts with no tags, reaches the tag screen through the picker's header row, then adds,
     * edits and deletes tags and checks their order on screen, in the userTags preferences and
     * back in the picker.
     */
    @Test
    public void manageTagsFromEmptyPickerAddsEditsDeletesSorted() {
        LoggerActivity app = startApp();
        TripWizardFragment wizard = TripWizardFragment.instance;
        ListView picker = openTagPicker(wizard);
        // With no tags stored the picker has one header row, at position 0, which starts the tag
        // screen.
        assertEquals(1, picker.getHeaderViewsCount());
        // Earlier starts are discarded so the next started intent is the one caused by the header
        // click.
        drainStarted(app);
        picker.performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageTagsActivity.class.getName(), started.getComponent().getClassName());
        ManageTagsActivity screen = Robolectric.buildActivity(ManageTagsActivity.class, started).setup().get();
        idle(100);

        // The first visit shows a tutorial and sets firstTimeTags to false.
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tutorial_tags_desc), shadowOf(tutorial).getMessage().toString());
        assertFalse(globals().getPrefs().getBoolean("firstTimeTags", true));
        tutorial.dismiss();

        // " work " is expected back as "work", so entries are trimmed; the list then shows
        // Airport, client, work.
        for (String tag : new String[] { " work ", "Airport", "client" }) {
            shadowOf(screen).clickMenuItem(R.id.inline_new);
            typeTag(tag);
        }
        ListView list = (ListView) screen.findViewById(R.id.tagList);
        assertEquals(Arrays.asList("Airport", "client", "work"), items(list));

        // Position 1 is client; renaming it to Bank re-sorts the list to Airport, Bank, work, so
        // position 2 is then work, which is deleted.
        list.performItemClick(null, 1, 1);
        shadowOf(screen).clickMenuItem(R.id.inline_edit);
        typeTag("Bank");
        list.performItemClick(null, 2, 2);
        shadowOf(screen).clickMenuItem(R.id.inline_delete);
        assertEquals(Arrays.asList("Airport", "Bank"), items(list));
        // Tags are stored with their count under userTags_size and each tag under userTags_ plus
        // its index, in list order.
        final SharedPreferences stored = app.getSharedPreferences("userTags", 0);
        // The preferences are waited on since they may be written after the list changes.
        waitFor(() -> stored.getInt("userTags_size", 0) == 2 && "Bank".equals(stored.getString("userTags_1", null)));
        assertEquals("Airport", stored.getString("userTags_0", null));

        // With tags present the picker has no header, and clicking position 1 puts Bank into the
        // trip description field.
        picker = openTagPicker(wizard);
        assertEquals(0, picker.getHeaderViewsCount());
        assertEquals(Arrays.asList("Airport", "Bank"), items(picker));
        picker.performItemClick(null, 1, 1);
        assertEquals("Bank", ((EditText) wizard.getView().findViewById(R.id.createDesc)).getText().toString());
    }

    /**
     * Choosing miles must be confirmed, and the global unit only changes once the settings screen
     * stops.
     */
    @Test
    public void distanceUnitChangeIsConfirmedAndUsedOnLeaving() {
        LoggerActivity app = startApp();
        ActivityController<SettingsActivity> settings = open(app, R.id.action_settings, SettingsActivity.class);
        ListPreference unit = (ListPreference) settings.get().findPreference("distanceUnit");
        assertEquals(app.getString(R.string.pref_units_km), unit.getValue());

        unit.setValue(app.getString(R.string.pref_units_m));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pref_distance_change_desc), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Still km here: confirming alone does not update Globals.
        assertEquals("km", Globals.distanceUnitAbbrev);

        settings.pause().stop();
        assertEquals("mi", Globals.distanceUnitAbbrev);
        assertEquals("Miles", Globals.distanceUnitName);
        // A new Trip formats its distance with the current abbreviation, so the suffix shows the
        // change reached the model.
        Trip trip = new Trip();
        assertTrue(trip.getDistanceText().endsWith("mi"));
    }

    /**
     * Turning off three settings and leaving the settings screen must change the trip form's GPS,
     * odometer and trip type defaults.
     */
    @Test
    public void tripFormDefaultsFollowSettings() {
        final Vehicle vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        // The saved last vehicle and its odometer reading fill the start odometer on reset; 1500f
        // shows as "1500.0".
        globals().getPrefs().edit().putString("lastVehicleValue", "ABC123 (Ford - Falcon)")
                .putFloat("lastOdometerValueABC123", 1500f).commit();
        LoggerActivity app = startApp();
        View form = TripWizardFragment.instance.getView();
        TripWizardFragment.instance.resetForm();
        assertEquals("1500.0", ((EditText) form.findViewById(R.id.createOdomStart)).getText().toString());

        ActivityController<SettingsActivity> settings = open(app, R.id.action_settings, SettingsActivity.class);
        ((CheckBoxPreference) settings.get().findPreference("useGPSDefault")).setChecked(false);
        ((CheckBoxPreference) settings.get().findPreference("rememberOdometerReading")).setChecked(false);
        ((CheckBoxPreference) settings.get().findPreference("useBusinessDefault")).setChecked(false);
        // The form is checked straight after settings stop, with no reset called by the test.
        settings.pause().stop();

        assertFalse(((CheckBox) form.findViewById(R.id.createGPS)).isChecked());
        assertEquals("", ((EditText) form.findViewById(R.id.createOdomStart)).getText().toString());
        // With business as default turned off, the trip is marked personal.
        assertTrue(((CompoundButton) form.findViewById(R.id.tripPersonal)).isChecked());
    }

    @Test
    public void aboutPageShowsNameAndVersion() {
        LoggerActivity app = startApp();
        View about = AboutFragment.instance.getView();
        // The title joins the app name and the version, expected as v1.0.
        assertEquals(app.getString(R.string.app_name) + ", v1.0", ((TextView) about.findViewById(R.id.apptitle)).getText().toString());

        // Once the ads feature is owned, loadAds must hide the ad view.
        own(FeatureController.FeatureList.ads);
        AboutFragment.instance.loadAds();
        assertEquals(View.GONE, about.findViewById(R.id.ad).getVisibility());
    }

    /**
     * Exports a database with one vehicle, adds a second, then imports the export; only ABC123 is
     * left afterwards.
     */
    @Test
    public void backupExportsAndImportsTheDatabase() {
        // Mounted external storage and granted read and write permissions let both buttons reach
        // the file system.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final Vehicle kept = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        LoggerActivity app = startApp();

        View backup = openBackup(app);
        backup.findViewById(R.id.btnExport).performClick();
        confirm();
        // The export path is fixed under external storage, and the success message embeds its
        // absolute path through String.format.
        File exported = new File(Environment.getExternalStorageDirectory(), "vehiclelogger/export/VehicleLoggerExport.vlb");
        assertTrue(exported.isFile());
        assertEquals(String.format(app.getString(R.string.backups_export_success), exported.getAbsolutePath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Added after the export, so its absence after import shows the database was replaced from
        // the file.
        final Vehicle later = addVehicle(new Vehicle("Toyota", "Hilux", "2.8", "XYZ789", false));
        backup.findViewById(R.id.btnImport).performClick();
        confirm();
        assertEquals(app.getString(R.string.backups_import_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        List<Vehicle> rows = vehicles();
        assertEquals(1, rows.size());
        assertEquals("ABC123", rows.get(0).getRegistration());
    }

    /**
     * Clears the backup dialog's static globals field and recreates the screen, then checks that
     * export still writes the file.
     */
    @Test
    public void backupRestoredInANewProcessExports() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openBackup(startApp());
        newProcess(BackupDialogFragment.class, "globals");
        controller.recreate();
        idle(2000);
        // The dialog's root view is reached from its export button, as in openBackup.
        View backup = dialog(controller.get().getSupportFragmentManager(), "backup").findViewById(R.id.btnExport).getRootView();
        backup.findViewById(R.id.btnExport).performClick();
        confirm();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "vehiclelogger/export/VehicleLoggerExport.vlb").isFile());
    }

    /**
     * Without storage permission each button shows a toast naming the missing permission, and no
     * file is written.
     */
    @Test
    public void backupWithoutStoragePermissionSaysSo() {
        LoggerActivity app = startApp();
        View backup = openBackup(app);
        // The count before the click lets the test prove exactly one toast was added.
        int toasts = ShadowToast.shownToastCount();
        backup.findViewById(R.id.btnExport).performClick();
        confirm();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The toast text is the denial message, a space, then the permission name.
        assertEquals(app.getString(R.string.error_permission_denied_backup_export) + " "
                + Manifest.permission.WRITE_EXTERNAL_STORAGE, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "vehiclelogger/export/VehicleLoggerExport.vlb").exists());

        backup.findViewById(R.id.btnImport).performClick();
        confirm();
        assertEquals(app.getString(R.string.error_permission_denied_backup_import) + " "
                + Manifest.permission.READ_EXTERNAL_STORAGE, ShadowToast.getTextOfLatestToast());
    }

    // helpers

    private List<Vehicle> vehicles() {
        // Reads rows from the database, not from any on-screen list.
        return globals().getDatabase().getVehicleList();
    }

    /**
     * Empties the shadow's queue of started intents, so a later getNextStartedActivity returns
     * only what a later click starts.
     */
    private static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** Clicks the main screen's menu item and runs the screen it starts. */
    private <T extends Activity> ActivityController<T> open(LoggerActivity app, int item, Class<T> screen) {
        // Draining first keeps an earlier start from being mistaken for this one.
        drainStarted(app);
        shadowOf(app).clickMenuItem(item);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup takes the activity from create to visible with the started intent; the short idle
        // lets posted work run.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        idle(100);
        return controller;
    }

    /**
     * Selects the first row and chooses edit, returning the edit_vehicle dialog.
     */
    private static AlertDialog editFirstVehicle(ActivityController<ManageVehiclesActivity> screen) {
        ((ListView) screen.get().findViewById(R.id.vehicleList)).performItemClick(null, 0, 0);
        shadowOf(screen.get()).clickMenuItem(R.id.inline_edit);
        return dialog(screen.get().getSupportFragmentManager(), "edit_vehicle");
    }

    /** What a new process has: the class's static fields unset. */
    private static void newProcess(Class<?> cls, String... fields) throws Exception {
        // Each name must be a field declared on cls itself, or getDeclaredField throws; setting
        // with a null target works only for static fields.
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Returns the backup dialog's root view so both the export and import buttons can be found in
     * it.
     */
    private static View openBackup(LoggerActivity app) {
        shadowOf(app).clickMenuItem(R.id.action_backup);
        AlertDialog dialog = dialog(app.getSupportFragmentManager(), "backup");
        return dialog.findViewById(R.id.btnExport).getRootView();
    }

    /**
     * The tag button opens the tag_select dialog fragment, whose tagSelect list is returned.
     */
    private static ListView openTagPicker(TripWizardFragment wizard) {
        wizard.getView().findViewById(R.id.createGetTag).performClick();
        return (ListView) dialog(wizard.getFragmentManager(), "tag_select").findViewById(R.id.tagSelect);
    }

    /** Answers yes to the dialog shown last. */
    private static void confirm() {
        // The idle lets work started by the yes button run before the test checks results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Types a tag into the latest prompt and saves it.
     */
    private static void typeTag(String tag) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.editText)).setText(tag);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Adapter positions below getHeaderViewsCount are header rows, so starting there returns only
     * real items.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * Spinners have no headers, so every adapter item is collected.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * Idling first lets a dialog fragment shown by an earlier click be added; if no fragment has
     * the tag, the cast line throws.
     */
    private static AlertDialog dialog(FragmentManager manager, String tag) {
        idle(100);
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    private static void type(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static String error(AlertDialog dialog, int id) {
        CharSequence error = ((EditText) dialog.findViewById(id)).getError();
        // A field with no error gives null, passed through so assertNull can check it.
        return error == null ? null : error.toString();
    }
}
