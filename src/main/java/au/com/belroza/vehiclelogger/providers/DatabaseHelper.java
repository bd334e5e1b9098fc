package au.com.belroza.vehiclelogger.providers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.R;
import au.com.belroza.vehiclelogger.model.Attachment;
import au.com.belroza.vehiclelogger.model.Expense;
import au.com.belroza.vehiclelogger.model.ServiceSchedule;
import au.com.belroza.vehiclelogger.model.Trip;
import au.com.belroza.vehiclelogger.model.Vehicle;
import au.com.belroza.vehiclelogger.utils.AttachmentStorage;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class for managing the SQLLite database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Constructor for the Database helper, instansiates the parent helper class
	 * with the assigned database name and version number.
	 * 
	 * @param context
	 *            A reference to the specifed context.
	 */
	public DatabaseHelper(Context context) {
		// Raising this version runs onUpgrade on existing installs, while a new install runs only
		// onCreate. Any schema change must therefore be made in both places.
		super(context, "vehicleLoggerDB.db", null, 32);
	
	}
	
	/**
	 * Helper method creates the required database tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every method locks on the literal "dblock". Java interns string literals, so each copy
		// of it names one shared monitor, and calls are serialized even across separate helper
		// instances.
		Log.d("DatabaseProvider", "onCreate");

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			Log.d("DatabaseProvider", "Creating Database - Start");

			// VEHICLES.
			db.execSQL("CREATE TABLE vehicles" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					   "make TEXT, " + 
					   "model TEXT, " + 
					   "engine TEXT, " + 
					   "registration TEXT, " + 
					   "nickname TEXT, " + 
					   "club INTEGER" + 
					 ")");
			
			// LOGS.
			db.execSQL("CREATE TABLE logs" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					 	   "date_start TEXT, " +
					 	   "date_end TEXT, " +
					 	   "date_updated TEXT, " +
					 	   "description TEXT" + 
					 ")");

			// LOG ENTIRES.
			db.execSQL("CREATE TABLE logentries" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					 	   "_logid INTEGER NOT NULL, " +
			     		   "date_start TEXT NOT NULL, " +
			     		   "date_end TEXT NOT NULL, " +
			     		   "description TEXT NOT NULL, " +
			     		   "vehicle INTEGER NOT NULL, " +
			     		   "odomoter_start REAL NOT NULL, " + 
			     		   "odomoter_end REAL NOT NULL, " +
			     		   "distance REAL NOT NULL, " +
			     		   "location_start_lat TEXT, " +
			     		   "location_start_lon TEXT, " +
			     		   "location_end_lat TEXT, " +
			     		   "location_end_lon TEXT, " +
			     		   "gps INTEGER NOT NULL, " +
			     		   "business INTEGER NOT NULL, " +
			     		   "personal INTEGER NOT NULL, " +
			     		   "dayentry INTEGER, " +
			     		   "FOREIGN KEY(vehicle) REFERENCES vehicles(_id) ON DELETE CASCADE " + 
			     		")");

			// LOG LOCATIONS PER LOG ENTRY.
			db.execSQL("CREATE TABLE locations" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					 	   "_entryid INTEGER, " + 
			     		   "path_id INTEGER, " +
			     		   "location_lat TEXT, " +
			     		   "location_lon TEXT, " +
			     		  "FOREIGN KEY(_entryid) REFERENCES logentries(_id) ON DELETE CASCADE " + 
			     		")");
			
			// SERVICE SCHEDULES / CHECKPOINTS.
			db.execSQL("CREATE TABLE checkpoints" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					 	   "date_start TEXT NOT NULL, " + 
			     		   "period_type TEXT NOT NULL, " +
			     		   "period_interval INTEGER NOT NULL, " +
			     		   "trip_type TEXT NOT NULL, " +
			     		   "vehicle INTEGER NOT NULL, " +
			     		   "rule_minmax TEXT NOT NULL, " +
			     		   "rule_value INTEGER NOT NULL, " +
			     		   "rule_type TEXT NOT NULL" +
			     		 ")");
			

			// EXPENSES.
			db.execSQL("CREATE TABLE expenses" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					 	   "date TEXT NOT NULL, " +
					 	   "expires TEXT, " +
					 	   "type INTEGER NOT NULL, " +
					 	   "vehicle INTEGER NOT NULL, " +
					 	   "odometer REAL NOT NULL, " +
					 	   "amount TEXT NOT NULL, " +
					 	   "cost INTEGER NOT NULL, " +
					 	   "description TEXT NOT NULL, " +
					 	   "business INTEGER NOT NULL, " + 
					 	   "FOREIGN KEY(vehicle) REFERENCES vehicles(_id) ON DELETE CASCADE " +
					")");
			
			// ATTACHMENTS
			db.execSQL("CREATE TABLE blobs" + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			 		   "_expenseid INTEGER NOT NULL, " +
			 		   "date TEXT NOT NULL, " +
			 		   "type INTEGER NOT NULL, " +
			 		   "uri TEXT NOT NULL, " + 
			 		   "FOREIGN KEY(_expenseid) REFERENCES expenses(_id) ON DELETE CASCADE " +
			")");

			Log.d("DatabaseProvider", "Creating Database - Complete");

		} // End Synchronized.
	}

	/**
	 * Helper method performs the database instance upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DatabaseProvider", "onUpgrade");

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			Log.d("DatabaseProvider", "Upgrading database from version " + oldVersion + " to " + newVersion);

			// The steps are independent ifs, not else-ifs, so an old install runs every later step
			// in order. For example, upgrading from 29 runs the <30, <31 and <32 steps.
			try {

				// past version 27 added service schedules.
				if (oldVersion < 28) {
					db.execSQL("CREATE TABLE checkpoints" + 
							 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
							 	   "date_start TEXT NOT NULL, " + 
					     		   "period_type TEXT NOT NULL, " +
					     		   "period_interval TEXT NOT NULL, " +
					     		   "trip_type TEXT NOT NULL, " +
					     		   "vehicle INTEGER NOT NULL, " +
					     		   "rule_minmax TEXT NOT NULL, " +
					     		   "rule_value INTEGER NOT NULL, " +
					     		   "rule_type TEXT NOT NULL" +
					     		 ")");
					
					Log.d("DatabaseProvider", "Upgrading database, created table: checkpoints");
				}
				
				// past version 28 added:: club field
				if (oldVersion < 29) {
					db.execSQL("ALTER TABLE vehicles ADD club INTEGER");
					Log.d("DatabaseProvider", "Upgrading database, updated table: vehicles");
				}
				
				// past version 29 added:: log entry dayentry field
				if (oldVersion < 30) {
					db.execSQL("ALTER TABLE logentries ADD dayentry INTEGER");
					Log.d("DatabaseProvider", "Upgrading database, updated table: logentries");
				}
				
				// past version 30 added:: Expenses table, Blobs table
				if (oldVersion < 31) {
					db.execSQL("CREATE TABLE expenses" + 
							 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
							 	   "date TEXT NOT NULL, " +
							 	   "expires TEXT, " +
							 	   "type INTEGER NOT NULL, " +
							 	   "vehicle INTEGER NOT NULL, " +
							 	   "odometer REAL NOT NULL, " +
							 	   "amount TEXT NOT NULL, " +
							 	   "cost INTEGER NOT NULL, " +
							 	   "description TEXT NOT NULL, " +
							 	   "business INTEGER NOT NULL, " +
							 	  "FOREIGN KEY(vehicle) REFERENCES vehicles(_id) ON DELETE CASCADE " +
							")");
					
					Log.d("DatabaseProvider", "Upgrading database, created table: expenses");
					
					db.execSQL("CREATE TABLE blobs" + 
							 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
							 	   "_expenseid INTEGER NOT NULL, " +
							 	   "date TEXT NOT NULL, " +
							 	   "type INTEGER NOT NULL, " +
							 	   "uri BLOB NOT NULL, " +
							 	  "FOREIGN KEY(_expenseid) REFERENCES expenses(_id) ON DELETE CASCADE " +
							")");

					Log.d("DatabaseProvider", "Upgrading database, created table: blobs");
				}
				
				// past version 31 changed blob uri field type
				if (oldVersion < 32) {	
					// For installs below 31, the table created just above is dropped here straight
					// away. Any attachment rows stored under version 31 are discarded.
					db.execSQL("DROP TABLE IF EXISTS blobs");
					Log.d("DatabaseProvider", "Upgrading database, dropped table: blobs");
					
					// This definition matches the blobs table built by onCreate, with uri as TEXT.
					db.execSQL("CREATE TABLE blobs" + 
							 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
							 	   "_expenseid INTEGER NOT NULL, " +
							 	   "date TEXT NOT NULL, " +
							 	   "type INTEGER NOT NULL, " +
							 	   "uri TEXT NOT NULL, " +
							 	  "FOREIGN KEY(_expenseid) REFERENCES expenses(_id) ON DELETE CASCADE " +
							")");
					
					Log.d("DatabaseProvider", "Upgrading database, created table: blobs");
				}
				
			} catch (Exception ex) {
				// A failing step is logged and passed on to SQLiteOpenHelper, which rolls its upgrade
				// transaction back and leaves the version unstamped, so the next open runs the steps
				// again.
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "Upgrading database - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);
				throw ex;
			}

		} // End Synchronized.

	}

	/**
	 * Helper method performs the database open event, enabling database
	 * constraints..
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.d("DatabaseProvider", "onOpen");
		super.onOpen(db);

		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * Gets the count of LogEntries by Log
	 * 
	 * @param log
	 * @return
	 */
	public int getLogEntryCount(int log) {
		Log.d("DatabaseProvider", "getLogEntryCount");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		int count = 0;
		int defaultIfNoLimit = 1000;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			String query = "Select COUNT(*) FROM logentries WHERE _logid =" + log;
			Log.d("getLogEntryCount", "getLogEntryCount, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
				}

			} catch (Exception ex) {
				// On any failure, including a failed open, this returns 1000 rather than 0.
				count = defaultIfNoLimit;

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return count;
	}
	
	/**
	 * Gets the count of all expenses.
	 * 
	 * @param expense Unused.
	 * @return
	 */
	public int getExpenseEntryCount(int expense) {
		Log.d("DatabaseProvider", "getExpenseEntryCount");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		int count = 0;
		int defaultIfNoLimit = 1000;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			String query = "Select COUNT(*) FROM expenses";
			Log.d("getLogEntryCount", "getExpenseEntryCount, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
				}

			} catch (Exception ex) {
				// As in getLogEntryCount, a failure reports 1000 rather than 0.
				count = defaultIfNoLimit;

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return count;
	}

	/**
	 * Gets the count of trips logged, optionally filter trip dates.
	 * 
	 * @param startDate
	 * @param endDate
	 */
	public int getTripCount(long startDate, long endDate) {
		Log.d("DatabaseProvider", "getTripCount");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		int count = 0;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			// Both dates must differ from -1 for the range to apply. A trip counts only if it
			// starts at or after startDate and ends at or before endDate.
			String query = "Select COUNT(*) FROM logentries"
					+ ((startDate != -1 && endDate != -1)?(" WHERE date_start >= "+startDate+" AND date_end <= "+endDate + " "):"");
					
					
			Log.d("DatabaseProvider", "getTripCount - Business, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
				}

			} catch (Exception ex) {
				count = 0;

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return count;
	}
	
	/**
	 * Gets the odometer end reading of the latest trip of a vehicle.
	 * 
	 * @param vehicle
	 */
	public float getMaxOdometerReading(int vehicle) {
		Log.d("DatabaseProvider", "getMaxOdometerReading");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		float value = -1;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			String query = "Select * FROM logentries WHERE vehicle =" + vehicle + " ORDER BY date_end DESC";
			Log.d("DatabaseProvider", "getMaxOdometerReading, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				// The first row is the trip with the latest date_end, which need not hold the
				// largest odometer reading. The value stays -1 when the vehicle has no trips or
				// the query fails.
				if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
					value = cursor.getFloat(cursor.getColumnIndex("odomoter_end"));
				}

			} catch (Exception ex) {
				value = -1;
				Crashlytics.log(Log.ERROR, "DatabaseProvider",
						"getVehicleList - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return value;
	}

	/**
	 * Gets the total kilometeres logged for each trip type, optionally filter
	 * trip dates and vehicle (-1 for every vehicle).
	 * 
	 * @param startDate
	 * @param endDate
	 * @param vehicle
	 */
	public float[] getDistanceTotals(long startDate, long endDate, int vehicle) {
		Log.d("DatabaseProvider", "getDistanceTotals");
		SQLiteDatabase read = null;
		Cursor businessCursor = null;
		Cursor cursor = null;
		// Index 0 holds the business total, 1 the personal total, and 2 trips flagged as neither.
		float[] values = new float[3];

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			// The filter starts with " AND" because each query below already has a WHERE. Both
			// dates must be set, since -1 on either disables the filter. A trip is counted only if
			// it lies wholly inside the range.
			String dateRangeFilter = (startDate != -1 && endDate != -1)?(" AND date_start >= "+startDate+" AND date_end <= "+endDate + " "):"";
			String[] args = null;
			if (vehicle != -1) {
				dateRangeFilter += " AND vehicle = ? ";
				args = new String[] { String.valueOf(vehicle) };
			}
			
			// business:				
			String query = "Select SUM(distance) FROM logentries WHERE business =1"+dateRangeFilter;
			Log.d("DatabaseProvider", "getDistanceTotals - Business, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				businessCursor = read.rawQuery(query, args);

				if (businessCursor.getCount() != 0) {
					if (businessCursor.moveToFirst()) {
						values[0] = businessCursor.getFloat(0);
					}
				}

				// personal: 
				query = "Select SUM(distance) FROM logentries WHERE personal =1"+dateRangeFilter;
				Log.d("DatabaseProvider", "getDistanceTotals - Personal, query: " + query);

				cursor = read.rawQuery(query, args);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						values[1] = cursor.getFloat(0);
					}
				}
				// Closed here because the variable is reassigned next; the finally block only sees
				// the last cursor.
				cursor.close();
			
				// other: 
				query = "Select SUM(distance) FROM logentries WHERE business =0 AND personal =0 "+dateRangeFilter;
				Log.d("DatabaseProvider", "getDistanceTotals - Other, query: " + query);

				cursor = read.rawQuery(query, args);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						values[2] = cursor.getFloat(0);
					}
				}

			} catch (Exception ex) {
				values[0] = 0;
				values[1] = 0;

			} finally {
				if (businessCursor != null) {
					businessCursor.close();
				}
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return values;
	}

	/**
	 * Finds the earliest start date and latest end date of the trips by Log.
	 * 
	 * @param logId
	 * @return
	 */
	public Date[] getDateRange(int logId) {

		Log.d("DatabaseProvider", "getStartDate");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		Date[] dates = new Date[2];
		// Prevent multiple calls for executing us simultaneously.
		synchronized ("dblock") {

			String query = "Select MIN(date_start), MAX(date_end) FROM logentries WHERE _logid =" + logId;
			Log.d("DatabaseProvider", "getStartDate, query: " + query);

			try {

				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						// When the log has no entries, MIN and MAX return NULL and parseLong
						// throws. Both dates then fall back to the current time in the catch
						// below.
						dates[0] = new Date(Long.parseLong(cursor.getString(0)));
						dates[1] = new Date(Long.parseLong(cursor.getString(1)));
					}
				}
			} catch (Exception ex) {
				dates[0] = new Date();
				dates[1] = new Date();

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return dates;
	}

	/**
	 * Helper method to create a new vehicle record and return the new vehicles
	 * identifier.
	 * 
	 * @param values
	 *            A set of values pairs to insert into the database.
	 * @return Returns the new vehicle identifier.
	 */
	public int addVehicle(ContentValues values) {
		Log.d("DatabaseProvider", "addVehicle");
		SQLiteDatabase write = null;
		long id = -1L;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				// insert returns -1 when the row cannot be added. The id also stays -1 when an
				// exception is caught, so callers see -1 on any failure.
				id = write.insert("vehicles", null, values);

				Log.d("DatabaseProvider", "addVehicle - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "addVehicle - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					// Every method closes the connection before leaving the lock. No other helper
					// call is mid-query when this happens, and the next call reopens it, which
					// runs onOpen again.
					write.close();
				}
			}

		} // End Synchronized.

		// The row id is a long; the cast keeps only its low 32 bits.
		return (int) id;
	}

	/**
	 * Helper method to update a vehicles details.
	 * 
	 * @param vehicle
	 *            The identifier of the record to update.
	 * @param values An array of field name|value to update.
	 */
	public void updateVehicle(int vehicle, ContentValues values) {
		Log.d("DatabaseProvider", "updateVehicle");
		SQLiteDatabase write = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				// update leaves the table unchanged when no row has this id, and no error is
				// reported.
				write.update("vehicles", values, "_id = ?", new String[] { String.valueOf(vehicle) });
				
				Log.d("DatabaseProvider", "updateVehicle - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "updateVehicle - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.
	}
	
	/**
	 * Helper method to create a new expense record and return the new expense
	 * identifier.
	 * 
	 * @param values
	 *            A set of values pairs to insert into the database.
	 * @return Returns the new expense identifier.
	 */
	public int addExpense(ContentValues values) {
		Log.d("DatabaseProvider", "addExpense");
		SQLiteDatabase write = null;
		long id = -1L;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				// As in addVehicle, -1 comes back on any failure.
				id = write.insert("expenses", null, values);

				Log.d("DatabaseProvider", "addExpense - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "addExpense - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}

		} // End Synchronized.

		return (int) id;
	}
	
	/**
	 * Helper method to create a new blob record and return the new blob
	 * identifier.
	 * 
	 * @param values
	 *            A set of values pairs to insert into the database.
	 * @return Returns the new blob identifier.
	 */
	public int addBlob(ContentValues values) {
		Log.d("DatabaseProvider", "addBlob");
		SQLiteDatabase write = null;
		long id = -1L;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				// As in addVehicle, -1 comes back on any failure.
				id = write.insert("blobs", null, values);

				Log.d("DatabaseProvider", "addBlob - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "addBlob - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}

		} // End Synchronized.

		return (int) id;
	}
	
	/**
	 * Helper method to update an expenses details.
	 * 
	 * @param expense
	 *            The identifier of the record to update.
	 * @param values An array of field name|value to update.
	 */
	public void updateExpense(int expense, ContentValues values) {
		Log.d("DatabaseProvider", "updateExpense");
		SQLiteDatabase write = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				write.update("expenses", values, "_id = ?", new String[] { String.valueOf(expense) });
				
				Log.d("DatabaseProvider", "updateExpense - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "updateExpense - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.
	}

	/**
	 * Helper method to determine if a day entry exists for a vehicle.
	 * 
	 * @param trip
	 *            The trip to check for.
	 * @return Returns true if trip for vehicle entered and date exists.
	 */
	public boolean dayEntryExists(Trip trip) {
		Log.d("DatabaseProvider", "dayEntryExists");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = false;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			// A null trip, start date or vehicle returns false without querying.
			if (trip!= null && trip.getStartDate() != null && trip.getVehicle() !=null) {
				// Matches the exact start time in milliseconds, not the calendar day. Only rows
				// flagged dayentry=1 are considered.
				String query = "Select * FROM logentries" + 
						" WHERE date_start =" + trip.getStartDate().getTime() + 
						" AND vehicle =" + trip.getVehicle().getVehicleId() + 
						" AND dayentry =1";
				Log.d("DatabaseProvider", "dayEntryExists, query: " + query);

				try {
					read = this.getReadableDatabase();

					if (read == null) {
						throw new Exception("Could not init db connection");
					}

					cursor = read.rawQuery(query, null);

					if (cursor.getCount() != 0) {
						success = true;
					}

				} catch (Exception ex) {
					Crashlytics.log(Log.ERROR, "DatabaseProvider", "dayEntryExists - Error, " + Globals.stackTraceToString(ex));
					Crashlytics.logException(ex);

				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (read != null) {
						read.close();
					}
				}
			}
		} // End Synchronized.
		
		return success;
	}
	
	/**
	 * Helper method to create a new log entry record and return the new record's identifier.
	 * 
	 * @param log The log id.
	 * @return Returns the identifier of the log entry created.
	 */
	public int addLogEntry(int log, Trip logentry) {
		Log.d("DatabaseProvider", "addLogEntry");
		SQLiteDatabase write = null;
		long id = -1L;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				// The returned id becomes the _entryid of every route point inserted below.
				id = write.insert("logentries", null, logentry.toContentValues(log));
				
				Log.d("DatabaseProvider", "addLogEntry - Complete");

				Log.d("DatabaseProvider", "addLogEntry Locations - Start");
				// A null route stores only the entry row.
				if (logentry.getRoute() != null) {
					// path_id counts from 0 in route order, and getEntryLocationPoints sorts on it
					// to rebuild the same sequence.
					int pathId = 0;
					for(LatLng point :logentry.getRoute()) {
						ContentValues routeValues = new ContentValues();

						routeValues.put("_entryid", id);
						routeValues.put("path_id", pathId);
						routeValues.put("location_lat", point.latitude);
						routeValues.put("location_lon", point.longitude);
						
						write.insert("locations", null, routeValues);
						
						pathId++;
					}					
				}
				Log.d("DatabaseProvider", "addLogEntry Locations - Complete");
				
				
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "addLogEntry - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.

		return (int) id;
	}

	public ArrayList<LatLng> getEntryLocationPoints(int entry) {
		Log.d("DatabaseProvider", "getEntryLocationPoints");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		ArrayList<LatLng> locations = new ArrayList<LatLng>();

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			String query = "Select * FROM locations WHERE _entryid=" + entry + " ORDER BY path_id ASC";
			Log.d("DatabaseProvider", "getEntryLocationPoints, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						do {
							// The columns have TEXT affinity, so coordinates come back as strings
							// and are parsed to doubles.
							LatLng point = new LatLng(Double.parseDouble(cursor.getString(cursor.getColumnIndex("location_lat"))), Double.parseDouble(cursor.getString(cursor.getColumnIndex("location_lon"))));
							locations.add(point);	
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getEntryLocationPoints - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		// No rows or a failure both yield an empty list.
		return locations;
	}
	
	/**
	 * Helper method to update a log entry.
	 * 
	 * @param trip
	 *            The identifier of the trip to update.
	 * @param values An array of field name|value to update.
	 */
	public void updateLogEntry(int trip, ContentValues values) {
		Log.d("DatabaseProvider", "updateLogEntry");
		SQLiteDatabase write = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				write.update("logentries", values, "_id = ?", new String[] { String.valueOf(trip) });
				
				// The logged values include every field passed in.
				Log.d("DatabaseProvider", "updateLogEntry - Complete, object: " + values.toString());

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "updateLogEntry - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.
	}
	
	/**
	 * Gets a list of all vehicles.
	 * 
	 * @return
	 */
	public ArrayList<Vehicle> getVehicleList() {
		SQLiteDatabase read = null;
		Cursor cursor = null;
		ArrayList<Vehicle> list = new ArrayList<Vehicle>();

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			// Every vehicle row is returned; nothing is filtered.
			String query = "Select * FROM vehicles ORDER BY registration ASC";
			Log.d("DatabaseProvider", "getVehicleList, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						do {
							// Vehicles come back sorted by registration text.
							list.add(new Vehicle(cursor));
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getVehicleList - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return list;
	}
	
	/**
	 * Gets the blobs for a expense entry
	 * 
	 * @param expense
	 * @return Returns the blobs, or null on error.
	 */
	public ArrayList<Attachment> getBlobsForExpense(Context context, int expense) {
		Log.d("DatabaseProvider", "getBlobsForExpense");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		ArrayList<Attachment> list = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			String query = "Select * FROM blobs WHERE _expenseid =" + expense;
			Log.d("DatabaseProvider", "getBlobsForExpense, query: " + query);

			ArrayList<Attachment> blobs = new ArrayList<Attachment>();
			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						do {
							blobs.add(new Attachment(cursor, context));
						} while (cursor.moveToNext());
					}
				}

				// The list is assigned only after every row loads. Any failure returns null rather
				// than a partial list, while no rows gives an empty list.
				list = blobs;
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getBlobsForExpense - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return list;
	}

	/**
	 * Retrieves log entries for a specified log.
	 * 
	 * @param log
	 * @return
	 */
	public List<Trip> getLogEntries(int log, Context context, int limit, long startDate, long endDate, int vehicle, boolean isBusiness, boolean isPersonal, boolean isOther, String order) {
		Log.d("DatabaseProvider", "getLogEntries");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		List<Trip> logEntries = new ArrayList<Trip>();

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {
				String filters = "";
				
				// The -1 sentinel applies here as well: dates, vehicle and limit are each ignored
				// when -1.
				if (startDate != -1 && endDate != -1){
					// One minute of leeway on the start date.
					filters += " AND date_start >= "+(startDate-60*1000)+" AND date_end <= "+endDate+" ";
				}
				
				if (vehicle != -1){
					filters += " AND vehicle == "+vehicle ;
				}
				
				// The flags are ANDed together, so setting more than one only narrows the result.
				// isBusiness with isOther matches no rows.
				if (isBusiness) { 
					filters += " AND business=1";
				}

				if (isPersonal){
					filters += " AND personal=1";
				}
				
				if (isOther) { 
					filters += " AND business=0";
					filters += " AND personal=0";
				}
				
				// The order string is inserted into the SQL as given and applies to both sort
				// keys. odomoter_start orders trips that share a start time.
				if (order==null){
					order="DESC";
				}
				
				String query = "Select * FROM logentries E WHERE _logid =" + log + filters + " ORDER BY date_start "+order +", odomoter_start " +order;
				if (limit != -1){
					query += " LIMIT " + limit;
				}
				Log.d("DatabaseProvider", "getLogEntries, query: " + query);

				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						do {
							logEntries.add(new Trip(cursor, context));
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getLogEntries - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return logEntries;
	}
	
	/**
	 * Retrieves expense entries.
	 * 
	 * @param limit
	 * @return
	 */
	public List<Expense> getExpenses(Context context, int limit, Integer type, long startDate, long endDate, int vehicle, boolean isBusiness, boolean isOther, String order) {
		Log.d("DatabaseProvider", "getExpenses");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		List<Expense> expenseEntries = new ArrayList<Expense>();

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {
				String filters = "";
				
				// single argument - chain filters
				if (startDate != -1 && endDate != -1){
					// One minute of leeway on the start date.
					filters += " AND date >= "+(startDate-60*1000)+" AND date <= "+endDate+" ";
				}
				
				if (vehicle != -1){
					filters += " AND vehicle == "+vehicle ;
				}
				
				if (isBusiness) { 
					filters += " AND business=1";
				}

				if (isOther) { 
					filters += " AND business=0";
				}
				
				// A null type means expenses of every type.
				if (type != null) { 
					filters += " AND type==" + type;
				}
				
				// Unlike getLogEntries, this query has no base WHERE clause. Every filter begins
				// with " AND ", so those five characters are cut and "WHERE " is put in front. For
				// example, " AND vehicle == 3" becomes "WHERE vehicle == 3".
				if (filters.length()!=0){// anythings been added to the filter
					if (filters.startsWith(" AND ")){
						filters = filters.substring(5, filters.length());
					}
					filters = "WHERE " + filters;
				}
				
				// A null order means newest first.
				if (order==null){
					order="DESC";
				}
				
				// The subquery adds a "blobs" column holding each expense's attachment count,
				// placed before the expense columns.
				String query = "Select (SELECT COUNT(*) FROM blobs WHERE _expenseid=E._id) AS blobs, * FROM expenses E " + filters + " ORDER BY date "+order +", odometer " +order;
				if (limit != -1){
					query += " LIMIT " + limit;
				}
				Log.d("DatabaseProvider", "getExpenses, query: " + query);

				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						do {
							expenseEntries.add(new Expense(cursor, context));
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getExpenses - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return expenseEntries;
	}
	
	public boolean deleteLogEntry(int id) {
		Log.d("DatabaseProvider", "deleteLogEntry");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = true;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			String query = "Select * FROM logentries WHERE _id =" + id;
			Log.d("DatabaseProvider", "deleteLogEntry, query: " + query);

			try {
				read = this.getWritableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				// The select exists only to report a missing row. The method returns false when no
				// entry has this id and true once a row existed and the delete ran.
				if (cursor.moveToFirst()) {
					// Perform the delete
					read.delete("logentries", "_id = ?", new String[] { String.valueOf(id) });
					
				} else {
					success = false;
				}
				
			} catch (Exception ex) {
				success = false;
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "deleteLogEntry - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}
		} // End Synchronized.
		return success;
	}

	/**
	 * Deletes the associated location log data for a Log Entry.
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteLocationDataEntry(int id) {
		Log.d("DatabaseProvider", "deleteLocationDataEntry");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = true;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			String query = "Select * FROM locations WHERE _entryid =" + id;
			Log.d("DatabaseProvider", "deleteLocationDataEntry, query: " + query);

			try {
				read = this.getWritableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				// Returns false when the entry has no location rows, even though nothing failed.
				if (cursor.moveToFirst()) {
					// Perform the delete
					read.delete("locations", "_entryid = ?", new String[] { String.valueOf(id) });
					
				} else {
					success = false;
				}
				
			} catch (Exception ex) {
				success = false;
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "deleteLocationDataEntry - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}
		} // End Synchronized.
		return success;
	}
	
	/**
	 * Deletes an expense.
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteExpense(int id) {
		Log.d("DatabaseProvider", "deleteExpense");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = true;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			String query = "Select * FROM expenses WHERE _id =" + id;
			Log.d("DatabaseProvider", "deleteExpense, query: " + query);

			try {
				read = this.getWritableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				// With foreign keys on, deleting the expense also removes its blobs rows.
				if (cursor.moveToFirst()) {
					// Perform the delete
					read.delete("expenses", "_id = ?", new String[] { String.valueOf(id) });
					
				} else {
					success = false;
				}
				
			} catch (Exception ex) {
				success = false;
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "deleteExpense - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}
		} // End Synchronized.
		return success;
	}
	
	/**
	 * Deletes the blobs of an expense.
	 * 
	 * @param id The expense identifier.
	 * @return
	 */
	public boolean deleteBlob(int id) {
		Log.d("DatabaseProvider", "deleteBlob");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = true;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			// The id here is an expense id; all attachments of that expense are removed together.
			String query = "Select * FROM blobs WHERE _expenseid =" + id;
			Log.d("DatabaseProvider", "deleteBlob, query: " + query);

			try {
				read = this.getWritableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				// Returns false when the expense has no attachments.
				if (cursor.moveToFirst()) {
					// Perform the delete
					read.delete("blobs", "_expenseid = ?", new String[] { String.valueOf(id) });
					
				} else {
					success = false;
				}
				
			} catch (Exception ex) {
				success = false;
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "deleteBlob - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}
		} // End Synchronized.
		return success;
	}

	/**
	 * Deletes a vehicle.
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteVehicle(int id) {
		Log.d("DatabaseProvider", "deleteVehicle");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = true;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {
				
				read = this.getWritableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				String query = "Select * FROM vehicles WHERE _id =" + id;
				Log.d("DatabaseProvider", "deleteVehicle, query: " + query);

				cursor = read.rawQuery(query, null);

				// With foreign keys on, deleting the vehicle cascades to its logentries and
				// expenses, and from those to their locations and blobs.
				if (cursor.moveToFirst()) {
					// Perform the delete
					read.delete("vehicles", "_id = ?", new String[] { String.valueOf(id) });
				} else {
					success = false;
				}

			} catch (Exception ex) {
				success = false;
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "deleteVehicle - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}
		}
		// End Synchronized.
		return success;
	}

	/**
	 * 
	 * Helper method to delete all records from an individual log.
	 * 
	 * @param log The log identifier.
	 */
	public void clearLogEntryTable(int log){
		Log.d("DatabaseProvider", "clearLogEntryTable");
		SQLiteDatabase write = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {				
			// Only the given log's entries are removed; with foreign keys on, their location rows
			// go with them.
			String query = "DELETE FROM logentries WHERE _logid =" + log;
			Log.d("DatabaseProvider", "clearLogEntryTable, query: " + query);

			try {
				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}
				write.execSQL(query);

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "clearLogEntryTable - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.
	}
	
	/**
	 * Helper method to delete all records from the expense and blob tables.
	 */
	public void clearExpenseTable(){
		Log.d("DatabaseProvider", "clearExpenseTable");
		SQLiteDatabase write = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {				
			String query = "DELETE FROM expenses";
			Log.d("DatabaseProvider", "clearExpenseTable, query: " + query);

			try {
				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}
				write.execSQL(query);
				
				// With foreign keys on, the expenses delete has already cascaded to blobs. This
				// statement also empties any blobs rows the cascade did not reach.
				query = "DELETE FROM blobs";
				write.execSQL(query);

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "clearExpenseTable - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.
	}
	
	/**
	 * Gets ServiceSchedules
	 * 
	 * @return
	 */
	public ArrayList<ServiceSchedule> getCheckpoints() {
		Log.d("DatabaseProvider", "getCheckpoints");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		ArrayList<ServiceSchedule> list = new ArrayList<ServiceSchedule>();

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			// Checkpoints come back in the order they were added.
			String query = "Select * FROM checkpoints ORDER BY _id ASC";
			Log.d("DatabaseProvider", "getCheckpoints, query: " + query);

			try {
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						do {
							list.add(new ServiceSchedule(cursor));
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getCheckpoints - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.

		return list;
	}
	
	/**
	 * Deletes a ServiceSchedule.
	 * 
	 * @param id - The ServiceScheduler id to delete.
	 * @return
	 */
	public boolean deleteCheckpoint(int id) {
		Log.d("DatabaseProvider", "deleteCheckpoint");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		boolean success = true;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {
			String query = "Select * FROM checkpoints WHERE _id =" + id;
			Log.d("DatabaseProvider", "deleteCheckpoint, query: " + query);

			try {
				read = this.getWritableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				cursor = read.rawQuery(query, null);

				// Returns false when no checkpoint has this id.
				if (cursor.moveToFirst()) {
					// Perform the delete
					read.delete("checkpoints", "_id = ?", new String[] { String.valueOf(id) });
					
				} else {
					success = false;
				}
			} catch (Exception ex) {
				success = false;
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "deleteCheckpoint - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}
		} // End Synchronized.
		return success;
	}
	
	/**
	 * Helper method to update the service schedule details.
	 * 
	 * @param id
	 *            The identifier of the record to update.
	 * @param values An array of field name|value to update.
	 */
	public void updateCheckpoint(int id, ContentValues values) {
		Log.d("DatabaseProvider", "updateCheckpoint");
		SQLiteDatabase write = null;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				write.update("checkpoints", values, "_id = ?", new String[] { String.valueOf(id) });
				
				Log.d("DatabaseProvider", "updateCheckpoint - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "updateCheckpoint - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}
		} // End Synchronized.
	}
	
	/**
	 * Helper method to create a new checkpoint record and return the new checkpoint
	 * identifier.
	 * 
	 * @param values
	 *            A set of values pairs to insert into the database.
	 * @return Returns the new checkpoint identifier.
	 */
	public int addCheckpoint(ContentValues values) {
		Log.d("DatabaseProvider", "addCheckpoint");
		SQLiteDatabase write = null;
		long id = -1L;

		// Prevent multiple calls executing us simultaneously.
		synchronized ("dblock") {

			try {

				write = this.getWritableDatabase();

				if (write == null) {
					throw new Exception("Could not init db connection");
				}

				// As in addVehicle, -1 comes back on any failure.
				id = write.insert("checkpoints", null, values);

				Log.d("DatabaseProvider", "addCheckpoint - Complete");

			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "addCheckpoint - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (write != null) {
					write.close();
				}
			}

		} // End Synchronized.

		return (int) id;
	}
	
	/**
	 * Determines the value for a service schedule checkpoint based on the type of measure.
	 * 
	 * @param log
	 * @param schedule
	 * @param range
	 * @return
	 */
	public float getCheckpointValue(int log, ServiceSchedule schedule, Date[] range){
		Log.d("DatabaseProvider", "getCheckpointValue");
		SQLiteDatabase read = null;
		Cursor cursor = null;
		float result = 0;
		
		// Prevent multiple calls for executing us simultaneously.
		synchronized ("dblock") {
			
			try {
				// Both bounds are inclusive and test only date_start, so a trip counts if it
				// starts in range even when it ends after range[1].
				String filters = " AND date_start >= "+range[0].getTime()+" AND date_start <= "+range[1].getTime() +" ";

				// A vehicle id of -1 means trips of every vehicle are counted.
				if (schedule.getVehicleId() != -1){
					filters += " AND vehicle == "+schedule.getVehicleId() ;
				}
				
				// Trip types other than "Business" and "Personal" add no type filter.
				if (schedule.getTripType().equals("Business")) { 
					filters += " AND business=1";
					
				}else if (schedule.getTripType().equals("Personal")){
					filters += " AND personal=1";
				}
				
				read = this.getReadableDatabase();

				if (read == null) {
					throw new Exception("Could not init db connection");
				}

				String query;
				
				if (schedule.getRuleType().equals("days")){
					// Groups trips by the calendar day of date_start, which holds milliseconds and
					// is divided by 1000 for 'unixepoch'. The day is taken in UTC, and the group
					// count is the number of distinct days driven. For example, three trips spread
					// over two UTC days give 2.
					query = "Select _id FROM logentries  WHERE _logid =" + log + filters + " GROUP BY date(date_start/1000,'unixepoch')";
					Log.d("DatabaseProvider", "getCheckpointValue, query: " + query);

					cursor = read.rawQuery(query, null);
					// The count of grouped rows is the result; no row data is read.
					result = cursor.getCount();
					
				}else{
					// Any rule type other than "days" is measured as total distance over the
					// filtered trips.
					query = "Select SUM(distance) FROM logentries WHERE _logid =" + log+filters; 
					Log.d("DatabaseProvider", "getCheckpointValue, query: " + query);

					cursor = read.rawQuery(query, null);

					if (cursor.getCount() != 0) {
						if (cursor.moveToFirst()) {
							result = cursor.getFloat(0);
						}
					}
				}
				
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, "DatabaseProvider", "getCheckpointValue - Error, " + Globals.stackTraceToString(ex));
				Crashlytics.logException(ex);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (read != null) {
					read.close();
				}
			}

		} // End Synchronized.
		
		return result;
	}

	/**
	 * Imports the database from the stored file.
	 * 
	 * @param activity
	 * @return
	 */
	public String importDatabase(Activity activity) {
		Log.d("DatabaseProvider", "importDatabase");
		String status = null;
		try {
			// Returns "PERMISSION_ERROR" without the storage permission, "OK" after a copy, and
			// null otherwise.
			if (!Globals.checkPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.error_permission_denied_backup_import)) {
				status = "PERMISSION_ERROR";
			} else {
				// The helper's connection is closed before the database file is overwritten. The
				// file is copied and reopened under the "dblock" lock, so other helper calls wait
				// for the whole file.
				synchronized ("dblock") {
					close();

					String currentDBPath = activity.getDatabasePath("vehicleLoggerDB.db").toString();
					String backupPath = this.getFileSavePath(activity) + "/" + exportFileName;
	
		            File backupFile = new File(backupPath);
		            File databaseFile = new File(currentDBPath);
	            
		            // When no backup file exists the database is left untouched and null is returned.
		            if (backupFile.exists()) {
		        		AttachmentStorage.copy(new FileInputStream(backupFile), new FileOutputStream(databaseFile));
			        
				        // Reopening checks the copied file's schema version. An older backup runs
				        // onUpgrade. A newer one reaches the default onDowngrade, which throws, and
				        // the method then returns null.
				        SQLiteDatabase db = this.getWritableDatabase();
				        db.close();   
	                
	                
		        		status = "OK";
		            }
				} // End Synchronized.
			}
			
		} catch (Exception ex) {
			Crashlytics.log(Log.ERROR, "DatabaseProvider", "importDatabase - Error, " + Globals.stackTraceToString(ex));
			Crashlytics.logException(ex);
		}
		
		return status;
	}

	public static String exportFileName = "VehicleLoggerExport.vlb";

	/**
	 * Backs up the current database to the external storage. 
	 * 
	 * @param activity
	 * @return
	 */
	public String exportDatabase(Activity activity) {
		Log.d("DatabaseProvider", "exportDatabase");
		
		String status = null;
		try {
			// Returns the full backup path on success, "PERMISSION_ERROR" without the storage
			// permission, or null on failure.
			if (!Globals.checkPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.error_permission_denied_backup_export)) {
				status = "PERMISSION_ERROR";
			} else {
				String currentDBPath = this.getDatabaseFilePath(activity);
				String fullPath = this.getFileSavePath(activity);

				status = fullPath + "/" + exportFileName;

				File folder = new File(fullPath);
				if (!folder.exists()) {
					folder.mkdirs();
				}

				File currentDB = new File(currentDBPath);
				File backupDB = new File(status);

				// Any earlier backup is replaced rather than appended to.
				if (backupDB.exists()) {
					backupDB.delete();
				}
				backupDB.createNewFile();

				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = null;
				try {
					dst = new FileOutputStream(backupDB).getChannel();
					// Copies the whole database file from position 0. The copy runs outside the
					// "dblock" lock.
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					if (dst != null)
						dst.close();
				}
			}
		} catch (Exception ex) {
			status = null;
			Crashlytics.log(Log.ERROR, "DatabaseProvider",
					"exportDatabase - Error, " + Globals.stackTraceToString(ex));
			Crashlytics.logException(ex);
		}

		return status;
	}

	/**
	 * Helper method to determine the path of the database file.
	 * 
	 * @return Returns a string containing the database file path.
	 */
	private String getDatabaseFilePath(Context context) {
		Log.d("DatabaseProvider", "getDatabasePath");

		String path;
		// Check if we're running >= API17
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			path = context.getApplicationInfo().dataDir + "/databases/vehicleLoggerDB.db";
		} else {
			path = "/data/data/" + context.getPackageName() + "/databases/vehicleLoggerDB.db";
		}

		return path;
	}
	
	/**
	 * Return the folder used for exported files.
	 * 
	 * @return Returns a reference to the export folder path.
	 */
	private String getFileSavePath(Context context) {
		Log.d("DatabaseProvider", "getFileSavePath");

		String outPutPath = "";

		// A null context gives an empty folder, so the backup path becomes "/" plus the file name.
		if (context == null) {
			return outPutPath;
		}

		// We attempt to store the user data onto external or internal file
		// storage, preference is external.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			outPutPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vehiclelogger/export";
		} else {
			outPutPath = context.getFilesDir().getAbsolutePath();
		}

		return outPutPath;
	}  
	}
