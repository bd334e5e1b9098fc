/*
 * Sends Google Analytics hits for app events, purchases and activity start and stop through one
 * Tracker that is created lazily and kept in static state. Each log method first checks whether
 * Globals.appPackage ends in "debug"; if it does, the method writes only to Logcat and returns,
 * and otherwise it builds a hit and sends it through getTracker. The tracker is built from the
 * static context on first use, so context has to be assigned before the first hit is sent.
 * Exceptions raised while logging are swallowed, so the log methods do not pass them on to
 * callers.
 */
package au.com.belroza.vehiclelogger.providers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsProvider {

	/**
	 * Read only by getTracker, and only on its first call; assigning it later has no effect on a
	 * tracker that already exists.
	 */
	public static Context context;
	/**
	 * Kept in a static field and reused for every later hit.
	 */
	private static Tracker tracker;

    /**
     * Synchronized so two threads racing on the first call cannot build two trackers; later calls
     * just return the cached one. Auto activity tracking and exception reporting are switched on
     * once, when the tracker is built from the R.xml.global_tracker configuration.
     */
    synchronized public static Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
            tracker.enableAutoActivityTracking(true);
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }

    public static void logPurchase(String actionName, String sku, Double price, String currency) {
        try {
            // The debug check sits in its own try, so if reading Globals.appPackage throws, the
            // exception is ignored and the hit is still sent; every log method below follows the
            // same pattern.
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging purchase event: " + actionName + ", " + sku + ", " + price + ", " + currency);
                return;
            }
        } catch (Exception ex) { }

        try {
            Log.d("AnalyticsProvider", "Logging purchase event: " + actionName + ", " + sku + ", " + price + ", " + currency);

            // A purchase becomes two hits linked by sharing actionName as the transaction ID: a
            // transaction and one item. With price 2.99, the transaction reports revenue 2.99 with
            // zero tax and shipping, and the item reports price 2.99 with quantity 1, so the item
            // total matches the revenue.
            HitBuilders.TransactionBuilder transactionBuilder = new HitBuilders.TransactionBuilder()
                    .setTransactionId(actionName)
                    .setAffiliation("inapp")
                    .setRevenue(price)
                    .setTax(0.0)
                    .setShipping(0.0)
                    .setCurrencyCode(currency);

            getTracker().send(transactionBuilder.build());

            HitBuilders.ItemBuilder itemBuilder = new HitBuilders.ItemBuilder()
                    .setTransactionId(actionName)
                    .setName(sku)
                    .setSku(sku)
                    .setCategory("inapp")
                    .setPrice(price)
                    .setQuantity(1L)
                    .setCurrencyCode(currency);

            getTracker().send(itemBuilder.build());
        } catch (Exception e) {
        }
    }

    /**
     * The label sent is the label constant's name joined to text by an underscore, so Dropbox with
     * "ok" is reported as Dropbox_ok. Unlike the other event methods, it writes nothing to Logcat
     * when it does send.
     */
    public static void logEventWithText(AnalyticCategory category, AnalyticAction action, AnalyticLabel label, String text) {
        try {
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging event: " + category + ", " + action + ", " + label.toString() + "_" + text);
                return;
            }
        } catch (Exception ex) { }

        try {
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).setLabel(label.toString() + "_" + text).build());
        } catch (Exception e) {}
    }

    /**
     * Same hit as logEvent, with value attached to it.
     */
    public static void logEventWithValue(AnalyticCategory category, AnalyticAction action, AnalyticLabel label, long value) {
        try {
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging event: " + category + ", " + action + ", " + label + ", value: " + value);
                return;
            }
        } catch (Exception ex) { }

        try {
            Log.d("AnalyticsProvider", "Logging event: " + category + ", " + action + ", " + label + ", value: " + value);
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).setLabel(label.toString()).setValue(value).build());
        } catch (Exception e) {}
    }

    public static void logEvent(AnalyticCategory category, AnalyticAction action, AnalyticLabel label) {
        try {
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging event: " + category + ", " + action + ", " + label);
                return;
            }
        } catch (Exception ex) { }

        try {
            Log.d("AnalyticsProvider", "Logging event: " + category + ", " + action + ", " + label);
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).setLabel(label.toString()).build());
        } catch (Exception e) {}
    }

    /**
     * Takes the label as a plain string instead of an AnalyticLabel and sends it unchanged.
     */
    public static void logEventWithLabelText(AnalyticCategory category, AnalyticAction action, String label) {
        try {
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging event: " + category + ", " + action + ", " + label);
                return;
            }
        } catch (Exception ex) { }

        try {
            Log.d("AnalyticsProvider", "Logging event: " + category + ", " + action + ", " + label);
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).setLabel(label).build());
        } catch (Exception e) {}
    }

    /**
     * Reports through the GoogleAnalytics instance for the given activity rather than through
     * getTracker, so it does not depend on the static context. Each call is meant to be paired
     * with logActivityStop for the same activity.
     */
    public static void logActivityStart(Activity activity) {
        try {
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging activityStart: " + activity.getLocalClassName());
                return;
            }
        } catch (Exception ex) { }

        try {
            Log.d("AnalyticsProvider", "Logging event, activityStart: " + activity.getLocalClassName());
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        } catch (Exception e) {}
    }

    /**
     * The same debug check suppresses both start and stop, so the two reports stay balanced in
     * either build.
     */
    public static void logActivityStop(Activity activity) {
        try {
            if (Globals.appPackage.endsWith("debug")) {
                Log.d("AnalyticsProvider", "DEBUG version, not logging activityStop: " + activity.getLocalClassName());
                return;
            }
        } catch (Exception ex) { }

        try {
            Log.d("AnalyticsProvider", "Logging event, activityStop: " + activity.getLocalClassName());
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        } catch (Exception e) {}
    }

    /**
     * Constant names are sent through toString as the hit's category, so renaming one changes the
     * category string that later hits carry.
     */
    public enum AnalyticCategory {
        Global,
        Trip,
        Reports,
        Widgets,
        Bluetooth
    }

    /**
     * Action names are sent exactly as written. BluetoothManager and AdvancedReporting also exist
     * in AnalyticLabel, but the two enums are separate types.
     */
    public enum AnalyticAction {
        Add,
        Select,
        Manage,
        Start,
        End,
        Pause,
        Resume,
        Create,
        Share,
        AdMob,
        Camera,
        CloudBackup,
        Error,
        Promotion,
        AdvancedReporting,
        Backup,
        Tutorial,
        GooglePlayServices,
        PaymentsEntry,
        MainWidget,
        MediumWidget,
        SmallWidgetDay,
        SmallWidgetFuel,
        Config,
        BluetoothManager,
        BluetoothReceiver,
    }

    /**
     * Label names are reported as written, or as the part before the underscore in
     * logEventWithText, so renaming a constant changes the label string in future hits.
     */
    public enum AnalyticLabel {
        CSV,
        PDF,
        MaintenanceReceipt,
        FuelReceipt,
        Manual,
        Gps,
        Day,
        Fuel,
        Maintenance,
        GpsCanceled,
        GpsTimeout,
        Tag,
        Calender,
        Vehicle,
        Checkpoint,
        Email,
        Phone,
        Dropbox,
        Drive,
        Box,
        SkyDrive,
        AdShown,
        InterstitialAdShown,
        FailedToShow,
        ClickThrough,
        AdClicked,
        UserRegister,
        UserLogin,
        UserLogout,
        ForceSyncNow,
        DeleteAccount,
        SkyDriveInvalidAPILevel,
        BoxInvalidAPILevel,
        PromoCodeWindowOpen,
        WhatsNewWindowOpen,
        WhatsNewActivityOpen,
        WhatsNewActivitySkip,
        WhatsNewActivityDone,
        GettingStartedActivityOpen,
        GettingStartedActivitySkip,
        GettingStartedActivityDone,
        GettingStartedActivityAddVehicle,
        TutorialActivityOpen,
        TutorialActivitySkip,
        TutorialActivityDone,
        PromoCodeActivate,
        PromoCodeActivateSuccess,
        PromoCodeActivateFailure,
        RateAppNever,
        RateAppLater,
        RateAppNow,
        SendFeedback,
        OpenAdvancedReporting,
        SetReminder,
        ImportSuccess,
        ImportFail,
        ExportSuccess,
        ExportFail,
        DeviceMgr,
        OpenSystemSettings,
        DeviceConnected,
        DeviceDisconnect,
        BluetoothUnavailable,
        Open,
        OpenNewUser,
        OpenMenu,
        OpenUpgradeUser,
        Missing,
        UpdateAttempt,
        BluetoothManager,
        AdvancedReporting,
        ReportingReminder,
        FuelEntry,
        MaintenanceEntry,
        PremiumDialog,
        ReportDropbox,
        ReportDrive,
        ReportOneDrive,
        ReportBox,
        Add,
        Delete,
        ActionApp,
        ActionConfig,
        ActionStart,
        ActionStop,
        ActionPause,
        ActionFuel,
        ActionDay,
        OpenFAQ
    }
}
