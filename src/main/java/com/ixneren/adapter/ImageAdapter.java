/*
 * Reads and writes rows of the image table: paths to the image and its thumbnails, coordinates,
 * metadata and server fields. Call open() before any query and close() afterwards. Every query
 * returns a raw Cursor, which the caller must close. createPhoto stamps each row with the current
 * time. The search and listing methods sort on that text, newest first. STATE separates rows into
 * the three lists that getUnUploadPhoto, getUploadPhoto and getDownloadPhoto return, for values 0,
 * 1 and 2.
 */
package com.ixneren.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Subclassing DBAdapter lets this class create the inner DB_helper. DBAdapter.onCreate also reads
 * these constants to build the image table.
 */
public class ImageAdapter extends DBAdapter {
	 public final static String TABLE_NAME_IMAGE = "image";
	 public final static String TAG = "ImageAdapter";
	 
	 public final static String ID = "_id";
	 public final static String TRACKID = "track_id";
	 public final static String LON = "Longitude";
	 public final static String LAT = "Latitude";
	 public final static String ALT = "Altitude";

	 public final static String THUMB = "thumbimage_path";//缩略图
	 public final static String MINITHUMB = "minithumbimage_path";//小缩略图
	 public final static String PRETHUMB = "previewthumb_path";//预览图
	 public final static String IMAGE = "image_path";
	 public final static String NAME = "image_name";

	 public final static String ALBUM = "album";
	 public final static String TAKE_ADDRESS = "take_address";
	 public final static String CREATED_DATE = "created_date";
	 public final static String STATE = "state";
	 public final static String NOTE = "note";
	 public final static String AUTHOR = "author";
	 public final static String TYPE = "phototype";
	 public final static String RESOLUTION = "resolution";
	 public final static String SERVERPHOTOID = "server_photoid"; 
	 public final static String SERVERTAKETIME = "server_taketime";	
	 public final static String ATTENTION = "attention";	
	 public final static String PUBLISH = "publish";	
	 
	 public Context context;
	 /**
	  * Remains null until open() runs, so any query before then throws NullPointerException.
	  */
	 private SQLiteDatabase db;
     private DB_helper db_help;
     
	 public ImageAdapter(Context _context) {
		 context = _context;
	}	 
	 
	 /**
	  * Returns this so calls can chain, e.g. new ImageAdapter(ctx).open(). The first
	  * getWritableDatabase on a device runs DB_helper.onCreate.
	  */
	 public ImageAdapter open(){
		 db_help = new DB_helper( context );
		 db = db_help.getWritableDatabase();
		 return this;
	 }
	 
	 /**
	  * Closing the helper closes the database it opened; calling close before open throws, because
	  * db_help is still null.
	  */
	 public void close(){
		 db_help.close();
	 }
	 
	 public Cursor getPhotoInfo(String thumbname ){
		 // Exact match on the thumbnail path. String.valueOf on a null argument gives the text
		 // "null", so a null name matches only that literal.
		 Cursor c = db.query(TABLE_NAME_IMAGE , null , THUMB+"= ? " , new String[]{ String.valueOf(thumbname) } , null ,null ,null , null);
		 return c;
	 }
	 
	 public Cursor getPhotoInfo1(int photoID ){
		 // The int is written straight into the selection; being numeric, it can only form a plain
		 // equality test on _id.
		 Cursor c = db.query(TABLE_NAME_IMAGE , null , ID+"= "+photoID+" " , null , null ,null ,null , null);
		 return c;
	 }
	 
	 public Cursor getPhotoInfo2(String serverPhotoID ){
		 Cursor c = db.query(TABLE_NAME_IMAGE , null , SERVERPHOTOID+"= ? " , new String[]{ String.valueOf(serverPhotoID) } , null ,null ,null , null);
		 return c;
	 }
	 
	 public Cursor getPhotoNote(String serverPhotoID ){
		 // Runs the same query as getPhotoInfo2 and returns every column of the matching rows, not
		 // just the note.
		 Cursor c = db.query(TABLE_NAME_IMAGE , null , SERVERPHOTOID+"= ? " , new String[]{ String.valueOf(serverPhotoID) } , null ,null ,null , null);
		 return c;
	 }
	 
	 /**
	  * The first argument is stored as the track id, not the row id. Returns the new _id, or -1 if
	  * the insert fails. PUBLISH is not set, so it starts as NULL; null Double arguments are
	  * stored as NULL.
	  */
	 public long createPhoto( int id ,Double longitude,Double latitude,Double altitude, String thumbFile,String miniThumbFile,String preview,String imageFile,String imageName,
			 String address , String album, int state,String note,String author,String type,int resolution,String serverphotoID,String serverTakeTime,int attention  ){
		 ContentValues values = new ContentValues();
		 values.put(TRACKID , id );
		 values.put(LON, longitude);
		 values.put(LAT, latitude);
		 values.put(ALT, altitude);
		 values.put(THUMB, thumbFile);
		 values.put(MINITHUMB , miniThumbFile);
		 values.put(PRETHUMB , preview);
		 values.put(IMAGE , imageFile);
		 values.put(NAME, imageName);
		 Calendar c = Calendar.getInstance();  
	     // This zero-padded pattern sorts as text in time order, which the DESC orderings and the
	     // prefix LIKE in getSearchPhoto rely on. LocateAdapter and TracksAdapter use a different
	     // pattern.
	     SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     String date = sdf.format(c.getTime());
		 values.put(CREATED_DATE, date );
		 values.put(TAKE_ADDRESS, address);
		 values.put(ALBUM, album );
		 values.put(NOTE, note);
		 values.put(STATE, state);
		 values.put(AUTHOR, author );
		 values.put(TYPE, type );
		 values.put(RESOLUTION, resolution );
		 values.put(SERVERPHOTOID, serverphotoID );
		 values.put(SERVERTAKETIME, serverTakeTime );
		 values.put(ATTENTION, attention );
		 return db.insert(TABLE_NAME_IMAGE, null, values);
	 }
	 public Cursor getAllPhoto(){
		 String createDate = CREATED_DATE+" DESC";
		 // Rows whose latitude or longitude is exactly 0.0 are left out. So are rows where either
		 // is NULL, because a comparison with NULL is never true.
		 String where = LAT +" <> 0.0 and "+LON +" <> 0.0 ";
		 Cursor c = db.query(TABLE_NAME_IMAGE, null, where, null, null, null, createDate, null);
		 return c;
	 }
	 
	 // type 6 and state 3 mean "any"; empty strings are not filtered
	 public Cursor getSearchPhoto(String author,int type,int state,String album,String takedate ){
		 String createDate = CREATED_DATE+" DESC";
		 StringBuffer whereBuffer=new StringBuffer();
		 ArrayList<String> whereArgs = new ArrayList<String>();
		 if(!author.equals("")){	 
				 whereBuffer.append(AUTHOR);
				 whereBuffer.append(" = ? ");
				 whereArgs.add(author);
		 }
		 if(type!=6){
			 Log.e(TAG, "whereBuffer.length() === "+whereBuffer.length());
			if(whereBuffer.length()>0){
				whereBuffer.append(" and ");
				
			}
			// type and state are written into the SQL as numbers; only the string filters use
			// bound arguments.
			whereBuffer.append(TYPE);
			 whereBuffer.append(" = ");
			 whereBuffer.append(type);
			 whereBuffer.append(" ");
			 
		 }
		 if(state!=3){
			 Log.e(TAG, "whereBuffer.length() === "+whereBuffer.length());
				if(whereBuffer.length()>0){
					whereBuffer.append(" and ");
					
				}
				 whereBuffer.append(STATE);
				 whereBuffer.append(" = ");
				 whereBuffer.append(state);
				 whereBuffer.append(" ");
				
		 }
		 if(!album.equals("")){
			 Log.e(TAG, "whereBuffer.length() === "+whereBuffer.length());
			 if(whereBuffer.length()>0){
				 whereBuffer.append(" and ");
					
				}
				 whereBuffer.append(ALBUM);
				 whereBuffer.append(" = ? ");
				 whereArgs.add(album);
				 
		 }
		 if(!takedate.equals("")){
			 Log.e(TAG, "whereBuffer.length() === "+whereBuffer.length());
			 if(whereBuffer.length()>0){
				 whereBuffer.append(" and ");
					
				}
				 whereBuffer.append(CREATED_DATE);
				 whereBuffer.append(" like ?");
				 // The trailing % turns LIKE into a prefix match on the stored timestamp text, so
				 // a year-month prefix matches every photo taken that month.
				 whereArgs.add(takedate + "%");
				 
		 }
		 
		 Cursor c = db.query(TABLE_NAME_IMAGE, null, whereBuffer.toString(), whereArgs.toArray(new String[0]), null, null, createDate, null);
		 return c;
	 }
	 
	 public Cursor getUnUploadPhoto(){
		 
		  String  orderby = CREATED_DATE + " DESC";
		  // Rows with state 0, newest first; the two methods below differ only in the state value,
		  // 1 and 2.
		  String where = STATE + " = 0"; 
		  Cursor c = db.query(TABLE_NAME_IMAGE, null, where, null, null, null, orderby, null);
		  return c;
	 }

	 public Cursor getUploadPhoto(){
		  String  orderby = CREATED_DATE + " DESC";
		  String where = STATE + " = 1";
		  Cursor c = db.query(TABLE_NAME_IMAGE, null, where, null, null, null, orderby, null);
		  return c;
	 }
	 
	 public Cursor getDownloadPhoto(){
		  String  orderby = CREATED_DATE + " DESC";
		  String where = STATE + " = 2"; 
		  Cursor c = db.query(TABLE_NAME_IMAGE, null, where, null, null, null, orderby, null);
		  return c;
	 }
	 
	 public boolean deletePhoto( long id ){
		 boolean check = false;
		 // Returns true when at least one row was removed; false when no row has that id.
		 int num = db.delete(TABLE_NAME_IMAGE, ID + "=" + id, null);
		 if( num > 0)
			 check = true;
		 return check;
	 }
	 
	 public boolean deletePhoto( String serverID ){
		 boolean check = false;
		 // Can delete several rows if they share a server id; true means at least one went.
		 int num = db.delete(TABLE_NAME_IMAGE, SERVERPHOTOID + "=?", new String[]{ String.valueOf(serverID) });
		 if( num > 0)
			 check = true;
		 return check;
	 }
	 
	 /**
	  * Overwrites every listed column, storing NULL for null strings. Track, coordinates, dates
	  * and server fields are left as they were.
	  */
	 public boolean update0(long id ,String name ,String file, String thumbFile,String miniThumbFile, String preview , String add,String album,int state,int type,String note,String author,int resolution){
		 boolean check = false;
		 ContentValues values = new ContentValues();
		 values.put(NAME , name );
	     values.put(IMAGE,file);
	     values.put(THUMB, thumbFile);
	     values.put(MINITHUMB, miniThumbFile);
	     values.put(PRETHUMB, preview);
		 values.put(TAKE_ADDRESS , add );
		 values.put(ALBUM,album);
		 values.put(NOTE,note);
		 values.put(STATE,state);
		 values.put(TYPE, type );
		 values.put(AUTHOR, author );
		 values.put(RESOLUTION, resolution );
		 int num = db.update(TABLE_NAME_IMAGE, values, ID +"=" + id , null);
		 if(num > 0)
			 check = true;
		 return check;
	 }
	 
	 /**
	  * Same as update0, but leaves the name and all file paths unchanged.
	  */
	 public boolean update1(long id , String add,String album,int state,int type,String note,String author,int resolution){
		 boolean check = false;
		 ContentValues values = new ContentValues();
		 values.put(TAKE_ADDRESS , add );
		 values.put(ALBUM,album);
		 values.put(NOTE,note);
		 values.put(STATE,state);
		 values.put(TYPE, type );
		 values.put(AUTHOR, author );
		 values.put(RESOLUTION, resolution );
		 int num = db.update(TABLE_NAME_IMAGE, values, ID +"=" + id , null);
		 if(num > 0)
			 check = true;
		 return check;
	 }
	 
	 /**
	  * A null serverPhotoID keeps the stored server id, but a null publish overwrites PUBLISH with
	  * NULL.
	  */
	 public boolean update2(long id , int state,String serverPhotoID,String publish){
		 boolean check = false; 
		 ContentValues values = new ContentValues();
		 values.put(STATE,state);
		 values.put(PUBLISH, publish);
		 if(serverPhotoID!=null){
		 values.put(SERVERPHOTOID, serverPhotoID);
		 }		 
		 int num = db.update(TABLE_NAME_IMAGE, values, ID +"=" + id , null);
		 if(num > 0)
			 check = true;
		 return check;
	 }
	 
	 /**
	  * Null name, path, note or author arguments are skipped. Address, album and type are always
	  * written.
	  */
	 public boolean update3(long id ,String name ,String file, String thumbFile,String miniThumbFile, String preview , String Author,String add,String album,long type,String note,String author){
		 boolean check = false;
		 ContentValues values = new ContentValues();
		 if(name!=null){
			 values.put(NAME , name );
		 }
		 if(file!=null){ 
			 values.put(IMAGE,file);
		 }
		 if(thumbFile!=null){ 
			 values.put(THUMB, thumbFile);
		 }
		 if(miniThumbFile!=null){ 
			 values.put(MINITHUMB, miniThumbFile);
		 }
		 if(preview!=null){ 
			 values.put(PRETHUMB, preview);
		 }
		 values.put(TAKE_ADDRESS , add );
		 values.put(ALBUM,album);
		 if(note!=null){
			 values.put(NOTE,note);
		 }
		 // STATE is not written here, so the row stays in whichever state list it was in.
		 values.put(TYPE, type );
		 if(author!=null){
			 values.put(AUTHOR, author );
		 }
		 int num = db.update(TABLE_NAME_IMAGE, values, ID +"=" + id , null);
		 if(num > 0)
			 check = true;
		 return check;
	 }
	 
	 /**
	  * Writes only the note; true when the row with this _id exists.
	  */
	 public boolean update4(long id , String note){
		 boolean check = false;
		 ContentValues values = new ContentValues();
		 values.put(NOTE,note);
		 int num = db.update(TABLE_NAME_IMAGE, values, ID +"=" + id , null);
		 if(num > 0)
			 check = true;
		 return check;
	 }
}
