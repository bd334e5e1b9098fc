/*
 * Offers import and export of the app database, each behind a Yes/No confirmation. A confirmed
 * action calls importDatabase or exportDatabase on globals.getDatabase() and branches on the
 * returned string: null means failure and shows an error, "PERMISSION_ERROR" shows nothing here,
 * and any other value counts as success. A successful import ends the process when its OK is
 * pressed, and a successful export puts the returned string into the success message. Building the
 * dialog also asks for write access to external storage.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

public class BackupDialogFragment extends DialogFragment {

    /**
     * Static, set by newInstance and again when the dialog is built (a dialog restored in a new
     * process had no newInstance). Both confirmation handlers take the database from it.
     */
    private static Globals globals;
    /**
     * Stores the given Globals statically before the fragment is created; onCreateDialog then
     * overwrites it with the activity's application.
     */
    public static BackupDialogFragment newInstance(Globals instance) {
    	globals = instance;
        return new BackupDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the animation
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog retVal = null;
        // Refreshed on every build so the confirmation handlers have a database even if
        // newInstance was never called in this process.
        globals = (Globals) getActivity().getApplication();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent; setView attaches it. If inflation returns null, no listeners
        // are attached and onCreateDialog returns null.
        View view = inflater.inflate(R.layout.fragment_backup, null);

        if (view != null) {

        	// Add a listener for import database file
            view.findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View imageView) {
                    // Show message dialog...
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // First step: a warning dialog; the import runs only if Yes is chosen.
                    builder.setMessage(getString(R.string.backups_import_warn))
                    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // Runs on the main thread when Yes is tapped, and the next dialog
		                	   // appears only after importDatabase returns.
		                	   String result = globals.getDatabase().importDatabase(BackupDialogFragment.this.getActivity());
		                	   if (result != null) {
		                		   // A PERMISSION_ERROR result neither logs analytics nor shows a
		                		   // dialog in this class.
		                		   if (!result.equals("PERMISSION_ERROR")) {
		                			   AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
			     			        				AnalyticsProvider.AnalyticAction.Backup,
			     			        				AnalyticsProvider.AnalyticLabel.ImportSuccess);
			     			        
				                	   // Success
				                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				                       builder.setMessage(BackupDialogFragment.this.getString(
				                    		   R.string.backups_import_success))
				                    	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								                   public void onClick(DialogInterface dialog, int id) {
								                	   // Ends the whole process at once; nothing after it
								                	   // runs, and any in-memory state from before the
								                	   // import is gone.
								                	   System.exit(0);
								                   }
				                    	   	});
				                       AlertDialog dlg = builder.create();
				                       dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(),
				                    		   R.string.backups_import_title, R.drawable.backup_small));
				                       dlg.show();
				                       DialogUtils.styleDialog(getActivity(), dlg);
		                		   }
		                	   } else {
		                		   // Fail
		                		   AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
			     			        				AnalyticsProvider.AnalyticAction.Backup,
			     			        				AnalyticsProvider.AnalyticLabel.ImportFail);
		     			        
			                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			                       builder.setMessage(getString(R.string.backups_import_failure))
			                    	   .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							                   // Empty handler: the button only dismisses the
							                   // failure message.
							                   public void onClick(DialogInterface dialog, int id) {}
			                    	   	});
					                AlertDialog dlg = builder.create();
					                dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(),
					                		R.string.backups_import_title, R.drawable.backup_small));
					                dlg.show();
					                DialogUtils.styleDialog(getActivity(), dlg);
		                	   }
		                   }});
                    // No has no listener and just closes the confirmation.
                    builder.setNegativeButton(R.string.no, null);
                    AlertDialog dlg = builder.create();
                    dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.backups_import_title,
                    		R.drawable.alerts_and_states_warning_light));
                    dlg.show();
                    DialogUtils.styleDialog(getActivity(), dlg);
                }
            });

            // Add listener for export database file
            view.findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View imageView) {

            		// Show message dialog...
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.backups_export_warn))
                    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int id) {
                    			// Same flow as import, except that success leaves the app running
                    			// and shows the returned string.
                    			String result = globals.getDatabase().exportDatabase(BackupDialogFragment.this.getActivity());
		                	   
		                	   	if (result != null) {
		                		   	if (!result.equals("PERMISSION_ERROR")) {
			                		   	// On success the returned string fills the format
			                		   	// placeholder in backups_export_success before the message
			                		   	// is shown.
			                		   	AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
			     			        				AnalyticsProvider.AnalyticAction.Backup,
			     			        				AnalyticsProvider.AnalyticLabel.ExportSuccess);
			     			        
			                	   		// Success
			                       		String msg = String.format(getString(R.string.backups_export_success), result);
			                       
			                       		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			                       		builder.setMessage(msg)
			                    	   	.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			                    		   public void onClick(DialogInterface dialog, int id) {}
			                    	   	});
			                       		AlertDialog dlg = builder.create();
			                       		dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(),
			                    		   R.string.backups_export_title, R.drawable.backup_small));
			                       		dlg.show();
			                       		DialogUtils.styleDialog(getActivity(), dlg);
		                		   	}
		                	   	} else {
		                		   // Fail
		                		   AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
			     			        				AnalyticsProvider.AnalyticAction.Backup,
			     			        				AnalyticsProvider.AnalyticLabel.ExportFail);
		     			        
			                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			                       builder.setMessage(getString(R.string.backups_export_failure))
			                    	   .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							                   public void onClick(DialogInterface dialog, int id) {}
			                    	   	});
					                AlertDialog dlg = builder.create();
					                dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(),
					                		R.string.backups_export_title, R.drawable.backup_small));
					                dlg.show();
					                DialogUtils.styleDialog(getActivity(), dlg);
		                	   }
                    		}
                	});
                    builder.setNegativeButton(R.string.no, null);
                    AlertDialog dlg = builder.create();
                    dlg.setCustomTitle(DialogUtils.createTitleView(getActivity(), 
                    		R.string.backups_export_title, R.drawable.alerts_and_states_warning_light));
                    dlg.show();
                    DialogUtils.styleDialog(getActivity(), dlg);
                }
            });

            // The dialog's own Close button has no listener and just dismisses.
            builder.setView(view)
                    .setPositiveButton(R.string.close, null);
            
            // Check we have permission to write to external storage
            Globals.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 
            												R.string.error_permission_denied_backup_export);
            
            // The permission check above runs each time the dialog is built, before either button
            // can be pressed.
            retVal = builder.create();
        }

        // Null when the layout could not be inflated.
        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Styles the dialog again on every resume, after it has been shown.
        AlertDialog dialog = (AlertDialog)getDialog();
        
        DialogUtils.styleDialog(getActivity(), dialog);
    }

}
