/*
 * Creates, renames, lists and deletes rows of the tracks table, which holds a name, a description,
 * and creation and update timestamps. As with the other adapters, call open() before any query and
 * close() when finished. The distance, time, count and speed columns are never written here, so
 * they stay NULL for tracks created through this class. Cursors returned to callers must be closed
 * by them.
 */
package com.ixneren.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TracksAdapter extends DBAdapter {
	 public final static String TABLE_NAME_TRACKS = "tracks";
	 public final static String TAG = "TracksAdapter";
	 
	 public final static String ID = "_id";
	 public final static String NAME = "name";
	 public final static String DESC = "desc";
	 public final static String DIST = "distance";
	 public final static String TRACKED_TIME = "tracked_time";
	 public final static String LOCATE_COUNT = "locats_count";
	 public final static String CREATED_DATE = "created_date";
	 public final static String AVG_SPEED = "avg_speed";
	 public final static String MAX_SPEED = "max_speed";
	 public final static String UPDATE_DATE = "update_date";
	 
	 
	 public Context context;
	 /**
	  * Named differently from the db field in the sibling adapters; it stays null until open().
	  */
	 private SQLiteDatabase sqlDB;
     private DB_helper db_help;
     
	 public TracksAdapter(Context _context) {
		 context = _context;
	}	 
	 
	 public TracksAdapter open(){
		 db_help =  new DB_helper(context);
		 sqlDB = db_help.getWritableDatabase();
		 return this;
	 }
	 
	 public void close(){
		 db_help.close();
	 }
	 
	 public Cursor getTrack( long rowId ){
		 // At most one row, since _id is the primary key.
		 Cursor c = sqlDB.query(TABLE_NAME_TRACKS, null , ID+" = "+rowId , null , null, null , null , null);
		 return c;
	 }
	 
	 public long createTrack( String name , String desc){
		 ContentValues values = new ContentValues();
         values.put(NAME , name );
         values.put(DESC , desc);
         Calendar c = Calendar.getInstance();  
	     SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	     String date = sdf.format(c.getTime());
         values.put(CREATED_DATE, date);
         // Both stamps start equal; only UPDATE_DATE changes later, in updateTrack.
         values.put(UPDATE_DATE, date);
		 // NAME is the null-column hack and only applies to an empty values set, which never
		 // happens here. A null name breaks the NOT NULL rule, and insert then returns -1.
		 return sqlDB.insert(TABLE_NAME_TRACKS, NAME, values);
	 }
	 
	 public boolean deleteTrack( long id ){
		 boolean check = false;
		 int num = sqlDB.delete(TABLE_NAME_TRACKS, ID + "=" + id, null);
		 if( num > 0)
			 check = true;
		 return check;
	 }
	 
	 /**
	  * Names are not unique, so this removes every track with that name.
	  */
	 public boolean deleteTrack1( String name ){
		 boolean check = false;
		 int num = sqlDB.delete(TABLE_NAME_TRACKS, NAME + "= ? " , new String[]{ String.valueOf(name) });
		 if( num > 0)
			 check = true;
		 return check;
	 }
	 
	 public Cursor getAllTracks(){
		 // No ORDER BY is given, so SQLite's row order is not guaranteed.
		 Cursor c = sqlDB.query(TABLE_NAME_TRACKS, null, null, null, null, null, null);
		 return c;
	 }
	 
	 /**
	  * Writes NAME, DESC and a fresh UPDATE_DATE. A null name violates NOT NULL, and update then
	  * throws rather than returning false.
	  */
	 public boolean updateTrack( long id , String name , String desc){
		 boolean check = false;
		 ContentValues values = new ContentValues();
         values.put(NAME , name);
         values.put(DESC , desc);
         Calendar c = Calendar.getInstance();  
	     SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
         String date = sdf.format(c.getTime());
         values.put(UPDATE_DATE, date);
         int num = sqlDB.update(TABLE_NAME_TRACKS, values, ID + "=" + id , null);
         if( num > 0)
        	 check = true;
         return check;
	 }
	 
	 
}
