package au.com.belroza.vehiclelogger.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.ReportsFragment;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

/**
 * Receives the trip and day buttons of the widgets: TRIP_START and TRIP_STOP go to the automated
 * trip calls in Globals, LOG_DAY logs a day entry for today as the day entry page does. The widget's
 * vehicle comes in ...intent.vehicleId and the sending provider in ...intent.WidgetRefer.
 */
public class WidgetActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Globals globals = (Globals) context.getApplicationContext();
            int vehicleId = intent.getIntExtra("au.com.belroza.vehiclelogger.intent.vehicleId", -1);
            String widgetRefer = intent.getStringExtra("au.com.belroza.vehiclelogger.intent.WidgetRefer");
            Log.d("WidgetActionReceiver", "onReceive - action: " + intent.getAction() + ", vehicleId: " + vehicleId + ", refer: " + widgetRefer);

            if (intent.getAction().equals("au.com.belroza.vehiclelogger.action.TRIP_START")) {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, getWidgetAction(widgetRefer), AnalyticsProvider.AnalyticLabel.ActionStart);
                globals.startAutomatedTrip(vehicleId);
            } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.action.TRIP_STOP")) {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, getWidgetAction(widgetRefer), AnalyticsProvider.AnalyticLabel.ActionStop);
                globals.stopTrip();
            } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.action.LOG_DAY")) {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, getWidgetAction(widgetRefer), AnalyticsProvider.AnalyticLabel.ActionDay);
                logDay(globals, vehicleId);
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "WidgetActionReceiver", "onReceive - Failed to run widget action, stack: " + Globals.stackTraceToString(ex));
            Crashlytics.logException(ex);
        }
    }

    /** Logs today as a day entry for the vehicle; a day already logged is refused with a toast. */
    private void logDay(Globals globals, int vehicleId) {
        // An unconfigured widget sends vehicle 0, which matches no vehicle.
        Vehicle vehicle = globals.findVehicleById(vehicleId);
        if (vehicle == null) {
            Log.d("WidgetActionReceiver", "logDay - no vehicle with id: " + vehicleId);
            return;
        }

        Trip trip = new Trip();
        // Midnight today, built like the day entry page's date so duplicates compare equal.
        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        trip.begin(globals.getString(R.string.club_log_description), vehicle, cal.getTime());
        // The log in memory is empty until the app is opened, so a stored day is looked up too.
        boolean isInserted = !globals.getDatabase().dayEntryExists(trip) && globals.getDefaultTrip().addLogEntry(trip);
        if (!isInserted) {
            Toast.makeText(globals, globals.getString(R.string.club_trip_duplicate), Toast.LENGTH_SHORT).show();
        } else {
            trip.save(globals, globals.getDefaultTrip().getLogId());
            Toast.makeText(globals, globals.getString(R.string.club_trip_complete), Toast.LENGTH_SHORT).show();

            try {
                HistoryFragment.instance.reloadOnUiThread();
                ReportsFragment.instance.updateSummary();
            }
            catch (Exception e) {
                // The app's pages may not be open
            }

            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Trip,
                    AnalyticsProvider.AnalyticAction.End,
                    AnalyticsProvider.AnalyticLabel.Day);
        }
    }

    /** The analytics action of the widget named in WidgetRefer. */
    private static AnalyticsProvider.AnalyticAction getWidgetAction(String widgetRefer) {
        if ("MediumWidgetProvider".equals(widgetRefer))
            return AnalyticsProvider.AnalyticAction.MediumWidget;
        if ("SmallWidgetDayProvider".equals(widgetRefer))
            return AnalyticsProvider.AnalyticAction.SmallWidgetDay;
        return AnalyticsProvider.AnalyticAction.MainWidget;
    }
}
