/*
 * Lists the features the user can buy and runs purchases through FeatureController's static
 * billing helper. onCreate makes sure a controller exists, binds billing when no helper is
 * present, adds an error header if the last feature update failed, and fills the list. A purchase
 * button calls onPurchaseItem, which blocks SkyDrive and Box on API levels that are too low and
 * otherwise starts the purchase. The result returns in onActivityResult, which either refreshes
 * the list and disables the pressed button, or sets a static flag so that onResumeFragments shows
 * an error. Leaving the screen goes through checkRestartApp, and onDestroy releases billing unless
 * a licence check is pending.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.adapters.FeatureAdapter;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.fragments.ErrorDialog;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.providers.ReportProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;

import com.crashlytics.android.Crashlytics;

public class FeatureManagerActivity extends FragmentActivity
{
    /**
     * Static flag that onActivityResult sets on failure. onResumeFragments reads it, resets it
     * first and then shows the error dialog, so each failure produces the dialog exactly once.
     */
    private static boolean showErrorOnResume = false;
    private FeatureAdapter adapter;
    /**
     * Stored by onPurchaseItem; refreshFeatures disables it after a purchase result is handled
     * successfully.
     */
    private View selectedView = null; // Used to disable pressed feature button

    @Override
    public void onStart()
    {
        // Load slide up animation
        overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_fade_out);

        super.onStart();
        AnalyticsProvider.logActivityStart(this);

        try
        {
            // Show warning dialog if google services is disabled
            if(Globals.playServicesMissing)
            {
                ErrorDialog.newInstance(getString(R.string.error_play_services_support_title),
                        getString(R.string.error_play_services_support), true).show(getSupportFragmentManager(), "show_error");
                Log.e("FeatureController", "Google Play Services Disabled");
            }
        }
        catch (Exception f)
        {
            Crashlytics.log(Log.WARN, "FeatureManagerActivity", Globals.stackTraceToString(f));
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            AnalyticsProvider.logActivityStop(this);
        }
        catch (Exception f)
        {
            Crashlytics.log(Log.WARN, "FeatureManagerActivity", Globals.stackTraceToString(f));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_features, menu);
        return true;
    }

    public void showHelp()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {	// Create and show a dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.help_features)).setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            DialogUtils.styleDialog(this, dialog);
        }
        else
        {
            AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.OpenFAQ, 11);
            ZendeskUtils.showHelpSection(this, ZendeskUtils.Section.Features);
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called here; checkRestartApp alone decides whether the screen
        // finishes, shows a dialog or relaunches the app.
        checkRestartApp();

        // Animate activity
        overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Tell system to unbind our billing service
        if (!Globals.licenceCheckPending && FeatureController.billingHelper != null)
        {
            Log.d("FeatureController", "Attempting to unbind from Google Play Service");
            try
            {
                this.getGlobals().getFeatureController().disposeBilling(this);
            }
            catch (Exception f)
            {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_feature_manager);

        // Assume the Google Play Services are disabled on this device
        FeatureController.servicesDisabled = true;

        // Show home back button in actionbar
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        catch (Exception f)
        {

        }

        try
        {
            // The controller is created here when it is missing, because every call below goes
            // through getFeatureController.
            if (this.getGlobals().getFeatureController() == null)
            {
                this.getGlobals().initFeatureController();
            }

            // Check if we are already connected
            if (FeatureController.billingHelper == null)
            {
                // Tell system to bind our billing service
                Log.d("FeatureController", "Attempting to bind to Google Play Service");
                this.getGlobals().getFeatureController().setupBilling(this);
            }

            ListView featureList = (ListView) findViewById(R.id.featureList);

            // Check if update failed
            if (!FeatureController.updateSuccess)
            {
                // Add header to list
                View header = getLayoutInflater().inflate(R.layout.header_feature_error, null, false);
                featureList.addHeaderView(header);
            }

            adapter = new FeatureAdapter(this, this.getGlobals().getFeatureController().getFeatures());
            featureList.setAdapter(adapter);
        }
        catch (Exception e)
        {
            // Any failure is logged as an error together with the exception, and a generic
            // purchase error is shown. The list may then be left without an adapter, which
            // refreshFeatures allows for.
            Crashlytics.log(Log.ERROR, "FeatureManagerActivity", Globals.stackTraceToString(e));
            Crashlytics.logException(e);
            ErrorDialog.newInstance(getString(R.string.feature_purchase_error_title),
                    getString(R.string.feature_purchase_error_unknown)).show(getSupportFragmentManager(), "show_error");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onPostResume();
        // A feature stored in FeatureController.selectedFeature is bought as soon as this screen
        // resumes.
        if (FeatureController.selectedFeature != null)
        {
            this.getGlobals().getFeatureController().purchaseFeature(this, FeatureController.selectedFeature);
            FeatureController.selectedFeature = null; // Prevent repurchase
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // If we need to show an error now is the time
        if(showErrorOnResume)
        {
            showErrorOnResume = false;
            Log.i("FeatureController", "onActivityResult - Rendering error fragment");
            ErrorDialog.newInstance(getString(R.string.feature_purchase_error_title),
                    getString(R.string.feature_purchase_error_play_response)).show(getSupportFragmentManager(), "show_error");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.action_show_help:
                showHelp();
                result = true;
                break;
            case android.R.id.home:
                checkRestartApp();

                // Animate activity
                overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onPurchaseItem(View view)
    {
        Log.d("FeatureManagerActivity", "onPurchaseItem");

        // Save view so that we can disable it later
        selectedView = view;

        int apiLevel = android.os.Build.VERSION.SDK_INT;

        // Check if this is for SkyDrive and we can support it
        if (view.getTag() == FeatureController.FeatureList.skydrive && apiLevel < Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            Log.e("ReportProvider", "SkyDrive - User API level is too low, api level: " + apiLevel);

            // Log event
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Error, AnalyticsProvider.AnalyticLabel.SkyDriveInvalidAPILevel);

            // Warn the user that they can't use SkyDrive reporting
            ErrorDialog.newInstance(getString(R.string.error_skydrive_support_title),
                    getString(R.string.error_skydrive_support)).show(getSupportFragmentManager(), "show_error");
        }
        else if(view.getTag() == FeatureController.FeatureList.box && apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Check if this is for Box Cloud and we can support it
            Log.e("ReportProvider", "Box - User API level is too low, api level: " + apiLevel);

            // Log event
            AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Error, AnalyticsProvider.AnalyticLabel.BoxInvalidAPILevel);

            ErrorDialog.newInstance(getString(R.string.error_box_support_title),
                    getString(R.string.error_box_support)).show(getSupportFragmentManager(), "show_error");
        }
        else
        {
            // Purchase the item as requested
            this.getGlobals().getFeatureController().purchaseFeature(this, (FeatureController.FeatureList) view.getTag());
        }
    }

    /**
     * The checks run in this order. If a report is ready, the screen finishes. If no feature flag
     * is active, the screen also finishes. If the flag is active and the trip step is not 0, a
     * dialog asks for a manual restart and finishes when OK is pressed. If the flag is active and
     * the trip step is 0, the app's launch intent starts with CLEAR_TOP; in that case finish is
     * not called here.
     */
    private void checkRestartApp()
    {
        try
        {
            if (ReportProvider.reportReady)
            {
                Log.i("FeatureController", "checkRestartApp - Report in Progress, not restarting");
                finish();
            }
            else
            {
                // Restart the app if the feature flag is set
                if (FeatureController.featureFlagActive)
                {
                    // Check if a trip is in progress
                    if (TripWizardFragment.tripStep != 0)
                    {
                        Log.i("FeatureController", "checkRestartApp - Active trip, warning user to manually restart");

                        // Ask the user to restart manually
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.feature_restart_desc)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                            }
                        });
                        AlertDialog dialog = builder.create();

                        // Set custom title
                        View title = DialogUtils.createTitleView(this, R.string.feature_restart_title, R.drawable.alerts_and_states_warning_light);
                        dialog.setCustomTitle(title);

                        dialog.show();
                        DialogUtils.styleDialog(this, dialog);
                    }
                    else
                    {
                        try
                        {
                            Log.i("FeatureController", "checkRestartApp - Attempting Restart");

                            // Ignore feature flag because we are restarting now
                            FeatureController.featureFlagActive = false;

                            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                        catch (Exception f)
                        {
                        }
                    }
                }
                else
                {
                    finish();
                }
            }
        }
        catch (Exception ex)
        {
            // Any error in the checks is logged and the screen finishes, so the user is never left
            // unable to leave.
            Crashlytics.log(Log.ERROR, "FeatureController", "checkRestartApp - Failed to check if restart required, stack: " + Globals.stackTraceToString(ex));
            Crashlytics.logException(ex);

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results carrying any other request code are ignored. A false return from
        // handleActivityResult is turned into an exception, so it follows the same error path as a
        // thrown one. In every case the finally block clears pendingSku, even when returning
        // early.
        try
        {
            // Pass on the activity result to the helper for handling
            // Returns false if helper couldn't process the request
            if (requestCode != FeatureController.billingHelper.requestCode)
            {
                return;
            }

            if (!FeatureController.billingHelper.handleActivityResult(requestCode, resultCode, data))
            {
                // handler could not handle activity result
                throw new Exception("Couldn't process response");
            }

            // Update the UI to reflect new product state.
            refreshFeatures();
        }
        catch (Exception e)
        {
            Log.i("FeatureController", "onActivityResult - Failed, going to show user error fragment");
            // The dialog is not shown from this callback; it is deferred to onResumeFragments
            // through the static flag.
            showErrorOnResume = true;

            Crashlytics.log(Log.ERROR, "FeatureController", "purchaseFeature - onActivityResult - Response Failed, "
                    + Globals.stackTraceToString(e));
            Crashlytics.setInt("feature_requestCode", requestCode);
            Crashlytics.setInt("feature_resultCode", resultCode);
            Crashlytics.logException(e);
        }
        finally
        {
            // No longer purchasing an item
            FeatureController.pendingSku = null;
        }
    }

    public void refreshFeatures()
    {
        try
        {
            // adapter is null when onCreate failed before creating it; notifying it here redraws
            // the feature rows with their new state.
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            // Disable the pressed purchase button
            if (selectedView != null)
            {
                // Disables only the last button pressed through onPurchaseItem.
                selectedView.setEnabled(false);
            }
        }
        catch (Exception e)
        {
        }
    }

    /* Getters and Setters */
    private Globals getGlobals()
    {
        // The Application object is cast to Globals, which provides the feature controller used
        // throughout this screen.
        return ((Globals) this.getApplication());
    }
}
