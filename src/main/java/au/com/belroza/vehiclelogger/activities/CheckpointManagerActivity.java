/*
 * Shows the saved checkpoints (ServiceSchedule records) in a list and lets the user add, edit or
 * delete them from the action bar. Adding and editing both open an AdvancedCheckpointDialog
 * fragment. Tapping a row only stores it in the static selectedCheckpoint; the edit and delete
 * actions then act on that selection and clear it. Each onResume publishes the activity through
 * the static instance field, keeps the checkpointsEnabled preference in line with the
 * advancedreport feature, shows or hides the upgrade banner and reloads the list from the
 * database. Leaving by back or by the home button asks Globals to reload report data before
 * finishing.
 */
package au.com.belroza.vehiclelogger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.adapters.CheckpointAdapter;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.fragments.AdvancedCheckpointDialog;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.AdLoadListener;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CheckpointManagerActivity extends FragmentActivity
{
    /**
     * Static handle to the resumed activity. It is set in onResume and cleared in onStop only
     * while it still points at this object. The upgrade banner's click handler uses it as the
     * Intent context.
     */
    public static CheckpointManagerActivity instance;
    private CheckBox enableCheckBox;
    private ListView checkpointList;
    private CheckpointAdapter adapter;
    /**
     * Static, so the selection outlives this activity object. Item clicks set it, and
     * deleteCheckpoint and editCheckpoint clear it after use.
     */
    private static ServiceSchedule selectedCheckpoint;

    @Override
    public void onStart()
    {
        // Runs before super.onStart, so this screen slides up while the previous one fades out.
        overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_fade_out);
        super.onStart();
        AnalyticsProvider.logActivityStart(this);
    }

    @Override
    public void onStop()
    {
        // Any exception here is logged as a warning and not rethrown; super.onStop runs first, so
        // a failure in analytics cannot skip it.
        try
        {
            super.onStop();
            AnalyticsProvider.logActivityStop(this);
        }
        catch (Exception f)
        {
            Crashlytics.log(Log.WARN, "CheckpointManagerActivity", Globals.stackTraceToString(f));
        }
        // Set again in onResume; a stopped screen is not kept reachable through it.
        if (instance == this) instance = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_manage_actions, menu);
        return true;
    }

    public void showHelp()
    {
        // Below API 14 the help is a plain dialog holding the help text. From API 14 up, an
        // analytics event is logged and the checkpoints help section is opened instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Create and show a dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.help_checkpoints)).setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            DialogUtils.styleDialog(this, dialog);
        }
        else
        {
            AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion, AnalyticsProvider.AnalyticLabel.OpenFAQ, 9);
            ZendeskUtils.showHelpSection(this, ZendeskUtils.Section.Checkpoints);
        }
    }

    @Override
    public void onBackPressed()
    {
        CheckpointManagerActivity.super.onBackPressed();

        // Report data is reloaded from Globals before the screen closes, the same step the home
        // button takes in onOptionsItemSelected.
        getGlobals().loadReportData();

        finish();
        // The exit animation slides this screen down, mirroring the slide-up set in onStart.
        overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // Each item handled here returns true; any other id is passed to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_show_help:
                showHelp();
                result = true;
                break;
            case R.id.inline_new:
                addCheckpoint();
                result = true;
                break;
            case R.id.inline_edit:
                editCheckpoint();
                result = true;
                break;
            case R.id.inline_delete:
                deleteCheckpoint();
                result = true;
                break;
            // Home is the action-bar up arrow enabled in onCreate. It repeats the back path
            // (reload report data, finish, slide down) but does not call super.onBackPressed.
            case android.R.id.home:
            {
                getGlobals().loadReportData();

                finish();
                overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_down);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set at the start of onResume so that the banner click listener below, which builds its
        // Intent from instance, has a context.
        instance = this;

        try
    {
            // When advancedreport is unlocked, the box shows the saved flag (false when it is
            // absent), and each toggle writes the new state back with a synchronous commit. When
            // the feature is locked the box is left unwired and the flag is forced to false, so a
            // value saved earlier cannot stay on.
            enableCheckBox = (CheckBox)this.findViewById(R.id.advChkEnable);

            // Check if advanced report is unlocked
            if(FeatureController.isFeatureUnlocked(FeatureController.FeatureList.advancedreport))
            {
                // Add listener and load state
                enableCheckBox.setChecked(getGlobals().getPrefs().getBoolean("checkpointsEnabled", false));

                enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        SharedPreferences.Editor editor = getGlobals().getPrefs().edit();
                        editor.putBoolean("checkpointsEnabled", enableCheckBox.isChecked());
                        editor.commit();
                    }
                });
            }
            else
            {
                // Force advanced checkpoint off
                SharedPreferences.Editor editor = getGlobals().getPrefs().edit();
                editor.putBoolean("checkpointsEnabled", false);
                editor.commit();
            }
        }
        catch (Exception f)
        {
            // A failure here is only logged as a warning; the banner setup and the list refresh
            // below still run.
            Crashlytics.log(Log.WARN, "CheckpointManagerActivity", Globals.stackTraceToString(f));
        }

        LinearLayout advReport = (LinearLayout)this.findViewById(R.id.advReportPremium);

        // The banner appears only while advancedreport is locked. Tapping it opens
        // FeatureManagerActivity, where features are bought.
        if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.advancedreport))
        {
            advReport.setVisibility(View.VISIBLE);

            advReport.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(instance, FeatureManagerActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
        {
            advReport.setVisibility(View.GONE);
        }

        // Refresh the entry list
        refreshList();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be inflated first, because every findViewById below depends on it.
        setContentView(R.layout.activity_checkpoint_manager);

        // Show home back button in actionbar
        try
        {
            // getActionBar exists only from API 11. Any failure is swallowed, and the screen then
            // has no up arrow.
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
            final AdView ad = (AdView) findViewById(R.id.ad);
            // An ad is requested only when the ads feature is not unlocked; otherwise the AdView
            // is hidden. Any exception leaves the view as the layout defines it.
            if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.ads))
            {
                // Toggle visibility of ad
                ad.setAdListener(new AdLoadListener());
                ad.loadAd(new AdRequest.Builder().addTestDevice("90F5907ED539581C37F8B41CAB806CA9").build());
            }
            else
            {
                // Ads are disabled, hide the view
                ad.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
        }

        // Load checkpoints into the list
        checkpointList = (ListView)this.findViewById(R.id.checkpointList);
        // The list and adapter are created only here, so refreshList must not run before
        // onCreate.
        adapter = new CheckpointAdapter(CheckpointManagerActivity.this, getGlobals().getDatabase().getCheckpoints());
        checkpointList.setAdapter(adapter);

        checkpointList.setOnItemClickListener
        (
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // Get the selected checkpoint
                    selectedCheckpoint = (ServiceSchedule)checkpointList.getItemAtPosition(position);
                    if (selectedCheckpoint != null)
                    {
                        Log.d("CheckpointManagerActivity", "onItemClick, id: " + selectedCheckpoint.getId());
                    }
                }
            }
        );

        super.onCreate(savedInstanceState);
    }

    public void deleteCheckpoint()
    {
        // Make sure the user has selected a checkpoint
        if (selectedCheckpoint == null)
        {
            // Inform user that they must select a checkpoint
            Toast.makeText(this, getString(R.string.error_select_item_delete), Toast.LENGTH_SHORT).show();
            return;
        }

        // Create and show a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Deletion waits for the user to confirm. Cancel closes the dialog and keeps the
        // selection.
        builder.setMessage(getString(R.string.confirm_delete_checkpoint_desc))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // On success the list is reloaded from the database. If any exception
                        // occurs the selection is still cleared, but the list is not refreshed and
                        // no message is shown.
                        try
                        {
                            // Delete the checkpoint
                            getGlobals().getDatabase().deleteCheckpoint(selectedCheckpoint.getId());

                            // Refresh the entry list
                            refreshList();
                            selectedCheckpoint = null;
                        }
                        catch (Exception e)
                        {
                            selectedCheckpoint = null;
                        }
                    }
                })
            .setNegativeButton(R.string.cancel, null);
        // The dialog is created rather than shown directly, so the warning title can be attached
        // before show; styleDialog runs only after show.
        AlertDialog dialog = builder.create();

        // Set custom title
        View title = DialogUtils.createTitleView(this, R.string.confirm_delete_checkpoint_title, R.drawable.alerts_and_states_warning_light);
        dialog.setCustomTitle(title);

        dialog.show();
        DialogUtils.styleDialog(this, dialog);
    }

    public void editCheckpoint()
    {
        // Make sure the user has selected a checkpoint
        if (selectedCheckpoint == null)
        {
            // Inform user that they must select a checkpoint
            Toast.makeText(this, getString(R.string.error_select_item_edit), Toast.LENGTH_SHORT).show();
            return;
        }

        // Launch new edit dialog
        try
        {
            // The selected checkpoint is passed to the dialog. It is then cleared at the end of
            // this method whether or not the dialog opened, so a second edit needs a new tap.
            AdvancedCheckpointDialog fragment = AdvancedCheckpointDialog.newInstance(selectedCheckpoint);
            fragment.show(getSupportFragmentManager(), "edit_checkpoint");
        }
        catch (Exception ex)
        {
        }

        selectedCheckpoint = null;
    }

    public void refreshList()
    {
        // Refresh the checkpoint list
        adapter.setCheckpoints(getGlobals().getDatabase().getCheckpoints());
        adapter.notifyDataSetChanged();
    }

    public void addCheckpoint()
    {
        // Launch new edit dialog
        AdvancedCheckpointDialog fragment = AdvancedCheckpointDialog.newInstance(null);
        fragment.show(getSupportFragmentManager(), "add_checkpoint");
    }

    /* Getter and Setter */
    private Globals getGlobals()
    {
        // The Application object is cast to Globals, which supplies the preferences, database and
        // report loader used on this screen.
        return ((Globals) this.getApplication());
    }
}
