/*
 * Robolectric tests for the reports page, from the summary graph through to writing and sharing
 * files. Each test logs trips or expenses against one vehicle, opens the reports page, and fills
 * the create-report form through its real widgets. It then reads the CSV or PDF that
 * ReportProvider.filePath points at and checks its rows, totals and headings. Share tests press
 * the panel's buttons and check the intents, dialogs, toasts and cloud folders that result. The
 * helpers near the end do the repeated steps: logging, opening the page, filling the form, and
 * waiting for the share panel.
 */
package au.com.belroza.vehiclelogger;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController.FeatureList;
import au.com.belroza.vehiclelogger.fragments.PremiumDialogFragment;
import au.com.belroza.vehiclelogger.fragments.ReportCompleteFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.ReportProvider;
import au.com.belroza.vehiclelogger.providers.SkyDriveUploadDialog;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.drive.CreateFileActivity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestSupport {

    /**
     * Spinner positions passed to createReport: category is trips or expenses, and usage is all
     * trips or business only.
     */
    private static final int TRIPS = 0, EXPENSES = 1;
    private static final int ALL = 0, BUSINESS = 1;

    /**
     * The vehicle that logTrip, logTripAt and logExpense attach every record to. It is recreated
     * before each test.
     */
    private Vehicle ute;

    @Before
    public void logbook() {
        // Grants the storage write permission on the application's shadow before any report is
        // written.
        shadowOf(globals()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ute = addVehicle(new Vehicle("Toyota", "Hilux", "2.8", "XYZ789", false));
    }

    // ---- jobs ----

    @Test
    public void summaryFollowsLoggedTrips() {
        // Three trips of 40 km business, 10 km personal and 25 km neither, on days 2, 3 and 4 of
        // this month.
        logTrip(2, 1000, 1040, true, false, "Client visit");
        logTrip(3, 1040, 1050, false, true, "Shopping");
        logTrip(4, 1050, 1075, false, false, "Charity run");
        LoggerActivity activity = openReports();

        View page = ReportsFragment.instance.getView();
        java.text.DateFormat dates = android.text.format.DateFormat.getDateFormat(globals());
        // The summary fills in after the page opens, so the test waits for the start date instead
        // of reading it at once. Start and end follow the first and last logged days, 2 and 4.
        waitFor(() -> dates.format(dayOfMonth(2)).equals(text(page, R.id.reportPeriodStart)));
        assertEquals(dates.format(dayOfMonth(4)), text(page, R.id.reportPeriodEnd));
        assertEquals(activity.getString(R.string.report_summary_trips) + " 3", text(page, R.id.reportTotalTrips));
        List<Bar> bars = ((BarGraph) page.findViewById(R.id.barGraph)).getBars();
        // Bars follow the three usages in order: business 40, personal 10, other 25.
        assertEquals(40f, bars.get(0).getValue(), 0);
        assertEquals(10f, bars.get(1).getValue(), 0);
        assertEquals(25f, bars.get(2).getValue(), 0);
        // The business label is its share of all logged distance: 40 / (40 + 10 + 25) = 0.5333,
        // shown as 53.33%.
        assertEquals("53.33%", bars.get(0).getValueString());
        assertNotEquals("Other and Business bars must differ", bars.get(0).getColor(), bars.get(2).getColor());
    }

    @Test
    public void tripReportCsvHoldsTripsInRange() {
        logTrip(2, 1000, 1040, true, false, "Client visit, Sydney");
        logTrip(3, 1040, 1050, false, true, "Shopping");
        // A trip two months back must stay out of the report, so the file holds only the header
        // plus two rows.
        logTripAt(monthsAgo(2), 900, 950, true, false, "Old trip");
        LoggerActivity activity = openReports();

        // CSV with descending order, so the day-3 trip comes before the day-2 one.
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);

        List<String> lines = csv("VehicleLog_", ".csv");
        assertEquals("DATE_START,DATE_END,ODOMETER_START,ODOMETER_END,BUSINESS_KM,PERSONAL_KM,OTHER_KM,VEHICLE,PURPOSE", lines.get(0));
        assertEquals(3, lines.size());
        // Rows are matched only at their ends, because the leading date fields depend on today's
        // date. Amounts are written with two decimals, and the per-usage columns split the
        // distance (1050 - 1040 = 10 km personal).
        assertTrue(lines.get(1), lines.get(1).endsWith(",1040.00,1050.00,0.00,10.00,0.00,XYZ789,Shopping"));
        // The comma inside "Client visit, Sydney" becomes a space, leaving two spaces next to the
        // one already there, so the field cannot split the row.
        assertTrue(lines.get(2), lines.get(2).endsWith(",1000.00,1040.00,40.00,0.00,0.00,XYZ789,Client visit  Sydney"));
        // The provider counts the two trips written. The share panel's confirmation text is
        // formatted with that same count.
        assertEquals(2, ReportProvider.entryCount);
        assertEquals(Html.fromHtml(activity.getString(R.string.report_share_confirmation, 2)).toString(),
                text(done.getDialog().getWindow().getDecorView(), R.id.shareComplete));
    }

    @Test
    public void tripReportPdfHoldsHeaderTripsAndTotals() throws Exception {
        // The stored user name is the one expected in the PDF heading.
        globals().getPrefs().edit().putString("userName", "Jo Driver").apply();
        logTrip(2, 1000, 1040, true, false, "Client visit");
        logTrip(3, 1040, 1050, false, true, "Shopping");
        LoggerActivity activity = openReports();

        // PDF with employer "Acme Pty Ltd" entered in the prompt, using vehicle spinner position
        // 1.
        createReport(activity, TRIPS, ALL, 1, true, false, "Acme Pty Ltd");

        String pdf = pdfText("VehicleLog_", ".pdf");
        assertTrue(pdf, pdf.contains("Jo Driver"));
        assertTrue(pdf, pdf.contains("Acme Pty Ltd"));
        assertTrue(pdf, pdf.contains("Date trip began"));
        assertTrue(pdf, pdf.contains("Client visit"));
        assertTrue(pdf, pdf.contains("Shopping"));
        assertTrue(pdf, pdf.contains("XYZ789"));
        // Totals from the two trips: logged 40 + 10 = 50, business 40 / 50 = 80%, odometer 1050 -
        // 1000 = 50.0.
        assertTrue(pdf, pdf.contains("Total Logged Distance: 50"));
        assertTrue(pdf, pdf.contains("Total Trips: 2"));
        assertTrue(pdf, pdf.contains("Business % 80"));
        assertTrue(pdf, pdf.contains("Total Odometer Distance: 50.0"));
        String page = firstPage();
        // The back-references \1 and \2 require the title's two dates to match the Period Start
        // and Period End dates on the same page.
        assertTrue(page, page.matches("Vehicle log book, (\\S+) to (\\S+) Employer name: .*Period Start \\1 Period End \\2 .*"));
    }

    @Test
    public void expenseReportsCsvAndPdf() throws Exception {
        // Fuel keeps an amount (45.5) as well as a cost. Parking is logged through setValues with
        // no amount, so its amount column reads 0.00.
        logExpense(Globals.EXPENSE_TYPE.FUEL, 2, 1010, 45.5f, 80.25f, true, "Fuel, city");
        logExpense(Globals.EXPENSE_TYPE.PARKING, 3, 1020, 0, 12f, false, "Parking");
        LoggerActivity activity = openReports();

        createReport(activity, EXPENSES, ALL, 0, false, true, null);
        List<String> lines = csv("VehicleExpenses_", ".csv");
        // The cost column's name carries the app's currency symbol.
        assertEquals("DATE,TYPE,CATEGORY,VEHICLE,ODOMETER,AMOUNT,COST_" + globals().getCurrencySymbol() + ",DESCRIPTION", lines.get(0));
        assertEquals(3, lines.size());
        // Ascending order puts day 2 first. The business flag becomes the BUSINESS or PERSONAL
        // category, and the comma in the description becomes a space as in trip CSVs.
        assertTrue(lines.get(1), lines.get(1).endsWith(",FUEL,BUSINESS,XYZ789,1010.00,45.50,80.25,Fuel  city"));
        assertTrue(lines.get(2), lines.get(2).endsWith(",PARKING,PERSONAL,XYZ789,1020.00,0.00,12.00,Parking"));

        // The open share panel is closed first, so createReport can wait for a new one.
        closeShareDialog(activity);
        createReport(activity, EXPENSES, ALL, 0, true, true, "");
        String pdf = pdfText("VehicleExpenses_", ".pdf");
        // The PDF keeps the description's comma, unlike the CSV.
        assertTrue(pdf, pdf.contains("Fuel, city"));
        assertTrue(pdf, pdf.contains("PARKING"));
        assertTrue(pdf, pdf.contains("Total Items: 2"));
        // Total cost is 80.25 + 12.00 = 92.25.
        assertTrue(pdf, pdf.contains("Total Cost: " + globals().getCurrencySymbol() + "92.25"));
        String page = firstPage();
        assertTrue(page, page.matches("Vehicle expenses, (\\S+) to (\\S+) Employer name: .*Period Start \\1 Period End \\2 .*"));
    }

    @Test
    public void shareByEmailAndPhone() {
        logTrip(2, 1000, 1040, true, false, "Client visit");
        LoggerActivity activity = openReports();
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);
        View view = done.getDialog().getWindow().getDecorView();

        view.findViewById(R.id.shareEmail).performClick();
        // The email button starts a chooser. The send intent inside it carries the report as a
        // file URI whose path matches the provider's path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ReportProvider.filePath, stream.getPath());
        assertEquals("file", stream.getScheme());

        view.findViewById(R.id.sharePhone).performClick();
        idle(100);
        // The phone button shows an alert whose message ends with the report's path.
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        // No storage is mounted here, so the report is in the app's files directory, as the message says
        assertTrue(shadowOf(saved).getMessage().toString().endsWith(ReportProvider.filePath));
        // The negative button opens the file. The toast text is passed as the assertion message,
        // so if nothing starts, the failure shows what the app reported.
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/csv", open.getType());
        assertEquals(ReportProvider.filePath, open.getData().getPath());
        // The flags must be exactly FLAG_ACTIVITY_NO_HISTORY, with no other flags set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, open.getFlags());
    }

    @Test
    public void uploadsUnpaidShowPremiumPrompt() {
        logTrip(2, 1000, 1040, true, false, "Client visit");
        LoggerActivity activity = openReports();
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);
        View view = done.getDialog().getWindow().getDecorView();

        // The shares and uploads arrays are parallel: each cloud button and the tag its upload
        // would run under.
        int[] shares = { R.id.shareDropbox, R.id.shareGoogleDrive, R.id.shareSkyDrive, R.id.shareBox };
        String[] uploads = { "upload_dropbox", "upload_google_drive", "upload_skydrive", "upload_box" };
        for (int i = 0; i < shares.length; i++) {
            view.findViewById(shares[i]).performClick();
            idle(100);
            DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("premium_prompt");
            // With no cloud feature owned, each button shows the premium prompt instead of adding
            // its upload fragment.
            assertTrue(prompt instanceof PremiumDialogFragment);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(uploads[i]));
            // The prompt's feature manager button must start FeatureManagerActivity. Each pass
            // takes that intent off the queue, so the next pass sees only its own.
            prompt.getDialog().findViewById(R.id.btnFeatureMgr).performClick();
            idle(100);
            assertEquals(FeatureManagerActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dropboxUploadStoresReport() throws Exception {
        // Owning the feature is what lets the upload go ahead instead of showing the premium
        // prompt.
        own(FeatureList.dropbox);
        File stored = upload(R.id.shareDropbox, "upload_dropbox", "dropbox");
        assertEquals(activityString(R.string.report_dropbox_success) + " " + ReportProvider.fileName, ShadowToast.getTextOfLatestToast());
        // The stored copy must read the same as the local report.
        assertReportIs(stored);
    }

    @Test
    public void googleDriveUploadStoresReportThroughLoggerActivity() throws Exception {
        own(FeatureList.googledrive);
        // This static flag is cleared so the Drive path does not treat Play services as missing.
        Globals.playServicesMissing = false;
        logTrip(2, 1000, 1040, true, false, "Client visit");
        LoggerActivity activity = openReports();
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);
        done.getDialog().findViewById(R.id.shareGoogleDrive).performClick();
        idle(100);

        // A one-element array gives the lambda a slot it can write, since a lambda can only
        // capture effectively final locals.
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Builds the Drive screen from the app's own intent, then hands its result code back to
        // LoggerActivity as an activity result. This is how the upload continues through the
        // activity.
        CreateFileActivity drive = Robolectric.buildActivity(CreateFileActivity.class, sent[0]).setup().get();
        int result = shadowOf(drive).getResultCode();
        shadowOf(activity).receiveResult(sent[0], result, null);
        idle(100);
        assertEquals(activityString(R.string.report_drive_success) + " " + ReportProvider.fileName, ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("upload_google_drive"));
        assertReportIs(new File(globals().getFilesDir(), "google-drive/" + ReportProvider.fileName));
    }

    @Test
    public void oneDriveUploadStoresReport() throws Exception {
        own(FeatureList.skydrive);
        File stored = upload(R.id.shareSkyDrive, "upload_skydrive", "onedrive");
        assertEquals(activityString(R.string.report_skydrive_success) + " " + ReportProvider.fileName, ShadowToast.getTextOfLatestToast());
        assertReportIs(stored);
    }

    @Test
    public void googleDriveFailingToCreateContentsEndsTheUpload() throws Exception {
        own(FeatureList.googledrive);
        Globals.playServicesMissing = false;
        logTrip(2, 1000, 1040, true, false, "Client visit");
        LoggerActivity activity = openReports();
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);
        // Empties the cache directory and puts a plain file at its path. Directory.delete only
        // works on an empty directory, so the files go first.
        File cache = globals().getCacheDir(); // no room for Drive's new contents
        for (File f : cache.listFiles())
            f.delete();
        assertTrue(cache.delete() && cache.createNewFile());
        done.getDialog().findViewById(R.id.shareGoogleDrive).performClick();
        idle(100);
        // The upload must end on its own: its fragment removed and a toast shown, which must be
        // the failure message.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("upload_google_drive") == null
                && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activityString(R.string.report_drive_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneDriveUploadsOnceWhenResumedDuringSignIn() throws Exception {
        own(FeatureList.skydrive);
        logTrip(2, 1000, 1040, true, false, "Client visit");
        LoggerActivity activity = openReports();
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);
        done.getDialog().findViewById(R.id.shareSkyDrive).performClick();
        // Two pause and resume cycles while sign-in is under way.
        controller.pause().resume().pause().resume(); // left and back while signing in
        // Waits until the upload fragment is gone and no live thread has a frame from
        // SkyDriveUploadDialog or its nested classes, whose names start with its name. Only then
        // is the folder counted.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("upload_skydrive") == null
                && Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(SkyDriveUploadDialog.class.getName()))));
        // One stored file shows the resumes did not start a second upload.
        assertEquals(1, new File(globals().getFilesDir(), "onedrive").list().length);
    }

    @Test
    public void boxUploadStoresReport() throws Exception {
        own(FeatureList.box);
        File stored = upload(R.id.shareBox, "upload_box", "box");
        assertEquals(activityString(R.string.report_box_success) + " " + ReportProvider.fileName, ShadowToast.getTextOfLatestToast());
        assertReportIs(stored);
    }

    @Test
    public void wrongInputIsRefused() {
        LoggerActivity activity = openReports();
        final Object previous = activity.getSupportFragmentManager().findFragmentByTag("report_share");
        ReportsFragment.instance.getView().findViewById(R.id.createReport).performClick();
        idle(100);
        DialogFragment form = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("create_report");
        Dialog dialog = form.getDialog();

        // an end date before the start
        dialog.findViewById(R.id.reportEndSelector).performClick();
        idle(100);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based like Calendar's, so the Calendar fields pass
        // straight through. The date is the 1st of last month.
        picker.updateDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.error_field_date_invalid), ((TextView) dialog.findViewById(R.id.reportEnd)).getError().toString());
        // The form must stay shown, with the error on the end field.
        assertTrue(form.isAdded());
    }

    @Test
    public void oneDayPickedForStartAndEndIsAccepted() {
        LoggerActivity activity = openReports();
        ReportsFragment.instance.getView().findViewById(R.id.createReport).performClick();
        idle(100);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("create_report")).getDialog();
        // the start picked late in a second, the end early in a later one (the clock the form reads)
        DatePickerDialog picker = pickerOnToday(dialog, R.id.reportStartSelector);
        // Confirming the start after 700 ms into a second, then waiting until below 300 ms, puts
        // the end's confirmation in a later second. For example, start at 05.750 and end at
        // 06.100.
        waitFor(() -> Calendar.getInstance().get(Calendar.MILLISECOND) > 700);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        picker = pickerOnToday(dialog, R.id.reportEndSelector);
        waitFor(() -> Calendar.getInstance().get(Calendar.MILLISECOND) < 300);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ((RadioButton) dialog.findViewById(R.id.reportCSV)).setChecked(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // A start and end on the same day must be accepted: no error on the start, and the share
        // panel appears.
        assertNull(((TextView) dialog.findViewById(R.id.reportStart)).getError());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("report_share") != null);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void personalFillerRowsInBothSortOrders() throws Exception {
        // Turns on filler rows for unlogged distance, labelled "Private use".
        globals().getPrefs().edit().putBoolean("reportPersonalTime", true).putString("reportPersonalTimeDesc", "Private use").apply();
        logTrip(2, 1000, 1040, true, false, "Client visit");
        // The 1040 to 1060 gap between the two trips is 20 km, which becomes a personal filler
        // row.
        logTrip(3, 1060, 1070, true, false, "Site inspection");
        LoggerActivity activity = openReports();

        createReport(activity, TRIPS, ALL, 0, false, false, null);
        List<String> desc = csv("VehicleLog_", ".csv");
        // Header, two trips and the filler. The filler sits between the trips, so it is row 2 in
        // either order.
        assertEquals(4, desc.size());
        // The filler has empty date fields, and all 20 km goes in the personal column.
        assertEquals(",,1040.00,1060.00,0.00,20.00,0.00,XYZ789,Private use", desc.get(2));

        closeShareDialog(activity);
        // Deletes the previous file, so a report that failed to write cannot pass by reusing the
        // old one.
        new File(ReportProvider.filePath).delete();
        createReport(activity, TRIPS, ALL, 0, false, true, null);
        List<String> asc = csv("VehicleLog_", ".csv");
        assertEquals(4, asc.size());
        assertEquals(",,1040.00,1060.00,0.00,20.00,0.00,XYZ789,Private use", asc.get(2));
        assertTrue(asc.get(1), asc.get(1).contains("Client visit"));

        closeShareDialog(activity);
        createReport(activity, TRIPS, ALL, 0, true, true, "Acme");
        String pdf = pdfText("VehicleLog_", ".pdf");
        // In the PDF the filler shows dashes for dates and km units, and it counts toward Total
        // Personal and Total Trips.
        assertTrue(pdf, pdf.contains("- - 1040.0km 1060.0km 0.0km 20.0km 0.0km XYZ789 Private use"));
        assertTrue(pdf, pdf.contains("Total Personal: 20"));
        assertTrue(pdf, pdf.contains("Total Trips: 3"));
    }

    @Test
    public void tripCsvFollowsSeparatorTimesUsageAndVehicle() {
        // A second vehicle with its own business trip on day 4. The vehicle filter must drop that
        // trip.
        final Vehicle van = addVehicle(new Vehicle("Ford", "Transit", "2.2", "VAN001", false));
        logTrip(2, 1000, 1040, true, false, "Client visit");
        logTrip(3, 1040, 1050, false, true, "Shopping");
        Date day = dayOfMonth(4);
        final Trip vanTrip = new Trip();
        vanTrip.populate(day, new Date(day.getTime() + 1800000), "Delivery", van, 500, 530, 0, true, false, false);
        vanTrip.save(globals(), 1);
        // Waits for the id, so the trip is stored before the report reads it.
        waitFor(() -> vanTrip.getTripId() > 0);
        LoggerActivity activity = openReports();
        // set after the first run, which writes the default separator
        globals().getPrefs().edit().putString("reportSeparator", ";").putBoolean("reportTimes", true).apply();

        // Finds the Hilux's position in the vehicle list, to select it in the form's vehicle
        // spinner.
        int position = java.util.Arrays.asList(globals().getVehicleNameList(true)).indexOf(globals().formatVehicleName(ute));
        // Business only, for the Hilux only: the personal trip and the van's trip are both left
        // out.
        createReport(activity, TRIPS, BUSINESS, position, false, false, null);

        List<String> lines = csv("VehicleLog_", ".csv");
        assertEquals("DATE_START;TIME_START;DATE_END;TIME_END;ODOMETER_START;ODOMETER_END;BUSINESS_KM;PERSONAL_KM;OTHER_KM;VEHICLE;PURPOSE", lines.get(0));
        assertEquals(2, lines.size());
        String date = android.text.format.DateFormat.getDateFormat(globals()).format(dayOfMonth(2));
        // Times come from dayOfMonth's 09:30 plus 1,800,000 ms (30 minutes), giving 10:00.
        assertEquals(date + ";09:30;" + date + ";10:00;1000.00;1040.00;40.00;0.00;0.00;XYZ789;Client visit", lines.get(1));
    }

    // ---- helpers ----

    private LoggerActivity openReports() {
        // Starts the app and drops the first-run getting-started intent, so later
        // getNextStartedActivity calls see only what the test causes.
        LoggerActivity activity = startApp();
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle(500);
        return activity;
    }

    /**
     * Fills the create-report form as a user does and presses Create (and the PDF prompt's Create
     * with the given employer), then waits for the share panel.
     */
    private ReportCompleteFragment createReport(LoggerActivity activity, int category, int usage, int vehicle,
                                                boolean pdf, boolean ascending, String employer) {
        // Remembers the current share fragment (null if none), so the wait below needs a different
        // fragment to appear.
        final Object previous = activity.getSupportFragmentManager().findFragmentByTag("report_share");
        ReportsFragment.instance.getView().findViewById(R.id.createReport).performClick();
        idle(100);
        DialogFragment form = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("create_report");
        Dialog dialog = form.getDialog();
        ((Spinner) dialog.findViewById(R.id.reportCategory)).setSelection(category);
        ((Spinner) dialog.findViewById(R.id.reportType)).setSelection(usage);
        ((Spinner) dialog.findViewById(R.id.reportVehicle)).setSelection(vehicle);
        ((RadioButton) dialog.findViewById(pdf ? R.id.reportPDF : R.id.reportCSV)).setChecked(true);
        ((RadioButton) dialog.findViewById(ascending ? R.id.sortAsc : R.id.sortDesc)).setChecked(true);
        idle(100);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // PDF reports ask for the employer in a second alert, which must also be confirmed.
        if (pdf) {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.userEmployer)).setText(employer);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("report_share") != previous);
        final ReportCompleteFragment done = (ReportCompleteFragment) activity.getSupportFragmentManager().findFragmentByTag("report_share");
        // The report is written after the dialog appears. The share panel's report_share view only
        // turns visible once writing is done.
        waitFor(() -> done.getDialog() != null && done.getDialog().findViewById(R.id.report_share).getVisibility() == View.VISIBLE);
        return done;
    }

    /**
     * Opens the picker from the given selector and sets it to today, leaving the caller to choose
     * when to confirm.
     */
    private static DatePickerDialog pickerOnToday(Dialog form, int selector) {
        form.findViewById(selector).performClick();
        idle(100);
        Calendar today = Calendar.getInstance();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    private void closeShareDialog(LoggerActivity activity) {
        ReportCompleteFragment done = (ReportCompleteFragment) activity.getSupportFragmentManager().findFragmentByTag("report_share");
        // The finish button closes the share panel before the next report is made.
        done.getDialog().findViewById(R.id.btnShareFinish).performClick();
        idle(100);
    }

    /**
     * Runs one cloud upload of a one-trip CSV and returns the file expected in files/<folder>
     * under the report's name.
     */
    private File upload(int share, String tag, String folder) {
        logTrip(2, 1000, 1040, true, false, "Client visit");
        LoggerActivity activity = openReports();
        ReportCompleteFragment done = createReport(activity, TRIPS, ALL, 0, false, false, null);
        done.getDialog().findViewById(share).performClick();
        idle(100);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        // Only the Dropbox path starts a screen here. It must be Dropbox's sign-in screen, and
        // pausing and resuming the app lets it carry on after sign-in.
        if (signIn != null) {
            // Dropbox sign-in: its screen answers at once and the app resumes.
            assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
            Robolectric.buildActivity(AuthActivity.class, signIn).setup();
            controller.pause().resume();
            idle(100);
        }
        final File stored = new File(globals().getFilesDir(), folder + "/" + ReportProvider.fileName);
        // Done once the file exists, the upload fragment is gone, and a toast has been shown.
        waitFor(() -> stored.exists() && activity.getSupportFragmentManager().findFragmentByTag(tag) == null
                && ShadowToast.getTextOfLatestToast() != null);
        return stored;
    }

    private void assertReportIs(File stored) throws Exception {
        assertTrue(stored.exists());
        // Both files are read whole as UTF-8 and must have the same text.
        assertEquals(new String(Files.readAllBytes(new File(ReportProvider.filePath).toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    private String activityString(int id) {
        // Reads the string from the application, where the toasts checked against it are built.
        return globals().getString(id);
    }

    private List<String> csv(String prefix, String suffix) {
        File file = new File(ReportProvider.filePath);
        // The name's prefix and suffix confirm the last report is of the expected kind and format.
        assertTrue(file.getName(), file.getName().startsWith(prefix) && file.getName().endsWith(suffix));
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Wrapped so callers need not declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    private String pdfText(String prefix, String suffix) throws Exception {
        File file = new File(ReportProvider.filePath);
        assertTrue(file.getName(), file.getName().startsWith(prefix) && file.getName().endsWith(suffix));
        PdfReader reader = new PdfReader(file.getPath());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(extractor.getTextFromPage(page)).append('\n');
        reader.close();
        // Collapses every whitespace run to one space, so phrases broken across lines still match.
        return text.toString().replaceAll("\\s+", " ");
    }

    /** The text of the report's first page. */
    private static String firstPage() throws Exception {
        PdfReader reader = new PdfReader(ReportProvider.filePath);
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        // Only page 1 is returned, because the heading checks need the title and period on one
        // page.
        return text.replaceAll("\\s+", " ");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A date in the current month at 09:30. Seconds and milliseconds are left as they are now.
     */
    private static Date dayOfMonth(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 30);
        return c.getTime();
    }

    private static Date monthsAgo(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        return c.getTime();
    }

    private void logTrip(int day, float start, float end, boolean business, boolean personal, String description) {
        logTripAt(dayOfMonth(day), start, end, business, personal, description);
    }

    /** Stores a trip as the trip form does: populate, then save to the default log. */
    private void logTripAt(Date date, float start, float end, boolean business, boolean personal, String description) {
        final Trip trip = new Trip();
        // Each trip lasts 30 minutes (1,800,000 ms) from its start and belongs to the test
        // vehicle.
        trip.populate(date, new Date(date.getTime() + 1800000), description, ute, start, end, 0, business, personal, false);
        trip.save(globals(), 1);
        // Waits for the trip to get an id, so it is stored before any report reads it.
        waitFor(() -> trip.getTripId() > 0);
    }

    /** Stores an expense as the expense forms do: set its values, then insert. */
    private void logExpense(Globals.EXPENSE_TYPE type, int day, float odometer, float amount, float cost, boolean business, String description) {
        final Expense expense = new Expense();
        // Fuel is the only type logged with an amount. Other types go through setValues with the
        // cost alone.
        if (type == Globals.EXPENSE_TYPE.FUEL)
            expense.setFuel(ute, odometer, amount, cost, business, description, dayOfMonth(day));
        else
            expense.setValues(type, ute, odometer, cost, business, description, dayOfMonth(day));
        expense.insert(globals());
        // Waits for the expense to get an id, so it is stored before any report reads it.
        waitFor(() -> expense.getId() > 0);
    }
}
