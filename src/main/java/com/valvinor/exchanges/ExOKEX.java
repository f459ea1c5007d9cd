/*
 * Adapts one exchange's spot REST endpoints to the shared Exchange contract through a single
 * eagerly created instance. Each query method builds a URL from the instrument id, fetches the
 * body through getJSONString, and maps the fields into Ticker, TrChart or OrderBook objects. Only
 * getTickers uses the per-exchange file cache. It refreshes the cache from the all-instruments
 * endpoint when the saved copy is empty or older than TICK_CACHE_TIME. WebSocket subscription does
 * nothing here.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExOKEX extends Exchange {
    /**
     * Created when the class loads, and the private constructor keeps it the only instance, so
     * every caller shares its inherited cache window and listener.
     */
    private static ExOKEX me = new ExOKEX();

    private ExOKEX() {
    }

    public static ExOKEX getInstance() {
        return me;
    }

    @Override
    public int getID() {
        return G.EXID_OKEX;
    }

    @Override
    public String getName() {
        return "OKEX(OKX)";
    }

    @Override
    public String getShortName() {
        return "OKX";
    }

    @Override
    public Ticker getTicker(Context ctx, String sym) throws Exception {
        // Reads one instrument's ticker live on every call and never touches the file cache that
        // getTickers keeps.
        JSONObject jObj = new JSONObject(getJSONString("https://www.okex.com/api/spot/v3/instruments/" + sym + "/ticker"));
        double last = jObj.getDouble("last");
        double open_24h = jObj.getDouble("open_24h");
        // Change is measured against open_24h: last 110 and open 100 give 10 * 100 / 100 = 10.
        return new Ticker(getID(), sym, last, 0.0, (last - open_24h) * 100 / open_24h, -1);
    }

    @Override
    public ArrayList<GenTxn> getChart(String sym, int period) throws Exception {

        TrChart tc = new TrChart(period);
        long cnow = System.currentTimeMillis() / 1000;

        // The period is sent unchanged as the granularity, so it must be a candle length in
        // seconds that the endpoint accepts.
        String url = "https://www.okex.com/api/spot/v3/instruments/" + sym + "/candles?granularity=" + period;

        LOGE(url);

        JSONArray jarr = new JSONArray(getJSONString(url));

        for (int i = 0; i < jarr.length(); i++) {
            JSONArray jo = jarr.getJSONArray(i);
            // Each candle is an array: index 0 is an ISO timestamp turned into epoch seconds,
            // index 4 is used as the price and index 5 as the volume.
            tc.addTxn(getTimeString(jo.getString(0)), jo.getDouble(4), jo.getDouble(5));
        }
        return tc.getChart(cnow, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String sym) throws Exception {

        String url = "https://www.okex.com/api/spot/v3/instruments/" + sym + "/book?size=" + ORDER_DEPTH;

        OrderBook ob = new OrderBook(ORDER_DEPTH);

        JSONObject jObj = new JSONObject(getJSONString(url));

        JSONArray jBuyArr = jObj.getJSONArray("bids");

        // Bids are copied in response order into slots 0 to ORDER_DEPTH-1, and a shorter list
        // stops early, leaving the remaining slots at 0.
        for (int i = 0; i < ORDER_DEPTH; i++) {
            if (i >= jBuyArr.length())
                break;
            JSONArray jso = jBuyArr.getJSONArray(i);
            ob.mBuyPrc[i] = jso.getDouble(0);
            ob.mBuyVol[i] = jso.getDouble(1);
        }

        JSONArray jSellArr = jObj.getJSONArray("asks");

        for (int i = 0; i < ORDER_DEPTH; i++) {
            if (i >= jSellArr.length())
                break;
            // Asks are read from the end of the list backwards: with 3 asks returned, slot 0 gets
            // element 2 and slot 2 gets element 0.
            JSONArray jso = jSellArr.getJSONArray(jSellArr.length() - 1 - i);
            ob.mSellPrc[i] = jso.getDouble(0);
            ob.mSellVol[i] = jso.getDouble(1);
        }
        return ob;

    }

    @Override
    public void subPair(WebSocket webSocket, String[] symbols) {
    }

    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {
        ArrayList<Ticker> vArr = new ArrayList<Ticker>();

        TickersCache2 tc = getTickersFromFile2(ctx);

        long cnow = System.currentTimeMillis() / 1000;
        // The cache is used only when it holds tickers and its age in seconds is at most
        // TICK_CACHE_TIME; with the default of 5, a save at second 100 still serves at 105.
        if (tc.tickers.size() != 0 && (cnow - tc.time) <= TICK_CACHE_TIME) {
            LOGE("OKX TICKER from CACHE!!!");
            vArr = tc.tickers;
        } else {
            LOGE("GET FROM HTTP");
            JSONArray jarr = new JSONArray(getJSONString("https://www.okex.com/api/spot/v3/instruments/ticker"));

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jo = (JSONObject) jarr.get(i);
                String sym = jo.getString("instrument_id");
                double last = jo.getDouble("last");
                double open_24h = jo.getDouble("open_24h");
                vArr.add(new Ticker(getID(), sym, last, 0.0, (last - open_24h) * 100 / open_24h, -1));
            }
            // Stamping the file with cnow gives the next call the fetch time to measure the
            // cache's age against.
            saveTickersToFile2(ctx, cnow, vArr);
        }
        return vArr;

    }

    /**
     * Turns millisecond-precision UTC timestamps into epoch seconds; the division drops the
     * milliseconds, and a string that fails to parse is printed and yields 0.
     */
    long getTimeString(String rawtime) {
        // -- 2018-04-14T14:49:30.000Z eg.

        long lTime = 0; // sec

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date = null;
        try {
            date = simpleDateFormat.parse(rawtime);
            lTime = date.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lTime;
    }
}
