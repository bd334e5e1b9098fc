/*
 * Draws every instance of the main home-screen widget and turns its button taps into broadcasts or
 * activity launches. onUpdate rebuilds each widget's RemoteViews from per-widget preferences (a
 * vehicle id and a name stored under the widget id) and from static trip fields. onReceive first
 * lets the base class dispatch the standard widget broadcasts. It then handles this widget's own
 * tap actions and the app's widget-update broadcasts, which copy trip extras into the static
 * fields and trigger a redraw. onDeleted removes the per-widget preference keys, while onEnabled
 * and onDisabled only record analytics events.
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
import au.com.belroza.vehiclelogger.activities.WidgetFuelActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

public class MainWidgetProvider extends AppWidgetProvider {

    /**
     * Static because Android makes a new receiver instance for each broadcast, and the value set
     * by an update broadcast must outlive that instance until later redraws. It lasts only as long
     * as the process, so after a restart it is null and the widget draws its idle state.
     */
    private static String tripState;
    /**
     * Null until an update broadcast supplies the desc extra; onUpdate shows "Ready" in its place
     * while it is null.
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
        // The appWidgetIds argument is ignored and every placed instance of this provider is
        // redrawn, which is why onReceive can pass null. With no widgets placed the array is empty
        // and the loop does nothing.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MainWidgetProvider.class));
        int widgetId;
        for (int i = 0; i < allWidgetIds.length; i++) {
            widgetId = allWidgetIds[i];
            Log.d("MainWidgetProvider", "onUpdate - widgetId: " + widgetId);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Absent keys fall back to vehicle id 0 and an empty name, so an unconfigured widget
            // still renders and its buttons send id 0.
            int vehicleId = prefs.getInt("widget_vehicle_" + widgetId, 0);
            String vehicleName = prefs.getString("widget_vehicle_string_" + widgetId, "");
            remoteViews.setTextViewText(R.id.vehicleName, vehicleName);
            Log.d("MainWidgetProvider", "onUpdate - vehicle: " + vehicleName + " (" + vehicleId + ") widgetId: " + widgetId);
            Intent openAppIntent;
            PendingIntent openAppPendingIntent;
            PendingIntent configIntent;
            PendingIntent logDayPendingIntent;
            PendingIntent tripActionPendingIntent;
            Intent logDayIntent;
            Intent tripActionIntent;

            openAppIntent = new Intent();
            openAppIntent.setAction("au.com.belroza.vehiclelogger.widget.main.OpenApp");
            // Every PendingIntent here uses the widget id as its request code, so two widgets get
            // separate intents. Each button's intent has its own action, so the buttons of one
            // widget do not collide either, since PendingIntent matching ignores extras.
            // FLAG_UPDATE_CURRENT swaps the extras of an existing match, so a changed vehicle id
            // takes effect on the next redraw.
            openAppPendingIntent = PendingIntent.getBroadcast(context, widgetId, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_openApp, openAppPendingIntent);

            // The widget id travels as an extra so the Config branch of onReceive can hand it on
            // to the config activity.
            Intent configureIntent = new Intent();
            configureIntent.setAction("au.com.belroza.vehiclelogger.widget.main.Config");
            configureIntent.putExtra("appWidgetId", widgetId);
            configIntent = PendingIntent.getBroadcast(context, widgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_config, configIntent);

            // Day Button
            logDayIntent = new Intent();
            // Carries only an action, so delivery depends on which receivers register for LOG_DAY;
            // the refer extra names the widget kind that sent it.
            logDayIntent.setAction("au.com.belroza.vehiclelogger.action.LOG_DAY");
            logDayIntent.putExtra("au.com.belroza.vehiclelogger.intent.WidgetRefer", "MainWidgetProvider");
            logDayIntent.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicleId); // Pass the vehicle id back
            logDayPendingIntent = PendingIntent.getBroadcast(context, widgetId, logDayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_logDay, logDayPendingIntent);

            // Fuel buttons
            Intent addFuelIntent = new Intent(context, MainWidgetProvider.class);
            PendingIntent refuelPendingIntent;
            addFuelIntent.setAction("au.com.belroza.vehiclelogger.widget.main.AddFuel");
            addFuelIntent.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicleId); // Pass the vehicle id back
            refuelPendingIntent = PendingIntent.getBroadcast(context, widgetId, addFuelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_logFuel, refuelPendingIntent);

            // The trip texts are first set from the stored values as they are; the state branches
            // below may overwrite some of them.
            remoteViews.setTextViewText(R.id.widget_tripDesc, tripDesc);
            remoteViews.setTextViewText(R.id.widget_tripTime, gpsTime);
            remoteViews.setTextViewText(R.id.widget_tripDistance, tripDistance);
            if (tripDesc == null) {
                remoteViews.setTextViewText(R.id.widget_tripDesc, "Ready");
            }

            // Its action is chosen below together with the button image, so the picture matches
            // the action a tap sends.
            tripActionIntent = new Intent();
            tripActionIntent.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicleId); // Pass the vehicle id back
            tripActionIntent.putExtra("au.com.belroza.vehiclelogger.intent.WidgetRefer", "MainWidgetProvider");

            // A null state (no broadcast since the process started) is treated as idle. Example:
            // for state "inprogress" with tripDistance "5.2", the description line shows "5.2" and
            // the distance line is blank. The gpsfind and confirm states keep the texts and only
            // switch to the stop image.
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

            // Shares the widget-id request code with the other buttons but differs from them by
            // action, and the start and stop actions are separate intents as well.
            tripActionPendingIntent = PendingIntent.getBroadcast(context, widgetId, tripActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_tripAction, tripActionPendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance of this provider is placed; it only records an analytics
        // event.
        super.onEnabled(context);
        Log.d("MainWidgetProvider", "onEnabled");
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MainWidget, AnalyticsProvider.AnalyticLabel.Add);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed; it only records an analytics event.
        super.onDisabled(context);
        Log.d("MainWidgetProvider", "onDisabled");
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MainWidget, AnalyticsProvider.AnalyticLabel.Delete);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Nothing is removed when the id list is missing or empty.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;

        Log.d("MainWidgetProvider", "onDeleted - appWidgetIds length: " + appWidgetIds.length);
        Globals g = (Globals) context.getApplicationContext();
        SharedPreferences.Editor prefsEdit;
        prefsEdit = g.getPrefs().edit();

        // Delete all the stored widget prefs
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Only the two keys that onUpdate reads for this id are removed, and they all go into
            // one editor.
            prefsEdit.remove("widget_vehicle_" + appWidgetIds[i]);
            prefsEdit.remove("widget_vehicle_string_" + appWidgetIds[i]);
            Log.d("MainWidgetProvider", "Cleaned widget prefs: " + appWidgetIds[i]);
        }
        // commit writes all removals together and synchronously on the receiver's thread; its
        // boolean result is not checked.
        prefsEdit.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MainWidgetProvider", "onReceive - action: " + intent.getAction());
        // super.onReceive runs first, so standard broadcasts such as update, enabled, disabled and
        // deleted reach the callbacks above before the custom actions are checked.
        super.onReceive(context, intent);
        if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.main.AddFuel")) {
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MainWidget, AnalyticsProvider.AnalyticLabel.ActionFuel);
            // open activity
            Intent i = new Intent(context, WidgetFuelActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's non-activity
            // context. A missing vehicle id reaches the fuel activity as -1.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", intent.getIntExtra("au.com.belroza.vehiclelogger.intent.vehicleId", -1));
            context.startActivity(i);
        } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.main.OpenApp")) {
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MainWidget, AnalyticsProvider.AnalyticLabel.ActionApp);
            // open the vehicle app
            Intent i = new Intent(context, LoggerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.main.Config")) {
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Widgets, AnalyticsProvider.AnalyticAction.MainWidget, AnalyticsProvider.AnalyticLabel.ActionConfig);
            // Show the config activity for this widget
            Intent configWidgetIntent = new Intent(context, MainWidgetConfigActivity.class);
            configWidgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the tap intent carried no widget id, 0 is passed on.
            configWidgetIntent.putExtra("appWidgetId", intent.getIntExtra("appWidgetId", 0));
            context.startActivity(configWidgetIntent);
        } else if (intent.getAction().equals("au.com.belroza.vehiclelogger.intent.UpdateWidgets") || intent.getAction().equals("au.com.belroza.vehiclelogger.intent.UpdateTripWidgets")) {
            // Each field changes only when its extra is present, so a broadcast carrying some
            // extras keeps the other values from earlier broadcasts. An extra that is present with
            // a null value does set its field to null.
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

            // Null ids are acceptable here because onUpdate queries all instances itself.
            onUpdate(context, appWidgetManager, null);
        }
    }
}
