/*
 * Shows a dialog listing the phone's paired Bluetooth devices and lets a premium user choose which
 * ones are linked, storing that choice through Globals. Each resume refreshes the status banner,
 * rebuilds two static lists from the saved list and the adapter's bonded set, then gives both
 * lists to a new list adapter. One list holds all paired devices and the other holds the linked
 * subset. Tapping a row toggles it in the linked list once premium is unlocked; otherwise an
 * unlock prompt appears. onStop writes the linked list back, and two buttons open the system
 * Bluetooth settings or help.
 */
package au.com.belroza.vehiclelogger.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.activities.FeatureManagerActivity;
import au.com.belroza.vehiclelogger.adapters.BluetoothDeviceAdapter;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.model.DeviceInfo;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;
import au.com.belroza.vehiclelogger.utils.DialogUtils;
import au.com.belroza.vehiclelogger.utils.ZendeskUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class BluetoothDeviceFragment extends DialogFragment
{
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Static, so the last loaded lists are shared by every instance of this fragment. devices
	 * holds every paired device for display, linkedDevices holds the subset the user chose, and
	 * the adapter reads both.
	 */
	private static ArrayList<DeviceInfo> devices;
	private static ArrayList<DeviceInfo> linkedDevices;
	private DeviceInfo selectedDevice = null;
	private BluetoothDeviceAdapter deviceAdapter;
	private Context appContext;
	private LinearLayout messageLayout;
	private ImageView messageIcon;
	private TextView messageText;
	private ListView deviceList;
	private Button openManagerButton;
	private Button helpButton;
	/**
	 * Application object passed to newInstance, kept statically so getGlobals can still reach it
	 * when the fragment has no activity.
	 */
	private static Globals globals;

	public static BluetoothDeviceFragment newInstance(Globals context)
	{
		BluetoothDeviceFragment fragment = new BluetoothDeviceFragment();
		// Stored in the static field rather than on the fragment, so a later call replaces it for
		// all instances.
		globals = context;
		return fragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
				AnalyticsProvider.AnalyticAction.BluetoothManager,
				AnalyticsProvider.AnalyticLabel.Open);

		if (getDialog() != null)
		{
			getDialog().getWindow().setWindowAnimations(R.style.fragment_animation_open);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Persists linkedDevices as it stands at stop, including toggles made in this session.
		// appContext is set in onCreateDialog, and any failure is only reported to Crashlytics.
		try {
			((Globals) appContext).saveBluetoothDevices(linkedDevices);
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog alertDialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The application context outlives the activity, and it is what loadDevices and onStop
		// cast to Globals.
		appContext = getActivity().getApplicationContext();

		// Inflate the layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.fragment_bluetooth_devices, null);

		if (v != null)
		{
			// Setup controls
			messageLayout = (LinearLayout) v.findViewById(R.id.bluetooth_msg);
			messageIcon = (ImageView) v.findViewById(R.id.bluetooth_msg_img);
			messageText = (TextView) v.findViewById(R.id.bluetooth_msg_txt);
			openManagerButton = (Button) v.findViewById(R.id.btnOpenBluetoothManager);
			helpButton = (Button) v.findViewById(R.id.btnOpenHelp);
			// Null on hardware without Bluetooth. In that case updateBluetoothStatus shows the
			// not-found banner and loadDevices ends in its catch with empty lists.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			deviceList = (ListView) v.findViewById(R.id.bluetoothSelect);

			openManagerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openBluetoothSettings();
				}
			});

			helpButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openHelp();
				}
			});

			builder.setView(v)
					.setNegativeButton(R.string.close, null)
					.setIcon(R.drawable.bluetooth_large);
			alertDialog = builder.create();
		}

		// Null when inflation yields no view.
		return alertDialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		AlertDialog dialog = (AlertDialog) getDialog();
		DialogUtils.styleDialog(getActivity(), dialog);

		// Runs on every resume so that returning from system settings shows new pairings and the
		// current adapter state. loadDevices must run before setupDeviceList because it fills the
		// static lists the new adapter receives.
		updateBluetoothStatus();
		loadDevices();
		setupDeviceList();
	}

	private void openHelp()
	{
		// Below API 14 help is a plain message dialog; otherwise the event is logged and the
		// Bluetooth help section opens.
		if (Build.VERSION.SDK_INT < 14) // icecream sandwich
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.bluetooth_description))
					.setPositiveButton(R.string.ok, null);

			AlertDialog alert = builder.create();
			alert.show();
			DialogUtils.styleDialog(getActivity(), alert);
		}
		else
		{
			AnalyticsProvider.logEventWithValue(AnalyticsProvider.AnalyticCategory.Global,
					AnalyticsProvider.AnalyticAction.Promotion,
					AnalyticsProvider.AnalyticLabel.OpenFAQ,
					8);

			ZendeskUtils.showHelpSection(getActivity(), ZendeskUtils.Section.Bluetooth);
		}
	}

	/** Opens the system bluetooth settings screen */
	private void openBluetoothSettings()
	{
		AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
				AnalyticsProvider.AnalyticAction.Config,
				AnalyticsProvider.AnalyticLabel.OpenSystemSettings);

		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivity(intent);
	}

	/** Setup bluetooth device list control */
	private void setupDeviceList()
	{
		// A fresh adapter is built on each resume around the current static lists, so the rows
		// always reflect the latest loadDevices.
		deviceAdapter = new BluetoothDeviceAdapter(getActivity(), devices, linkedDevices);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				try
				{
					try
					{
						// showUnlockPrompt returns true while premium is locked, after showing the
						// prompt, so the tap then changes nothing.
						if (!showUnlockPrompt())
						{
							// User has unlocked feature
							selectedDevice = (DeviceInfo) deviceList.getItemAtPosition(position);

							// Tapping toggles membership: an unlinked device is added and a linked
							// one is removed. The row's btImg icon is shown or hidden directly
							// instead of reloading the adapter. The membership test relies on
							// DeviceInfo equality.
							if (!linkedDevices.contains(selectedDevice))
							{
								linkedDevices.add(selectedDevice);
								view.findViewById(R.id.btImg).setVisibility(View.VISIBLE);

								Toast.makeText(getActivity(), String.format(getString(R.string.bluetooth_linked), selectedDevice.getName()), Toast.LENGTH_LONG).show();
								AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
										AnalyticsProvider.AnalyticAction.Config,
										AnalyticsProvider.AnalyticLabel.DeviceConnected);
							}
							else
							{
								linkedDevices.remove(selectedDevice);
								view.findViewById(R.id.btImg).setVisibility(View.INVISIBLE);

								Toast.makeText(getActivity(), String.format(getString(R.string.bluetooth_unlinked), selectedDevice.getName()), Toast.LENGTH_LONG).show();
								AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
										AnalyticsProvider.AnalyticAction.Config,
										AnalyticsProvider.AnalyticLabel.DeviceDisconnect);
							}
						}
					}
					catch (Exception e)
					{
						// A failure during the toggle clears selectedDevice and leaves the linked
						// list as it was at that point.
						selectedDevice = null;
					}
				}
				catch (Exception e)
				{
					Crashlytics.log(Log.WARN, "BluetoothDeviceFragment", "Couldn't select Bluetooth Item, stack: " + Globals.stackTraceToString(e));
					Crashlytics.logException(e);
					Toast.makeText(getActivity(),getActivity().getString(R.string.error_select_bluetooth), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** Loads list of system bluetooth devices and links them with any user-selected devices */
	private void loadDevices()
	{
		try
		{
			// A null adapter throws here, which sends control to the catch and leaves both lists
			// empty.
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			devices = ((Globals) appContext).getBluetoothDevices();

			// Remove any saved devices that are no longer paired
			Iterator<DeviceInfo> iterator = devices.iterator();
			while (iterator.hasNext())
			{
				DeviceInfo savedDevice = iterator.next();
				boolean found = false;
				for (BluetoothDevice pairedDevice : pairedDevices)
				{
					if (savedDevice.getAddress().equals(pairedDevice.getAddress()))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					iterator.remove();
				}
			}

			// Remove list if no premium access
			if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.premium))
			{
				// Without premium the saved selection is discarded, so nothing starts linked and
				// an empty list is what gets saved below.
				devices.clear();
			}

			// Save link device list changes
			((Globals) appContext).saveBluetoothDevices(devices);

			// Load selected items from list
			linkedDevices = (ArrayList<DeviceInfo>) devices.clone();

			// Add (or replace) selected devices
			for (BluetoothDevice pairedDevice : pairedDevices)
			{
				DeviceInfo device = new DeviceInfo(pairedDevice);
				if (devices.contains(device))
				{
					// try updating name
					int index = devices.indexOf(device);
					devices.get(index).setName(pairedDevice.getName());
				}
				else
				{
					devices.add(device);
				}
			}

			Collections.sort(devices);
			Collections.sort(linkedDevices);
		}
		catch (Exception e)
		{
			Crashlytics.log(Log.WARN, "BluetoothDeviceFragment", "Failed to create bluetooth devices list: " + Globals.stackTraceToString(e));
			// On any failure both lists are replaced with empty ones, so setupDeviceList still has
			// lists to show.
			devices = new ArrayList<DeviceInfo>();
			linkedDevices = new ArrayList<DeviceInfo>();
		}
	}

	/** Asks user whether they want to unlock the feature.
	 * @return True to exit this screen, False to continue
	 * showing the bluetooth device selection screen. */
	private boolean showUnlockPrompt()
	{
		boolean exitScreen = false;
		if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.premium))
		{
			// Unlock initialises the feature controller and billing, then opens
			// FeatureManagerActivity with premium preselected. Later only closes the prompt.
			// Either way, the tap that led here has no effect.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.bluetooth_unlock_desc))
					.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global,
									AnalyticsProvider.AnalyticAction.PaymentsEntry,
									AnalyticsProvider.AnalyticLabel.BluetoothManager);

							getGlobals().initFeatureController();
							getGlobals().getFeatureController().setupBilling(getActivity());
							// Set before the activity starts, so it is already in place when that
							// screen opens.
							FeatureController.selectedFeature = FeatureController.FeatureList.premium;
							Intent intent = new Intent(getActivity(), FeatureManagerActivity.class);
							startActivity(intent);

							// Continue showing screen
						}
					})
					.setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// User cancelled the dialog
						}
					});

			AlertDialog alert = builder.create();
			alert.setCustomTitle(DialogUtils.createTitleView(getActivity(), R.string.bluetooth_unlock_title, R.drawable.bluetooth));
			alert.show();
			DialogUtils.styleDialog(getActivity(), alert);
			exitScreen = true; // Exit screen for now
		}

		return  exitScreen;

	}

	/** Updates bluetooth message status from the adapter state */
	private void updateBluetoothStatus()
	{
		// Three states: no adapter shows an error banner, a disabled adapter shows a warning, and
		// an enabled one hides the banner.
		if (bluetoothAdapter == null)
		{
			// Bluetooth not present
			messageLayout.setVisibility(View.VISIBLE);
			messageIcon.setImageResource(R.drawable.alert_error);
			messageText.setText(R.string.bluetooth_notfound);

			AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
					AnalyticsProvider.AnalyticAction.Config,
					AnalyticsProvider.AnalyticLabel.BluetoothUnavailable);
		}
		else if (!bluetoothAdapter.isEnabled())
		{
			// Bluetooth disabled
			messageLayout.setVisibility(View.VISIBLE);
			messageIcon.setImageResource(R.drawable.alert_warning);
			messageText.setText(R.string.bluetooth_disabled);
			// Only in the disabled state does tapping the banner ask the system to enable
			// Bluetooth. A failure to start that request is only logged.
			messageLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						getActivity().startActivity(enableBtIntent);
					}
					catch (Exception e)
					{
						Crashlytics.logException(e);
					}
				}
			});
		}
		else
		{
			// Bluetooth ok
			messageLayout.setVisibility(View.GONE);
		}
	}

	private Globals getGlobals()
	{
		// Prefers the activity's application. When detached, it falls back to the static Globals
		// from newInstance, which must already have been set.
		return getActivity() == null ? (Globals)globals.getApplicationContext() : (Globals) getActivity().getApplication();
	}
}
