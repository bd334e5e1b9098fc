/*
 * Reads visible calendar event instances from the start of today to seven days later and turns
 * them into a list of Reminder objects, earliest first. getCalendarUri picks the calendar provider
 * authority that answers a query, and queryEvents builds the instances URI from it. An instance is
 * skipped when one already kept has equal getLocation and getDate values, and at most 50 are kept.
 * On any error the list built so far is returned, so callers get an empty or partial list instead
 * of an exception.
 */
package au.com.belroza.vehiclelogger.providers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Reminder;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarQuery {

    public static ArrayList<Reminder> queryEvents(Activity context) {
        Cursor cursor = null;
        ArrayList<Reminder> reminders = new ArrayList<Reminder>();

        try {
            // Without calendar permission the empty list is returned and no query runs.
            if (!Globals.checkPermission(context, Manifest.permission.READ_CALENDAR, R.string.error_permission_denied_calendar))
                return reminders;

            // The instances/when path takes the time range as two millisecond IDs appended below,
            // start first and then end.
            Uri calendarURI = Uri.parse(getCalendarUri(context) + "instances/when");
            Uri.Builder builder = calendarURI.buildUpon();

            //Set starting time to the start of today
            Calendar startTime = Calendar.getInstance();
            // Clearing hour, minute, second and millisecond moves the start back to local
            // midnight, so events earlier today are included.
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            Date startDate = startTime.getTime();
            long startEpoch = startDate.getTime();
            ContentUris.appendId(builder, startEpoch);

            //Set ending time to seven days into future
            long endEpoch = startEpoch + 604800000;
            ContentUris.appendId(builder, endEpoch);

            String[] projection = new String[]{CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.DTSTART, CalendarContract.Instances.DTEND, CalendarContract.Instances.EVENT_LOCATION };
            calendarURI = builder.build();
            // Sorting by start time means the 50-item cap keeps the earliest instances.
            String selection = CalendarContract.Instances.VISIBLE + " = 1";
            String[] selectionArgs = null;
            String sortOrder = CalendarContract.Instances.DTSTART + " ASC";

            Log.d("CalendarProvider", "URI query: " + calendarURI.toString());

            cursor = context.getContentResolver().query(calendarURI, projection, selection, selectionArgs, sortOrder);

            if (cursor == null)
                throw new Exception("Could not create cursor");

            cursor.moveToFirst();
            String[] CalNames = new String[cursor.getCount()];

            //Add all events up to limit
            for (int i = 0; i < CalNames.length; i++) {
                Log.d("CalendarProvider", "Add Event: " + cursor.getString(0) + " - " + cursor.getString(1) + " - " + cursor.getString(2) + " - " + Long.parseLong(cursor.getString(3)) + " - " + cursor.getString(4));

                Reminder event = new Reminder(cursor.getString(0), cursor.getString(1), cursor.getString(2), new Date(Long.parseLong(cursor.getString(3))), cursor.getString(4));
                if (!containsEvent(event, reminders))
                    reminders.add(event);
                CalNames[i] = cursor.getString(1);
                cursor.moveToNext();

                //Only add up to 50 events
                if (reminders.size() >= 50)
                    break;
            }

            Log.d("CalendarProvider", "Event query complete, results: " + reminders.size());
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "CalendarProvider", "Failed to query Calendar, stack: " + Globals.stackTraceToString(ex));
        } finally {
            // The cursor is closed on every path, including the permission return, where it is
            // still null.
            if (cursor != null)
                cursor.close();
        }

        return reminders;
    }

    /**
     * Two reminders count as the same when both getLocation and getDate are equal, whatever their
     * titles.
     */
    private static boolean containsEvent(Reminder event, ArrayList<Reminder> events) {
        for (Reminder obj : events) {
            if (obj.getLocation().equals(event.getLocation()) && obj.getDate().equals(event.getDate()))
                return true;
        }

        return false;
    }

    private static String getCalendarUri(Activity context) {
        String calanderURL = null;

        Uri calanders = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;

        try {
            managedCursor = context.getContentResolver().query(calanders, null, null, null, null);
        } catch (Exception e) { }

        if (managedCursor != null) {
            calanderURL = "content://calendar/";
        } else {
            calanders = Uri.parse("content://com.android.calendar/calendars");

            try {
                managedCursor = context.getContentResolver().query(calanders, null, null, null, null);
            } catch (Exception e) { }

            if (managedCursor != null) {
                calanderURL= "content://com.android.calendar/";
            } else {
                calanderURL = null;
            }
        }

        if (managedCursor != null)
            managedCursor.close();

        return calanderURL;
    }
}
