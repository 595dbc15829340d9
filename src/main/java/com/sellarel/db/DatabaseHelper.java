/*
 * Names the database file and its version, and creates three tables on first open: a user table
 * seeded with one fixed row, a search history, and a collect list. DBManager uses the table name
 * constants in its queries. It also reads the user columns by position, so the column order here
 * fixes the cursor indices there.
 */
package com.sellarel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	// 数据库版本
	private static final int VERSION = 1;
	// 数据库名字
	public static final String DBNAME = "sellarel.db";

	public static final String USERTABLE_user = "user_table";
	public static final String USERTABLE_search = "search_table";
	public static final String USERTABLE_collect = "collect_table";

	public DatabaseHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ USERTABLE_user
				+ " (id integer primary key autoincrement, "
				+ "userid varchar(5),"
				+ "username varchar(50),"
				+ "password varchar(50),"
				+ "usertype varchar(50),"
				+ "tel varchar(50),"
				+ "headimg varchar(50),"
				+ "driverimg varchar(50),"
				+ "isdriver varchar(5),"
				+ "company varchar(50),"
				+ "trucknumber varchar(50),"
				+ "trucktypeid varchar(5),"
				+ "trucktype varchar(50),"
				+ "trucklengthid varchar(5),"
				+ "trucklength varchar(50),"
				+ "truckloadid varchar(5),"	
				+ "truckload varchar(50),"
				+ "drivingimg varchar(50),"	
				+ "isdriving varchar(5),"
				+ "truckimg varchar(50),"
				+ "istruck varchar(5),"	
				+ "truckstate varchar(5),"
				+ "score varchar(5),"
				+ "state varchar(5),"
				+ "truckimgname varchar(50),"
				+ "updatetime varchar(5),"
				+ "idimg varchar(50)"
				+ ")");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ USERTABLE_search
				+ " (id integer primary key autoincrement, "
				+ "chufa varchar(50),"
				+ "daoda varchar(50)"
				+ ")");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ USERTABLE_collect
				+ " (id integer primary key autoincrement, "
				+ "collectid varchar(50)"
				+ ")");
		
		// Seeds the one user row with id 0 and empty strings, which every DBManager user method
		// reads or updates; a failure is printed and rolled back, leaving the table empty.
		db.beginTransaction();
		try {		
			db.execSQL("insert into user_table values ("
					+ "'0','','','','','','','','','','',"
					+ "'','','','','','','','','','',"
					+ "'','','','','','')");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}


	}

	/**
	 * Runs only when VERSION is raised above the installed one; each table gets a column named
	 * other at the end, so existing column positions and DBManager's indices stay the same.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE user_table ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE search_table ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE collect_table ADD COLUMN other STRING");
	}
}
