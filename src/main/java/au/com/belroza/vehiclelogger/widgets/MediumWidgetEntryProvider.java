/*
 * Draws the medium trip widget and routes its taps to open the app, open the configuration, or
 * start or stop a trip. onUpdate rebuilds every instance from per-widget preferences (vehicle id
 * and name) and from static trip fields. onReceive fills those fields from the app's update
 * broadcasts and then redraws. The trip button's action and image follow the last trip state
 * received. onDeleted clears the per-widget keys, and onEnabled and onDisabled only record
 * analytics events.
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
import au.com.belroza.vehiclelogger.activities.MainWidgetConfigActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

public class MediumWidgetEntryProvider extends AppWidgetProvider {

    /**
     * Static because each broadcast gets a fresh receiver instance; the value must survive from
     * the update broadcast to later redraws. It is held separately from the other providers' trip
     * state and is null again after a process restart, which draws as idle.
     */
    private static String tripState;
    /**
     * Null until an update broadcast carries the desc extra; "Ready" is shown while it is null.
     */
    private static String tripDesc;
    /**
     * Static too, so a redraw by a later receiver instance (a system update, or a broadcast
     * without these extras) keeps the last values; the idle broadcast sets them empty.
     */
    private static String gpsSpeed;
    private static String gpsTime;
    private static String tripDistance;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids passed in are ignored and all placed instances are queried again, so onReceive
        // can call this with null.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MediumWidgetEntryProvider.class));
        int widgetId;
        for (int i = 0; i < allWidgetIds.length; i++) {
            widgetId = allWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_medium_entry);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing keys yield vehicle id 0 and an empty name, so an unconfigured widget still
            // draws.
            int vehicleId = prefs.getInt("widget_vehicle_" + widgetId, 0);
            String vehicleName = prefs.getString("widget_vehicle_string_" + widgetId, "");
            remoteViews.setTextViewText(R.id.vehicleName, vehicleName);
            Log.d("MediumWidgetProvider", "onUpdate - vehicle: " + vehicleName + " (" + vehicleId + ") widgetId: " + widgetId);
            Intent openAppIntent;
            PendingIntent openAppPendingIntent;
            PendingIntent configIntent;
            PendingIntent tripActionPendingIntent;
            Intent tripActionIntent;

            // Ids of zero or below are skipped, so such an entry gets no views or click handlers
            // from this pass.
            if (widgetId > 0)
            {
                openAppIntent = new Intent();
                openAppIntent.setAction("au.com.belroza.vehiclelogger.widget.medium.OpenApp");
                // The widget id is the request code, so each widget gets its own PendingIntents,
                // and the distinct actions keep one widget's buttons apart. FLAG_UPDATE_CURRENT
                // refreshes the extras on an existing match.
                openAppPendingIntent = PendingIntent.getBroadcast(context, widgetId, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_openApp, openAppPendingIntent);

                Intent configureIntent = new Intent();
                // The medium-specific action matches the Config branch of onReceive below,
                // although that branch opens the same config activity as the main widget.
                configureIntent.setAction("au.com.belroza.vehiclelogger.widget.medium.Config");
                configureIntent.putExtra("appWidgetId", widgetId);
                configIntent = PendingIntent.getBroadcast(context, widgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_config, configIntent);

                // These raw values may be overwritten by the state branches below.
                remoteViews.setTextViewText(R.id.widget_tripDesc, tripDesc);
                remoteViews.setTextViewText(R.id.widget_tripTime, gpsTime);
                remoteViews.setTextViewText(R.id.widget_tripDistance, tripDistance);
                if (tripDesc == null) {
                    remoteViews.setTextViewText(R.id.widget_tripDesc, "Ready");
                }

                // The vehicle id and the refer extra go back with the start or stop broadcast so
                // its receiver knows which vehicle and which widget kind the tap came from.
                tripActionIntent = new Intent();
                tripActionIntent.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicleId); // Pass the vehicle id back
                tripActionIntent.putExtra("au.com.belroza.vehiclelogger.intent.WidgetRefer", "MediumWidgetProvider");

                // A null state counts as idle and offers start. Example: for "inprogress" with
                // tripDistance "5.2", the description line shows "5.2" and the distance line is
                // blank; gpsfind and confirm only switch to the stop image.
                if (tripState == null || tripState.equals("idle")) {
                    tripActionIntent.setAction("au.com.belroza.vehiclelogger.action.TRIP_START");
                    remoteViews.setImageViewResource(R.id.widget_tripAction, R.drawable.widget_start);
                } else if (tripState.equals("gpsfind")) {
                    tripActionIntent.setAction("au.com.belroza.vehiclelogger.action.TRIP_STOP");
                    remoteViews.setImageViewResource(R.id.widget_tripAction, R.drawable.widget_stop);
                } else if (tripState.equals("inprogress")) {
                    tripActionIntent.setAction("au.com.belroza.vehiclelogger.action.TRIP_STOP");
                    remoteViews.setImageViewResource(R.id.widget_tripAction, R.drawable.widget_stop);
                    remoteViews.setTextViewText(R.id.widget_tripDesc, tripDistance);
                    remoteViews.setTextViewText(R.id.widget_tripDistance, "");
                } else if (tripState.equals("confirm")) {
                    tripActionIntent.setAction("au.com.belroza.vehiclelogger.action.TRIP_STOP");
                    remoteViews.setImageViewResource(R.id.widget_tripAction, R.drawable.widget_stop);
                }

                Log.d("MediumWidgetProvider", "onUpdate complete - vehicle: " + vehicleName + " (" + vehicleId + ") widgetId: " + widgetId);

                // Same request code as the other buttons, but the TRIP_START or TRIP_STOP action
                // keeps it a separate PendingIntent.
                tripActionPendingIntent = PendingIntent.getBroadcast(context, widgetId, tripActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widget_tripAction, tripActionPendingIntent);

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first medium widget is placed; it only records analytics.
        super.onEnabled(context);
        Log.d("MediumWidgetProvider", "onEnabled");
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MediumWidget, AnalyticsProvider.AnalyticLabel.Add);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last medium widget is removed; it only records analytics.
        super.onDisabled(context);
        Log.d("MediumWidgetProvider", "onDisabled");
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MediumWidget, AnalyticsProvider.AnalyticLabel.Delete);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Without ids there is nothing to remove.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;

        Log.d("MediumWidgetProvider", "onDeleted - appWidgetIds length: " + appWidgetIds.length);
        Globals g = (Globals) context.getApplicationContext();
        SharedPreferences.Editor prefsEdit;
        prefsEdit = g.getPrefs().edit();

        // Delete all the stored widget prefs
        for (int i = 0; i < appWidgetIds.length; i++) {
            prefsEdit.remove("widget_vehicle_" + appWidgetIds[i]);
            prefsEdit.remove("widget_vehicle_string_" + appWidgetIds[i]);
            Log.d("MediumWidgetProvider", "Cleaned widget prefs: " + appWidgetIds[i]);
        }
        // All removals are written at once, synchronously.
        prefsEdit.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MediumWidgetProvider", "onReceive - action: " + intent.getAction());
        // The base class dispatches the standard widget broadcasts to the callbacks above before
        // the custom actions are checked.
        super.onReceive(context, intent);
        if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.medium.OpenApp")) {
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MediumWidget, AnalyticsProvider.AnalyticLabel.ActionApp);
            // open the vehicle app
            Intent i = new Intent(context, LoggerActivity.class);
            // A receiver context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.medium.Config")) {
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MediumWidget, AnalyticsProvider.AnalyticLabel.ActionConfig);
            // Show the config activity for this widget
            Intent configWidgetIntent = new Intent(context, MainWidgetConfigActivity.class);
            configWidgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Falls back to 0 when the tap intent carried no widget id.
            configWidgetIntent.putExtra("appWidgetId", intent.getIntExtra("appWidgetId", 0));
            context.startActivity(configWidgetIntent);
        } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.intent.UpdateWidgets") || intent.getAction().equals("au.com.belroza.vehiclelogger.intent.UpdateTripWidgets")) {
            // Only extras that are present overwrite the stored fields, so a partial broadcast
            // leaves the other values as they were.
            if (intent.hasExtra("au.com.belroza.vehiclelogger.trip.state")) {
                tripState = intent.getStringExtra("au.com.belroza.vehiclelogger.trip.state");
            }
            if (intent.hasExtra("au.com.belroza.vehiclelogger.trip.desc")) {
                tripDesc = intent.getStringExtra("au.com.belroza.vehiclelogger.trip.desc");
            }
            if (intent.hasExtra("au.com.belroza.vehiclelogger.gps.time")) {
                gpsTime = intent.getStringExtra("au.com.belroza.vehiclelogger.gps.time");
            }
            if (intent.hasExtra("au.com.belroza.vehiclelogger.gps.distance")) {
                tripDistance = intent.getStringExtra("au.com.belroza.vehiclelogger.gps.distance");
            }
            if (intent.hasExtra("au.com.belroza.vehiclelogger.gps.speed")) {
                gpsSpeed = intent.getStringExtra("au.com.belroza.vehiclelogger.gps.speed");
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Passing null is fine because onUpdate looks up every instance itself.
            onUpdate(context, appWidgetManager, null);
        }
    }
}
