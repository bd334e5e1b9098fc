/*
 * Schedules one reminder alarm from the reminder settings in the app preferences, and when the
 * alarm fires it shows a notification and schedules the next occurrence. scheduleAllAlarms reads
 * the settings and decides whether to schedule or cancel. scheduleAlarm and removeAlarms share
 * request code 35123 and the same intent, so each new alarm replaces the previous one. Because an
 * alarm set with AlarmManager.set fires once, onReceive calls scheduleAllAlarms again to keep a
 * recurring reminder going.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;

public class ReminderProvider extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("Reminders", "onReceive - Alarm intent received");

            // The notification ID reuses the alarm's number, and one fixed ID means each reminder
            // replaces the last one in the notification shade.
            int REQUEST_CODE = 35123;
            Intent resultIntent = new Intent(context, LoggerActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing LoggerActivity to the front instead of
            // stacking a new copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

            Resources res = context.getResources();
            Bitmap large_icon = ((BitmapDrawable) res.getDrawable(R.drawable.ic_launcher)).getBitmap();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon_reminder)
                            .setLargeIcon(large_icon)
                            .setContentTitle(context.getString(R.string.report_advanced_reminder_title))
                            .setContentIntent(resultPendingIntent)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                            .setOnlyAlertOnce(true)
                            .setOngoing(false)
                            .setContentText(context.getString(R.string.report_advanced_reminder_content))
                            .setAutoCancel(true);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling first removes an earlier reminder still on screen, so setOnlyAlertOnce
            // does not silence the new one.
            mNotificationManager.cancel(REQUEST_CODE);
            mNotificationManager.notify(REQUEST_CODE, mBuilder.build());

            //Reschedule alarms
            scheduleAllAlarms(context, true);

            Log.d("Reminders", "onReceive - Alarm intent show complete");
        } catch (Exception ex) {
            //Log
            Crashlytics.log(Log.ERROR, "Reminders", "onReceive - Failed to show received alarm, stack: " + Globals.stackTraceToString(ex));

            //Log crash
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    //Scheduling Alarms
    public void scheduleAllAlarms(Context context, boolean checkPremium) {
        ((Globals) context.getApplicationContext()).initFeatureController();
        // initFeatureController is called before isFeatureUnlocked is checked; with checkPremium
        // false, the feature check is skipped and the settings are applied regardless.
        if (checkPremium && !FeatureController.isFeatureUnlocked(FeatureController.FeatureList.advancedreport)) {
            Log.d("Checkpoints", "scheduleAllAlarms - Feature not enabled, not loading scheduling alarms");
            return;
        }

        //Get settings for the first alarm
        Boolean reminderEnabled = ((Globals) context.getApplicationContext()).getPrefs().getBoolean("reminderEnabled", false);
        Calendar calendar = Calendar.getInstance();
        // A missing reminderCalendar defaults to now, and frequency and interval default to
        // Monthly and 1.
        calendar.setTimeInMillis(((Globals) context.getApplicationContext()).getPrefs().getLong("reminderCalendar", new Date().getTime()));
        Boolean reoccurring = ((Globals) context.getApplicationContext()).getPrefs().getBoolean("reminderReoccurring", false);
        String frequency = ((Globals) context.getApplicationContext()).getPrefs().getString("reminderFrequency", "Monthly");
        int interval = ((Globals) context.getApplicationContext()).getPrefs().getInt("reminderFrequencyInterval", 1);

        if (reminderEnabled) {
            Calendar currentCal = Calendar.getInstance();

            // Advances the stored time by whole intervals until it is no longer before now, and
            // the stored preference itself is left unchanged. For example, with Weekly, interval
            // 2, a stored date of March 1 and now March 20, March 15 is still past, so March 29 is
            // scheduled.
            if (reoccurring) {
                Log.d("Reminders", "scheduleAllAlarms - Reoccurring alarm frequency: " + frequency + ", interval: " + interval);

                // A monthly reminder keeps its chosen day: a 31st falls on the 28th in February and
                // on the 31st again in March.
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                //If reminder is reminderEnabled, increase through the occurrences until we find the next one
                while (calendar.before(currentCal)) {
                    if (frequency.equals("Daily")) {
                        calendar.add(Calendar.DATE, interval);
                    } else if (frequency.equals("Weekly")) {
                        calendar.add(Calendar.WEEK_OF_YEAR, interval);
                    } else if (frequency.equals("Monthly")) {
                        calendar.add(Calendar.MONTH, interval);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    } else if (frequency.equals("Yearly")) {
                        calendar.add(Calendar.YEAR, interval);
                    }
                    Log.d("Reminders", "scheduleAllAlarms - Reoccurring alarm incremented");
                }

                scheduleAlarm(context, calendar);
            } else {
                //If reminder is reminderEnabled, only allow a single occurrence
                if (calendar.after(currentCal))
                    scheduleAlarm(context, calendar);
                else
                    removeAlarms(context, true);
            }
        } else {
            // A disabled reminder also loses its saved settings, because removeAlarms is asked to
            // clean the preferences.
            removeAlarms(context, true);
        }
    }

    /**
     * Replaces any pending reminder alarm with one that fires at when, using the wall clock and
     * waking the device.
     */
    private void scheduleAlarm(Context context, Calendar when) {
        try {
            Log.d("Reminders", "scheduleAlarm - Scheduling alarm, time: " + when);

            int REQUEST_CODE = 35123;

            // Cancelling first without touching preferences leaves at most one reminder alarm
            // pending.
            removeAlarms(context, false); //Remove existing alarms

            Intent alarmIntent = new Intent(context, ReminderProvider.class);
            // Request code 35123 and the ReminderProvider intent must match those in removeAlarms,
            // or cancel will not find this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create the time.
            long futureInMillis = when.getTimeInMillis();

            // Get the AlarmManager Service.
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Set the alarm to start at time.
            mAlarmManager.set(android.app.AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

            Log.d("Reminders", "scheduleAlarm - Scheduling alarm success");
        } catch (Exception ex) {
            //Log
            Crashlytics.log(Log.ERROR, "Reminders", "scheduleAlarm - Failed to schedule alarm, stack: " + Globals.stackTraceToString(ex));

            //Log crash
            Crashlytics.logException(ex);
        }
    }

    /**
     * With cleanPrefs it also deletes all five reminder settings, so scheduleAllAlarms afterwards
     * reads reminderEnabled as false and treats the reminder as disabled.
     */
    private void removeAlarms(Context context, boolean cleanPrefs) {
        try {
            Log.d("Reminders", "removeAlarms - Removing all alarms");

            int REQUEST_CODE = 35123;

            Intent alarmIntent = new Intent(context, ReminderProvider.class);
            // AlarmManager.cancel matches on request code and intent, not on flags, so this finds
            // the alarm created with FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, 0);

            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mAlarmManager.cancel(pendingIntent);

            //Clean up preferences
            if (cleanPrefs) {
                Log.d("Reminders", "removeAlarms - Cleaning up app preferences");
                SharedPreferences.Editor editor = ((Globals) (context).getApplicationContext()).getPrefs().edit();
                editor.remove("reminderEnabled");
                editor.remove("reminderCalendar");
                editor.remove("reminderReoccurring");
                editor.remove("reminderFrequency");
                editor.remove("reminderFrequencyInterval");
                // commit writes synchronously, so the settings are gone before this method
                // returns.
                editor.commit();
            }

            Log.d("Reminders", "removeAlarms - Removing all alarms success");
        } catch (Exception ex) {
            //Log
            Crashlytics.log(Log.ERROR, "Reminders", "removeAlarms - Failed to cancel, stack: " + Globals.stackTraceToString(ex));

            //Log crash
            Crashlytics.logException(ex);
        }
    }
}
