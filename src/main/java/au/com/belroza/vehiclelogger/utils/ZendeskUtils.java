/*
 * Passes the section constant's name to the help centre screen, and if opening it throws, records
 * the failure to Crashlytics instead of letting it reach the caller.
 */
package au.com.belroza.vehiclelogger.utils;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zendesk.sdk.support.HelpCenterActivity;

/**
 * Opens the Zendesk help centre at the articles of one section.
 */
public class ZendeskUtils {

    public enum Section {
        Features,
        Vehicles,
        Tags,
        Checkpoints,
        Bluetooth,
        Expenses,
        LogEntries,
        General
    }

    public static void showHelpSection(Activity activity, Section section) {
        try {
            Log.d("ZendeskUtils", "Opening help section: " + section);
            // The string passed is the constant's name exactly as declared, for example
            // LogEntries, so renaming a constant changes what is passed.
            HelpCenterActivity.show(activity, section.toString());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "ZendeskUtils", "Failed to open help section " + section + ", " + e.getMessage());
            Crashlytics.logException(e);
        }
    }
}
