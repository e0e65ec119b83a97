/*
 * Stores and reads location points in the locate table, each tagged with a track id and the time
 * it was saved. The open/close order is the same as in the other adapters: open() builds the
 * helper and writable database, and close() releases them. Queries return raw Cursors that the
 * caller closes.
 */
package com.ixneren.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocateAdapter extends DBAdapter {
	 public final static String TABLE_NAME_LOCAT = "locate";
	 public final static String TAG = "LocateAdapter";
	 
	 public final static String ID = "_id";
	 public final static String TRACKID = "track_id";
	 public final static String LON = "Longitude";
	 public final static String LAT = "Latitude";
	 public final static String ALT = "Altitude";
	 public final static String CREATED_DATE = "created_date";
	 
	 
	 public Context context;
	 private SQLiteDatabase db;
     private DB_helper db_help;
     
	 public LocateAdapter(Context _context) {
		 context = _context;
	}	 
	 
	 public LocateAdapter open(){
		 db_help =  new DB_helper(context);
		 db = db_help.getWritableDatabase();
		 return this;
	 }
	 
	 public void close(){
		 db_help.close();
	 }
	 
	 /**
	  * Looks up by the row's own _id, not by track id; the cursor has zero or one row.
	  */
	 public Cursor getLocate ( long id ){
		 Cursor c = db.query(TABLE_NAME_LOCAT , null , ID +"=" + id , null , null ,null ,null , null);
		 return c;
	 }
	 
	 /**
	  * The first argument becomes the track id. Returns the new row id, or -1 on failure.
	  */
	 public long createLocate( long id ,Double longitude,Double latitude,Double altitude ){
		 ContentValues values = new ContentValues();
		 values.put(TRACKID , id );
		 values.put(LON, longitude);
		 values.put(LAT, latitude);
		 values.put(ALT, altitude);
		 Calendar c = Calendar.getInstance();  
	     // This pattern differs from ImageAdapter's, so timestamps from the two tables do not
	     // compare as text.
	     SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	     String date = sdf.format(c.getTime());
		 values.put(CREATED_DATE, date);
		 return db.insert(TABLE_NAME_LOCAT, null, values);
	 }
	 
	 public Cursor getAllLocate(){
		 // Rows from every track are ordered by coordinates, longitude first, not by time.
		 String orderby = LON + "," + LAT;
		 Cursor c = db.query(TABLE_NAME_LOCAT, null, null, null, null, null, orderby, null);
		 return c;
	 }
	 
	 public boolean deleteLocate( long id ){
		 boolean check = false;
		 int num = db.delete(TABLE_NAME_LOCAT, ID + "=" + id, null);
		 if( num > 0)
			 check = true;
		 return check;
	 }
	 
	 
}
