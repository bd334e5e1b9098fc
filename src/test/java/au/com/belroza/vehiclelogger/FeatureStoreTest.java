/*
 * Robolectric tests drive the feature store, the licence check, the promo-code dialog, the rate
 * prompt and the ad banner through the app's own screens, then check what they leave in
 * FeatureController's statics and in shared preferences. Each test starts LoggerActivity through
 * startMain and reaches a screen by clicking menu items or dialog buttons, idling the scheduler so
 * that posted work runs. Purchases go through answerPurchase, which builds the PurchaseActivity
 * the store asked for and feeds its result back while the store is paused. FeatureController,
 * ReportProvider and TripWizardFragment keep static state across tests, so freshProcess clears it
 * before each test and stopServer removes any promo server and restores the URL afterwards.
 */
package au.com.belroza.vehiclelogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.controllers.FeatureController.FeatureList;
import au.com.belroza.vehiclelogger.fragments.AboutFragment;
import au.com.belroza.vehiclelogger.fragments.FuelEntryFragment;
import au.com.belroza.vehiclelogger.fragments.PromoCodeFragment;
import au.com.belroza.vehiclelogger.fragments.RateAppFragment;
import au.com.belroza.vehiclelogger.fragments.ReportCompleteFragment;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.providers.ReportProvider;

import com.android.vending.billing.BillingHelper;
import com.android.vending.billing.PurchaseActivity;

import example.vehicleapp.service.PromoCodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeatureStoreTest extends AppTestSupport {

    /**
     * Read when the test instance is built, before any test body replaces Globals.promoCodeUrl, so
     * stopServer can put the original value back.
     */
    private final String defaultPromoUrl = Globals.promoCodeUrl;

    /** A new process starts with the store's static state cleared. */
    @Before
    public void freshProcess() {
        // These statics outlive a single test in the same JVM; a selectedFeature left behind would
        // be read by the next store opened, since featureSelectedByFuelFormIsBoughtOnOpening shows
        // the store reads and clears it on opening.
        FeatureController.billingHelper = null;
        FeatureController.selectedFeature = null;
        FeatureController.featureFlagActive = false;
        FeatureController.pendingSku = null;
        ReportProvider.reportReady = false;
        TripWizardFragment.tripStep = 0;
    }

    /** Leaves no server or URL behind for later tests. */
    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so a server or URL set by one promo test
        // can't answer the next.
        PromoCodeServer.stop();
        Globals.promoCodeUrl = defaultPromoUrl;
    }

    private LoggerActivity startMain() {
        LoggerActivity activity = startApp();
        // Removing this start from the queue lets each later getNextStartedActivity return the
        // activity the test itself triggered.
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen
        return activity;
    }

    /**
     * Builds FeatureManagerActivity from the intent LoggerActivity started for the features menu
     * item and takes it through setup; the controller is returned so answerPurchase can pause and
     * resume it later.
     */
    private ActivityController<FeatureManagerActivity> openStore(LoggerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_features);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<FeatureManagerActivity> store = Robolectric.buildActivity(FeatureManagerActivity.class, intent).setup();
        idle(100);
        return store;
    }

    /**
     * Only children that hold a featurePurchase view are kept, so list headers are skipped; only
     * views currently laid out as children are seen, not every adapter item.
     */
    private static List<View> rows(FeatureManagerActivity store) {
        ListView list = (ListView) store.findViewById(R.id.featureList);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.featurePurchase) != null)
                rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Each buy button is tagged with its FeatureList constant and matched by identity; null means
     * no shown row offers that feature, which the first test relies on for premium_sale and
     * cloudbackup.
     */
    private static Button buyButton(FeatureManagerActivity store, FeatureList feature) {
        for (View row : rows(store)) {
            Button button = (Button) row.findViewById(R.id.featurePurchase);
            if (button.getTag() == feature)
                return button;
        }
        return null;
    }

    /** Plays the billing stand-in's purchase screen that the store started, and hands its answer back. */
    private static void answerPurchase(ActivityController<FeatureManagerActivity> store) {
        // The store must have asked for PurchaseActivity with a result; the plain start queue is
        // drained next so later checks, such as the relaunch and no-start assertions, are not
        // answered by this purchase.
        ShadowActivity.IntentForResult request = shadowOf(store.get()).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(store.get()).getNextStartedActivity();
        // The order mirrors a real screen switch: pause the store, let PurchaseActivity set its
        // result during setup, deliver that result, then resume and idle so the store's UI updates
        // run before the test asserts.
        store.pause();
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, request.intent).setup().get();
        shadowOf(store.get()).receiveResult(request.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        store.resume();
        idle(100);
    }

    /**
     * Errors appear as a fragment tagged show_error whose arguments carry the message text; null
     * means no error was shown.
     */
    private static String shownError(FeatureManagerActivity store) {
        Fragment error = store.getSupportFragmentManager().findFragmentByTag("show_error");
        return error == null ? null : error.getArguments().getString("message");
    }

    /** Starts a manual trip through the trip wizard, as MainScreenTest does. */
    private void startManualTrip(LoggerActivity activity) {
        // refreshVehicles lets a vehicle added before start appear in the wizard; GPS is turned
        // off so the trip runs on the odometer alone, and the visibility check stops the test
        // early if the trip did not begin.
        View view = TripWizardFragment.instance.getView();
        TripWizardFragment.instance.refreshVehicles();
        ((EditText) view.findViewById(R.id.createOdomStart)).setText("1000");
        ((EditText) view.findViewById(R.id.createDesc)).setText("Client visit");
        ((CheckBox) view.findViewById(R.id.createGPS)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_trip);
        idle(500);
        assertEquals(View.VISIBLE, view.findViewById(R.id.trip_inprogress).getVisibility());
    }

    private Vehicle addVehicle() {
        return addVehicle(new Vehicle("Ford", "Falcon", "4.0", "ABC123", false));
    }

    @Test
    public void storeListsFeaturesAndUnpaidBuyStaysLocked() {
        ActivityController<FeatureManagerActivity> controller = openStore(startMain());
        FeatureManagerActivity store = controller.get();

        ListView list = (ListView) store.findViewById(R.id.featureList);
        // The adapter count includes list headers, so they are subtracted to leave the 8 feature
        // items.
        assertEquals(8, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // The first row with a buy button holds the ads feature.
        View row = rows(store).get(0);
        assertEquals(store.getString(R.string.feature_item_ads_name), ((TextView) row.findViewById(R.id.featureTitle)).getText().toString());
        assertEquals(store.getString(R.string.feature_item_ads_desc), ((TextView) row.findViewById(R.id.featureDescription)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.featureImage)).getDrawable());
        assertNull(buyButton(store, FeatureList.premium_sale));
        assertNull(buyButton(store, FeatureList.cloudbackup));

        Button buy = buyButton(store, FeatureList.expenses);
        assertEquals(store.getString(R.string.feature_item_buy), buy.getText().toString());
        // No SKU is in BillingHelper.ownedSkus here, so the purchase fails: the feature stays
        // locked, no feature_expenses preference is written, the play-response error shows and the
        // button stays enabled for another try.
        buy.performClick();
        answerPurchase(controller);

        assertFalse(FeatureController.isFeatureUnlocked(FeatureList.expenses));
        assertFalse(globals().getPrefs().getBoolean("feature_expenses", false));
        assertEquals(store.getString(R.string.feature_purchase_error_play_response), shownError(store));
        assertTrue(buyButton(store, FeatureList.expenses).isEnabled());
    }

    @Test
    public void featureSelectedByFuelFormIsBoughtOnOpening() {
        LoggerActivity activity = startMain();
        // Logging fuel while expenses is locked raises a dialog whose positive button records
        // expenses as selectedFeature and starts the store.
        FuelEntryFragment.instance.getView().findViewById(R.id.logFuelEntry).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(FeatureList.expenses, FeatureController.selectedFeature);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<FeatureManagerActivity> controller = Robolectric.buildActivity(FeatureManagerActivity.class, intent).setup();
        idle(100);
        // The store clears selectedFeature as it opens and starts the purchase itself, so
        // answerPurchase finds a pending request without any click.
        assertNull(FeatureController.selectedFeature);
        answerPurchase(controller);

        assertFalse(FeatureController.isFeatureUnlocked(FeatureList.expenses));
        assertEquals(controller.get().getString(R.string.feature_purchase_error_play_response), shownError(controller.get()));
    }

    @Test
    public void paidBuyUnlocksAndLeavingRelaunchesApp() {
        // Listing the SKU name as owned before the click makes the purchase succeed.
        BillingHelper.ownedSkus.add(FeatureList.expenses.name());
        ActivityController<FeatureManagerActivity> controller = openStore(startMain());
        FeatureManagerActivity store = controller.get();

        buyButton(store, FeatureList.expenses).performClick();
        answerPurchase(controller);
        assertTrue(FeatureController.isFeatureUnlocked(FeatureList.expenses));
        assertTrue(globals().getPrefs().getBoolean("feature_expenses", false));
        assertFalse(buyButton(store, FeatureList.expenses).isEnabled());
        assertNull(shownError(store));

        // After a successful purchase, Back relaunches LoggerActivity with FLAG_ACTIVITY_CLEAR_TOP
        // rather than only finishing, and featureFlagActive ends up false.
        store.onBackPressed();
        Intent relaunch = shadowOf(store).getNextStartedActivity();
        assertEquals(LoggerActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(FeatureController.featureFlagActive);
    }

    @Test
    public void leavingAfterPurchaseAsksFirstWhileTripRuns() {
        // A vehicle must exist before start so the wizard can begin a trip.
        addVehicle();
        BillingHelper.ownedSkus.add(FeatureList.ads.name());
        LoggerActivity activity = startMain();
        startManualTrip(activity);
        ActivityController<FeatureManagerActivity> controller = openStore(activity);
        FeatureManagerActivity store = controller.get();
        buyButton(store, FeatureList.ads).performClick();
        answerPurchase(controller);

        // With a trip running, Back after a purchase first shows a dialog; the store keeps running
        // and starts nothing until the positive button is pressed, which finishes it.
        store.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(store.isFinishing());
        assertNull(shadowOf(store).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(store.isFinishing());
    }

    @Test
    public void dailyLicenceCheckLocksWhatBillingDoesNotOwn() {
        // Preferences claim expenses is unlocked while billing owns only ads, so the two sources
        // disagree.
        globals().getPrefs().edit().putBoolean("feature_expenses", true).commit();
        BillingHelper.ownedSkus.add(FeatureList.ads.name());
        startMain();
        // Right after start, unlocked state follows preferences, not billing.
        assertTrue(FeatureController.isFeatureUnlocked(FeatureList.expenses));
        assertFalse(FeatureController.isFeatureUnlocked(FeatureList.ads));

        // Idling 30 seconds lets the delayed licence check run; it rewrites each feature from
        // billing ownership, clearing feature_expenses, unlocking ads and saving the check time.
        idle(30000);
        assertFalse(FeatureController.isFeatureUnlocked(FeatureList.expenses));
        assertFalse(globals().getPrefs().getBoolean("feature_expenses", true));
        assertTrue(FeatureController.isFeatureUnlocked(FeatureList.ads));
        assertTrue(globals().getPrefs().getLong("dateLastLicenseeCheck", 0) > 0);
    }

    @Test
    public void licenceCheckWaitsADayAfterTheLast() {
        // A check stored an hour ago is well within a day, so after the same idle the check has
        // not run: expenses stays unlocked and the stored time is unchanged.
        long hourAgo = System.currentTimeMillis() - 3600000L;
        globals().getPrefs().edit().putBoolean("feature_expenses", true).putLong("dateLastLicenseeCheck", hourAgo).commit();
        startMain();
        idle(30000);
        assertTrue(FeatureController.isFeatureUnlocked(FeatureList.expenses));
        assertEquals(hourAgo, globals().getPrefs().getLong("dateLastLicenseeCheck", 0));
    }

    /**
     * Opens the promo dialog from the menu, finds its fragment by the promo_code tag, fills both
     * fields and presses the positive button; the dialog stays open so the caller can read errors
     * and sections.
     */
    private PromoCodeFragment openPromo(LoggerActivity activity, String email, String code) {
        shadowOf(activity).clickMenuItem(R.id.action_promo_code);
        idle(100);
        PromoCodeFragment promo = (PromoCodeFragment) activity.getSupportFragmentManager().findFragmentByTag("promo_code");
        AlertDialog dialog = (AlertDialog) promo.getDialog();
        ((EditText) dialog.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.txtPromoCode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return promo;
    }

    /**
     * Returns null until the result section is visible, which makes it usable as a wait condition.
     */
    private static String promoResult(PromoCodeFragment promo) {
        View result = promo.getDialog().findViewById(R.id.promo_code_result);
        if (result.getVisibility() != View.VISIBLE)
            return null;
        return ((TextView) promo.getDialog().findViewById(R.id.txtPromoResult)).getText().toString();
    }

    @Test
    public void promoCodeIsRefusedByServer() throws Exception {
        // The started server's URL replaces Globals.promoCodeUrl, so the dialog's request goes to
        // it and this code is refused.
        Globals.promoCodeUrl = PromoCodeServer.start(0);
        final PromoCodeFragment promo = openPromo(startMain(), "driver@example.com", "FREE2024");
        // While the request is pending, the validate section is visible.
        assertEquals(View.VISIBLE, promo.getDialog().findViewById(R.id.promo_code_validate).getVisibility());

        // The answer arrives from a network request rather than the main looper, so waitFor polls
        // instead of a fixed idle.
        waitFor(() -> promoResult(promo) != null);
        assertEquals(promo.getString(R.string.promo_code_failure_code), promoResult(promo));
        assertFalse(FeatureController.isFeatureUnlocked(FeatureList.premium));
    }

    @Test
    public void promoCodeInputIsCheckedAndUnreachableServerFails() throws Exception {
        LoggerActivity activity = startMain();
        // A malformed email sets an error on the field and keeps the enter section visible, so no
        // request is made.
        PromoCodeFragment promo = openPromo(activity, "not-an-email", "FREE2024");
        EditText email = (EditText) promo.getDialog().findViewById(R.id.txtEmail);
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(View.VISIBLE, promo.getDialog().findViewById(R.id.promo_code_enter).getVisibility());

        email.setText("driver@example.com");
        EditText code = (EditText) promo.getDialog().findViewById(R.id.txtPromoCode);
        // An empty code with a valid email gets the required-field error instead.
        code.setText("");
        ((AlertDialog) promo.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_field_required), code.getError().toString());
        assertEquals(View.VISIBLE, promo.getDialog().findViewById(R.id.promo_code_enter).getVisibility());

        // Starting and then stopping the server yields a URL that nothing answers, so the request
        // fails and the unknown-failure text is shown.
        String url = PromoCodeServer.start(0);
        PromoCodeServer.stop();
        Globals.promoCodeUrl = url;
        code.setText("FREE2024");
        ((AlertDialog) promo.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final PromoCodeFragment shown = promo;
        waitFor(() -> promoResult(shown) != null);
        assertEquals(activity.getString(R.string.promo_code_failure_unknown), promoResult(promo));
    }

    @Test
    public void premiumPromptOpensFeatureStore() {
        LoggerActivity activity = startMain();
        // Pressing shareDropbox in the report-complete dialog raises a dialog tagged
        // premium_prompt.
        ReportCompleteFragment.newInstance().show(activity.getSupportFragmentManager(), "report_complete");
        idle(100);
        ReportCompleteFragment.instance.getDialog().findViewById(R.id.shareDropbox).performClick();
        idle(100);
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("premium_prompt");
        prompt.getDialog().findViewById(R.id.btnFeatureMgr).performClick();
        idle(100);

        // Its feature manager button starts the store and dismisses the prompt.
        assertEquals(FeatureManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("premium_prompt"));
    }

    /** Logs a 150 km manual trip through the wizard: start, Stop, end odometer, End. */
    private void logTrip(LoggerActivity activity) {
        // Start odometer 1000 and end 1150 make the trip 150 km.
        startManualTrip(activity);
        View view = TripWizardFragment.instance.getView();
        view.findViewById(R.id.progressStop).performClick();
        idle(100);
        ((EditText) view.findViewById(R.id.endOdomEnd)).setText("1150");
        view.findViewById(R.id.endButton).performClick();
        idle(500);
    }

    @Test
    public void ratePromptAfterTripMovesThresholdOnLater() {
        // The earlier trip runs from 850 to 1000, another 150 km, so at least 150 km is counted
        // either way.
        Vehicle vehicle = addVehicle();
        // an earlier 150 km business trip: the trip just ended is saved on a worker thread and
        // may not be counted yet when the prompt is checked
        storeTrip(vehicle, "Earlier trip", System.currentTimeMillis() - 86400000L, 850f, 1000f);
        // The last rating date is set 8 days back, 8 × 86400000 ms, so elapsed time does not hold
        // the prompt back.
        globals().getPrefs().edit().putLong("rateAppLastDate", System.currentTimeMillis() - 8 * 86400000L).commit();
        LoggerActivity activity = startMain();
        logTrip(activity);

        RateAppFragment rate = (RateAppFragment) TripWizardFragment.instance.getFragmentManager().findFragmentByTag("rate_app");
        assertNotNull(rate);
        // Later sets rateAppLastKm to the counted total plus 100, cast to long: 300 km counted
        // gives 400, or 250 if only the earlier trip is counted yet.
        rate.getDialog().findViewById(R.id.rateLater).performClick();
        float[] counted = globals().getDistanceTotals(false);
        assertTrue(counted[0] + counted[1] >= 150);
        assertEquals((long) (counted[0] + counted[1]) + 100, globals().getPrefs().getLong("rateAppLastKm", 0));
    }

    @Test
    public void rateNeverAndRateNowStopThePrompt() {
        LoggerActivity activity = startMain();
        new RateAppFragment().show(activity.getSupportFragmentManager(), "rate_app");
        idle(100);
        ((RateAppFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_app")).getDialog().findViewById(R.id.rateNever).performClick();
        // Never stores -1 as the km threshold and records when it was chosen.
        assertEquals(-1L, globals().getPrefs().getLong("rateAppLastKm", 0));
        assertTrue(globals().getPrefs().getLong("rateAppLastDate", 0) > 0);

        // The threshold is reset to 100 first, so the -1 below can only come from the rateNow
        // click.
        globals().getPrefs().edit().putLong("rateAppLastKm", 100).commit();
        new RateAppFragment().show(activity.getSupportFragmentManager(), "rate_app2");
        idle(100);
        ((RateAppFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_app2")).getDialog().findViewById(R.id.rateNow).performClick();
        assertEquals(-1L, globals().getPrefs().getLong("rateAppLastKm", 0));
        // Rate now also opens the market details URI for the app's package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + Globals.appPackage, store.getDataString());
    }

    @Test
    public void ownedAdsAreHiddenWithMarginsCleared() {
        // With ads owned before start, the About screen hides the ad view and clears aboutHolder's
        // bottom margin to 0.
        own(FeatureList.ads);
        startMain();
        View about = AboutFragment.instance.getView();
        assertEquals(View.GONE, about.findViewById(R.id.ad).getVisibility());
        assertEquals(0, ((RelativeLayout.LayoutParams) about.findViewById(R.id.aboutHolder).getLayoutParams()).bottomMargin);
    }
}
