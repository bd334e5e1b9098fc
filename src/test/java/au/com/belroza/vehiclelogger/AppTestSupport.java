package au.com.belroza.vehiclelogger;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.fragments.ExpenseListHolder;
import au.com.belroza.vehiclelogger.fragments.HistoryFragment;
import au.com.belroza.vehiclelogger.fragments.VehicleAdapters;
import au.com.belroza.vehiclelogger.model.LogEntries;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;

import com.android.vending.billing.BillingHelper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the app from its launcher activity, waits for the app's worker
 * threads, and sets billing to paid for a feature (test code alone may do that).
 */
public abstract class AppTestSupport {

    protected ActivityController<LoggerActivity> controller;
    protected GpsService gpsService;

    protected Globals globals() {
        return (Globals) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts LoggerActivity as the launcher does and lets the delayed data load run. Robolectric
     * binds no real service, so the host's part is played here: GpsService is created and its
     * binder handed to whoever binds it.
     */
    protected LoggerActivity startApp() {
        Intent gps = new Intent(RuntimeEnvironment.getApplication(), GpsService.class);
        gpsService = Robolectric.buildService(GpsService.class, gps).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GpsService.class), gpsService.onBind(gps));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoggerActivity.class.getName());
        controller = Robolectric.buildActivity(LoggerActivity.class, launch).setup();
        idle(2000);
        return controller.get();
    }

    /** Runs the main looper for the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper and waits for the app's worker threads until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("condition not met in time");
                SystemClock.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for trip and expense loads still running (at start, after a save), and for the start's
     * delayed data load that starts some: such a load tells no list, so landing after a page's own
     * it would leave the page showing rows no longer held. An app thread with no frames yet has
     * just been started and is waited for until it shows what it runs.
     */
    protected static void waitForLoads() {
        final ThreadGroup app = Thread.currentThread().getThreadGroup();
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                (thread.getValue().length == 0 && thread.getKey().getThreadGroup() == app)
                || Arrays.stream(thread.getValue()).anyMatch(frame ->
                        frame.getClassName().startsWith(LogEntries.class.getName()) || inStartLoad(frame))));
    }

    private static boolean inStartLoad(StackTraceElement frame) {
        if (!frame.getClassName().startsWith(Globals.class.getName() + "$"))
            return false;
        try {
            Method enclosing = Class.forName(frame.getClassName(), false, Globals.class.getClassLoader()).getEnclosingMethod();
            return enclosing != null && enclosing.getName().equals("scheduleDataLoad");
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Stores a vehicle as the add-vehicle form does and waits for its id. */
    protected Vehicle addVehicle(final Vehicle vehicle) {
        globals().getVehicles();
        globals().addVehicle(vehicle);
        waitFor(() -> vehicle.getVehicleId() > 0);
        return vehicle;
    }

    /** A one-hour business trip stored as the app stores a finished one. */
    protected Trip storeTrip(Vehicle vehicle, String description, long start, float odoStart, float odoEnd) {
        final Trip trip = new Trip();
        trip.populate(new Date(start), new Date(start + 3600000), description, vehicle, odoStart, odoEnd, 0, true, false, false);
        trip.save(globals(), 1);
        waitFor(() -> trip.getTripId() > 0);
        return trip;
    }

    /** Billing owns the feature; the app's own licence check then unlocks it. */
    protected void own(FeatureController.FeatureList feature) {
        BillingHelper.ownedSkus.add(feature.name());
        globals().initFeatureController();
        FeatureController controller = globals().getFeatureController();
        controller.setupBilling(globals());
        idle(100);
        controller.checkPurchasedFeatures(globals().getPrefs(), globals());
    }

    /** The app's static state outlives its Application in one test JVM: it is cleared here. */
    @After
    public void clearStatics() {
        BillingHelper.ownedSkus.clear();
        FeatureController.billingHelper = null;
        VehicleAdapters.instance = null;
        HistoryFragment.instance = null; // a list of the test before would be told of this one's loads
        ExpenseListHolder.instance = null;
    }
}
