package au.com.belroza.vehiclelogger;

import au.com.belroza.vehiclelogger.model.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest extends AppTestSupport {

    @Test
    public void vehicleIsStoredAndReadBack() {
        final Vehicle vehicle = new Vehicle("Toyota", "Hilux", "2.8", "XYZ789", false);
        globals().getVehicles();
        globals().addVehicle(vehicle);
        waitFor(() -> vehicle.getVehicleId() > 0);

        java.util.List<Vehicle> rows = globals().getDatabase().getVehicleList();
        assertEquals(1, rows.size());
        assertEquals("XYZ789", rows.get(0).getRegistration());
        assertEquals("XYZ789 (Toyota - Hilux)", globals().formatVehicleName(globals().findVehicleById(vehicle.getVehicleId())));
    }
}
