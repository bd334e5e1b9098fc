package au.com.belroza.vehiclelogger.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One vehicle row. vehicleId is 0 until it is read from the _id column or set with setVehicleId.
 */
public class Vehicle {
	private int vehicleId;
	private String make;
	private String model;
	private String engine;
	private String registration;
	private String nickname;
	private boolean club;

	/**
	 * club is unboxed here, so passing null throws a NullPointerException. nickname stays null
	 * with this constructor.
	 */
	public Vehicle(String make, String model, String engine, String registration, Boolean club) {
		this.make = make;
		this.model = model;
		this.engine = engine;
		this.registration = registration;
		this.club = club;
	}

	public Vehicle(Cursor c) {
		vehicleId = c.getInt(c.getColumnIndex("_id"));
		make = c.getString(c.getColumnIndex("make"));
		model = c.getString(c.getColumnIndex("model"));
		engine = c.getString(c.getColumnIndex("engine"));
		registration = c.getString(c.getColumnIndex("registration"));
		nickname = c.getString(c.getColumnIndex("nickname"));
		// Only a stored value of exactly 1 counts as a club vehicle.
		club = toFlag(c.getInt(c.getColumnIndex("club")));
	}

	/**
	 * vehicleId is not written, so the row key is never taken from these values. Booleans are
	 * stored as 1 or 0, matching toFlag.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("make", make);
		contentValues.put("model", model);
		contentValues.put("engine", engine);
		contentValues.put("registration", registration);
		contentValues.put("nickname", nickname);
		contentValues.put("club", club);
		
        return contentValues;
	}

	private boolean toFlag(int i) {
		return i == 1;
	}

	/**
	 * @return the vehicleId
	 */
	public int getVehicleId() {
		return vehicleId;
	}

	/**
	 * @return the make
	 */
	public String getMake() {
		return make;
	}

	/**
	 * @param make
	 *            the make to set
	 */
	public void setMake(String make) {
		this.make = make;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return the engine
	 */
	public String getEngine() {
		return engine;
	}

	/**
	 * @param engine
	 *            the engine to set
	 */
	public void setEngine(String engine) {
		this.engine = engine;
	}

	/**
	 * @return the registration
	 */
	public String getRegistration() {
		return registration;
	}

	/**
	 * @param registration
	 *            the registration to set
	 */
	public void setRegistration(String registration) {
		this.registration = registration;
	}

	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * @param nickname
	 *            the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}

	/**
	 * @return the club
	 */
	public boolean isClub() {
		return club;
	}

	/**
	 * @param club the club to set
	 */
	public void setClub(boolean club) {
		this.club = club;
	}
}
