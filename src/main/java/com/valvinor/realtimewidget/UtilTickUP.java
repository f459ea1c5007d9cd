/*
 * Lists one exchange's markets, caches their names in FileDB under TICK_NAME_UPT for an hour, and
 * fetches a live price for a single market on demand. getUPTickers stores pair names only, with
 * price, volume and change all zero, so any price must come from getUPTicker. getUPTicker goes to
 * the network on each call and does not touch the cache. getSymbols reads the same market list and
 * returns its names joined by commas.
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

public class UtilTickUP {
    /**
     * FileDB key read and written through the UPT cache accessors.
     */
    private static final String TICK_NAME_UPT = "_tk_v1_upt";

    //-------------------------------------------------------------------------
    static public synchronized ArrayList<Ticker> getUPTickers(Context context) throws Exception {
        U.print("getUPTickers START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        ArrayList<Ticker> arTciker = new ArrayList<>();
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerUPT(TICK_NAME_UPT);
        long now = System.currentTimeMillis() / 1000L;
        // Refreshes when the cache is empty or more than 3600 seconds old; this is a fixed literal
        // rather than UtilTick.TICK_CACHE_TIME.
        if (tc.size == 0 || now - tc.time > 3600L) {
            U.print("UP TICKER INIT state!!!");
            String sourcePath = "https://api.upbit.com/v1/market/all";
            InputStream is = UtilTick.getHTTPis(sourcePath);
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuffer buffer = new StringBuffer(512 * 1024);
            while ((line = bufreader.readLine()) != null)
                buffer.append(line).append("\n");
            bufreader.close();
            JSONArray jsonArray = new JSONArray(buffer.toString());

            // Arrays are sized to the response; every entry is kept, so tc.size ends equal to the
            // array length.
            tc.pair = new String[jsonArray.length()];
            tc.price = new double[jsonArray.length()];
            tc.vol = new double[jsonArray.length()];
            tc.ch24h = new double[jsonArray.length()];

            // Only the market list is cached here; prices stay zero
            for (int i = 0, j = 0; i < jsonArray.length(); i++, j++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                String sPair = jsonObj.getString("market");
                tc.pair[j] = sPair;
                tc.price[j] = 0;
                tc.vol[j] = 0;
                tc.ch24h[j] = 0;
                arTciker.add(new Ticker(G.EXID_UPT, sPair, 0, 0, 0, -1));
            }

            tc.size = arTciker.size();
            // The stamp starts the next one-hour window.
            tc.time = now;
            fdb.saveTickerUPT(TICK_NAME_UPT, tc);
        }

        else {
            U.print("UP TICKER from CACHE!!!");
            for (int i = 0; i < tc.size; i++)
                arTciker.add(new Ticker(G.EXID_UPT, tc.pair[i], tc.price[i], tc.vol[i], tc.ch24h[i], -1));
            U.print("getUPTickers END:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        }
        return arTciker;
    }

    //-------------------------------------------------------------------------
    static public Ticker getUPTicker(String sTicker) throws Exception {
        // sTicker goes into the markets query parameter exactly as given.
        String sourcePath = "https://api.upbit.com/v1/ticker?markets=" + sTicker;
        InputStream is = UtilTick.getHTTPis(sourcePath);
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuffer buffer = new StringBuffer(4 * 1024);
        while ((line = bufreader.readLine()) != null)
            buffer.append(line).append("\n");
        bufreader.close();

        JSONArray jsonArray = new JSONArray(buffer.toString());
        // Only the first array element is read, so sTicker is expected to name one market; an
        // empty array makes get(0) throw JSONException.
        JSONObject jsonObj = (JSONObject) jsonArray.get(0);
        // trade_price becomes the price; volume and change are 0, and the pair is the caller's
        // sTicker.
        return new Ticker(G.EXID_UPT, sTicker, jsonObj.getDouble("trade_price"), 0, 0, -1);
    }

    //-------------------------------------------------------------------------
    static public String getSymbols(Context context) throws Exception {
        String symbols = "";
        OkHttpClient httpClient=new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.upbit.com/v1/market/all")
                .build();
        Response response = httpClient.newCall(request).execute();

        // The market list is a top-level array whose objects each carry a market field.
        JSONArray jsonArray = new JSONArray(response.body().string());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            symbols += jsonObject.getString("market") + ",";
        }
        // Trailing comma dropped; an empty list makes substring(0, -1) throw.
        return symbols.substring(0,symbols.length()-1);
    }
}
