/*
 * Robolectric tests of what the app shows on launch and from its help points: the getting-started
 * slides on a first run, including adding a vehicle, the what's-new screen and dialog after a
 * version change, the tutorial from the menu, the welcome and what's-new dialogs, and the help
 * buttons. Most tests start the app through the superclass, take the intent the main activity
 * started, check its target class and build that activity themselves with open. Static helpers
 * find views by searching a window's whole view tree. countVehicles reads the vehicles table
 * directly, so a stored vehicle can be checked apart from what the screens show.
 */
package au.com.belroza.vehiclelogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.GettingStartedActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.activities.ManageVehiclesActivity;
import au.com.belroza.vehiclelogger.activities.TutorialActivity;
import au.com.belroza.vehiclelogger.activities.WhatsNewActivity;
import au.com.belroza.vehiclelogger.fragments.CustomIntroFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.fragments.TutorialFragment;
import au.com.belroza.vehiclelogger.fragments.WelcomeFragment;
import au.com.belroza.vehiclelogger.fragments.WhatsNewDialog;

import com.zendesk.sdk.support.HelpCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestSupport {

    /**
     * A depth-first, pre-order search that includes root itself, so a matching parent comes before
     * its matching children, and children follow in child-index order. It returns an empty list,
     * never null, when nothing matches.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * This takes the first ViewPager in pre-order. An activity without one makes get(0) throw
     * IndexOutOfBoundsException, which fails the test.
     */
    private static ViewPager pager(Activity intro) {
        return find(intro.getWindow().getDecorView(), ViewPager.class).get(0);
    }

    /** The intro screen's Skip or Done button with this text. */
    private static Button introButton(Activity intro, String text) {
        // The whole displayed text must match exactly, so callers pass it as shown, such as "DONE"
        // or "SKIP". A null result makes the caller's performClick throw, which fails the test.
        for (Button button : find(intro.getWindow().getDecorView(), Button.class)) {
            if (text.equals(button.getText().toString()))
                return button;
        }
        return null;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        // The test fails early if the started intent targets another class, rather than building
        // the wrong activity from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through its create, start, resume and visible steps before
        // idle(100) runs, so the views are in place when the test reads them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Reads on its own connection, since the app closes its shared one after each write. */
    private int countVehicles(String registration) {
        // The database is opened read-only from the same file path and is closed together with the
        // cursor in the finally block, so each call leaves no connection open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(globals().getDatabasePath("vehicleLoggerDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The registration is bound as a query argument. COUNT(*) always yields exactly one row,
        // so moveToFirst needs no check, and a missing vehicle gives 0.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM vehicles WHERE registration = ?", new String[] { registration });
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
            db.close();
        }
    }

    @Test
    public void firstRunShowsGettingStartedAndAddsVehicle() {
        // On a first run, the main activity is expected to start the getting-started screen with
        // five slides, of which slide 1 is the add-vehicle form.
        LoggerActivity activity = startApp();
        GettingStartedActivity intro = open(shadowOf(activity).getNextStartedActivity(), GettingStartedActivity.class);
        ViewPager pager = pager(intro);
        assertEquals(5, pager.getAdapter().getCount());

        pager.setCurrentItem(1);
        idle(100);
        View slide = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof CustomIntroFragment);
        ((EditText) slide.findViewById(R.id.addRegistration)).setText("XYZ789");
        ((EditText) slide.findViewById(R.id.addOdometerReading)).setText("12345");
        Button add = (Button) slide.findViewById(R.id.addVehicle);
        // The row is stored after the click returns, so the test polls the table for it. The
        // odometer reading goes to a preference keyed by the registration, here
        // lastOdometerValueXYZ789 = 12345.
        add.performClick();
        waitFor(() -> countVehicles("XYZ789") == 1);
        assertEquals(12345f, globals().getPrefs().getFloat("lastOdometerValueXYZ789", 0), 0.01f);
        // After a successful add, the button reads Done and is disabled. The trip wizard's vehicle
        // spinner on the main screen already selects the new vehicle, and no description error is
        // left behind.
        assertEquals(intro.getString(R.string.done), add.getText().toString());
        assertFalse(add.isEnabled());
        Spinner vehicles = (Spinner) TripWizardFragment.instance.getView().findViewById(R.id.createVehicle);
        assertTrue(String.valueOf(vehicles.getSelectedItem()).startsWith("XYZ789"));
        assertNull(((EditText) TripWizardFragment.instance.getView().findViewById(R.id.createDesc)).getError());

        // Slide 4 is the last of the five, and its Done button closes the intro.
        pager.setCurrentItem(4);
        idle(100);
        introButton(intro, "DONE").performClick();
        assertTrue(intro.isFinishing());

        // A second launch that starts no activity shows that the getting-started screen is offered
        // only once.
        LoggerActivity again = startApp();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void addVehicleSlideRefusesBadInput() {
        LoggerActivity activity = startApp();
        GettingStartedActivity intro = open(shadowOf(activity).getNextStartedActivity(), GettingStartedActivity.class);
        ViewPager pager = pager(intro);
        pager.setCurrentItem(1);
        idle(100);
        View slide = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        EditText registration = (EditText) slide.findViewById(R.id.addRegistration);
        EditText odometer = (EditText) slide.findViewById(R.id.addOdometerReading);
        Button add = (Button) slide.findViewById(R.id.addVehicle);

        // With an empty form, the registration is flagged as required. Once a registration is
        // given, the non-numeric odometer value 12x is flagged as an invalid number.
        add.performClick();
        assertEquals(intro.getString(R.string.error_field_required), registration.getError().toString());
        registration.setText("XYZ789");
        odometer.setText("12x");
        add.performClick();
        assertEquals(intro.getString(R.string.error_field_invalid_float), odometer.getError().toString());
        // The button stays enabled after a refusal, and after idle(500) no row has been stored.
        assertTrue(add.isEnabled());
        idle(500);
        assertEquals(0, countVehicles("XYZ789"));
    }

    @Test
    public void newVersionShowsWhatsNew() {
        // With firstTime false and only the older v0.9 key set, the launch is expected to open the
        // what's-new screen for the current version.
        globals().getPrefs().edit().putBoolean("firstTime", false).putBoolean("v0.9", true).commit();
        LoggerActivity activity = startApp();
        WhatsNewActivity whatsNew = open(shadowOf(activity).getNextStartedActivity(), WhatsNewActivity.class);
        String version = "v1.0"; // the manifest's versionName
        assertEquals(String.format(whatsNew.getString(R.string.whats_new_title), version), whatsNew.getTitle().toString());
        assertEquals(3, pager(whatsNew).getAdapter().getCount());
        // Opening the screen stores true under the current version's key.
        assertTrue(globals().getPrefs().getBoolean(version, false));

        introButton(whatsNew, "SKIP").performClick();
        assertTrue(whatsNew.isFinishing());
    }

    @Test
    public void tutorialFromMenuShowsFiveSlides() {
        LoggerActivity activity = startApp();
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen
        // The menu's tutorial item starts the tutorial activity, which is expected to set
        // tutorialShown as soon as it opens.
        shadowOf(activity).clickMenuItem(R.id.action_tutorial);
        TutorialActivity tutorial = open(shadowOf(activity).getNextStartedActivity(), TutorialActivity.class);
        ViewPager pager = pager(tutorial);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(globals().getPrefs().getBoolean("tutorialShown", false));

        pager.setCurrentItem(4);
        idle(100);
        // Done on the last slide shows the tutorial_close toast and finishes the activity.
        introButton(tutorial, "DONE").performClick();
        assertEquals(tutorial.getString(R.string.tutorial_close), ShadowToast.getTextOfLatestToast());
        assertTrue(tutorial.isFinishing());
    }

    /**
     * The tap is simulated as a down and an up event 50 ms apart at (10, 10). The caller checks
     * the page change through the tutorial's title.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle(1000);
        view.computeScroll(); // the frames that end the page animation
        view.computeScroll();
    }

    @Test
    public void whatsNewDialogOffersTutorialThatPagesOnTap() {
        LoggerActivity activity = startApp();
        // The dialog is shown directly, not through the launch flow, under the tag the test then
        // looks it up by.
        WhatsNewDialog.newInstance(globals()).show(activity.getSupportFragmentManager(), "whatsnew_fragment");
        idle(100);
        DialogFragment whatsNew = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("whatsnew_fragment");
        TextView title = (TextView) whatsNew.getDialog().findViewById(R.id.whatsnewTitle);
        assertEquals(String.format(activity.getString(R.string.whats_new_title), "v1.0"), title.getText().toString());

        ((AlertDialog) whatsNew.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        // The negative button on the what's-new dialog leads to a further alert, and that alert's
        // positive button opens the tutorial dialog tagged "tutorial".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        TutorialFragment tutorial = (TutorialFragment) activity.getSupportFragmentManager().findFragmentByTag("tutorial");
        assertNotNull(tutorial);
        TextView tutorialTitle = (TextView) tutorial.getDialog().findViewById(R.id.title);
        // The title reads as page n of 5 through the tutorial_title format and starts at 1. Each
        // tap moves one page, so after four taps it reads 5 of 5.
        assertEquals(String.format(activity.getString(R.string.tutorial_title), 1, 5), tutorialTitle.getText().toString());
        for (int page = 2; page <= 5; page++) {
            tap(TutorialFragment.pager);
            assertEquals(String.format(activity.getString(R.string.tutorial_title), page, 5), tutorialTitle.getText().toString());
        }
        // A tap on the last page closes the tutorial with the tutorial_close toast. The dialog
        // counts as closed whether it is gone or only hidden.
        tap(TutorialFragment.pager);
        assertEquals(activity.getString(R.string.tutorial_close), ShadowToast.getTextOfLatestToast());
        assertFalse(tutorial.getDialog() != null && tutorial.getDialog().isShowing());
        assertTrue(globals().getPrefs().getBoolean("tutorialShown", false));
    }

    @Test
    public void welcomeDialogOpensFeaturesAndTutorial() {
        LoggerActivity activity = startApp();
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen
        // A welcomeFeatures click starts the feature manager, and a welcomeComplete click opens
        // the tutorial dialog in the same activity.
        WelcomeFragment.newInstance().show(activity.getSupportFragmentManager(), "welcome_fragment");
        idle(100);
        DialogFragment welcome = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("welcome_fragment");
        welcome.getDialog().findViewById(R.id.welcomeFeatures).performClick();
        assertEquals(FeatureManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        welcome.getDialog().findViewById(R.id.welcomeComplete).performClick();
        idle(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tutorial"));
    }

    /**
     * This consumes the next started intent, so each call must follow exactly one help action. The
     * section comes from the help centre's section extra.
     */
    private static String helpSection(Activity from) {
        Intent help = shadowOf(from).getNextStartedActivity();
        assertEquals(HelpCenterActivity.class.getName(), help.getComponent().getClassName());
        return help.getStringExtra(HelpCenterActivity.EXTRA_SECTION);
    }

    @Test
    public void helpButtonsOpenHelpCentreSections() {
        LoggerActivity activity = startApp();
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen

        // The trip wizard's help button opens the General section. The manage-vehicles screen,
        // built from the intent its menu item started, opens the Vehicles section.
        TripWizardFragment.instance.getView().findViewById(R.id.btnHelp).performClick();
        assertEquals("General", helpSection(activity));

        shadowOf(activity).clickMenuItem(R.id.action_manage_vehicles);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ManageVehiclesActivity.class, intent).setup().get();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.action_show_help);
        assertEquals("Vehicles", helpSection(screen));
    }
}
