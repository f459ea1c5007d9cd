package com.valvinor.realtimewidget;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the comparison page (RTWDBCy): a parent is a coin with its base market (coinid > 0,
 * parent id -1) and holds its other markets in mChildLst. mTmpPrc and mTmpPrcConv hold the last
 * fetched price and its value in the favourite currency.
 */
public class CyConfig {
    int mDBID;
    int mCoinID;
    int mParentID;
    int mExID;
    String mPair;
    List<CyConfig> mChildLst = new ArrayList<>();
    double mTmpPrc = 0;
    double mTmpPrcConv = 0;

    CyConfig(int dbid, int coinid, int parentid, int exid, String pair) {
        mDBID = dbid;
        mCoinID = coinid;
        mParentID = parentid;
        mExID = exid;
        mPair = pair;
    }
}
