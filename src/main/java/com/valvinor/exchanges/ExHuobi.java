/*
 * Singleton exchange entry whose private constructor makes getInstance the sole access point. Each
 * data method and name method returns null, getID returns 0 and subPair does nothing. Callers
 * receive no market data from this class.
 */
package com.valvinor.exchanges;

import android.content.Context;

import java.util.ArrayList;

import okhttp3.WebSocket;

public class ExHuobi extends Exchange{
    private ExHuobi(){}
    private static ExHuobi me = new ExHuobi();
    public static ExHuobi getInstance(){
        return me;
    }

    @Override
    public ArrayList<GenTxn> getChart(String pair, int timeInterval) throws Exception {
        return null;
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception {
        return null;
    }

    @Override
    public String getShortName() {
        return null;
    }

    @Override
    public Ticker getTicker(Context ctx, String pair) throws Exception {
        return null;
    }

    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {
        return null;
    }

    @Override
    public void subPair(WebSocket ws, String[] pair) {

    }
}
