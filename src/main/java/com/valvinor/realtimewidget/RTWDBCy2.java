/*
 * Keeps a parent-and-child list of symbol entries in its own SQLite database. It uses the same
 * layout as RTWDBCy, but stores a text symbol in the coinid column for both kinds of row. Parent
 * rows have _refid -1, and children hold their parent's _dbid; addParent and addChild return the
 * row id that links them. getAllCyConfig2 reads all rows, separates parents by _refid and attaches
 * copies of the children to matching parents, so the result holds only parents. The favourite
 * currency and an exchange count live in the default SharedPreferences, reached through the Editor
 * that getInstance sets up.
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

public class RTWDBCy2 extends SQLiteOpenHelper {

    private static RTWDBCy2 ourInstance;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mSe;

    private static final int DB_VERSION = 100;
    /**
     * This is a separate database file from RTWDBCy, so reusing the table name widscy causes no
     * clash.
     */
    private static final String DB_NAME = "_rtwdbcy2_";
    private static final String DB_EXCNT = "_cy1excnt_";

    private static final String TABLE_IDS = "widscy";
    private static final String _ID = "_dbid";
    private static final String EX_ID = "_exid";

    private static final String EX_SYM = "coinid";
    private static final String EX_CFG1 = "cfg1";
    private static final String EX_CFG2 = "cfg2";
    private static final String EX_PARENT_ID = "_refid"; //-1 if parent otherwise refer to parent id
    private static final String EX_PAIR = "_cmp";
    private static final String DB_LASTCY = "_favlastcy_";

    private static final String TABLE_SPEC = "(#JF(Cy";


    private RTWDBCy2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Here _refid comes before coinid, so getAllCyConfig2 reads _dbid 0, _refid 1, symbol 2,
        // _exid 3, _cmp 4, unlike the column order in RTWDBCy.
        String query = "CREATE TABLE " + TABLE_IDS + "(" + _ID + " INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                EX_PARENT_ID + " INTEGER," +
                EX_SYM + " TEXT," +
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

    public int addParent(String sym, int ex, String pair) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(EX_SYM, sym);
        values.put(EX_PARENT_ID, -1);
        values.put(EX_ID, ex);

        values.put(EX_PAIR, pair);

        values.put(EX_CFG1, -1);
        values.put(EX_CFG2, TABLE_SPEC);

        long res = db.insert(TABLE_IDS, null, values);
        db.close();

        return (int) res;
    }

    /**
     * Unlike in RTWDBCy, children keep their own symbol; returns the new _dbid, or -1 if the
     * insert fails.
     */
    public int addChild(int parent_id, String sym, int ex, String pair) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(EX_SYM, sym);
        values.put(EX_PARENT_ID, parent_id);
        values.put(EX_ID, ex);

        values.put(EX_PAIR, pair);

        values.put(EX_CFG1, -1);
        values.put(EX_CFG2, TABLE_SPEC);

        long res = db.insert(TABLE_IDS, null, values);
        db.close();

        return (int) res;
    }

    public ArrayList<CyConfig2> getAllCyConfig2() {

        ArrayList<CyConfig2> arr_child = new ArrayList<>();
        ArrayList<CyConfig2> arr_parent = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_IDS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                int dbid = cursor.getInt(0);
                int parentid = cursor.getInt(1);
                String sym = cursor.getString(2);
                int exid = cursor.getInt(3);
                CyConfig2 config = new CyConfig2(dbid, parentid, sym, exid, cursor.getString(4));
                // Rows are split by _refid, so any row stored with -1 there counts as a parent,
                // whatever its symbol.
                if (parentid == -1)
                    arr_parent.add(config);
                else
                    arr_child.add(config);
                U.print("DB -- wid=" + cursor.getString(0) + " parentid:" + cursor.getString(1) + " time:" + cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each child goes to the first parent with a matching _dbid, and children with no
        // surviving parent are left out. A child with _refid 7 is attached only if a row with
        // _dbid 7 and _refid -1 exists.
        for (CyConfig2 child : arr_child)
            for (int i = 0; i < arr_parent.size(); i++)
                if (arr_parent.get(i).mDBID == child.mParentID) {
                    arr_parent.get(i).mChildLst.add(cloneCyConfig2(child));  //add clone
                    break;
                }

        return arr_parent;
    }

    /**
     * Copies every field unchanged, so the attached child is a separate object from the one in
     * arr_child.
     */
    CyConfig2 cloneCyConfig2(CyConfig2 cfgOld) {
        return new CyConfig2(cfgOld.mDBID, cfgOld.mParentID, cfgOld.mSymbol, cfgOld.mExID, cfgOld.mPair);
    }

    public void deleteChild(int dbid) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IDS, _ID + " = ?",
                new String[]{String.valueOf(dbid)});

        db.close();

    }

    /**
     * Deletes the parent by _dbid, then every row whose _refid names it, so a later
     * getAllCyConfig2 finds no orphaned children.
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

        ArrayList<CyConfig2> dblist = getAllCyConfig2();

        for (int i = 0; i < dblist.size(); i++)
            U.print("RTWDBTick printAll mBase:" + dblist.get(i).mPair);
    }

    public void setFavCy(String val) {
        mSe.putString(DB_LASTCY, val);
        mSe.commit();
    }

    public String getFavCy() {
        // Returns the bare stored code, USD by default, whereas RTWDBCy.getFavCy adds "to " before
        // the same value.
        return mPrefs.getString(DB_LASTCY, "USD");
    }

    /**
     * Uses _cy1excnt_, a key distinct from the one in RTWDBCy, so the two counts are kept apart.
     */
    public void setExCount(int cnt) {
        mSe.putInt(DB_EXCNT, cnt);
        mSe.commit();
    }

    public int getExCount() {
        return mPrefs.getInt(DB_EXCNT, 0);
    }


    public long getCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, RTWDBCy2.TABLE_IDS);
    }

    /**
     * Builds the instance on first use and attaches the default preferences; the context passed on
     * later calls is ignored.
     */
    public static RTWDBCy2 getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RTWDBCy2(context);
            ourInstance.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            ourInstance.mSe = ourInstance.mPrefs.edit();
        }

        return ourInstance;
    }
}
