/*
 * Draws every instance of the small widget with two buttons: one opens the app and one sends a
 * log-day broadcast for the widget's vehicle. onUpdate reads the vehicle id and name stored under
 * the widget id and drops those keys if reading them fails. onReceive redraws on the app's general
 * widget-update broadcast. onDeleted removes the per-widget keys, and onEnabled and onDisabled
 * only record analytics events; no trip state is kept.
 */
package au.com.belroza.vehiclelogger.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

/**
 * A small widget with buttons to open the app and to log a day
 */
public class SmallWidgetDayProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The ids argument is ignored in favour of all placed instances, which lets onReceive pass
        // null.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmallWidgetDayProvider.class));
        int widgetId;
        for (int i = 0; i < allWidgetIds.length; i++) {
            widgetId = allWidgetIds[i];
            Log.d("SmallWidgetDayProvider", "onUpdate - widgetId: " + widgetId);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small_day);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String vehicleName = "";
            // Stays -1 only if reading the id throws; a key that is simply missing gives 0 from
            // getInt.
            int vehicleId = -1;

            try
            {
                // getInt and getString throw ClassCastException when the key holds another type.
                // Example: if the id reads but the name does not, the widget keeps the stored id
                // with an empty name; if the id fails, it stays -1 and the name stays empty.
                vehicleId = prefs.getInt("widget_vehicle_" + widgetId, 0);
                vehicleName = prefs.getString("widget_vehicle_string_" + widgetId, "");
            }
            catch(Exception e)
            {
                // Stored widget prefs are unreadable, so drop them
                Globals g = (Globals) context.getApplicationContext();
                SharedPreferences.Editor prefsEdit;
                prefsEdit = g.getPrefs().edit();
                // The bad keys are removed, yet this draw still uses whatever values were read
                // before the failure.
                prefsEdit.remove("widget_vehicle_" + widgetId);
                prefsEdit.remove("widget_vehicle_string_" + widgetId);
                prefsEdit.commit();
            }

            Log.d("SmallWidgetFuelProvider", "onUpdate - vehicle: " + vehicleName + " (" + vehicleId + ") widgetId: " + widgetId);

            Intent openAppIntent = new Intent();
            openAppIntent.setAction("au.com.belroza.vehiclelogger.widget.day.OpenApp");
            // The widget id is the request code, so each widget gets its own PendingIntents, and
            // the two buttons differ by action.
            PendingIntent openAppPendingIntent = PendingIntent.getBroadcast(context, widgetId, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_openApp, openAppPendingIntent);
            // Day Button
            Intent logDayIntent = new Intent();
            logDayIntent.setAction("au.com.belroza.vehiclelogger.action.LOG_DAY");
            // The id sent may be 0 (unconfigured) or -1 (unreadable), as set above.
            logDayIntent.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicleId); // Pass the vehicle id back
            logDayIntent.putExtra("au.com.belroza.vehiclelogger.intent.WidgetRefer", "SmallWidgetDayProvider");
            PendingIntent logDayPendingIntent = PendingIntent.getBroadcast(context, widgetId, logDayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_logDay, logDayPendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first small day widget is placed; it only logs analytics.
        super.onEnabled(context);
        Log.d("SmallWidgetDayProvider", "onEnabled");
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.SmallWidgetDay, AnalyticsProvider.AnalyticLabel.Add);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last one is removed; it only logs analytics.
        super.onDisabled(context);
        Log.d("SmallWidgetDayProvider", "onDisabled");
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.SmallWidgetDay, AnalyticsProvider.AnalyticLabel.Delete);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // A missing or empty id list leaves the preferences untouched.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;

        Log.d("SmallWidgetDayProvider", "onDeleted - appWidgetIds length: " + appWidgetIds.length);
        Globals g = (Globals) context.getApplicationContext();
        SharedPreferences.Editor prefsEdit;
        prefsEdit = g.getPrefs().edit();

        // Delete all the stored widget prefs
        for (int i = 0; i < appWidgetIds.length; i++) {
            prefsEdit.remove("widget_vehicle_" + appWidgetIds[i]);
            prefsEdit.remove("widget_vehicle_string_" + appWidgetIds[i]);
            Log.d("SmallWidgetDayProvider", "Cleaned widget prefs: " + appWidgetIds[i]);
        }
        // One synchronous commit writes the removals for all the ids.
        prefsEdit.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SmallWidgetDayProvider", "onReceive - action: " + intent.getAction());
        // Standard widget broadcasts reach the callbacks above through the base class first.
        super.onReceive(context, intent);
        if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.day.OpenApp")) {
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.SmallWidgetDay, AnalyticsProvider.AnalyticLabel.ActionApp);
            // open the vehicle app
            Intent i = new Intent(context, LoggerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.intent.UpdateWidgets")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Null is passed because onUpdate gathers the ids itself.
            onUpdate(context, appWidgetManager, null);
        }
    }
}
