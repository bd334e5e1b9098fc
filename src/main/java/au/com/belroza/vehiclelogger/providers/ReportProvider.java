/*
 * Builds trip and expense reports as CSV or PDF files, each on its own background thread, and then
 * passes the result to the report completion fragment. Each export reads preferences and data
 * through the Globals object the context is cast to, and queries a date range whose end is pushed
 * out by one day. It then writes the file to external storage or the app's files directory. Before
 * writing, each export stores the file path, file name and row count in static fields. The share
 * helpers read those fields later, so they describe whichever export set them last. Every export
 * ends in notifyReportComplete, which waits until the fragment says it is resumed and then reports
 * success or failure to it.
 */
package au.com.belroza.vehiclelogger.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.ReportCompleteFragment;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.crashlytics.android.Crashlytics;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Export methods are instance methods that return at once after starting a thread. The results,
 * the shared formatters and the share helpers are all static, so they are shared by every instance
 * and every running export.
 */
public class ReportProvider {

    /**
     * Full path of the latest report. It is set just before the file is opened, so it still points
     * at the intended file if writing later fails. It stays null until the first export reaches
     * that step, and getDeviceSharePath and createEmailIntent both read it.
     */
    public static String filePath = null;
    /**
     * Bare file name of the latest report, with no directory. getDeviceSharePath joins it to
     * "/vehiclelogger/" when the report went to external storage.
     */
    public static String fileName = null;
    /**
     * Number of trips or expenses the query returned. Personal gap rows that the trip reports
     * insert are not counted here.
     */
    public static int entryCount = 0;

    public static boolean reportReady = false;

    /**
     * These three headers are fixed when the class is loaded, using Globals.distanceUnitAbbrev in
     * upper case. For example, an abbreviation of "km" gives BUSINESS_KM. The PDF reports read
     * Globals.distanceUnitAbbrev again on every cell instead.
     */
    private static final String businessColumn = "BUSINESS_" + Globals.distanceUnitAbbrev.toUpperCase();
    private static final String personalColumn = "PERSONAL_" + Globals.distanceUnitAbbrev.toUpperCase();
    private static final String otherColumn = "OTHER_" + Globals.distanceUnitAbbrev.toUpperCase();

    /**
     * Shared static formatter for HH:mm times. It is replaced at the start of every export that
     * prints times, so concurrent exports all use the same object.
     */
    private static SimpleDateFormat timeFormat;
    /**
     * Shared static date formatter. Each export reloads it from the device's locale date setting
     * before it writes any rows.
     */
    private static DateFormat dateFormat;

    /**
     * Chooses which trips or expenses the query returns, and which distance columns the trip PDF
     * shows. ALL passes every category flag as false. Each other value sets exactly one flag to
     * true.
     */
    public enum ReportType {
        ALL,
        BUSINESS,
        PERSONAL,
        OTHER
    }

    /**
     * Writes trips in the date range to a CSV file on a new thread. The caller gets no return
     * value; the outcome is reported only through notifyReportComplete. context must be the
     * Globals instance, because it is cast directly.
     */
    public void exportTripCsv(final Context context, final Date startDate, final Date endDate, final int vehicleId, final ReportType reportType, final String sortOrder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ReportProvider", "Generate Trip CSV - Begin");
                // The separator comes from preferences and defaults to a comma. It is read outside
                // the try block. Text fields below only have commas replaced by spaces, whatever
                // separator is chosen.
                String reportSeparator = ((Globals)context).getPrefs().getString("reportSeparator", ",");

                FileWriter fr = null;
                try {
                    // The analytics event is logged before any data is read, so it is recorded
                    // even when the export later fails.
                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Create, AnalyticsProvider.AnalyticLabel.CSV);

                    // The timestamp in the file name only goes down to the minute (pattern
                    // yyyy-MM-dd-HH-mm). Two trip CSV exports in the same minute get the same
                    // name, and the second FileWriter replaces the first file.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                    String formattedDate = sdf.format(new Date());

                    String path = getReportDirectory(context);

                    // The date format follows the device's locale setting, while times always use
                    // the 24-hour HH:mm pattern.
                    dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                    timeFormat = new SimpleDateFormat("HH:mm");
                    Boolean printTimes = ((Globals)context).getPrefs().getBoolean("reportTimes", false);
                    // The query covers startDate up to endDate plus 86,400,000 ms (one day), so
                    // trips during the end date itself are included. For example, an endDate at
                    // the start of a day reaches the start of the next day. Of the three category
                    // flags, at most one is true, and ALL leaves them all false.
                    List<Trip> trips = ((Globals)context).getDatabase().getLogEntries(((Globals)context).getDefaultTrip().getLogId(), context, -1, startDate.getTime(), (endDate.getTime() + (TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))), vehicleId, (reportType == ReportType.BUSINESS), reportType == ReportType.PERSONAL, reportType == ReportType.OTHER, sortOrder);

                    // Collects the distinct vehicles in query order, comparing them with contains
                    // and so with Vehicle.equals. Gap rows are only inserted when exactly one
                    // vehicle appears. With zero trips the list is empty, so singleVehicle is
                    // false.
                    List<Vehicle> tripVehicles = new ArrayList<Vehicle>();
                    for(Trip trip : trips) {
                        if(!tripVehicles.contains(trip.getVehicle())) {
                            tripVehicles.add(trip.getVehicle());
                        }
                    }
                    boolean singleVehicle = tripVehicles.size() == 1;

                    Log.d("ReportProvider", "CSV Path: " + path);

                    entryCount = trips.size();
                    filePath = path + "/VehicleLog_" + formattedDate + ".csv";
                    fileName = "VehicleLog_" + formattedDate + ".csv";

                    // Holds the latest gap distance between two consecutive trips. It is
                    // overwritten for each pair and never summed in this export.
                    float distanceTotal = 0;

                    // The label for inserted gap rows. It defaults to "Personal Trip" unless the
                    // reportPersonalTimeDesc preference replaces it.
                    String title = "Personal Trip";
                    title = ((Globals)context).getPrefs().getString("reportPersonalTimeDesc", title);
                    // Gap rows are only written when the reportPersonalTime preference is on and
                    // the trips belong to a single vehicle.
                    boolean addPersonalTimes =((Globals)context).getPrefs().getBoolean("reportPersonalTime", false);

                    // The mkdirs result is not checked. If the directory still does not exist, the
                    // FileWriter below throws, and the catch reports a failure.
                    File dest = new File(path);
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    // Opens the same file that filePath names. FileWriter truncates any existing
                    // file of that name rather than appending to it.
                    fr = new FileWriter(path + "/VehicleLog_" + formattedDate + ".csv");

                    // Header row. TIME_START and TIME_END only appear when printTimes is on. Both
                    // the gap rows and the trip rows below must add those cells under the same
                    // condition, or the columns shift.
                    fr.append("DATE_START");
                    fr.append(reportSeparator);
                    if(printTimes) {
                        fr.append("TIME_START");
                        fr.append(reportSeparator);
                    }
                    fr.append("DATE_END");
                    fr.append(reportSeparator);
                    if(printTimes) {
                        fr.append("TIME_END");
                        fr.append(reportSeparator);
                    }
                    fr.append("ODOMETER_START");
                    fr.append(reportSeparator);
                    fr.append("ODOMETER_END");
                    fr.append(reportSeparator);
                    fr.append(businessColumn);
                    fr.append(reportSeparator);
                    fr.append(personalColumn);
                    fr.append(reportSeparator);
                    fr.append(otherColumn);
                    fr.append(reportSeparator);
                    fr.append("VEHICLE");
                    fr.append(reportSeparator);
                    fr.append("PURPOSE");
                    fr.append('\n');


                    // The trip written on the previous pass, in query order. The gap check
                    // compares it with the current trip, and it is null on the first pass, so no
                    // gap row can come before the first trip.
                    Trip lastTrip = null;
                    for (Trip trip : trips) {

                        // Fill an odometer gap between consecutive trips with a personal trip row
                        if(addPersonalTimes && singleVehicle && lastTrip != null) {
                            // The gap lies between the earlier trip and the later one, whichever
                            // of the two rows comes first in the sort order.
                            Trip earlier = "ASC".equals(sortOrder) ? lastTrip : trip;
                            Trip later = "ASC".equals(sortOrder) ? trip : lastTrip;
                            // A reading of zero counts as missing, so a pair where either side is
                            // 0 never produces a gap row. Equal readings mean the trips join up
                            // and need no filler.
                            if (earlier.getOdometerEnd() != later.getOdometerStart() && later.getOdometerStart() != 0 && earlier.getOdometerEnd() != 0) {
                                // The gap runs from the earlier trip's end reading up to the later
                                // trip's start reading. For example, later start 1050.0 and earlier
                                // end 1000.0 gives 50.0.
                                distanceTotal = later.getOdometerStart() - earlier.getOdometerEnd();
                                // Only gaps of more than 2 distance units become rows. A gap of
                                // 1.5, such as 1000.0 to 1001.5, is dropped, and so is a negative
                                // gap where the later start is below the earlier end.
                                if(distanceTotal > 2 && earlier.getOdometerEnd() != later.getOdometerStart()) {
                                    // A gap row has no dates, so only separators are written for
                                    // the date cells: two empty cells, or four when times are
                                    // printed. This keeps the odometer figures under their own
                                    // headers.
                                    fr.append(reportSeparator);
                                    if(printTimes) {
                                        fr.append(reportSeparator);
                                    }
                                    fr.append(reportSeparator);
                                    if(printTimes) {
                                        fr.append(reportSeparator);
                                    }
                                    // Both odometer cells come from the neighbouring trips: the
                                    // earlier trip's end and the later trip's start.
                                    fr.append(Globals.formatFloat("%.2f", earlier.getOdometerEnd()));
                                    fr.append(reportSeparator);
                                    fr.append(Globals.formatFloat("%.2f", later.getOdometerStart() ));
                                    fr.append(reportSeparator);
                                    // The gap distance goes only in the personal column, with
                                    // business and other set to 0.00. For example, readings of
                                    // 1000.00 and 1050.00 give 0.00, 50.00, 0.00.
                                    fr.append(Globals.formatFloat("%.2f", 0f));
                                    fr.append(reportSeparator);

                                    fr.append(Globals.formatFloat("%.2f", (later.getOdometerStart() - earlier.getOdometerEnd())));
                                    fr.append(reportSeparator);
                                    fr.append(Globals.formatFloat("%.2f", 0f));
                                    fr.append(reportSeparator);

                                    // Takes the registration from the current trip. Gap rows only
                                    // occur when there is a single vehicle, so this matches the
                                    // earlier trip as well.
                                    fr.append(trip.getVehicle().getRegistration().replace(",", " "));
                                    fr.append(reportSeparator);
                                    fr.append(title.replace(",", " "));
                                    fr.append('\n');
                                }

                            }
                        }

                        // Locale date formats can contain commas, which would split the column
                        // when the separator is a comma. Those commas are replaced with spaces.
                        fr.append(dateFormat.format(trip.getStartDate()).replace(",", " "));
                        fr.append(reportSeparator);
                        if(printTimes) {
                            fr.append(timeFormat.format(trip.getStartDate()));
                            fr.append(reportSeparator);
                        }
                        fr.append(dateFormat.format(trip.getEndDate()).replace(",", " "));
                        fr.append(reportSeparator);
                        if(printTimes) {
                            fr.append(timeFormat.format(trip.getEndDate()));
                            fr.append(reportSeparator);
                        }
                        // Odometer and distance values are written with two decimals using
                        // Globals.formatFloat.
                        fr.append(Globals.formatFloat("%.2f", trip.getOdometerStart()));
                        fr.append(reportSeparator);
                        fr.append(Globals.formatFloat("%.2f", trip.getOdometerEnd()));
                        fr.append(reportSeparator);
                        // The trip's distance goes in each column whose flag matches. The business
                        // column uses isBusiness, the personal column uses isPersonal, and the
                        // other column is used only when neither flag is set, so an ordinary trip
                        // fills exactly one of the three.
                        fr.append(Globals.formatFloat("%.2f", trip.isBusiness() ? trip.getDistance() : 0));
                        fr.append(reportSeparator);
                        fr.append(Globals.formatFloat("%.2f", trip.isPersonal() ? trip.getDistance() : 0));
                        fr.append(reportSeparator);
                        fr.append(Globals.formatFloat("%.2f", (!trip.isPersonal() && !trip.isBusiness()) ? trip.getDistance() : 0));
                        fr.append(reportSeparator);
                        fr.append(trip.getVehicle().getRegistration().replace(",", " "));
                        fr.append(reportSeparator);
                        // Commas in descriptions are swapped for spaces. Quotes and line breaks
                        // are written unchanged.
                        fr.append(trip.getDescription().replace(",", " "));
                        fr.append('\n');

                        // Updated only after the trip's row is written, so the next pass compares
                        // against this trip.
                        lastTrip = trip;
                    }

                    // Flushed before the completion step, so the fragment sees the full content.
                    // The close happens later, in finally, after notifyReportComplete returns.
                    fr.flush();

                    // This call blocks the worker thread until the completion fragment is resumed.
                    notifyReportComplete(true);
                    Log.d("ReportProvider", "Generate Trip CSV - Finish");

                } catch (Exception e) {
                    // Any exception in the try block, including one from a missing trip field,
                    // ends the export as a failure. Rows already flushed stay on disk, and
                    // filePath and fileName may already name the partial file.
                    Crashlytics.log(Log.ERROR, "ReportProvider", "Error generating Trip CSV, stack: " + Globals.stackTraceToString(e));
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    notifyReportComplete(false);
                } finally {
                    // Close errors are ignored. This also covers the case where fr was never
                    // opened, so nothing from close reaches the thread.
                    try {
                        fr.close();
                    } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Writes expenses in the date range to a CSV file on a new thread, following the same steps as
     * the trip CSV. When expenseTypeId is null, the analytics label is "Expenses" instead of a
     * type description. Only the BUSINESS and PERSONAL flags reach the query, so OTHER sends the
     * same flags as ALL.
     */
    public void exportExpenseCsv(final Context context, final Integer expenseTypeId, final Date startDate, final Date endDate, final int vehicleId, final ReportType reportType, final String sortOrder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ReportProvider", "Generate Expense CSV - Begin");
                String reportSeparator = ((Globals)context).getPrefs().getString("reportSeparator", ",");

                FileWriter fr = null;
                try {

                    // The analytics step has its own try block. If the label lookup fails, the
                    // error is reported to the crash reporter and the export carries on.
                    try {
                        String logLabel = expenseTypeId == null ? "Expenses" : Globals.expenseTypeById(expenseTypeId).desc;
                        AnalyticsProvider.logEventWithLabelText(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Create, AnalyticsProvider.AnalyticLabel.CSV + "_" + logLabel);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                    String formattedDate = sdf.format(new Date());

                    String path = getReportDirectory(context);

                    dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

                    // Uses the same range as the trip exports: from startDate to endDate plus one
                    // day in milliseconds.
                    List<Expense> expenses = ((Globals)context).getDatabase().getExpenses(context, -1, expenseTypeId, startDate.getTime(), (endDate.getTime() + (TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))), vehicleId, (reportType == ReportType.BUSINESS), reportType == ReportType.PERSONAL, sortOrder);

                    Log.d("ReportProvider", "CSV Path: " + path);

                    // Set before the file is written, as in the trip CSV. A failed export can
                    // leave these fields naming a file that was not completed.
                    entryCount = expenses.size();
                    filePath = path + "/VehicleExpenses_" + formattedDate + ".csv";
                    fileName = "VehicleExpenses_" + formattedDate + ".csv";

                    File dest = new File(path);
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    fr = new FileWriter(path + "/VehicleExpenses_" + formattedDate + ".csv");
                    // The cost header includes the app's currency symbol, for example COST_$ when
                    // the symbol is "$".
                    String valueColumn = "COST_" + ((Globals)context).getCurrencySymbol();

                    // Eight columns, with no optional time columns. Every expense row below writes
                    // the same eight cells in this order.
                    fr.append("DATE");
                    fr.append(reportSeparator);
                    fr.append("TYPE");
                    fr.append(reportSeparator);
                    fr.append("CATEGORY");
                    fr.append(reportSeparator);
                    fr.append("VEHICLE");
                    fr.append(reportSeparator);
                    fr.append("ODOMETER");
                    fr.append(reportSeparator);
                    fr.append("AMOUNT");
                    fr.append(reportSeparator);
                    fr.append(valueColumn);
                    fr.append(reportSeparator);
                    fr.append("DESCRIPTION");
                    fr.append('\n');

                    for (Expense expense : expenses) {
                        fr.append(dateFormat.format(expense.getDate()).replace(",", " "));
                        fr.append(reportSeparator);
                        fr.append(expense.getType().toString());
                        fr.append(reportSeparator);
                        // The category depends only on isBusiness. Every other expense is written
                        // as PERSONAL.
                        fr.append(expense.isBusiness() ? "BUSINESS" : "PERSONAL");
                        fr.append(reportSeparator);
                        fr.append(expense.getVehicle().getRegistration().replace(",", " "));
                        fr.append(reportSeparator);
                        // The odometer is a float and the amount and cost are doubles. All three
                        // are printed with two decimals.
                        fr.append(Globals.formatFloat("%.2f", expense.getOdometer()));
                        fr.append(reportSeparator);
                        fr.append(Globals.formatDouble("%.2f", expense.getAmount()));
                        fr.append(reportSeparator);
                        fr.append(Globals.formatDouble("%.2f", expense.getCost()));
                        fr.append(reportSeparator);
                        // As with trips, only commas in descriptions are replaced with spaces.
                        fr.append(expense.getDescription().replace(",", " "));
                        fr.append('\n');
                    }

                    // Flushed before the completion step; the finally block closes the writer
                    // after that step returns.
                    fr.flush();

                    notifyReportComplete(true);
                    Log.d("ReportProvider", "Generate Expense CSV - Finish");

                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "ReportProvider", "Error generating Expense CSV, stack: " + Globals.stackTraceToString(e));
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    notifyReportComplete(false);
                } finally {
                    try {
                        fr.close();
                    } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Builds an expense PDF on a new thread. It contains a header table with employer, name and
     * period, an optional notes table, one or more vehicle tables, an expense table and a totals
     * table.
     */
    public void exportExpensePdf(final Context context, final Integer expenseTypeId, final Date startDate, final Date endDate, final int vehicleId, final ReportType reportType,
                                 final String name, final String employer, final String additional, final String sortOrder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ReportProvider", "Generate Expense PDF - Begin");
                // The document is created before the try block so that the finally block can
                // always close it.
                Document document = new Document();
                try {

                    // This export runs the query before working out the output path and logging
                    // analytics, unlike the expense CSV. An exception from the query skips the
                    // rest.
                    List<Expense> expenses = ((Globals)context).getDatabase().getExpenses(context, -1, expenseTypeId, startDate.getTime(), (endDate.getTime() + (TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))), vehicleId, (reportType == ReportType.BUSINESS), reportType == ReportType.PERSONAL, sortOrder);

                    dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                    timeFormat = new SimpleDateFormat("HH:mm");

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                    String formattedDate = sdf.format(new Date());

                    // This lookup casts the application context, not context itself, to Globals. A
                    // null result switches the layout: one table per vehicle found in the
                    // expenses, and an extra registration column in the expense table.
                    Vehicle vehicle = ((Globals) context.getApplicationContext()).findVehicleById(vehicleId);

                    try {
                        String logLabel = expenseTypeId == null ? "Expenses" : Globals.expenseTypeById(expenseTypeId).desc;
                        AnalyticsProvider.logEventWithLabelText(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Create, AnalyticsProvider.AnalyticLabel.PDF + "_" + logLabel);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    String path = getReportDirectory(context);

                    File dest = new File(path);
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }

                    Log.d("ReportProvider", "PDF Path: " + path);

                    entryCount = expenses.size();
                    filePath = path + "/VehicleExpenses_" + formattedDate + ".pdf";
                    fileName = "VehicleExpenses_" + formattedDate + ".pdf";

                    File file = new File(dest, "VehicleExpenses_" + formattedDate + ".pdf");
                    // The writer has to be attached to the document before open() so that the
                    // content goes to this file stream.
                    PdfWriter.getInstance(document, new FileOutputStream(file));

                    // Bold 10-point font for labels and regular 8-point font for values, both
                    // Times Roman.
                    Font smallBoldFont = new Font(Font.TIMES_ROMAN, 10, -16777216);
                    smallBoldFont.setStyle(Font.BOLD);
                    Font smallFont = new Font(Font.TIMES_ROMAN, 8, -16777216);

                    // The header string resource is formatted with the start and end dates. It is
                    // set before open() so that the first page carries the header too.
                    Phrase headerPhrase = new Phrase(String.format(context.getString(R.string.report_pdf_header_expenses), dateFormat.format(startDate), dateFormat.format(endDate)));
                    HeaderFooter header = new HeaderFooter(headerPhrase,false);
                    document.setHeader(header);
                    document.open();

                    // Four columns, so the eight cells below form two rows of label and value
                    // pairs.
                    PdfPTable headerTable = new PdfPTable(4);
                    headerTable.setWidthPercentage(100);
                    headerTable.setSpacingAfter(10);

                    headerTable.addCell(new Paragraph("Employer name:", smallBoldFont));
                    headerTable.addCell(new Paragraph(employer, smallFont));
                    headerTable.addCell(new Paragraph("Name", smallBoldFont));
                    headerTable.addCell(new Paragraph(name, smallFont));
                    headerTable.addCell(new Paragraph("Period Start", smallBoldFont));
                    headerTable.addCell(new Paragraph(dateFormat.format(startDate), smallFont));
                    headerTable.addCell(new Paragraph("Period End", smallBoldFont));
                    headerTable.addCell(new Paragraph(dateFormat.format(endDate), smallFont));

                    document.add(headerTable);

                    // The notes table is added only when the additional text is neither null nor
                    // empty.
                    if(additional != null && additional.length() > 0) {
                        PdfPTable notesTable = new PdfPTable(1);
                        notesTable.setWidthPercentage(100);
                        notesTable.setSpacingAfter(10);

                        notesTable.addCell(new Paragraph(additional, smallFont));
                        document.add(notesTable);
                    }

                    // With a known vehicle, one details table is written. Otherwise there is one
                    // table for each distinct vehicle among the expenses, in the order they first
                    // appear. An empty result writes no vehicle table at all.
                    if(vehicle != null) {
                        PdfPTable vehicleTable = new PdfPTable(4);
                        vehicleTable.setWidthPercentage(100);
                        vehicleTable.setSpacingAfter(10);

                        vehicleTable.addCell(new Paragraph("Make:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getMake(), smallFont));
                        vehicleTable.addCell(new Paragraph("Model:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getModel(), smallFont));
                        vehicleTable.addCell(new Paragraph("Engine type:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getEngine(), smallFont));
                        vehicleTable.addCell(new Paragraph("Registration No:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getRegistration(), smallFont));

                        document.add(vehicleTable);
                    } else {
                        List<Vehicle> tripVehicles = new ArrayList<Vehicle>();
                        for(Expense expense : expenses) {
                            if(!tripVehicles.contains(expense.getVehicle())) {
                                tripVehicles.add(expense.getVehicle());
                            }
                        }
                        for(Vehicle tripVehicle : tripVehicles) {
                            PdfPTable vehicleTable = new PdfPTable(4);
                            vehicleTable.setWidthPercentage(100);
                            vehicleTable.setSpacingAfter(10);

                            vehicleTable.addCell(new Paragraph("Make:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getMake(), smallFont));
                            vehicleTable.addCell(new Paragraph("Model:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getModel(), smallFont));
                            vehicleTable.addCell(new Paragraph("Engine type:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getEngine(), smallFont));
                            vehicleTable.addCell(new Paragraph("Registration No:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getRegistration(), smallFont));

                            document.add(vehicleTable);
                        }
                    }

                    // The currency symbol is used in the cost header, in each cost cell and in the
                    // total.
                    String currencySymbol = ((Globals)context).getCurrencySymbol();
                    String valueColumn = "Cost (" + currencySymbol + ")";

                    // Must equal the number of cells added per row. The six fixed cells plus
                    // Description make 7, and the Registration cell when there is no single
                    // vehicle makes 8. A mismatch would misalign every following row.
                    int headerCount = vehicle == null ? 8 : 7;

                    PdfPTable dataTable = new PdfPTable(headerCount);
                    dataTable.setWidthPercentage(100);
                    // Marks the first row as a header row, so the library repeats it on each page
                    // the table spans.
                    dataTable.setHeaderRows(1);

                    dataTable.addCell(new Paragraph("Date", smallBoldFont));
                    dataTable.addCell(new Paragraph("Type", smallBoldFont));
                    dataTable.addCell(new Paragraph("Category", smallBoldFont));
                    dataTable.addCell(new Paragraph("Odometer", smallBoldFont));
                    dataTable.addCell(new Paragraph("Amount", smallBoldFont));
                    dataTable.addCell(new Paragraph(valueColumn, smallBoldFont));
                    if(vehicle == null) {
                        dataTable.addCell(new Paragraph("Registration No:", smallBoldFont));
                    }
                    dataTable.addCell(new Paragraph("Description", smallBoldFont));
                    // Counted in the loop, so it always ends equal to expenses.size().
                    int expenseCount = 0;
                    double totalCost = 0;

                    for (Expense expense : expenses) {
                        expenseCount++;
                        // Costs are added in double precision and only rounded to two decimals
                        // when printed in the totals table.
                        totalCost = totalCost + expense.getCost();

                        dataTable.addCell(new Paragraph(dateFormat.format(expense.getDate()), smallFont));
                        dataTable.addCell(new Paragraph(expense.getType().toString(), smallFont));
                        dataTable.addCell(new Paragraph(expense.isBusiness() ? "Business" : "Personal", smallFont));
                        dataTable.addCell(new Paragraph(Globals.formatFloat("%.2f", expense.getOdometer()), smallFont));
                        dataTable.addCell(new Paragraph(Globals.formatDouble("%.2f", expense.getAmount()), smallFont));
                        dataTable.addCell(new Paragraph(currencySymbol + Globals.formatDouble("%.2f", expense.getCost()), smallFont));
                        if(vehicle == null) {
                            dataTable.addCell(new Paragraph(expense.getVehicle().getRegistration(), smallFont));
                        }
                        dataTable.addCell(new Paragraph(expense.getDescription(), smallFont));
                    }

                    document.add(dataTable);

                    // Four cells make one row: item count and total cost.
                    PdfPTable totalTable = new PdfPTable(4);
                    totalTable.setWidthPercentage(100);
                    totalTable.setSpacingBefore(10);
                    totalTable.setSpacingAfter(10);

                    totalTable.addCell(new Paragraph("Total Items:", smallBoldFont));
                    totalTable.addCell(new Paragraph("" + expenseCount, smallFont));
                    totalTable.addCell(new Paragraph("Total Cost:", smallBoldFont));
                    totalTable.addCell(new Paragraph(currencySymbol + Globals.formatDouble("%.2f",totalCost), smallFont));
                    document.add(totalTable);

                    // Written out before the share panel offers the file
                    document.close();
                    // Also blocks until the completion fragment is resumed.
                    notifyReportComplete(true);
                    Log.d("ReportProvider", "Generate Expense PDF - Finish");

                } catch (Exception e) {
                    // Failures are reported to the crash reporter and then to the fragment. The
                    // file may already exist and be incomplete.
                    Crashlytics.log(Log.ERROR, "ReportProvider", "Error generating Expense PDF, stack: " + Globals.stackTraceToString(e));
                    Crashlytics.logException(e);
                    notifyReportComplete(false);
                } finally {
                    // On success the document has already been closed above. This call closes it
                    // on the failure path.
                    document.close();
                }
            }
        }).start();
    }

    /**
     * Builds a trip PDF on a new thread. It uses the same header, notes and vehicle tables as the
     * expense PDF, a trip table whose distance columns depend on reportType, optional personal gap
     * rows, and a totals table with distance shares.
     */
    public void exportTripPdf(final Context context, final Date startDate, final Date endDate, final int vehicleId, final ReportType reportType,
                              final String name, final String employer, final String additional, final String sortOrder) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d("ReportProvider", "Generate Trip PDF - Begin");
                Document document = new Document();
                try {
                    // Uses the same query and range rule as the trip CSV. The default trip's log
                    // id selects the log.
                    List<Trip> trips = ((Globals)context).getDatabase().getLogEntries(((Globals)context).getDefaultTrip().getLogId(), context, -1, startDate.getTime(), (endDate.getTime() + (TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))), vehicleId, reportType == ReportType.BUSINESS, reportType == ReportType.PERSONAL, reportType == ReportType.OTHER, sortOrder);

                    dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                    timeFormat = new SimpleDateFormat("HH:mm");

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                    String formattedDate = sdf.format(new Date());
                    // When this preference is on, time is added under the date inside the same
                    // cell instead of in extra columns.
                    Boolean printTimes = ((Globals)context).getPrefs().getBoolean("reportTimes", false);

                    String title = "Personal Trip";
                    title = ((Globals)context).getPrefs().getString("reportPersonalTimeDesc", title);
                    boolean addPersonalTimes =((Globals)context).getPrefs().getBoolean("reportPersonalTime", false);

                    // A null vehicle means per-vehicle tables, a registration column, and no
                    // odometer distance line in the totals.
                    Vehicle vehicle = ((Globals) context.getApplicationContext()).findVehicleById(vehicleId);
                    AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Create, AnalyticsProvider.AnalyticLabel.PDF);

                    String path = getReportDirectory(context);

                    File dest = new File(path);
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }

                    Log.d("ReportProvider", "PDF Path: " + path);

                    entryCount = trips.size();
                    filePath = path + "/VehicleLog_" + formattedDate + ".pdf";
                    fileName = "VehicleLog_" + formattedDate + ".pdf";

                    File file = new File(dest, "VehicleLog_" + formattedDate + ".pdf");
                    PdfWriter.getInstance(document, new FileOutputStream(file));

                    Font smallBoldFont = new Font(Font.TIMES_ROMAN, 10, -16777216);
                    smallBoldFont.setStyle(Font.BOLD);
                    Font smallFont = new Font(Font.TIMES_ROMAN, 8, -16777216);

                    // Uses the trip header string, formatted with the start and end dates, and set
                    // before open() so the first page has it.
                    Phrase headerPhrase = new Phrase(String.format(context.getString(R.string.report_pdf_header), dateFormat.format(startDate), dateFormat.format(endDate)));
                    HeaderFooter header = new HeaderFooter(headerPhrase,false);
                    document.setHeader(header);
                    document.open();

                    PdfPTable headerTable = new PdfPTable(4);
                    headerTable.setWidthPercentage(100);
                    headerTable.setSpacingAfter(10);

                    headerTable.addCell(new Paragraph("Employer name:", smallBoldFont));
                    headerTable.addCell(new Paragraph(employer, smallFont));
                    headerTable.addCell(new Paragraph("Name", smallBoldFont));
                    headerTable.addCell(new Paragraph(name, smallFont));
                    headerTable.addCell(new Paragraph("Period Start", smallBoldFont));
                    headerTable.addCell(new Paragraph(dateFormat.format(startDate), smallFont));
                    headerTable.addCell(new Paragraph("Period End", smallBoldFont));
                    headerTable.addCell(new Paragraph(dateFormat.format(endDate), smallFont));

                    document.add(headerTable);

                    if(additional != null && additional.length() > 0) {
                        PdfPTable notesTable = new PdfPTable(1);
                        notesTable.setWidthPercentage(100);
                        notesTable.setSpacingAfter(10);

                        notesTable.addCell(new Paragraph(additional, smallFont));
                        document.add(notesTable);
                    }

                    // Gap rows need one vehicle. That holds when a specific vehicle was found, or
                    // when the trips contain exactly one distinct vehicle.
                    boolean singleVehicle = false;

                    if(vehicle != null) {
                        PdfPTable vehicleTable = new PdfPTable(4);
                        vehicleTable.setWidthPercentage(100);
                        vehicleTable.setSpacingAfter(10);

                        vehicleTable.addCell(new Paragraph("Make:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getMake(), smallFont));
                        vehicleTable.addCell(new Paragraph("Model:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getModel(), smallFont));
                        vehicleTable.addCell(new Paragraph("Engine type:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getEngine(), smallFont));
                        vehicleTable.addCell(new Paragraph("Registration No:", smallBoldFont));
                        vehicleTable.addCell(new Paragraph(vehicle.getRegistration(), smallFont));

                        document.add(vehicleTable);
                        singleVehicle = true;
                    } else {
                        List<Vehicle> tripVehicles = new ArrayList<Vehicle>();
                        for(Trip trip : trips) {
                            if(!tripVehicles.contains(trip.getVehicle())) {
                                tripVehicles.add(trip.getVehicle());
                            }
                        }
                        // When the vehicle lookup returned null but every trip uses the same
                        // vehicle, gap rows are still allowed.
                        if(tripVehicles.size() == 1) {
                            singleVehicle = true;
                        }

                        for(Vehicle tripVehicle : tripVehicles) {
                            PdfPTable vehicleTable = new PdfPTable(4);
                            vehicleTable.setWidthPercentage(100);
                            vehicleTable.setSpacingAfter(10);

                            vehicleTable.addCell(new Paragraph("Make:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getMake(), smallFont));
                            vehicleTable.addCell(new Paragraph("Model:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getModel(), smallFont));
                            vehicleTable.addCell(new Paragraph("Engine type:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getEngine(), smallFont));
                            vehicleTable.addCell(new Paragraph("Registration No:", smallBoldFont));
                            vehicleTable.addCell(new Paragraph(tripVehicle.getRegistration(), smallFont));

                            document.add(vehicleTable);
                        }
                    }

                    // Must match the cells added per row. The four date and odometer cells plus
                    // Purpose make 5. ALL adds three distance columns, making 8, and any other
                    // type adds one, making 6. A missing single vehicle adds Registration, making
                    // 9 or 7.
                    int headerCount = reportType == ReportType.ALL ? ((vehicle == null) ? 9 : 8) : ((vehicle == null) ? 7 : 6);

                    PdfPTable dataTable = new PdfPTable(headerCount);
                    dataTable.setWidthPercentage(100);
                    dataTable.setHeaderRows(1);

                    dataTable.addCell(new Paragraph("Date trip began", smallBoldFont));
                    dataTable.addCell(new Paragraph("Date trip ended", smallBoldFont));
                    dataTable.addCell(new Paragraph("Odometer start", smallBoldFont));
                    dataTable.addCell(new Paragraph("Odometer end", smallBoldFont));
                    // Each distance header depends on reportType, and the gap rows and trip rows
                    // below must use exactly the same conditions.
                    if (reportType == ReportType.ALL || reportType == ReportType.BUSINESS) {
                        dataTable.addCell(new Paragraph("Business", smallBoldFont));
                    }
                    if (reportType == ReportType.ALL || reportType == ReportType.PERSONAL) {
                        dataTable.addCell(new Paragraph("Personal", smallBoldFont));
                    }
                    if (reportType == ReportType.ALL || reportType == ReportType.OTHER) {
                        dataTable.addCell(new Paragraph("Other", smallBoldFont));
                    }
                    if(vehicle == null) {
                        dataTable.addCell(new Paragraph("Registration No:", smallBoldFont));
                    }
                    dataTable.addCell(new Paragraph("Purpose of the journey", smallBoldFont));

                    // Sums of distance by category. Gap rows add to totalPersonal and totalTrips,
                    // so the totals can be larger than the sum of the queried trips.
                    double totalBusiness = 0;
                    double totalPersonal = 0;
                    double totalOther = 0;
                    // -1 means no reading has been seen yet. The first nonzero reading replaces
                    // it.
                    double totalStartOdometer = -1;
                    double totalEndOdometer = -1;
                    int totalTrips = 0;

                    Trip lastTrip = null;

                    float distanceTotal = 0;

                    for (Trip trip : trips) {

                        // Fill an odometer gap between consecutive trips with a personal trip row
                        if(addPersonalTimes && singleVehicle && lastTrip != null) {
                            // As in the CSV, the earlier and later trips swap depending on whether
                            // sortOrder is "ASC", so the gap is always the later start minus the
                            // earlier end.
                            Trip earlier = "ASC".equals(sortOrder) ? lastTrip : trip;
                            Trip later = "ASC".equals(sortOrder) ? trip : lastTrip;
                            if (earlier.getOdometerEnd() != later.getOdometerStart() && later.getOdometerStart() != 0 && earlier.getOdometerEnd() != 0) {
                                distanceTotal = later.getOdometerStart() - earlier.getOdometerEnd();
                                // Unlike the CSV, a gap row is only added when the Personal column
                                // exists, which means ALL or PERSONAL. Its cells follow the same
                                // column conditions as a trip row, with "-" in both date cells.
                                if(distanceTotal > 2 && earlier.getOdometerEnd() != later.getOdometerStart() && (reportType == ReportType.ALL || reportType == ReportType.PERSONAL)) {

                                    // Gap rows count as trips, and their distance counts as
                                    // personal distance in the totals and percentages.
                                    totalTrips++;
                                    totalPersonal += distanceTotal;
                                    dataTable.addCell(new Paragraph("-", smallFont));
                                    dataTable.addCell(new Paragraph("-", smallFont));
                                    dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", earlier.getOdometerEnd()) + Globals.distanceUnitAbbrev, smallFont));
                                    dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", later.getOdometerStart()) + Globals.distanceUnitAbbrev, smallFont));
                                    if (reportType == ReportType.ALL || reportType == ReportType.BUSINESS) {
                                        dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", 0f) + Globals.distanceUnitAbbrev, smallFont));
                                    }
                                    if (reportType == ReportType.ALL || reportType == ReportType.PERSONAL) {
                                        dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", distanceTotal) + Globals.distanceUnitAbbrev, smallFont));
                                    }
                                    if (reportType == ReportType.ALL || reportType == ReportType.OTHER) {
                                        dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", 0f) + Globals.distanceUnitAbbrev, smallFont));
                                    }
                                    if(vehicle == null) {
                                        dataTable.addCell(new Paragraph(trip.getVehicle().getRegistration(), smallFont));
                                    }
                                    dataTable.addCell(new Paragraph(title, smallFont));
                                }

                            }
                        }

                        // Each queried trip adds its distance to exactly one total. Business is
                        // checked first, so a trip flagged both business and personal only adds to
                        // totalBusiness, even though its row shows the distance in both columns.
                        totalTrips++;
                        if(trip.isBusiness()) {
                            totalBusiness = totalBusiness + trip.getDistance();
                        } else if (trip.isPersonal()) {
                            totalPersonal = totalPersonal + trip.getDistance();
                        } else {
                            totalOther = totalOther + trip.getDistance();
                        }
                        // Keeps the smallest nonzero start reading. For example, starts of 1200, 0
                        // and 1100 leave 1100.
                        if(trip.getOdometerStart() != 0 && (totalStartOdometer == -1 || trip.getOdometerStart() < totalStartOdometer)) {
                            totalStartOdometer = trip.getOdometerStart();
                        }
                        // Keeps the largest nonzero end reading. For example, ends of 1300 and
                        // 1500 leave 1500.
                        if(trip.getOdometerEnd() != 0 && (totalEndOdometer == -1 || trip.getOdometerEnd() > totalEndOdometer)) {
                            totalEndOdometer = trip.getOdometerEnd();
                        }

                        // The time is placed after a line break inside the date cell, so the
                        // column count stays the same.
                        if (printTimes) {
                            dataTable.addCell(new Paragraph(dateFormat.format(trip.getStartDate()) + "\n" + timeFormat.format(trip.getStartDate()), smallFont));
                            dataTable.addCell(new Paragraph(dateFormat.format(trip.getEndDate()) + "\n" + timeFormat.format(trip.getEndDate()), smallFont));
                        } else {
                            dataTable.addCell(new Paragraph(dateFormat.format(trip.getStartDate()), smallFont));
                            dataTable.addCell(new Paragraph(dateFormat.format(trip.getEndDate()), smallFont));
                        }

                        // PDF distances use one decimal followed by the unit abbreviation, where
                        // the CSV uses two decimals and no unit.
                        dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", trip.getOdometerStart()) + Globals.distanceUnitAbbrev, smallFont));
                        dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", trip.getOdometerEnd()) + Globals.distanceUnitAbbrev, smallFont));
                        if (reportType == ReportType.ALL || reportType == ReportType.BUSINESS) {
                            dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", trip.isBusiness() ? trip.getDistance() : 0) + Globals.distanceUnitAbbrev, smallFont));
                        }
                        if (reportType == ReportType.ALL || reportType == ReportType.PERSONAL) {
                            dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", trip.isPersonal() ? trip.getDistance() : 0) + Globals.distanceUnitAbbrev, smallFont));
                        }
                        if (reportType == ReportType.ALL || reportType == ReportType.OTHER) {
                            dataTable.addCell(new Paragraph(Globals.formatFloat("%.1f", (!trip.isPersonal() && !trip.isBusiness()) ? trip.getDistance() : 0) + Globals.distanceUnitAbbrev, smallFont));
                        }
                        if(vehicle == null) {
                            dataTable.addCell(new Paragraph(trip.getVehicle().getRegistration(), smallFont));
                        }
                        dataTable.addCell(new Paragraph(trip.getDescription(), smallFont));

                        // Set after the row is added, so the next pass measures the gap from this
                        // trip.
                        lastTrip = trip;
                    }

                    document.add(dataTable);

                    PdfPTable totalTable = new PdfPTable(4);
                    totalTable.setWidthPercentage(100);
                    totalTable.setSpacingBefore(10);
                    totalTable.setSpacingAfter(10);

                    // Percentages are each total divided by the overall sum, times 100. For
                    // example, 300 business, 100 personal and 0 other give 75.0, 25.0 and 0.0. An
                    // overall sum of zero makes all three 0.
                    double totalOverall = totalBusiness + totalPersonal + totalOther;
                    totalTable.addCell(new Paragraph("Total Business:", smallBoldFont));
                    // Totals are printed with formatDoubleOrRounded using the pattern "%.1f".
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", totalBusiness) + Globals.distanceUnitAbbrev, smallFont));
                    totalTable.addCell(new Paragraph("Business %", smallBoldFont));
                    double percentBusiness = totalOverall > 0 ? (totalBusiness / totalOverall) * 100 : 0;
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", percentBusiness) + "%", smallFont));
                    totalTable.addCell(new Paragraph("Total Personal:", smallBoldFont));
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", totalPersonal) + Globals.distanceUnitAbbrev, smallFont));
                    totalTable.addCell(new Paragraph("Personal %", smallBoldFont));
                    double percentPersonal = totalOverall > 0 ? (totalPersonal / totalOverall) * 100 : 0;
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", percentPersonal) + "%", smallFont));
                    totalTable.addCell(new Paragraph("Total Other:", smallBoldFont));
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", totalOther) + Globals.distanceUnitAbbrev, smallFont));
                    totalTable.addCell(new Paragraph("Other %", smallBoldFont));
                    double percentOther = totalOverall > 0 ? (totalOther / totalOverall) * 100 : 0;
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", percentOther) + "%", smallFont));
                    totalTable.addCell(new Paragraph("Total Logged Distance:", smallBoldFont));
                    totalTable.addCell(new Paragraph(Globals.formatDoubleOrRounded("%.1f", totalOverall) + Globals.distanceUnitAbbrev, smallFont));
                    totalTable.addCell(new Paragraph("Total Trips:", smallBoldFont));
                    totalTable.addCell(new Paragraph("" + totalTrips, smallFont));

                    // The twelve cells above fill three rows. With a known vehicle, two blank
                    // cells and the odometer pair make a fourth full row. The value is the largest
                    // end reading minus the smallest start reading, for example 1500 - 1100 =
                    // 400.0. If no nonzero readings were found, it is -1 - -1 = 0.0. The value is
                    // printed with default double text, not formatted.
                    if (vehicle != null) {
                        totalTable.addCell(new Paragraph("", smallBoldFont));
                        totalTable.addCell(new Paragraph("", smallFont));
                        totalTable.addCell(new Paragraph("Total Odometer Distance:", smallBoldFont));
                        totalTable.addCell(new Paragraph("" + (totalEndOdometer - totalStartOdometer), smallFont));
                    }
                    document.add(totalTable);

                    // Written out before the share panel offers the file
                    document.close();
                    // Also blocks the worker until the completion fragment is resumed.
                    notifyReportComplete(true);
                    Log.d("ReportProvider", "Generate Trip PDF - Finish");

                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "ReportProvider", "Error generating Trip PDF, stack: " + Globals.stackTraceToString(e));
                    Crashlytics.logException(e);
                    notifyReportComplete(false);
                } finally {
                    // Covers the failure path; on success the document was closed just before the
                    // completion step.
                    document.close();
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It checks ReportCompleteFragment.resumed every 1000 ms and waits
     * for as long as it takes. An interruption ends the wait through the ignored catch. It then
     * calls the fragment instance's success or failure method directly from this thread.
     */
    private static void notifyReportComplete(Boolean success){
        Log.d("ReportProvider", "Report Complete, status: " + success );

        try {
            while (!ReportCompleteFragment.resumed) {
                Log.d("ReportProvider", "Report Complete fragment not ready, sleeping 1000ms");
                Thread.sleep(1000);
            }
        } catch (Exception ignored) {}

        Log.d("ReportProvider", "Loading next Fragment");
        if(success)
            ReportCompleteFragment.instance.notifyReportComplete();
        else
            ReportCompleteFragment.instance.notifyReportFailed();
    }

    /**
     * Returns the external-storage folder "vehiclelogger" when storage is mounted, and the app's
     * internal files directory otherwise. A null context returns "", so the file paths built from
     * it would start at "/".
     */
    private String getReportDirectory(Context context) {
        if(context == null)
            return "";

        boolean canRead = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return canRead ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/vehiclelogger" : context.getFilesDir().getAbsolutePath();
    }

    /**
     * Built from the latest fileName and the fixed /vehiclelogger/ folder, or from filePath when
     * the report was written to the app's files directory (no external storage).
     */
    public static String getDeviceSharePath(Context context) {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Share, AnalyticsProvider.AnalyticLabel.Phone);

        // Works only after an export has set filePath and fileName. A path inside the app's files
        // directory is shown in full. Otherwise the message ends with "/vehiclelogger/" and the
        // file name.
        return context.getString(R.string.report_success_device) + (filePath.startsWith(context.getFilesDir().getAbsolutePath()) ? filePath : "/vehiclelogger/" + fileName);
    }

    public static Intent createEmailIntent(Context context) {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Share, AnalyticsProvider.AnalyticLabel.Email);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_email_title));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.report_email_body));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        return intent;
    }

    /**
     * Only records the share analytics event and touches no file. Any upload is handled elsewhere.
     */
    public static void shareToDropbox() {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Share, AnalyticsProvider.AnalyticLabel.Dropbox);
    }

    /**
     * Like the method above, this only records a share analytics event with its own label.
     */
    public static void shareToBox() {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Share, AnalyticsProvider.AnalyticLabel.Box);
    }

    /**
     * Records only the analytics event for this share target, with no file or network work here.
     */
    public static void shareToSkyDrive() {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Reports, AnalyticsProvider.AnalyticAction.Share, AnalyticsProvider.AnalyticLabel.SkyDrive);
    }

}
