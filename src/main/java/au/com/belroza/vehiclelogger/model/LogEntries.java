package au.com.belroza.vehiclelogger.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.fragments.ExpenseListHolder;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * In-memory cache of trips and expenses. Background loads replace whole lists, so readers see the
 * old list until a load finishes.
 */
public class LogEntries {
  
  private int totalRecords;
  private int totalExpenses;
  private List<Trip> logEntries = new ArrayList<Trip>();
  private List<Expense> expenses = new ArrayList<Expense>();
  private Date startDate;
  private Date endDate;
  private Date loadedAt;
  private int logId;
  
  public LogEntries(int logId, Date start, Date end) {
    this.startDate = start;
    this.endDate = end;
    this.loadedAt = new Date();
    this.logId = logId;
  }

  /**
   * -1 requests the default limit of 25. With skipTotals the counts and date range keep their
   * previous values.
   */
  public void loadLogEntries (final Context  context, int limit, boolean loadOnUIreturn, final boolean skipTotals) {
	  if (context != null) {
		  final int logId = this.logId;
		  final int requestedLimit = limit;
		  (new Thread(new Runnable() {
			  public void run() {
				  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				  int limit = requestedLimit == -1 ? 25 : requestedLimit;
				  Log.d("Log", "Loading entries database data - Start, size: " + logEntries.size());
				  logEntries = ((Globals)context.getApplicationContext()).getDatabase().getLogEntries(logId, context, limit, -1, -1, -1, false, false, false, null);
				  if (!skipTotals) {
					  totalRecords = ((Globals)context.getApplicationContext()).getDatabase().getLogEntryCount(logId);
					  totalExpenses = ((Globals)context.getApplicationContext()).getDatabase().getExpenseEntryCount (logId);
					  Date[] dateRange = ((Globals)context.getApplicationContext()).getDatabase().getDateRange(logId);
					  startDate = dateRange[0];
					  endDate = dateRange[1];
					  // The summary's period follows the range read here
					  if (ReportsFragment.instance != null)
						  ReportsFragment.instance.updateSummary();
				  }
				  Log.d("Log", "Loading entries database data - Complete, size: " + logEntries.size() + ", total records: " + totalRecords);
				  // The history screen is told to reload only after the data has been replaced,
				  // and only when asked; HistoryFragment.instance must exist then.
				  if (loadOnUIreturn) {
					HistoryFragment.instance.reloadOnUiThread();  
				  }
			  }
		  })).start();
		  
	  }
	}
  
  /**
   * Load expenses in background thread
   * @param limit caller supplies -1 for default limit, otherwise the required limit.
   */
  public void loadExpenses (final Context context, int limit, boolean reloadRecords) {
    if (context != null) {
      final int requestedLimit = limit;
      final boolean reload = reloadRecords;
      (new Thread(new Runnable() {
        public void run() {
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
          int limit = requestedLimit == -1 ? 25 : requestedLimit;
          Log.d("Log", "Loading expenses database data - Start, size: " + expenses.size());
          expenses = ((Globals)context.getApplicationContext()).getDatabase().getExpenses(context, limit, null, -1, -1, -1, false, false, null);
          Log.d("Log", "Loading expenses database data - Complete, size: " + expenses.size());
          // ExpenseListHolder.instance must exist when a reload is requested.
          if (reload) {
            ExpenseListHolder.instance.reloadOnUiThread();
          }
        }
      })).start();
      
    }
  }
  
  public void loadDateRange (final Context context) {
    if (context != null) {
      (new Thread(new Runnable() {
        public void run() {
          Date[] dateRange = ((Globals)context.getApplicationContext()).getDatabase().getDateRange(logId);
          startDate = dateRange[0];
          endDate = dateRange[1];
          if (ReportsFragment.instance != null)
            ReportsFragment.instance.updateSummary();
        }
      })).start();   
    }
  }
  
  /**
   * Keeps the first 25 items, the newest because additions go to the front. subList is a view, so
   * the full backing list stays in memory. Failures are ignored.
   */
  public void trimLists () {
    try {
      if (logEntries.size() > 25) {
        logEntries = logEntries.subList(0, 25);
        Log.d("Log", "Trimmed in memory log entry list, new size: " + logEntries.size() + ", total records: " + totalRecords);
      }
      if (expenses.size() > 25) {
        expenses = expenses.subList(0, 25);
        Log.d("Log", "Trimmed in memory expense list, new size: " + expenses.size());
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Loads both lists with limit 25 but leaves totals, date range and screens untouched.
   */
  public void loadAll (Context context) {
    loadLogEntries(context, 25, false, true);
    loadExpenses (context, 25, false); 
  }
  
  /**
   * Reloads the first 25 trips with their totals and date range, and the first 25 expenses. The
   * history and expense lists, once they exist, are refreshed when their rows are in; the other
   * screens are not told, callers refresh them.
   */
  public void reload (Context context) {
    loadLogEntries(context, -1, HistoryFragment.instance != null, false);
    loadExpenses(context, -1, ExpenseListHolder.instance != null);
  }
  
  public void clearLists () {
    logEntries.clear();
    expenses.clear();
  }
  
  public boolean addLogEntry (Trip trip) {
    // loadedAt is refreshed even when the entry is then rejected.
    this.loadedAt = new Date();
    
    /*
     * A day entry is rejected when a day entry for the same vehicle and start date is already in the list.
     */
    try {
      // Only one day entry per vehicle and start date is kept.
      if (trip.isDayEntry()) {
	  for (Trip t : logEntries) {
	    if (t.isDayEntry()) {
	      if (t.getVehicle() != null && t.getVehicle().equals(trip.getVehicle())
		  && t.getStartDate() != null && t.getStartDate().equals(trip.getStartDate())) {
		return false;
	      }
	    }
	  }
      }
    } catch (Exception e) {
      // Report the failure and reject entries missing required fields
      Crashlytics.logException(e);
      if (trip.getVehicle() == null || trip.getStartDate() == null || trip.getEndDate() == null || trip.getDescription() == null) {
	return false;
      }
    }
    // New entries go to the front so the list stays newest first.
    logEntries.add(0, trip);
    return true;
  }
  
  public void addExpense (Expense e) {
    expenses.add (0, e);
  }
  
  public String formatStartDate (Context c) {
    return c == null ? "" : DateFormat.getDateFormat(c.getApplicationContext()).format(startDate);
  }
  
  public String formatEndDate (Context c) {
    return c == null ? "" : DateFormat.getDateFormat(c.getApplicationContext()).format(endDate);
  }
  
  public void deleteLogEntry (final Context c, final int tripId) {

    // Only the route of the in-memory trip is cleared, on the caller's thread that edits the list;
    // the trip stays in the list while the database row is deleted.
    for (Trip t : logEntries) {
      if (t.getTripId() == tripId) {
        t.clearRoute();
        break;
      }
    }
    (new Thread(new Runnable() {
      public void run()
      {
	((Globals)c.getApplicationContext()).getDatabase().deleteLogEntry(tripId);  
      }
    })).start();
  }
  
  /**
   * Removes only the route of a trip: at once from the trip in the list, and from the database on
   * a worker thread. The trip itself stays, no longer marked gps, since a stored trip counts as
   * having a route when its gps flag is set.
   */
  public void clearLocationData (final Context c, final int tripId) {

    for (Trip t : logEntries) {
      if (t.getTripId() == tripId) {
        t.clearRoute();
        t.setGps(false);
        break;
      }
    }
    (new Thread(new Runnable() {
      public void run()
      {
        ((Globals)c.getApplicationContext()).getDatabase().deleteLocationDataEntry(tripId);
        ContentValues values = new ContentValues();
        values.put("gps", false);
        ((Globals)c.getApplicationContext()).getDatabase().updateLogEntry(tripId, values);
      }
    })).start();
  }
  
  public ArrayList<LatLng> getRoutePoints (Context c, int tripId) {
    // tripId -1 means the trip currently open in the wizard, whose route is still in memory.
    return tripId == -1 ? TripWizardFragment.instance.getTrip().getRoute() : ((Globals) c.getApplicationContext()).getDatabase().getEntryLocationPoints(tripId);

  }

  public List<Trip> getLogEntries() {
    return logEntries;
  }

  public int getLogId() {
    return logId;
  }

  public int getTotalRecords() {
    return totalRecords;
  }

  public int getTotalExpenses() {
    return totalExpenses;
  }

  public List<Expense> getExpenses() {
    return expenses;
  }

}
