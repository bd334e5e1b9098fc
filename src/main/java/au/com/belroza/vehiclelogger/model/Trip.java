/*
 * Models a single vehicle trip as a mutable record that moves between a database row, the screens
 * and background writes. The Cursor constructor reads a row by column name and toContentValues
 * writes the same column names back, so the two must change together; dates are kept as epoch
 * milliseconds and flags as integers where only 1 means true. save stores the id returned by the
 * insert in tripId, and update later relies on that id to find its row. The text getters turn
 * distance, date, duration and average speed into display strings.
 */
package au.com.belroza.vehiclelogger.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateFormat;

import au.com.belroza.vehiclelogger.Globals;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One logged trip. It is filled in one of three ways: start then finish or finishGps, populate,
 * or begin for a day entry. save and update persist it on a background thread.
 */
public class Trip {
	private int tripId;
	private Date startDate;
	private Date endDate;
	private String description;
	private Vehicle vehicle;
	private float odometerStart;
	private float odometerEnd;
	private float distance;
	private boolean gps;
	private Location startLocation;
	private Location endLocation;
	private boolean business;
	private boolean personal;
	private boolean dayEntry;
	private boolean routeRecorded;
	private ArrayList<LatLng> route = null;
	
	public Trip() {
	}
	
	public Trip(Cursor c, Context context) {
		tripId = c.getInt(c.getColumnIndex("_id"));
		// The date columns hold epoch milliseconds, read as text and parsed back into a Date.
		startDate = new Date(Long.parseLong(c.getString(c.getColumnIndex("date_start"))));
		endDate = new Date(Long.parseLong(c.getString(c.getColumnIndex("date_end"))));
		description = c.getString(c.getColumnIndex("description"));
		vehicle = loadVehicle(context, c.getInt(c.getColumnIndex("vehicle")));
		odometerStart = c.getFloat(c.getColumnIndex("odomoter_start"));
		odometerEnd = c.getFloat(c.getColumnIndex("odomoter_end"));
		distance = c.getFloat(c.getColumnIndex("distance"));
		// parseLocation yields null when either coordinate column is null or not numeric, so trips
		// saved without GPS load with null locations.
		startLocation = parseLocation(c.getString(c.getColumnIndex("location_start_lat")),
							c.getString(c.getColumnIndex("location_start_lon")));
		endLocation = parseLocation(c.getString(c.getColumnIndex("location_end_lat")),
				c.getString(c.getColumnIndex("location_end_lon")));
		gps = toFlag(c.getInt(c.getColumnIndex("gps")));
		// Only the flag is restored here; the route list itself is not loaded, so hasRoute can be
		// true while getRoute still returns null.
		routeRecorded = gps;
		business = toFlag(c.getInt(c.getColumnIndex("business")));
		personal = toFlag(c.getInt(c.getColumnIndex("personal")));
		dayEntry = toFlag(c.getInt(c.getColumnIndex("dayentry")));
	}

	/**
	 * Any value other than exactly 1, including 0, gives false.
	 */
	private boolean toFlag(int i) {
		return i == 1;
	}
	
	/**
	 * Only the start side is filled here; endDate, odometerEnd and distance stay unset until
	 * finish or finishGps runs, and the start time comes from the device clock.
	 */
	public void start(boolean business, boolean personal, String description, Vehicle vehicle, float odometerStart) {
		startDate = Calendar.getInstance().getTime();
		this.description = description;
		this.odometerStart = odometerStart;
		this.vehicle = vehicle;
		dayEntry = false;
		
		this.business = business;
		this.personal = personal;
	}
	
	public void populate(Date startDate, Date endDate, String description, Vehicle vehicle, float odometerStart, float odometerEnd, 
			float distance, boolean business, boolean personal, boolean gps) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.description = description;
		this.vehicle = vehicle;
		this.odometerStart = odometerStart;
		this.odometerEnd = odometerEnd;
		dayEntry = false;
		
		// The distance is derived from the odometer only when none was given, e.g. start 1200.5
		// and end 1250.0 give 49.5; a non-zero distance is kept even if it disagrees with the
		// odometer readings.
		if (distance == 0 && odometerEnd != 0) {
			distance = odometerEnd - odometerStart;
		}
		
		this.distance = distance;
		this.business = business;
		this.personal = personal;
		this.gps = gps;
	}
	
	public void finish(float distance) {
		this.distance = distance;
		gps = false;
		// Clearing both locations makes toContentValues write null coordinate columns for a
		// manually finished trip.
		startLocation = null;
		endLocation = null;
		// The end reading is derived rather than entered, e.g. start 10000 plus 12.5 gives
		// 10012.5.
		odometerEnd = odometerStart + distance;
		this.endDate = Calendar.getInstance().getTime();		
	}
	
	public void finishGps(float distance, Location startLocation, Location endLocation) {
		this.distance = distance;
		gps = true;
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		odometerEnd = odometerStart + distance;
		this.endDate = Calendar.getInstance().getTime();		
	}
	
	/**
	 * A day entry has equal start and end dates, zero readings and is always personal; save skips
	 * it when the database reports one already exists.
	 */
	public void begin(String description, Vehicle vehicle, Date date) {
		this.startDate = date;
		this.endDate = date;
		this.description = description;
		this.vehicle = vehicle;
		this.odometerStart = 0;
		this.odometerEnd = 0;
		this.distance = 0;
		this.business = false;
		this.personal = true;
		this.gps = false;
		dayEntry = true;
	}
	
	
	public String getDistanceText() {
		return Globals.formatFloat("%.2f", distance) + Globals.distanceUnitAbbrev;
	}
	
	public String getTypeLabel() {
		// Business wins when both flags are set.
		return business ? "Business" : (personal ? "Personal" : "Other");
	}
	
	public void save(final Context context, final int logId) {
		if (context == null) {
			return;
		}
		final Trip trip = this;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The duplicate check applies only to day entries, and on a match nothing is
				// written and no change flags are raised.
				if (dayEntry && ((Globals)context.getApplicationContext()).getDatabase().dayEntryExists(trip)) {
					return;
				}
							
				// tripId is assigned on the background thread, so getTripId called straight after
				// save can still return the old value.
				tripId = ((Globals)context.getApplicationContext()).getDatabase().addLogEntry(logId, trip);
				
				// Any exception here, including a null vehicle, is swallowed after the row is
				// already written.
				try {
					((Globals)context.getApplicationContext()).setTripsChanged(true);
					((Globals)context.getApplicationContext()).setSummaryChanged(true);
					((Globals)context.getApplicationContext()).setLastVehicle(getVehicle().getVehicleId(), getVehicle().getRegistration());
				} catch (Exception e) {
					// Ignored
				}
			}
		});
		t.start();
	}
	
	public void update(final Context context, final int logId) {
		if (context == null) {
			return;
		}		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				((Globals)context.getApplicationContext()).getDatabase().updateLogEntry(tripId, toContentValues(logId));
				
				try {
					((Globals)context.getApplicationContext()).setTripsChanged(true);
					((Globals)context.getApplicationContext()).setSummaryChanged(true);
					((Globals)context.getApplicationContext()).setLastVehicle(getVehicle().getVehicleId(), getVehicle().getRegistration());
				} catch (Exception e) {
					// Ignored
				}
			}
		});
		t.start();
	}
	
	/**
	 * Builds a location with the provider name "GPS"; a null or non-numeric string makes
	 * parseDouble throw, which is caught and turned into null.
	 */
	public static Location parseLocation(String lat, String lng) {
		Location result = null;
		
		try {
			result = new Location("GPS");
			result.setLatitude(Double.parseDouble(lat));
			result.setLongitude(Double.parseDouble(lng));
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public String getDateText(Context context) {
		if (context == null) {
			return "";
		}
		// Uses the date format from the device settings; a null context yields an empty string.
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
		return dateFormat.format(startDate);
	}
	
	public String getTimeText(Context context) {
		java.text.DateFormat timeFormat = Globals.getTimeFormat(context);
		return timeFormat.format(startDate);
	}
	
	public String getDurationText(Context context) {
		// Whole minutes by integer division, so 89 seconds shows as 1 minute and anything under 60
		// seconds gives an empty string.
		long diffMinutes = (endDate.getTime() - startDate.getTime()) / (60 * 1000);
		return diffMinutes == 0 ? "" : "Duration: " + diffMinutes + " minutes";
	}
	
	public String getAverageSpeedText() {
		String result = "";
		try {
			if (endDate != null && startDate != null && distance != 0) {
				long diffMinutes = (endDate.getTime() - startDate.getTime()) / (60 * 1000);

				// Minutes become hours, e.g. 45 minutes is 0.75, so 60 units travelled shows 80.00
				// per hour; the zero check keeps trips shorter than a minute from showing an
				// infinite speed.
				double duration = diffMinutes / 60.0;
			
				result = duration == 0 ? "" : "Avg Speed: " + Globals.formatDoubleOrRounded("%.2f", distance / duration) + Globals.distanceUnitAbbrev + "/h";
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	public boolean hasTime() {
		// A start time of exactly 00:00 counts as no time set
		Calendar c = new GregorianCalendar();
		c.setTime(startDate);
		return !(c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0);
	}

	public ContentValues toContentValues(int logId) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("_logid", logId);
		contentValues.put("date_start", startDate.getTime());
		contentValues.put("date_end", endDate.getTime());
		contentValues.put("description", description);
		contentValues.put("vehicle", vehicle.getVehicleId());
		contentValues.put("odomoter_start", odometerStart);
		contentValues.put("odomoter_end", odometerEnd);
		contentValues.put("distance", distance);
		// Missing locations store null in all four coordinate columns, which the constructor reads
		// back as a null location.
		contentValues.put("location_start_lat", startLocation == null ? null : startLocation.getLatitude());
		contentValues.put("location_start_lon", startLocation == null ? null : startLocation.getLongitude());
		contentValues.put("location_end_lat", endLocation == null ? null : endLocation.getLatitude());
		contentValues.put("location_end_lon", endLocation == null ? null : endLocation.getLongitude());
		// Booleans are stored here; the constructor reads them back as integers and treats only 1
		// as true.
		contentValues.put("gps", gps);
		contentValues.put("business", business);
		contentValues.put("personal", personal);
		contentValues.put("dayentry", dayEntry);
        return contentValues;
	}
	
	/**
	 * Returns null when the lookup throws, leaving the trip without a vehicle.
	 */
	private Vehicle loadVehicle(Context context, int vehicleId) {
		Vehicle result = null;
		try {
			result = ((Globals)context.getApplicationContext()).findVehicleById(vehicleId);
		} catch (Exception e) {
			// The vehicle stays null
		}
		return result;
		
	}

	/**
	 * @return the business
	 */
	public boolean isBusiness() {
		return business;
	}

	public boolean isPersonal() {
		return personal;
	}

	public float getDistance() {
		return distance;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * The result can exceed maxLength by the three dots, e.g. "Drive to airport" with 5 gives
	 * "Drive...".
	 */
	public String getShortDescription(int maxLength) {
		if (description == null || description.isEmpty()) {
			return "";
		}
		if (description.length() > maxLength) {
			return description.substring(0, maxLength) + "...";
		}
		else {
			return description;
		}
	}

	/**
	 * @return the vehicle
	 */
	public Vehicle getVehicle() {
		return vehicle;
	}

	public float getOdometerEnd() {
		return odometerEnd;
	}

	public float getOdometerStart() {
		return odometerStart;
	}

	public int getTripId() {
		return tripId;
	}

	public boolean isGps() {
		return gps;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public boolean isDayEntry() {
		return dayEntry;
	}

	public boolean hasRoute() {
		return routeRecorded;
	}

	/**
	 * The recorded flag is set even when the list passed in is null.
	 */
	public void setRoute(ArrayList<LatLng> route) {
		this.routeRecorded = true;
		this.route = route;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<LatLng> getRoute() {
		return route;
	}

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	/**
	 * Resets the list and the flag together, so hasRoute becomes false.
	 */
	public void clearRoute() {
		route = null;
		routeRecorded = false;
	}

	/**
	 * Changing the flag does not touch routeRecorded or the stored locations.
	 */
	public void setGps(boolean b) {
		gps = b;
	}
}
