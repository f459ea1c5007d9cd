/*
 * Fetches market tickers, single-market quotes, candle charts and order books from one exchange's
 * public HTTP API and turns them into Ticker, GenTxn and OrderBook objects. Full ticker lists go
 * through a FileDB cache entry stored under TICK_NAME_BTX. getBTXTickers refreshes that entry when
 * it is empty or older than UtilTick.TICK_CACHE_TIME seconds. getBTXTicker reads the cache first,
 * then refreshes through getBTXTickers, and only then asks for one market. The static synchronized
 * methods share the class lock, so their cache reads and rewrites never overlap with each other;
 * the symbol, chart and order-book calls are unsynchronized and always go to the network.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.exchanges.GenTxn;
import com.valvinor.exchanges.OrderBook;
import com.valvinor.exchanges.Ticker;
import com.valvinor.exchanges.TrChart;
import com.valvinor.global.G;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilTickBTX {
    /**
     * FileDB key for this exchange's ticker cache; getTickersDB, getBTXTickers and getBTXTicker
     * all read the same entry.
     */
    private static final String TICK_NAME_BTX = "_tk_v1_btx";

    //-------------------------------------------------------------------------
    static public synchronized ArrayList<Ticker> getTickersDB(Context context) {
        // Builds a pair-only list from whatever the cache holds, with price, volume and change set
        // to zero and no network call; an empty or never-written cache gives an empty list.
        ArrayList<Ticker> arTciker = new ArrayList<>();
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerBTX(TICK_NAME_BTX);
        for (int i = 0; i < tc.size; i++)
            arTciker.add(new Ticker(G.EXID_BTX, tc.pair[i], 0, 0, 0, -1));
        return arTciker;
    }

    //-------------------------------------------------------------------------
    static public synchronized ArrayList<Ticker> getBTXTickers(Context context) throws Exception {
        U.print("getBTXTicker START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");

        ArrayList<Ticker> arTciker = new ArrayList<>();
        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerBTX(TICK_NAME_BTX);
        // Time is kept in whole seconds, the same unit as tc.time and as the now later passed to
        // initTickCache.
        long now = System.currentTimeMillis() / 1000L;
        // A refresh happens when nothing is cached or the entry is more than TICK_CACHE_TIME
        // seconds old; at exactly that age the cached values are still used.
        if (tc.size == 0  ||  now - tc.time > UtilTick.TICK_CACHE_TIME) {
            U.print("BTX TICKER INIT state!!!");
            ArrayList<Ticker> arTcikerDB = new ArrayList<>();
            String sourcePath = "https://bittrex.com/api/v1.1/public/getmarketsummaries";
            InputStream is = UtilTick.getHTTPis(sourcePath);
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Initial capacity only; the buffer grows if the response is larger.
            StringBuffer buffer = new StringBuffer(256 * 1024);
            try {
                while ((line = bufreader.readLine()) != null)
                    buffer.append(line).append("\n");
            } finally {
                // Closing in finally releases the stream even when readLine throws.
                bufreader.close();
            }

            JSONObject jObject = new JSONObject(buffer.toString());
            JSONArray jsonArray = jObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                // Markets whose Last reads as null are skipped before getDouble sees them, so they
                // appear in neither the returned list nor the cache.
                if (jsonObj.getString("Last").contains("null"))
                    continue;
                String sPair = jsonObj.getString("MarketName");
                // The value is discarded, but getString still throws if TimeStamp is missing,
                // which aborts the whole refresh.
                jsonObj.getString("TimeStamp");
                double dblPrevDay = jsonObj.getDouble("PrevDay");
                double dblLast = jsonObj.getDouble("Last");
                double dblVolume = jsonObj.getDouble("Volume");
                // Percent change against the previous day's price, e.g. PrevDay 100 and Last 110
                // give (110 - 100) * 100 / 100 = 10.0; a PrevDay of 0 yields Infinity or NaN
                // rather than an exception.
                double dblCh24h = (dblLast - dblPrevDay) * 100 / dblPrevDay;

                arTcikerDB.add(new Ticker(G.EXID_BTX, sPair, dblLast, dblVolume, dblCh24h, -1));

            }

            //Set TickerDB --------
            tc = UtilTick.initTickCache(now, arTcikerDB);
            // The cache is stamped with the same now used for the staleness test, so calls within
            // TICK_CACHE_TIME seconds skip the network.
            fdb.saveTickerBTX(TICK_NAME_BTX, tc);
            // The refresh path returns here, so the END log line below runs only on the cache
            // path.
            return arTcikerDB;
        }

        //5초 이내인 경우 ======================================================
        else {
            U.print("BTX TICKER in 5 SECOND!!!");
            for (int i = 0; i < tc.size; i++) {
                // Cached rows are rebuilt into new Ticker objects, so changing a returned Ticker
                // does not alter the cache arrays.
                arTciker.add(new Ticker(G.EXID_BTX, tc.pair[i], tc.price[i], tc.vol[i], tc.ch24h[i], -1));
            }
        }
        U.print("getBTXTicker END:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        return arTciker;
    }

    //-------------------------------------------------------------------------
    static public synchronized Ticker getBTXTicker(Context context, String sName) throws Exception {
        // Stays null unless the single-market request below returns an entry.
        Ticker tr = null;

        FileDB fdb = FileDB.getInstance(context);
        TickCache tc = fdb.getTickerBTX(TICK_NAME_BTX);
        long now = System.currentTimeMillis() / 1000;
        // Unlike getBTXTickers this test ignores tc.size, so a fresh but empty cache falls
        // straight through to the single-market request without a refresh.
        if (now - tc.time <= UtilTick.TICK_CACHE_TIME) {
            U.print("getBTXTicker 5 SECOND!!!");
            for (int i = 0; i < tc.size; i++) {
                if (sName.equals(tc.pair[i]))
                    return new Ticker(G.EXID_BTX, tc.pair[i], tc.price[i], tc.vol[i], tc.ch24h[i], -1);
            }
        } else {
            U.print("getBTXTicker OVER 5 SECOND!!!");
            // Calling the other static synchronized method re-enters the class lock already held;
            // it also refreshes and saves the cache.
            ArrayList<Ticker> arTicer = getBTXTickers(context);
            for (int i = 0; i < arTicer.size(); i++) {
                if (sName.equals(arTicer.get(i).pair))
                    return arTicer.get(i);
            }
        }

        // Reached when the pair is in neither the fresh cache nor the refreshed list.
        U.print("getBTXTicker ERR ERR ERR ERR SECOND!!!" + sName);

        // Not found in the summaries: ask for the single market
        String sourcePath = "https://bittrex.com/api/v1.1/public/getmarketsummary?market=" + sName;
        U.print(sourcePath);
        InputStream is = UtilTick.getHTTPis(sourcePath);
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuffer buffer = new StringBuffer(128 * 1024);
        try {
            while ((line = bufreader.readLine()) != null)
                buffer.append(line).append("\n");
        } finally {
            bufreader.close();
        }

        JSONObject jObject = new JSONObject(buffer.toString());
        JSONArray jsonArray = jObject.getJSONArray("result");
        // Each entry overwrites tr, so with several results the last one wins and an empty result
        // returns null; a null Last is not skipped here, and the result is not cached.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = (JSONObject) jsonArray.get(i);
            String sPair = jsonObj.getString("MarketName");
            jsonObj.getString("TimeStamp");
            double dblPrevDay = jsonObj.getDouble("PrevDay");
            double dblLast = jsonObj.getDouble("Last");
            double dblVolume = jsonObj.getDouble("Volume");
            double dblCh24h = (dblLast - dblPrevDay) * 100 / dblPrevDay;
            tr = new Ticker(G.EXID_BTX, sPair, dblLast, dblVolume, dblCh24h, -1);
        }

        return tr;
    }

    //-------------------------------------------------------------------------
    static public String getSymbols(Context context) throws Exception {
        String symbols = "";
        OkHttpClient httpClient=new OkHttpClient();
        Request request = new Request.Builder()
                    .url("https://api.bittrex.com/v3/markets/tickers")
                    .build();
        Response response = httpClient.newCall(request).execute();
        // The body must be a top-level JSON array of objects, each with a symbol field.
        JSONArray jsonArray = new JSONArray(response.body().string());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            symbols += jsonObject.getString("symbol") + ",";
        }
        // Drops the trailing comma, e.g. symbols A and B give "A,B"; an empty array leaves an
        // empty string, and substring(0, -1) throws.
        return symbols.substring(0,symbols.length()-1);
    }

    //-------------------------------------------------------------------------
    static public ArrayList<GenTxn> getChart(String symbol, int interval) throws Exception{
        // TrChart collects the candles and builds the returned chart from them, relative to
        // nowTime.
        TrChart tr = new TrChart(interval);
        long nowTime = System.currentTimeMillis() / 1000L;
        String url, intr;
        // Chooses the candle size: exactly CHART_1M maps to MINUTE_1, other values below CHART_1H
        // to MINUTE_5, values below CHART_1D to HOUR_1, and everything else to DAY_1.
        if(interval == G.CHART_1M) {
            intr = "MINUTE_1";
        }
        else if(interval < G.CHART_1H){
            intr = "MINUTE_5";
        }
        else if(interval < G.CHART_1D){
            intr = "HOUR_1";
        }
        else{
            intr = "DAY_1";
        }
        url = "https://api.bittrex.com/v3/markets/" + symbol + "/candles/" + intr + "/recent";
U.print(url);
        OkHttpClient httpClient=new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = httpClient.newCall(request).execute();
        JSONArray jsonArray = new JSONArray(response.body().string());
        // Walks from the last candle back to the first, so addTxn receives them in reverse of the
        // response order.
        int j = jsonArray.length()-1;
        for(int i = j; i >= 0; i--){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Each candle contributes its start time in epoch seconds, its close price and its
            // base volume.
            tr.addTxn(
                    getTimeString(jsonObject.getString("startsAt")),
                    jsonObject.getDouble("close"),
                    jsonObject.getDouble("baseVolume"));
        }
        return tr.getChart(nowTime, UtilChart.MAX_COUNT);
    }

    //-------------------------------------------------------------------------
    static public long getTimeString(String timeStr){
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; the GMT zone makes the literal Z read as UTC.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        transFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long timeLong = 0L;
        try {
            // Milliseconds are reduced to epoch seconds, e.g. 1970-01-01T00:01:00Z gives 60.
            timeLong = transFormat.parse(timeStr).getTime() / 1000;
        } catch (Exception e) {
            // Any parse failure is printed and swallowed, so a malformed timestamp yields 0
            // instead of an exception.
            e.printStackTrace();
        }
        return timeLong;
    }
    //-------------------------------------------------------------------------
    static public OrderBook getOrder(String symbol) throws Exception {
        String url = "https://api.bittrex.com/v3/markets/" + symbol + "/orderbook";
        OkHttpClient httpClient=new OkHttpClient();
        OrderBook orderBook = new OrderBook(UtilOrder.ORDER_DEPTH);
        Request request = new Request.Builder().url(url).build();
        Response response = httpClient.newCall(request).execute();
        JSONObject jsonObject0 = new JSONObject(response.body().string());
        // Bid entries fill the buy side and ask entries fill the sell side, each taking rate as
        // the price and quantity as the volume.
        JSONArray jsonArray = jsonObject0.getJSONArray("bid");
        // The bound of ORDER_DEPTH caps writes at index 6. Raising it requires OrderBook's arrays
        // to be at least that long.
        for(int i = 0; i < UtilOrder.ORDER_DEPTH  && i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            orderBook.mBuyPrc[i] = jsonObject.getDouble("rate");
            orderBook.mBuyVol[i] = jsonObject.getDouble("quantity");
        }
        // The ask side is filled the same way; when either array is shorter than ORDER_DEPTH, its
        // remaining slots keep whatever OrderBook's constructor set.
        jsonArray = jsonObject0.getJSONArray("ask");
        for(int i = 0; i < UtilOrder.ORDER_DEPTH  && i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            orderBook.mSellPrc[i] = jsonObject.getDouble("rate");
            orderBook.mSellVol[i] = jsonObject.getDouble("quantity");
        }

        return orderBook;
    }
}
