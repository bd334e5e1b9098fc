/*
 * Drives fuel and maintenance entry, receipt photos, the expenses history list and the widget's
 * fuel screen through the running app under Robolectric, then checks what the database holds. Most
 * tests store a vehicle, start the app, buy the expenses feature through the support class and
 * reach a form by moving the entry pager. Saves run off the main thread, so results are polled
 * with waitFor. Photos go through camera or gallery intents and a crop screen. Each answer is
 * delivered by pausing the activity, handing it a result and resuming it, with a picture file
 * written where the app reads it.
 */
package au.com.belroza.vehiclelogger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.WidgetFuelActivity;
import au.com.belroza.vehiclelogger.fragments.ExpenseEditDialog;
import au.com.belroza.vehiclelogger.fragments.ExpenseListHolder;
import au.com.belroza.vehiclelogger.fragments.MaintenanceEntryFragment;
import au.com.belroza.vehiclelogger.model.Attachment;
import au.com.belroza.vehiclelogger.utils.AttachmentStorage;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.yalantis.ucrop.UCropActivity;

import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.fragments.EntryFragment;
import au.com.belroza.vehiclelogger.fragments.FuelEntryFragment;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpensesTest extends AppTestSupport {

    /**
     * Set by start or by a list test's own addVehicle. storeExpense and openWidgetFuel read it, so
     * one of those must run first.
     */
    private Vehicle vehicle;

    /** The capture path is static: a file of an earlier test's app must not be copied. */
    @Before
    public void forgetCapturePath() {
        AttachmentStorage.setImagePath(null);
    }

    /** Fragments of an earlier test's screen keep static instances; a closed screen ignores them. */
    @After
    public void closeApp() {
        // Skipped when startApp never ran. Pause, stop and destroy walk the activity through its
        // lifecycle in that order.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Stores a vehicle with a last odometer reading, then starts the app. */
    private LoggerActivity start() {
        // The preference key ends with the same "ABC123" given to the vehicle. The fuel,
        // maintenance and widget tests then expect 1500.0 prefilled as the odometer. commit writes
        // the value before the app starts and reads it.
        vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        globals().getPrefs().edit().putFloat("lastOdometerValueABC123", 1500f).commit();
        return startApp();
    }

    /** Shows an entry form as the user does, by moving the entry pager to it. */
    private View entryPage(int page) {
        // EntryFragment.instance is the static fragment of the started screen, so start must run
        // first.
        ViewPager pager = (ViewPager) EntryFragment.instance.getView().findViewById(R.id.entryPager);
        pager.setCurrentItem(page);
        idle(500);
        // Page 2 is the fuel form. Any other page returns the maintenance fragment's view, and the
        // tests use 3 for it.
        return page == 2 ? FuelEntryFragment.instance.getView() : MaintenanceEntryFragment.instance.getView();
    }

    /**
     * Reads expenses back through the database with the same arguments in every test. In the list
     * test, index 1 is the fuel expense, which was stored first and dated earlier.
     */
    private List<Expense> storedExpenses() {
        return globals().getDatabase().getExpenses(globals(), -1, null, -1, -1, -1, false, false, null);
    }

    /**
     * Sets a field's text as typing would. Only EditText ids may be passed; any other view fails
     * the cast.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    /**
     * While unpaid, logging fuel shows a prompt whose positive button opens the feature manager
     * with the expenses feature selected, and nothing is stored.
     */
    @Test
    public void fuelLogWhileUnpaidOffersTheExpensesFeature() {
        LoggerActivity activity = start();
        View form = entryPage(2);
        type(form, R.id.fuelCost, "60");
        form.findViewById(R.id.logFuelEntry).performClick();
        idle(100);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Intents started earlier, such as at start, are skipped until the feature manager's
        // intent is found. The loop ends on null, which the next assert then fails.
        while (started != null && !FeatureManagerActivity.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FeatureController.FeatureList.expenses, FeatureController.selectedFeature);
        assertEquals(0, storedExpenses().size());
    }

    /**
     * With expenses owned, a full fuel entry is stored with its type, vehicle, numbers,
     * description and business flag. A success toast shows, the cost, amount and description
     * fields are cleared, and the default trip gains the expense.
     */
    @Test
    public void fuelEntryIsStoredAndFormCleared() {
        LoggerActivity activity = start();
        own(FeatureController.FeatureList.expenses);
        View form = entryPage(2);
        // Prefilled from the odometer preference written in start.
        assertEquals("1500.0", text(form, R.id.fuelOdomReading));

        type(form, R.id.fuelOdomReading, "1620.5");
        type(form, R.id.fuelAmount, "42.3");
        type(form, R.id.fuelCost, "71.90");
        type(form, R.id.fuelDesc, "Shell");
        // One click turns the business option on, so the stored row is expected to be business.
        form.findViewById(R.id.fuelBusiness).performClick();
        form.findViewById(R.id.logFuelEntry).performClick();
        // The entry is saved on a worker thread, so the store is polled until the row appears.
        waitFor(() -> storedExpenses().size() == 1);

        Expense row = storedExpenses().get(0);
        assertEquals(Globals.EXPENSE_TYPE.FUEL, row.getType());
        assertEquals(vehicle.getVehicleId(), row.getVehicle().getVehicleId());
        assertEquals(1620.5f, row.getOdometer(), 0.01f);
        assertEquals(42.3f, row.getAmount(), 0.01f);
        assertEquals(71.9f, row.getCost(), 0.01f);
        assertEquals("Shell", row.getDescription());
        assertTrue(row.isBusiness());
        assertEquals(activity.getString(R.string.fuel_log_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.fuelCost));
        assertEquals("", text(form, R.id.fuelAmount));
        assertEquals("", text(form, R.id.fuelDesc));
        // The expense is attached to the default trip as well as written to the database.
        assertEquals(1, globals().getDefaultTrip().getExpenses().size());
    }

    /**
     * An empty cost gives the required-field error, and "12..5" gives the invalid-number error.
     * With the cost valid, an amount of "x" gives the invalid-number error on the amount. Nothing
     * is stored in any of these cases.
     */
    @Test
    public void fuelCostMissingOrNotANumberIsRefused() {
        LoggerActivity activity = start();
        own(FeatureController.FeatureList.expenses);
        View form = entryPage(2);
        EditText cost = (EditText) form.findViewById(R.id.fuelCost);

        form.findViewById(R.id.logFuelEntry).performClick();
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(cost.getError()));
        cost.setText("12..5");
        form.findViewById(R.id.logFuelEntry).performClick();
        assertEquals(activity.getString(R.string.error_field_invalid_number), String.valueOf(cost.getError()));
        type(form, R.id.fuelAmount, "x");
        cost.setText("20");
        form.findViewById(R.id.logFuelEntry).performClick();
        // The looper runs before the checks, so a save started by the click would have had time to
        // run, which makes the empty store below meaningful.
        idle(500);
        assertEquals(activity.getString(R.string.error_field_invalid_number),
                String.valueOf(((EditText) form.findViewById(R.id.fuelAmount)).getError()));
        assertEquals(0, storedExpenses().size());
    }

    /**
     * The maintenance form stores the type picked in the spinner and reads a comma as the decimal
     * point ("245,50" becomes 245.5). It keeps the prefilled odometer, stores no amount and is not
     * business by default.
     */
    @Test
    public void maintenanceEntryIsStoredWithItsType() {
        LoggerActivity activity = start();
        own(FeatureController.FeatureList.expenses);
        View form = entryPage(3);
        assertEquals("1500.0", text(form, R.id.maintOdomReading));
        Spinner types = (Spinner) form.findViewById(R.id.maintType);
        // The position is found by name among the app's own type names, so the test does not
        // depend on the order of the types.
        types.setSelection(java.util.Arrays.asList(Globals.getExpenseTypeNames(1, false)).indexOf("Service"));
        type(form, R.id.maintCost, "245,50");
        type(form, R.id.maintDesc, "Logbook service");
        form.findViewById(R.id.logMaintenanceEntry).performClick();
        waitFor(() -> storedExpenses().size() == 1);

        Expense row = storedExpenses().get(0);
        assertEquals(Globals.EXPENSE_TYPE.SERVICE, row.getType());
        assertEquals(245.5f, row.getCost(), 0.01f);
        assertEquals(0f, row.getAmount(), 0f);
        assertEquals(1500f, row.getOdometer(), 0.01f);
        assertEquals("Logbook service", row.getDescription());
        assertFalse(row.isBusiness());
        assertEquals(activity.getString(R.string.maintenance_log_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.maintCost));
        assertEquals("", text(form, R.id.maintDesc));
    }

    // ---- receipt photos

    /** Writes a small picture to a file, as a camera or gallery app would. */
    private static void writePicture(File file, int width, int height) throws Exception {
        // The parent folders are made first so that FileOutputStream can create the file. Only the
        // size matters, because later checks tell pictures apart by their width.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The file behind the app's capture uri. The camera tests write their picture here in place of
     * a camera app.
     */
    private static File imageFile() {
        return new File(AttachmentStorage.getImageUri(RuntimeEnvironment.getApplication()).getPath());
    }

    /** The next activity the screen started for a result, skipping others (e.g. the first-run guide). */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // Takes the next intent started for a result and fails if there is none. It skips nothing
        // itself, so callers first drain earlier intents with their empty while loops.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    /** The user leaves for another app and comes back with its result. */
    private void returnWith(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Pausing and stopping first matches the user leaving. The result is delivered while the
        // activity is stopped, and restart then resume bring the screen back, so the app handles
        // the result in that lifecycle order.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.restart().resume();
        idle(200);
    }

    /** Runs the crop stand-in on the intent the form started and hands its answer back. */
    private void runCrop(Activity activity) {
        // The crop request is expected with code 69 after either the camera or the gallery.
        ShadowActivity.IntentForResult crop = nextForResult(activity);
        assertEquals(69, crop.requestCode);
        // UCropActivity is built with the form's own intent, and whatever result code and intent
        // it set are handed back to the form. Callers then check the size of the picture that is
        // shown.
        Activity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        returnWith(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
    }

    /**
     * The device's media scanner: the platform asks it for a content uri when a file uri is handed
     * to the camera; the camera app then writes to the same file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call, whatever method is asked, with the same content uri under
         * Intent.EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * Creation succeeds, and every other operation does nothing, returning null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void allowCamera() {
        // Registers the scanner under the media store authority, reports that the device has a
        // camera, and adds a camera activity for ACTION_IMAGE_CAPTURE. The default category is
        // added because implicit intents resolve only to activities that declare it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(pm).addActivityIfNotPresent(camera);
        shadowOf(pm).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    /**
     * Clicks a button of the latest alert dialog, where which is an AlertDialog button constant.
     * Which button means camera, gallery or delete depends on the dialog.
     */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /**
     * Throws ClassCastException while the drawable is not a BitmapDrawable, which is why one test
     * first waits for that type.
     */
    private static Bitmap shown(View button) {
        return ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap();
    }

    /**
     * On the camera path for fuel, the picker's negative button starts the capture with code
     * 30496. The picture written to the capture file is cropped and shown at its width of 40.
     * Saving stores one attachment of the same width, in a file other than the capture file.
     */
    @Test
    public void fuelReceiptFromCameraIsCroppedShownAndStored() throws Exception {
        LoggerActivity activity = start();
        own(FeatureController.FeatureList.expenses);
        allowCamera();
        View form = entryPage(2);
        // Drains the intents already started for a result, so the next one read is the camera's.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }

        form.findViewById(R.id.fuelImage).performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Camera
        ShadowActivity.IntentForResult camera = nextForResult(activity);
        assertEquals(30496, camera.requestCode);
        // Written after the capture intent is started and before its result comes back, as a
        // camera app would.
        writePicture(imageFile(), 40, 30);
        returnWith(camera, Activity.RESULT_OK, null);
        runCrop(activity);
        assertEquals(40, shown(form.findViewById(R.id.fuelImage)).getWidth());

        type(form, R.id.fuelCost, "55");
        form.findViewById(R.id.logFuelEntry).performClick();
        waitFor(() -> storedExpenses().size() == 1 && storedExpenses().get(0).hasAttachmentsFlag());
        List<Attachment> blobs = globals().getDatabase().getBlobsForExpense(globals(), storedExpenses().get(0).getId());
        assertEquals(1, blobs.size());
        File kept = new File(blobs.get(0).getUri());
        assertTrue(kept.exists());
        // The attachment lives in a file of its own, so a later capture that overwrites the
        // capture file leaves it unchanged.
        assertFalse(kept.equals(imageFile()));
        assertEquals(40, blobs.get(0).getBitmap().getWidth());
    }

    /**
     * On the gallery path for maintenance, a picked file's uri comes back as the gallery result,
     * and the cropped picture shows at width 24. A long press and then the delete button restore
     * the empty picture, so the saved entry has no attachment.
     */
    @Test
    public void maintenanceReceiptFromGalleryCanBeDeletedByLongPress() throws Exception {
        LoggerActivity activity = start();
        own(FeatureController.FeatureList.expenses);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        View form = entryPage(3);
        View button = form.findViewById(R.id.maintenanceImage);
        // The button's picture before any photo, compared later to show that the delete cleared
        // it.
        Bitmap none = shown(button);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }

        button.performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Gallery
        ShadowActivity.IntentForResult gallery = nextForResult(activity);
        // Kept in the cache folder, away from the capture file, so the app can reach it only
        // through the returned uri.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writePicture(picked, 24, 12);
        returnWith(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        runCrop(activity);
        assertEquals(24, shown(button).getWidth());

        button.performLongClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Delete
        assertTrue(shown(button).sameAs(none));
        type(form, R.id.maintCost, "9");
        form.findViewById(R.id.logMaintenanceEntry).performClick();
        waitFor(() -> storedExpenses().size() == 1);
        assertFalse(storedExpenses().get(0).hasAttachmentsFlag());
    }

    // ---- the expenses list

    private Expense storeExpense(Globals.EXPENSE_TYPE type, float cost, long date) {
        // Fuel expenses get odometer 1000, amount 40 and the business flag. Any other type gets
        // odometer 1100 and is not business. Both use the given cost and date, are inserted
        // without a form, and are polled until they have an id.
        final Expense e = new Expense();
        if (type == Globals.EXPENSE_TYPE.FUEL)
            e.setFuel(vehicle, 1000f, 40f, cost, true, "fill", new Date(date));
        else
            e.setValues(type, vehicle, 1100f, cost, false, "toll", new Date(date));
        e.insert(globals());
        waitFor(() -> e.getId() > 0);
        return e;
    }

    /** Opens the History page's expenses tab and returns its list. */
    private ListView expensesTab(LoggerActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the pager show the History page before the wait for loads.
        idle(300);
        waitForLoads(); // the page's own, before the tab that shows them exists
        // The page's static holder fragment, set once the page exists.
        FragmentTabHost tabs = (FragmentTabHost) au.com.belroza.vehiclelogger.fragments.HistoryHolderFragment.instance
                .getView().findViewById(android.R.id.tabhost);
        // The "expenses" tag selects the expenses list. ExpenseListHolder.instance is read only
        // after the idle has let that tab's fragment be made.
        tabs.setCurrentTabByTag("expenses");
        idle(500);
        return (ListView) ExpenseListHolder.instance.getView().findViewById(R.id.logHistory);
    }

    /**
     * Position counts shown children, so this helper works only while the list is short and has
     * not been scrolled.
     */
    private static String rowTitle(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.listTitle)).getText().toString();
    }

    /**
     * Two stored expenses are listed newest first, with the later-dated toll above the fuel.
     * Editing the fuel one changes its cost on the first tab and adds a photo on the second. Both
     * changes are kept when the dialog is saved, and the row then shows the new cost and the
     * receipt icon.
     */
    @Test
    public void expenseListShowsNewestFirstAndEditSavesBothTabs() throws Exception {
        vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        storeExpense(Globals.EXPENSE_TYPE.FUEL, 60f, 1500000000000L);
        storeExpense(Globals.EXPENSE_TYPE.TOLL, 4.5f, 1600000000000L);
        LoggerActivity activity = startApp();
        allowCamera();
        ListView list = expensesTab(activity);
        // Footer rows are not expenses, so they are left out of the count.
        assertEquals(2, list.getCount() - list.getFooterViewsCount());
        // Titles start with the type and the cost to two decimals, and the fuel title adds its
        // odometer on a new line.
        assertTrue(rowTitle(list, 0).startsWith("Toll ($4.50)"));
        assertTrue(rowTitle(list, 1).startsWith("Fuel ($60.00)\nOdometer: 1000.0"));
        // mapEnabled is GONE while an expense has no receipt, and VISIBLE once one is stored.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.mapEnabled).getVisibility());

        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(300);
        AlertDialog dialog = (AlertDialog) ExpenseEditDialog.instance.getDialog();
        ((EditText) dialog.findViewById(R.id.maintCost)).setText("65.20");
        ((TabHost) dialog.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Drains the intents already started for a result, so the next one read comes from the
        // image button.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        dialog.findViewById(R.id.maintenanceImage).performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Camera
        ShadowActivity.IntentForResult camera = nextForResult(activity);
        // The edit dialog's camera request is expected with code 30499, not the fuel form's 30496.
        assertEquals(30499, camera.requestCode);
        writePicture(imageFile(), 32, 16);
        returnWith(camera, Activity.RESULT_OK, null);
        runCrop(activity);
        // The cost typed before leaving for the camera and the crop is still in the field after
        // the screen comes back.
        assertEquals("65.20", ((EditText) dialog.findViewById(R.id.maintCost)).getText().toString());
        // Drains the started intents so the next one read comes from the tap below.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        dialog.findViewById(R.id.maintenanceImage).performClick(); // views the new photo
        // With a photo set, the started intent's data is the capture file's uri.
        assertEquals(Uri.fromFile(imageFile()), shadowOf(activity).getNextStartedActivity().getData());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Index 1 is the fuel expense, and both the new cost and the attachment must have been
        // saved.
        waitFor(() -> storedExpenses().get(1).getCost() == 65.2f && storedExpenses().get(1).hasAttachmentsFlag());
        // The list refreshes after the save, so the row title is polled.
        waitFor(() -> rowTitle(list, 1).startsWith("Fuel ($65.20)"));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.mapEnabled).getVisibility());
    }

    /**
     * A parking expense stored with a receipt shows the icon and, in its edit dialog, the picture
     * of width 28. After the capture file is overwritten with a picture of width 24, changing only
     * the cost keeps the stored receipt at width 28.
     */
    @Test
    public void expenseWithReceiptShowsCameraIconAndThumbnail() throws Exception {
        vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        writePicture(imageFile(), 28, 14);
        final Expense e = new Expense();
        e.setValues(Globals.EXPENSE_TYPE.PARKING, vehicle, 0f, 7f, false, "", new Date());
        // Loads the picture from the capture file and attaches it before insert, so the expense is
        // stored with its attachment.
        e.addAttachment(globals(), AttachmentStorage.loadBitmap(imageFile().getPath()), false);
        e.insert(globals());
        waitFor(() -> storedExpenses().size() == 1 && storedExpenses().get(0).hasAttachmentsFlag());
        LoggerActivity activity = startApp();
        ListView list = expensesTab(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mapEnabled).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(300);
        final View button = ExpenseEditDialog.instance.getDialog().findViewById(R.id.maintenanceImage);
        // The dialog shows the picture after it opens. The test waits for a bitmap drawable of the
        // stored width, because shown would fail the cast before one is set.
        waitFor(() -> ((ImageButton) button).getDrawable() instanceof BitmapDrawable && shown(button).getWidth() == 28);

        // A later capture for another expense is left in the shared file; changing only the cost keeps this receipt.
        writePicture(imageFile(), 24, 12);
        AlertDialog dialog = (AlertDialog) ExpenseEditDialog.instance.getDialog();
        ((EditText) dialog.findViewById(R.id.maintCost)).setText("8");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> storedExpenses().get(0).getCost() == 8f && storedExpenses().get(0).hasAttachmentsFlag());
        List<Attachment> blobs = globals().getDatabase().getBlobsForExpense(globals(), e.getId());
        assertEquals(1, blobs.size());
        assertEquals(28, blobs.get(0).getBitmap().getWidth());
    }

    /**
     * A long press selects the row, and the context menu's second item is Delete. Confirming
     * removes the expense from storage and from the default trip, and the list then shows its
     * empty view.
     */
    @Test
    public void expenseIsDeletedAfterConfirmation() {
        vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
        storeExpense(Globals.EXPENSE_TYPE.PARKING, 12f, 1500000000000L);
        LoggerActivity activity = startApp();
        ListView list = expensesTab(activity);

        // The long-click listener is called directly, then the holder fills a context menu built
        // here, so the selected item is one the app itself added.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ExpenseListHolder.instance.onCreateContextMenu(menu, list, null);
        // Index 1, confirmed by its title before it is selected.
        MenuItem delete = menu.getItem(1);
        assertEquals(activity.getString(R.string.delete), delete.getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, delete);
        idle(100);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> storedExpenses().isEmpty());
        assertEquals(0, globals().getDefaultTrip().getExpenses().size());
        assertEquals(View.VISIBLE, ExpenseListHolder.instance.getView().findViewById(R.id.historyEmpty).getVisibility());
    }

    // ---- fuel from the widget

    private WidgetFuelActivity openWidgetFuel() {
        // The extra names the vehicle to log fuel for, so vehicle must already be set by start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetFuelActivity.class)
                .putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicle.getVehicleId());
        return Robolectric.buildActivity(WidgetFuelActivity.class, intent).setup().get();
    }

    /**
     * While unpaid, the widget's log click shows the unlock prompt, whose positive button opens
     * the feature manager with expenses selected. Nothing is stored.
     */
    @Test
    public void widgetFuelWhileUnpaidOffersTheFeature() {
        start();
        WidgetFuelActivity widget = openWidgetFuel();
        ((EditText) widget.findViewById(R.id.fuelCost)).setText("30");
        widget.findViewById(R.id.logFuelEntry).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Unlock
        Intent started = shadowOf(widget).getNextStartedActivity();
        assertEquals(FeatureManagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FeatureController.FeatureList.expenses, FeatureController.selectedFeature);
        assertEquals(0, storedExpenses().size());
    }

    /**
     * The widget requires a cost and prefills the odometer from the preference. It stores a fuel
     * entry for the vehicle named in the intent, finishes, and adds the expense to the default
     * trip.
     */
    @Test
    public void widgetFuelRequiresCostThenStoresTheEntry() {
        LoggerActivity activity = start();
        own(FeatureController.FeatureList.expenses);
        WidgetFuelActivity widget = openWidgetFuel();
        EditText cost = (EditText) widget.findViewById(R.id.fuelCost);
        assertEquals("1500.0", ((EditText) widget.findViewById(R.id.fuelOdomReading)).getText().toString());

        widget.findViewById(R.id.logFuelEntry).performClick();
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(cost.getError()));
        cost.setText("48.10");
        ((EditText) widget.findViewById(R.id.fuelAmount)).setText("30");
        widget.findViewById(R.id.logFuelEntry).performClick();
        waitFor(() -> storedExpenses().size() == 1);
        Expense row = storedExpenses().get(0);
        assertEquals(Globals.EXPENSE_TYPE.FUEL, row.getType());
        assertEquals(48.1f, row.getCost(), 0.01f);
        assertEquals(1500f, row.getOdometer(), 0.01f);
        assertEquals(vehicle.getVehicleId(), row.getVehicle().getVehicleId());
        // The widget screen closes itself after the store.
        assertTrue(widget.isFinishing());
        assertEquals(1, globals().getDefaultTrip().getExpenses().size());
    }
}
