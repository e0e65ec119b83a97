/*
 * Defines the single SQLite database file that every table adapter opens, and the schema inside
 * it. The nested DB_helper is what ImageAdapter, LocateAdapter and TracksAdapter build in their
 * open() methods. The first open on a device runs onCreate, which creates four tables: tracks,
 * image, locate and userinfo. Most column names come from constants in those adapters, so the
 * adapters and this schema must agree. onUpgrade drops the tables and recreates them, discarding
 * their rows.
 */
package com.ixneren.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//数据库封装类


public class DBAdapter {

	/**
	 * Raising VERSION above the version stored on the device makes SQLiteOpenHelper call onUpgrade.
	 * While it stays 1, only onCreate ever runs.
	 */
	private static final String TAG = "DBAdapter";
	/**
	 * Every adapter's helper opens this same file, so all four tables share one database.
	 */
	private static final String DATABASE_NAME = "db_photos" ;
	private static final int VERSION = 1;
	
	/**
	 * Subclasses call this implicitly; DBAdapter itself holds no state.
	 */
	public DBAdapter() {}
	
	
	/**
	 * Non-static inner class, so creating one needs an enclosing DBAdapter; the adapters create it
	 * inside their own instance methods, where their own instance fills that role.
	 */
	public class DB_helper extends SQLiteOpenHelper{
		public DB_helper(Context context ){
			// A null cursor factory makes queries return the platform's default cursor type.
			super( context , DATABASE_NAME , null , VERSION);
		}
		
		//create the tables
		@Override
		public void onCreate(SQLiteDatabase db) {
//    		TracksTable
			{
			// Each table is built in its own brace block so the name sql_0 can be reused. Changing
			// a column constant only affects new installs; an existing database keeps its old
			// columns unless VERSION is raised.
			StringBuilder sql_0 = new StringBuilder();
			sql_0.append( "create table ").append( TracksAdapter.TABLE_NAME_TRACKS );
			// The primary key is named "_id", which Android cursor adapters expect. With
			// AUTOINCREMENT, ids of deleted rows are not handed out again.
			sql_0.append("(").append( TracksAdapter.ID ).append(" INTEGER PRIMARY KEY AUTOINCREMENT," );
			sql_0.append( TracksAdapter.NAME  ).append( " text not null," );
			sql_0.append( TracksAdapter.DESC ).append( " text , " );
			
			// "long" is not an SQLite type name; by SQLite's affinity rules these columns get
			// NUMERIC affinity.
			sql_0.append( TracksAdapter.DIST ).append( " long ," );
			sql_0.append( TracksAdapter.TRACKED_TIME ).append( " long , " );
			sql_0.append( TracksAdapter.LOCATE_COUNT ).append( " integer,");
			sql_0.append( TracksAdapter.CREATED_DATE).append( " text , ");
			sql_0.append( TracksAdapter.AVG_SPEED).append( " long ," );
			sql_0.append( TracksAdapter.MAX_SPEED).append( " long,");
			sql_0.append( TracksAdapter.UPDATE_DATE).append( " text );" );
			Log.i("my tract map :" , "create  table dt_itracts sql0------------" +sql_0.toString());
			db.execSQL( sql_0.toString() );
			}
//    		ImageTablr  name image
			{
			StringBuilder sql_0 = new StringBuilder();
			sql_0.append( " create table " ).append( ImageAdapter.TABLE_NAME_IMAGE );
			sql_0.append( " (" ).append( ImageAdapter.ID ).append( " INTEGER PRIMARY KEY AUTOINCREMENT,");
			// The track id must be present, but no foreign key is declared, so deleting a track
			// leaves its image and locate rows in place.
			sql_0.append( ImageAdapter.TRACKID ).append( " INTEGER not null," );
			// A type name containing "DOUB" gets REAL affinity in SQLite.
			sql_0.append( ImageAdapter.LON ).append( " double  ," );
			sql_0.append( ImageAdapter.LAT ).append( " double , " );
			sql_0.append( ImageAdapter.ALT ).append( " double , " );
			sql_0.append( ImageAdapter.THUMB ).append( " text, ");
			sql_0.append( ImageAdapter.MINITHUMB ).append( " text, ");
			sql_0.append( ImageAdapter.PRETHUMB ).append( " text, ");
			sql_0.append( ImageAdapter.IMAGE ).append( " text, ");
			sql_0.append( ImageAdapter.NAME ).append( " text, ");
			sql_0.append( ImageAdapter.ALBUM ).append( " text, ");
			sql_0.append( ImageAdapter.TAKE_ADDRESS ).append( " text, ");
			sql_0.append( ImageAdapter.CREATED_DATE ).append( " text, ");
			sql_0.append( ImageAdapter.STATE ).append( " INTEGER, ");
			sql_0.append( ImageAdapter.TYPE ).append( " INTEGER, ");
			sql_0.append( ImageAdapter.NOTE ).append( " text, ");
			sql_0.append( ImageAdapter.AUTHOR ).append( " text, ");
			sql_0.append( ImageAdapter.RESOLUTION ).append(" INTEGER, ");
			sql_0.append( ImageAdapter.SERVERPHOTOID).append( " text, ");
			sql_0.append( ImageAdapter.SERVERTAKETIME).append( " text, ");
			sql_0.append( ImageAdapter.ATTENTION).append( " INTEGER, ");
			sql_0.append( ImageAdapter.PUBLISH).append( " text);" );
			Log.i("DBAdapter" , "create table dt_locat sqll --------------" +sql_0.toString());
			db.execSQL( sql_0.toString() );
			}
			{
			StringBuilder sql_0 = new StringBuilder();
			sql_0.append( " create table " ).append( LocateAdapter.TABLE_NAME_LOCAT );
			sql_0.append( " (" ).append( LocateAdapter.ID ).append( " INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql_0.append( LocateAdapter.TRACKID ).append( " INTEGER not null," );
			sql_0.append( LocateAdapter.LON ).append( " double  ," );
			sql_0.append( LocateAdapter.LAT ).append( " double , " );
			sql_0.append( LocateAdapter.ALT ).append( " double , " );
			sql_0.append( LocateAdapter.CREATED_DATE ).append( " text);" );

			Log.i("DBAdapter" , "create table dt_locat sql2 --------------" +sql_0.toString());
			db.execSQL( sql_0.toString() );
			}
			{
			StringBuilder sql_0 = new StringBuilder();
			// This table is named with literals rather than constants. onUpgrade drops
			// UserAdapter.TABLE_NAME_USER. If that constant does not equal "userinfo", the table
			// survives the drop, and this CREATE then fails during the upgrade.
			sql_0.append( " create table " ).append( "userinfo" );
			sql_0.append( " (" ).append( "_id" ).append( " INTEGER PRIMARY KEY AUTOINCREMENT,");
			sql_0.append( "username" ).append( " text not null," );
			sql_0.append( "password" ).append( " text not null," );
			sql_0.append( "phone" ).append( " text," );
			sql_0.append( "email" ).append( " text not null);" );
			Log.i("DBAdapter" , "create table dt_locat sql3 --------------" +sql_0.toString());
			db.execSQL( sql_0.toString() );
			}
		}
	
		
		/**
		 * Called only when the stored version is lower than VERSION.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The tables must be dropped first because none of the CREATE statements in onCreate
			// use IF NOT EXISTS.
			db.execSQL("DROP TABLE IF EXISTS " + TracksAdapter.TABLE_NAME_TRACKS + ";");
    		db.execSQL("DROP TABLE IF EXISTS " + ImageAdapter.TABLE_NAME_IMAGE + ";");
    		db.execSQL("DROP TABLE IF EXISTS " + LocateAdapter.TABLE_NAME_LOCAT + ";");
    		db.execSQL("DROP TABLE IF EXISTS " + UserAdapter.TABLE_NAME_USER + ";");
	        // Rebuilds the empty schema on the same connection, inside the transaction
	        // SQLiteOpenHelper wraps around an upgrade.
	        onCreate(db);
		}
		
	}
	
}
