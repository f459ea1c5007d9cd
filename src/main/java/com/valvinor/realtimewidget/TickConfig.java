/*
 * Holds one tick setting: exchange id, pair, display name, favourite index, base value and
 * exchange-first flag. The first constructor builds a config not yet stored, marked by id -1; the
 * second rebuilds one from a table row read by RTWDBTick.
 */
package com.valvinor.realtimewidget;

import com.valvinor.exchanges.EXUtil;

public class TickConfig {
    int id;
    int mEx;
    String mPair;
    String mDispName;
    int mFavIdx;
    double mBase;
    Boolean bExfirst;
    public TickConfig(int ex, String pair, double base, int favIdx, boolean isExFirst) {
        id = -1;
        mFavIdx = favIdx;
        mEx = ex;
        mPair = pair;
        // The display name is computed once here, so later changes to mEx or mPair do not update
        // it.
        mDispName = EXUtil.getDispName(ex,pair);
        mBase = base;
        bExfirst = isExFirst;
    }
    /**
     * Used for rows read from the database, where id is the row's _tid.
     */
    public TickConfig(int id, int ex, int favIdx, String pair, double base, boolean isExFirst) {
        this.id = id;
        mFavIdx = favIdx;
        mEx = ex;
        mPair = pair;
        mDispName = EXUtil.getDispName(ex,pair);
        mBase = base;
        bExfirst = isExFirst;
    }
    public String getPair() { return mPair; }
    public int getEX() { return mEx; }
}
