/*
 * Registers a singleton exchange whose methods return placeholders only: every data method and
 * name getter returns null, getID returns 0, and subPair does nothing.
 */
package com.valvinor.exchanges;

import android.content.Context;

import java.util.ArrayList;

import okhttp3.WebSocket;

public class ExBitStamp extends Exchange
{
    private static ExBitStamp me = new ExBitStamp();
    private ExBitStamp()
    {
    }
    public static ExBitStamp getInstance()
    {
        return me;
    }

    /**
     * Callers receive null here rather than a Ticker and must check for it before use.
     */
    @Override
    public Ticker getTicker(Context context, String pair) throws Exception
    {
        return null;
    }

    @Override
    public ArrayList<GenTxn> getChart(String pair, int period) throws Exception
    {
        return null;
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception
    {
        return null;
    }

    @Override
    public void subPair(WebSocket ws, String[] pairs)
    {

    }

    @Override
    public ArrayList<Ticker> getTickers(Context context) throws Exception
    {
        return null;
    }

    @Override
    public int getID()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public String getShortName()
    {
        return null;
    }
}
