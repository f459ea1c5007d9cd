/*
 * Reads one exchange's ticker object, which is keyed by pair name, and returns it either as a
 * comma-joined symbol list or as Ticker objects cached in FileDB under TICK_NAME_PL. getPLTickers
 * refreshes that cache when it is empty or older than UtilTick.TICK_CACHE_TIME seconds.
 * getPLTicker looks one pair up in the fresh cache or after a refresh, and getTickersDB returns
 * the cached pair names alone. The synchronized methods share the class lock; getPLSymbols does
 * not take it and never touches the cache.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class UtilTickPL {

    /**
     * FileDB key shared by getTickersDB, getPLTickers and getPLTicker.
     */
    private static final String TICK_NAME_PL = "_tk_v1_pl";

    //-------------------------------------------------------------------------
    static public synchronized ArrayList<Ticker> getTickersDB(Context context) {
        // Zero-valued tickers carrying only the cached pair names; nothing is fetched.
        ArrayList<Ticker> arTciker = new ArrayList<>();
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerPL(TICK_NAME_PL);
        for (int i = 0; i < tc.size; i++)
            arTciker.add(new Ticker(G.EXID_PL, tc.pair[i], 0, 0, 0, -1));
        return arTciker;
    }

    //-------------------------------------------------------------------------
    static public String getPLSymbols(Context context) throws Exception {
        U.print("getPLTickers START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        // Same endpoint as getPLTickers, but only the top-level keys are used.
        String sourcePath = "https://poloniex.com/public?command=returnTicker";
        InputStream is = UtilTick.getHTTPis(sourcePath);

        BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuffer buffer = new StringBuffer(256 * 1024);
        try {
            while ((line = bufreader.readLine()) != null)
                buffer.append(line).append("\n");
        } finally {
            bufreader.close();
        }
        // The ticker object is keyed by pair name
        JSONObject jsonObject = new JSONObject(buffer.toString());
        // Each top-level key is a pair name; the values are not read here.
        Iterator<String> keys = jsonObject.keys();
        String symbols = "";
        while (keys.hasNext())
            symbols += keys.next() + ",";

        // Trailing comma removed; an empty object leaves an empty string, and substring(0, -1)
        // throws.
        return symbols.substring(0, symbols.length() - 1);
    }

    //-------------------------------------------------------------------------
    static public synchronized ArrayList<Ticker> getPLTickers(Context context) throws Exception {
        U.print("getPLTickers START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        ArrayList<Ticker> arTciker = new ArrayList<>();
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerPL(TICK_NAME_PL);
        long now = System.currentTimeMillis() / 1000L;
        // A refresh happens when nothing is cached or the entry is more than TICK_CACHE_TIME
        // seconds old.
        if (tc.size == 0  ||  now - tc.time > UtilTick.TICK_CACHE_TIME) {
            U.print("PL TICKER INIT state!!!");
            String sourcePath = "https://poloniex.com/public?command=returnTicker";
            InputStream is = UtilTick.getHTTPis(sourcePath);

            BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuffer buffer = new StringBuffer(256 * 1024);
            try {
                while ((line = bufreader.readLine()) != null)
                    buffer.append(line).append("\n");
            } finally {
                bufreader.close();
            }
            JSONObject jsonObject = new JSONObject(buffer.toString());

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String keyName = keys.next();
                JSONObject chld = jsonObject.getJSONObject(keyName);
                double dblLast = chld.getDouble("last");
                // percentChange is multiplied by 100, so 0.05 becomes 5.0.
                double dblChg = 100 * chld.getDouble("percentChange");
                // Volume is not read from the response and is stored as 0.
                arTciker.add(new Ticker(G.EXID_PL, keyName, dblLast, 0, dblChg, -1));
            }

            // The list becomes a cache stamped with now and is saved, so calls within
            // TICK_CACHE_TIME seconds reuse it.
            tc = UtilTick.initTickCache(now, arTciker);
            fdb.saveTickerPL(TICK_NAME_PL, tc);
        } else {
            U.print("PL TICKER in 5 SECOND!!!");
            for (int i = 0; i < tc.size; i++) {
                arTciker.add(new Ticker(G.EXID_PL, tc.pair[i], tc.price[i], tc.vol[i], tc.ch24h[i], -1));
            }
        }
        U.print("getPLTickers END:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        return arTciker;
    }

    //-------------------------------------------------------------------------
    static public synchronized Ticker getPLTicker(Context context, String sPair) throws Exception {
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerPL(TICK_NAME_PL);
        long now = System.currentTimeMillis() / 1000L;
        // This test ignores tc.size, so a fresh but empty cache returns null without a refresh.
        if (now - tc.time <= UtilTick.TICK_CACHE_TIME) {
            U.print("getPLTicker 5 SECOND START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
            for (int i = 0; i < tc.size; i++) {
                if (sPair.equals(tc.pair[i])) {
                    return new Ticker(G.EXID_PL, tc.pair[i], tc.price[i], tc.vol[i], tc.ch24h[i], -1);
                }
            }
        } else {
            U.print("getPLTicker OVER 5 SECOND!!! " + sPair);
            // The nested synchronized call re-enters the class lock already held; it refreshes and
            // saves the cache.
            ArrayList<Ticker> arTciker = getPLTickers(context);
            for (int i = 0; i < arTciker.size(); i++) {
                if (sPair.equals(arTciker.get(i).pair)) {
                    return arTciker.get(i);
                }
            }
        }
        // A pair absent from both the cache and the refreshed list gives null, so callers must
        // handle a null result.
        return null;
    }
}
