/*
 * Holds one chart sample: a time in epoch seconds, which toString converts to milliseconds for
 * display, together with its price and volume.
 */
package com.valvinor.exchanges;

import com.valvinor.global.U;

import java.io.Serializable;

public class GenTxn implements Serializable {
    public long mTime;
    public double mPrice;
    public double mVol;

    public GenTxn(long t, double price, double vol) {
        mTime = t;
        mPrice = price;
        mVol = vol;
    }

    @Override
    public String toString() {
        return ("<<<< " + U.timeToString(mTime * 1000) + " Time:" + mTime + " mPrice:" + mPrice + " mVol:" + mVol + " >>>>");
    }
}
