/*
 * Adapts a second exchange's command-style public API. getTickers fetches the whole ticker map and
 * caches it on file. getTicker looks a pair up in that cache, or in a fresh getTickers result when
 * the cache is stale. getChart reads candle data for periods above one minute. For one minute or
 * less it rebuilds the series from up to three pages of trade history, each fed into TrChart. The
 * order book maps bids and asks in response order.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExPoloniex extends Exchange {

    private static ExPoloniex me = new ExPoloniex();

    private ExPoloniex() {
    }

    public static ExPoloniex getInstance() {
        return me;
    }

    @Override
    public int getID() {
        return G.EXID_PL;
    }

    @Override
    public String getName() {
        return "Poloniex(PL)";
    }

    @Override
    public String getShortName() {
        return "PL";
    }

    @Override
    public Ticker getTicker(Context ctx, String pair) throws Exception {
        // Staleness is judged by age alone: a fresh cache that lacks the pair returns null without
        // fetching again, and a fresh fetch that lacks it also ends in null.
        TickersCache2 tc = getTickersFromFile2(ctx);
        long cnow = System.currentTimeMillis() / 1000;
        if ((cnow - tc.time) <= TICK_CACHE_TIME) {
            LOGE("TICKER FROM CACHE");
            for (int i = 0; i < tc.tickers.size(); i++) {
                if (pair.equals(tc.tickers.get(i).pair))
                    return tc.tickers.get(i);
            }
        } else {
            LOGE("TICKER FROM HTTP");
            ArrayList<Ticker> tk = getTickers(ctx);
            for (int i = 0; i < tk.size(); i++) {
                if (pair.equals(tk.get(i).pair))
                    return tk.get(i);
            }
        }
        return null;
    }

    @Override
    public ArrayList<GenTxn> getChart(String sym, int period) throws Exception {
        TrChart tc = new TrChart(period);
        long cnow = System.currentTimeMillis() / 1000;

        // Periods above one minute use the candle endpoint, and a far-future end time makes sure
        // the newest candle is included.
        if (period > G.CHART_1M) {

            long start;
            if (period == G.CHART_1H) {
                // -- 1 hour charts are requested as 30 minute candles
                period = G.CHART_30M;
                // Doubling the count keeps the same span, since 120 half-hour candles cover the 60
                // hours that 60 hourly ones would; tc keeps the hourly period it was built with,
                // and only the request uses 30 minutes.
                start = U.getChartStartTime(cnow, period, MAX_COUNT * 2);
            } else {
                start = U.getChartStartTime(cnow, period, MAX_COUNT);
            }
            String url = "https://poloniex.com/public?command=returnChartData&currencyPair="
                    + sym + "&start=" + start + "&end=9999999999&period=" + period;
            JSONArray jarr = new JSONArray(getJSONString(url));
            int i, iSize = jarr.length();
            for (i = 0; i < iSize; i++) {
                // Candles are read last to first, so the newest reaches TrChart first; the date
                // arrives as a string of epoch seconds.
                JSONObject jo = (JSONObject) jarr.get(iSize - 1 - i);
                long lTime = Long.parseLong(jo.getString("date"));
                tc.addTxn(lTime, jo.getDouble("close"), jo.getDouble("volume"));
            }
        } else {
            // -- for periods up to 1 minute, build from trades
            long stime = getChartStartTime(cnow, period, MAX_COUNT);
            // The first page ends far in the future, and each later page ends at the time of the
            // previous page's last trade, walking back toward stime.
            long etime = 9999999999L;
            // At most three pages are requested, and the loop stops early once a page ends at or
            // before stime; an empty page leaves etime as it was.
            for (int j = 0; j < 3; j++) {
                if (etime <= stime)
                    break;
                // -- start time , end time
                String url = "https://poloniex.com/public?command=returnTradeHistory&currencyPair=" + sym + "&start=" + stime + "&end=" + etime;
                LOGE(url);
                JSONArray trades = new JSONArray(getJSONString(url));
                int jSize = trades.length();
                for (int i = 0; i < jSize; i++) {
                    JSONObject trade = (JSONObject) trades.get(i);
                    long lTime = U.getTimeString(trade.getString("date"));
                    tc.addTxn(lTime, trade.getDouble("rate"), trade.getDouble("amount"));
                    // After the loop, etime holds the time of this page's last trade, which bounds
                    // the next request.
                    etime = lTime;
                }
            }
        }
        return tc.getChart(cnow, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String sym) throws Exception {
        String url = "https://poloniex.com/public?command=returnOrderBook&currencyPair=" + sym + "&depth=" + ORDER_DEPTH;

        OrderBook ob = new OrderBook(ORDER_DEPTH);
        JSONObject jo = new JSONObject(getJSONString(url));

        JSONArray jBuyArr = jo.getJSONArray("bids");

        // Both sides are copied in response order; the depth in the URL limits how many levels
        // come back, and levels that are not returned stay 0.
        for (int i = 0; i < ORDER_DEPTH; i++) {
            if (i >= jBuyArr.length())
                break;
            JSONArray jso = jBuyArr.getJSONArray(i);
            ob.mBuyPrc[i] = jso.getDouble(0);
            ob.mBuyVol[i] = jso.getDouble(1);
        }

        JSONArray jSellArr = jo.getJSONArray("asks");

        for (int i = 0; i < ORDER_DEPTH; i++) {
            if (i >= jSellArr.length())
                break;
            JSONArray jso = jSellArr.getJSONArray(i);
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
        // Same cache rule as elsewhere: the file must be non-empty and no more than
        // TICK_CACHE_TIME seconds old.
        if (tc.tickers.size() != 0 && (cnow - tc.time) <= TICK_CACHE_TIME) {
            LOGE("TICKERS FROM CACHE");
            vArr = tc.tickers;
        } else {
            LOGE("TICKERS FROM HTTP");
            JSONObject jo = new JSONObject(getJSONString("https://poloniex.com/public?command=returnTicker"));

            // Each key of the response object is a pair name, and its value supplies last and
            // percentChange.
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String pair = keys.next();
                JSONObject item = jo.getJSONObject(pair);
                // percentChange arrives as a fraction and is scaled to a percent, so 0.025 becomes
                // 2.5.
                vArr.add(new Ticker(getID(), pair, item.getDouble("last"), 0.0, item.getDouble("percentChange") * 100, -1));
            }
            saveTickersToFile2(ctx, cnow, vArr);
        }
        return vArr;
    }

    /**
     * Rounds ts down to a period boundary and steps back count periods: ts 7230, period 60 and
     * count 60 give 7230 - 30 - 3600 = 3600.
     */
    private long getChartStartTime(long ts, int periods, int count) {
        return ts - (ts % periods) - periods * count;
    }
}
