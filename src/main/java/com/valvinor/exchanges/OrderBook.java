/*
 * Holds order book levels as parallel arrays with depth slots per side; price and volume share an
 * index, and unfilled levels stay 0.
 */
package com.valvinor.exchanges;

public class OrderBook {

    public double mBuyPrc[], mBuyVol[];
    public double mSellPrc[], mSellVol[];

    public OrderBook(int depth) {

        mBuyPrc = new double[depth];
        mBuyVol = new double[depth];
        mSellPrc = new double[depth];
        mSellVol = new double[depth];

        for (int i = 0; i < depth; i++) {
            mBuyPrc[i] = mBuyVol[i] = 0;
            mSellPrc[i] = mSellVol[i] = 0;
        }
    }
}
