/*
 * Stores a two-level list of currency entries in a SQLite table. Parent rows carry a coin id and a
 * parent id of -1, and child rows carry -1 as coin id and the row id of their parent. addParent
 * and addChild return the new row id, which callers pass back as parent_id or to the delete
 * methods. getAllCyConfig reads every row, splits parents from children and attaches each child to
 * its parent's list, so the top level holds only parents. A few values also live in the default
 * SharedPreferences, reached through an Editor that getInstance sets up.
 */
package com.valvinor.realtimewidget;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.valvinor.global.U;

import java.util.ArrayList;

public class RTWDBCy extends SQLiteOpenHelper {

    private static RTWDBCy ourInstance;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mSe;

    private static final int DB_VERSION = 100;
    private static final String DB_NAME = "_rtwdbcy_";
    private static final String DB_EXCNT = "_cyexcnt_";

    private static final String TABLE_IDS = "widscy";
    private static final String _ID = "_dbid";
    private static final String EX_ID = "_exid";

    private static final String COIN_ID = "coinid";
    private static final String EX_CFG1 = "cfg1";
    private static final String EX_CFG2 = "cfg2";
    private static final String EX_PARENT_ID = "_refid"; //-1 if parent otherwise refer to parent id
    private static final String EX_PAIR = "_cmp";
    private static final String DB_LASTCY = "_favlastcy_";

    /**
     * Written into cfg2 of every new row; no method in this class reads it back.
     */
    private static final String TABLE_SPEC = "(#JF(Cy";


    private RTWDBCy(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order fixes the indexes read in getAllCyConfig: _dbid 0, coinid 1, _refid 2,
        // _exid 3, _cmp 4.
        String query = "CREATE TABLE " + TABLE_IDS + "(" + _ID + " INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                COIN_ID + " INTEGER," +
                EX_PARENT_ID + " INTEGER," +
                EX_ID + " INTEGER," +
                EX_PAIR + " TEXT," +
                EX_CFG1 + " INTEGER," +
                EX_CFG2 + " TEXT" +
                ")";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //nothing to upgrade
    }

    /**
     * Returns the new _dbid, or -1 when the insert fails, since SQLiteDatabase.insert reports
     * failure that way.
     */
    public int addParent(int coinid, int ex, String pair) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(COIN_ID, coinid);
        values.put(EX_PARENT_ID, -1);
        values.put(EX_ID, ex);

        values.put(EX_PAIR, pair);

        values.put(EX_CFG1, -1);
        values.put(EX_CFG2, TABLE_SPEC);

        long res = db.insert(TABLE_IDS, null, values);
        db.close();

        return (int) res;
    }

    public int addChild(int parent_id, int ex, String pair) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(COIN_ID, -1);
        values.put(EX_PARENT_ID, parent_id);
        values.put(EX_ID, ex);

        values.put(EX_PAIR, pair);

        values.put(EX_CFG1, -1);
        values.put(EX_CFG2, TABLE_SPEC);

        long res = db.insert(TABLE_IDS, null, values);
        db.close();

        return (int) res;
    }

    public ArrayList<CyConfig> getAllCyConfig() {

        ArrayList<CyConfig> arr_child = new ArrayList<>();
        ArrayList<CyConfig> arr_parent = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_IDS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                int dbid = cursor.getInt(0);
                int coinid = cursor.getInt(1);
                int parentid = cursor.getInt(2);
                int exid = cursor.getInt(3);
                CyConfig config = new CyConfig(dbid, coinid, parentid, exid, cursor.getString(4));
                // Only a positive coin id marks a row as a parent; rows written by addChild carry
                // -1 and go to the child list.
                if (coinid > 0)
                    arr_parent.add(config);
                else
                    arr_child.add(config);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each child joins the first parent whose _dbid equals its _refid, and a child whose
        // parent is gone is dropped. With parents 1 and 4, a child with _refid 4 lands in the
        // second parent's list.
        for (CyConfig child : arr_child)
            for (int i = 0; i < arr_parent.size(); i++)
                if (arr_parent.get(i).mDBID == child.mParentID) {
                    arr_parent.get(i).mChildLst.add(cloneCyconfig(child));  //add clone
                    break;
                }

        return arr_parent;
    }

    /**
     * Copies a child with its coin id forced to -1, matching how addChild stored it.
     */
    CyConfig cloneCyconfig(CyConfig cfgOld) {
        return new CyConfig(cfgOld.mDBID, -1, cfgOld.mParentID, cfgOld.mExID, cfgOld.mPair);
    }

    public void deleteChild(int dbid) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IDS, _ID + " = ?",
                new String[]{String.valueOf(dbid)});

        db.close();

    }

    /**
     * Removes the parent row and then every child that points at it, so later reads find no
     * orphaned children.
     */
    public void deleteParent(int parentid) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IDS, _ID + " = ?",
                new String[]{String.valueOf(parentid)});

        db.delete(TABLE_IDS, EX_PARENT_ID + " = ?",
                new String[]{String.valueOf(parentid)});

        db.close();

    }

    public void printAll() {

        ArrayList<CyConfig> dblist = getAllCyConfig();

        for (int i = 0; i < dblist.size(); i++)
            U.print("RTWDBTick printAll mBase:" + dblist.get(i).mPair);
    }

    public void setFavCy(String val) {
        mSe.putString(DB_LASTCY, val);
        mSe.commit();
    }

    public String getFavCy() {
        // Prepends "to " to the stored currency. RTWDBCy2 reads the same key from the same default
        // preferences without the prefix, so setting it in either class changes both.
        return "to "+mPrefs.getString(DB_LASTCY, "USD");
    }

    public void setExCount(int cnt) {
        mSe.putInt(DB_EXCNT, cnt);
        mSe.commit();
    }

    public int getExCount() {
        return mPrefs.getInt(DB_EXCNT, 0);
    }


    public long getCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, RTWDBCy.TABLE_IDS);
    }

    /**
     * Created once on the first call; later calls ignore their context argument.
     */
    public static RTWDBCy getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RTWDBCy(context);
            ourInstance.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            ourInstance.mSe = ourInstance.mPrefs.edit();
        }

        return ourInstance;
    }
}
