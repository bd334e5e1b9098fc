/*
 * Represents one file attached to an expense. It is either rebuilt from a stored row or created
 * from a new bitmap, which takes a fresh file location from the storage helper. toContentValues
 * writes it as a row linked to an expense id, getBitmap reads the file lazily, and delete removes
 * the file.
 */
package au.com.belroza.vehiclelogger.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.utils.AttachmentStorage;

import java.util.Date;

/**
 * Attachment stored against an expense.
 */
public class Attachment {

  private int rowId;
  private Date date;
  private Globals.BLOB_TYPE blobType;
  private Bitmap bitmap = null;
  private String uri;
  
  public Attachment (Cursor cursor, Context c) {
    this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
    // The date column holds epoch milliseconds as text, so a non-numeric value makes parseLong
    // throw.
    this.date = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("date"))));
    this.blobType = Globals.blobTypeById(cursor.getInt(cursor.getColumnIndex("type")));
    this.uri  =cursor.getString(cursor.getColumnIndex("uri"));
  }
  
  public Attachment (Globals.BLOB_TYPE blobType, Bitmap bitmap, String prefix, Context c) {
    this.date = new Date(); 
    this.blobType = blobType;
    this.bitmap = bitmap;
    uri = AttachmentStorage.newFileUri(c,prefix);
    AttachmentStorage.copyIntoDir(AttachmentStorage.getStorageDir(c).getPath(), uri);
  }
  
  public ContentValues toContentValues (int expenseId) {
    ContentValues values = new ContentValues();
    values.put("_expenseid", expenseId);
    values.put("date", date.getTime());
    values.put("type", blobType.dbId);
    values.put("uri", uri);
    return values;
  }
  
  public Bitmap getBitmap () {
    // Rows read from the database start with no bitmap, so the first call loads it from the uri
    // and later calls reuse the cached copy.
    if (bitmap == null)
      bitmap = AttachmentStorage.loadBitmap(uri);
    return bitmap;
  }
  
  public String getUri () {
    return uri;
  }
  
  public void delete () {
    AttachmentStorage.deleteFile(uri);
  }

}
