/*
 * Stores tick configurations in one SQLite table and a favourite exchange id in the default shared
 * preferences, behind a single shared instance. getInstance must run before setFavEx or getFavEx,
 * because only it attaches the preferences and their editor. addTick and updateTickByKey write
 * rows from a TickConfig. getAllTickConfigs and getTickByKey turn rows back into TickConfig
 * objects, keyed by the autoincrement _tid, and deleteByKey removes them. The exchange-first flag
 * is kept as the text "EX" or "CN" in cfg2 and the favourite index in cfg1, and a negative index
 * reads back as 0.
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

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;

public class RTWDBTick extends SQLiteOpenHelper {
    private static final int DB_VERSION = 100;
    private static final String DB_NAME = "_rtwdbt_";

    private static final String TABLE_IDS = "widst";
    private static final String EX_ID = "_tid";
    private static final String EX_EXID = "_exid";
    private static final String EX_PAIR = "_pair";
    private static final String EX_LASTVAL = "_lastval";
    private static final String EX_LASTTIME = "_lasttime";
    private static final String EX_WID = "_wid";
    private static final String EX_CFG1 = "cfg1";  //for fav index
    private static final String EX_CFG2 = "cfg2";  //for ex first

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mSe;

    private static final String DB_FAVEX = "_favtickex_";

    /**
     * Created once by getInstance and returned by every later call.
     */
    private static RTWDBTick ourInstance;
    private static final String TBDS = "(#JF(#H";

    private RTWDBTick(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the positions that getAllTickConfigs reads: 0 _tid, 1 _exid, 2
        // _pair, 3 _lastval, 4 _lasttime, 5 _wid, 6 cfg1, 7 cfg2.
        String CREATE_EXCHANGE_TABLE = "CREATE TABLE " + TABLE_IDS +
                "(" +
                EX_ID + " INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                EX_EXID + " INTEGER," +
                EX_PAIR + " TEXT," +
                EX_LASTVAL + " REAL," +
                EX_LASTTIME + " LONG," +
                EX_WID + " INTEGER," +
                EX_CFG1 + " INTEGER," +
                EX_CFG2 + " TEXT" +
                ")";

        db.execSQL(CREATE_EXCHANGE_TABLE);
        U.print("RTWDB onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addTick(TickConfig cfg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(EX_EXID, cfg.getEX());
        values.put(EX_PAIR, cfg.getPair());
        values.put(EX_LASTVAL, cfg.mBase);
        // A new row starts with time 0 and widget id -1; neither column is read back by the
        // methods here.
        values.put(EX_LASTTIME, 0);
        values.put(EX_WID, -1);
        values.put(EX_CFG1, cfg.mFavIdx);
        // Readers treat any cfg2 containing "CN" as not exchange-first, and any other value,
        // including null, as exchange-first.
        if(cfg.bExfirst)
            values.put(EX_CFG2, "EX");
        else
            values.put(EX_CFG2, "CN");
        // _tid comes from AUTOINCREMENT; cfg.id is not written, so the caller's object keeps
        // whatever id it had.
        db.insert(TABLE_IDS, null, values);
        db.close(); // Closing database connection
    }

    public ArrayList<TickConfig> getAllTickConfigs() {
        ArrayList<TickConfig> all = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_IDS;
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // 2. go over each row, build config and add it to list
        if (cursor.moveToFirst()) {
            do {
                // Index 7 is cfg2 under SELECT *.
                boolean isExFirst = true;
                if(cursor.getString(7)!=null && cursor.getString(7).contains("CN"))
                    isExFirst = false;
                // Arguments are id, exchange, favIdx, pair, base; parseInt on a NULL column would
                // throw, but rows written by addTick always have cfg1 set.
                TickConfig cfg = new TickConfig(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),Integer.parseInt(cursor.getString(6)), cursor.getString(2),
                        cursor.getDouble(3), isExFirst);
                // Clamps a negative favourite index to 0, so a stored -3 reads back as 0.
                if(cfg.mFavIdx<0)
                    cfg.mFavIdx = 0;
                all.add(cfg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return all;
    }

    public TickConfig getTickByKey(int id) {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        // 2. build query
        Cursor cursor = db.query(TABLE_IDS,  new String[]{EX_ID, EX_EXID, EX_PAIR, EX_LASTVAL, EX_CFG1, EX_CFG2},
                        EX_ID + "=?",
                        new String[]{String.valueOf(id)}, null, null, null, null);
        // 3. if we got results get the first one
        TickConfig cfg = null;
        if (cursor != null) {
            // No row with this id gives null rather than a config.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            boolean isExFirst = true;
            if(cursor.getString(5)!=null && cursor.getString(5).contains("CN"))
                isExFirst = false;
            cfg = new TickConfig(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),Integer.parseInt(cursor.getString(4)), cursor.getString(2),
                    cursor.getDouble(3), isExFirst);
            if(cfg.mFavIdx<0)
                cfg.mFavIdx = 0;
            cursor.close();
        }
        return cfg;
    }

    public void updateTickByKey(int key, TickConfig cfg) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(EX_EXID, cfg.getEX());
        values.put(EX_PAIR, cfg.getPair());
        values.put(EX_LASTVAL, cfg.mBase);
        values.put(EX_CFG1, cfg.mFavIdx);
        if(cfg.bExfirst)
            values.put(EX_CFG2,"EX");
        else
            values.put(EX_CFG2,"CN");
        // Only the config columns change; _lasttime and _wid keep their stored values.
        db.update(TABLE_IDS, values, EX_ID + "=?",
                new String[]{key+""});
    }

    public void deleteByKey(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IDS, EX_ID + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static RTWDBTick getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RTWDBTick(context);
            ourInstance.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            ourInstance.mSe = ourInstance.mPrefs.edit();
        }
        return ourInstance;
    }
    public void printAll(){
        ArrayList<TickConfig> li = getAllTickConfigs();
        for(int i = 0;i<li.size();i++) {
            U.print("RTWDBTick printAll " + li.get(i).getPair() + " mBase:"+li.get(i).mBase);
        }
    }
    public void setFavEx(int favEx){
        mSe.putInt(DB_FAVEX, favEx);
        // commit writes synchronously, so getFavEx sees the new value as soon as this returns.
        mSe.commit();
    }
    public int getFavEx(){
        // Falls back to the default exchange both when nothing is stored and when the stored
        // exchange is not supported.
        int ex = mPrefs.getInt(DB_FAVEX, G.EXID_DEFAULT);
        if(G.isSupportedEx(ex)) {
            return ex;
        }
        return G.EXID_DEFAULT;
    }
    public long getCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row in the table, whether or not it is tied to a widget.
        return DatabaseUtils.queryNumEntries(db, TABLE_IDS);
    }
}
