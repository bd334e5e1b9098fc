/*
 * Holds one expense. It is built from a database row, or from an empty object filled by setFuel or
 * setValues. toContentValues maps the fields to columns for insert and update. Those methods write
 * on a new thread and store each attachment as a blob row keyed by the expense id. loadThumbnail
 * reads attachments from the database on demand, so the attachments list and flags are written
 * from worker threads as well as the caller's.
 */
package au.com.belroza.vehiclelogger.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.widget.ImageView;

import au.com.belroza.vehiclelogger.Globals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Container for expense details.
 */
public class Expense {

  /**
   * Comes from the row's _id, or is assigned on insert's worker thread once addExpense returns.
   */
  private int id;
  private Date date;
  /**
   * Stays null unless a row supplies it; setFuel and setValues reset it, and toContentValues
   * leaves the column out when it is null.
   */
  private Date expires;
  private Globals.EXPENSE_TYPE type;
  private Vehicle vehicle;
  private float odometer;
  private float amount;
  private float cost;
  private String description;
  private boolean business;
  private ArrayList<Attachment> attachments = null;
  /**
   * Can be true from the row's blob count while attachments is still null, before loadThumbnail
   * has fetched them.
   */
  private boolean hasAttachments = false;
  
  public Expense () {
    
  }
  
  public Expense (Cursor cursor, Context c) {
    this.id = cursor.getInt(cursor.getColumnIndex("_id"));
    this.date = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("date"))));
    // A null or non-numeric expires value makes parseLong throw, and the catch leaves expires
    // null.
    try {
      this.expires = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("expires"))));
    } catch (Exception e) {
      // expiry left unset when it cannot be read
    }
    this.type = Globals.expenseTypeById(cursor.getInt(cursor.getColumnIndex("type")));
    // Null when the vehicle lookup throws.
    this.vehicle = loadVehicle(c, cursor.getInt(cursor.getColumnIndex("vehicle")));
    this.odometer = cursor.getFloat(cursor.getColumnIndex("odometer"));
    this.amount = cursor.getFloat(cursor.getColumnIndex("amount"));
    this.cost = cursor.getFloat(cursor.getColumnIndex("cost"));
    this.description = cursor.getString(cursor.getColumnIndex("description"));
    this.business = isBusinessFlag(cursor.getInt(cursor.getColumnIndex("business")));
    this.hasAttachments = cursor.getInt(cursor.getColumnIndex("blobs")) > 0 ? true : false;
  }
  
  public void setFuel (Vehicle vehicle, float odometer, float amount, 
      float cost, boolean business, String description, Date date) {
    this.date = date;
    this.expires = null;
    this.type = Globals.EXPENSE_TYPE.FUEL;
    this.vehicle = vehicle;
    this.odometer = odometer;
    this.amount = amount;
    this.cost = cost;
    this.description = description;
    this.business = business;
  }
  
  public void setValues (Globals.EXPENSE_TYPE type, Vehicle vehicle, float odometer, 
      float cost, boolean business, String description, Date date) {
    this.date = date;
    this.expires = null;
    this.type = type;
    this.vehicle = vehicle;
    this.odometer = odometer;
    // Only fuel expenses carry an amount, so other types store zero.
    this.amount = 0;
    this.cost = cost;
    this.description = description;
    this.business = business;
  }
  
  public boolean hasTime () {
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);
    // Seconds are ignored, so 00:00 counts as no time and 00:30 as a time, in the default time
    // zone.
    return (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0);  
  }
  
  public String formatDateTime (Context c) {
    return Globals.getTimeFormat(c).format(date);
  }
  
  /**
   * Add a file to attachment list
   * @param reset if true then clear existing attachments before adding the new one
   */
  public void addAttachment (Context c, Bitmap bm, boolean reset) {
    if (bm == null) {
      return;
    } 
    if (attachments == null) {
      attachments = new ArrayList<Attachment>();
    }
    // Clear existing attachments if necessary
    if (reset) {
      // Clearing drops the attachments from the list only; their files are not deleted here.
      attachments.clear();
    }
    // Create the attachment object and use it to save the file content
    Attachment a = new Attachment(Globals.BLOB_TYPE.BITMAP, bm, this.type.toString().toLowerCase(), c);
    attachments.add(a);
    hasAttachments = true;
  }
  
  public void deleteAttachments () {
    // Remove files
    for (Attachment a : attachments) {
      a.delete();
    }
    // Clear from memory
    attachments.clear();
    attachments = null;
  }
  
  /**
   * Nothing runs when c is null, and the method returns before the thread finishes, so getId may
   * still hold the old value right after the call.
   */
  public void insert (final Context c) {
    if (c != null) {
      final Expense self = this;
      (new Thread(new Runnable() {
        public void run() 
        {
          // The new row id is stored first because each blob row is linked to it.
          self.id = ((Globals)c.getApplicationContext()).getDatabase().addExpense(self.toContentValues());
          // Save attachments if necessary
          if (self.attachments != null) {
            for (Attachment a : attachments) {
              ((Globals) c.getApplicationContext()).getDatabase().addBlob (a.toContentValues(self.id));
            }
          }
        }
      })).start();      
    }
  }
  
  public void update (final Context c) {
    final Expense self = this;
    (new Thread(new Runnable() {
      public void run() 
      {
        // Update expense record
        ((Globals)c.getApplicationContext()).getDatabase().updateExpense(self.id, self.toContentValues());
        // Delete existing attachments
        ((Globals)c.getApplicationContext()).getDatabase().deleteBlob(self.id);
        self.hasAttachments = false;
        // Save current attachments 
        if (self.attachments != null) {
          for (Attachment a : attachments) {
            self.hasAttachments = true;
            ((Globals) c.getApplicationContext()).getDatabase().addBlob(a.toContentValues(self.id));
          }
        }
      }
    })).start();
  }
  
  /**
   * Asynchrously load the first file from this expense and populate a thumbnail in the supplied imageview
   * 
   * @param c caller's Context
   * @param iv ImageView to be populated with the thumbnail
   */
  public void loadThumbnail (final Context c, final ImageView iv) {
    // With nothing cached, both the query and the bitmap load run off the caller's thread.
    if (attachments == null || attachments.isEmpty()) {
      (new Thread(new Runnable() {
        public void run()
        {
          attachments = ((Globals) c.getApplicationContext()).getDatabase().getBlobsForExpense(c, id);
          if (attachments != null && !attachments.isEmpty()) {
            hasAttachments = true;
            // Views are only touched on the main thread
            final Bitmap bitmap = attachments.get(0).getBitmap();
            // post hands setImageBitmap back to the thread that owns the view.
            iv.post(new Runnable() {
              public void run() {
                iv.setImageBitmap(bitmap);
              }
            });
          }  
        }
      })).start();  
    } else {
      // The cached path runs on the caller's thread, and it may read the file there if that bitmap
      // was never loaded.
      iv.setImageBitmap(attachments.get(0).getBitmap());
    }
  }
  
  public ContentValues toContentValues () {
    ContentValues values = new ContentValues();
    values.put("date", date.getTime());
    if (expires != null)
      values.put("expires", expires.getTime());
    values.put("type", type.dbId);
    // A vehicle is required here; the id is not written because it is the row key.
    values.put("vehicle", vehicle.getVehicleId());
    values.put("odometer", odometer);
    values.put("amount", amount);
    values.put("cost", cost);
    values.put("description", description);
    values.put("business", business);
    return values;
  }
  
  private Vehicle loadVehicle (Context c, int vehicleId) {
    Vehicle v = null;
    try {
      v = ((Globals) c.getApplicationContext()).findVehicleByIdUnchecked(vehicleId);
    } catch (Exception e) {
      v = null;
    } 
    return v;
  }
  
  public String truncatedDescription (int length) {
    if (description == null || description.isEmpty()) {
      return "";
    } else if (description.length() > length) {
      // For example, "Oil change" with length 3 gives "Oil...", while a length of 10 or more
      // returns it whole.
      return description.substring(0, length) + "...";
    } else {
      return description;
    }
  }
  
  public String getBusinessLabel () {
    return (this.business ? "Business" : "Personal");
  }
  
  public String formatDate (Context c) {
    return c == null ? "" : DateFormat.getDateFormat(c.getApplicationContext()).format(date);
  }
  
  private boolean isBusinessFlag (int value) {
    // Only 1 means business; any other stored value reads as personal.
    return value == 1;
  }

  public Date getDate() {
    return date;
  }

  public Globals.EXPENSE_TYPE getType() {
    return type;
  }

  public Vehicle getVehicle() {
    return vehicle;
  }

  public float getOdometer() {
    return odometer;
  }

  public float getAmount() {
    return amount;
  }

  public float getCost() {
    return cost;
  }

  public String getDescription() {
    return description;
  }

  public int getId() {
    return id;
  }

  public boolean isBusiness() {
    return business;
  }

  public boolean hasAttachmentsFlag() {
    return hasAttachments;
  }
  
  public ArrayList<Attachment> getAttachments() {
    return this.attachments;
  }

}
