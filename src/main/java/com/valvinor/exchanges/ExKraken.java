/*
 * Fetches prices, candles and order books for one exchange over its public HTTP API into Ticker,
 * TrChart and OrderBook values through one eagerly created instance. Replies wrap data in a result
 * object keyed by the exchange's own pair code. getTicker and getChart take the first key, moving
 * past it when its name contains last. getOrder takes the first key directly. Each call makes a
 * single blocking request and lets parse errors propagate.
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

public class ExKraken extends Exchange {
    private ExKraken(){}
    private static ExKraken me = new ExKraken();
    public static ExKraken getInstance(){
        return me;
    }

    @Override
    public Ticker getTicker(Context ctx, String pair) throws Exception {

        String url = "https://api.kraken.com/0/public/Ticker?pair="+pair;
        JSONObject resData = new JSONObject(getJSONString(url));

        JSONObject tickers = resData.getJSONObject("result");

        Iterator<String> it = tickers.keys();
        // The first key is used unless its name contains last, in which case the next one is
        // taken. A reply with no further key makes it.next() throw.
        String code = it.next();

        if(code.contains("last"))
            code = it.next();

        JSONObject item = tickers.getJSONObject(code);
        JSONArray data = item.getJSONArray("c");

        // Elements 0 and 1 of the c array are read as price and volume, and change stays zero.
        double price = data.getDouble(0);
        double volume = data.getDouble(1);

        return new Ticker(getID(),pair , price, volume, 0.0, -1);
    }

    //해당 거래소에서 하나의 암호화폐 종류에 대한 차트 정보를 얻기 위한 함수
    @Override
    public ArrayList<GenTxn> getChart(String pair, int timeInterval) throws Exception {

        TrChart trChart = new TrChart(timeInterval);
        long nd = System.currentTimeMillis() / 1000;
        // The since time is computed for one more than MAX_COUNT periods, and both interval and
        // start come from U helpers.
        String url =  String.format("https://api.kraken.com/0/public/OHLC?pair=%s&interval=%d&since=%s", pair,U.KKgetChartInterval(timeInterval),U.getChartStartTime(nd, timeInterval, MAX_COUNT+1));
        LOGE(url);
        JSONObject resData = new JSONObject(getJSONString(url));

        JSONObject tickers = resData.getJSONObject("result");

        Iterator<String> it = tickers.keys();
        String code = it.next();

        if(code.contains("last"))
            code = it.next();

        JSONArray data = tickers.optJSONArray(code);

        // Rows are added from index len-1 down to 0. In each row, element 0 is the time, element 4
        // goes in as the price and element 6 as the volume, both parsed from strings.
        int len = data.length();

        // oldest candle first
        for (int i = 0; i < len; i++)
            trChart.addTxn(((JSONArray) data.get(len-1-i)).getLong(0), Double.parseDouble(data.getJSONArray(len-1-i).getString(4)),
                    Double.parseDouble(data.getJSONArray(len-1-i).getString(6)));

        return trChart.getChart(nd,MAX_COUNT);
    }



    //해당 거래소에서 하나의 암호화폐 종류에 대한 매도, 매수 주문 정보를 얻기 위한 함수
    @Override
    public OrderBook getOrder(String pair) throws Exception {

        // count limits the reply to ORDER_DEPTH levels, and the loops bound it again. The first
        // result key is used without the last check.
        String url = "https://api.kraken.com/0/public/Depth?pair="+pair+"&count="+ORDER_DEPTH;
        JSONObject resData =  new JSONObject(getJSONString(url));

        JSONObject tickers = resData.getJSONObject("result");

        Iterator<String> it = tickers.keys();
        String code = it.next();
        JSONObject data = tickers.getJSONObject(code);

        JSONArray bids = data.getJSONArray("bids");
        OrderBook od = new OrderBook(ORDER_DEPTH);

        for (int i = 0; i < ORDER_DEPTH && i < bids.length(); i++) {
            JSONArray order = bids.getJSONArray(i);
            od.mBuyPrc[i] = order.getDouble(0);
            od.mBuyVol[i] = order.getDouble(1);
        }

        JSONArray asks = data.getJSONArray("asks");


        for (int i = 0; i < ORDER_DEPTH && i < asks.length(); i++) {
            JSONArray order = asks.getJSONArray(i);
            od.mSellPrc[i] = order.getDouble(0);
            od.mSellVol[i] = order.getDouble(1);
        }

        return od;
    }


    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {

        String url = "https://api.kraken.com/0/public/AssetPairs";
        JSONObject resData = new JSONObject(getJSONString(url));

        JSONObject tickers = resData.getJSONObject("result");

        Iterator<String> it = tickers.keys();
        String pairs="";
        while(it.hasNext()) {
            String code = it.next();
            pairs += code+",";
        }
        return null;
    }

    @Override
    public int getID() {
        return G.EXID_KK;
    }

    @Override
    public String getName() {
        return "KRAKEN(KK)";
    }
    @Override
    public String getShortName() {
        return "KK";
    }


    @Override
    public void subPair(WebSocket ws, String[] pair) {

    }
}
