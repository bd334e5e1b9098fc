/*
 * Evaluates stored service-schedule checkpoints against logged trip data and fills each one with a
 * status icon, a progress percentage and a formatted label for display. validateAllCheckpoints is
 * the entry point. It returns an empty list unless the advancedreport feature is unlocked and the
 * checkpointsEnabled preference is set, and otherwise loads every checkpoint from the database.
 * For each checkpoint, getCheckpointDateRange rolls the period forward to the window that contains
 * now, and the database supplies distance totals and the rule's measured value for that window.
 * validateCheckpoint then compares the value with the rule and writes its results back onto the
 * same object.
 */
package au.com.belroza.vehiclelogger.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds only static methods and no fields, so every call works only on the ServiceSchedule objects
 * it is given or loads.
 */
public class CheckpointProvider {

    /**
     * Returns the database's checkpoints, each changed in place with period bounds, progress
     * offset, icon and label. logId is used only for the measured-value query. The gate paths
     * return a new empty list rather than null.
     */
    public static ArrayList<ServiceSchedule> validateAllCheckpoints(Context context, DatabaseHelper dbHelper, int logId) {
        ArrayList<ServiceSchedule> checkpoints = new ArrayList<>();

        // The feature check sits outside the try block, so an exception thrown here reaches the
        // caller.
        if(!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.advancedreport)) {
            Log.d("Checkpoints", "validateAllCheckpoints - Feature not enabled, not loading checkpoint data");
            return checkpoints;
        }

        // If reading the preference throws, the error is only logged and loading continues as
        // though checkpoints were enabled.
        try {
            Globals globals = (Globals)context.getApplicationContext();
            SharedPreferences prefs = globals.getPrefs();
            if(!prefs.getBoolean("checkpointsEnabled", false)) {
                Log.d("Checkpoints", "validateAllCheckpoints - Checkpoints not enabled, not loading checkpoint data");
                return checkpoints;
            }
        } catch (Exception e) {
            Log.d("Checkpoints", "validateAllCheckpoints - Failed to validate if Checkpoints are enabled. Stack: " + e.getMessage());
        }

        Log.d("Checkpoints", "validateAllCheckpoints - starting load");

        // The empty list created above is replaced by the database result, so the loop runs over
        // whatever getCheckpoints returns.
        checkpoints = dbHelper.getCheckpoints();
        for(ServiceSchedule checkpoint : checkpoints) {
            // Element 0 is the period start and element 1 the end, both already rolled forward to
            // the window that contains now.
            Date[] range = getCheckpointDateRange(checkpoint);

            // Totals cover only this checkpoint's current period and vehicle (-1 for all). Both
            // bounds are passed as epoch milliseconds.
            float[] distanceTotals = dbHelper.getDistanceTotals(range[0].getTime(), range[1].getTime(), checkpoint.getVehicleId());
            float totalDistance = distanceTotals[0];
            float travelDistance = distanceTotals[1];
            // Queried over the same range as the totals. validateCheckpoint reads this value as
            // days for "days" rules and as a distance for "di" rules, and divides it by the trip
            // distance for "%" rules.
            float ruleCount = dbHelper.getCheckpointValue(logId, checkpoint, range);

            // Stored so the displayed period matches the window the totals were computed over.
            checkpoint.setPeriodStart(range[0]);
            checkpoint.setPeriodEnd(range[1]);

            // ruleCount keeps its fraction, so 12.7 reaches validateCheckpoint as 12.7.
            validateCheckpoint(checkpoint, context, totalDistance, travelDistance, ruleCount);
        }

        Log.d("Checkpoints", "validateAllCheckpoints - complete. Rendering checkpoints: " + checkpoints.size());
        return checkpoints;
    }

    /**
     * Maps a unit to the rule-type code that validateCheckpoint tests. "%" and "days" pass through
     * unchanged, and any other string, such as a distance unit name, becomes "di". A null argument
     * throws NullPointerException from equals.
     */
    public static String shortenUnit(String longUnit) {
        if(longUnit.equals("%"))
            return "%";
        if(longUnit.equals("days"))
            return "days";

        return "di";
    }

    /**
     * Works in the display direction: "%" and "days" stay as they are, and every other code,
     * including "di", shows as the app-wide distance abbreviation held in Globals.
     */
    public static String unitDisplayName(String unit) {
        if(unit.equals("%"))
            return "%";
        if(unit.equals("days"))
            return "days";

        return Globals.distanceUnitAbbrev;
    }

    /**
     * Returns the checkpoint's current period as a two-element Date array. periodRank() supplies
     * the Calendar field to step and getPeriodInterval() gives how many units of it make one
     * period. Example: start in month 1, a month field with interval 3, and now in mid month 8.
     * The first end is month 4, which is before now, so the window steps to months 4 to 7 and then
     * 7 to 10. Month 10 is not before now, so months 7 and 10 are returned.
     */
    private static Date[] getCheckpointDateRange(ServiceSchedule checkpoint) {
        /* Move the period window forward by its interval until its end is no longer before now */
        Calendar now = Calendar.getInstance();
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        start.setTime(checkpoint.getStartDate());
        end.setTime(checkpoint.getStartDate());

        // Because before() is strict, a window whose end equals now exactly is kept. If the
        // stepping throws, the error goes to Crashlytics and the bounds reached so far are
        // returned.
        try {
            end.add(checkpoint.periodRank(), checkpoint.getPeriodInterval());
            Log.d("Checkpoints", "getCheckpointDateRange - start: " + start + ", end: " + end);
            while(end.before(now)) {
                start.add(checkpoint.periodRank(), checkpoint.getPeriodInterval());
                end.add(checkpoint.periodRank(), checkpoint.getPeriodInterval());
            }
        } catch(Exception e) {
            Crashlytics.log(Log.ERROR, "Checkpoints", "getCheckpointDateRange - failed to update date range, stack: " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }

        Log.d("Checkpoints", "getCheckpointDateRange - Final - start: " + start + ", end: " + end);
        return new Date[] {start.getTime(), end.getTime()};
    }

    /**
     * Sets progress offset, icon and label from the rule direction (getRuleMinMax) and unit
     * (getRuleType). "At most" rules can fail, warn or pass. "At least" rules only warn or pass,
     * because none of their branches sets the error icon. A direction or type matching none of the
     * strings leaves these fields unchanged. Any exception is caught and logged here, so the
     * caller's loop goes on to the next checkpoint.
     */
    private static void validateCheckpoint(ServiceSchedule checkpoint, Context context, float totalDistance, float travelDistance, float ruleCount) {
        try {
            // Percentage rules are measured against the sum of both distance totals.
            float tripDistance = totalDistance + travelDistance;
            Globals globals = (Globals) context.getApplicationContext();
            Vehicle vehicle = globals.findVehicleByIdUnchecked(checkpoint.getVehicleId());

            // When the vehicle lookup finds nothing, the label names All.
            String vehicleName = vehicle == null
                    ? "All"
                    : vehicle.getNickname();

            if (checkpoint.getRuleMinMax().equals("At most")) {
                // The share is ruleCount as a percentage of tripDistance, set to 0 when either
                // value is zero so that no division by zero occurs.
                if (checkpoint.getRuleType().equals("%")) {
                    // Percentage
                    float ruleValue = (ruleCount == 0.0f || tripDistance == 0.0f)
                            ? 0.0f
                            : (ruleCount / tripDistance) * 100.0f;

                    // Progress is the share relative to the allowed maximum and may go above 100.
                    // Example: ruleCount 30 over tripDistance 100 gives 30%. With a rule value of
                    // 25 the offset is (30/25)*100 = 120 and the check fails. A rule value of 0
                    // makes the quotient Infinity or NaN, which the int cast turns into
                    // Integer.MAX_VALUE or 0.
                    checkpoint.setProgressOffset((int)((ruleValue / checkpoint.getRuleValue()) * 100.0f));

                    // A fail needs a share strictly above the maximum. Otherwise a warning is
                    // raised when the share itself exceeds the percentage of the period elapsed: a
                    // 20% share with 10% elapsed warns, while 20% with 50% elapsed is OK.
                    if (ruleValue > checkpoint.getRuleValue()) {
                        // Fail
                        checkpoint.setStatusIcon(R.drawable.alert_error);
                        // Every label fills the same template order: trip type, vehicle name,
                        // measured value and unit, the word maximum or required, then the rule
                        // value and unit. Here the percentage is truncated to an int.
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_error),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleValue, "%",
                                "maximum",
                                checkpoint.getRuleValue(), "%"));
                    } else if (ruleValue > checkpoint.percentElapsed()) {
                        // Warning
                        checkpoint.setStatusIcon(R.drawable.alert_warning);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_warning),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleValue, "%",
                                "maximum",
                                checkpoint.getRuleValue(), "%"));
                    } else {
                        // OK
                        checkpoint.setStatusIcon(R.drawable.alert_ok);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_ok),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleValue, "%",
                                "maximum",
                                checkpoint.getRuleValue(), "%"));
                    }
                } else if (checkpoint.getRuleType().equals("di")) {
                    // Distance
                    checkpoint.setProgressOffset((int) ((ruleCount / checkpoint.getRuleValue()) * 100.0f));
                    // The distance is compared with the limit directly. The warning branch instead
                    // compares the part of the limit used with the part of the period elapsed: 60
                    // of a 100 limit with 40 percent elapsed gives 60 > 40, which warns.
                    if (ruleCount > checkpoint.getRuleValue()) {
                        // Fail
                        checkpoint.setStatusIcon(R.drawable.alert_error);
                        // For distance rules ruleCount goes to the template unrounded, as the
                        // float itself.
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_error),
                                checkpoint.getTripType(),
                                vehicleName,
                                ruleCount, Globals.distanceUnitAbbrev,
                                "maximum",
                                checkpoint.getRuleValue(), Globals.distanceUnitAbbrev));
                    } else if (ruleCount / checkpoint.getRuleValue() * 100.0f > checkpoint.percentElapsed()) {
                        // Warning
                        checkpoint.setStatusIcon(R.drawable.alert_warning);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_warning),
                                checkpoint.getTripType(),
                                vehicleName,
                                ruleCount, Globals.distanceUnitAbbrev,
                                "maximum",
                                checkpoint.getRuleValue(), Globals.distanceUnitAbbrev));
                    } else {
                        // OK
                        checkpoint.setStatusIcon(R.drawable.alert_ok);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_ok),
                                checkpoint.getTripType(),
                                vehicleName,
                                ruleCount, Globals.distanceUnitAbbrev,
                                "maximum",
                                checkpoint.getRuleValue(), Globals.distanceUnitAbbrev));
                    }
                } else if (checkpoint.getRuleType().equals("days")) {
                    // Days
                    checkpoint.setProgressOffset((int) ((ruleCount / checkpoint.getRuleValue()) * 100.0f));
                    // Days use >=, so reaching the limit exactly already fails, and this type has
                    // no warning tier.
                    if (ruleCount >= checkpoint.getRuleValue()) {
                        // Fail
                        checkpoint.setStatusIcon(R.drawable.alert_error);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_error),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleCount, " days",
                                "maximum",
                                checkpoint.getRuleValue(), " days"));
                    } else {
                        // OK
                        checkpoint.setStatusIcon(R.drawable.alert_ok);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_ok),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleCount, " days",
                                "maximum",
                                checkpoint.getRuleValue(), " days"));
                    }
                }

            } else if (checkpoint.getRuleMinMax().equals("At least")) {
                // "At least" rules have no fail state: falling behind the elapsed part of the
                // period only produces a warning.
                if (checkpoint.getRuleType().equals("%")) {
                    // Percentage
                    float ruleValue = (ruleCount == 0.0f || tripDistance == 0.0f)
                            ? 0.0f
                            : (ruleCount / tripDistance) * 100.0f;

                    checkpoint.setProgressOffset((int) ((ruleValue / checkpoint.getRuleValue()) * 100.0f));
                    // The percentage share itself, not its ratio to the required value, is
                    // compared with percentElapsed.
                    if (ruleValue < checkpoint.percentElapsed()) {
                        // Warning
                        checkpoint.setStatusIcon(R.drawable.alert_warning);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_warning),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleValue, "%",
                                "required",
                                checkpoint.getRuleValue(), "%"));
                    } else {
                        // OK
                        checkpoint.setStatusIcon(R.drawable.alert_ok);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_ok),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleValue, "%",
                                "required",
                                checkpoint.getRuleValue(), "%"));
                    }
                } else if (checkpoint.getRuleType().equals("di")) {
                    // Distance
                    float ruleValue = ruleCount / checkpoint.getRuleValue() * 100.0f;
                    // ruleValue here holds the part of the required distance reached, as a
                    // percentage. Example: 30 of a required 100 gives 30, which warns when 50
                    // percent of the period has elapsed. The label still shows the raw 30.
                    checkpoint.setProgressOffset((int) ruleValue);
                    if (ruleValue < checkpoint.percentElapsed()) {
                        // Warning
                        checkpoint.setStatusIcon(R.drawable.alert_warning);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_warning),
                                checkpoint.getTripType(),
                                vehicleName,
                                ruleCount, Globals.distanceUnitAbbrev,
                                "required",
                                checkpoint.getRuleValue(), Globals.distanceUnitAbbrev));
                    } else {
                        // OK
                        checkpoint.setStatusIcon(R.drawable.alert_ok);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_ok),
                                checkpoint.getTripType(),
                                vehicleName,
                                ruleCount, Globals.distanceUnitAbbrev,
                                "required",
                                checkpoint.getRuleValue(), Globals.distanceUnitAbbrev));
                    }
                } else if (checkpoint.getRuleType().equals("days")) {
                    // Days
                    float ruleValue = ruleCount / checkpoint.getRuleValue() * 100.0f;
                    // This uses the same progress measure counted in days, and the label shows the
                    // day count truncated to an int.
                    checkpoint.setProgressOffset((int) ruleValue);
                    if (ruleValue < checkpoint.percentElapsed()) {
                        // Warning
                        checkpoint.setStatusIcon(R.drawable.alert_warning);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_warning),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleCount, " days",
                                "required",
                                checkpoint.getRuleValue(), " days"));
                    } else {
                        // OK
                        checkpoint.setStatusIcon(R.drawable.alert_ok);
                        checkpoint.setLabel(String.format(
                                context.getString(R.string.report_adv_chk_ok),
                                checkpoint.getTripType(),
                                vehicleName,
                                (int) ruleCount, " days",
                                "required",
                                checkpoint.getRuleValue(), " days"));
                    }
                }
            }
        } catch(Exception e) {
            Crashlytics.log(Log.ERROR, "Checkpoints", "validateCheckpoint - failed to validate: " + Globals.stackTraceToString(e));
            Crashlytics.logException(e);
        }
    }
}
