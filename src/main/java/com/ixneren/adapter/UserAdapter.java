/*
 * Wraps the userinfo table of a SQLite database. open() builds a DB_helper from the stored Context
 * and takes a writable database, the query and write methods run against that handle, and close()
 * shuts the helper. open() must be called before any other method, because sqlDB stays null until
 * then.
 */
package com.ixneren.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserAdapter extends DBAdapter {

    /************** USER TABLE ***************/

	private DB_helper db_help;

	/**
	 * Set only by open(). Every query, insert, update and delete goes through it.
	 */
	private SQLiteDatabase sqlDB;

    public Context context;

    public static final String TAG = "UserAdapter";

    public static final String TABLE_NAME_USER 	= "userinfo";

    public static final String ID   			= "_id";

    public static final String USERNAME 		= "username";

    public static final String PASSWORD 		= "password";

    public static final String PHONE			= "phone";

    public static final String EMAIL			= "email";

    public UserAdapter( Context mCtx ){

        this.context = mCtx;
    }

	/**
	 * open database for operate
     */
	public UserAdapter open(){

        db_help = new DB_helper( context );

        sqlDB = db_help.getWritableDatabase();

		return this;
	}

	/**
	 * close database connect
     */
	public void close(){

		db_help.close();
	}

    /**
     * get user's information
     * @param rowId
     * @return
     */
    public Cursor get( long rowId ){

        // Null columns select every column, and the where clause matches _id against rowId, so the
        // cursor holds one row or none. The caller must close it.
        Cursor c = sqlDB.query( TABLE_NAME_USER, null,
                ID + " = " + rowId,
                null, null, null, null, null);
        return c;
    }

    /**
     * save user's information
     * @param username
     * @param password
     * @param phone
     * @param email
     * @return
     */
    public long create( String username, String password, String phone,
                        String email ){

    	// A null argument is stored as SQL NULL in that column.
    	ContentValues values = new ContentValues();

        values.put( USERNAME, username );

        values.put( PASSWORD, password );

        values.put( PHONE, phone );

        values.put( EMAIL, email );

        // The second argument names the column SQLite may set to NULL when values is empty. The
        // result is the new row id, or -1 when the insert fails.
        return sqlDB.insert( TABLE_NAME_USER, USERNAME, values);
    }

    /*
     * 根据ID删除记录
     * */
    public boolean delete( long id ){

    	boolean check = false;

        // Returns true only when a row with that _id was removed, so an unknown id gives false.
        int num = sqlDB.delete( TABLE_NAME_USER, ID + "=" + id, null );

        if( num > 0 ){

        	check = true;
        }
        return check;
    }

    /*
     * 删除整个user表
     * */
    public boolean deleteAll(){

    	boolean check = false;

        // A null where clause removes every row but keeps the table itself. On an already empty
        // table num is 0 and false is returned.
        int num = sqlDB.delete( TABLE_NAME_USER, null, null );

        if( num > 0 ){

        	check = true;
        }
        return check;
    }

    /*
     * 取出用户表的所有数据
     * */
    public Cursor getAll(){

        // Returns all columns of all rows, in no set order, and the caller closes the cursor.
        Cursor c = sqlDB.query( TABLE_NAME_USER, null, null, null, null, null, null );

        return c;
    }

    /**
     * update user's information
     * @param id
     * @param username
     * @param password
     * @param phone
     * @param email
     * @return
     */
    public boolean update( long id, String username, String password,
                           String phone, String email ){

    	boolean check = false;

    	// Every column is overwritten, so a caller who wants to keep a field must pass its current
    	// value.
    	ContentValues values = new ContentValues();

        values.put( USERNAME, username );

        values.put( PASSWORD, password );

        values.put( PHONE, phone );

        values.put( EMAIL, email );

        int num = sqlDB.update( TABLE_NAME_USER, values, ID + "=" + id, null );

        if( num > 0 ){

        	check = true;
        }
        return check;
    }

}
