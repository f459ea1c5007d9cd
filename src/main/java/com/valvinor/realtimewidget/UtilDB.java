/*
 * Stores, per exchange id, a text of trading pairs and a time stamp in the SQLite table "pairstb"
 * of database "symdb". Rows are added with addPairs and read by exchange id or all at once.
 * updatePairs replaces a row's pairs and stamps the current time.
 */
package com.valvinor.realtimewidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class UtilDB extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "symdb";
	private static final String TABLE_Pairs = "pairstb";

	private static final String KEY_ID = "id";
	private static final String KEY_EXID = "exid";
	private static final String KEY_TIME= "time";
	private static final String KEY_PAIRS= "pairs";

	public UtilDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order id, exid, time, pairs is what the readers' cursor indexes 1 to 3 rely
		// on.
		String CREATE_PAIRS_TABLE = "CREATE TABLE " + TABLE_Pairs + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_EXID + " INTEGER,"+ KEY_TIME + " INTEGER,"
				+ KEY_PAIRS + " TEXT" + ")";
		db.execSQL(CREATE_PAIRS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored rows and rebuilds the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Pairs);
		onCreate(db);
	}

	void addPairs(Pairs pp) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_EXID, pp.exID);
		values.put(KEY_TIME, pp.time);
		values.put(KEY_PAIRS, pp.symbols);
		db.insert(TABLE_Pairs, null, values);
		db.close();
	}

	/**
	 * The row of exchange id, or null when it has none.
	 */
	Pairs getPairs(int exID) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only one row is read even if several share the exchange id, because exid carries no
		// unique constraint.
		Cursor cursor = db.query(TABLE_Pairs, null, KEY_EXID + "=?", new String[]{String.valueOf(exID)}, null, null, null);
		Pairs p = null;
		if (cursor.moveToFirst())
			p=new Pairs(cursor.getInt(1),cursor.getInt(2),cursor.getString(3));
		cursor.close();
		return p;
	}

	public List<Pairs> getAllPairs() {
		List<Pairs> p = new ArrayList<Pairs>();
		String selectQuery = "SELECT  * FROM " + TABLE_Pairs;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Pairs pp=new Pairs(cursor.getInt(1),cursor.getInt(2),cursor.getString(3));
				p.add(pp);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return p;
	}

	public int updatePairs(int exID,String pairs) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_EXID, exID);
		// Stamps the current epoch second and returns the count of rows changed, which is 0 when
		// no row has this exchange id.
		values.put(KEY_TIME, (int)(System.currentTimeMillis()/1000));
		values.put(KEY_PAIRS, pairs);
		return db.update(TABLE_Pairs, values, KEY_EXID + "=" + exID, null);
	}

	public int addPairs(int exID,String pairs) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_EXID, exID);
		// New rows get time 0. The result is the new row id, or -1 when the insert fails, cast to
		// int.
		values.put(KEY_TIME, 0);
		values.put(KEY_PAIRS, pairs);
		return (int)db.insert(TABLE_Pairs,  null, values);
	}
}
