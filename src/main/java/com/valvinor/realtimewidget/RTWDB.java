/*
 * Persists one row per home-screen widget in a SQLite table and exposes the widget's preferences
 * from the default SharedPreferences, all behind one lazily created instance. Writers such as
 * addWidget, reconfigWidget and updateLastVal map a widget id onto columns, and getByKey and
 * getAllWidgetConfigs rebuild WidgetConfig objects from those columns. The auto flag is stored as
 * 1 or 0 in cfg, and the first-field choice is stored as the text "EX" or "CN" in cfgs. The
 * preference accessors share one Editor, and each setter commits it at once. Both mPrefs and mSe
 * are set only inside getInstance, so callers must obtain the object there.
 */
package com.valvinor.realtimewidget;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;

public class RTWDB extends SQLiteOpenHelper {

    /**
     * Assigned only in getInstance; every preference accessor below needs them to be non-null.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mSe;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold the
     * database.
     */
    private static final int DB_VERSION = 101;
    private static final String DB_NAME = "_rtwdb_";
    /**
     * These are preference keys, not column names; each is read and written through mPrefs.
     */
    private static final String DB_LASTCONF = "_lastconf_";
    private static final String DB_REFRESHTIME = "galarmt_";
    private static final String DB_ALARMTIME = "gnxtalarmt_";
    private static final String COINFIRST = "_coin_";
    private static final String DB_FAVEX = "_favex_";

    private static final String TABLE_IDS = "wids";
    private static final String W_ID = "id";
    private static final String EX_NAME = "name";
    private static final String EX_INTERVAL = "interval";
    private static final String EX_CFG = "cfg"; //for widget alarm
    private static final String EX_LASTTIME = "_lasttime";
    private static final String EX_LASTVAL = "_lastval";
    private static final String EX_HVAL = "_hval";
    private static final String EX_LVAL = "_lval";
    private static final String EX_CFG1 = "cfg1";
    private static final String EX_CFG2 = "cfgs";
    private static final String EX_COUNT = "_cnt_";

    private static final String TABLE_SPEC = "(#JF(#H";
    private static RTWDB ourInstance;

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order here fixes the indexes that SELECT * yields in getAllWidgetConfigs: id 0,
        // name 1, interval 2, _lasttime 3, _lastval 4, _hval 5, _lval 6, cfg 7, cfg1 8, cfgs 9,
        // _cnt_ 10.
        String query = "CREATE TABLE " + TABLE_IDS + "(" + W_ID + " INTEGER," +
                EX_NAME + " TEXT," +
                EX_INTERVAL + " INTEGER," +
                EX_LASTTIME + " LONG," +
                EX_LASTVAL + " REAL," +
                EX_HVAL + " REAL," +
                EX_LVAL + " REAL," +
                EX_CFG + " INTEGER," + //0:off 1:on
                EX_CFG1 + " INTEGER," +
                EX_CFG2 + " TEXT," + //first cy or ex
                EX_COUNT + " INTEGER " +
                ")";
        db.execSQL(query);
        U.print("RTWDB onCreate");
    }

    private RTWDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Whatever the old version is, this only adds _cnt_ and fills existing rows with 0, so
        // parsing that column in the readers finds a number instead of null.
        String alter = "ALTER TABLE " + TABLE_IDS + " ADD " + EX_COUNT + " INTEGER DEFAULT 0;";
        db.execSQL(alter);
        U.print("RTWDB onUpgrade: " + newVersion);
    }

    /**
     * Inserts without checking for an existing row with the same id, so calling this twice for one
     * widget leaves two rows, and getByKey returns whichever the query yields first.
     */
    public void addWidget(WidgetConfig wconf) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(W_ID, wconf.getWid());
        values.put(EX_NAME, wconf.getPair());
        values.put(EX_INTERVAL, wconf.getInterval());

        values.put(EX_COUNT, wconf.getCount());
        values.put(EX_LASTTIME, wconf.getLastTime());

        values.put(EX_LASTVAL, wconf.getLastVal());
        values.put(EX_HVAL, wconf.getHighVal());
        values.put(EX_LVAL, wconf.getLowVal());

        // Stored as 1 or 0; the readers turn it back into a boolean by comparing it with 1.
        if (wconf.isAuto()) {
            values.put(EX_CFG, 1);
        } else {
            values.put(EX_CFG, 0);
        }

        values.put(EX_CFG1, wconf.getEX());
        // These are the only two values written to cfgs; the readers treat anything that does not
        // contain CN, including null, as EX first.
        if (wconf.bEXFirst) {
            values.put(EX_CFG2, "EX");
        } else
            values.put(EX_CFG2, "CN");

        db.insert(TABLE_IDS, null, values);
        db.close();
    }

    /**
     * Returns a config built from the first row matching wid, or null when no such row exists.
     */
    public WidgetConfig getByKey(int wid) {

        SQLiteDatabase db = this.getReadableDatabase();

        // This projection puts cfg at index 3 and _lasttime at index 7, the reverse of the table
        // order, which is why the indexes below differ from those in getAllWidgetConfigs.
        Cursor cursor = db.query(TABLE_IDS, new String[]{W_ID, EX_NAME,
                        EX_INTERVAL, EX_CFG, EX_LASTVAL, EX_HVAL, EX_LVAL, EX_LASTTIME, EX_CFG1, EX_CFG2, EX_COUNT}, W_ID + "=?",
                new String[]{String.valueOf(wid)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                WidgetConfig config;

                boolean bEXFirst = false;
                // A row written as "CN" yields false, while one written as "EX" or left null
                // yields true.
                if (cursor.getString(9) != null && cursor.getString(9).contains("CN")) {
                    bEXFirst = false;
                } else
                    bEXFirst = true;

                // Numeric columns are read as strings and parsed, so a null in any of them throws
                // NumberFormatException.
                config = new WidgetConfig(Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(8)),
                        cursor.getString(1),
                        Integer.parseInt(cursor.getString(2)),
                        Integer.parseInt(cursor.getString(10)),
                        (Integer.parseInt(cursor.getString(3)) == 1),
                        cursor.getDouble(4),
                        cursor.getDouble(5),
                        cursor.getDouble(6),
                        Long.parseLong(cursor.getString(7)),
                        bEXFirst
                );

                cursor.close();
                return config;
            }
            cursor.close();
        }
        return null;
    }

    public long getRowCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, TABLE_IDS);
    }

    public ArrayList<WidgetConfig> getAllWidgetConfigs() {

        ArrayList<WidgetConfig> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_IDS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                WidgetConfig config;

                boolean bEXFirst = false;
                if (cursor.getString(9) != null && cursor.getString(9).contains("CN")) {
                    bEXFirst = false;
                } else
                    bEXFirst = true;
                // The indexes follow the table layout from onCreate because of SELECT *, so here
                // cfg is column 7 and _lasttime is column 3.
                config = new WidgetConfig(Integer.parseInt(cursor.getString(0)),
                        Integer.parseInt(cursor.getString(8)),
                        cursor.getString(1),
                        Integer.parseInt(cursor.getString(2)),
                        Integer.parseInt(cursor.getString(10)),
                        (Integer.parseInt(cursor.getString(7)) == 1),
                        cursor.getDouble(4),
                        cursor.getDouble(5),
                        cursor.getDouble(6),
                        Long.parseLong(cursor.getString(3)),
                        bEXFirst
                );

                list.add(config);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    // Updating interval and count of all rows
    public void updateAllInterval(int interval, int count) {
        // The update passes a null where clause, so every stored widget receives the same interval
        // and count.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(EX_INTERVAL, interval);
        values.put(EX_COUNT, count);

        // updating rows
        db.update(TABLE_IDS, values, null, new String[]{});
    }

    // Updating last value row
    public void updateLastVal(int wid, double lastVal, double hval, double lval, long now) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(EX_LASTVAL, lastVal);
        values.put(EX_HVAL, hval);
        values.put(EX_LVAL, lval);
        // Stores now as the last-update time; reconfigWidget later resets this column to 0.
        values.put(EX_LASTTIME, now);

        db.update(TABLE_IDS, values, W_ID + "=?", new String[]{"" + wid});
    }

    /**
     * Rewrites a widget's settings but leaves its last, high and low values in place, and resets
     * _lasttime to 0.
     */
    public void reconfigWidget(int wid, int cfg1, String pair, int interval, int cnt, boolean ralarm, boolean bFirstCoin){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(EX_NAME, pair);
        values.put(EX_INTERVAL, interval);

        if (ralarm) {
            values.put(EX_CFG, 1);
        } else {
            values.put(EX_CFG, 0);
        }

        values.put(EX_CFG1, cfg1);
        values.put(EX_COUNT, cnt);
        values.put(EX_LASTTIME, 0);
        // true stores EX and false stores CN, the same mapping that addWidget uses.
        if (bFirstCoin)
            values.put(EX_CFG2, "EX");
        else
            values.put(EX_CFG2, "CN");

        db.update(TABLE_IDS, values, W_ID + "=?", new String[]{"" + wid});

    }

    public void deleteByKey(int wid) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IDS, W_ID + " = ?",
                new String[]{String.valueOf(wid)});

        db.close();

    }

    /**
     * Removes every widget row; the preferences kept through mPrefs are untouched.
     */
    public void deleteAll() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IDS, null,
                null);

        db.close();
        U.print("deleteAll");

    }

    public int getBGcolor() {

        // The stored string goes through Color.parseColor, so the default #00000000 is fully
        // transparent, and a malformed value throws IllegalArgumentException.
        return Color.parseColor(mPrefs.getString("rtw_bg_col", "#00000000"));
    }

    /**
     * Writes the same fav_cht key as setFavCy, so the two setters overwrite each other, and
     * getFavCy and getFavChartTime return the same number, 24 by default.
     */
    public void setFavChartTime(int time) {
        mSe.putInt("fav_cht", time);
        mSe.commit();
    }

    public void setGCKChartTime(int time) {
        mSe.putInt("gck_cht", time);
        mSe.commit();
    }

    public String getGCKCur() {

        return mPrefs.getString("_gckcur_", "USD");
    }

    public void setGCKCur(String cur) {
        mSe.putString("_gckcur_", cur);
        mSe.commit();
    }

    public int getFavCy() {

        return mPrefs.getInt("fav_cht", 24);
    }

    public void setFavCy(int num) {
        mSe.putInt("fav_cht", num);
        mSe.commit();
    }

    public int getFavChartTime() {

        return mPrefs.getInt("fav_cht", 24);
    }

    public int getGCKChartTime() {

        return mPrefs.getInt("gck_cht", 168);
    }

    public int getRefreshInterval() {

        // Returns 60 while the rtw_alarm switch is on, which is also its default, and 0 once it is
        // off; isAlarmOn reads the same key.
        if (mPrefs.getBoolean("rtw_alarm", true))
            return 60;
        else
            return 0;
    }

    public void setRefreshTime(long cur) {
        mSe.putLong(DB_REFRESHTIME, cur);
        mSe.commit();
    }

    public long getRefreshTime() {

        return mPrefs.getLong(DB_REFRESHTIME, 0);
    }

    public void setAlarmTime(long cur) {
        mSe.putLong(DB_ALARMTIME, cur);
        mSe.commit();
    }

    public long getAlarmTime() {

        return mPrefs.getLong(DB_ALARMTIME, 0);
    }

    public boolean isAlarmOn() {

        return mPrefs.getBoolean("rtw_alarm", true);
    }

    public boolean isFill() {

        return mPrefs.getBoolean("rtw_fill", true);
    }

    public void setFavEx(int exID) {
        mSe.putInt(DB_FAVEX, exID);
        mSe.commit();
    }

    public int getFavEx() {

        int exID = mPrefs.getInt(DB_FAVEX, G.EXID_DEFAULT);
        // Falls back to the default exchange whenever the stored id is not supported.
        if (G.isSupportedEx(exID))
            return exID;
        return G.EXID_DEFAULT;
    }

    public int getBtmLine() {

        // These settings are kept as strings and parsed on every read, so a non-numeric stored
        // value throws NumberFormatException.
        return Integer.parseInt(mPrefs.getString("rtw_btmline", "0"));
    }

    public int getItemCount() {

        return Integer.parseInt(mPrefs.getString("rtw_cnt", "24"));
    }

    public void setItemCount(int cnt) {
        // Saved as a string so that the parseInt in getItemCount can read it back; for example, 30
        // becomes "30".
        mSe.putString("rtw_cnt", "" + cnt);
        mSe.commit();
    }

    public double getChartScale() {

        return Double.parseDouble(mPrefs.getString("rtw_minscale", "0.0"));
    }

    public int getLastConf() {

        return mPrefs.getInt(DB_LASTCONF, 0);
    }

    public void setLastConf(int cfg) {
        mSe.putInt(DB_LASTCONF, cfg);
        mSe.commit();
    }

    /**
     * Creates the instance on the first call and wires it to the default preferences; later calls
     * ignore their context argument and return the same object.
     */
    public static RTWDB getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new RTWDB(context);
            ourInstance.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            ourInstance.mSe = ourInstance.mPrefs.edit();
        }

        return ourInstance;
    }

}
