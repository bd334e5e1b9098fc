package au.com.belroza.vehiclelogger.fragments;

import android.util.Log;
import android.widget.ArrayAdapter;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import java.util.ArrayList;

/**
 * Vehicle-name adapters for the entry forms' spinners. Items are the display names from
 * Globals.formatVehicleName, in the order of Globals.getVehicleNameList. One shared adapter is
 * created on first use and kept in instance; refresh() reloads it after the vehicles change, so
 * every spinner using it shows the new list.
 */
public class VehicleAdapters {

    public static VehicleAdapters instance;

    private Globals globals;
    private ArrayAdapter<String> vehicleAdapter;

    /**
     * The application is reached through AnalyticsProvider.context, which Globals sets in its
     * constructor.
     */
    private VehicleAdapters(Globals globals) {
        this.globals = globals;
        vehicleAdapter = new ArrayAdapter<String>(globals, android.R.layout.simple_spinner_item, new ArrayList<String>());
        vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        refresh();
    }

    private static VehicleAdapters getInstance() {
        if (instance == null) {
            instance = new VehicleAdapters((Globals) AnalyticsProvider.context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The shared adapter. Callers look up a vehicle's row with getPosition(name).
     */
    public static ArrayAdapter<String> getVehicleAdapter() {
        return getInstance().vehicleAdapter;
    }

    /**
     * Reloads the shared adapter from the vehicle names; call on the UI thread after
     * Globals.rebuildVehicleNames.
     */
    public void refresh() {
        try {
            vehicleAdapter.setNotifyOnChange(false);
            vehicleAdapter.clear();
            vehicleAdapter.addAll(globals.getVehicleNameList(false));
            vehicleAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("VehicleAdapters", "Failed to refresh vehicle list, " + Globals.stackTraceToString(e));
        }
    }
}
