/*
 * Adapts a third exchange's REST API, whose ticker, candle and order book endpoints return JSON
 * arrays with one entry per market or candle. Its getTickers differs from the others. It lists
 * markets with their English names and no prices, cached on file like the rest, while getTicker
 * reads the live trade price. Charts come from a day or minute candle endpoint chosen by genUPURL.
 * The order book reads paired bid and ask levels from one list.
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

public class ExUpBit extends Exchange {

    private static ExUpBit me = new ExUpBit();

    private ExUpBit() {
    }

    public static ExUpBit getInstance() {
        return me;
    }

    @Override
    public int getID() {
        return G.EXID_UPT;
    }

    @Override
    public String getName() {
        return "UPbit(UPT)";
    }

    @Override
    public String getShortName() {
        return "UPT";
    }

    @Override
    public Ticker getTicker(Context ctx, String sym) throws Exception {
        // Only the first array element is read, so sym is expected to name one market; the change
        // is reported as 0.0.
        JSONArray jarr = new JSONArray(getJSONString("https://api.upbit.com/v1/ticker?markets=" + sym));
        JSONObject jo = (JSONObject) jarr.get(0);

        return new Ticker(getID(), sym,
                jo.getDouble("trade_price"),
                0.0, 0.0, -1);
    }

    @Override
    public ArrayList<GenTxn> getChart(String sym, int period) throws Exception {

        TrChart tc = new TrChart(period);
        long cnow = System.currentTimeMillis() / 1000;

        JSONArray charts = new JSONArray(getJSONString(genUPURL(sym, period)));
        for (int i = 0; i < charts.length(); i++) {
            JSONObject jo = charts.getJSONObject(i);
            // Candle times are UTC strings with no zone suffix, parsed as GMT; trade_price gives
            // the candle's price and candle_acc_trade_volume its volume.
            tc.addTxn(getTimeStringUP(jo.getString("candle_date_time_utc")),
                    jo.getDouble("trade_price"),
                    jo.getDouble("candle_acc_trade_volume"));
        }
        return tc.getChart(cnow, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String sym) throws Exception {

        String url = "https://api.upbit.com/v1/orderbook?markets=" + sym;

        OrderBook ob = new OrderBook(ORDER_DEPTH);

        JSONArray jarr = new JSONArray(getJSONString(url));
        JSONObject jo = jarr.getJSONObject(0);

        JSONArray orders = jo.getJSONArray("orderbook_units");
        // Each unit carries both a bid and an ask, so one loop fills both sides at the same index;
        // a shorter list leaves the remaining slots at 0.
        for (int i = 0; i < ORDER_DEPTH; i++) {
            if (i >= orders.length())
                break;
            JSONObject item = orders.getJSONObject(i); // Buy Sell both exist...
            ob.mBuyPrc[i] = item.getDouble("bid_price");
            ob.mBuyVol[i] = item.getDouble("bid_size");
            ob.mSellPrc[i] = item.getDouble("ask_price");
            ob.mSellVol[i] = item.getDouble("ask_size");
        }

        return ob;
    }


    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {

        TickersCache2 tc = getTickersFromFile2(ctx);
        ArrayList<Ticker> vArr = new ArrayList<Ticker>();

        long cnow = System.currentTimeMillis() / 1000;

        // A cache hit also logs each cached pair with its coin name.
        if (tc.tickers.size() != 0 && (cnow - tc.time) <= TICK_CACHE_TIME) {
            LOGE("@@@ getTickers FILE SYM_CACHE_TIME:" + TICK_CACHE_TIME);
            vArr = tc.tickers;
            for (int i = 0; i < tc.tickers.size(); i++)
                LOGE(tc.tickers.get(i).pair + " " + tc.tickers.get(i).coinName);
        } else {
            LOGE("@@@ getTickers CACHE SYM_CACHE_TIME:" + TICK_CACHE_TIME);
            JSONArray jarr = new JSONArray(getJSONString("https://api.upbit.com/v1/market/all"));

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jo = jarr.getJSONObject(i);
                String pair = jo.getString("market");
                // Market listings carry no prices, so these tickers hold only the pair and the
                // English name.
                Ticker tk = new Ticker(getID(), pair, jo.getString("english_name"));
                vArr.add(tk);
            }
            saveTickersToFile2(ctx, cnow, vArr);
        }
        return vArr;
    }

    @Override
    public void subPair(WebSocket webSocket, String[] symbols) {
    }

    /**
     * A one-day period uses the days endpoint, and any other period is converted from seconds to a
     * minute unit, so 300 gives minutes/5; both request MAX_COUNT candles.
     */
    private String genUPURL(String pair, int periods) {
        String url;
        if (periods == G.CHART_1D)
            url = "https://api.upbit.com/v1/candles/days"; // candle period is 1 day
        else {
            url = "https://api.upbit.com/v1/candles/minutes/" + (periods / 60); // candle period in minutes
        }
        url = url + "?market=" + pair + "&count=" + MAX_COUNT;
        return url;
    }

    /**
     * Parses second-precision timestamps as GMT into epoch seconds; a parse failure is printed and
     * returns 0.
     */
    long getTimeStringUP(String rawtime) {
        long lTime = 0; // sec

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss");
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
