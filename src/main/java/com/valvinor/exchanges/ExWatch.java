/*
 * Adapts a market-data aggregator in which a symbol names an exchange and a market joined by '~'.
 * The URLs turn that separator into path segments. It supplies an asset list, live prices, OHLC
 * charts and order books, but no ticker list. getTickers returns an empty list, and nothing is
 * cached on file. When a chart window comes back empty, getChart falls back to getTicker for one
 * current-price point.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;

import java.util.ArrayList;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExWatch extends Exchange {

    private static ExWatch me = new ExWatch();

    private ExWatch() {
    }

    public static Exchange getInstance() {
        return me;
    }

    @Override
    public int getID() {
        return G.EXID_WTCH;
    }

    @Override
    public String getName() {
        return "Watch(WTCH)";
    }

    @Override
    public String getShortName() {
        return "WTCH";
    }

    @Override
    public String getAssets(Context ctx) throws Exception {
        JSONObject jobj = new JSONObject(getJSONString("https://api.cryptowat.ch/assets"));
        JSONArray jarr = jobj.getJSONArray("result");
        // Builds 'name~symbol' entries separated by commas, and the final substring drops the
        // trailing comma, so two assets give 'A~a,B~b'.
        String ret = "";
        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jo = jarr.getJSONObject(i);
            ret += jo.getString("name") + "~" + jo.getString("symbol") + ",";
        }
        return ret.substring(0, ret.length() - 1);
    }

    @Override
    public Ticker getTicker(Context ctx, String sym) throws Exception {
        // -- ex: https://api.cryptowat.ch/markets/coinbase-pro/eth/usd/price
        String[] parts = sym.split("~");
        // Only the first two '~' parts are used, so sym must hold at least one '~'; with none,
        // reading parts[1] throws.
        String url = "https://api.cryptowat.ch/markets/" + parts[0] + "/" + parts[1] + "/price";
        LOGE("getTicker:" + url);
        JSONObject jobj = new JSONObject(getJSONString(url));
        JSONObject jo = jobj.getJSONObject("result");
        return new Ticker(getID(), sym, jo.getDouble("price"), 0.0, 0.0, -1);
    }

    @Override
    public ArrayList<GenTxn> getChart(String sym, int period) throws Exception {
        // -- ex: https://api.cryptowat.ch/markets/coinbase-pro/btc/usd/ohlc?periods=60&after=1527054669
        TrChart tc = new TrChart(period);
        long cnow = System.currentTimeMillis() / 1000;

        // The window starts 61 periods back: with period 60 and cnow 10000, the after value is
        // 10000 - 3660 = 6340.
        String url = "https://api.cryptowat.ch/markets/" + sym.replace("~", "/")
                + "/ohlc?periods=" + period + "&after=" + (cnow - period * 61);

        LOGE(url);

        JSONObject jobj = new JSONObject(getJSONString(url));
        JSONObject jo = jobj.getJSONObject("result");

        // Candles are listed under a key equal to the period written as text.
        JSONArray jarr = jo.getJSONArray("" + period);
        if (jarr.length() == 0) {
            // getTicker does not use its Context, so null is passed; the single point gets volume
            // 0 at the current time.
            Ticker ticker = getTicker(null, sym);
            tc.addTxn(cnow, ticker.price, 0.0);
        } else {
            // Read last to first so the newest candle reaches TrChart first; index 0 is the time,
            // 4 the price and 5 the volume.
            for (int i = jarr.length() - 1; i >= 0; i--) {
                JSONArray items = jarr.getJSONArray(i);
                tc.addTxn(items.getLong(0), items.getDouble(4), items.getDouble(5));
            }
        }
        return tc.getChart(cnow, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String sym) throws Exception {

        // -- https://api.cryptowat.ch/markets/coinbase-pro/btc/usd/orderbook?depth=3
        String url = "https://api.cryptowat.ch/markets/" + sym.replace("~", "/") + "/orderbook?depth=" + ORDER_DEPTH;
        LOGE(url);

        JSONObject jObj = new JSONObject(getJSONString(url));

        JSONArray jBuyArr = jObj.getJSONObject("result").getJSONArray("bids");

        OrderBook ob = new OrderBook(ORDER_DEPTH);

        // Both sides are read from result and copied in response order, and unfilled levels stay
        // 0.
        for (int i = 0; i < ORDER_DEPTH; i++) {
            if (i >= jBuyArr.length())
                break;
            JSONArray jso = jBuyArr.getJSONArray(i);
            ob.mBuyPrc[i] = jso.getDouble(0);
            ob.mBuyVol[i] = jso.getDouble(1);
        }

        JSONArray jSellArr = jObj.getJSONObject("result").getJSONArray("asks");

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
    public synchronized ArrayList<Ticker> getTickers(Context ctx) throws Exception {
        // No ticker list is offered, so callers get a new empty list on each call.
        ArrayList<Ticker> v = new ArrayList<Ticker>();
        return v;
    }
}
