/*
 * Runs a home-screen fuel widget. onUpdate gives each widget two buttons whose PendingIntents
 * broadcast custom actions back to this same provider, and onReceive turns those broadcasts into
 * activity launches. Each widget's vehicle id and name are read from default SharedPreferences
 * under keys ending in the widget id, and onDeleted removes keys of those names through the prefs
 * that Globals returns. onEnabled and onDisabled log analytics when the first widget is added and
 * the last one removed, and an UpdateWidgets broadcast re-runs onUpdate.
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
import au.com.belroza.vehiclelogger.activities.WidgetFuelActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

/**
 * Implementation of App Widget functionality.
 */
public class SmallWidgetFuelProvider
    extends
        AppWidgetProvider
    {

    @Override
    public void onUpdate(
        Context context,
        AppWidgetManager appWidgetManager,
        int[] appWidgetIds)
        {
        // The appWidgetIds argument is ignored in favour of every id the manager holds for this
        // provider, so a null argument still refreshes all widgets.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, SmallWidgetFuelProvider.class));

        for (int widgetId : widgetIds)
            {
            Log.d("SmallWidgetFuelProvider", "onUpdate - widgetId: " + widgetId);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small_fuel);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A widget with no stored vehicle gets 0 and an empty name; for example widget 7 reads
            // "widget_vehicle_7" and "widget_vehicle_string_7".
            int vehicleId = prefs.getInt("widget_vehicle_" + widgetId, 0);
            String vehicleName = prefs.getString("widget_vehicle_string_" + widgetId, "");
            Log.d("SmallWidgetFuelProvider",
                "onUpdate - vehicle: " + vehicleName + " (" + vehicleId + ") widgetId: " + widgetId);

            // Open App
            Intent openApp = new Intent(context, SmallWidgetFuelProvider.class);
            openApp.setAction("au.com.belroza.vehiclelogger.widget.fuel.OpenApp");
            // Using the widget id as request code keeps each widget's PendingIntent separate. The
            // two buttons of one widget share that code but differ in action, so they do not
            // collide.
            views.setOnClickPendingIntent(
                R.id.widget_openApp,
                PendingIntent.getBroadcast(
                    context,
                    widgetId,
                    openApp,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Add Fuel
            Intent addFuel = new Intent(context, SmallWidgetFuelProvider.class);
            addFuel.setAction("au.com.belroza.vehiclelogger.widget.fuel.AddFuel");
            addFuel.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId", vehicleId);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the button always carries the vehicle id read on this pass.
            views.setOnClickPendingIntent(
                R.id.widget_logFuel,
                PendingIntent.getBroadcast(
                    context,
                    widgetId,
                    addFuel,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(widgetId, views);

            } // End for loop
        } // End method

    @Override
    public void onEnabled(Context context)
        {
        super.onEnabled(context);
        Log.d("SmallWidgetFuelProvider", "onEnabled");

        AnalyticsProvider.logEvent(
            AnalyticsProvider.AnalyticCategory.Widgets,
            AnalyticsProvider.AnalyticAction.SmallWidgetFuel,
            AnalyticsProvider.AnalyticLabel.Add);
        }

    @Override
    public void onDisabled(Context context)
        {
        super.onDisabled(context);
        Log.d("SmallWidgetFuelProvider", "onDisabled");

        AnalyticsProvider.logEvent(
            AnalyticsProvider.AnalyticCategory.Widgets,
            AnalyticsProvider.AnalyticAction.SmallWidgetFuel,
            AnalyticsProvider.AnalyticLabel.Delete);
        }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
        {
        super.onDeleted(context, appWidgetIds);

        // Returns early on null or empty input, so a pref editor is never opened for nothing.
        if ((appWidgetIds == null) || (appWidgetIds.length == 0))
            return;

        Log.d("SmallWidgetFuelProvider", "onDeleted - appWidgetIds length: " + appWidgetIds.length);

        // Remove SharedPreferences for deleted AppWidgets
        SharedPreferences.Editor editor = ((Globals) context.getApplicationContext()).getPrefs().edit();
        for (int widgetId : appWidgetIds)
            {
            editor.remove("widget_vehicle_" + widgetId);
            editor.remove("widget_vehicle_string_" + widgetId);
            Log.d("SmallWidgetFuelProvider", "Cleaned widget prefs: " + widgetId);
            }
        // commit writes every removal in one synchronous write rather than once per widget.
        editor.commit();
        }

    @Override
    public void onReceive(
        Context context,
        Intent intent)
        {
        Log.d("SmallWidgetFuelProvider", "onReceive - action: " + intent.getAction());

        // The base class routes the standard widget broadcasts to onUpdate, onDeleted, onEnabled
        // and onDisabled before the custom actions are checked.
        super.onReceive(context, intent);

        if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.fuel.AddFuel"))
            {
            AnalyticsProvider.logEvent(
                AnalyticsProvider.AnalyticCategory.Widgets,
                AnalyticsProvider.AnalyticAction.SmallWidgetFuel,
                AnalyticsProvider.AnalyticLabel.ActionFuel);
            Intent fuelIntent = new Intent(context, WidgetFuelActivity.class);
            // NEW_TASK is needed because a receiver context has no task to start an activity in.
            fuelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Forwards the vehicle id that onUpdate put on the button, or -1 if the extra is
            // absent.
            fuelIntent.putExtra("au.com.belroza.vehiclelogger.intent.vehicleId",
                intent.getIntExtra("au.com.belroza.vehiclelogger.intent.vehicleId", -1));
            context.startActivity(fuelIntent);
            }
        else if (intent.getAction().equals("au.com.belroza.vehiclelogger.widget.fuel.OpenApp"))
            {
            AnalyticsProvider.logEvent(
                AnalyticsProvider.AnalyticCategory.Widgets,
                AnalyticsProvider.AnalyticAction.SmallWidgetFuel,
                AnalyticsProvider.AnalyticLabel.ActionApp);
            Intent openAppIntent = new Intent(context, LoggerActivity.class);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openAppIntent);
            }
        else if (intent.getAction().equals("au.com.belroza.vehiclelogger.intent.UpdateWidgets"))
			{
			// Passing null ids is fine because onUpdate looks up every id of this provider itself.
			onUpdate(
				context,
				AppWidgetManager.getInstance(context),
				null);
			}
	    }
    }
