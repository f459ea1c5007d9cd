/*
 * Loads a spot ticker list from one exchange's public API, caches it in FileDB under TICK_NAME_HUB
 * for an hour, and serves single-pair prices and a symbol list. getOKXTickers fills the TickCache
 * arrays directly and saves them, and getTickersDB reads the same entry back as pair-only tickers.
 * getOKXTicker always asks the network for one pair. getSymbols queries a different host's tickers
 * endpoint and returns its symbols joined by commas.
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilTickHUB {
/**
 * FileDB key read and written through the OKX cache accessors; tickers built from it carry
 * G.EXID_OKEX.
 */
private static final String TICK_NAME_HUB = "_tk_v1_hub";

//-------------------------------------------------------------------------
static public synchronized ArrayList<Ticker> getTickersDB(Context context) {
    // Pair names only, with zero price, volume and change; no request is made.
    ArrayList<Ticker> arTciker = new ArrayList<>();
    FileDB fdb   = FileDB.getInstance(context);
    TickCache tc = fdb.getTickerOKX(TICK_NAME_HUB);
    for(int i = 0; i < tc.size; i++)
        arTciker.add(new Ticker(G.EXID_OKEX, tc.pair[i], 0, 0, 0, -1));
    return arTciker;
}

    //-------------------------------------------------------------------------
    static public synchronized ArrayList<Ticker> getOKXTickers(Context context) throws Exception {
        U.print("getOKXTickers START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");

        ArrayList<Ticker> arTciker = new ArrayList<>();
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerOKX(TICK_NAME_HUB);
        long now = System.currentTimeMillis() / 1000L;
        // Refreshes when the cache is empty or more than 3600 seconds (one hour) old; this is a
        // fixed literal, not UtilTick.TICK_CACHE_TIME.
        if (tc.size == 0  ||  now - tc.time > 3600L) {
            U.print("OKX TICKER INIT state!!!");
            InputStream is = UtilTick.getHTTPis("https://www.okex.com/api/spot/v3/instruments/ticker");
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuffer buffer = new StringBuffer(512 * 1024);
            try {
                while ((line = bufreader.readLine()) != null)
                    buffer.append(line).append("\n");
            } finally {
                bufreader.close();
            }
            // The response is a top-level array with one object per instrument.
            JSONArray jsonArray = new JSONArray(buffer.toString());

            // The arrays are reallocated to the response length; every element is kept, so i and j
            // advance together and tc.size ends equal to the array length.
            tc.pair = new String[jsonArray.length()];
            tc.price = new double[jsonArray.length()];
            tc.vol = new double[jsonArray.length()];
            tc.ch24h = new double[jsonArray.length()];

            for (int i = 0, j = 0; i < jsonArray.length(); i++, j++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                String sPair = jsonObj.getString("instrument_id");
                tc.pair[j] = sPair;
                tc.vol[j] = jsonObj.getDouble("base_volume_24h");
                double last = jsonObj.getDouble("last");
                double open = jsonObj.getDouble("open_24h");
                tc.price[j] = last;
                // Change against the 24h open, e.g. open 200 and last 190 give (190 - 200) * 100 /
                // 200 = -5.0; an open of 0 yields Infinity or NaN.
                tc.ch24h[j] = (last - open) * 100 / open;

                arTciker.add(new Ticker(G.EXID_OKEX, sPair, last, tc.vol[j], tc.ch24h[j], -1));
            }
            tc.size = arTciker.size();
            // Stamping with the same now used in the staleness test starts the next one-hour
            // window.
            tc.time = now;
            // The save happens only after the loop completes, so a JSONException on any entry
            // skips it.
            fdb.saveTickerOKX(TICK_NAME_HUB, tc);
        } else {
            U.print("OKX TICKER from CACHE!!!");
            for (int i = 0; i < tc.size; i++) {
                arTciker.add(new Ticker(G.EXID_OKEX, tc.pair[i], tc.price[i], tc.vol[i], tc.ch24h[i], -1));
            }
            U.print("getOKXTickers END:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        }
        return arTciker;
    }

    //-------------------------------------------------------------------------
    static public synchronized Ticker getOKXTicker(Context context, String sPair) throws Exception {
        // Bypasses the cache and hits the per-instrument endpoint on every call.
        String sourcePath = "https://www.okex.com/api/spot/v3/instruments/"+sPair+"/ticker";
        InputStream is = UtilTick.getHTTPis(sourcePath);
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        // Starting capacity only; the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(1 * 1024);
        try {
            while( (line = bufreader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        } finally {
            bufreader.close();
        }

        JSONObject jsonObj = new JSONObject(buffer.toString());
        // Only the last price is read; volume and change are reported as 0, and the pair is the
        // caller's sPair rather than a value from the response.
        return new Ticker(G.EXID_OKEX, sPair, jsonObj.getDouble("last"), 0, 0, -1);
    }

    //-------------------------------------------------------------------------
    static public synchronized String getSymbols(Context context) throws Exception{
        String symbols = "";
        String resultPath = "https://api.huobi.pro/market/tickers";
        OkHttpClient httpClient=new OkHttpClient();
        Request request = new Request.Builder()
                .url(resultPath)
                .build();
        Response response = httpClient.newCall(request).execute();
        // The body must be an object with a status field; a missing field throws JSONException,
        // and any status other than "ok" throws a plain Exception before data is read.
        JSONObject jsonObj = new JSONObject(response.body().string());
        //if status ok
        if( !jsonObj.getString("status").equals("ok") )
            throw new Exception();

        JSONArray jsonArray = jsonObj.getJSONArray("data");
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jobj = jsonArray.getJSONObject(i);
            symbols += jobj.getString("symbol") + ",";
        }
        // Trailing comma dropped; an empty data array makes substring(0, -1) throw.
        return symbols.substring(0,symbols.length()-1);
    }
}
