/*
 * Shows a first-run dialog whose buttons lead to setting up the app: adding a vehicle, managing
 * tags, settings and feature management. Those four buttons leave the dialog open, so the user can
 * come back to it after each step. The complete button cancels the dialog, logs an analytics event
 * and opens the tutorial. onStart sets the open animation and onResume applies the shared dialog
 * styling.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.activities.ManageTagsActivity;
import au.com.belroza.vehiclelogger.activities.SettingsActivity;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;

public class WelcomeFragment extends DialogFragment{
	
	public static WelcomeFragment newInstance() {
		
		WelcomeFragment dialog = new WelcomeFragment();
		
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(getDialog() != null) {
			// Start the animation once the dialog becomes visible
			getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View root = inflater.inflate(R.layout.fragment_welcome, null);
		
		if(root == null) {
			return null;
		}
		
		root.findViewById(R.id.welcomeVehicle).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The vehicle dialog receives TripWizardFragment's static instance as it is at the
				// time of the click, with both other arguments null.
				AddVehicleDialog.newInstance(TripWizardFragment.instance, null, null).show(getFragmentManager(), "add_vehicle");
			}
		});
		
		root.findViewById(R.id.welcomeTags).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ManageTagsActivity.class);
				startActivity(intent);
			}
		});
		
		root.findViewById(R.id.welcomeSettings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(intent);
			}
		});
		
		root.findViewById(R.id.welcomeFeatures).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeatureManagerActivity.class);
				startActivity(intent);
			}
		});

		
		root.findViewById(R.id.welcomeComplete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is cancelled before the tutorial is created, so the two dialogs are
				// never open together.
				getDialog().cancel();
				
				// Log Analytical Info
				AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Tutorial, AnalyticsProvider.AnalyticLabel.OpenNewUser);
				
				// The tutorial is shown through the activity's fragment manager, so it is attached
				// to the activity rather than to this dialog, which has just been cancelled.
				TutorialFragment.newInstance(((Globals)getActivity().getApplication())).show(getActivity().getSupportFragmentManager(), "tutorial");
			}
		});
		
		builder.setView(root);
		
		return builder.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AlertDialog dialog = (AlertDialog)getDialog();
		
		DialogUtils.styleDialog(getActivity(), dialog);
	}
}
