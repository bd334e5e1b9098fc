/*
 * Represents a schedule rule stored as a database row, built from a cursor or from field values,
 * and written back by toContentValues. Runtime-only fields are filled by callers, and the display
 * helpers read them. periodStart and periodEnd drive percentElapsed, and periodRank orders period
 * types.
 */
package au.com.belroza.vehiclelogger.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Persisted schedule row. statusIcon, periodStart, periodEnd, label and progressOffset are not
 * written by toContentValues(); callers fill them at runtime.
 */
public class ServiceSchedule {
  /**
   * Read from _id, or set through setId, since the value constructor leaves it zero and
   * toContentValues does not write it.
   */
  private int id;
  private Date startDate;
  private String periodType;
  private int periodInterval;
  private String tripType;
  private int vehicleId;
  private String ruleMinMax;
  private int ruleValue;
  private String ruleType;
  /**
   * -1 means no status icon has been set yet.
   */
  private int statusIcon = -1;
  private Date periodStart;
  private Date periodEnd;
  private String label;
  private int progressOffset;
  
  public ServiceSchedule (Cursor cursor) {
    this.id = cursor.getInt(cursor.getColumnIndex("_id"));
    // date_start holds epoch milliseconds as text and is written back as a long.
    this.startDate = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("date_start"))));
    this.periodType = cursor.getString(cursor.getColumnIndex("period_type"));
    this.periodInterval = cursor.getInt(cursor.getColumnIndex("period_interval"));
    this.tripType = cursor.getString(cursor.getColumnIndex("trip_type"));
    this.vehicleId = cursor.getInt(cursor.getColumnIndex("vehicle"));
    this.ruleMinMax = cursor.getString(cursor.getColumnIndex("rule_minmax"));
    this.ruleValue = cursor.getInt(cursor.getColumnIndex("rule_value"));
    this.ruleType = cursor.getString(cursor.getColumnIndex("rule_type"));
  }
  
  public ServiceSchedule (Date startDate, String periodType, int periodInterval, String tripType, 
                          int vehicleId, String ruleMinMax, int ruleValue, String ruleType) {
    this.startDate = startDate;
    this.periodType = periodType;
    this.periodInterval = periodInterval;
    this.tripType = tripType;
    this.vehicleId = vehicleId;
    this.ruleMinMax = ruleMinMax;
    this.ruleValue = ruleValue;
    this.ruleType = ruleType;
  }
  
  /**
   * Replaces every persisted field except id, and leaves the runtime fields alone.
   */
  public void update (Date startDate, String periodType, int periodInterval, String tripType, 
      int vehicleId, String ruleMinMax, int ruleValue, String ruleType) {
    this.startDate = startDate;
    this.periodType = periodType;
    this.periodInterval = periodInterval;
    this.tripType = tripType;
    this.vehicleId = vehicleId;
    this.ruleMinMax = ruleMinMax;
    this.ruleValue = ruleValue;
    this.ruleType = ruleType;  
  }
  
  public ContentValues toContentValues () {
    ContentValues values = new ContentValues();
    values.put("date_start", startDate.getTime());
    values.put("period_type", periodType);
    values.put("period_interval", periodInterval);
    values.put("trip_type", tripType);
    values.put("vehicle", vehicleId);
    values.put("rule_minmax", ruleMinMax);
    values.put("rule_value", ruleValue);
    values.put("rule_type", ruleType);
    return values;
  }
  
  public int periodRank () {
    
       // The match is exact and case-sensitive: Daily 5, Weekly 3, Monthly 2, Yearly 1, and any
       // other text gives -1, so shorter periods rank higher.
       if (periodType.equals("Daily")) {
	  return 5; 
	} else if (periodType.equals("Weekly")) {
	  return 3;
	} else if (periodType.equals("Monthly")) {
	  return 2;
	} else if (periodType.equals("Yearly")) {
	  return 1;	
	} else {
	  return -1;
	}
  }
  
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Date getStartDate() {
    return startDate;
  }



  public String getPeriodType() {
    return periodType;
  }



  public int getPeriodInterval() {
    return periodInterval;
  }



  public String getTripType() {
    return tripType;
  }



  public int getVehicleId() {
    return vehicleId;
  }



  public String getRuleMinMax() {
    return ruleMinMax;
  }



  public int getRuleValue() {
    return ruleValue;
  }



  public String getRuleType() {
    return ruleType;
  }

  public int getStatusIcon () {
    return this.statusIcon;
  }
  
  public void setStatusIcon (int statusIcon) {
    this.statusIcon = statusIcon;
  }

  /**
   * Get descriptive label
   */
  public String getLabel() {
    return this.label;
  }
  
  public void setLabel(String msg) {
    this.label = msg;
  }

  public int getProgressOffset() {
    return this.progressOffset;
  }
  
  public void setProgressOffset(int offset) {
    this.progressOffset = offset;
  }
  
  public Date getPeriodStart() {
    return periodStart;
  }

  public void setPeriodStart(Date periodStart) {
    this.periodStart = periodStart;
  }

  public Date getPeriodEnd() {
    return periodEnd;
  }

  public void setPeriodEnd(Date periodEnd) {
    this.periodEnd = periodEnd;
  }
  
  public String formatStartDate (Context c) {
    String formatted = "";
    // Any exception, such as a null start date, is swallowed and leaves the result empty.
    try {
      formatted = c == null ? "" : DateFormat.getDateFormat(c.getApplicationContext()).format(startDate); 
    } catch (Exception e) {
      // do nothing
    }
    return formatted;
  }
  
  public int percentElapsed () {
    int percent = 0;
    try {
      // Measured from periodStart against the current time. For example, a ten-day period with
      // three days gone gives 30, before the start gives a negative value, and after the end gives
      // more than 100.
      Date today = new Date();
      long range = periodEnd.getTime() - periodStart.getTime();
      long elapsed = today.getTime() - periodStart.getTime();
      float fraction = elapsed / (float) range;
      percent = (int) (fraction * 100);
    } catch (Exception e) { }
    return percent;
  }
  
}
