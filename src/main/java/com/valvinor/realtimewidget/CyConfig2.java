package com.valvinor.realtimewidget;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the comparison page (RTWDBCy2): a parent is a coin symbol with its base market
 * (parent id -1) and holds its other markets in mChildLst. mTmpPrc and mTmpPrcConv hold the last
 * fetched price and its value in the favourite currency.
 */
public class CyConfig2 {
    int mDBID;
    int mParentID;
    String mSymbol;
    int mExID;
    String mPair;
    List<CyConfig2> mChildLst = new ArrayList<>();
    double mTmpPrc = 0;
    double mTmpPrcConv = 0;

    CyConfig2(int dbid, int parentid, String sym, int exid, String pair) {
        mDBID = dbid;
        mParentID = parentid;
        mSymbol = sym;
        mExID = exid;
        mPair = pair;
    }
}
