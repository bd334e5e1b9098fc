/*
 * Handles Bluetooth connect and disconnect broadcasts. The device in the intent is matched by
 * address against the linked devices held in Globals. The feature controller is then set up so the
 * premium check can run, and the action picks between starting and stopping an automated trip. A
 * missing device, an unlinked device, a locked feature or any other action returns without effect.
 * Any exception is logged to Crashlytics instead of escaping the receiver.
 */
package au.com.belroza.vehiclelogger.providers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.model.DeviceInfo;

import com.crashlytics.android.Crashlytics;

/**
 * Starts an automated trip when a linked Bluetooth device connects and ends it when the device
 * disconnects. Devices are linked in BluetoothDeviceFragment; the feature needs premium.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Globals globals = (Globals) context.getApplicationContext();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without EXTRA_DEVICE gives null here.
            if (device == null)
                return;

            boolean linked = false;
            // A linear scan by address that stops at the first match.
            for (DeviceInfo deviceInfo : globals.getBluetoothDevices()) {
                if (device.getAddress().equals(deviceInfo.getAddress())) {
                    linked = true;
                    break;
                }
            }
            Log.d("BluetoothReceiver", "onReceive - action: " + intent.getAction() + ", device: " + device.getAddress() + ", linked: " + linked);
            if (!linked)
                return;

            // The receiver can run while no screen of the app is open, so the controller is
            // initialised here before the premium check.
            globals.initFeatureController();
            if (!FeatureController.isFeatureUnlocked(FeatureController.FeatureList.premium)) {
                Log.d("BluetoothReceiver", "onReceive - Feature not enabled, no automated trip");
                return;
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
                        AnalyticsProvider.AnalyticAction.BluetoothReceiver,
                        AnalyticsProvider.AnalyticLabel.DeviceConnected);
                // -1 keeps the vehicle selected in the trip wizard
                globals.startAutomatedTrip(-1);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Bluetooth,
                        AnalyticsProvider.AnalyticAction.BluetoothReceiver,
                        AnalyticsProvider.AnalyticLabel.DeviceDisconnect);
                // stopTrip takes no device, so a disconnect ends the running trip whichever linked
                // device started it.
                globals.stopTrip();
            }
        } catch (Exception ex) {
            // The stack is sent as a log line and the exception is also recorded.
            Crashlytics.log(Log.ERROR, "BluetoothReceiver", "onReceive - Failed to handle Bluetooth event, stack: " + Globals.stackTraceToString(ex));
            Crashlytics.logException(ex);
        }
    }
}
