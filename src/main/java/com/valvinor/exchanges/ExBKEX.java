/*
 * A singleton Exchange whose overrides all return null, 0 or nothing: the names, ticker, tickers,
 * order book and chart are null, getID is 0, and subPair ignores its socket and pairs. The private
 * constructor and eager static instance make getInstance the only way to obtain it.
 */
package com.valvinor.exchanges;

import android.content.Context;

import java.util.ArrayList;

import okhttp3.WebSocket;

public class ExBKEX extends Exchange {

    private static ExBKEX instance = new ExBKEX();

    public static ExBKEX getInstance() {
        return instance;
    }

    private ExBKEX() {}

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getShortName() {
        return null;
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public Ticker getTicker(Context context, String pair) throws Exception {
        return null;
    }

    @Override
    public ArrayList<Ticker> getTickers(Context context) throws Exception {
        return null;
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception {
        return null;
    }

    @Override
    public ArrayList<GenTxn> getChart(String symbol, int period) throws Exception {
        return null;
    }

    @Override
    public void subPair(WebSocket ws, String[] pairs) {

    }
}
