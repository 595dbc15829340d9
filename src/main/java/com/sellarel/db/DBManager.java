/*
 * Keeps one open SQLite handle from DatabaseHelper and offers three groups of operations: one
 * stored user row, a history of route searches, and a list of collected ids. The user row is
 * always the one whose id is 0. Every write runs in its own transaction and commits only once
 * setTransactionSuccessful is reached, so on an exception the message is printed, the change rolls
 * back, and the void caller gets no signal. Each read walks a cursor row by row and returns null
 * if any read fails. The shared db handle must be open: after closeDB, openDatabase has to run
 * before other calls.
 */
package com.sellarel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellarel.entity.Search;
import com.sellarel.entity.User;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	/**
	 * Owns the create and open lifecycle; db is the single handle every method below uses.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new DatabaseHelper(context);
		// Opening here creates the file on first run, so DatabaseHelper.onCreate has seeded the
		// row with id 0 before any method in this class runs.
		db = helper.getWritableDatabase();
		db = helper.getReadableDatabase();

	}
	
	/**
	 * Reassigns db from the helper, which gives a usable handle again after closeDB.
	 */
	public void openDatabase(){
		db = helper.getWritableDatabase();
		db = helper.getReadableDatabase();
	}
	
	/**
	 * Returns a User filled from row id 0, or null if that row cannot be read; after ClearUser the
	 * fields come back as empty strings, not null.
	 */
	public User checkUser(){
		User user = new User();
		Cursor c = db.rawQuery("select * from "
				+ DatabaseHelper.USERTABLE_user + " where id='0'", null);
		// The cursor moves forward before each read, so the loop ends once the last row has been
		// read, or at the first failed read (no row 0). With only row 0 present, it runs once.
		while (!c.isLast()) {
			c.moveToNext();
			try {
				// Indices follow the column order in DatabaseHelper.onCreate: 0 is id, so userid
				// is 1 and idimg is 26, and reordering columns there shifts every index here.
				String userid = c.getString(1);
				String username = c.getString(2);
				String password = c.getString(3);
				String usertype = c.getString(4);
				String tel = c.getString(5);
				String headimg = c.getString(6);
				String driverimg = c.getString(7);
				String isdriver = c.getString(8);
				String company = c.getString(9);
				String trucknumber = c.getString(10);
				String trucktypeid = c.getString(11);
				String trucktype = c.getString(12);
				String trucklengthid = c.getString(13);
				String trucklength = c.getString(14);
				String truckloadid = c.getString(15);
				String truckload = c.getString(16);
				String drivingimg = c.getString(17);
				String isdriving = c.getString(18);
				String truckimg = c.getString(19);	
				String istruck = c.getString(20);
				String truckstate = c.getString(21);
				String score = c.getString(22);
				String state = c.getString(23);
				String truckimgname = c.getString(24);
				String updatetime = c.getString(25);
				String idimg = c.getString(26);
				user.setUserId(userid);
				user.setUsername(username);
				user.setPassword(password);
				user.setUserType(usertype);
				user.setTel(tel);
				user.setHeadImg(headimg);
				user.setDriverImg(driverimg);
				user.setIsDriver(isdriver);
				user.setCompany(company);
				user.setTruckNumber(trucknumber);
				user.setTruckTypeId(trucktypeid);
				user.setTruckType(trucktype);
				user.setTruckLengthId(trucklengthid);
				user.setTruckLength(trucklength);
				user.setTruckLoadId(truckloadid);
				user.setTruckLoad(truckload);
				user.setDrivingImg(drivingimg);
				user.setIsDriving(isdriving);
				user.setTruckImg(truckimg);
				user.setIsTruck(istruck);
				user.setTruckState(truckstate);
				user.setScore(score);
				user.setState(state);
				user.setTruckimgname(truckimgname);
				user.setUpdateTime(updatetime);
				user.setIDImg(idimg);
			} catch (Exception e) {
				System.out.println("查询类别异常：" + e.getMessage());
				// Drops the partly filled User so callers see null rather than a mix of read and
				// unset fields.
				user = null;
				break;
			}
		}
		c.close();
		return user;
	}
	
	
	
	/**
	 * Overwrites every column of row id 0 from the User; String.valueOf turns a null field into
	 * the four-letter text null, not SQL NULL, so a null tel reads back as "null".
	 */
	public void updateUser(User user){
		db.beginTransaction();
		try {
			db.execSQL("update user_table set "
					+ "username=?,"
					+ "password=?,"
					+ "usertype=?,"
					+ "userid=?,"
					+ "tel=?,"
					+ "headimg=?,"
					+ "driverimg=?,"
					+ "isdriver=?,"
					+ "company=?,"
					+ "trucknumber=?,"
					+ "trucktypeid=?,"
					+ "trucktype=?,"
					+ "trucklengthid=?,"
					+ "trucklength=?,"
					+ "truckloadid=?,"
					+ "truckload=?,"
					+ "drivingimg=?,"
					+ "isdriving=?,"	
					+ "truckimg=?,"
					+ "istruck=?,"
					+ "truckstate=?,"
					+ "score=?,"
					+ "state=?,"	
					+ "truckimgname=?,"
					+ "updatetime=?,"
					+ "idimg=? "
					+ "where id='0'", new Object[] {
					String.valueOf(user.getUsername()),
					String.valueOf(user.getPassword()),
					String.valueOf(user.getUserType()),
					String.valueOf(user.getUserId()),
					String.valueOf(user.getTel()),
					String.valueOf(user.getHeadImg()),
					String.valueOf(user.getDriverImg()),
					String.valueOf(user.getIsDriver()),
					String.valueOf(user.getCompany()),
					String.valueOf(user.getTruckNumber()),
					String.valueOf(user.getTruckTypeId()),
					String.valueOf(user.getTruckType()),
					String.valueOf(user.getTruckLengthId()),
					String.valueOf(user.getTruckLength()),
					String.valueOf(user.getTruckLoadId()),
					String.valueOf(user.getTruckLoad()),
					String.valueOf(user.getDrivingImg()),
					String.valueOf(user.getIsDriving()),
					String.valueOf(user.getTruckImg()),
					String.valueOf(user.getIsTruck()),
					String.valueOf(user.getTruckState()),
					String.valueOf(user.getScore()),
					String.valueOf(user.getState()),
					String.valueOf(user.getTruckimgname()),
					String.valueOf(user.getUpdateTime()),
					String.valueOf(user.getIDImg()) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			// Ending without setTransactionSuccessful rolls the update back, which is the path
			// taken after the catch above.
			db.endTransaction();
		}
	}
	
	
	/**
	 * Blanks every column but keeps row id 0 itself, because updateUser and updateUserKey only
	 * update that row and would change nothing if it were gone.
	 */
	public void ClearUser(){
		db.beginTransaction();
		try {
			db.execSQL("update user_table set "
					+ "username='',"
					+ "password='',"
					+ "usertype='',"
					+ "userid='',"
					+ "tel='',"
					+ "headimg='',"
					+ "driverimg='',"
					+ "isdriver='',"
					+ "company='',"
					+ "trucknumber='',"
					+ "trucktypeid='',"
					+ "trucktype='',"
					+ "trucklengthid='',"
					+ "trucklength='',"
					+ "truckloadid='',"	
					+ "truckload='',"
					+ "drivingimg='',"	
					+ "isdriving='',"
					+ "truckimg='',"
					+ "istruck='',"	
					+ "truckstate='',"
					+ "score='',"
					+ "state='',"
					+ "truckimgname='',"
					+ "updatetime='',"
					+ "idimg=''"
					+ "where id='0'");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Only value is bound; key is joined into the SQL text, so it must be an exact user_table
	 * column name, as in updateUserKey("tel", x), or the statement fails and rolls back.
	 */
	public void updateUserKey(String key,String value){
		db.beginTransaction();
		try {
			db.execSQL("update user_table set "
					+ ""+key+"=?"
					+ " where id='0'", new Object[] { String.valueOf(value) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Stores the pair trimmed; a null argument throws on trim inside the try, so nothing is
	 * inserted.
	 */
	public void insertSearch(String chufa,String daoda){
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("chufa", chufa.trim());
			cv.put("daoda", daoda.trim());
			db.insert(DatabaseHelper.USERTABLE_search, null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns search pairs newest first, by descending id, or null if any read fails.
	 */
	public List<Search> checkAllSearch(){
		List<Search> list = new ArrayList<Search>();
		Cursor c = db.rawQuery("select * from "
				+ DatabaseHelper.USERTABLE_search + " ORDER BY id DESC", null);
		// The count test keeps an empty table out of the loop, so it yields an empty list rather
		// than null.
		while (c.getCount() > 0 && !c.isLast()) {
			c.moveToNext();
			try {
				// Column 0 is id; 1 and 2 are chufa and daoda in the order DatabaseHelper creates
				// them.
				String chufa = c.getString(1);
				String daoda = c.getString(2);			
				Search sc = new Search();
				sc.setChufa(chufa);
				sc.setDaoda(daoda);
				list.add(sc);

			} catch (Exception e) {
				System.out.println("数据库异常：" + e.getMessage());
				list = null;
				break;
			}

		}
		c.close();
		return list;
	}
	
	/**
	 * Removes the whole history; with an autoincrement key, new rows keep taking higher ids than
	 * the deleted ones.
	 */
	public void DeleteSearch() {
		db.beginTransaction();
		try {
			db.execSQL("delete from " + DatabaseHelper.USERTABLE_search);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * No duplicate check, so adding the same collectid twice leaves two rows.
	 */
	public void insertCollect(String collectid){
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("collectid", collectid);
			db.insert(DatabaseHelper.USERTABLE_collect, null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Deletes every row with this collectid, duplicates included; an id that is not present
	 * deletes nothing and still commits.
	 */
	public void DeleteCollect(String collectid) {
		db.beginTransaction();
		try {
			db.execSQL("delete from " + DatabaseHelper.USERTABLE_collect+" where collectid=?", new Object[] { collectid });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	public void DeleteAllCollect() {
		db.beginTransaction();
		try {
			db.execSQL("delete from " + DatabaseHelper.USERTABLE_collect);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns collected ids newest first, an empty list for an empty table, or null if a read
	 * fails.
	 */
	public List<String> checkAllCollect(){
		List<String> list = new ArrayList<String>();
		Cursor c = db.rawQuery("select * from "
				+ DatabaseHelper.USERTABLE_collect + " ORDER BY id DESC", null);
		while (c.getCount() > 0 && !c.isLast()) {
			c.moveToNext();
			try {
				String id = c.getString(1);
				list.add(id);
			} catch (Exception e) {
				System.out.println("数据库异常：" + e.getMessage());
				list = null;
				break;
			}

		}
		c.close();
		return list;
	}
	
	/**
	 * Closes the shared handle; calls on it fail until openDatabase runs.
	 */
	public void closeDB() {
		db.close();

	}

}
