/*
 * Drives the Bluetooth device list and automatic trips through the running app under Robolectric,
 * with a shadowed adapter whose paired devices are set before each test. A test stores links or
 * buys the premium feature first and then starts the app, because the list and the trip wizard
 * read that state as they start. The device list is opened from the menu and read back through its
 * ListView rows: the tick image shows link state and the name text shows order. Stored links are
 * checked through the app's own list. Connection events are sent as broadcasts carrying the
 * device, and the trip wizard's visible panel shows whether a trip started.
 */
package au.com.belroza.vehiclelogger;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belroza.vehiclelogger.activities.LoggerActivity;
import au.com.belroza.vehiclelogger.controllers.FeatureController;
import au.com.belroza.vehiclelogger.fragments.TripWizardFragment;
import au.com.belroza.vehiclelogger.model.DeviceInfo;
import au.com.belroza.vehiclelogger.model.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTestSupport {

    /**
     * Named so that sorting by name puts the headset ahead of the car, the reverse of their
     * address order, so a list sorted by name can be told apart from one sorted by address.
     */
    private BluetoothDevice car;
    private BluetoothDevice headset;

    /** A phone with Bluetooth on and two paired devices; earlier tests' screens are gone. */
    @Before
    public void pairedDevices() {
        // Nulled before startApp, so the TripWizardFragment.instance read in
        // readyForAutomaticTrips can only be the fragment made by this test's start.
        LoggerActivity.instance = null;
        TripWizardFragment.instance = null;
        // Both the older and the newer Bluetooth permission are granted, so the app finds a grant
        // whichever of the two it checks.
        shadowOf(globals()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("Zeta Car");
        headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Alpha Headset");
        // The default adapter's shadow is what the device list reads when it opens. Enabling it
        // and setting its bonded set here gives every test the two paired devices.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(car, headset)));
    }

    /**
     * Builds the stored form of a link with only the address and name copied from the device, in
     * the shape saveBluetoothDevices takes.
     */
    private DeviceInfo info(BluetoothDevice device) {
        DeviceInfo info = new DeviceInfo();
        info.setAddress(device.getAddress());
        info.setName(device.getName());
        return info;
    }

    /**
     * Opens the list as the user does, from the menu. The 100 ms idle lets the dialog be shown
     * before the latest dialog is read. The dialog's root view is returned so callers can reach
     * both the banner and the list.
     */
    private View openDeviceList(LoggerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_bluetooth);
        idle(100);
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bluetooth_msg).getRootView();
    }

    /**
     * Clicks a shown row, passing the row index as both position and id. The idle lets the dialog
     * or toast that the click brings up appear before the caller asserts.
     */
    private void tapRow(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle(100);
    }

    /**
     * Dismisses the dialog fragment tagged "bluetooth". The tests read the stored links only after
     * this has run.
     */
    private void close(LoggerActivity activity) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bluetooth")).dismiss();
        idle(100);
    }

    /**
     * Names of the links the app holds, in the order it returns them. An empty result means
     * nothing is linked.
     */
    private List<String> linkedNames() {
        List<String> names = new ArrayList<String>();
        for (DeviceInfo device : globals().getBluetoothDevices())
            names.add(device.getName());
        return names;
    }

    /**
     * getChildAt counts shown rows, so this helper and ticked assume the list has not been
     * scrolled.
     */
    private String rowName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.btName)).getText().toString();
    }

    /**
     * A row counts as linked only when its tick image is VISIBLE. Any other visibility reads as
     * unlinked.
     */
    private boolean ticked(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.btImg).getVisibility() == View.VISIBLE;
    }

    /**
     * Without premium, a link stored before start is gone once the app has started, and no row is
     * ticked. A tap brings up the unlock prompt instead of linking.
     */
    @Test
    public void unpaidOffersOnlyUnlockAndClearsLinks() {
        globals().saveBluetoothDevices(Arrays.asList(info(car)));
        LoggerActivity activity = startApp();
        ListView list = (ListView) openDeviceList(activity).findViewById(R.id.bluetoothSelect);
        // Both paired devices are listed even when the feature is unpaid.
        assertEquals(2, list.getChildCount());
        assertTrue(linkedNames().isEmpty());
        assertTrue(!ticked(list, 0) && !ticked(list, 1));

        // The tap shows a prompt whose message is the unlock text, and the row stays unticked.
        tapRow(list, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(globals().getString(R.string.bluetooth_unlock_desc), shadowOf(prompt).getMessage().toString());
        assertTrue(!ticked(list, 1));
        close(activity);
        assertTrue(linkedNames().isEmpty());
    }

    /**
     * With premium owned before start, the rows are sorted by name, and a tap toggles a link. Each
     * change is reported by a toast naming the device.
     */
    @Test
    public void linkDevicesSortedByName() {
        own(FeatureController.FeatureList.premium);
        // A paired device with no name set. The bonded set from setup is replaced so that it is
        // listed too.
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("CC:DD:EE:FF:00:11");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(car, headset, unnamed)));
        LoggerActivity activity = startApp();
        ListView list = (ListView) openDeviceList(activity).findViewById(R.id.bluetoothSelect);
        assertEquals(3, list.getChildCount());
        // The unnamed device shows an empty name and sorts first, ahead of "Alpha Headset" and
        // "Zeta Car".
        assertEquals("", rowName(list, 0));
        assertEquals("Alpha Headset", rowName(list, 1));
        assertEquals("Zeta Car", rowName(list, 2));

        tapRow(list, 1);
        assertTrue(ticked(list, 1));
        assertEquals(String.format(globals().getString(R.string.bluetooth_linked), "Alpha Headset"), ShadowToast.getTextOfLatestToast());
        // Links the car, then unlinks the headset. The stored links end with the car alone, so
        // unlinking one device leaves the others linked.
        tapRow(list, 2);
        tapRow(list, 1);
        assertTrue(!ticked(list, 1));
        assertEquals(String.format(globals().getString(R.string.bluetooth_unlinked), "Alpha Headset"), ShadowToast.getTextOfLatestToast());
        close(activity);
        assertEquals(Arrays.asList("Zeta Car"), linkedNames());
    }

    /**
     * With the car linked, a row view reused for another position must not keep the car's tick.
     */
    @Test
    public void recycledRowShowsItsOwnLink() {
        own(FeatureController.FeatureList.premium);
        globals().saveBluetoothDevices(Arrays.asList(info(car)));
        ListView list = (ListView) openDeviceList(startApp()).findViewById(R.id.bluetoothSelect);
        // By name order, row 0 is the headset and row 1 is the linked car.
        assertTrue(!ticked(list, 0) && ticked(list, 1));

        // Scrolling hands the car's row to the headset
        View recycled = list.getAdapter().getView(0, list.getChildAt(1), list);
        // getView was handed the car's ticked row to reuse for position 0, the headset, so the
        // tick must be hidden again.
        assertTrue(recycled.findViewById(R.id.btImg).getVisibility() != View.VISIBLE);
    }

    /**
     * With the adapter off, the banner says Bluetooth is disabled, and tapping it asks the system
     * to enable Bluetooth. The settings and help buttons open their screens. Once the device has
     * no Bluetooth support, the banner says so and the list is empty.
     */
    @Test
    public void bannersAndButtons() {
        LoggerActivity activity = startApp();
        shadowOf(activity).getNextStartedActivity(); // the first run's getting started screen
        // Disabled after start, so only the list opened next sees the adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        View view = openDeviceList(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.bluetooth_msg).getVisibility());
        assertEquals(globals().getString(R.string.bluetooth_disabled), ((TextView) view.findViewById(R.id.bluetooth_msg_txt)).getText().toString());
        view.findViewById(R.id.bluetooth_msg).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        view.findViewById(R.id.btnOpenBluetoothManager).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        view.findViewById(R.id.btnOpenHelp).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("HelpCenterActivity"));
        close(activity);

        // Set on the shadow class rather than on the adapter, and read when the list is opened
        // again.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        view = openDeviceList(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.bluetooth_msg).getVisibility());
        assertEquals(globals().getString(R.string.bluetooth_notfound), ((TextView) view.findViewById(R.id.bluetooth_msg_txt)).getText().toString());
        assertEquals(0, ((ListView) view.findViewById(R.id.bluetoothSelect)).getCount());
    }

    /**
     * Counts the log entries stored under the default trip's log id. A finished automatic trip
     * adds one.
     */
    private int tripCount() {
        return globals().getDatabase().getLogEntryCount(globals().getDefaultTrip().getLogId());
    }

    /**
     * Sends the platform's connect or disconnect broadcast for a device, as the system would. It
     * then runs the looper for half a second so the app's receivers and the wizard can react.
     */
    private void connection(String action, BluetoothDevice device) {
        globals().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(500);
    }

    /** A vehicle with no odometer reading yet, location allowed and GPS on, and the car linked. */
    private View readyForAutomaticTrips() {
        // Stored before the app starts, so the wizard has a vehicle when a connection arrives.
        final Vehicle vehicle = addVehicle(new Vehicle("Mazda", "BT-50", "3.2", "BT0001", false));
        globals().saveBluetoothDevices(Arrays.asList(info(car)));
        // Location permission and an enabled GPS provider let the wizard go on to its GPS search
        // once a trip starts.
        shadowOf(globals()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) globals().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startApp();
        // This is the static wizard fragment set during this start, because setup cleared any
        // earlier one.
        return TripWizardFragment.instance.getView();
    }

    /**
     * With premium owned, connecting the linked car moves the wizard to its GPS search with the
     * automatic-trip description filled in. Disconnecting stores one log entry and returns the
     * wizard to its create panel.
     */
    @Test
    public void linkedCarStartsAndEndsTrip() {
        own(FeatureController.FeatureList.premium);
        View wizard = readyForAutomaticTrips();

        connection(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.trip_findgps).getVisibility());
        assertEquals(globals().getString(R.string.automated_trip_desc), ((EditText) wizard.findViewById(R.id.createDesc)).getText().toString());

        connection(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        // The trip is saved on a worker thread, so the count is polled rather than read once.
        waitFor(() -> tripCount() == 1);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.trip_create).getVisibility());
    }

    /**
     * While unpaid, the linked car's connection starts nothing. Once premium is owned, a paired
     * device that is not linked starts nothing either.
     */
    @Test
    public void otherDevicesAndUnpaidStartNothing() {
        View wizard = readyForAutomaticTrips();
        connection(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.trip_create).getVisibility());

        // Owned after start, so the unlock takes effect in the app that is already running.
        own(FeatureController.FeatureList.premium);
        connection(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.trip_create).getVisibility());
    }
}
