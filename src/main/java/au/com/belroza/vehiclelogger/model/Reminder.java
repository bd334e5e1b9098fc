/*
 * Holds a reminder's details and turns its date into display text, using either a fixed recurring
 * label or the device's date and time formats.
 */
package au.com.belroza.vehiclelogger.model;

import android.content.Context;

import au.com.belroza.vehiclelogger.R;

import java.text.DateFormat;
import java.util.Date;

public class Reminder {
  private String title;
  private String location;
  private String notes;
  private Date date;
  private String recurrence;
  
  public Reminder (String title, String location, String notes, Date date, String recurrence) {
  this.title = title;
  this.location = location;
  this.notes = notes;
  this.date = date; 
  this.recurrence = recurrence;
  }
  
  /**
   * Translate date into string
   */
  public String formatDateTime (Context c) {
    String result;
    // A null recurrence gives the recurring label. Otherwise the date and time are formatted in
    // the device's formats and joined with ", ", and the result is empty when no application
    // context is available.
    if (recurrence == null) {
      result = c.getString(R.string.calender_recurring);
    } else if (c != null && c.getApplicationContext() != null) {
      DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c.getApplicationContext());
      DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c.getApplicationContext());
      result = dateFormat.format(this.date) + ", " + timeFormat.format(this.date);
    } else {
      result = "";
    }
    return result;
  }
  
  public String getLocation () {
    return location;
  }
  
  public String getNotes () {
    return notes;
  }
  
  public Date getDate () {
    return date;
  }

}
