/*
 * Robolectric tests that launch LoggerActivity through the shared support class and drive it as a
 * user would. One test relaunches the app, fills the trip wizard and starts a trip from the
 * options menu, then checks that the wizard panel and the menu title both change. Another checks
 * the launching thread's priority after startup. The last clicks each menu entry in turn and
 * checks which screen starts or which dialog fragment is added.
 */
package au.com.belroza.vehiclelogger;

import android.content.Intent;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.ManageTagsActivity;
import au.com.belroza.vehiclelogger.activities.ManageVehiclesActivity;
import au.com.belroza.vehiclelogger.activities.SettingsActivity;
import au.com.belroza.vehiclelogger.activities.TutorialActivity;
import au.com.belroza.vehiclelogger.fragments.EntryFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void launcherShowsEntryPageAndTripItemStartsTrip() {
        // The vehicle is stored before either launch, so it is already in the database when the
        // wizard's vehicle list is refreshed below.
        final Vehicle vehicle = addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));

        // Backed out of once: the relaunched activity's menu is the one that follows the trip
        startApp();
        // The form is reset on the first activity's wizard before that activity is torn down.
        TripWizardFragment.instance.resetForm();
        // Destroys the first activity through the shared controller, so the next startApp builds a
        // new one and the static instance fields point at its fragments.
        controller.pause().stop().destroy();
        LoggerActivity activity = startApp();
        assertNotNull(EntryFragment.instance);
        TripWizardFragment wizard = TripWizardFragment.instance;
        View view = wizard.getView();
        // A relaunched wizard must open in its create panel, not its in-progress one.
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_create).getVisibility());

        wizard.refreshVehicles();
        ((EditText) view.findViewById(R.id.createOdomStart)).setText("1000");
        ((EditText) view.findViewById(R.id.createDesc)).setText("Client visit");
        ((CheckBox) view.findViewById(R.id.createGPS)).setChecked(false);
        ShadowActivity shadow = shadowOf(activity);
        // The assert also needs clickMenuItem to report that the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.action_trip));
        // Gives posted work up to 500 ms to run before the panels and menu are checked.
        idle(500);

        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_inprogress).getVisibility());
        // The same menu item's title must change to the stop label, so the menu tracks the trip
        // that was started.
        assertEquals(activity.getString(R.string.action_trip_stop), activity.getTripMenuItem().getTitle().toString());
    }

    @Test
    public void delayedDataLoadLeavesTheMainThreadsPriority() {
        startApp();
        // After launch and any deferred loading, the test thread must still report the default
        // priority.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
    }

    @Test
    public void menuOpensEachScreen() {
        LoggerActivity activity = startApp();
        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity(); // the first run's getting started screen

        // The items and screens arrays are parallel: the click on items[i] must start screens[i].
        int[] items = { R.id.action_manage_vehicles, R.id.action_manage_tags, R.id.action_settings,
                R.id.action_features, R.id.action_tutorial };
        Class<?>[] screens = { ManageVehiclesActivity.class, ManageTagsActivity.class, SettingsActivity.class,
                FeatureManagerActivity.class, TutorialActivity.class };
        for (int i = 0; i < items.length; i++) {
            shadow.clickMenuItem(items[i]);
            // Each getNextStartedActivity call takes one intent off the queue, so each click has
            // to start exactly one screen. If a click starts none, started is null and the next
            // line fails.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        int[] dialogs = { R.id.action_backup, R.id.action_bluetooth, R.id.action_promo_code };
        String[] tags = { "backup", "bluetooth", "promo_code" };
        // The dialogs and tags arrays are parallel. Each dialog is looked up by the fragment tag
        // it is shown under.
        for (int i = 0; i < dialogs.length; i++) {
            shadow.clickMenuItem(dialogs[i]);
            // Lets the fragment transaction commit before the tag lookup.
            idle(100);
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tags[i]);
            // The tag is passed as the assertion message, so a failure names the dialog that is
            // missing.
            assertNotNull(tags[i], dialog);
            assertTrue(tags[i], dialog.isAdded());
        }
    }
}
